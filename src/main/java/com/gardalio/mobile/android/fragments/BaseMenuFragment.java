package com.gardalio.mobile.android.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.activity.LicensesActivity;
import com.gardalio.mobile.android.backup.store.StoreHelper;
import com.gardalio.mobile.android.webservice.ServerConfig;

/**
 * A menu screen of clickable rows. Subclasses give the layout and bind the rows; each row opens a
 * web page, the rate row opens the app's store listing and the licences row the licences list.
 */
public abstract class BaseMenuFragment extends BaseTrackedFragment implements View.OnClickListener {

    protected abstract int getLayoutId();

    protected abstract void bindClickListeners(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        bindClickListeners(view);
        view.findViewById(R.id.licenses_label_box).setOnClickListener(this);
        return view;
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Help";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rate_label_box) {
            if (!StoreHelper.openStoreListing(getActivity(), getActivity().getPackageName())) {
                Toast.makeText(getActivity().getApplicationContext(), "Could not open " + StoreHelper.getStore().name() + " store", Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.licenses_label_box) {
            startActivity(new Intent(getActivity(), LicensesActivity.class));
        }
    }

    @Override
    public void onDialogResult(int requestCode, Bundle extraData) {
    }

    @Override
    public void onDialogNegative(int requestCode, Bundle extraData) {
    }

    @Override
    public void onDialogPositive(int requestCode, Bundle extraData) {
    }

    @Override
    public void onDialogCancel(int requestCode, Bundle extraData) {
    }

    /**
     * Opens the page of a URL resource resolved against the server roots.
     */
    protected void openUrlResource(int resId, boolean https) {
        openUrl(ServerConfig.getInstance().resolveUrl(resId, https));
    }

    /**
     * Opens the page in the device's browser.
     */
    protected void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity().getApplicationContext(), url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The platform name and release sent with a problem report, e.g. "Android 4.4.2".
     */
    protected String getPlatform() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
