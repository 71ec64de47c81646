/*
 * Shows the billing or shipping details of one stored card, chosen by a flag in the arguments, and
 * sends a tapped field's value into the host browser page. Billing mode fills six views with the
 * bank name, billing code, address, city, state and zip. Shipping mode reuses the same six view
 * ids for first name, last name, country, phone, email and notes. Every field sends clicks to
 * onFieldSelected, which manages the highlight and the copy button. For a non-empty value it also
 * saves the use time and injects the value as JavaScript.
 */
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

public class FastpayAddressFragment extends BaseTrackedFragment implements View.OnClickListener{

	/**
	 * isShipping chooses which set of values onCreateView shows. selectedView and
	 * selectedBackground hold the highlighted field and its original background so they can be
	 * restored.
	 */
	private String cardKey;
	private boolean isShipping;
	private View selectedView;
	private Drawable selectedBackground;
    private CreditCard2 card;

	/**
	 * The arguments carry the card key and the shipping flag under the keys that onCreateView
	 * reads. The retained instance keeps the fields across activity recreation.
	 */
	public static FastpayAddressFragment newInstance(String key, boolean isShippingFragment){

		FastpayAddressFragment addressFragment = new FastpayAddressFragment();

		Bundle args = new Bundle();

		args.putString("selectedCardKey", key);
		args.putBoolean("isShippingKey", isShippingFragment);

		addressFragment.setArguments(args);
		addressFragment.setRetainInstance(true);
		return addressFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fastpay_card_details_addressinfo, null);
		ImageView nav = (ImageView) rootView.findViewById(R.id.rightIcon);
		nav.setOnClickListener(new AddressNavigateClickListener(this));

		ImageView backbutton = (ImageView) rootView.findViewById(R.id.leftIcon);
		backbutton.setImageResource(R.drawable.fp_arrow);
		backbutton.setOnClickListener(new AddressPopBackStackClickListener(this));

		TextView copy = (TextView) rootView.findViewById(R.id.copy);
		copy.setOnClickListener(new AddressHideClickListener(this));

		cardKey = getArguments().getString("selectedCardKey");
		isShipping = getArguments().getBoolean("isShippingKey");
        // The card is kept in a field because onFieldSelected writes it back to the store with a
        // new use time.
        card = CreditCardStore.getInstance().getCard(cardKey);

		// In billing mode, the views with ids firstName and lastName show the bank name and
		// billing code. A view gets text only when its value is non-empty; otherwise it keeps the
		// layout's text.
		if(!isShipping){

			TextView bankName = (TextView) rootView.findViewById(R.id.firstName);
			if (card.getBankName().length() > 0) {
				bankName.setText(card.getBankName());
			}
            bankName.setOnClickListener(this);

			TextView billingCode = (TextView) rootView.findViewById(R.id.lastName);
			if (card.getBillingCode().length() > 0) {
				billingCode.setText(card.getBillingCode());
			}
            billingCode.setOnClickListener(this);

			TextView streetAddr = (TextView) rootView.findViewById(R.id.streetAddr);
			if (card.getAddress().length() > 0) {
				streetAddr.setText(card.getAddress());
			}
            streetAddr.setOnClickListener(this);

			TextView city = (TextView) rootView.findViewById(R.id.city);
			if (card.getCity().length() > 0) {
				city.setText(card.getCity());
			}
            city.setOnClickListener(this);

			TextView state = (TextView) rootView.findViewById(R.id.state);
			if (card.getState().length() > 0) {
				state.setText(card.getState());
			}
            state.setOnClickListener(this);

			TextView zip = (TextView) rootView.findViewById(R.id.zip);
			if (card.getZip().length() > 0) {
				zip.setText(card.getZip());
			}
            zip.setOnClickListener(this);

		} else {
			// In shipping mode, only the first and last name are checked for null before their
			// length is read. streetAddr shows the country, city the phone, state the email and
			// zip the notes.
			TextView firstName = (TextView) rootView.findViewById(R.id.firstName);
			if (card.getFirstName() != null && card.getFirstName().length() > 0) {
				firstName.setText(card.getFirstName());
			}
            firstName.setOnClickListener(this);

			TextView lastName = (TextView) rootView.findViewById(R.id.lastName);
			if (card.getLastName() != null && card.getLastName().length() > 0) {
				lastName.setText(card.getLastName());
			}
            lastName.setOnClickListener(this);

			TextView country = (TextView) rootView.findViewById(R.id.streetAddr);
			if (card.getCountry().length() > 0) {
				country.setText(card.getCountry());
			}
            country.setOnClickListener(this);

			TextView phone = (TextView) rootView.findViewById(R.id.city);
			if (card.getPhone().length() > 0) {
				phone.setText( card.getPhone());
			}
            phone.setOnClickListener(this);

			TextView email = (TextView) rootView.findViewById(R.id.state);
			if (card.getEmail().length() > 0) {
				email.setText(card.getEmail());
			}
            email.setOnClickListener(this);

			TextView notes = (TextView) rootView.findViewById(R.id.zip);
			if (card.getNotes().length() > 0) {
				notes.setText(card.getNotes());
			}
            notes.setOnClickListener(this);

		}
        return rootView;
	}

    /**
     * Runs only when the host activity, cast to BrowserHost, has a browser client. The previous
     * highlight is restored first. Then v is highlighted, or, when v is null, only the copy button
     * is hidden.
     */
    public void onFieldSelected(View v) {

        InjectableWebViewClient client = ((BrowserHost) getActivity()).getBrowser();
        if (client != null) {
            // Change the look and feel of the field that is selected
            if (selectedView != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    selectedView.setBackground(selectedBackground);
                } else {
                    selectedView.setBackgroundDrawable(selectedBackground);
                }
                selectedView.setSelected(false);
            }

            // The copy button is looked up once here because both the empty-value path and the
            // null-view path hide it.
            View copyButton = getView().findViewById(R.id.copy);
            if (v != null) {
                selectedView = v;
                selectedBackground = selectedView.getBackground();

                // Padding is saved before the background change and applied again after it,
                // because setting a new drawable can reset it.
                int bottom = v.getPaddingBottom();
                int top = v.getPaddingTop();
                int right = v.getPaddingRight();
                int left = v.getPaddingLeft();

                selectedView.setBackgroundResource(R.drawable.fastpay_cc_item_selected_bg);
                selectedView.setPadding(left, top, right, bottom);
                selectedView.setSelected(true);

                // Each clicked field is a TextView, and its shown text is the value. An empty
                // value keeps the highlight but hides the copy button, and nothing is saved or
                // injected.
                String fieldValueString = ((TextView)v).getText().toString();
                if (TextUtils.isEmpty(fieldValueString)) {
                    copyButton.setVisibility(View.GONE);
                } else {
                    showCopyButton();

                    // The use time is stamped and the card written back with the session data only
                    // when there is a value to send.
                    card.setTimeLastUsed(System.currentTimeMillis());

                    CreditCardStore.getInstance().updateCard(card, PinSecurityManager.getInstance().getSessionData());

                    client.getInjector().injectScript("javascript:addOnFocusListeners()");
                    // The escaped value goes into a double-quoted JavaScript string; for example a
                    // value a"b becomes setCCVal("a\"b").
                    client.getInjector().injectScript("javascript:" + String.format("setCCVal(\"%s\")", escapeForJs(fieldValueString)));
                }
            } else {
                // With no view, only the copy button is hidden. selectedView keeps its old,
                // already restored field.
                copyButton.setVisibility(View.GONE);
            }
        }
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal.
    private static String escapeForJs(String value) {
        // Backslashes must be doubled before quotes are escaped; otherwise the backslash added for
        // a quote would be doubled as well and the string would close early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Lines the copy button up with the selected field's right and bottom edges, or with its
     * parent's edges when the parent is not a RelativeLayout. getDimension gives a float in
     * pixels, and the cast drops the fraction. selectedView must be non-null.
     */
    private void showCopyButton(){
        View copyButton = getView().findViewById(R.id.copy);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (selectedView.getParent() instanceof RelativeLayout) {
            params.addRule(RelativeLayout.ALIGN_RIGHT,selectedView.getId());
        } else {
            params.addRule(RelativeLayout.ALIGN_RIGHT, ((View)selectedView.getParent()).getId());
        }
        params.rightMargin = (int) (getResources().getDimension(R.dimen.fastpay_copy_right_spacing));
        if (selectedView.getParent() instanceof RelativeLayout) {
            params.addRule(RelativeLayout.ALIGN_BOTTOM,selectedView.getId());
        } else {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, ((View)selectedView.getParent()).getId());
        }
        params.bottomMargin = (int) (getResources().getDimension(R.dimen.fastpay_copy_bot_spacing));

        copyButton.setLayoutParams(params);
        copyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        onFieldSelected(v);
    }

    /**
     * A non-empty name, so BaseTrackedFragment.onResume sends a screen view on every resume.
     */
    @Override
	protected String getAnalyticsScreenName() {
		return "Fastpay Contact Info";
	}

    /**
     * DialogListener requires these four callbacks; this fragment does nothing in any of them.
     */
    @Override
    public void onDialogPositive(int dialogId, Bundle data) {

    }

    @Override
    public void onDialogNegative(int dialogId, Bundle data) {

    }

    @Override
    public void onDialogCancel(int dialogId, Bundle data) {

    }

    @Override
    public void onDialogResult(int dialogId, Bundle data) {

    }
}
