package com.gardalio.mobile.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.TestSetup;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.BrowserActivity;
import com.gardalio.mobile.android.activity.HomeActivity;
import com.gardalio.mobile.android.activity.SecureBrowserActivity;
import com.gardalio.mobile.android.activity.SplashActivity;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The browser's jobs, from the launcher: record a login, play it back, add a financial account,
 * the search tab, the certificate and location prompts, and the partner services tab. The web
 * view runs no script, so the tests play the page's part through the sign-on interface.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
	private static final String PIN = "2580";
	private static final String LOGIN_PAGE = "https://mail.example/login";
	private static final String ELEMENTS = "inpType:email::xPath:/html/body/form/input[1]::xPathValue:alice@example.com,"
			+ "inpType:password::xPath:/html/body/form/input[2]::xPathValue:s3cret";

	private WSApplication app;

	@Before
	public void setUp() throws Exception {
		PinFlow.before();
		app = WSApplication.getInstance();
		app.setActivationInfo(null);
		AccountManager.getInstance().clearAccounts();
		// Sign-on state is static and outlives a test's application.
		SignOnManager.mCurrentPage = 0;
		Field count = Class.forName("com.gardalio.mobile.android.activation.AccountsAddPlayController").getDeclaredField("skippedLoginCount");
		count.setAccessible(true);
		count.setInt(null, 0);
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Home from the launcher on a later start (activated, PIN created on the server). */
	private HomeActivity home() {
		app.setPinCreated(true);
		app.setDisplayIntroScreen(false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		idle(1000);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		idle(0);
		while (shadowOf(app).getNextStartedActivity() != null);
		PinFlow.createPin(home, PIN);
		return home;
	}

	private static <T extends BrowserActivity> T browser(Class<T> cls, Intent extras) {
		T b = Robolectric.buildActivity(cls, extras.setClass(WSApplication.getInstance(), cls)).setup().get();
		idle(0);
		return b;
	}

	/** The page finished loading: the client injects the sign-on script and starts its step. */
	private static void pageLoads(BrowserActivity b, String url) {
		b.getBrowser().onPageStarted(b.getWebView(), url, null);
		b.getBrowser().onPageFinished(b.getWebView(), url);
		idle(1200);
	}

	private static String lastScript(BrowserActivity b) {
		return shadowOf(b.getWebView()).getLastLoadedUrl();
	}

	private static SignOnManager page(BrowserActivity b) {
		return (SignOnManager) shadowOf(b.getWebView()).getJavascriptInterface(BrowserFragment.SIGN_ON_INTERFACE);
	}

	private static Account saved(String name) {
		for (Account a : AccountManager.getInstance().getNonPartnerAccounts())
			if (name.equals(a.getName()))
				return a;
		return null;
	}

	private static AlertDialog dialog(BrowserActivity b, int requestCode) {
		idle(0);
		DialogFragment f = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("dialog_" + requestCode);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	@Test
	public void recordsANewLoginAndSavesItAfterThePin() {
		HomeActivity home = home();
		String addOther = ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_other_account, true);
		BrowserActivity b = browser(BrowserActivity.class, new Intent().putExtra("loading", "").putExtra("webUrl", addOther)
				.putExtra("accountType", CategoryType.OTHER.getValue()).putExtra("accountStatus", RecordingState.RECORDING.getValue()));
		assertEquals(addOther, lastScript(b));

		pageLoads(b, LOGIN_PAGE);
		assertTrue(lastScript(b), lastScript(b).startsWith("javascript:Android_record(\"true\",\"OTHER\","));

		// The page reports the login the user typed; saving waits for the PIN.
		page(b).setLoginElements("Example Mail", ELEMENTS);
		assertEquals(ELEMENTS, SignOnManager.getLoginElements());
		assertNull(saved("Example Mail"));
		PinFlow.enterPin(b, PIN);

		Account account = saved("Example Mail");
		assertNotNull(account);
		account.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
		assertEquals("alice@example.com", new String(account.getUsername().getValue()));
		assertEquals("s3cret", new String(account.getPassword().getValue()));
		assertEquals(LOGIN_PAGE, account.getUrl().getValue());
		assertTrue("the accounts list reloads", AccountsListFragment.refreshNeeded);
		assertEquals(RecordingState.RECORDED, SignOnManager.getAccountsAddPlayStatus());
	}

	@Test
	public void playsASavedLoginBackAndAsksForARatingTheSecondTime() {
		HomeActivity home = home();
		PinSecurityManager.getInstance().authenticateActivity(home, 99);
		PinFlow.enterPin(home, PIN);
		Account account = new Account(LOGIN_PAGE, ELEMENTS, 0, CategoryType.OTHER);
		account.setName("Mail");
		assertEquals(0, AccountManager.getInstance().addAccount(account, PinSecurityManager.getInstance().getSessionData()));
		// What the accounts list sends for an OTHER login.
		Intent open = new Intent().putExtra("accountType", CategoryType.OTHER).putExtra("loading", "Loading Mail")
				.putExtra("webUrl", LOGIN_PAGE).putExtra("account_key", account.getKey())
				.putExtra("accountStatus", RecordingState.PLAYBACK.getValue());

		for (int run = 1; run <= 2; run++) {
			BrowserActivity b = browser(BrowserActivity.class, new Intent(open));
			assertEquals(LOGIN_PAGE, lastScript(b));
			pageLoads(b, LOGIN_PAGE);
			String play = lastScript(b);
			assertTrue(play, play.startsWith("javascript:Android_playback({"));
			assertTrue(play.contains("\"xPathValue\":\"alice@example.com\"") && play.contains("\"xPathValue\":\"s3cret\""));
			assertEquals(run == 2, dialog(b, 3012) != null);

			page(b).playbackCompleted("{\"status\":\"success\",\"pageNumber\":0,\"msg\":\"done\"}");
			assertEquals(RecordingState.NONE, SignOnManager.getAccountsAddPlayStatus());
			assertEquals(0, SignOnManager.getCurrentPage());
		}
	}

	@Test
	public void financialRedirectLooksUpTheProviderChecksTheIpAndOpensItsSignOnPage() {
		home();
		String addFinancial = ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_financial_account, true);
		SecureBrowserActivity b = browser(SecureBrowserActivity.class, new Intent().putExtra("loading", "").putExtra("webUrl", addFinancial)
				.putExtra("accountType", CategoryType.FINANCIAL.getValue()).putExtra("accountStatus", RecordingState.RECORDING.getValue()));
		assertEquals(View.GONE, b.findViewById(R.id.addressContainer).getVisibility());

		WebViewClient client = shadowOf(b.getWebView()).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(b.getWebView(), "https://account-gateway.example/pick?redirect=1001&src=app"));
		PinFlow.waitFor(() -> lastScript(b).startsWith("http") && !lastScript(b).equals(addFinancial));
		assertEquals("https://bank.example/signon", Uri.parse(lastScript(b)).getHost() + Uri.parse(lastScript(b)).getPath());
	}

	@Test
	public void searchTabGoesBackThroughHistoryAndOpensAndClosesFastpay() {
		HomeActivity home = home();
		home.selectTab(2);
		idle(0);
		BrowserFragment tab = (BrowserFragment) home.getSupportFragmentManager().findFragmentByTag("BrowserFragmentTab");
		WebView web = tab.getWebView();
		ShadowWebView shadow = shadowOf(web);
		String search = DeviceUtils.getSearchUrl(false);
		assertEquals(search, shadow.getLastLoadedUrl());

		shadow.pushEntryToHistory(search);
		web.loadUrl("https://news.example/story");
		shadow.pushEntryToHistory("https://news.example/story");
		home.onBackPressed();
		assertEquals(search, web.getUrl());
		assertFalse(home.isFinishing());

		View panel = tab.getView().findViewById(R.id.child_container);
		tab.getView().findViewById(R.id.creditCard).performClick();
		idle(0);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(tab.getChildFragmentManager().findFragmentByTag(BrowserFragment.FASTPAY_TAG) instanceof FastpayCardListFragment);

		home.onBackPressed();
		idle(500);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
		assertNull(tab.getChildFragmentManager().findFragmentByTag(BrowserFragment.FASTPAY_TAG));
	}

	/** The certificate warning's messenger proceeds or cancels the page's load. */
	private static class Answer extends SslErrorHandler {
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
		dialog(b, 3016).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals("proceed", first.given);

		Answer second = new Answer();
		b.getBrowser().onReceivedSslError(b.getWebView(), second, error);
		dialog(b, 3016).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("cancel", second.given);

		final String[] answer = new String[1];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = origin + " " + allow + " " + retain;
		View prompt = b.findViewById(R.id.location_prompt);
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
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		home.selectTab(3);
		idle(0);
		PartnerServicesFragment services = (PartnerServicesFragment) home.getCurrentFragment();
		ShadowWebView shadow = shadowOf(services.webView);
		assertEquals("file:///android_asset/no_internet.html", shadow.getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		String start = ServerConfig.getInstance().resolveUrl(R.string.partner_url_services_page, false);
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith(start + "&dtid=4&pid="));
		assertNotNull(shadow.getLastAdditionalHttpHeaders().get("X-User-Agent"));

		WebViewClient client = shadow.getWebViewClient();
		WebView view = services.webView;
		Uri startUri = Uri.parse(start);
		assertFalse("partner pages stay", client.shouldOverrideUrlLoading(view, startUri.getScheme() + "://" + startUri.getHost() + "/offers"));

		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game")),
				new android.content.pm.ResolveInfo() {{ activityInfo = new android.content.pm.ActivityInfo(); activityInfo.packageName = "com.store"; activityInfo.name = "Store"; }});
		assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=com.example.game"));
		assertEquals("market://details?id=com.example.game", shadowOf(home).getNextStartedActivity().getDataString());

		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		assertTrue(client.shouldOverrideUrlLoading(view, "https://apps.cgps.com/open?app=com.example.game"));
		assertEquals(game, shadowOf(home).getNextStartedActivity().getComponent());

		assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/story"));
		Intent browse = shadowOf(home).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals("https://news.example/story", browse.getStringExtra("webUrl"));
	}
}
