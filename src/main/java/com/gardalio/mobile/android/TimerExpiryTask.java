/*
 * Fires after the delay set in startTimer, logs, and sets the application's timerExpired flag,
 * which stopTimer resets.
 */
package com.gardalio.mobile.android;

import com.gardalio.mobile.android.backup.Logger;

import java.util.TimerTask;

class TimerExpiryTask
  extends TimerTask
{
  final WSApplication application;
  
  TimerExpiryTask(WSApplication application)
  {
    super();
    this.application = application;
  }
  
  @Override
  public void run()
  {
    Logger.debug("Timer Expired");
    application.timerExpired = true;
  }
}
