/*
 * Runs one second after the app goes to the background and drops PIN authentication if the app is
 * still in the background and remember-PIN is off.
 */
package com.gardalio.mobile.android;

import com.gardalio.mobile.android.security.PinSecurityManager;

class PinLockRunnable
  implements Runnable
{
  final WSApplication application;
  
  PinLockRunnable(WSApplication application)
  {
    this.application = application;
  }
  
  @Override
  public void run()
  {
    if ((!application.isForeground()) && (!application.isRememberPin())) {
      PinSecurityManager.getInstance().setAuthenticated(false, null);
    }
  }
}
