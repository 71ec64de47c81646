/*
 * Shows one stored credit card's fields as tappable text views next to a browser. The card is
 * found by the selectedCardKey argument, decrypted with the PinSecurityManager session data only
 * while the views are filled, then encrypted again. Tapping a field highlights it, shows a copy
 * label above it, stamps and saves the card, and injects the value into the page through the
 * host's InjectableWebViewClient. The host activity must implement BrowserHost.
 */
package com.gardalio.mobile.android.tablet.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.fragments.BaseTrackedFragment;
import com.gardalio.mobile.android.interfaces.BrowserHost;
import com.gardalio.mobile.android.security.PinSecurityManager;

/** Fragment that shows data fields for a given credit card for Fastpay support. **/
public class FastpayCardFragment extends BaseTrackedFragment implements View.OnClickListener
{
	/**
	 * Retained across configuration changes, so the field state and popup live as long as the
	 * instance.
	 */
	public static FastpayCardFragment newInstance(String selectedCardKey)
	{
		FastpayCardFragment frag = new FastpayCardFragment();
		Bundle args = new Bundle();
		args.putString("selectedCardKey", selectedCardKey);
		frag.setArguments(args);
		frag.setRetainInstance(true);
		return frag;
	}

	private String cardId;
	private CreditCard2 card;
	/**
	 * Background the selected view had before highlighting, restored when another field is tapped.
	 */
	private Drawable savedBackground;
	/**
	 * Currently highlighted field; null until the first tap.
	 */
	private View selectedView;
	/**
	 * Read while the card is decrypted so selectField can send these values after the card has
	 * been encrypted again.
	 */
	private char[] securityCode;
	private char[] cardNumber;
	/**
	 * Built lazily by showCopyPopup and set back to null in onPause; package-visible so
	 * CopyPopupClickListener can dismiss it.
	 */
	PopupWindow copyPopup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fastpay_card_data, null);

		rootView.findViewById(R.id.rightIcon).setOnClickListener(new RightIconClickListener(this));
		ImageView leftIcon = (ImageView) rootView.findViewById(R.id.leftIcon);
		leftIcon.setImageResource(R.drawable.fp_arrow);
		leftIcon.setOnClickListener(new LeftIconClickListener(this));

		// The card must exist in the store; a null card throws NullPointerException at decrypt.
		cardId = getArguments().getString("selectedCardKey");
		// get the card based on the ID
		card = CreditCardStore.getInstance().getCard(cardId);

		// decrypt the card
		byte[] key = PinSecurityManager.getInstance().getSessionData();
		card.decrypt(key);

		// display the owner name
		TextView ownerName = ((TextView) rootView.findViewById(R.id.cardName));
		ownerName.setText(card.getHolder());
		ownerName.setOnClickListener(this);

		// display the card number
		TextView ccNum = ((TextView) rootView.findViewById(R.id.cardNum));
		cardNumber = card.getNumber().toChars();
		ccNum.setText(String.valueOf(cardNumber));
		ccNum.setOnClickListener(this);

		// display the security code
		TextView ccNumSec = ((TextView) rootView.findViewById(R.id.secCode));
		securityCode = card.getSecurityCode().toChars();
		ccNumSec.setText(String.valueOf(securityCode));
		ccNumSec.setOnClickListener(this);

		TextView expMonth = ((TextView) rootView.findViewById(R.id.expMonth));
		expMonth.setText(card.getExpiryMonth());
		expMonth.setOnClickListener(this);

		TextView expYear = ((TextView) rootView.findViewById(R.id.expYear));
		expYear.setText(card.getExpiryYear());
		expYear.setOnClickListener(this);

		TextView cardTypeText = ((TextView) rootView.findViewById(R.id.cardTypeText));
		cardTypeText.setText(card.getType());
		cardTypeText.setOnClickListener(this);

		TextView phoneNum = ((TextView) rootView.findViewById(R.id.phoneNum));
		// Optional fields are set only when non-empty, so empty values keep the layout's default
		// text.
		if (card.getSuffix().length() > 0)
			phoneNum.setText(card.getSuffix());
		phoneNum.setOnClickListener(this);

		TextView emailAddr = ((TextView) rootView.findViewById(R.id.emailAddr));
		if (card.getMiddleInitial().length() > 0)
			emailAddr.setText(card.getMiddleInitial());
		emailAddr.setOnClickListener(this);

		TextView firstName = ((TextView) rootView.findViewById(R.id.firstName));
		if (card.getBankName().length() > 0)
			firstName.setText(card.getBankName());
		firstName.setOnClickListener(this);

		TextView lastName = ((TextView) rootView.findViewById(R.id.lastName));
		if (card.getBillingCode().length() > 0)
			lastName.setText(card.getBillingCode());
		lastName.setOnClickListener(this);

		TextView streetAddr = ((TextView) rootView.findViewById(R.id.streetAddr));
		if (card.getAddress().length() > 0)
			streetAddr.setText(card.getAddress());
		streetAddr.setOnClickListener(this);

		TextView city = ((TextView) rootView.findViewById(R.id.city));
		if (card.getCity().length() > 0)
			city.setText(card.getCity());
		city.setOnClickListener(this);

		TextView state = ((TextView) rootView.findViewById(R.id.state));
		if (card.getState().length() > 0)
			state.setText(card.getState());
		state.setOnClickListener(this);

		TextView zip = ((TextView) rootView.findViewById(R.id.zip));
		if (card.getZip().length() > 0)
			zip.setText(card.getZip());
		zip.setOnClickListener(this);

		TextView shippingFirstName = ((TextView) rootView.findViewById(R.id.shippingFirstName));
		// Only these two getters are null-checked; the other getters are dereferenced directly and
		// must not return null.
		if (card.getFirstName() != null && card.getFirstName().length() > 0)
			shippingFirstName.setText(card.getFirstName());
		shippingFirstName.setOnClickListener(this);

		TextView shippingLastName = ((TextView) rootView.findViewById(R.id.shippingLastName));
		if (card.getLastName() != null && card.getLastName().length() > 0)
			shippingLastName.setText(card.getLastName());
		shippingLastName.setOnClickListener(this);

		TextView shippingStreetAddr = ((TextView) rootView.findViewById(R.id.shippingStreetAddr));
		if (card.getCountry().length() > 0)
			shippingStreetAddr.setText(card.getCountry());
		shippingStreetAddr.setOnClickListener(this);

		TextView shippingCity = ((TextView) rootView.findViewById(R.id.shippingCity));
		if (card.getPhone().length() > 0)
			shippingCity.setText(card.getPhone());
		shippingCity.setOnClickListener(this);

		TextView shippingState = ((TextView) rootView.findViewById(R.id.shippingState));
		if (card.getEmail().length() > 0)
			shippingState.setText(card.getEmail());
		shippingState.setOnClickListener(this);

		TextView shippingZip = ((TextView) rootView.findViewById(R.id.shippingZip));
		if (card.getNotes().length() > 0)
			shippingZip.setText(card.getNotes());
		shippingZip.setOnClickListener(this);

		// Every read of decrypted card fields has to come before this call, which encrypts the
		// card again.
		card.encrypt(PinSecurityManager.getInstance().getSessionData());

		return rootView;
	}

	/** Highlights the selected field and sends its value to the
	 * web page via the InjectableWebViewClient. **/
	public void selectField(View v)
	{
		// Without a browser nothing changes, not even deselection.
		InjectableWebViewClient webViewClient = ((BrowserHost) getActivity()).getBrowser();
		if (webViewClient != null)
		{
			String fieldValue;
			// Restores the previous field's look before another is highlighted.
			if (selectedView != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					selectedView.setBackground(savedBackground);
				}
				else
				{
					selectedView.setBackgroundDrawable(savedBackground);
				}

				selectedView.setSelected(false);
			}

			if (v != null)
			{
				selectedView = v;
				savedBackground = selectedView.getBackground();
				// Padding is saved because setBackgroundResource can replace it with the
				// drawable's own padding; it is reapplied right after.
				int b = v.getPaddingBottom();
				int t = v.getPaddingTop();
				int r = v.getPaddingRight();
				int l = v.getPaddingLeft();
				selectedView.setBackgroundResource(R.drawable.fastpay_cc_item_selected_bg);
				selectedView.setPadding(l, t, r, b);

				selectedView.setSelected(true);

				showCopyPopup();

				// Card number and security code come from the saved char arrays, trimmed; every
				// other field sends its displayed text.
				switch (v.getId())
				{
				case R.id.cardNum:
					fieldValue = new String(cardNumber).trim();
					break;
				case R.id.secCode:
					fieldValue = new String(securityCode).trim();
					break;
				default:
					fieldValue = ((TextView) v).getText().toString();
					break;
				}
				// The card is stamped and saved on every field tap, not once per screen.
				card.setTimeLastUsed(System.currentTimeMillis());
				CreditCardStore.getInstance().updateCard(card, PinSecurityManager.getInstance().getSessionData());

				// add the listeners to the web page
				webViewClient.getInjector().injectScript("javascript:addOnFocusListeners()");
				// escape the value so it stays inside the JavaScript string literal
				String escapedValue = fieldValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
				// send the field value to the web page
				webViewClient.getInjector().injectScript("javascript:" + String.format("setCCVal(\"%s\")", escapedValue));
			}
			else if (copyPopup != null && copyPopup.isShowing())
			{
				// deselect any popup
				copyPopup.dismiss();
			}

		}

	}

	private void showCopyPopup()
	{
		int h = WSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.copy_popup_height);
		int w = WSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.copy_popup_width);

		// Built once and reused; onPause drops it, so the next call builds a new one.
		if (copyPopup == null)
		{
			TextView copyText = new TextView(getSherlockActivity());
			copyText.setTextColor(Color.BLACK);
			copyText.setText(R.string.copy);
			copyText.setTextSize(16);
			copyText.setWidth(w);
			copyText.setHeight(h);
			copyText.setGravity(Gravity.CENTER);
			copyText.setOnClickListener(new CopyPopupClickListener(this));

			copyPopup = new PopupWindow(copyText, w, h);
			@SuppressWarnings("deprecation")
			Drawable popBg = WSApplication.getInstance().getResources().getDrawable(R.drawable.copy);
			copyPopup.setBackgroundDrawable(popBg);
			copyPopup.setOutsideTouchable(true);
		}

		// Dismissing before showing again moves the popup to the newly selected view.
		if (copyPopup.isShowing())
			copyPopup.dismiss();

		// The negative y offset lifts the drop-down from below the view to just above it; for
		// example, h 40 and a 60-pixel view give -100.
		copyPopup.showAsDropDown(selectedView, 0, -(h + selectedView.getHeight()));

	}

	@Override
	public void onPause()
	{
		// Only a showing popup is dropped; a hidden one is kept for reuse.
		if (copyPopup != null && copyPopup.isShowing())
		{
			copyPopup.dismiss();
			copyPopup = null;
		}
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		selectField(v);
	}

	@Override
	protected String getAnalyticsScreenName()
	{
		return "Fastpay Contact Info";
	}

	/**
	 * Dialog callbacks are not used by this screen and do nothing.
	 */
	@Override
	public void onDialogPositive(int dialogId, Bundle bundle)
	{
	}

	@Override
	public void onDialogNegative(int dialogId, Bundle bundle)
	{
	}

	@Override
	public void onDialogResult(int dialogId, Bundle bundle)
	{
	}

	@Override
	public void onDialogCancel(int dialogId, Bundle bundle)
	{
	}

}
