/*
 * Main application class that extends WSSApplication. It holds a static instance, the foreground
 * state, preferences stored in "ws.preferences", the cached activation record and token GUID
 * loaded through DatabaseAccessObject, analytics trackers and an expiry timer. onCreate runs the
 * base setup and then prepares keys, the install date, the token GUID, the favicon directory and
 * the version name. setForeground(false) schedules PinLockRunnable, and startTimer and stopTimer
 * drive timerExpired through TimerExpiryTask. logout clears stored accounts, cards, activation,
 * vault, PIN data and cookies, then dispatches AUTHENTICATE.
 */
package com.gardalio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gardalio.WSSApplication;
import com.gardalio.mobile.android.action.ActionHandler;
import com.gardalio.mobile.android.action.ActionType;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.bizdata.VaultKeyManager;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.database.ConnectionRecord;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.database.TokenGuidData;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.security.SecureKeyStore;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class WSApplication
  extends WSSApplication
{
  /**
   * Set in the constructor, so it is available as soon as the framework creates the application,
   * before onCreate.
   */
  private static WSApplication instance;
  private static boolean foreground = false;
  private static String faviconDir;
  /**
   * Static cache; once it is loaded from the database, it is not read again.
   */
  private static TokenGuidData tokenGuidData;
  private ConnectionRecord activationInfo;
  private Timer timer;
  private TimerTask timerTask;
  private int timerCount = 0;
  /**
   * Written on the Timer thread by TimerExpiryTask and reset by stopTimer.
   */
  public boolean timerExpired;
  private final long timerDelay = 2000L;
  private String trackerName = "app_tracker";
  private HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
  private String versionName;
  
  public WSApplication()
  {
    setInstance(this);
  }
  
  public static WSApplication getInstance()
  {
    return instance;
  }
  
  private static void setInstance(WSApplication application)
  {
    instance = application;
  }
  
  public boolean isForeground()
  {
    return foreground;
  }
  
  public void setForeground(boolean isForeground)
  {
    foreground = isForeground;
    if (!isForeground) {
      // new Handler() binds to the calling thread's Looper, so this must run on a looper thread.
      // Returning to the foreground within 1000 ms keeps the PIN session.
      new Handler().postDelayed(new PinLockRunnable(this), 1000L);
    }
  }
  
  public String getVersionName()
  {
    return versionName;
  }
  
  public String getFaviconDir()
  {
    // Rebuilt when the path is unset or the directory has been deleted, for example after the
    // cache is cleared.
    if ((TextUtils.isEmpty(faviconDir)) || (!new File(faviconDir).exists())) {
      createFaviconDir();
    }
    return faviconDir;
  }
  
  private void createFaviconDir()
  {
    // Ends with a slash so callers can append file names directly.
    faviconDir = getApplicationContext().getCacheDir().getPath() + "/favicons/";
    File dir = new File(faviconDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }
  }
  
  public boolean isCgpsSubscribed()
  {
    return getPreferences().getBoolean("cgpsSubscriptionStatus", true);
  }
  
  public boolean shouldDisplayIntroScreen()
  {
    SharedPreferences preferences = getPreferences();
    // An activated app never shows the intro, whatever the stored flag says.
    return (!isActivated()) && (preferences.getBoolean("shouldDisplayIntroScreen", true));
  }
  
  public void setDisplayIntroScreen(boolean display)
  {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean("shouldDisplayIntroScreen", display);
    editor.commit();
  }
  
  public boolean shouldShowRateDialog()
  {
    // With no stored time the default of 0 is used, so the check passes whenever the flag is true,
    // because now minus 0 is far more than three days.
    SharedPreferences preferences = getPreferences();
    // show again only after three days
    return (preferences.getBoolean("rateDialogPref", true)) && (System.currentTimeMillis() - preferences.getLong("timeOfLastRateDialog", 0L) > 259200000L);
  }
  
  public void setRateDialogPref(boolean enabled, long time)
  {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean("rateDialogPref", enabled);
    editor.putLong("timeOfLastRateDialog", time);
    editor.commit();
  }
  
  public boolean isRememberPin()
  {
    // The key must match the one in setRememberPin exactly. It defaults to true when unset.
    return getPreferences().getBoolean("rememberPinAcrossAppAtarts", true);
  }
  
  public String getPartnerPageCookie()
  {
    return getPreferences().getString("partnerPageCookie", "");
  }
  
  public int getPinTimeoutDelay()
  {
    return getPreferences().getInt("pinTimeoutDelay", 0);
  }
  
  public void setPinTimeoutDelay(int delay)
  {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putInt("pinTimeoutDelay", delay);
    editor.commit();
  }
  
  public boolean shouldShowCreditCardInstructions()
  {
    return getPreferences().getBoolean("showCreditCardInstructions", true);
  }
  
  public void setShowCreditCardInstructions(boolean show)
  {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean("showCreditCardInstructions", show);
    editor.commit();
  }
  
  public void setRememberPin(boolean remember)
  {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean("rememberPinAcrossAppAtarts", remember);
    editor.commit();
  }
  
  public void setFingerprintEnabled(boolean enabled)
  {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean("fingerprintEnabled", enabled);
    editor.commit();
  }
  
  public boolean isFingerprintEnabled()
  {
    return getPreferences().getBoolean("fingerprintEnabled", false);
  }
  
  public Date getInstallDate()
  {
    SharedPreferences preferences = getPreferences();
    long time = preferences.getLong("app_install_date", -1L);
    // Any stored value below 1, including the -1 default, counts as unset.
    if (time < 1L)
    {
      // first call: store the current time as the install date
      time = new Date().getTime();
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong("app_install_date", time);
      editor.commit();
    }
    return new Date(time);
  }
  
  public void setPinCreated(boolean created)
  {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.putBoolean("pinCreatedPref", created);
    editor.commit();
  }
  
  public boolean isPinCreated()
  {
    return getPreferences().getBoolean("pinCreatedPref", false);
  }
  
  public synchronized Tracker getTracker()
  {
    // Trackers are created lazily, one per name, and the method is synchronized so concurrent
    // callers get the same instance.
    if (!trackers.containsKey(trackerName))
    {
      Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
      trackers.put(trackerName, tracker);
    }
    return trackers.get(trackerName);
  }
  
  @Override
  public void onCreate()
  {
    // Runs WSSApplication.setup first, which sets the context, cookies, crash handler and HTTP
    // cache before the steps below.
    super.onCreate();
    PinSecurityManager.getInstance().generateKeyPair();
    SecureKeyStore.createKey();
    // Called only for its side effect of storing the install time on first launch.
    getInstallDate();
    ServerConfig.getInstance().setContext(getApplicationContext());
    // hasTokenGuid caches any stored GUID. The result of createTokenGuid is not kept, so
    // tokenGuidData stays null until getTokenGuid reads it from the database.
    if (!hasTokenGuid()) {
      createTokenGuid();
    }
    CookieSyncManager.createInstance(this);
    CookieManager.getInstance().setAcceptCookie(true);
    createFaviconDir();
    try
    {
      // If the lookup fails, versionName stays null.
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Logger.error("Error reading version from manifest. This should not happen");
    }
  }
  
  @Override
  public void onLowMemory() {}
  
  public SharedPreferences getPreferences()
  {
    // Mode 0 is MODE_PRIVATE.
    return getSharedPreferences("ws.preferences", 0);
  }
  
  public boolean isActivated()
  {
    ConnectionRecord record = getActivationInfo();
    // isActivationExpired always returns false, so activation depends only on a stored record
    // existing.
    return (record != null) && (!isActivationExpired(record));
  }
  
  /**
   * True while the app is not activated (no activation record, or an expired one).
   */
  public boolean isActivationInvalid()
  {
    return !isActivated();
  }
  
  public boolean isActivationExpired(ConnectionRecord record)
  {
    return false;
  }
  
  public ConnectionRecord getActivationInfo()
  {
    // Loaded lazily. A null result is not cached, so the next call queries the database again.
    if (activationInfo == null) {
      activationInfo = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, "ActivationInfo", ConnectionRecord.class);
    }
    return activationInfo;
  }
  
  public void setActivationInfo(ConnectionRecord record)
  {
    // Loads the cached record first, so the check below reflects what is stored.
    getActivationInfo();
    if (activationInfo != null) {
      // The old row is removed first. If the insert below then fails, the database has no record
      // but activationInfo still holds the previous object.
      DatabaseAccessObject.getInstance().removeDataObject(DataType.OTHER, "ActivationInfo");
    }
    if (record == null) {
      activationInfo = null;
    } else if (DatabaseAccessObject.getInstance().insertDataObject(DataType.OTHER, "ActivationInfo", record)) {
      activationInfo = record;
    }
  }
  
  public String getTokenGuid()
  {
    if (tokenGuidData == null) {
      tokenGuidData = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, "TokenGuidData", TokenGuidData.class);
    }
    // Needs a stored TokenGuidData. If the lookup returns null, this call throws
    // NullPointerException.
    return tokenGuidData.getGuidString();
  }
  
  public String getMacAddress()
  {
    return ((WifiManager)getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
  }
  
  private boolean hasTokenGuid()
  {
    boolean found = true;
    if (tokenGuidData == null)
    {
      tokenGuidData = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, "TokenGuidData", TokenGuidData.class);
      // True only when the database returns an object, which is then cached in the static field.
      found = tokenGuidData != null;
    }
    return found;
  }
  
  private TokenGuidData createTokenGuid()
  {
    String guid = UUID.randomUUID().toString();
    Date date = new Date();
    TokenGuidData data = new TokenGuidData(date, guid);
    // Returns null when the insert fails, so the caller can tell that nothing was stored.
    if (!DatabaseAccessObject.getInstance().insertDataObject(DataType.OTHER, "TokenGuidData", data)) {
      data = null;
    }
    return data;
  }
  
  public boolean isNetworkAvailable()
  {
    NetworkInfo networkInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // A network that is still connecting also counts as available.
    return (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
  }
  
  public void showNoInternetDialog(Activity activity)
  {
    // The activity must be a FragmentActivity, or the cast throws ClassCastException.
    DialogHelper.showDialog((FragmentActivity)activity, getString(R.string.error_generic_title), getString(R.string.no_internet_error_message), R.string.ok, 0, 0, 0, true);
  }
  
  public void logout(Context context)
  {
    // All local data and credentials are cleared before AUTHENTICATE is dispatched last, so the
    // authentication flow starts from an empty state.
    AccountManager.getInstance().clearAccounts();
    CreditCardStore.getInstance().removeAll();
    setActivationInfo(null);
    VaultKeyManager.clearCachedKey();
    VaultKeyManager.removeVault();
    PinSecurityManager.getInstance().expireAuth();
    setPinCreated(false);
    CookieManager.getInstance().removeAllCookie();
    SecureKeyStore.deleteStoredData("sec_key_pin");
    setFingerprintEnabled(false);
    ActionHandler.getInstance().dispatch(ActionType.AUTHENTICATE, context);
  }
  
  public void startTimer()
  {
    // Each call replaces the previous timer and task without cancelling them, so stopTimer cancels
    // only the latest pair.
    timer = new Timer();
    timerTask = new TimerExpiryTask(this);
    timerCount++;
    Logger.debug("Timer Started, Count=" + timerCount);
    timer.schedule(timerTask, timerDelay);
  }
  
  public void stopTimer()
  {
    if (timerTask != null) {
      timerTask.cancel();
    }
    if (timer != null)
    {
      timer.cancel();
      timer.purge();
    }
    // Decremented even when no timer exists, so the count can go below zero.
    timerCount--;
    Logger.debug("Timer Canceled, Count=" + timerCount);
    // Reset so that an expiry from a cancelled timer does not carry over.
    timerExpired = false;
  }
}
