package com.gardalio.mobile.android.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.TestSetup;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.activity.SettingsActivity;
import com.gardalio.mobile.android.activity.SplashActivity;
import com.gardalio.mobile.android.bizdata.VaultKeyManager;
import com.gardalio.mobile.android.database.ConnectionRecord;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.dependencyinjection.Injector;
import com.samsung.android.sdk.pass.Spass;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Steps the PIN tests share: keypad presses, waiting for the server replies, dialogs and the
 * PIN screen a caller starts.
 */
public final class PinFlow {
	private static final int[] KEYS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	private PinFlow() {
	}

	/**
	 * Server, keystore stand-in, and a session that starts locked. Every test has a new application
	 * and data directory, but the app's singletons outlive it: when they still hold an earlier
	 * test's database, they are dropped and the application's start is run again.
	 */
	public static void before() {
		TestSetup.start();
		WSApplication app = WSApplication.getInstance();
		if (field(DatabaseAccessObject.class, "contextToUse") != app.getApplicationContext()) {
			dropSingletons();
			app.onCreate();
		}
		PinSecurityManager.getInstance().setAuthenticated(false, null);
	}

	/** Locks the session again and leaves no state to the next test. */
	public static void after() {
		PinSecurityManager.getInstance().setAuthenticated(false, null);
		VaultKeyManager.removeVault();
		Spass.simulateNoDevice();
		dropSingletons();
	}

	private static void dropSingletons() {
		setField(DatabaseAccessObject.class, "dao", null);
		setField(DatabaseAccessObject.class, "contextToUse", null);
		setField(Injector.class, "injector", null);
		setField(WSApplication.class, "tokenGuidData", null);
	}

	private static Object field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void setField(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void keys(Activity a, String digits) {
		for (char c : digits.toCharArray())
			a.findViewById(KEYS[c - '0']).performClick();
	}

	public static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Runs the main looper (the app's tasks end there, some posted with a delay) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out");
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a dialog with this message and presses its first button. */
	public static void answer(Activity a, int messageRes) {
		final String message = a.getString(messageRes);
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A later run: the app was activated on its first run (as AUTHENTICATE records it). */
	public static SettingsActivity settings() {
		return settingsController().get();
	}

	public static ActivityController<SettingsActivity> settingsController() {
		WSApplication app = WSApplication.getInstance();
		if (app.isActivationInvalid())
			app.setActivationInfo(new ConnectionRecord(new Date(), app.getTokenGuid(), "FastConnect"));
		return Robolectric.buildActivity(SettingsActivity.class).setup();
	}

	/** Runs the main looper's tasks due within the given time. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens the vault from home as a PIN check does: the PIN screen it starts, given the PIN. */
	public static void openVault(Activity home, String pin) {
		PinSecurityManager.getInstance().authenticateActivity(home, 99);
		enterPin(home, pin);
	}

	/** The PIN screen the caller started for a result, given the PIN; returns its result intent. */
	public static Intent enterPin(Activity caller, String pin) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(EnterPinActivity.class.getName(), started.intent.getComponent().getClassName());
		final EnterPinActivity e = Robolectric.buildActivity(EnterPinActivity.class, started.intent).setup().get();
		keys(e, pin);
		if (pin.length() < 8)
			e.findViewById(R.id.create_pin_button).performClick();
		waitFor(e::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		Intent result = shadowOf(e).getResultIntent();
		shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return result;
	}

	/** The PIN as the PIN screens hold it: eight slots, '\0' when empty. */
	private static char[] slots(String pin) {
		char[] slots = new char[8];
		pin.getChars(0, pin.length(), slots, 0);
		return slots;
	}

	/** Home as the launcher opens it on a later start (the home class it picks), the PIN made on the server. */
	public static <T extends Activity> ActivityController<T> launchHome(Class<T> homeClass, String pin) {
		WSApplication app = WSApplication.getInstance();
		app.setPinCreated(true);
		app.setDisplayIntroScreen(false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(homeClass.getName(), next.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(homeClass, next).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO);
		while (shadowOf(app).getNextStartedActivity() != null);
		createPin(controller.get(), pin);
		return controller;
	}

	/** Creates the master PIN on the server as the create screen does. */
	public static void createPin(Activity a, String pin) {
		final boolean[] done = new boolean[1];
		PinSecurityManager.getInstance().requestCreatePin(a, null,
				WSApplication.getInstance().getTokenGuid(), slots(pin),
				r -> done[0] = r != null && r.getError().getCode() == 0);
		waitFor(() -> done[0]);
		WSApplication.getInstance().setPinCreated(true);
	}

	/** Whether the server's get-key takes this PIN, as the PIN screen sends it. */
	public static boolean serverTakes(Activity a, String pin) {
		final Integer[] code = new Integer[1];
		PinSecurityManager.getInstance().requestGetKey(a, null,
				WSApplication.getInstance().getTokenGuid(), slots(pin),
				r -> code[0] = r == null ? -1 : r.getError().getCode());
		waitFor(() -> code[0] != null);
		return code[0] == 0;
	}
}
