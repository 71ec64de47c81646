/*
 * Shows the PIN timeout choices as a single-choice list, with a remember-PIN switch and message in
 * a footer below it. The stored timeout index is the checked row. Index 0 disables the footer
 * controls, and any other row enables them. PinTimeoutItemClickListener saves a new choice and
 * toggles the controls, while PinRememberCheckListener saves the switch state.
 */
package com.gardalio.mobile.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.WSActivity;

/**
 * PIN options control
 *
 */

public class PinTimeoutFragment extends BaseTrackedFragment {
    private CompoundButton rememberSwitch;
    private View rememberMessage;

    @Override
    protected String getAnalyticsScreenName() {
        return "PIN Timeout Settings";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (((WSActivity) getActivity()).getSupportActionBar() != null) {
            ((WSActivity) getActivity()).getSupportActionBar().setTitle(R.string.options);
        }
        View rootView = inflater.inflate(R.layout.setting_remember, null);
        ListView optionsList = (ListView) rootView.findViewById(R.id.choices_list);
        //Setting timeout
        WSApplication application = (WSApplication) getActivity().getApplication();

        //Inflate Remember me switch into footer
        View footer = inflater.inflate(R.layout.setting_remember_footer, null, false);
        // The footer is added as not selectable, so its taps never reach the item listener. List
        // positions therefore stay equal to the timeout indexes of the labels.
        optionsList.addFooterView(footer, null, false);
        this.rememberSwitch = (CompoundButton)footer.findViewById(R.id.compat_check_switch);
        this.rememberMessage = footer.findViewById(R.id.remember_pin_setting_message);
        optionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String[] options = getResources().getStringArray(R.array.pin_timeout_display_labels);
        optionsList.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(),
                R.layout.setting_choice_layout, R.id.setting_choice_label, options));

        // The saved timeout is used directly as the row position, so the label array order must
        // match the stored values. For example, a stored 2 checks the third label.
        optionsList.setItemChecked(application.getPinTimeoutDelay(), true);
        // Must follow the footer lookups above, because setControlsEnabled uses rememberSwitch and
        // rememberMessage.
        setControlsEnabled(application.getPinTimeoutDelay() != 0);
        optionsList.setOnItemClickListener(new PinTimeoutItemClickListener(this, application, optionsList));
        // The listener is attached before the saved state is applied. setChecked fires it only
        // when the state changes, and then it just writes back the same saved value.
        this.rememberSwitch.setOnCheckedChangeListener(new PinRememberCheckListener(this, application));
        this.rememberSwitch.setChecked(application.isRememberPin());
        return rootView;
    }

    /**
     * Handle PIN switch controls according to timeout
     * @param isOn
     */
    void setControlsEnabled(boolean isOn) {
        this.rememberSwitch.setEnabled(isOn);
        this.rememberMessage.setEnabled(isOn);
    }


    @Override
    public void onDialogResult(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogNegative(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogPositive(int dialogId, Bundle arguments) {
        // Do nothing
    }

    @Override
    public void onDialogCancel(int dialogId, Bundle arguments) {
        // Do nothing
    }
}
