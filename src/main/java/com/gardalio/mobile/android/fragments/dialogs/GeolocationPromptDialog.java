package com.gardalio.mobile.android.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.gardalio.mobile.android.R;

/**
 * Asks whether the page of the DOMAIN argument may use the location. Shown inside the browser's
 * location_prompt container; Allow reports onDialogPositive and Deny onDialogNegative to the
 * parent fragment, with this dialog's id and arguments.
 */
public class GeolocationPromptDialog extends SherlockDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.geolocation_prompt, container, false);
        ((TextView) view.findViewById(R.id.geolocation_message)).setText(getString(R.string.browser_geolocation_message, getArguments().getString("DOMAIN")));
        view.findViewById(R.id.geolocation_allow).setOnClickListener(this);
        view.findViewById(R.id.geolocation_deny).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        DialogListener listener = (DialogListener) getParentFragment();
        int dialogId = getArguments().getInt("dialogId");
        if (v.getId() == R.id.geolocation_allow) {
            listener.onDialogPositive(dialogId, getArguments());
        } else {
            listener.onDialogNegative(dialogId, getArguments());
        }
    }
}
