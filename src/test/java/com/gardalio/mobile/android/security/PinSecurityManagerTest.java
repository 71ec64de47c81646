/*
 * Robolectric tests of PIN session handling, where getSessionData returning null means locked. One
 * test checks that a chosen remember-PIN timeout keeps the session key until the timeout passes.
 * It also checks that leaving the foreground drops the key when remember-PIN is off. Two other
 * tests enable fingerprint unlock on a simulated device: a successful scan opens the vault without
 * the PIN screen, while a failed or refused scan starts EnterPinActivity. Shared set-up and
 * teardown, PIN entry and waiting come from PinFlow.
 */
package com.gardalio.mobile.android.security;

import static com.gardalio.mobile.android.security.PinFlow.enterPin;
import static com.gardalio.mobile.android.security.PinFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.activity.SettingsActivity;
import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.fragments.PinTimeoutFragment;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinSecurityManagerTest {
	/**
	 * Fetched as JUnit constructs each test object, which happens before setUp runs.
	 */
	private final PinSecurityManager manager = PinSecurityManager.getInstance();

	@Before
	public void setUp() {
		PinFlow.before();
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	private static void idleFor(Duration d) {
		// Advances the paused main looper's clock by d and runs every task that falls due, so
		// timeouts expire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	@Test
	public void sessionHonoursTimeoutAndLocksInBackground() {
		ActivityController<SettingsActivity> controller = PinFlow.settingsController();
		SettingsActivity s = controller.get();
		PinFlow.createPin(s, "1357");
		// Opening the remember-PIN option first asks for the PIN just made; only after it is
		// entered does the timeout list appear.
		s.findViewById(R.id.settings_remember_pin_layout).performClick();
		enterPin(s, "1357");
		waitFor(() -> s.getCurrentFragment() instanceof PinTimeoutFragment);
		PinTimeoutFragment options = (PinTimeoutFragment) s.getCurrentFragment();
		// Row 1 is the one the test expects to store a delay value of 1, the five-minute setting
		// checked below.
		shadowOf((ListView) options.getView().findViewById(R.id.choices_list)).performItemClick(1);
		assertEquals(1, WSApplication.getInstance().getPinTimeoutDelay());

		// five minutes: still open after four, asked again after six
		idleFor(Duration.ofMinutes(4));
		// Idle time adds up: this check comes at four minutes and the next at four plus two; true
		// means the session still stands and no PIN is asked.
		assertTrue(manager.checkPinForFragment(options, 11));
		idleFor(Duration.ofMinutes(2));
		assertFalse(manager.checkPinForFragment(options, 11));
		// A failed check also drops the session key, so getSessionData gives null until the PIN is
		// entered again.
		assertNull(manager.getSessionData());
		enterPin(s, "1357");
		assertNotNull(manager.getSessionData());

		// without remember-PIN the key goes a second after the app leaves the foreground
		options.getView().findViewById(R.id.compat_check_switch).performClick();
		// The switch in the timeout fragment turns remember-PIN off, which is what makes the
		// background rule below apply.
		assertFalse(WSApplication.getInstance().isRememberPin());
		controller.pause();
		// Two seconds leaves a margin past the one-second delay after pause.
		idleFor(Duration.ofSeconds(2));
		assertNull(manager.getSessionData());
	}

	/** Settings with a fingerprint device: the switch asks for the PIN and keeps it encrypted. */
	private SettingsActivity enableFingerprint(int identifyStatus) {
		// Called before the settings screen is built, so the screen sees a fingerprint device from
		// its start.
		Spass.simulateDevice(true, identifyStatus);
		KeyguardManager keyguard = (KeyguardManager) WSApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setIsKeyguardSecure(true);
		SettingsActivity s = PinFlow.settings();
		PinFlow.createPin(s, "1357");
		// Checks that the fingerprint row shows once a fingerprint device and a secure keyguard
		// are both in place.
		assertEquals(View.VISIBLE, s.findViewById(R.id.settings_enable_fingerprint).getVisibility());
		s.findViewById(R.id.compat_check_switch).performClick();
		// Turning the switch on asks for the PIN; the wait below holds until that PIN has been
		// taken and fingerprint is on.
		enterPin(s, "1357");
		waitFor(() -> WSApplication.getInstance().isFingerprintEnabled());
		// Drops the session so each test starts locked and must unlock again by finger or PIN.
		manager.setAuthenticated(false, null);
		return s;
	}

	@Test
	public void fingerprintKeepsPinEncryptedAndUnlocksVault() {
		SettingsActivity s = enableFingerprint(SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS);
		EncryptedPayload stored = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, "sec_key_pin", EncryptedPayload.class);
		// The PIN is kept as 256 bytes of encrypted data rather than as its four digits.
		assertEquals(256, stored.encryptedData.length);
		// Decrypting gives the four digits followed by four NUL characters, eight characters in
		// all, and the test pins that padded form.
		assertArrayEquals("1357\0\0\0\0".toCharArray(), SecureKeyStore.loadDecrypted("sec_key_pin"));

		// a protected action with the session expired: the finger opens the vault, no PIN screen
		shadowOf(s).clearNextStartedActivities();
		s.findViewById(R.id.settings_remember_pin_layout).performClick();
		waitFor(() -> s.getCurrentFragment() instanceof PinTimeoutFragment);
		assertNotNull(manager.getSessionData());
		// Recorded starts were cleared just before the click, so null here means the click
		// launched nothing, neither the PIN screen nor any other activity.
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void fingerprintFailureAndLockoutFallBackToPinScreen() {
		// Enabling succeeds even though scans are set to fail, since the switch is confirmed by
		// entering the PIN.
		SettingsActivity s = enableFingerprint(SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED);
		// 51: the sensor refusing after too many tries
		for (int status : new int[] { SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED, 51 }) {
			// Each pass sets the next scan outcome, then clears recorded starts so the check sees
			// only the starts from this click.
			Spass.simulateDevice(true, status);
			shadowOf(s).clearNextStartedActivities();
			s.findViewById(R.id.settings_remember_pin_layout).performClick();
			waitFor(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
			// Both outcomes must end on the PIN screen, started for a result, with the session
			// still locked.
			assertEquals(EnterPinActivity.class.getName(),
					shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
			assertNull(manager.getSessionData());
		}
	}
}
