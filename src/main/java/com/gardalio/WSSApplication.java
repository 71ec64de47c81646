/*
 * Application base class that keeps a static application context, turns on WebView cookies,
 * installs a CrashHandler once and manages a 10 MiB HTTP response cache. onCreate calls setup,
 * which stores the context and then calls applyHttpCache(true). applyHttpCache reads that context
 * through getContext, so it must not run before setup. The cache uses the HttpResponseCache API
 * directly on HONEYCOMB_MR2 and later, and reflection below that. httpCacheEnabled changes only
 * when an install or removal succeeds, and setHttpCacheEnabled acts only when the requested state
 * differs from that flag.
 */
package com.gardalio;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.gardalio.mobile.android.backup.Logger;

import java.io.File;
import java.io.IOException;
import java.net.ResponseCache;

public class WSSApplication
  extends Application
{
  /**
   * Null until setup runs, so getContext returns null before then.
   */
  private static Context appContext;
  /**
   * Starts true, so setHttpCacheEnabled(true) does nothing until a disable call has succeeded.
   */
  private static boolean httpCacheEnabled = true;
  
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private static void applyHttpCache(boolean enabled)
  {
    if (enabled)
    {
      // The cache goes in an "http" subdirectory of the app cache directory, so this needs the
      // context that setup stores.
      File cacheDir = new File(getContext().getCacheDir(), "http");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
      {
        try
        {
          // 10 MiB cache
          HttpResponseCache.install(cacheDir, 10485760L);
          // Set only after install returns, so an IOException leaves the flag at its previous
          // value.
          httpCacheEnabled = enabled;
        }
        catch (IOException e)
        {
          Logger.error("HTTP response cache installation failed:" + e);
        }
      }
      else
      {
        // Older platforms: install through reflection if the class is available
        try
        {
          // Any failure, such as the class or method being absent, is caught and ignored, and the
          // flag stays unchanged.
          Class.forName("android.net.http.HttpResponseCache").getMethod("install", File.class, long.class)
                  .invoke(null, cacheDir, 10485760L);
          httpCacheEnabled = enabled;
        }
        catch (Exception e) {}
      }
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
    {
      // Passing null clears the process-wide default response cache, which turns caching off.
      HttpResponseCache.setDefault(null);
      httpCacheEnabled = enabled;
    }
    else
    {
      try
      {
        Class.forName("android.net.http.HttpResponseCache").getMethod("setDefault", ResponseCache.class)
                .invoke(null, (Object) null);
        httpCacheEnabled = enabled;
      }
      catch (Exception e) {}
    }
  }
  
  public static Context getContext()
  {
    return appContext;
  }
  
  public static void setHttpCacheEnabled(boolean enabled)
  {
    // Skips the work when the flag already matches, so repeated calls with the same value are
    // cheap.
    if (httpCacheEnabled != enabled) {
      applyHttpCache(enabled);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  public static void setup(Application application)
  {
    // Stored first because applyHttpCache at the end reads it through getContext.
    appContext = application;
    CookieSyncManager.createInstance(application);
    CookieManager.getInstance().setAcceptCookie(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      CookieManager.setAcceptFileSchemeCookies(true);
    }
    // The instanceof check keeps a second setup call from replacing a CrashHandler that is already
    // installed.
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }
    // Called directly because the flag starts true, and setHttpCacheEnabled(true) would skip the
    // install.
    applyHttpCache(true);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    setup(this);
  }
}
