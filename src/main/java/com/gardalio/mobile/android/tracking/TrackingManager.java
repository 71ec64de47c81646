/*
 * Builds JSON tracking payloads and posts them asynchronously to the tracking web service, and
 * most methods also send a matching TrackingEvent to the application's tracker. A track method
 * turns its values into {id, logvalue} entries with buildLogValue. sendTracking wraps those
 * entries in a column map under a category id and appends a device-info column map under catid
 * 100. It then adds partner, device-type and key parameters, serializes the result, wraps that
 * string in a log entry and passes it to postLogData. sendHeartbeat builds the same kind of
 * payload along its own path to a separate heartbeat URL. The static instance is filled lazily
 * from the injector, and the static activity is handed to every request task.
 */
package com.gardalio.mobile.android.tracking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.TrackingEvent;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.dependencyinjection.Injector;
import com.gardalio.mobile.android.webservice.ApiResponse;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.webservice.ServiceRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class TrackingManager implements TrackingService
{
  /**
   * Public and mutable, so whatever is assigned here is what getInstance returns from then on.
   */
  public static TrackingService instance;
  /**
   * Passed to every ServiceRequestTask; nothing in this class assigns it.
   */
  static Activity activity;

  /**
   * Returns the cached service or asks the injector for the TrackingService binding and caches it,
   * so callers may get an implementation other than this class.
   */
  public static TrackingService getInstance()
  {
    return (TrackingManager.instance != null) ?
      TrackingManager.instance :
      (TrackingManager.instance = Injector.getInjector().getInstance(
          TrackingService.class));
  }

  /**
   * Used as the key whenever keytypeid is "3".
   */
  private String getTokenKey()
  {
    return WSApplication.getInstance().getMacAddress();
  }

  /**
   * Appends v % 1000000 to the MAC, zero-padded to at least three digits; for example v = 42 gives
   * the MAC followed by "042", and v = 1234567 gives the MAC followed by "234567".
   */
  private String generateLogId()
  {
    final String mac = WSApplication.getInstance().getMacAddress();
    final Random rand = new Random();
    final int v = rand.nextInt();
    return mac + String.format("%03d", v % 1000000);
  }

  /**
   * A null columns argument drops the event silently, but an empty list is still sent. The event's
   * own column map comes before the device-info map in the "tracking" list.
   */
  private void sendTracking(final Object columns, final int catid,
      final boolean overrideGuidWithApiToken)
  {
    if (columns == null) {
      return;
    }
    final Map<String, Object> columnMap = this.buildColumnMap(columns, catid);
    final Map<String, Object> deviceMap = this.buildDeviceInfoMap();
    final List trackingList = new ArrayList();
    if (columnMap != null) {
      trackingList.add(columnMap);
    }
    if (deviceMap != null) {
      trackingList.add(deviceMap);
    }
    final Map<String, Object> params = this
        .buildBaseParams(overrideGuidWithApiToken);
    params.put("tracking", trackingList);
    final Gson gson = GsonProvider.getGson();
    // The payload is serialized here and then again inside the log entry, so the server receives
    // it as an escaped JSON string in LogData.
    final String value = gson.toJson(params);
    final Map<String, Object> logdata = this.createLogEntry(value);
    this.postLogData(gson.toJson(logdata));
  }

  /**
   * LogType is always 1; the heartbeat request uses the same LogType but a TokenId instead of a
   * LogId.
   */
  public Map<String, Object> createLogEntry(final String value)
  {
    final Map<String, Object> logdata = new HashMap<String, Object>();
    logdata.put("LogId", this.generateLogId());
    logdata.put("LogData", value);
    logdata.put("LogType", 1);
    return logdata;
  }

  /**
   * Device details always travel under catid 100, next to whatever category the event itself uses.
   */
  public Map<String, Object> buildDeviceInfoMap()
  {
    return this.buildColumnMap(this.buildDeviceColumns(), 100);
  }

  public Map<String, Object> buildColumnMap(final Object columns,
      final int catid)
  {
    final Map<String, Object> col = new HashMap<String, Object>();
    col.put("column", columns);
    col.put("catid", catid);
    return col;
  }

  /**
   * devicetypeid is "13" on tablets and "14" otherwise. With the override, the MAC is the key
   * (type "3"). Otherwise the token GUID is used (type "1") when present, falling back to the MAC
   * (type "3").
   */
  private Map<String, Object> buildBaseParams(
      boolean overrideGuidWithApiToken)
  {
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put("partnerid", WSApplication.getInstance()
        .getString(R.string.partner_id));
    params.put("devicetypeid",
        DeviceUtils.isTablet(WSApplication.getInstance()
            .getApplicationContext()) ?
            "13" :
            "14");
    final String mac = this.getTokenKey();
    if (overrideGuidWithApiToken) {
      params.put("key", mac);
      params.put("keytypeid", "3");
    } else {
      final String tokenId = WSApplication.getInstance().getTokenGuid();
      if (tokenId != null) {
        params.put("key", tokenId);
        params.put("keytypeid", "1");
      } else {
        params.put("key", mac);
        params.put("keytypeid", "3");
      }
    }
    return params;
  }

  /**
   * Produces up to three entries: id 27 for the app version, 90 for the Wi-Fi MAC and 91 for the
   * OS string; any null value is dropped by buildLogValue.
   */
  private ArrayList<Object> buildDeviceColumns()
  {
    final List<Object> columns = new ArrayList<Object>();
    final WSApplication app = WSApplication.getInstance();
    final String appVersion = WSApplication.getInstance().getVersionName();
    final WifiManager wifiManager =
        (WifiManager) app.getApplicationContext().getSystemService(
            Context.WIFI_SERVICE);
    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    final String macAddress = wifiInfo.getMacAddress();
    final String mfr = Build.MANUFACTURER;
    final String device = Build.DEVICE;
    final String hardware = Build.HARDWARE;
    final String user = Build.USER;
    final String model = Build.MODEL;
    // Model, SDK level and manufacturer joined with semicolons, such as "Tab7;28;Maker"; the SDK
    // number is formatted with the default locale.
    final String os =
        String.format(Locale.getDefault(), "%s;%d;%s", model,
            Build.VERSION.SDK_INT, mfr);
    // Writes the device manufacturer, device, hardware, build user and model to the log on every
    // tracking send.
    Logger.info(
        "TRACKING",
        ("-------Device Manufacturer:" + mfr + "\ndevice :" + device +
            "\nhardware:" + hardware + "\n" + "user:" + user + "\nmodel:" + model));
    final Map<String, Object> appVersionMap = this.buildLogValue(27,
        appVersion);
    final Map<String, Object> macAddrMap = this.buildLogValue(90, macAddress);
    final Map<String, Object> osMap = this.buildLogValue(91, os);
    if (appVersionMap != null) {
      columns.add(appVersionMap);
    }
    if (macAddrMap != null) {
      columns.add(macAddrMap);
    }
    if (osMap != null) {
      columns.add(osMap);
    }
    return (ArrayList<Object>) columns;
  }

  /**
   * Returns null for a null value, which is why every caller checks before adding the result to a
   * column list.
   */
  private Map<String, Object> buildLogValue(final int typeid,
      final Object value)
  {
    Map<String, Object> result = null;
    if (value == null) {
      result = null;
    } else {
      result = new HashMap<String, Object>();
      result.put("id", typeid);
      result.put("logvalue", value);
    }
    return result;
  }

  /**
   * A null value becomes an empty string, so exactly one entry is always sent. The key is chosen
   * without the override, meaning the token GUID when one exists.
   */
  private void sendSingleValue(final int logid, final int catid,
      final Object value)
  {
    Map<String, Object> log = null;
    if (value != null) {
      log = this.buildLogValue(logid, value);
    } else {
      log = this.buildLogValue(logid, "");
    }
    final List columns = new ArrayList();
    if (log != null) {
      columns.add(log);
    }
    this.sendTracking(columns, catid, false);
  }

  /**
   * The request runs on BackgroundTask.executor rather than the task's default executor, and the
   * response is not inspected here.
   */
  @SuppressLint("NewApi")
  public void postLogData(final String json)
  {
    final String url = ServerConfig.getInstance()
        .resolveUrl(
            R.string.url_wservice_tracking_logdata, false);
    Logger.info("TRACKING", "------baseURL------" + url);
    final ServiceRequestTask<ApiResponse> task = new
        ServiceRequestTask<ApiResponse>(
            TrackingManager.activity, ApiResponse.class);
    task.setRequestBody(json);
    task.executeOnExecutor(BackgroundTask.executor, new String[] { url });
  }

  @Override
  @SuppressLint("NewApi")
  public void sendHeartbeat()
  {
    final WSApplication app = WSApplication.getInstance();
    final String tokenId = app.getTokenGuid();
    // Only sent once the app holds a token
    if (tokenId == null) {
      return;
    }
    final String url = ServerConfig.getInstance()
        .resolveUrl(
            R.string.url_wservice_tracking_heartbeat, false);
    Logger.info("TRACKING", "------baseURL------" + url);
    // The override makes the body's key the MAC with keytypeid "3", even though a token is known
    // to exist at this point.
    final Map<String, Object> params = this.buildBaseParams(true);
    final Map<String, Object> deviceMap = this.buildDeviceInfoMap();
    // Only the device-info columns are sent, with no event-specific column map.
    final List trackingList = new ArrayList();
    if (deviceMap != null) {
      trackingList.add(deviceMap);
    }
    params.put("tracking", trackingList);
    final Gson gson = GsonProvider.getGson();
    String value = gson.toJson(params);
    final Map<String, Object> logdata = new HashMap<String, Object>();
    // The outer wrapper carries the token instead of the random LogId that createLogEntry would
    // add.
    logdata.put("TokenId", app.getTokenGuid());
    logdata.put("LogData", value);
    logdata.put("LogType", 1);
    value = gson.toJson(logdata);
    final ServiceRequestTask<ApiResponse> task = new
        ServiceRequestTask<ApiResponse>(
            TrackingManager.activity, ApiResponse.class);
    task.setRequestBody(value);
    task.executeOnExecutor(BackgroundTask.executor, new String[] { url });
    // The tracker event uses the token GUID as its label.
    final TrackingEvent event = TrackingEvent.create("App",
        "heartbeat", app.getTokenGuid(), null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackPinCreate(final boolean firstTime)
  {
    // The label is never null, so the entry is added without the null check other methods use; it
    // goes out as id 4 under catid 1.
    final String label =
        firstTime ? "PINCreate  FirstTime" : "PINCreate";
    final Map<String, Object> log = this.buildLogValue(4, label);
    final List logs = new ArrayList();
    logs.add(log);
    this.sendTracking(logs, 1, false);
    final TrackingEvent event = TrackingEvent.create("Pin", "create",
        label, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void doNothing()
  {}

  @Override
  public void trackCreditCardView(final String view)
  {
    // All credit-card events share id 37 and are told apart by catid: view 11, add 101, delete
    // 209, FastPay 210 and demo 211.
    this.sendSingleValue(37, 11, view);
    final TrackingEvent event = TrackingEvent.create("CreditCard",
        "view", view, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackCreditCardAdd(final String value)
  {
    this.sendSingleValue(37, 101, value);
    final TrackingEvent event = TrackingEvent.create("CreditCard", "add",
        value, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackCreditCardDelete(final String value)
  {
    this.sendSingleValue(37, 209, value);
    final TrackingEvent event = TrackingEvent.create("CreditCard",
        "delete", value, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackCreditCardDemo()
  {
    // Unlike its neighbours, this method sends no tracker event.
    this.sendSingleValue(37, 211, "Credit Card Demo triggered");
  }

  @Override
  public void trackFastPayClicked()
  {
    this.sendSingleValue(37, 210, "Credit Card Button in browser pressed");
    final TrackingEvent event = TrackingEvent.create("FastPay", "click",
        "FastPay button clicked", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackOpenFinancialAccount(final String name)
  {
    // A null name is still sent, as an empty string, through sendSingleValue.
    this.sendSingleValue(48, 8, name);
    final TrackingEvent event = TrackingEvent.create("Accounts",
        "openFinancialAccount", name, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackUsedFieldSearch()
  {
    this.sendSingleValue(102, 52, "Used Field Search");
    final TrackingEvent event = TrackingEvent.create("Search",
        "searchFromSearchField", "Used Field Search", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSwitchToSearchTab()
  {
    // The three tab switches share catid 204 and differ by id: 140 for search, 141 for services
    // and 142 for credit cards.
    this.sendSingleValue(140, 204, "User Switched to Search Tab");
    final TrackingEvent event = TrackingEvent.create("Accounts",
        "SwitchTab", "Search", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSwitchToServicesTab()
  {
    this.sendSingleValue(141, 204, "User Switched to Services Tab");
    final TrackingEvent event = TrackingEvent.create("Accounts",
        "SwitchTab", "Services", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSwitchToCreditCardTab()
  {
    this.sendSingleValue(142, 204, "User Switched to Credit Card Tab");
    final TrackingEvent event = TrackingEvent.create("Accounts",
        "SwitchTab", "CreditCards", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackClickAddFinancialAccount()
  {
    this.sendSingleValue(105, 54, "User Clicked on Financial Account");
    final TrackingEvent event = TrackingEvent.create("Accounts",
        "clickAddFinancialAccount", "User Clicked on Financial Account", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackClickAddOtherAccount()
  {
    this.sendSingleValue(106, 55, "User Clicked on Other Account");
    final TrackingEvent event = TrackingEvent.create("Accounts",
        "clickAddOtherAccount", "User Clicked on Other Account", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackAppOpened()
  {
    final String cookie =
        WSApplication.getInstance().getPartnerPageCookie();
    // TextUtils.isEmpty treats both a null cookie and an empty cookie as not activated.
    final String label =
        !TextUtils.isEmpty(cookie) ?
            "App Opened : Activated" :
            "App Opened : Not Activated";
    this.sendSingleValue(107, 56, label);
    final TrackingEvent event = TrackingEvent.create("App", "start",
        label, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackAccountCounts()
  {
    final AccountManager acctMgr = AccountManager.getInstance();
    final int otherCount = acctMgr.getOtherAccounts().size();
    // Partner accounts count as financial; for example, 2 financial and 1 partner account give
    // financialCount = 3.
    final int financialCount =
        acctMgr.getFinancialAccounts().size() +
            acctMgr.getPartnerAccounts().size();
    final CreditCardStore ccStore = CreditCardStore.getInstance();
    final int ccCount = ccStore.getCards().size();
    this.trackAccountCountValues(otherCount, financialCount, ccCount);
  }

  /**
   * The counts are boxed ints and never null, so all three columns (13, 14 and 15) are always sent
   * under catid 7. The tracker label shows only financial/other, for example "3/4", and leaves out
   * the card count.
   */
  public void trackAccountCountValues(final int otherCount,
      final int financialCount, final int ccCount)
  {
    final Map<String, Object> finMap = this.buildLogValue(13,
        financialCount);
    final Map<String, Object> otherMap = this.buildLogValue(14, otherCount);
    final Map<String, Object> ccMap = this.buildLogValue(15, ccCount);
    final List columns = new ArrayList();
    if (finMap != null) {
      columns.add(finMap);
    }
    if (otherMap != null) {
      columns.add(otherMap);
    }
    if (ccMap != null) {
      columns.add(ccMap);
    }
    this.sendTracking(columns, 7, false);
    final TrackingEvent event = TrackingEvent.create(
        "Accounts",
        "count: financial/other",
        String.format("%d/%d", financialCount, otherCount), null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  /**
   * Ids 28, 48, 57 and 51 carry the parameter name, parameter value, action name and action value.
   * The int value is always present, while either string may be dropped when null; all of them go
   * out under catid 18.
   */
  @Override
  public void trackTrustedNetworkAction(final String parameterName,
      final int parameterValue, final String actionName,
      final String actionValue)
  {
    final Map<String, Object> paramNameMap = this.buildLogValue(28,
        parameterName);
    final Map<String, Object> paramValueMap = this.buildLogValue(48,
        parameterValue);
    final Map<String, Object> actionNameMap = this.buildLogValue(57,
        actionName);
    final Map<String, Object> actionValueMap = this.buildLogValue(51,
        actionValue);
    final List columns = new ArrayList();
    if (paramNameMap != null) {
      columns.add(paramNameMap);
    }
    if (paramValueMap != null) {
      columns.add(paramValueMap);
    }
    if (actionNameMap != null) {
      columns.add(actionNameMap);
    }
    if (actionValueMap != null) {
      columns.add(actionValueMap);
    }
    this.sendTracking(columns, 18, false);
    final TrackingEvent event = TrackingEvent.create("TrustedNetwork",
        "action", actionName, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackActivationStatus()
  {
    // A null cookie leaves the column list empty, but the request is still sent, keyed by the MAC;
    // no tracker event follows.
    final Map<String, Object> log = this.buildLogValue(4, WSApplication
        .getInstance().getPartnerPageCookie());
    final List columns = new ArrayList();
    if (log != null) {
      columns.add(log);
    }
    this.sendTracking(columns, 58, true);
  }

  @Override
  public void trackActivationInvalid()
  {
    // Sent with the activation events (catid 58) and, like trackActivationStatus, keyed by the MAC.
    final Map<String, Object> log = this.buildLogValue(4, "Activation Invalid");
    final List columns = new ArrayList();
    columns.add(log);
    this.sendTracking(columns, 58, true);
    final TrackingEvent event = TrackingEvent.create("App",
        "activationInvalid", null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackLoginSuccess()
  {
    // This uses the same id and catid as the other activation events, but because sendSingleValue
    // passes no override, it is keyed by the token when one exists.
    this.sendSingleValue(4, 58, "Login Success");
    final TrackingEvent event = TrackingEvent.create("Activation",
        "loginSuccess", null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackRatingDisplayed(final boolean wouldRate)
  {
    // The rating events share catid 102. Display (id 111) sends the wouldRate flag, while yes,
    // later and no (ids 112 to 114) always send true.
    this.sendSingleValue(111, 102, wouldRate);
    final TrackingEvent event = TrackingEvent.create("Rating", "display",
        null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackRatingYes()
  {
    this.sendSingleValue(112, 102, true);
    final TrackingEvent event = TrackingEvent.create("Rating", "yes", null,
        null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackRatingLater()
  {
    this.sendSingleValue(113, 102, true);
    final TrackingEvent event = TrackingEvent.create("Rating", "later",
        null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackRatingNo()
  {
    this.sendSingleValue(114, 102, true);
    final TrackingEvent event = TrackingEvent.create("Rating", "no", null,
        null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackGreenBarDisplayed()
  {
    // The green-bar events share catid 103 with ids 121 for displayed, 122 for action, 139 for
    // cancel and 123 for faded.
    this.sendSingleValue(121, 103, true);
    final TrackingEvent event = TrackingEvent.create("GreenBar",
        "displayed", null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackGreenBarAction()
  {
    this.sendSingleValue(122, 103, true);
    final TrackingEvent event = TrackingEvent.create("GreenBar", "action",
        null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackGreenBarCancel()
  {
    this.sendSingleValue(139, 103, true);
    final TrackingEvent event = TrackingEvent.create("GreenBar", "cancel",
        null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackGreenBarFaded()
  {
    this.sendSingleValue(123, 103, true);
    final TrackingEvent event = TrackingEvent.create("GreenBar", "faded",
        null, null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSyncClicked()
  {
    // Every sync event uses id 104. Click goes under catid 205; start, cancel and failure share
    // 57; success uses 206.
    this.sendSingleValue(104, 205, "SyncClicked");
    final TrackingEvent event = TrackingEvent.create("Sync", "click",
        "SyncClicked", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSyncStarted()
  {
    this.sendSingleValue(104, 57, "SyncStarted");
    final TrackingEvent event = TrackingEvent.create("Sync", "start",
        "SyncStarted", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSyncCancelled()
  {
    this.sendSingleValue(104, 57, "SyncCancelled");
    final TrackingEvent event = TrackingEvent.create("Sync", "cancel",
        "SyncCancelled", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSyncFailed()
  {
    this.sendSingleValue(104, 57, "SyncFailed");
    final TrackingEvent event = TrackingEvent.create("Sync", "fail",
        "SyncFailed", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }

  @Override
  public void trackSyncSucceeded()
  {
    this.sendSingleValue(104, 206, "SyncSucceeded");
    final TrackingEvent event = TrackingEvent.create("Sync", "success",
        "SyncSucceeded", null);
    WSApplication.getInstance().getTracker().send(event.build());
  }
}
