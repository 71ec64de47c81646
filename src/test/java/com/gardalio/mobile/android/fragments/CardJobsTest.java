/*
 * Drives the card wallet through Robolectric from a home screen reached by PinFlow. Each test
 * resets the app's state, clears the card store, launches home with a PIN created on the server
 * and opens the vault, so cards can be stored and decrypted with the session key. The helpers
 * chain screens: they take the next started intent from a shadow activity, copy it through a
 * Parcel, build the target activity from the copy and hand results back with receiveResult. The
 * tests cover the list tab and its demo, the add form's checks in order, duplicate names, editing
 * and deleting, scanning, the browser's fill panel, keypad rotation, and the number and expiry
 * checks called by reflection.
 */
package com.gardalio.mobile.android.fragments;

import static com.gardalio.mobile.android.security.PinFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.CreditCardDetailActivity;
import com.gardalio.mobile.android.activity.CreditCardIntroActivity;
import com.gardalio.mobile.android.activity.CreditCardNumberEntryActivity;
import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.activity.HomeActivity;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.security.PinFlow;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.views.pagerindicator.CirclePageIndicator;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * The card wallet's jobs from the launcher: the cards tab and its demo, adding a card through the
 * keypad and the expiry picker, editing and deleting, scanning, and the browser's fill panel.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
	/**
	 * Four digits, so PinFlow.enterPin presses the PIN screen's button to submit it rather than
	 * relying on an eight-digit entry.
	 */
	private static final String PIN = "2580";
	/**
	 * Accepted by isValidCardNumber as a Visa; the add, edit and fill tests compare decrypted or
	 * sent numbers against it.
	 */
	private static final String VISA = "4111111111111111";

	/**
	 * Read again in each setUp, because PinFlow.before may have rerun the application's onCreate.
	 */
	private WSApplication app;
	/**
	 * Set by home(); the cards and browser tabs live in it, and the list's PIN screens are started
	 * from it.
	 */
	private HomeActivity home;

	@Before
	public void setUp() {
		// Must run before anything touches the singletons: it reruns the app start when they still
		// hold an earlier test's database, and it locks the session.
		PinFlow.before();
		app = WSApplication.getInstance();
		app.setActivationInfo(null);
		// An empty store makes list counts and getCards().get(0) refer only to the cards each test
		// adds.
		CreditCardStore.getInstance().removeAll();
	}

	@After
	public void tearDown() {
		// Locks the session, removes the vault and drops the singletons, so no card or key reaches
		// the next test.
		PinFlow.after();
	}

	/** Home from the launcher on a later start, PIN made on the server, vault open. */
	private void home() {
		// launchHome also creates the PIN on the server, and openVault answers a PIN check.
		// Without both, the session has no key for store() or decrypt().
		home = PinFlow.launchHome(HomeActivity.class, PIN).get();
		// The queue of started activities is then drained, so later checks see only what the test
		// itself triggers.
		PinFlow.openVault(home, PIN);
		while (shadowOf(app).getNextStartedActivity() != null);
	}

	/** The cards tab, its one-time demo start taken off the queue. */
	private CreditCardListFragment cardsTab() {
		// Tab 1 is the card list; idle(0) runs the posted tab switch before the fragment is looked
		// up.
		home.selectTab(1);
		idle(0);
		// Only the first visit starts the demo. It is checked and taken off the queue here, so
		// callers see only the screens they start.
		Intent demo = shadowOf(home).getNextStartedActivity();
		if (demo != null)
			assertEquals(CreditCardIntroActivity.class.getName(), demo.getComponent().getClassName());
		return (CreditCardListFragment) home.getSupportFragmentManager().findFragmentByTag("CreditCardListFragmentTab");
	}

	/**
	 * Builds a complete card with code 123, expiry month 4 and year 2031, contact phone 5550100,
	 * billing city Springfield and shipping city Shelbyville. The edit and fill tests expect these
	 * values. The number is taken as a char array so that padded slots can be passed.
	 */
	private static CreditCard2 card(String alias, char[] number) {
		return new CreditCard2(alias, "Visa", "Jane Doe", number, "123".toCharArray(), "4", "2031", "jane@mail.example",
				"5550100", "Jane", "Doe", "1 Main St", "", "Springfield", "IL", "62701", false, "John", "Roe", "9 Side Rd",
				"", "Shelbyville", "KY", "40065");
	}

	private static void store(CreditCard2 c) {
		// addCard returns 0 on success. It needs the session key, so it can only be called after
		// home() has opened the vault.
		assertEquals(0, CreditCardStore.getInstance().addCard(c, PinSecurityManager.getInstance().getSessionData()));
	}

	/** A copy through a parcel, as an intent crosses between activities on a device. */
	private static Intent parcelled(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		// Reading from position 0 gives a separate Intent, so the receiving activity sees only
		// what survived writeToParcel and shares no objects with the sender.
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** The next screen this activity started, built and set up. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// PIN screens started along the way are skipped until the expected screen's intent comes
		// up.
		Intent i = shadowOf(from).getNextStartedActivity();
		while (i.getComponent().getClassName().equals(EnterPinActivity.class.getName()))
			i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// setup() runs the activity through create, start and resume; idle(0) then runs the work
		// it posted.
		T a = Robolectric.buildActivity(cls, parcelled(i)).setup().get();
		idle(0);
		return a;
	}

	private static CreditCardDetailsFragment form(FragmentActivity a) {
		return (CreditCardDetailsFragment) a.getSupportFragmentManager().findFragmentByTag("CCAddFragmentTag");
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/** The keypad screen the form started: clears it, types the digits, saves, returns the result. */
	private static void keypad(Activity form, int mode, String digits) {
		// The form starts the keypad for a result; mode is the requestCode extra, 12 for the card
		// number and 3 for the security code in these tests.
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(CreditCardNumberEntryActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(mode, started.intent.getIntExtra("requestCode", 0));
		CreditCardNumberEntryActivity k = Robolectric.buildActivity(CreditCardNumberEntryActivity.class, parcelled(started.intent)).setup().get();
		assertTrue("the form beneath stays started", k.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent }).getBoolean(0, false));
		// Clearing first makes the typed digits replace any earlier entry; Save stays disabled
		// while the entry is empty.
		k.findViewById(R.id.button_clear).performClick();
		assertFalse(k.findViewById(R.id.save).isEnabled());
		PinFlow.keys(k, digits);
		k.findViewById(R.id.save).performClick();
		assertTrue(k.isFinishing());
		// The keypad's result is delivered to the form as the platform would, copied through a
		// parcel like the outgoing intent.
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, parcelled(shadowOf(k).getResultIntent()));
		idle(0);
	}

	/** Add shows this alert; its OK leads to the fix. */
	private static void addFails(Activity a, int message) {
		a.findViewById(R.id.add).performClick();
		// answer waits for an alert with exactly this message and presses OK; the form then acts
		// on the field that failed.
		PinFlow.answer(a, message);
	}

	private static String script(Activity a) {
		// Single-value fills are checked through the last URL the WebView loaded, while the full
		// fill is read from the evaluated JavaScript.
		return shadowOf(((com.gardalio.mobile.android.interfaces.BrowserHost) a).getWebView()).getLastLoadedUrl();
	}

	@Test
	public void cardsTabListsSavedCardsAndShowsTheDemoOnce() {
		home();
		// Both cards are stored before the tab opens, so the list is built with two rows.
		store(card("Work", VISA.toCharArray()));
		store(card("Home", "5500000000000004".toCharArray()));
		home.selectTab(1);
		idle(0);
		// The demo has three pages. The left arrow is hidden on page 0 and the right arrow on page
		// 2; two right presses reach page 2.
		CreditCardIntroActivity demo = next(home, CreditCardIntroActivity.class);
		CirclePageIndicator dots = (CirclePageIndicator) demo.findViewById(R.id.indicator);
		View left = demo.findViewById(R.id.left_arrow), right = demo.findViewById(R.id.right_arrow);
		assertEquals(3, dots.getCount());
		assertEquals(View.GONE, left.getVisibility());
		right.performClick();
		right.performClick();
		// Lets the page change finish before the current page and the arrow visibility are read.
		idle(500);
		assertEquals(2, dots.getCurrentPage());
		assertEquals(View.GONE, right.getVisibility());
		assertEquals(View.VISIBLE, left.getVisibility());
		left.performClick();
		idle(500);
		assertEquals(View.VISIBLE, right.getVisibility());

		ListView list = (ListView) home.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Rows read as alias, a dash and the last four digits; row 0 holds the card stored second.
		assertEquals("Home - 0004", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		// Leaving the tab and coming back must not start the demo again.
		home.selectTab(0);
		home.selectTab(1);
		idle(0);
		assertNull("the demo shows once", shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void addCardThroughKeypadAndPickerWithEachMessageThenPinSavesItEncrypted() {
		home();
		cardsTab().getView().findViewById(R.id.addCard).performClick();
		CreditCardDetailActivity a = next(home, CreditCardDetailActivity.class);
		addFails(a, R.string.invalid_cc_number_missing); // OK focuses the number, which opens the keypad
		// A 16-digit entry whose sum fails, so a later Add stops at the number check once a type
		// is chosen.
		keypad(a, 12, "4111111111111112");
		// No type has been chosen yet, so the type check fails next.
		addFails(a, R.string.invalid_cc_type);
		((Spinner) a.findViewById(R.id.cardType)).setSelection(1);
		addFails(a, R.string.invalid_cc_number); // fails Luhn; OK opens the keypad again
		keypad(a, 12, VISA);
		assertEquals(VISA, field(a, R.id.ccNumber).getText().toString().trim());
		addFails(a, R.string.invalid_cc_name);
		field(a, R.id.name).setText("Jane");
		addFails(a, R.string.invalid_cc_expiration); // OK opens the expiry picker
		ExpirationDateDialog picker = (ExpirationDateDialog) a.getSupportFragmentManager().findFragmentByTag("DATE_PICKER_DLG_ID");
		// Children 0 and 2 of the year picker are its increment and decrement buttons.
		View up = ((ViewGroup) picker.yearPicker).getChildAt(0), down = ((ViewGroup) picker.yearPicker).getChildAt(2);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The picker starts at the current year and allows no earlier year, so decrement begins
		// disabled.
		assertFalse("no year before this one", down.isEnabled());
		up.performClick();
		assertTrue(down.isEnabled());
		// The month picker is zero-based here: value 2 is written to the form as month 3.
		picker.monthPicker.setValue(2);
		picker.getDialog().findViewById(R.id.confirmButton).performClick();
		assertEquals("3", field(a, R.id.expMonth).getText().toString());
		// One increment from this year gives year + 1.
		assertEquals(String.valueOf(year + 1), field(a, R.id.expYear).getText().toString());
		addFails(a, R.string.invalid_cc_seccode); // OK opens the keypad for the code
		keypad(a, 3, "123");
		// Without a description, Add stops here.
		addFails(a, R.string.invalid_cc_description);
		field(a, R.id.description).setText("Travel");
		// A single word is refused as an incomplete name; "Jane Doe" passes.
		addFails(a, R.string.invalid_cc_name_not_full);
		field(a, R.id.name).setText("Jane Doe");

		field(a, R.id.emailAddr).setText("jane@mail.example");
		field(a, R.id.firstName).setText("Jane");
		field(a, R.id.city).setText("Springfield");
		field(a, R.id.state).setText("I");
		// Once the box is checked, billing values are copied to shipping and later billing edits
		// follow: the state typed afterwards, IL, appears in shippingState.
		a.findViewById(R.id.sameAddressCheck).performClick();
		assertEquals("Springfield", field(a, R.id.shippingCity).getText().toString());
		field(a, R.id.state).setText("IL");
		assertEquals("IL", field(a, R.id.shippingState).getText().toString());

		a.findViewById(R.id.add).performClick();
		PinFlow.enterPin(a, PIN); // the PIN is asked each time by default
		assertTrue(a.isFinishing());
		// The store was empty before this test, so index 0 is the card just added.
		CreditCard2 saved = CreditCardStore.getInstance().getCards().get(0);
		assertEquals("Travel", saved.getAlias());
		assertEquals("jane@mail.example", saved.getMiddleInitial());
		assertTrue("number and code are stored encrypted", saved.isComplete());
		// Decryption uses the session key that the PIN opened. Values are trimmed because stored
		// slots may carry padding.
		saved.decrypt(PinSecurityManager.getInstance().getSessionData());
		assertEquals(VISA, new String(saved.getNumber().getValue()).trim());
		assertEquals("123", new String(saved.getSecurityCode().getValue()).trim());
	}

	@Test
	public void duplicateNameLeadsToTheRenameDialog() {
		home();
		store(card("Travel", VISA.toCharArray()));
		cardsTab().getView().findViewById(R.id.addCard).performClick();
		CreditCardDetailActivity a = next(home, CreditCardDetailActivity.class);
		CreditCardDetailsFragment f = form(a);
		// The number and code are set in the fragment's fields directly, bypassing the keypad.
		f.cardNumber = "5500000000000004".toCharArray();
		f.securityCode = "456".toCharArray();
		((Spinner) a.findViewById(R.id.cardType)).setSelection(2);
		field(a, R.id.name).setText("Jane Doe");
		field(a, R.id.expMonth).setText("12");
		field(a, R.id.expYear).setText("2040");
		// The stored alias is "Travel". The duplicate alert below appears for "travel", so the
		// name comparison ignores case.
		field(a, R.id.description).setText("travel");
		f.onStop(); // the user leaves the app and comes back; number and code stay
		f.onStart();
		a.findViewById(R.id.add).performClick();
		PinFlow.enterPin(a, PIN);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("travel " + a.getString(R.string.name_duplicate), String.valueOf(shadowOf(d).getMessage()));
		// OK on the duplicate alert opens a rename dialog prefilled with the entered description.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) rename.findViewById(R.id.edit_field);
		assertEquals("travel", name.getText().toString());
		name.setText("Groceries");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
		// After the rename, the new card is saved alongside the existing one.
		assertEquals(2, CreditCardStore.getInstance().getCards().size());
	}

	@Test
	public void openingACardAfterThePinShowsItDecryptedSavesEditsAndDeleteRemovesIt() {
		home();
		store(card("Work", VISA.toCharArray()));
		CreditCardListFragment tab = cardsTab();
		ListView list = (ListView) tab.getView().findViewById(R.id.list);
		idle(0);
		// Opening a stored card asks for the PIN before the form starts.
		list.performItemClick(list.getChildAt(0), 0, 0);
		PinFlow.enterPin(home, PIN);
		CreditCardDetailActivity a = next(home, CreditCardDetailActivity.class);
		// The form shows the number and code in decrypted form, along with the contact and
		// shipping values from card().
		assertEquals(VISA, field(a, R.id.ccNumber).getText().toString());
		assertEquals("123", field(a, R.id.securityCode).getText().toString());
		assertEquals("jane@mail.example", field(a, R.id.emailAddr).getText().toString());
		assertEquals("5550100", field(a, R.id.phoneNum).getText().toString());
		assertEquals("Shelbyville", field(a, R.id.shippingCity).getText().toString());
		field(a, R.id.description).setText("Office");
		// Saving an edit asks for the PIN again before the form finishes.
		a.findViewById(R.id.add).performClick();
		PinFlow.enterPin(a, PIN);
		assertTrue(a.isFinishing());
		CreditCard2 saved = CreditCardStore.getInstance().getCards().get(0);
		assertEquals("Office", saved.getAlias());
		assertEquals("5550100", saved.getSuffix());
		assertTrue(saved.isComplete());

		while (shadowOf(home).getNextStartedActivityForResult() != null); // the form's start
		// The long-press menu's item 0 leads to a confirmation alert. After its OK, the PIN is
		// asked, and the card then leaves both the store and the adapter.
		list.showContextMenuForChild(list.getChildAt(0));
		idle(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		PinFlow.enterPin(home, PIN);
		assertTrue(CreditCardStore.getInstance().getCards().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void scanResultFillsNumberExpiryAndType() {
		home();
		// The camera feature is reported as present for the scan path.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		cardsTab().getView().findViewById(R.id.addCard).performClick();
		CreditCardDetailActivity a = next(home, CreditCardDetailActivity.class);
		shadowOf(a).clickMenuItem(R.id.menuScanCard);
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scan is started with manual entry suppressed.
		assertTrue(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false));

		// A scan result with number, expiry month 11 and year 2032, copied through a parcel like a
		// real result.
		Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("378282246310005", 11, 2032, null, null, null));
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, parcelled(result));
		assertEquals("378282246310005", field(a, R.id.ccNumber).getText().toString());
		assertEquals("11", field(a, R.id.expMonth).getText().toString());
		assertEquals("2032", field(a, R.id.expYear).getText().toString());
		// The type spinner is set from the scanned number, here to American Express.
		assertEquals(a.getString(R.string.american_express), ((Spinner) a.findViewById(R.id.cardType)).getSelectedItem());

		// A cancelled scan with no data shows a toast and does not change the fields.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Card not scanned!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fillPanelSendsTheCardToThePageAfterThePinAndSingleValuesFromEachScreen() {
		home();
		// The number sits in 17 slots with a trailing '\0', as keypad entry holds it; the fill
		// must still send exactly the 16 digits.
		char[] slots = new char[17];
		VISA.getChars(0, 16, slots, 0);
		store(card("Work", slots));
		// Tab 2 is the browser.
		home.selectTab(2);
		idle(0);
		BrowserFragment browser = (BrowserFragment) home.getSupportFragmentManager().findFragmentByTag("BrowserFragmentTab");
		browser.getView().findViewById(R.id.creditCard).performClick();
		idle(0);
		FastpayCardListFragment panel = (FastpayCardListFragment) browser.getChildFragmentManager().findFragmentByTag(BrowserFragment.FASTPAY_TAG);
		ListView list = (ListView) panel.getView().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(list.getChildAt(0), 0, 0);
		// The PIN is asked before any card data reaches the page; idle(100) lets the fill reach
		// the WebView.
		PinFlow.enterPin(home, PIN);
		idle(100);
		String fill = shadowOf(browser.getWebView()).getLastEvaluatedJavascript();
		assertTrue(fill, fill.startsWith("gardalio.fillFields(") && fill.contains("\"cardNumber\":\"" + VISA + "\""));
		// expireMonth is sent as the number 4 from card(), not as a string.
		assertTrue(fill, fill.contains("\"expireMonth\":4") && fill.contains("\"email\":\"jane@mail.example\""));

		FastpayChooserFragment chooser = (FastpayChooserFragment) browser.getChildFragmentManager().findFragmentByTag("FastpayChooserTag");
		// Each row pairs a chooser button with a field on the screen it opens; sent holds the
		// value that field should pass to the page.
		int[][] steps = { { R.id.creditCard, R.id.cardNum }, { R.id.billingInfo, R.id.city }, { R.id.shippingInfo, R.id.city }, { R.id.contactInfo, R.id.phoneNum } };
		String[] sent = { VISA, "Springfield", "Shelbyville", "5550100" };
		for (int i = 0; i < steps.length; i++) {
			chooser.getView().findViewById(steps[i][0]).performClick();
			idle(0);
			// The opened screen replaces the chooser in the same container, so it is found by the
			// chooser's id.
			View screen = browser.getChildFragmentManager().findFragmentById(chooser.getId()).getView();
			View field = screen.findViewById(steps[i][1]);
			field.performClick();
			// Tapping a field sends only that value, through setCCVal.
			assertTrue(script(home), script(home).endsWith("setCCVal(\"" + sent[i] + "\")"));
			// the Copy label shows at the tapped field's lower right corner
			idle(0);
			View copy = screen.findViewById(R.id.copy);
			// For example, a field bottom of 300 and a copy bottom margin of 8 put the copy
			// label's bottom at 292; the right edge follows the same rule.
			assertEquals(field.getBottom() - ((ViewGroup.MarginLayoutParams) copy.getLayoutParams()).bottomMargin, copy.getBottom());
			assertEquals(field.getRight() - ((ViewGroup.MarginLayoutParams) copy.getLayoutParams()).rightMargin, copy.getRight());
			screen.findViewById(R.id.leftIcon).performClick();
			idle(0);
			// Going back creates the chooser anew, so it is looked up again for the next step.
			chooser = (FastpayChooserFragment) browser.getChildFragmentManager().findFragmentByTag("FastpayChooserTag");
		}
	}

	@Test
	public void amexKeypadKeepsItsSeventeenSlotsWhenTurned() {
		// Number mode, with the keypad opened for an American Express card.
		Intent i = new Intent(app, CreditCardNumberEntryActivity.class).putExtra("requestCode", 12)
				.putExtra("creditCardType", app.getString(R.string.american_express));
		ActivityController<CreditCardNumberEntryActivity> c = Robolectric.buildActivity(CreditCardNumberEntryActivity.class, i).setup();
		PinFlow.keys(c.get(), "3782");
		String shown = ((TextView) c.get().findViewById(R.id.entry_box)).getText().toString();
		Configuration turned = new Configuration(c.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the activity; the typed digits must appear exactly as
		// before.
		c.configurationChange(turned);
		assertEquals(shown, ((TextView) c.get().findViewById(R.id.entry_box)).getText().toString());
	}

	@Test
	public void numberCheckNeedsTheBrandsPrefixAndLengthAndTheLuhnSum() throws Exception {
		// The check is private, so it is called by reflection with the digits and the type name.
		Method valid = CreditCardDetailsFragment.class.getDeclaredMethod("isValidCardNumber", char[].class, String.class);
		valid.setAccessible(true);
		CreditCardDetailsFragment f = new CreditCardDetailsFragment();
		String[][] yes = { { VISA, "Visa" }, { "4222222222222", "Visa" }, { "5500000000000004", "MasterCard" },
				{ "378282246310005", "American Express" }, { "6011111111111117", "Discover Card" },
				{ "30569309025904", "Diners Club" }, { "3530111333300000", "JCB" } };
		for (String[] c : yes)
			assertTrue(c[0], (Boolean) valid.invoke(f, c[0].toCharArray(), c[1]));
		// Rows fail the sum or the brand's prefix or length, or give a type that names no brand.
		String[][] no = { { "4111111111111112", "Visa" }, { "5111111111111111", "Visa" }, { VISA, "MasterCard" },
				{ "41111111111111", "Visa" }, { "371449635398431", "Visa" }, { "6500000000000002", "Discover Card" },
				{ "411111111", "Visa" }, { VISA, "Select card type" } };
		for (String[] c : no)
			assertFalse(c[0] + " " + c[1], (Boolean) valid.invoke(f, c[0].toCharArray(), c[1]));
		char[] trailing = new char[17];
		"378282246310005".getChars(0, 15, trailing, 0);
		assertTrue("empty keypad slots do not count", (Boolean) valid.invoke(f, trailing, "American Express"));
	}

	@Test
	public void expiryMayBeThisMonthButNotEarlier() throws Exception {
		Method valid = CreditCardDetailsFragment.class.getDeclaredMethod("isValidExpiry", String.class);
		valid.setAccessible(true);
		CreditCardDetailsFragment f = new CreditCardDetailsFragment();
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added to match the form's month numbers.
		int month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR);
		assertTrue((Boolean) valid.invoke(f, month + "/" + year));
		assertTrue((Boolean) valid.invoke(f, "1/" + (year + 1)));
		assertFalse((Boolean) valid.invoke(f, "12/" + (year - 1)));
		// A two-digit year is refused.
		assertFalse((Boolean) valid.invoke(f, "12/31"));
		// A missing month is refused.
		assertFalse((Boolean) valid.invoke(f, "/" + year));
		// In January, the previous month falls in last year, which is already covered by the
		// 12/(year - 1) case.
		if (month > 1)
			assertFalse((Boolean) valid.invoke(f, (month - 1) + "/" + year));
	}
}
