/*
 * Shows one stored credit card's details and sends a tapped field's value into the host browser
 * page. onCreateView finds the card by the key in its arguments, decrypts it with the PIN session
 * data, fills the holder, number, security code, expiry and type views, and encrypts the card
 * again. Each of those views sends clicks through onClick to onFieldSelected. That method restores
 * the previous highlight, highlights the new field, places the copy button beside it, saves the
 * use time to the store, and injects the value as JavaScript. The Card*ClickListener helpers drive
 * the arrows and the copy button.
 */
package com.gardalio.mobile.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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

public class CreditCardInfoFragment extends BaseTrackedFragment implements View.OnClickListener{
	private String cardKey;
	private CreditCard2 card;
	/**
	 * These arrays hold the plain number and security code, read while the card was decrypted.
	 * onFieldSelected sends them after the card has been encrypted again.
	 */
	private char[] cardNumberChars;
	private char[] securityCodeChars;
	/**
	 * The highlighted field and the background it had before, kept so the next tap can restore it.
	 * Both stay null until the first tap.
	 */
	private View selectedView;
	private Drawable selectedBackground;
	
	/**
	 * The key is stored under "selectedCardKey", which onCreateView reads back. The retained
	 * instance keeps these fields across activity recreation.
	 */
	public static CreditCardInfoFragment newInstance(String cardKey){
		
		CreditCardInfoFragment cardFragment = new CreditCardInfoFragment();
		
		Bundle args = new Bundle();
		
		args.putString("selectedCardKey", cardKey);
		cardFragment.setArguments(args);
        cardFragment.setRetainInstance(true);

        return cardFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fastpay_card_details_creditcardinfo, null);
		
		ImageView nav = (ImageView) rootView.findViewById(R.id.rightIcon);
		nav.setOnClickListener(new CardNavigateClickListener(this));
		
		ImageView backbutton = (ImageView) rootView.findViewById(R.id.leftIcon);
		backbutton.setImageResource(R.drawable.fp_arrow);
		backbutton.setOnClickListener(new CardPopBackStackClickListener(this));
		
		TextView copy = (TextView) rootView.findViewById(R.id.copy);
		copy.setOnClickListener(new CardHideClickListener(this));
		
		cardKey = getArguments().getString("selectedCardKey");

        // The card is decrypted only while the views below are filled. The encrypt call at the end
        // of this method reverses it.
        card = CreditCardStore.getInstance().getCard(cardKey);
        card.decrypt(PinSecurityManager.getInstance().getSessionData());

        TextView holder = (TextView) rootView.findViewById(R.id.cardName);
        holder.setText(card.getHolder());
        holder.setOnClickListener(this);

        TextView numbers = (TextView) rootView.findViewById(R.id.cardNum);
        // onFieldSelected reads these arrays for the number and code fields instead of going back
        // to the card.
        cardNumberChars = card.getNumber().toChars();
        numbers.setText(String.valueOf(cardNumberChars));
        numbers.setOnClickListener(this);

        TextView secCode = (TextView) rootView.findViewById(R.id.secCode);
        securityCodeChars = card.getSecurityCode().toChars();
        secCode.setText(String.valueOf(securityCodeChars));
        secCode.setOnClickListener(this);

        TextView expMon = (TextView) rootView.findViewById(R.id.expMonth);
        expMon.setText(card.getExpiryMonth());
        expMon.setOnClickListener(this);

        TextView expYear = (TextView) rootView.findViewById(R.id.expYear);
        expYear.setText(card.getExpiryYear());
        expYear.setOnClickListener(this);

        TextView cardType = (TextView) rootView.findViewById(R.id.cardTypeText);
        cardType.setText(card.getType());
        cardType.setOnClickListener(this);

        // Encrypt them variables again
        card.encrypt(PinSecurityManager.getInstance().getSessionData());
		
        return rootView;
	}

    /**
     * Does nothing unless the host activity, cast to BrowserHost, has a browser client. Otherwise
     * it restores the previous field's look first. It then either highlights v and sends its
     * value, or, when v is null, only hides the copy button.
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

            if (v != null) {
                selectedView = v;
                selectedBackground = selectedView.getBackground();

                // Padding is saved before setBackgroundResource because a new background drawable
                // can reset it; it is applied again right after.
                int bottom = v.getPaddingBottom();
                int top = v.getPaddingTop();
                int right = v.getPaddingRight();
                int left = v.getPaddingLeft();

                selectedView.setBackgroundResource(R.drawable.fastpay_cc_item_selected_bg);
                selectedView.setPadding(left, top, right, bottom);
                selectedView.setSelected(true);

                showCopyButton();

                String fieldValueString;
                // The number and security code come from the saved arrays and are trimmed. Any
                // other field sends its shown text as is.
                switch(v.getId()){
                    case R.id.cardNum:
                        fieldValueString = new String(cardNumberChars).trim();
                        break;
                    case R.id.secCode:
                        fieldValueString = new String(securityCodeChars).trim();
                        break;
                    default:
                        fieldValueString =  ((TextView)v).getText().toString();
                }

                // Every successful tap stamps the use time and writes the card back to the store
                // with the session data.
                card.setTimeLastUsed(System.currentTimeMillis());
                CreditCardStore.getInstance().updateCard(card, PinSecurityManager.getInstance().getSessionData());

                // The value is escaped so that a quote cannot close the JavaScript string; for
                // example a"b is sent as setCCVal("a\"b").
                client.getInjector().injectScript("javascript:addOnFocusListeners()");
                client.getInjector().injectScript("javascript:" + String.format("setCCVal(\"%s\")", escapeForJs(fieldValueString)));
            } else {
                // A null view hides the copy button only. selectedView still points at the old
                // field, now restored, so restoring it again later has no visible effect.
                getView().findViewById(R.id.copy).setVisibility(View.GONE);
            }
        }
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal.
    private static String escapeForJs(String value) {
        // Backslashes are doubled first. Doing it after the quote step would also double the
        // backslash just added, so a quote " would end up as \\" and close the string.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The copy button's right and bottom edges line up with the selected field. If the field's
     * parent is not a RelativeLayout, they line up with that parent instead, since these rules
     * name views by id within one RelativeLayout. selectedView must already be set.
     */
    private void showCopyButton(){
        TextView copyButton = (TextView) getView().findViewById(R.id.copy);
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
