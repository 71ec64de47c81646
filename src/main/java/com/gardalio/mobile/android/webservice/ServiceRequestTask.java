/*
 * Runs one ServiceClient request off the UI thread. onPreExecute may show a progress dialog.
 * doInBackground sends a GET, or a POST when a request body was set, to the first URL parameter.
 * onPostExecute hides the dialog and passes the result, null on failure, to the callback. The
 * setters take effect only if called before execution starts.
 */
package com.gardalio.mobile.android.webservice;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.interfaces.ResultCallback;

public class ServiceRequestTask<TServiceResponse> extends BackgroundTask<String, Void, TServiceResponse> {
    private final Class<TServiceResponse> responseType;
    private ResultCallback<TServiceResponse> callback;
    private Activity activity;
    private String loadingMessage;
    private TServiceResponse result;
    private String requestBody;

    public ServiceRequestTask(Activity activity, Class<TServiceResponse> responseType) {
        this.activity = activity;
        this.responseType = responseType;
    }

    public void setCallback(ResultCallback<TServiceResponse> callback) {
        this.callback = callback;
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    protected void onPreExecute() {
        // The activity is cast only when a message is set; an activity of another type then throws
        // ClassCastException.
        if (loadingMessage != null)
            DialogHelper.showProgress((SherlockFragmentActivity) activity, loadingMessage);
    }

    /**
     * Only params[0] is used; an empty params array throws inside the try, and the result becomes
     * null.
     */
    @Override
    protected TServiceResponse doInBackground(String... params) {
        try {
            ServiceClient<TServiceResponse> client = new ServiceClient<>(params[0], responseType);

            if (requestBody == null)
                result = client.execute();
            else
                result = client.executeWithBody(requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            // Clears the body whether the request succeeded or threw.
            requestBody = null;
        }
        return result;
    }

    /**
     * The callback receives the stored field, which holds the same value as response.
     */
    @Override
    protected void onPostExecute(TServiceResponse response) {
        if (loadingMessage != null)
            DialogHelper.hideProgress((SherlockFragmentActivity) activity);

        if (callback != null)
            callback.onResult(result);
    }
}
