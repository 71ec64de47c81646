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
import com.gardalio.mobile.android.bizdata.VaultKeyManager;
import com.gardalio.mobile.android.database.ConnectionRecord;
import com.samsung.android.sdk.pass.Spass;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/** Server, keystore stand-in, and a session that starts locked. */
	public static void before() {
		TestSetup.start();
		PinSecurityManager.getInstance().setAuthenticated(false, null);
	}

	/** The singletons outlive the test's application: lock them again and forget the vault record. */
	public static void after() {
		PinSecurityManager.getInstance().setAuthenticated(false, null);
		VaultKeyManager.removeVault();
		Spass.simulateNoDevice();
	}

	public static void keys(Activity a, String digits) {
		for (char c : digits.toCharArray())
			a.findViewById(KEYS[c - '0']).performClick();
	}

	public static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Runs the main looper (the app's tasks end there) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out");
				shadowOf(Looper.getMainLooper()).idle();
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
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		return result;
	}

	/** Creates the master PIN on the server as the create screen does. */
	public static void createPin(Activity a, String pin) {
		char[] slots = new char[8];
		pin.getChars(0, pin.length(), slots, 0);
		final boolean[] done = new boolean[1];
		PinSecurityManager.getInstance().requestCreatePin(a, null,
				WSApplication.getInstance().getTokenGuid(), slots,
				r -> done[0] = r != null && r.getError().getCode() == 0);
		waitFor(() -> done[0]);
		WSApplication.getInstance().setPinCreated(true);
	}
}
