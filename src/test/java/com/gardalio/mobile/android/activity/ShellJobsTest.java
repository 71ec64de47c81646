/*
 * Drives the app from the launcher the way a user would, using Robolectric shadows to read started
 * activities, dialogs and alarms, and the local web service to read what the app posted. launch()
 * builds SplashActivity, idles, and returns the intent it started. start() checks that intent's
 * target before building the activity. home() sets the preferences for a later start and empties
 * the queue of started intents. Tests share the application object, its preferences and database,
 * and the server's recorded lists across the run, so setUp resets the activation info and the
 * heartbeat test counts only new entries.
 */
package com.gardalio.mobile.android.activity;

import static com.gardalio.mobile.android.security.PinFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.TestSetup;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.database.ConnectionRecord;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.animation.CollapseHeightAnimation;
import com.gardalio.mobile.android.animation.CollapseWidthAnimation;
import com.gardalio.mobile.android.fragments.BrowserFragment;
import com.gardalio.mobile.android.fragments.AccountListFragment;
import com.gardalio.mobile.android.fragments.CreditCardListFragment;
import com.gardalio.mobile.android.fragments.LicenseWebFragment;
import com.gardalio.mobile.android.fragments.PinCreateFragment;
import com.gardalio.mobile.android.fragments.PinTimeoutFragment;
import com.gardalio.mobile.android.tracking.Heartbeat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/**
 * The shell's jobs, each from the launcher: first run, home, settings, help, licences, rate dialog,
 * heartbeat/tracking and the splash gates.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest
{
	private WSApplication app;

	@Before
	public void setUp()
	{
		TestSetup.start();
		app = WSApplication.getInstance();
		// The database object outlives a test; start each one not activated.
		app.setActivationInfo(null);
	}

	private Intent nextStarted()
	{
		// Each call removes one intent from the shadow application's queue, so repeated calls
		// return later intents and finally null.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the launcher and returns the intent its launch starts. */
	private Intent launch()
	{
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The queue is read only after idle(1000), so anything the splash starts within that time
		// is seen.
		idle(1000);
		return nextStarted();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		// A wrong route fails here, naming both the expected and the actual screen, instead of
		// building the wrong activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** A home reached from the launcher on a later start (activated, PIN created). */
	private HomeActivity home()
	{
		// A created PIN and no intro make the launch lead to HomeActivity, which start() then
		// asserts.
		app.setPinCreated(true);
		app.setDisplayIntroScreen(false);
		HomeActivity home = start(HomeActivity.class, launch());
		idle(0);
		// The tabs may ask for the PIN; those screens belong to other tests.
		while (nextStarted() != null);
		return home;
	}

	private static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		idle(100);
	}

	private static void clickMenu(HomeActivity home, int id)
	{
		// Builds a real menu, lets the activity fill it, then selects the item by id, as a tap on
		// it would.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findItem(id));
	}

	private static AlertDialog dialog(Activity a, int requestCode)
	{
		idle(0);
		// Dialogs are looked up as DialogFragments tagged "dialog_" plus the request code, for
		// example "dialog_3012"; null means no dialog is showing.
		DialogFragment f = (DialogFragment) ((WSActivity) a).getSupportFragmentManager().findFragmentByTag("dialog_" + requestCode);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	private static void answer(AlertDialog d, int which)
	{
		// The idle after the click lets the answer's work on the main looper run before the test
		// checks it.
		d.getButton(which).performClick();
		idle(0);
	}

	@Test
	public void firstRunGoesThroughIntroToCreatePinThenLaterStartsGoHome()
	{
		IntroActivity intro = start(IntroActivity.class, launch());
		ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		// The dots are numbered from 1, so page 1 (the second page) selects dot2 while dot1 goes
		// back to the plain drawable.
		assertEquals(R.drawable.dot_select, shadowOf(((ImageView) intro.findViewById(R.id.dot2)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dot, shadowOf(((ImageView) intro.findViewById(R.id.dot1)).getDrawable()).getCreatedFromResId());

		assertNotNull("the application installs the HTTP cache", HttpResponseCache.getInstalled());

		// The last page goes on by itself as sign-in does (DelayedRedirect), which turns the cache off.
		pager.setCurrentItem(2);
		idle(700);
		assertTrue("AUTHENTICATE activates FastConnect", app.isActivated());
		// The activation record is read back from the database under OTHER and "ActivationInfo",
		// and its Gson form is checked for the category.
		ConnectionRecord stored = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, "ActivationInfo", ConnectionRecord.class);
		assertTrue(GsonProvider.getGson().toJson(stored).contains("\"category\":\"FastConnect\""));
		assertEquals(CreatePinActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(intro.isFinishing());
		assertNull(HttpResponseCache.getInstalled());

		// On the next start, with the PIN marked created, the launcher goes to HomeActivity.
		app.setPinCreated(true);
		assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void homeShowsItsTabsAndMenuOpensSettingsSyncAndHelp()
	{
		HomeActivity home = home();
		// Three fixed tabs plus one for each partner flag that is set; with both flags true the
		// count is 5, with neither it is 3.
		int tabs = 3 + (app.getResources().getBoolean(R.bool.partner_show_benefits_tab) ? 1 : 0)
				+ (app.getResources().getBoolean(R.bool.partner_show_options_as_tab) ? 1 : 0);
		assertEquals(tabs, home.getSupportActionBar().getTabCount());
		assertTrue(home.getCurrentFragment() instanceof AccountListFragment);
		assertEquals(app.getString(R.string.logins), home.getSupportActionBar().getTitle().toString());

		home.selectTab(1);
		idle(0);
		assertTrue(home.getCurrentFragment() instanceof CreditCardListFragment);
		assertEquals(app.getString(R.string.credit_cards), home.getSupportActionBar().getTitle().toString());
		// The previous tab's fragment is detached, not removed, so it stays findable by its tag.
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("AccountListFragmentTab").isDetached());

		// Each menu item starts its own activity; nextStarted() takes them in the order they were
		// selected.
		clickMenu(home, R.id.menu_options);
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		clickMenu(home, R.id.menu_sync);
		assertEquals(SyncActivity.class.getName(), nextStarted().getComponent().getClassName());
		clickMenu(home, R.id.menu_help);
		assertEquals(SupportActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A child fragment that keeps the request code of the last result it got. */
	public static class ResultChild extends android.support.v4.app.Fragment
	{
		/**
		 * Stays -1 while this child has had no result.
		 */
		int request = -1;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			request = requestCode;
		}
	}

	@Test
	public void activityResultGoesToTheTopChildFragment()
	{
		HomeActivity home = home();
		home.selectTab(2);
		idle(0);
		BrowserFragment tab = (BrowserFragment) home.getSupportFragmentManager().findFragmentByTag("BrowserFragmentTab");
		ResultChild bottom = new ResultChild();
		ResultChild top = new ResultChild();
		tab.addChildFragmentToBackStack(bottom, R.id.child_container, "bottom");
		tab.addChildFragmentToBackStack(top, R.id.child_container, "top");
		tab.getChildFragmentManager().executePendingTransactions();
		// The test expects the top child to see 5, the low 16 bits of 0x00020005, and the bottom
		// child nothing.
		tab.onActivityResult(0x00020005, Activity.RESULT_OK, null);
		assertEquals(5, top.request);
		assertEquals(-1, bottom.request);
	}

	@Test
	public void collapseStartsFromTheLaidOutSizeOfAWrappedView()
	{
		View v = new View(app);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Laid out at 120 by 80 while the params say MATCH_PARENT and WRAP_CONTENT; the collapse
		// must start from the laid-out size.
		v.layout(0, 0, 120, 80);
		Animation[] collapse = { new CollapseHeightAnimation(v, 100), new CollapseWidthAnimation(v, 100) };
		for (Animation a : collapse)
		{
			// With the start fixed at 0, time 50 of a 100 ms animation is halfway: height 80 goes
			// to 40 and width 120 goes to 60.
			a.setStartTime(0);
			a.getTransformation(50, new Transformation());
		}
		assertEquals(40, v.getLayoutParams().height);
		assertEquals(60, v.getLayoutParams().width);
	}

	@Test
	public void settingsStoresTimeoutAndRememberPinAndHandsOnToPinScreens()
	{
		HomeActivity home = home();
		clickMenu(home, R.id.menu_options);
		SettingsActivity settings = start(SettingsActivity.class, nextStarted());
		idle(0);
		TextView value = (TextView) settings.findViewById(R.id.settings_remember_pin_value);
		assertEquals(app.getString(R.string.always_ask), value.getText().toString());

		// Remember-PIN row: PIN check (request 2), then the timeout choices.
		click(settings, R.id.settings_remember_pin_layout);
		Intent pinRequest = nextStarted();
		assertEquals(EnterPinActivity.class.getName(), pinRequest.getComponent().getClassName());
		// The test answers the PIN request in place of EnterPinActivity, with RESULT_OK and a PIN
		// under "WantPin".
		shadowOf(settings).receiveResult(pinRequest, Activity.RESULT_OK, new Intent().putExtra("WantPin", "1234".toCharArray()));
		idle(400);
		PinTimeoutFragment timeout = (PinTimeoutFragment) settings.getCurrentFragment();
		ListView list = (ListView) timeout.getView().findViewById(R.id.choices_list);
		// Choosing item 2 stores delay 2, which the row shows afterwards as ten minutes.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(2, app.getPinTimeoutDelay());
		CompoundButton remember = (CompoundButton) timeout.getView().findViewById(R.id.compat_check_switch);
		assertTrue(remember.isEnabled());
		// Toggling the switch writes the remember-PIN setting at once, without leaving the
		// fragment.
		remember.setChecked(!remember.isChecked());
		assertEquals(remember.isChecked(), app.isRememberPin());

		// After going back, the row's text view is looked up again before its new value is read.
		settings.onBackPressed();
		idle(400);
		value = (TextView) settings.findViewById(R.id.settings_remember_pin_value);
		assertEquals(app.getString(R.string.ten_minutes), value.getText().toString());

		// Change-PIN row: PIN check (request 1), then the create-PIN screen with the PIN.
		click(settings, R.id.settings_master_pin_layout);
		pinRequest = nextStarted();
		assertEquals(EnterPinActivity.class.getName(), pinRequest.getComponent().getClassName());
		// The same RESULT_OK answer on the change-PIN row leads to PinCreateFragment instead of
		// the timeout choices.
		shadowOf(settings).receiveResult(pinRequest, Activity.RESULT_OK, new Intent().putExtra("WantPin", "1234".toCharArray()));
		idle(400);
		assertTrue(settings.getCurrentFragment() instanceof PinCreateFragment);
	}

	@Test
	public void fingerprintRowHandsOnToThePinScreen()
	{
		// The simulated fingerprint device is turned off in finally, so a failed assertion does
		// not leave it on for later tests.
		com.samsung.android.sdk.pass.Spass.simulateDevice(true, 0);
		try
		{
			home();
			// The secure keyguard is set after home() and before the settings screen is built, so
			// the fingerprint row is shown.
			shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			idle(0);
			assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_enable_fingerprint).getVisibility());
			((CompoundButton) settings.findViewById(R.id.compat_check_switch)).setChecked(true);
			Intent pinRequest = nextStarted();
			assertEquals(EnterPinActivity.class.getName(), pinRequest.getComponent().getClassName());
			// The fingerprint switch asks for the PIN with "WantPin" as a boolean flag; a
			// cancelled answer leaves the switch unchecked.
			assertTrue(pinRequest.getBooleanExtra("WantPin", false));
			shadowOf(settings).receiveResult(pinRequest, Activity.RESULT_CANCELED, null);
			assertFalse(((CompoundButton) settings.findViewById(R.id.compat_check_switch)).isChecked());
		}
		finally
		{
			com.samsung.android.sdk.pass.Spass.simulateNoDevice();
		}
	}

	@Test
	public void helpRowsOpenTheirPages()
	{
		HomeActivity home = home();
		clickMenu(home, R.id.menu_help);
		SupportActivity help = start(SupportActivity.class, nextStarted());
		idle(0);
		click(help, R.id.help_label_box);
		assertTrue(nextStarted().getDataString().endsWith(app.getString(R.string.url_support_online_help)));
		click(help, R.id.report_problem_label_box);
		String report = nextStarted().getDataString();
		// The report link must carry a query with the OS part and end with the app's version as
		// "sv".
		assertTrue(report, report.contains("?") && report.contains("&os=Android+") && report.endsWith("&sv=" + app.getVersionName()));
		click(help, R.id.terms_label_box);
		assertTrue(nextStarted().getDataString().endsWith(app.getString(R.string.url_support_term_and_condition)));
		click(help, R.id.privacy_policy_box);
		assertTrue(nextStarted().getDataString().endsWith(app.getString(R.string.partner_url_privacy_policy)));
	}

	@Test
	public void licencesListOpensEachPage()
	{
		HomeActivity home = home();
		clickMenu(home, R.id.menu_help);
		SupportActivity help = start(SupportActivity.class, nextStarted());
		idle(0);
		click(help, R.id.licenses_label_box);
		LicensesActivity licences = start(LicensesActivity.class, nextStarted());
		idle(0);
		ListView list = (ListView) licences.findViewById(android.R.id.list);
		// Six licences; the first opens the Apache 2.0 page in a fragment tagged
		// "ActionBarSherlock", which going back removes.
		assertEquals(6, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(0);
		LicenseWebFragment page = (LicenseWebFragment) licences.getSupportFragmentManager().findFragmentByTag("ActionBarSherlock");
		assertNotNull(page);
		assertEquals("file:///android_asset/licenses/apache-2.0.html", shadowOf((WebView) ((ViewGroup) page.getView()).getChildAt(0)).getLastLoadedUrl());
		licences.onBackPressed();
		idle(0);
		assertNull(licences.getSupportFragmentManager().findFragmentByTag("ActionBarSherlock"));
	}

	@Test
	public void rateDialogAnswersAreStored()
	{
		HomeActivity home = home();
		home.showRateDialog();
		// "Remind me later" keeps the preference on and stores the time, so within three days no
		// dialog is shown.
		answer(dialog(home, 3012), AlertDialog.BUTTON_NEUTRAL); // remind me later
		assertTrue(app.getPreferences().getBoolean("rateDialogPref", false));
		assertTrue(app.getPreferences().getLong("timeOfLastRateDialog", 0) > 0);
		home.showRateDialog();
		assertNull("not due again within three days", dialog(home, 3012));

		// A stored time of 1 lies far in the past, so the dialog is due again.
		app.getPreferences().edit().putLong("timeOfLastRateDialog", 1).commit();
		home.showRateDialog();
		answer(dialog(home, 3012), AlertDialog.BUTTON_NEGATIVE); // no thanks
		assertFalse(app.getPreferences().getBoolean("rateDialogPref", true));
		// "No thanks" turns the preference off and resets the time to 0, and no dialog follows.
		assertEquals(0, app.getPreferences().getLong("timeOfLastRateDialog", -1));
		home.showRateDialog();
		assertNull("never again after no thanks", dialog(home, 3012));

		// The preference is turned back on only so that the rate answer can be checked as well.
		app.getPreferences().edit().putBoolean("rateDialogPref", true).commit();
		home.showRateDialog();
		answer(dialog(home, 3012), AlertDialog.BUTTON_POSITIVE); // rate
		assertFalse(app.getPreferences().getBoolean("rateDialogPref", true));
	}

	@Test
	public void heartbeatAndTrackingArePostedToTheServer() throws Exception
	{
		// The server's lists keep entries from earlier tests in this JVM, so only entries past
		// these counts are counted.
		int heartbeats = TestSetup.heartbeats().size();
		int events = TestSetup.trackingEvents().size();
		Robolectric.buildActivity(SplashActivity.class).setup();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
		// The splash schedules a daily repeating alarm; its saved intent is handed straight to
		// Heartbeat, as the alarm would.
		Intent alarm = shadowOf(scheduled.operation).getSavedIntent();

		new Heartbeat().onReceive(app, alarm);
		// Polls up to 100 times, 100 ms apart with an idle each time, until both a new heartbeat
		// and the open event have arrived.
		for (int i = 0; i < 100 && (TestSetup.heartbeats().size() <= heartbeats || !opened(events)); i++)
		{
			Thread.sleep(100);
			idle(0);
		}
		assertTrue(TestSetup.heartbeats().size() > heartbeats);
		assertTrue("app opened, with the empty partner cookie read as not activated", opened(events));
	}

	private static boolean opened(int from)
	{
		List<String> events = TestSetup.trackingEvents();
		// Only events recorded after the count taken before the launch are searched.
		for (String e : events.subList(from, events.size()))
		{
			if (e.contains("App Opened : Not Activated"))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void rootedDeviceGetsADialogAndNoLaunch()
	{
		// Build tags of "test-keys" make the splash start nothing and show dialog 2001; its
		// positive answer finishes the splash.
		ShadowBuild.setTags("test-keys");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		idle(1000);
		assertNull(nextStarted());
		answer(dialog(splash.get(), 2001), AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void inactiveSubscriptionStopsTheLaunch()
	{
		// A false subscription status stops the launch with dialog 3013; even after it is answered
		// nothing is started.
		app.getPreferences().edit().putBoolean("cgpsSubscriptionStatus", false).commit();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		idle(1000);
		assertNull(nextStarted());
		answer(dialog(splash.get(), 3013), AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.get().isFinishing());
		assertNull(nextStarted());
	}
}
