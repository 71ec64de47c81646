/*
 * Shows the app's third-party licenses. The list is read from licenses.json in the assets with
 * Gson and shown one row per entry. Tapping a row hands its URL and a screen name to a
 * LicenseWebFragment, which the host activity swaps in for this list.
 */
package com.gardalio.mobile.android.fragments;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.backup.GsonProvider;
import com.gardalio.mobile.android.backup.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseListFragment extends BaseTrackedListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class creates the list view; this method only adds the data.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Get the assets manager from the application context
        AssetManager mgr = WSApplication.getInstance().getAssets();

        LicenseEntry[] licenseArray = null;
        // Open the file that's in the assets folder; it is closed when the block ends.
        try (InputStream stream = mgr.open("licenses.json")) {
            // Only create a reader based on it, and deserialize the objects as arrays.
            licenseArray = GsonProvider.getGson().fromJson(new InputStreamReader(stream), LicenseEntry[].class);
        }
        catch (IOException ex) {
            // A read failure is only logged at debug level, and licenseArray stays null.
            Logger.debug("Error reading licenses.json", ex);
        }

        // set an adapter to show the data
        setListAdapter(new LicenseListAdapter(this, getSherlockActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, licenseArray));

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // get the license entry from the ArrayAdapter
        LicenseEntry item = (LicenseEntry) l.getAdapter().getItem(position);
        // These two keys are the ones LicenseWebFragment reads. The screen name is "License : "
        // followed by the entry's display name.
        Bundle args = new Bundle();
        args.putString("extra_url", item.url);
        args.putString("extra_screen_name", "License : " + item.displayName);
        // The fragment is created from its class name, and its arguments are set right after,
        // before it is shown.
        LicenseWebFragment fragment = (LicenseWebFragment) LicenseWebFragment.instantiate(getSherlockActivity(), LicenseWebFragment.class.getName());
        fragment.setArguments(args);

        // The host activity must be a WSActivity. The display name doubles as the tag for the
        // swapped-in fragment.
        WSActivity act = (WSActivity) getSherlockActivity();
        act.replaceFragment(this, fragment, item.displayName);
    }

    @Override
    public void onDialogPositive(int id, Bundle resultData) {

    }

    @Override
    public void onDialogResult(int id, Bundle resultData) {

    }

    @Override
    public void onDialogNegative(int id, Bundle resultData) {

    }

    @Override
    public void onDialogCancel(int id, Bundle resultData) {

    }

    @Override
    protected String getAnalyticsScreenName() {
        return "License List";
    }

}
