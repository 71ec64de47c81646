/*
 * Handles two broadcasts: on device boot it schedules a repeating alarm, and when that alarm fires
 * it sends a heartbeat and an app-opened event through the tracking service. The alarm's
 * PendingIntent is always built by createHeartbeatIntent, so each call to scheduleHeartbeat
 * cancels any earlier heartbeat alarm before setting a new one.
 */
package com.gardalio.mobile.android.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.Logger;

public class Heartbeat extends BroadcastReceiver
{
  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
      scheduleHeartbeat(context);
    } else if (intent.getAction()
        .equals("com.gardalio.mobile.android.HEARTBEAT")) {
      // Fired by the alarm that scheduleHeartbeat sets, because the PendingIntent carries this
      // same action string.
      this.sendTrackingEvents();
    }
  }

  private void sendTrackingEvents()
  {
    final TrackingService trackingService = TrackingManager.getInstance();
    trackingService.sendHeartbeat();
    trackingService.trackAppOpened();
    // In TrackingManager doNothing has an empty body, so this branch does nothing unless the
    // injector supplies another TrackingService implementation.
    if (WSApplication.getInstance().isActivationInvalid()) {
      trackingService.doNothing();
    }
  }

  public static PendingIntent createHeartbeatIntent(final Context context)
  {
    final Intent intent = new Intent("com.gardalio.mobile.android.HEARTBEAT");
    // Request code 0 and this action string give every call an equivalent PendingIntent, so
    // FLAG_UPDATE_CURRENT reuses it and cancel() in scheduleHeartbeat matches the alarm set
    // earlier.
    return PendingIntent.getBroadcast(context, 0,
        intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public static void scheduleHeartbeat(final Context context)
  {
    Logger.debug("GardaLioTest", "alarm");
    final PendingIntent pintent = createHeartbeatIntent(context);
    final AlarmManager manager = (AlarmManager) context
        .getSystemService(Context.ALARM_SERVICE);
    // Cancelling first makes repeated calls replace the alarm instead of stacking a second one;
    // the first firing is immediate because the start time is "now" on the elapsed-realtime clock,
    // which does not wake a sleeping device.
    manager.cancel(pintent);
    // Fired once a day
    manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
        AlarmManager.INTERVAL_DAY, pintent);
  }
}
