package com.gardalio.mobile.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.interfaces.BrowserHost;
import com.gardalio.mobile.android.security.PinSecurityManager;

/**
 * Shows the card's two contact fields. Tapping one highlights it, shows the copy button and passes
 * its value to the page's setCCVal script.
 */
public class FastpayContactInfoFragment extends BaseTrackedFragment implements View.OnClickListener {

    /**
     * Background selectedView had before it was highlighted; it is put back when the selection
     * moves.
     */
    private Drawable savedBackground;
    private String cardKey;
    private View selectedView;
    private CreditCard2 card;

    /**
     * static constructor method, pass any args here
     * @param cardKey - the card key
     * @return Fragment - the new FastpayContactInfoFragment
     */
    public static FastpayContactInfoFragment newInstance(String cardKey) {
        FastpayContactInfoFragment f = new FastpayContactInfoFragment();

        // Supply the card key as an argument.
        Bundle args = new Bundle();
        args.putString("selectedCardKey", cardKey);
        f.setArguments(args);

        f.setRetainInstance(true);

        return f;
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Fastpay Contact Info";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fastpay_card_details_contactinfo, null);

        // set up the right click listener on the action bar
        ImageView rightButton = (ImageView) v.findViewById(R.id.rightIcon);
        rightButton.setOnClickListener(new ContactInfoRightIconListener(this));

        // set up behavior on the left icon of the action bar
        ImageView leftButton = (ImageView) v.findViewById(R.id.leftIcon);
        leftButton.setImageResource(R.drawable.fp_arrow);
        leftButton.setOnClickListener(new ContactInfoLeftIconListener(this));

        // set up listener on the copy button
        ((TextView)v.findViewById(R.id.copy)).setOnClickListener(new CopyDismissListener(this));

        // get the card out of the singleton
        Bundle bundle = this.getArguments();
        cardKey = bundle.getString("selectedCardKey");
        // The key must be in the store, because the lines below use card without a null check.
        card = CreditCardStore.getInstance().getCard(cardKey);

        // Set the card info on each of the entries and add click listeners in case the copy button is
        // clicked.
        TextView phone = (TextView)v.findViewById(R.id.phoneNum);
        // An empty value leaves the text from the layout in place.
        if (card.getSuffix().length() > 0)
            phone.setText(card.getSuffix());
        phone.setOnClickListener(this);

        TextView email = (TextView)v.findViewById(R.id.emailAddr);
        if (card.getMiddleInitial().length() > 0)
            email.setText(card.getMiddleInitial());
        email.setOnClickListener(this);

        return v;
    }

    /**
     * Swap in the highlighted listitem graphic and perform any actions on the selected model
     * @param v - the View to select (highlight) as the active model
     */
    public void selectField(View v) {

        // get the web view client for auto injecting form fields
        BrowserHost host = (BrowserHost) getActivity();
        InjectableWebViewClient client = host.getBrowser();

        // Without a web view client the tap does nothing, not even the highlight.
        if (client != null) {

            // see what was selected previously
            if (selectedView != null) {
                // de-select the selected view and remove the background and selected state that was
                // applied to it
                if (Build.VERSION.SDK_INT >= 16) {
                    selectedView.setBackground(savedBackground);
                }
                else {
                    selectedView.setBackgroundDrawable(savedBackground);
                }
                selectedView.setSelected(false);
            }

            // getView() must not be null, so this only works while the fragment's view exists.
            View copy = getView().findViewById(R.id.copy);

            if (v != null)
            {
                // save off the selected view and the background
                selectedView = v;
                savedBackground = selectedView.getBackground();

                // save off the padding since we will need to apply it again
                int paddingBottom = v.getPaddingBottom();
                int paddingTop = v.getPaddingTop();
                int paddingRight = v.getPaddingRight();
                int paddingLeft = v.getPaddingLeft();

                // apply background, padding and selected state
                selectedView.setBackgroundResource(R.drawable.fastpay_cc_item_selected_bg);
                selectedView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                selectedView.setSelected(true);

                // An empty field is highlighted but gets no copy button and nothing is injected.
                if (TextUtils.isEmpty(((TextView)v).getText().toString())) {
                    copy.setVisibility(View.GONE);
                }
                else {
                    showCopyButton();

                    // put the selected field's value into a form field on the WebView
                    String val = ((TextView)v).getText().toString();

                    // record when the card was last used
                    this.card.setTimeLastUsed(System.currentTimeMillis());
                    CreditCardStore.getInstance().updateCard(card, PinSecurityManager.getInstance().getSessionData());

                    // do the auto fill on the selected field, escaping the value for the JS string literal
                    client.getInjector().injectScript("javascript:addOnFocusListeners()");
                    // Backslashes are escaped before quotes, so the backslashes added for quotes
                    // are not doubled. For example, a"b becomes a\"b and a\b becomes a\\b.
                    client.getInjector().injectScript("javascript:" + String.format("setCCVal(\"%s\")",
                            val.replace("\\", "\\\\").replace("\"", "\\\"")));
                }
            }
            else {
                // hide the copy button in case nothing was selected
                copy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Anchors the copy button to the bottom-right of the selected view. RelativeLayout rules only
     * apply to siblings, so a view that is not directly inside a RelativeLayout is aligned through
     * its parent's id. selectedView must be set first.
     */
    private void showCopyButton() {
        TextView copy = (TextView) getView().findViewById(R.id.copy);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // set where the copy button should be aligned
        if (selectedView.getParent() instanceof RelativeLayout) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, selectedView.getId());
        }
        else {
            params.addRule(RelativeLayout.ALIGN_RIGHT, ((View)selectedView.getParent()).getId());
        }

        // set the margins to the right and bottom as defined in the dimen file
        params.rightMargin = (int) getResources().getDimension(R.dimen.fastpay_copy_right_spacing);
        if (selectedView.getParent() instanceof RelativeLayout) {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, selectedView.getId());
        }
        else {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, ((View)selectedView.getParent()).getId());
        }
        params.bottomMargin = (int) getResources().getDimension(R.dimen.fastpay_copy_bot_spacing);

        // apply the layout params to the copy button
        copy.setLayoutParams(params);

        // make it visible
        copy.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the one of the fields is clicked
     */
    @Override
    public void onClick(View v) {
        selectField(v);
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
