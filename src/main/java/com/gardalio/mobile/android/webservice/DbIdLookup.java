/*
 * Starts an asynchronous lookup by database id. It builds the service URL from configuration plus
 * device and browser type ids, then hands it to a ServiceRequestTask on the shared background
 * executor, which reports the parsed ApiResponse to the caller's callback.
 */
package com.gardalio.mobile.android.webservice;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.interfaces.ResultCallback;

public class DbIdLookup {
    /**
     * Returns true as soon as the request is queued; the result, or null on failure, arrives later
     * through callback. When loadingMessage is non-null, the activity must be a
     * SherlockFragmentActivity, because the task casts it to show a progress dialog.
     */
    @SuppressLint("NewApi")
    public static boolean lookupByDbId(String dbid, final Activity activity,
                                       final ResultCallback<ApiResponse> callback,
                                       String loadingMessage) {
        String urlFormat = ServerConfig.getInstance().resolveUrl(R.string.url_wservice_tn_get_by_dbid, true);
        // Formatting with no arguments leaves plain text unchanged, so the resource must hold no
        // argument specifiers.
        String url = String.format(urlFormat);
        url = buildTnUrl(url, dbid);

        ServiceRequestTask<ApiResponse> requestTask = new ServiceRequestTask<>(activity, ApiResponse.class);
        requestTask.setLoadingMessage(loadingMessage);
        requestTask.setCallback(callback);
        requestTask.executeOnExecutor(BackgroundTask.executor, url);

        return true;
    }

    /**
     * dbid is appended right after the base URL, so the resource text must end where the id
     * belongs. Nothing appended here is URL-encoded.
     */
    private static String buildTnUrl(String baseUrl, String dbid) {
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append(dbid).append("&deviceTypeId=")
                .append(DeviceUtils.getDeviceTypeId(WSApplication.getInstance().getApplicationContext()));

        sb.append("&browserTypeId=")
                .append(DeviceUtils.getBrowserTypeId(WSApplication.getInstance().getApplicationContext()));

        return sb.toString();
    }
}
