/*
 * Robolectric tests that open the home screen through PinFlow and drive each browser flow from
 * there. The helpers find fragments by tag and start the browser the home activity asked for. A
 * page load is acted out by calling the browser client's start and finish callbacks directly.
 * Whatever the client then loads into the shadow web view, whether a page URL or a javascript:
 * call, is read back as the last loaded URL. Static state in SignOnManager, in a reflected counter
 * and in the account store is reset before each test, and PinFlow.before and after bracket every
 * test.
 */
package com.gardalio.mobile.android.fragments;

import static com.gardalio.mobile.android.security.PinFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.BrowserActivity;
import com.gardalio.mobile.android.activity.HomeActivity;
import com.gardalio.mobile.android.activity.SecureBrowserActivity;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.browser.SignOnManager;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.mobile.android.security.PinFlow;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.webservice.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/**
 * The browser's jobs, from the launcher: record a login, play it back, add a financial account,
 * the search tab, the certificate and location prompts, and the partner services tab. The web
 * view runs no script, so the tests play the page's part through the sign-on interface.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
	/**
	 * The same PIN launches home as the server-side PIN and answers every later PIN prompt, so
	 * launchHome, openVault and enterPin must all get this value.
	 */
	private static final String PIN = "2580";
	private static final String LOGIN_PAGE = "https://mail.example/login";
	/**
	 * Two comma-separated elements, each made of "::"-separated key:value fields; the tests expect
	 * the username and password to come from the two xPathValue fields.
	 */
	private static final String ELEMENTS = "inpType:email::xPath:/html/body/form/input[1]::xPathValue:alice@example.com,"
			+ "inpType:password::xPath:/html/body/form/input[2]::xPathValue:s3cret";

	private WSApplication app;
	/**
	 * Kept so a test can pause, resume, stop and restart the home activity after launching it.
	 */
	private ActivityController<HomeActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Paired with PinFlow.after in tearDown.
		PinFlow.before();
		app = WSApplication.getInstance();
		app.setActivationInfo(null);
		// Accounts are cleared so ones saved by an earlier test never appear in a later test's
		// list or in saved().
		AccountManager.getInstance().clearAccounts();
		// Sign-on state is static and outlives a test's application.
		SignOnManager.mCurrentPage = 0;
		// The counter is a private static field, so it is reached by reflection and reset with a
		// null target, and a count from an earlier test does not carry over.
		Field count = Class.forName("com.gardalio.mobile.android.activation.AccountsAddPlayController").getDeclaredField("skippedLoginCount");
		count.setAccessible(true);
		count.setInt(null, 0);
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	/** Home from the launcher on a later start (activated, PIN created on the server). */
	private HomeActivity home() {
		// launchHome hands back the controller, which is kept in the field for later lifecycle
		// calls.
		controller = PinFlow.launchHome(HomeActivity.class, PIN);
		return controller.get();
	}

	private static AccountListFragment accounts(HomeActivity home) {
		// Returns null if no fragment holds the tab tag, and a ClassCastException results if a
		// fragment of another type holds it.
		return (AccountListFragment) home.getSupportFragmentManager().findFragmentByTag("AccountListFragmentTab");
	}

	/** The accounts list's row with this name: its list position and whether it is there. */
	private static int row(HomeActivity home, String name) {
		// Scans the whole adapter, skipping items that are not Accounts, and returns the first
		// position whose name matches, or -1 if there is none.
		ListAdapter rows = accounts(home).getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Account && name.equals(((Account) rows.getItem(i)).getName()))
				return i;
		return -1;
	}

	/** The browser the accounts list started. */
	private static BrowserActivity started(HomeActivity home) {
		// Waits until home has queued a start, then consumes that intent, so a second call only
		// sees starts made after it.
		PinFlow.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent next = shadowOf(home).getNextStartedActivity();
		return next.getComponent().getClassName().equals(SecureBrowserActivity.class.getName())
				? browser(SecureBrowserActivity.class, next) : browser(BrowserActivity.class, next);
	}

	private static <T extends BrowserActivity> T browser(Class<T> cls, Intent extras) {
		// The intent is pointed at the chosen class, then setup runs create, start and resume with
		// its extras, and idle(0) runs before the test inspects the activity.
		T b = Robolectric.buildActivity(cls, extras.setClass(WSApplication.getInstance(), cls)).setup().get();
		idle(0);
		return b;
	}

	/** The page finished loading: the client injects the sign-on script and starts its step. */
	private static void pageLoads(BrowserActivity b, String url) {
		// Robolectric's WebView loads nothing, so the client callbacks are called by hand; the
		// client's reaction shows up as the URL it loads next.
		b.getBrowser().onPageStarted(b.getWebView(), url, null);
		b.getBrowser().onPageFinished(b.getWebView(), url);
		idle(1200);
	}

	private static String lastScript(BrowserActivity b) {
		// ShadowWebView remembers the last loadUrl argument, so both page addresses and injected
		// javascript: calls are read here.
		return shadowOf(b.getWebView()).getLastLoadedUrl();
	}

	private static SignOnManager page(BrowserActivity b) {
		// The object registered under SIGN_ON_INTERFACE is the one the page's script would call;
		// the tests call its methods in the page's place.
		return (SignOnManager) shadowOf(b.getWebView()).getJavascriptInterface(BrowserFragment.SIGN_ON_INTERFACE);
	}

	private static Account saved(String name) {
		// Only non-partner accounts are searched; returns the first one with that name, or null.
		for (Account a : AccountManager.getInstance().getNonPartnerAccounts())
			if (name.equals(a.getName()))
				return a;
		return null;
	}

	private static AlertDialog dialog(BrowserActivity b, int requestCode) {
		idle(0);
		// The tag is "dialog_" plus the request code, so 3012 looks up "dialog_3012"; a missing
		// fragment gives null, and the tests use that to assert that no dialog is shown.
		DialogFragment f = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("dialog_" + requestCode);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	@Test
	public void recordsANewLoginAndSavesItAfterThePin() {
		HomeActivity home = home();
		// Add account opens the type chooser, and its other-account button starts a browser.
		accounts(home).getView().findViewById(R.id.btn_add_account).performClick();
		PinFlow.waitFor(() -> home.getCurrentFragment() instanceof AccountTypeFragment);
		home.findViewById(R.id.btn_add_other_account).performClick();
		BrowserActivity b = started(home);
		// The browser first opens the resolved add-other-account partner page, not the login page.
		assertEquals(ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_other_account, true), lastScript(b));

		pageLoads(b, LOGIN_PAGE);
		// Loading the login page injects the record call with "true" and category OTHER.
		assertTrue(lastScript(b), lastScript(b).startsWith("javascript:Android_record(\"true\",\"OTHER\","));

		// The page reports the login the user typed; saving waits for the PIN.
		page(b).setLoginElements("Example Mail", ELEMENTS);
		// The reported elements are held statically on SignOnManager before any save happens.
		assertEquals(ELEMENTS, SignOnManager.getLoginElements());
		assertNull(saved("Example Mail"));
		// Entering the PIN in the browser is what saves the account.
		PinFlow.enterPin(b, PIN);

		Account account = saved("Example Mail");
		assertNotNull(account);
		// Username and password are read only after decryptSecrets is given the session data of
		// the entered PIN.
		account.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
		assertEquals("alice@example.com", new String(account.getUsername().getValue()));
		assertEquals("s3cret", new String(account.getPassword().getValue()));
		assertEquals(LOGIN_PAGE, account.getUrl().getValue());
		// After saving, the shared status is RECORDED.
		assertEquals(RecordingState.RECORDED, SignOnManager.getAccountsAddPlayStatus());

		b.finish();
		// Finishing the browser and pausing then resuming home makes the accounts list show the
		// saved account.
		controller.pause().resume();
		idle(0);
		assertTrue("the accounts list shows it", row(home, "Example Mail") >= 0);
	}

	@Test
	public void playsASavedLoginBackAndAsksForARatingTheSecondTime() {
		HomeActivity home = home();
		// Opening the vault with the PIN gives the session data that addAccount uses just below.
		PinFlow.openVault(home, PIN);
		Account account = new Account(LOGIN_PAGE, ELEMENTS, 0, CategoryType.OTHER);
		account.setName("Mail");
		// A result of 0 is asserted as the success value.
		assertEquals(0, AccountManager.getInstance().addAccount(account, PinSecurityManager.getInstance().getSessionData()));
		// The static flag and the pause-resume cycle rebuild the list so the new account has a
		// row.
		AccountsListFragment.refreshNeeded = true;
		controller.pause().resume();
		idle(0);

		// The same open is repeated twice, and the rating dialog 3012 is expected only on the
		// second run.
		for (int run = 1; run <= 2; run++) {
			while (shadowOf(home).getNextStartedActivityForResult() != null);
			ListView list = accounts(home).getListView();
			int position = row(home, "Mail");
			// performItemClick needs a row view, so one is built from the adapter at that
			// position.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
			// The list asks for the PIN on every open ("always ask").
			PinFlow.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
			PinFlow.enterPin(home, PIN);
			BrowserActivity b = started(home);
			// Playback opens the saved URL itself rather than a partner page.
			assertEquals(LOGIN_PAGE, lastScript(b));
			pageLoads(b, LOGIN_PAGE);
			String play = lastScript(b);
			assertTrue(play, play.startsWith("javascript:Android_playback({"));
			// The playback call carries the elements as JSON, with both xPathValue fields present.
			assertTrue(play.contains("\"xPathValue\":\"alice@example.com\"") && play.contains("\"xPathValue\":\"s3cret\""));
			assertEquals(run == 2, dialog(b, 3012) != null);

			// A success report for page 0 sets the status back to NONE and the current page back
			// to 0.
			page(b).playbackCompleted("{\"status\":\"success\",\"pageNumber\":0,\"msg\":\"done\"}");
			assertEquals(RecordingState.NONE, SignOnManager.getAccountsAddPlayStatus());
			assertEquals(0, SignOnManager.getCurrentPage());
		}

		// A login kept with no pages (as a backup may hold it) still plays back.
		Account bare = new Account(0, LOGIN_PAGE, "Bare", CategoryType.OTHER, new java.util.ArrayList<>(), "bob".toCharArray(), "pw".toCharArray());
		assertEquals(0, AccountManager.getInstance().addAccount(bare, PinSecurityManager.getInstance().getSessionData()));
		// Started directly with extras: account_key ties the browser to the saved account, and
		// accountStatus carries the PLAYBACK value.
		BrowserActivity b = browser(BrowserActivity.class, new Intent().putExtra("webUrl", LOGIN_PAGE).putExtra("account_key", bare.getKey())
				.putExtra("accountType", CategoryType.OTHER).putExtra("accountStatus", RecordingState.PLAYBACK.getValue()));
		pageLoads(b, LOGIN_PAGE);
		assertTrue(lastScript(b), lastScript(b).startsWith("javascript:Android_playback("));
	}

	@Test
	public void financialRedirectLooksUpTheProviderChecksTheIpAndOpensItsSignOnPage() {
		HomeActivity home = home();
		accounts(home).getView().findViewById(R.id.btn_add_account).performClick();
		PinFlow.waitFor(() -> home.getCurrentFragment() instanceof AccountTypeFragment);
		home.findViewById(R.id.btn_add_financial_account).performClick();
		BrowserActivity b = started(home);
		// The financial button opens the secure browser, which hides the address bar.
		assertTrue(b instanceof SecureBrowserActivity);
		String addFinancial = ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_financial_account, true);
		assertEquals(addFinancial, lastScript(b));
		assertEquals(View.GONE, b.findViewById(R.id.addressContainer).getVisibility());

		// The client is taken from the shadow so that its URL override can be called directly.
		WebViewClient client = shadowOf(b.getWebView()).getWebViewClient();
		// The add page links a provider whose sign-on host must resolve to one of its GoodIPs (127.0.0.1).
		assertTrue(client.shouldOverrideUrlLoading(b.getWebView(), "http://account-gateway.example/accounts/add?redirect=2002"));
		PinFlow.waitFor(() -> !lastScript(b).equals(addFinancial));
		assertTrue(lastScript(b), lastScript(b).endsWith(":18080/signon/2002"));

		// Recording its login: the page confirms it is the sign-on page, then reports the elements.
		pageLoads(b, lastScript(b));
		// Before recording, the page is asked to confirm that it is the first sign-on page.
		assertTrue(lastScript(b), lastScript(b).startsWith("javascript:Android_verify_first_page({"));
		page(b).notifyFirstPageStatus("true");
		idle(1200);
		// Only after the page reports "true" is recording started, this time with "false" and
		// FINANCIAL.
		assertTrue(lastScript(b), lastScript(b).startsWith("javascript:Android_record(\"false\",\"FINANCIAL\",{"));
		page(b).setLoginElementsJSON("Members", "{\"status\":1,\"pageNumber\":0,\"loginElements\":["
				+ "{\"inpType\":\"text\",\"xPath\":\"//input[@id='member']\",\"xPathValue\":\"m-77\"},"
				+ "{\"inpType\":\"password\",\"xPath\":\"//input[@id='password']\",\"xPathValue\":\"pw77\"}]}");
		PinFlow.enterPin(b, PIN);
		// The account is saved under the provider's name rather than the "Members" name the page
		// gave, and its type code equals the redirect id.
		Account maple = saved("Maple Credit Union");
		assertEquals(2002, maple.getTypeCode());
		maple.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
		assertEquals("m-77", new String(maple.getUsername().getValue()));
		assertEquals("pw77", new String(maple.getPassword().getValue()));

		// A provider whose trusted addresses do not hold the host's is reported, and nothing loads.
		String shown = lastScript(b);
		assertTrue(client.shouldOverrideUrlLoading(b.getWebView(), "http://account-gateway.example/accounts/add?redirect=2004"));
		// Provider 2004 leads to dialog 3006, and the URL last loaded stays the same.
		PinFlow.waitFor(() -> dialog(b, 3006) != null);
		assertEquals(shown, lastScript(b));
	}

	@Test
	public void searchTabGoesBackThroughHistoryAndOpensAndClosesFastpay() {
		HomeActivity home = home();
		// Tab 2 holds the browser fragment, which opens the search URL from
		// DeviceUtils.getSearchUrl(false).
		home.selectTab(2);
		idle(0);
		BrowserFragment tab = (BrowserFragment) home.getSupportFragmentManager().findFragmentByTag("BrowserFragmentTab");
		WebView web = tab.getWebView();
		ShadowWebView shadow = shadowOf(web);
		String search = DeviceUtils.getSearchUrl(false);
		assertEquals(search, shadow.getLastLoadedUrl());

		// The shadow does not record history from loadUrl, so entries are pushed by hand; back
		// then returns to the search page instead of finishing home.
		shadow.pushEntryToHistory(search);
		web.loadUrl("https://news.example/story");
		shadow.pushEntryToHistory("https://news.example/story");
		home.onBackPressed();
		assertEquals(search, web.getUrl());
		assertFalse(home.isFinishing());

		View panel = tab.getView().findViewById(R.id.child_container);
		// The creditCard button shows the child panel with the Fastpay list under FASTPAY_TAG.
		tab.getView().findViewById(R.id.creditCard).performClick();
		idle(0);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(tab.getChildFragmentManager().findFragmentByTag(BrowserFragment.FASTPAY_TAG) instanceof FastpayCardListFragment);

		// Back closes the Fastpay panel first, which empties the child back stack and removes the
		// fragment.
		home.onBackPressed();
		idle(500);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
		assertNull(tab.getChildFragmentManager().findFragmentByTag(BrowserFragment.FASTPAY_TAG));

		// A playback in another browser is left before it completes; the tab goes on with its own state.
		controller.pause();
		BrowserActivity other = browser(BrowserActivity.class, new Intent().putExtra("webUrl", LOGIN_PAGE)
				.putExtra("accountStatus", RecordingState.PLAYBACK.getValue()));
		controller.stop();
		other.finish();
		controller.restart().resume();
		tab.getBrowser().onPageStarted(web, "https://news.example/", null);
		tab.getBrowser().onPageFinished(web, "https://news.example/");
		idle(1200);
		assertEquals(RecordingState.RECORDING, SignOnManager.getAccountsAddPlayStatus());

		// A browser handed the NONE state neither records nor plays back.
		browser(BrowserActivity.class, new Intent().putExtra("webUrl", LOGIN_PAGE).putExtra("accountStatus", RecordingState.NONE.getValue()));
		// Creating a browser with the NONE value sets the shared status to NONE.
		assertEquals(RecordingState.NONE, SignOnManager.getAccountsAddPlayStatus());
	}

	/** The certificate warning's messenger proceeds or cancels the page's load. */
	private static class Answer extends SslErrorHandler {
		/**
		 * Holds the name of the last handler method called; it stays null until proceed or cancel
		 * runs.
		 */
		String given;

		@Override
		public void proceed() {
			given = "proceed";
		}

		@Override
		public void cancel() {
			given = "cancel";
		}
	}

	@Test
	public void certificateWarningContinuesOrStopsAndLocationPromptAllowsOrDenies() {
		home();
		BrowserActivity b = browser(BrowserActivity.class, new Intent().putExtra("webUrl", "https://shop.example/"));
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("shop", "nobody", "20200101000000Z", "20300101000000Z"), "https://shop.example/");

		Answer first = new Answer();
		b.getBrowser().onReceivedSslError(b.getWebView(), first, error);
		// In dialog 3016 the negative button lets the load proceed, as the assert shows.
		dialog(b, 3016).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals("proceed", first.given);

		Answer second = new Answer();
		b.getBrowser().onReceivedSslError(b.getWebView(), second, error);
		// The positive button of the same dialog cancels the load.
		dialog(b, 3016).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("cancel", second.given);

		// Errors the warning does not cover are refused at once.
		Answer third = new Answer();
		b.getBrowser().onReceivedSslError(b.getWebView(), third, new SslError(SslError.SSL_DATE_INVALID, error.getCertificate(), "https://shop.example/"));
		// A date error is cancelled at once, with no dialog clicked.
		assertEquals("cancel", third.given);

		// The one-element array is a holder that the lambda can write to.
		final String[] answer = new String[1];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = origin + " " + allow + " " + retain;
		View prompt = b.findViewById(R.id.location_prompt);
		// Runs allow and then deny; retain is expected to be false both times, and the prompt's
		// buttons are gone after each answer.
		for (boolean allow : new boolean[] { true, false }) {
			shadowOf(b.getWebView()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", callback);
			idle(0);
			View button = prompt.findViewById(allow ? R.id.geolocation_allow : R.id.geolocation_deny);
			button.performClick();
			idle(0);
			assertEquals("https://maps.example " + allow + " false", answer[0]);
			assertNull(prompt.findViewById(R.id.geolocation_allow));
		}
	}

	@Test
	public void servicesTabRoutesLinksAndReloadsWhenTheNetworkReturns() {
		HomeActivity home = home();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The active network is swapped for a disconnected Wi-Fi one before tab 3 opens, so the
		// services tab loads the bundled no-internet page.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		home.selectTab(3);
		idle(0);
		PartnerServicesFragment services = (PartnerServicesFragment) home.getCurrentFragment();
		ShadowWebView shadow = shadowOf(services.webView);
		assertEquals("file:///android_asset/no_internet.html", shadow.getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(online);
		// The original network is restored and the connectivity broadcast is sent; the tab reloads
		// its start URL with "&dtid=4&pid=" and an X-User-Agent header.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		String start = ServerConfig.getInstance().resolveUrl(R.string.partner_url_services_page, false);
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith(start + "&dtid=4&pid="));
		assertNotNull(shadow.getLastAdditionalHttpHeaders().get("X-User-Agent"));

		WebViewClient client = shadow.getWebViewClient();
		WebView view = services.webView;
		Uri startUri = Uri.parse(start);
		// A link with the same scheme and host as the start page stays in the web view, so the
		// override returns false.
		assertFalse("partner pages stay", client.shouldOverrideUrlLoading(view, startUri.getScheme() + "://" + startUri.getHost() + "/offers"));

		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game")),
				new android.content.pm.ResolveInfo() {{ activityInfo = new android.content.pm.ActivityInfo(); activityInfo.packageName = "com.store"; activityInfo.name = "Store"; }});
		assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=com.example.game"));
		assertEquals("market://details?id=com.example.game", shadowOf(home).getNextStartedActivity().getDataString());

		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		// A launcher activity is registered for the package, so the open link with
		// app=com.example.game starts exactly that component.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		assertTrue(client.shouldOverrideUrlLoading(view, "https://apps.cgps.com/open?app=com.example.game"));
		assertEquals(game, shadowOf(home).getNextStartedActivity().getComponent());
		// A launch link with no package name launches nothing.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://apps.cgps.com/open?app="));
		assertNull(shadowOf(home).getNextStartedActivity());

		// Any other link is handed to a new BrowserActivity, with the URL passed in the webUrl
		// extra.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/story"));
		Intent browse = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals("https://news.example/story", browse.getStringExtra("webUrl"));
	}
}
