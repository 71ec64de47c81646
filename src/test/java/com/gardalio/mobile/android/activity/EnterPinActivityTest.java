/*
 * Tests the PIN entry screen as the settings screen opens it: each test creates a PIN through
 * PinFlow, taps the remember-PIN row and handles the PIN request it raises. With the right PIN,
 * the result carries the digits under "WantPin", session data exists and settings moves on to the
 * timeout choices. With a wrong PIN, the error text shows, the screen stays open, its button is
 * disabled and no session exists until the right PIN is keyed.
 */
package com.gardalio.mobile.android.activity;

import static com.gardalio.mobile.android.security.PinFlow.keys;
import static com.gardalio.mobile.android.security.PinFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.fragments.PinTimeoutFragment;
import com.gardalio.mobile.android.security.PinFlow;
import com.gardalio.mobile.android.security.PinSecurityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterPinActivityTest {

	@Before
	public void setUp() {
		PinFlow.before();
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	@Test
	public void rightPinUnlocksVaultAndReturnsToCaller() {
		SettingsActivity s = PinFlow.settings();
		PinFlow.createPin(s, "13572468");
		// the PIN options are protected: the expired session asks for the PIN
		s.findViewById(R.id.settings_remember_pin_layout).performClick();
		// eight digits submit on their own
		Intent result = PinFlow.enterPin(s, "13572468");
		// The entered PIN comes back as a char array; assertArrayEquals compares the contents,
		// which equals() on arrays would not.
		assertArrayEquals("13572468".toCharArray(), result.getCharArrayExtra("WantPin"));
		assertNotNull(PinSecurityManager.getInstance().getSessionData());
		// Polled with waitFor, because the switch to the timeout fragment has not necessarily
		// happened when enterPin returns.
		waitFor(() -> s.getCurrentFragment() instanceof PinTimeoutFragment);
	}

	@Test
	public void wrongPinShowsErrorAndStays() {
		SettingsActivity s = PinFlow.settings();
		PinFlow.createPin(s, "1357");
		s.findViewById(R.id.settings_remember_pin_layout).performClick();
		// The row starts EnterPinActivity for a result, which Robolectric only records; the test
		// takes that intent and builds the activity itself.
		Intent asked = shadowOf(s).getNextStartedActivityForResult().intent;
		EnterPinActivity e = Robolectric.buildActivity(EnterPinActivity.class, asked).setup().get();

		// Four digits are fewer than the eight that submit on their own, so the button is clicked
		// after them.
		keys(e, "2468");
		e.findViewById(R.id.create_pin_button).performClick();
		TextView error = (TextView) e.findViewById(R.id.error_message);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(e.getString(R.string.pin_incorrect), error.getText().toString());
		assertFalse(e.isFinishing());
		assertFalse(e.findViewById(R.id.create_pin_button).isEnabled());
		assertNull(PinSecurityManager.getInstance().getSessionData());

		// the user tries again
		keys(e, "1357");
		e.findViewById(R.id.create_pin_button).performClick();
		// Finishing is polled as well, since the PIN check is not done when the click returns.
		waitFor(e::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertNotNull(PinSecurityManager.getInstance().getSessionData());
	}
}
