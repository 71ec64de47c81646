/*
 * Runs a single background sync with the PIN from its arguments and reports the outcome on screen.
 * newInstance stores the PIN in the arguments and onCreate reads it back. onCreateView finds the
 * progress bar and status text, and onActivityCreated starts SyncTask on the shared background
 * executor with this fragment as its ResultListener. onResult then hides the progress and fills
 * the status with the counts or the failure data, tracking each step. The dialog callbacks do
 * nothing.
 */
package com.gardalio.mobile.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.SyncTask;
import com.gardalio.mobile.android.interfaces.ResultListener;
import com.gardalio.mobile.android.tracking.TrackingManager;
import com.gardalio.mobile.android.types.ResultCode;

/**
 * The sync screen. It runs one sync with the PIN the check returned as the backup password, shows
 * progress while it runs and then the counts or the failure.
 */
public class SyncFragment extends BaseTrackedFragment implements ResultListener {

    private static final String ARG_PIN = "pin";

    private char[] pin;
    private ProgressBar progress;
    private TextView status;

    /**
     * Because the PIN is kept in the arguments rather than only in a field, it survives the system
     * recreating the fragment.
     */
    public static SyncFragment newInstance(char[] pin) {
        SyncFragment fragment = new SyncFragment();
        Bundle args = new Bundle();
        args.putCharArray(ARG_PIN, pin);
        fragment.setArguments(args);
        return fragment;
    }

    public char[] getPin() {
        return pin;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Needs arguments to be set, which newInstance always does.
        pin = getArguments().getCharArray(ARG_PIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync, container, false);
        progress = (ProgressBar) view.findViewById(R.id.sync_progress);
        status = (TextView) view.findViewById(R.id.sync_status);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One sync per PIN check; a recreated screen does not sync again.
        if (savedInstanceState == null && pin != null) {
            TrackingManager.getInstance().trackSyncStarted();
            progress.setVisibility(View.VISIBLE);
            status.setText(R.string.sync_running);
            new SyncTask(getActivity(), this, pin).executeOnExecutor(BackgroundTask.executor);
        }
    }

    @Override
    public void onResult(ResultCode code, int added, int skipped, int updated, int failed, String data) {
        // The result can arrive after the fragment was detached; getString and the views cannot be
        // used then, so the result is dropped.
        if (!isAdded()) {
            return;
        }
        progress.setVisibility(View.GONE);
        if (code == ResultCode.SUCCESS) {
            TrackingManager.getInstance().trackSyncSucceeded();
            // For example, added 3, skipped 1, updated 2 and failed 0 fill the four placeholders
            // of sync_done in that order.
            status.setText(getString(R.string.sync_done, added, skipped, updated, failed));
        } else {
            TrackingManager.getInstance().trackSyncFailed();
            status.setText(getString(R.string.sync_failed, data));
        }
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Sync";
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
}
