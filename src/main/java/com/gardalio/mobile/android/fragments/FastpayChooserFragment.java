/*
 * Shows a menu of four data groups for one saved card: contact, card, billing and shipping.
 * Tapping a group asks the parent fragment to replace this menu with a view for that group. The
 * card key arrives through the arguments set in newInstance and is read in onCreateView, so
 * onClick relies on the view having been created. The action bar's left icon steps back and its
 * right icon closes the fastpay panel.
 */
package com.gardalio.mobile.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardalio.mobile.android.R;

public class FastpayChooserFragment extends BaseTrackedFragment implements View.OnClickListener {

    /**
     * Null until onCreateView reads it from the arguments.
     */
    private String cardKey;

    /**
     * static constructor method, pass any args here
     * @param cardKey - the card key
     * @return Fragment - the new FastpayChooserFragment
     */
    public static FastpayChooserFragment newInstance(String cardKey) {
        FastpayChooserFragment f = new FastpayChooserFragment();

        // Supply the card key as an argument.
        Bundle args = new Bundle();
        // This key name must match the one read in onCreateView.
        args.putString("selectedCardKey", cardKey);
        f.setArguments(args);

        // The fragment instance is kept when its activity is re-created for a configuration
        // change.
        f.setRetainInstance(true);

        return f;
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Fastpay Chooser";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fastpay_card_details_chooser, null);

        Bundle bundle = this.getArguments();
        // The arguments exist only when the fragment was made through newInstance; without them
        // getArguments returns null and this line throws.
        cardKey = bundle.getString("selectedCardKey");

        // set up the left onclick listeners for the left side of the menu
        v.findViewById(R.id.contactInfo).setOnClickListener(this);
        v.findViewById(R.id.creditCard).setOnClickListener(this);
        v.findViewById(R.id.billingInfo).setOnClickListener(this);
        v.findViewById(R.id.shippingInfo).setOnClickListener(this);

        // set up the right click listener on the action bar
        ImageView rightButton = (ImageView) v.findViewById(R.id.rightIcon);
        rightButton.setOnClickListener(new ChooserRightIconListener(this));

        // set up behavior on the left icon of the action bar
        ImageView leftButton = (ImageView) v.findViewById(R.id.leftIcon);
        leftButton.setImageResource(R.drawable.fp_arrow);
        leftButton.setOnClickListener(new ChooserLeftIconListener(this));

        return v;
    }

    @Override
    public void onClick(View v) {
        BaseTrackedFragment fragment = null;
        String tag = "";
        // Billing and shipping share one fragment class and one tag, told apart by the flag: false
        // for billing, true for shipping.
        switch (v.getId())
        {
            case R.id.creditCard:
                fragment = CreditCardInfoFragment.newInstance(cardKey);
                tag = "FastpayCardDetailsTag";
                break;
            case R.id.billingInfo:
                fragment = FastpayAddressFragment.newInstance(cardKey, false);
                tag = "FastpayAddressInfoTag";
                break;
            case R.id.shippingInfo:
                fragment = FastpayAddressFragment.newInstance(cardKey, true);
                tag = "FastpayAddressInfoTag";
                break;
            case R.id.contactInfo:
                fragment = FastpayContactInfoFragment.newInstance(cardKey);
                tag = "FastpayContactInfoTag";
                break;
        }

        // An unmatched id leaves fragment null, so such a click does nothing.
        if (fragment != null)
        {
            // The parent must be a BaseTrackedFragment to host the swap. This menu is the fragment
            // it replaces.
            BaseTrackedFragment parent = (BaseTrackedFragment) getParentFragment();
            parent.replaceChildFragment(this, fragment, tag);
        }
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

}
