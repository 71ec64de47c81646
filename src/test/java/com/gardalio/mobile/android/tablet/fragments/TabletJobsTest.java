/*
 * Robolectric tests on a large landscape tablet screen that drive the home screen with its list
 * and browser pane, the tablet card form and the fill panel's card screen. Each test starts from
 * PinFlow's set-up with activation info, accounts and cards cleared. home() then launches the
 * home, opens the vault with the PIN and drains the start requests left by the launch, so later
 * checks see only the starts the test itself causes. Data is added with the session key from
 * getSessionData. Pages are driven by calling the WebView client callbacks directly and reading
 * what the shadow WebView last loaded or evaluated.
 */
package com.gardalio.mobile.android.tablet.fragments;

import static com.gardalio.mobile.android.security.PinFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.CreditCardNumberEntryActivity;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.fragments.AccountsListFragment;
import com.gardalio.mobile.android.fragments.BrowserFragment;
import com.gardalio.mobile.android.fragments.PartnerServicesFragment;
import com.gardalio.mobile.android.fragments.SecureBrowserFragment;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.mobile.android.security.PinFlow;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.tablet.activity.CreditCardDetailTabletActivity;
import com.gardalio.mobile.android.tablet.activity.HomeActivity;
import com.gardalio.mobile.android.webservice.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;


import io.card.payment.CardIOActivity;

/**
 * The tablet jobs from the launcher on a large screen: the home with its list and browser pane,
 * the tablet card form, and the fill panel's tablet card screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-land")
public class TabletJobsTest {
	/**
	 * The PIN every test creates through launchHome and enters whenever an action asks for it.
	 */
	private static final String PIN = "2580";
	/**
	 * A saved login's page; the tests only compare it with what the pane's WebView was asked to
	 * load.
	 */
	private static final String LOGIN_PAGE = "https://mail.example/login";

	private WSApplication app;
	/**
	 * Kept so tests can pause, resume or recreate the home that home() launched.
	 */
	private ActivityController<HomeActivity> controller;

	@Before
	public void setUp() {
		PinFlow.before();
		app = WSApplication.getInstance();
		app.setActivationInfo(null);
		// Emptying both stores fixes the positions the tests rely on, such as the first card at
		// index 0 and a single card after an edit.
		AccountManager.getInstance().clearAccounts();
		CreditCardStore.getInstance().removeAll();
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	/** The launcher opens the tablet home; the PIN is made on the server and the vault opened. */
	private HomeActivity home() {
		controller = PinFlow.launchHome(HomeActivity.class, PIN);
		HomeActivity home = controller.get();
		PinFlow.openVault(home, PIN);
		// The launcher's start of home is kept with the starts for a result too.
		while (shadowOf(home).getNextStartedActivityForResult() != null);
		return home;
	}

	private static BrowserFragment pane(HomeActivity home) {
		// Runs before every lookup so any fragment change still queued is applied; the pane is
		// looked up each time because the tests see it replaced, first by the recording browser
		// and then by the plain browser.
		idle(0);
		return (BrowserFragment) home.getSupportFragmentManager().findFragmentById(R.id.browser_pane);
	}

	private static String lastLoaded(HomeActivity home) {
		// Robolectric's WebView loads nothing, so the shadow's last loaded URL is how tests see
		// navigations and javascript: calls.
		return shadowOf(home.getWebView()).getLastLoadedUrl();
	}

	private static byte[] key() {
		// Null while locked; addAccount and addCard are given this key, so they are only called
		// after home() has opened the vault.
		return PinSecurityManager.getInstance().getSessionData();
	}

	@Test
	public void homeShowsTheListBesideThePaneWhereLoginsAreRecordedAndPlayedBack() {
		HomeActivity home = home();
		AccountListFragment list = (AccountListFragment) home.getCurrentFragment();
		assertTrue(list.isVisible());
		assertTrue(pane(home).isVisible());

		// Add account: the type dialog, then the recording browser in the pane.
		list.getView().findViewById(R.id.btn_add_account).performClick();
		// The type dialog is shown through the fragment manager, so the test waits for its tag
		// before reading it.
		PinFlow.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("dialog_3018") != null);
		DialogFragment types = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_3018");
		// Lets the dialog finish showing before its buttons are looked up in it.
		idle(0);
		types.getDialog().findViewById(R.id.btn_add_financial_account).performClick();
		BrowserFragment recording = pane(home);
		assertTrue(recording instanceof SecureBrowserFragment);
		// The recording browser gets its state as a fragment argument holding the RecordingState
		// value.
		assertEquals(RecordingState.RECORDING.getValue(), recording.getArguments().getInt("accountStatus"));
		// The pane starts on the resolved partner page for adding a financial account.
		assertEquals(ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_financial_account, true), lastLoaded(home));

		// A saved login opens in the pane and plays back when its page has loaded.
		Account mail = new Account(LOGIN_PAGE, "inpType:email::xPath:/html/body/form/input[1]::xPathValue:alice@example.com", 0, CategoryType.OTHER);
		mail.setName("Mail");
		assertEquals(0, AccountManager.getInstance().addAccount(mail, key()));
		AccountsListFragment.refreshNeeded = true;
		// With the refresh flag set, cycling pause and resume is how the test gets the list to
		// reload and show the new account.
		controller.pause().resume();
		idle(0);
		ListView rows = list.getListView();
		// Passes the item id the adapter reports for that row, as a real tap would.
		rows.performItemClick(null, 2, rows.getItemIdAtPosition(2));
		// Opening a saved login first starts the PIN screen for a result; the saved login loads
		// only after the PIN is entered.
		PinFlow.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		PinFlow.enterPin(home, PIN);
		PinFlow.waitFor(() -> !(pane(home) instanceof SecureBrowserFragment));
		assertEquals(mail.getKey(), pane(home).getArguments().getString("account_key"));
		assertEquals(LOGIN_PAGE, lastLoaded(home));
		// The WebView callbacks are called by hand, started then finished, since nothing loads in
		// the test.
		home.getBrowser().onPageStarted(home.getWebView(), LOGIN_PAGE, null);
		home.getBrowser().onPageFinished(home.getWebView(), LOGIN_PAGE);
		// The playback check is made only after idling with 1200, so the test expects the script
		// to come from queued work rather than from within onPageFinished.
		idle(1200);
		// Playback goes through a loaded javascript: URL, unlike card filling, which the
		// fill-panel test reads as evaluated JavaScript.
		assertTrue(lastLoaded(home), lastLoaded(home).startsWith("javascript:Android_playback({"));
		assertTrue(lastLoaded(home).contains("alice@example.com"));

		// Links from partner pages open in the pane too.
		home.openUrl("https://news.example/");
		idle(0);
		assertEquals("https://news.example/", lastLoaded(home));
		// Same browser object, so the pane reuses the home's browser rather than making its own.
		assertTrue(home.getBrowser() == pane(home).getBrowser());
	}

	@Test
	public void addsACardByScanAndEditsItInTheTabletForm() {
		HomeActivity home = home();
		// Set before the form is created so the form sees a camera when it starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The fill panel's add button opens the tablet form.
		pane(home).getView().findViewById(R.id.creditCard).performClick();
		idle(0);
		// The card list is a child fragment of the pane, found by its tag in the pane's child
		// fragment manager.
		pane(home).getChildFragmentManager().findFragmentByTag("FastpayCardListFragment").getView().findViewById(R.id.addCard).performClick();
		Intent add = shadowOf(home).getNextStartedActivity();
		assertEquals(CreditCardDetailTabletActivity.class.getName(), add.getComponent().getClassName());
		// Built from the exact intent the home started, so the form receives any extras it
		// carries.
		CreditCardDetailTabletActivity form = Robolectric.buildActivity(CreditCardDetailTabletActivity.class, add).setup().get();
		idle(0);

		form.findViewById(R.id.scanCard).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
		// Feeds the scanner's result back as if returned from card.io: the test card number with
		// expiry month 12 and year 2031.
		shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
				new io.card.payment.CreditCard("4111111111111111", 12, 2031, null, null, null)));
		// The security code is not typed into the field; touching it opens a separate entry screen
		// whose result returns the code as a char array.
		PinFlow.touch(form.findViewById(R.id.securityCode));
		ShadowActivity.IntentForResult code = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(CreditCardNumberEntryActivity.class.getName(), code.intent.getComponent().getClassName());
		shadowOf(form).receiveResult(code.intent, Activity.RESULT_OK, new Intent().putExtra("alreadyEntered", "123".toCharArray()));
		text(form, R.id.description, "Travel");
		text(form, R.id.name, "Jane Doe");
		text(form, R.id.city, "Springfield");

		// Billing shows first; the shipping tab swaps the address blocks.
		assertEquals(View.GONE, form.findViewById(R.id.shippingAddress).getVisibility());
		((ViewGroup) form.findViewById(R.id.tabs)).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.shippingAddress).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.billingAddress).getVisibility());
		text(form, R.id.shippingCity, "Shelbyville");
		// Saving asks for the PIN; the form finishes once the PIN has been entered and the card
		// stored.
		form.findViewById(R.id.add).performClick();
		PinFlow.enterPin(form, PIN);
		assertTrue(form.isFinishing());

		CreditCard2 card = CreditCardStore.getInstance().getCards().get(0);
		assertEquals("Travel", card.getAlias());
		// No type was entered, so Visa is what the test expects the form to derive from the
		// scanned number starting with 4.
		assertEquals("Visa", card.getType());
		assertEquals("Shelbyville", card.getPhone());

		// Editing: the form opens filled with the stored card and saves over it.
		form = Robolectric.buildActivity(CreditCardDetailTabletActivity.class,
				new Intent(app, CreditCardDetailTabletActivity.class).putExtra("selectedKey", card.getKey())).setup().get();
		idle(0);
		assertEquals(form.getString(R.string.cc_edit_card), ((TextView) form.findViewById(R.id.pageTitle)).getText().toString());
		// Trimmed because the test tolerates surrounding whitespace in the shown number.
		assertEquals("4111111111111111", ((TextView) form.findViewById(R.id.ccNumber)).getText().toString().trim());
		text(form, R.id.description, "Holidays");
		form.findViewById(R.id.add).performClick();
		PinFlow.enterPin(form, PIN);
		assertTrue(form.isFinishing());
		// A count of 1 shows the edit replaced the card instead of adding a second one.
		assertEquals(1, CreditCardStore.getInstance().getCards().size());
		assertEquals("Holidays", CreditCardStore.getInstance().getCard(card.getKey()).getAlias());
	}

	@Test
	public void tabsShowLoginsCardsOpeningInTheTabletFormAndServicesWhoseLinksOpenInThePane() {
		HomeActivity home = home();
		assertTrue(home.getCurrentFragment() instanceof AccountListFragment);
		CreditCard2 card = new CreditCard2("Travel", "Visa", "Jane Doe", "4111111111111111".toCharArray(), "123".toCharArray(), "12", "2031",
				"jane@example.com", "555-0100", "Jane", "Doe", "1 Main St", "", "Springfield", "IL", "62701", true,
				"Jane", "Doe", "1 Main St", "", "Springfield", "IL", "62701");
		// Added before switching tabs, so the card list shows it as its only row.
		assertEquals(0, CreditCardStore.getInstance().addCard(card, key()));

		// Cards: a saved card opens, after the PIN, in the tablet form filled with its values.
		home.getSupportActionBar().setSelectedNavigationItem(1);
		idle(0);
		while (shadowOf(home).getNextStartedActivity() != null);
		ListView cards = (ListView) home.getCurrentFragment().getView().findViewById(R.id.list);
		cards.performItemClick(null, 0, 0);
		PinFlow.enterPin(home, PIN);
		// The tap plus the PIN starts the form without asking for a result.
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(CreditCardDetailTabletActivity.class.getName(), open.getComponent().getClassName());
		CreditCardDetailTabletActivity form = Robolectric.buildActivity(CreditCardDetailTabletActivity.class, open).setup().get();
		idle(0);
		assertEquals("Travel", ((TextView) form.findViewById(R.id.description)).getText().toString());
		assertEquals("4111111111111111", ((TextView) form.findViewById(R.id.ccNumber)).getText().toString().trim());

		// Services: the tablet page, whose links to other sites open in the pane.
		home.getSupportActionBar().setSelectedNavigationItem(2);
		idle(0);
		WebView services = (WebView) ((PartnerServicesFragment) home.getCurrentFragment()).getView().findViewById(R.id.browser);
		String start = ServerConfig.getInstance().resolveUrl(R.string.partner_url_services_page, false);
		// Checked as a prefix: only the resolved page and a following dtid parameter are fixed,
		// and more parameters may follow.
		assertTrue(shadowOf(services).getLastLoadedUrl().startsWith(start + "&dtid=3&"));
		// True means the services WebView does not open the link itself; the home loads it in the
		// pane instead.
		assertTrue(shadowOf(services).getWebViewClient().shouldOverrideUrlLoading(services, "https://news.example/story"));
		idle(0);
		assertEquals("https://news.example/story", lastLoaded(home));

		// The selected tab comes back when the home is made again.
		controller.recreate();
		idle(0);
		assertTrue(controller.get().getCurrentFragment() instanceof PartnerServicesFragment);
	}

	/**
	 * Sets text straight into an EditText, with no key events or focus changes.
	 */
	private static void text(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	@Test
	public void fillPanelCardScreenSendsPickedFieldsToThePageWithACopyPopup() {
		HomeActivity home = home();
		CreditCard2 card = new CreditCard2("Travel", "Visa", "Jane Doe", "4111111111111111".toCharArray(), "123".toCharArray(), "12", "2031",
				"jane@example.com", "555-0100", "Jane", "Doe", "1 Main St", "", "Springfield", "IL", "62701", true,
				"Jane", "Doe", "1 Main St", "", "Springfield", "IL", "62701");
		assertEquals(0, CreditCardStore.getInstance().addCard(card, key()));

		BrowserFragment pane = pane(home);
		pane.getView().findViewById(R.id.creditCard).performClick();
		idle(0);
		ListView cards = (ListView) pane.getChildFragmentManager().findFragmentByTag("FastpayCardListFragment").getView().findViewById(R.id.list);
		// Picking a card asks for the PIN, then fills the page through evaluated JavaScript
		// carrying the card number.
		cards.performItemClick(null, 0, 0);
		PinFlow.enterPin(home, PIN);
		String filled = shadowOf(home.getWebView()).getLastEvaluatedJavascript();
		assertTrue(filled, filled.startsWith("gardalio.fillFields(") && filled.contains("4111111111111111"));

		// After filling, the card screen is shown as a child fragment of the pane under its own
		// tag.
		FastpayCardFragment screen = (FastpayCardFragment) pane.getChildFragmentManager().findFragmentByTag("FastpayCardDataTag");
		assertEquals("jane@example.com", ((TextView) screen.getView().findViewById(R.id.emailAddr)).getText().toString());
		// Tapping a field sends its single value to the page as a setCCVal call in a loaded
		// javascript: URL.
		screen.getView().findViewById(R.id.cardNum).performClick();
		assertTrue(lastLoaded(home), lastLoaded(home).endsWith("setCCVal(\"4111111111111111\")"));
		screen.getView().findViewById(R.id.emailAddr).performClick();
		assertTrue(lastLoaded(home).endsWith("setCCVal(\"jane@example.com\")"));
		// After a field has been sent the copy popup is showing; tapping its content closes it.
		assertTrue(screen.copyPopup.isShowing());
		screen.copyPopup.getContentView().performClick();
		assertFalse(screen.copyPopup.isShowing());

		screen.getView().findViewById(R.id.rightIcon).performClick();
		// The close is checked after idling with 500, so queued back-stack pops have run before
		// the counts are read.
		idle(500);
		assertEquals(0, pane.getChildFragmentManager().getBackStackEntryCount());
		// Closing leaves no child screen on the back stack and hides the container that held it.
		assertEquals(View.GONE, pane.getView().findViewById(R.id.child_container).getVisibility());
	}
}
