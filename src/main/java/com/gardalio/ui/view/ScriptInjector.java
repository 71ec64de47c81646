/*
 * A process-wide singleton downloads a JavaScript file into scriptText and later embeds it in a
 * page as an inline script element. When a page finishes loading, a delayed check is scheduled;
 * the page then calls back for the script, which is fetched and injected through the client's
 * handler. After each injection, scriptText is cleared.
 */
package com.gardalio.ui.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import com.gardalio.mobile.android.backup.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

final class ScriptInjector {
    private static ScriptInjector instance;
    String scriptText;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private ScriptInjector() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            // The relaxed thread policy lets the network read in loadScript run on whichever
            // thread calls it without a StrictMode violation.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        }
    }

    public static ScriptInjector getInstance() {
        if (instance == null) {
            instance = new ScriptInjector();
        }
        return instance;
    }

    public void loadScript() throws IOException {
        URL url = new URL("https://scripts.example/cgps.android-0.2.0.min.js");

        InputStream in = url.openConnection().getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder scriptString = new StringBuilder();

        String line;
        try {
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators, so a newline is appended to keep the script's
                // lines apart.
                scriptString.append(line).append('\n');
            }
        } finally {
            br.close();
        }
        scriptText = scriptString.toString();
    }

    public void scheduleInjection(WSSWebView view) {
        // The check runs on the view's thread about 50 ms after the page reports it has finished.
        view.postDelayed(new ScriptInjectTask(this, view), 50);
    }

    public void injectScript(WSSWebView view) {
        Logger.info("Injecting JS as textContent");
        if (!TextUtils.isEmpty(scriptText)) {

            // Backslashes are escaped before quotes and newlines so the added escapes are not
            // doubled; a line break ends up as a backslash followed by n inside the JS string
            // literal.
            String scriptInject = "if (typeof(gardalio) === 'undefined') { \n" +
                    "var script = document.createElement(\"script\");\n" +
                    "script.type  = \"text/javascript\";\n" +
                    "script.textContent  = \"" + scriptText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"\n" +
                    "document.body.appendChild(script); \n" +
                    "}";

            view.runJavascript(scriptInject);
        }
        // This is cleared even when nothing ran, so the next injection needs a fresh loadScript.
        scriptText = null;
    }
}
