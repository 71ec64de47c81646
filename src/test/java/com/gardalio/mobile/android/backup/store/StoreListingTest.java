/*
 * Checks how ActivationActivity handles dialog result 3012. When no activity resolves the store
 * listing intent, it starts nothing and shows a toast; once the shadow package manager resolves
 * one, it starts a view of the listing URI.
 */
package com.gardalio.mobile.android.backup.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.gardalio.mobile.android.TestSetup;
import com.gardalio.mobile.android.activity.ActivationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * "Rate" in the rate dialog opens the app's store listing, or says so when there is no store.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreListingTest
{
	@Test
	public void rateOpensTheListingInTheStoreOrSaysThereIsNone()
	{
		TestSetup.start();
		ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		// Nothing resolves the listing intent yet, so this call starts no activity.
		activity.onDialogResult(3012, null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Could not open GOOGLE store", ShadowToast.getTextOfLatestToast());

		// Built with the activity's own package name so that the resolve info registered below
		// matches the intent the activity builds.
		Intent listing = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
		// Registers a handler for exactly this intent, so the second call finds a store.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(listing, store);
		activity.onDialogResult(3012, null);
		// Only the data URI is compared.
		assertEquals(listing.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
