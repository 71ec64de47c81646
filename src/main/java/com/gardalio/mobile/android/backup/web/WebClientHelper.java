package com.gardalio.mobile.android.backup.web;

import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.database.JScriptData;

/**
 * Prepares the web view clients that record and play back sign-ons.
 */
public final class WebClientHelper {

    private WebClientHelper() {
    }

    /**
     * A client made without a script gets the sign-on script kept in the database.
     */
    public static void registerNewClient(WSActivity activity, InjectableWebViewClient client) {
        client.setInjectedScript(getSignOnScript());
    }

    /**
     * A client handed in by its browser already carries the sign-on script.
     */
    public static void registerExistingClient(WSActivity activity, InjectableWebViewClient client) {
        Logger.debug("WebClientHelper", "using the browser's client");
    }

    /**
     * @return the sign-on script the JS update stored, or "" before the first update
     */
    public static String getSignOnScript() {
        JScriptData script = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, DatabaseAccessObject.JS_KEY, JScriptData.class);
        return (script == null || script.getBody() == null) ? "" : script.getBody();
    }
}
