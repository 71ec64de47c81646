package com.gardalio.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.TestSetup;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activation.FormSubmitBridge;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.security.PinFlow;
import com.gardalio.ui.view.WSSWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * The partner sign-in activation: the test plays the browser engine (page loads, the form post to
 * the local SSO page, its cookie), the activity and ActivationControl do the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
	private static final String LOGIN = "http://localhost:18080/sso/login";
	private static final String WELCOME = "http://localhost:18080/sso/welcome";

	@Before
	public void setUp() {
		TestSetup.start();
		WSApplication.getInstance().setActivationInfo(null);
		CookieManager.getInstance().removeAllCookies(null);
	}

	/** The page finished loading in the web view. */
	private static void load(WSSWebView view, String url) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user submits the SSO form: the page reports it, the browser posts it and keeps the cookie. */
	private static void submit(WSSWebView view, String user, String password) throws Exception {
		((FormSubmitBridge) shadowOf(view).getJavascriptInterface(FormSubmitBridge.NAME)).submitted(LOGIN);
		shadowOf(Looper.getMainLooper()).idle();
		HttpURLConnection c = (HttpURLConnection) new URL(LOGIN).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(("user=" + user + "&password=" + password).getBytes("UTF-8"));
		out.close();
		String cookie = c.getHeaderField("Set-Cookie");
		c.getResponseCode();
		if (cookie != null)
			CookieManager.getInstance().setCookie(LOGIN, cookie);
		load(view, cookie != null ? WELCOME : LOGIN);
	}

	private static String status(ActivationActivity a) {
		return ((TextView) a.findViewById(R.id.activation_status)).getText().toString();
	}

	@Test
	public void partnerSignInActivatesTheDevice() throws Exception {
		WSApplication app = WSApplication.getInstance();
		// A cookie the activation service does not know is refused.
		final ActivationActivity first = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		WSSWebView view = (WSSWebView) first.findViewById(R.id.activation_web_view);
		assertEquals(LOGIN, shadowOf(view).getLastLoadedUrl());
		load(view, LOGIN);
		((FormSubmitBridge) shadowOf(view).getJavascriptInterface(FormSubmitBridge.NAME)).submitted(LOGIN);
		shadowOf(Looper.getMainLooper()).idle();
		CookieManager.getInstance().setCookie(LOGIN, "CCDATA=0000; Path=/");
		load(view, WELCOME);
		PinFlow.waitFor(() -> status(first).length() > 0);
		assertEquals(app.getString(R.string.activation_failed), status(first));
		assertTrue(app.isActivationInvalid());

		// A wrong password keeps the SSO page without a cookie; the right one activates.
		CookieManager.getInstance().removeAllCookies(null);
		final ActivationActivity second = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		view = (WSSWebView) second.findViewById(R.id.activation_web_view);
		load(view, LOGIN);
		submit(view, "demo@partner-isp.example", "wrong");
		assertEquals(app.getString(R.string.activation_login_failed), status(second));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("javascript:$(\"body\").scrollLeft(99999)", shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(app).getNextStartedActivity());

		// A page error after a submit ends that attempt; the next submit is checked again.
		((FormSubmitBridge) shadowOf(view).getJavascriptInterface(FormSubmitBridge.NAME)).submitted(LOGIN);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_RESET", LOGIN);
		submit(view, "demo@partner-isp.example", "demo1234");
		PinFlow.waitFor(() -> !app.isActivationInvalid());
		// The record holds the partner cookie the service accepted, "+" and all.
		assertTrue(GsonProvider.getGson().toJson(app.getActivationInfo()).contains("3f6e2a9c51d04b7e+8a1c0d9e7f2b4a60"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(CreatePinActivity.class.getName(), next.getComponent().getClassName());
	}
}
