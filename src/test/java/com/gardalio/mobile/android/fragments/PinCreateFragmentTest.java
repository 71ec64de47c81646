/*
 * Tests the PIN creation screen, reached on a first run through the intro's sign-in, and the
 * change-PIN path from settings; PinFlow supplies the keypad presses, dialogs and server round
 * trips. Digits go into the first box and the confirm box, touch events move between the boxes,
 * and Submit sends the PIN to the server. answer then waits for the alert that results. The
 * settings case checks that after a change the new PIN still opens the same vault key.
 */
package com.gardalio.mobile.android.fragments;

import static com.gardalio.mobile.android.security.PinFlow.answer;
import static com.gardalio.mobile.android.security.PinFlow.enterPin;
import static com.gardalio.mobile.android.security.PinFlow.keys;
import static com.gardalio.mobile.android.security.PinFlow.touch;
import static com.gardalio.mobile.android.security.PinFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.CreatePinActivity;
import com.gardalio.mobile.android.activity.HomeActivity;
import com.gardalio.mobile.android.activity.IntroActivity;
import com.gardalio.mobile.android.activity.SettingsActivity;
import com.gardalio.mobile.android.security.PinFlow;
import com.gardalio.mobile.android.security.PinSecurityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PinCreateFragmentTest {

	@Before
	public void setUp() {
		PinFlow.before();
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	/** First run: sign in on the intro leads to Create PIN. */
	private CreatePinActivity openCreatePin() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.signInButton).performClick();
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(CreatePinActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(CreatePinActivity.class, next).setup().get();
	}

	@Test
	public void createsPinOnFirstRunAndGoesHome() {
		CreatePinActivity a = openCreatePin();
		keys(a, "1357");
		// A touch moves entry to the confirm box, which is enabled only once the first box holds a
		// PIN.
		touch(a.findViewById(R.id.confirm_pin));
		keys(a, "1357");
		assertTrue(a.findViewById(R.id.create_pin_button).isEnabled());
		a.findViewById(R.id.create_pin_button).performClick();

		// After the created-PIN alert, the PIN is flagged as created, the server accepts it on
		// get-key, and the timeout delay is 3.
		answer(a, R.string.partner_pin_created);
		assertTrue(WSApplication.getInstance().isPinCreated());
		assertTrue(PinFlow.serverTakes(a, "1357"));
		assertEquals(3, WSApplication.getInstance().getPinTimeoutDelay());
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void recreatedScreenKeepsOnePinFragment() {
		// Recreating the activity must not add a second PIN fragment to the container.
		ActivityController<CreatePinActivity> c = Robolectric.buildActivity(CreatePinActivity.class, openCreatePin().getIntent()).setup();
		c.recreate();
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	public void rulesRefuseRepeatsSequencesAndMismatch() {
		CreatePinActivity a = openCreatePin();
		// 5111 is refused for repeated digits; 2345 and 8520 both get the sequential message.
		String[] refused = { "5111", "2345", "8520" };
		int[] messages = { R.string.pin_repeated, R.string.pin_sequential, R.string.pin_sequential };
		for (int i = 0; i < refused.length; i++) {
			keys(a, refused[i]);
			assertTrue(a.findViewById(R.id.confirm_pin).isEnabled());
			touch(a.findViewById(R.id.confirm_pin));
			answer(a, messages[i]);
			// the refused entry is gone, so the confirm box is locked again
			assertFalse(a.findViewById(R.id.confirm_pin).isEnabled());
		}

		keys(a, "1357");
		touch(a.findViewById(R.id.confirm_pin));
		keys(a, "1357");
		// back to the first box and another PIN: submit finds the two entries differ
		touch(a.findViewById(R.id.create_pin));
		// going back empties the confirm box, so Submit waits for a new confirmation
		assertFalse(a.findViewById(R.id.create_pin_button).isEnabled());
		// Clearing the first box allows a different PIN, 2468, which no longer matches the
		// confirmation 1357.
		a.findViewById(R.id.button_clear).performClick();
		keys(a, "2468");
		touch(a.findViewById(R.id.confirm_pin));
		keys(a, "1357");
		a.findViewById(R.id.create_pin_button).performClick();
		answer(a, R.string.edit_pin_mismatch);
		// After the mismatch, no PIN is recorded and the screen stays open.
		assertFalse(WSApplication.getInstance().isPinCreated());
		assertFalse(a.isFinishing());
	}

	@Test
	public void changesPinFromSettings() {
		SettingsActivity s = PinFlow.settings();
		// A PIN has to exist on the server before settings can change it.
		PinFlow.createPin(s, "1357");
		s.findViewById(R.id.settings_master_pin_layout).performClick();
		Intent old = enterPin(s, "1357");
		// Cloned so that the comparison at the end is against the key as it was before the change.
		byte[] vaultKey = PinSecurityManager.getInstance().getSessionData().clone();
		// The PIN screen returns the old PIN in eight slots, padded with '\0'.
		assertArrayEquals("1357\0\0\0\0".toCharArray(), old.getCharArrayExtra("WantPin"));

		// The settings screen switches to the create fragment only after the PIN check completes.
		waitFor(() -> s.getCurrentFragment() instanceof PinCreateFragment);
		keys(s, "2614");
		touch(s.findViewById(R.id.confirm_pin));
		keys(s, "2614");
		s.findViewById(R.id.create_pin_button).performClick();
		answer(s, R.string.pin_changed);
		assertTrue(s.isFinishing());

		// the vault opens with the new PIN, and it is the same vault
		PinSecurityManager.getInstance().setAuthenticated(false, null);
		// A fresh settings screen asks for the PIN again, now that the session is locked.
		SettingsActivity again = PinFlow.settings();
		again.findViewById(R.id.settings_master_pin_layout).performClick();
		enterPin(again, "2614");
		assertArrayEquals(vaultKey, PinSecurityManager.getInstance().getSessionData());
	}
}
