/*
 * Adapts the BrowserFragment layout for secure browsing. After the base view is built, the
 * stop/refresh button moves from the address container into the header, beside the credit card
 * control. The emptied container is then hidden, and a lock image is centered in the header.
 */
package com.gardalio.mobile.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.gardalio.mobile.android.R;

public class SecureBrowserFragment extends BrowserFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Re-parent header buttons as required
        relocateHeaderControls(rootView);

        return rootView;
    }

    /**
     * Expects the base layout to provide stopRefresh, addressContainer, header and creditCard,
     * with header being a RelativeLayout so these rules apply.
     */
    private void relocateHeaderControls(View fragmentView) {
        // Pick buttons and container
        ImageButton stopRefreshButton = (ImageButton) fragmentView.findViewById(R.id.stopRefresh);
        ViewGroup container= (ViewGroup) fragmentView.findViewById(R.id.addressContainer);

        // Re-parent buttons
        container.removeView(stopRefreshButton);

        // Hide empty container
        container.setVisibility(View.GONE);

        // Get hold of header
        RelativeLayout headerLayout = (RelativeLayout) fragmentView.findViewById(R.id.header);

        // Add button rules
        LayoutParams buttonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.LEFT_OF, R.id.creditCard);
        buttonLp.addRule(RelativeLayout.CENTER_VERTICAL);
        // LayoutParams margins are in pixels, so this gap does not scale with screen density.
        buttonLp.rightMargin = 5;

        // Reparent
        if(stopRefreshButton.getParent() == null) headerLayout.addView(stopRefreshButton, buttonLp);

        // Add secure label rules
        ImageView secureLabel = new ImageView(getActivity().getApplicationContext());
        secureLabel.setImageResource(R.drawable.lock);
        LayoutParams secureLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        secureLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        headerLayout.addView(secureLabel, secureLp);
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Secure Browser";
    }
}
