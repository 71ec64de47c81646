package com.gardalio.mobile.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.action.ActionHandler;
import com.gardalio.mobile.android.action.ActionType;
import com.gardalio.mobile.android.activation.ActivationControl;
import com.gardalio.mobile.android.activation.FormSubmitBridge;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.interfaces.ActivationStatusListener;
import com.gardalio.mobile.android.pinpad.KeyMapping;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.ui.view.WSSWebView;

/**
 * The partner sign-in: the web view shows the partner SSO login, and ActivationControl activates
 * the device with the cookie the login sets. On success authentication follows; otherwise the
 * status text shows what went wrong.
 */
public class ActivationActivity extends WSActivity implements ActivationStatusListener {

    private TextView statusText;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setLayoutWithTitle(R.layout.activation_activity, R.string.activation_title);
        statusText = (TextView) findViewById(R.id.activation_status);
        WSSWebView webView = (WSSWebView) findViewById(R.id.activation_web_view);

        InjectableWebViewClient client = new InjectableWebViewClient();
        client.setInjectedScript(FormSubmitBridge.SCRIPT);
        ActivationControl control = new ActivationControl();
        control.init(this, webView, null, client);
        control.addActivationStatusListener(this);
        client.addPageFinishedListener(control);
        client.setUrlOverrideListener(control);
        client.addErrorListener(control);
        new FormSubmitBridge(webView, control);

        webView.setWSSWebViewClient(client);
        webView.loadUrl(ServerConfig.getInstance().resolveUrl(R.string.url_sso_login, false));
    }

    @Override
    public void onActivationStatusChanged(KeyMapping status) {
        if (status.getCode() == 3) {
            ActionHandler.getInstance().dispatch(ActionType.AUTHENTICATE, this);
            return;
        }
        // Failures without a text of their own get one by kind; running states clear the text.
        String text = status.getLabel();
        if (text == null && status.getCode() < 0) {
            text = getString(status.getCode() == -1 ? R.string.activation_login_failed : R.string.activation_failed);
        }
        statusText.setText(text);
        statusText.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
