/*
 * Shows a credit card form that adds or edits a stored card, either on its own in an activity or
 * inside a browser host, where tapping a field sends its value into the page. inflateView reads
 * the fragment arguments and builds the layout as read-only or editable. When a card key is given,
 * it fills the fields from the stored card, decrypting it with the session data and encrypting it
 * again afterwards. The card number and security code live in char arrays outside the text fields:
 * onStart writes them back, the scan and re-entry activities replace them through
 * onActivityResult, and onDestroy zeroes them. Add validates the form, builds a new card from
 * copies of those arrays and saves it at once or after the PIN check returns. Validation and save
 * failures open dialogs whose ids come back through onDialogResult.
 */
package com.gardalio.mobile.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.AbstractHomeActivity;
import com.gardalio.mobile.android.activity.BrowserActivity;
import com.gardalio.mobile.android.activity.CreditCardNumberEntryActivity;
import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.browser.InjectableWebViewClient;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.fragments.dialogs.RenameCardDialog;
import com.gardalio.mobile.android.interfaces.BrowserHost;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.tracking.TrackingManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;
import java.util.Locale;

public class CreditCardDetailsFragment extends BaseTrackedFragment implements OnClickListener {
	/**
	 * Request codes for startActivityForResult and for the PIN check; onActivityResult tells the
	 * callers apart by these values.
	 */
	static final int SAVE_CARD_REQUEST = 11;
	static final int CC_SEC_CODE_REQUEST = 3;
	static final int CC_NUMBER_REENTRY_REQUEST = 12;
	static final int MY_SCAN_REQUEST_CODE = 4;
	/**
	 * Dialog ids that come back to onDialogResult, where they share one switch with the string
	 * resource ids used as ids for the validation alerts.
	 */
	static final int DUP_ALIAS_DLG = 3020;
	static final int DIALOG_DUP_ALIAS_PROMPT = 3021;
	/**
	 * Argument keys written by newInstance and read in inflateView.
	 */
	static final String IS_BROWSER_MODE_KEY = "isBrowserKey";
	static final String ENABLE_VIEWS_KEY = "enableViewsKey";
	static final String ID_KEY = "selectedCardKey";
	/**
	 * The secret values are kept as raw chars so wipeArray can zero them in place; countDigits
	 * treats each zero char as wiped.
	 */
	char[] securityCode;
	char[] cardNumber;
	/**
	 * Holds the card loaded for editing in inflateView, or the new card that onClick builds;
	 * highlightField stamps and stores this card.
	 */
	CreditCard2 selectedCard;
	boolean isBrowserMode;

	/**
	 * Keeps the card across the duplicate-alias alert and rename dialog, so it can be renamed and
	 * saved again in onDialogResult.
	 */
	private CreditCard2 pendingCard;

	/**
	 * A non-null key puts the form into edit mode, and saveCard then updates that card instead of
	 * adding one.
	 */
	private String selectedCardKey = null;
	private boolean enableViews;
	private boolean isEditing = false;
	/**
	 * In browser mode, the field that is currently highlighted and its original background, which
	 * is restored when another field takes the highlight.
	 */
	private View focusedView;
	private Drawable savedBackground;
	View rootView;
	/**
	 * Screen name reported for analytics; inflateView sets it to the plain or the AutoFill
	 * variant.
	 */
	private String title = "Credit Card Details";

	/**
	 * The mode flags and card key travel as arguments. setRetainInstance keeps this fragment
	 * instance, and with it the char arrays, when the activity is recreated.
	 */
	public static CreditCardDetailsFragment newInstance(boolean isBrowserMode, boolean enableViews, String selectedKey) {
		CreditCardDetailsFragment ret = new CreditCardDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean(IS_BROWSER_MODE_KEY, isBrowserMode);
		args.putBoolean(ENABLE_VIEWS_KEY, enableViews);
		args.putString(ID_KEY, selectedKey);
		ret.setArguments(args);
		ret.setRetainInstance(true);
		return ret;
	}

	@Override
	protected String getAnalyticsScreenName() {
		return title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
		View ret = inflateView(inflater, com.gardalio.mobile.android.R.layout.credit_card_details);
		// The options menu exists only on screens that are not small, so small devices never get
		// the scan item.
		setHasOptionsMenu(!DeviceUtils.isSmallScreen(WSApplication.getInstance()));
		return ret;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!DeviceUtils.isSmallScreen(WSApplication.getInstance())) {
			// The scan item is added only when the package manager reports a camera.
			if (hasCamera()) {
				MenuItem item = menu.add(0, R.id.menuScanCard, 0, R.string.scan_card);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After starting a scan, the method still returns the result of super instead of consuming
		// the event.
		if (item.getItemId() == R.id.menuScanCard) {
			startCardScan();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks whether the device has a camera that can be used to scan a card.
	 * 
	 * @return true if a camera is available
	 */
	public boolean hasCamera() {
		return WSApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Sets up card.io to capture the number only: no expiry, CVV or postal code is required,
	 * manual entry and confirmation are suppressed, and the guide is red. The result arrives in
	 * onActivityResult under MY_SCAN_REQUEST_CODE.
	 */
	public void startCardScan() {
		Intent scanIntent = new Intent(getSherlockActivity(), CardIOActivity.class);

		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.RED);
		scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_INSTRUCTIONS, WSApplication.getInstance()
				.getString(R.string.scan_card_help_text));

		// MY_SCAN_REQUEST_CODE is arbitrary and is only used within this
		// fragment.
		startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
	}

	/**
	 * The arguments are read each time the view is built. Without them set, the form defaults to
	 * standalone mode with editable views.
	 */
	protected View inflateView(LayoutInflater inflater, int resourceId) {
		isBrowserMode = getArguments().getBoolean(IS_BROWSER_MODE_KEY, false);
		enableViews = getArguments().getBoolean(ENABLE_VIEWS_KEY, true);
		selectedCardKey = getArguments().getString(ID_KEY);

		// Initialize the layout for the view
		rootView = inflater.inflate(resourceId, null);
		
		// Read-only mode routes every field through ReadOnlyTouchListener. Editable mode adds the
		// focus and touch listeners for the secret and date fields.
		if (!enableViews) {
			makeReadOnly(rootView);
		} else {
			setupFocusListeners(rootView);
		}

		// Standalone, the form fills its parent. In browser mode it takes a third of the screen
		// height, except on small screens; a 1920 px tall display gives 640 px.
		if (!isBrowserMode) {		
			if (((WSActivity) getActivity()).getSupportActionBar() != null) {
				((WSActivity)getActivity()).getSupportActionBar().setTitle(R.string.card_details);
			}
			final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			rootView.setLayoutParams(params);
			title = "Credit Card Details";
		} else {
			rootView.setBackgroundColor(getResources().getColor(R.color.light_gray));
			if (!DeviceUtils.isSmallScreen(getActivity())) {
				// Set the height of the fragment to be part of the screen
				final int height = getResources().getDisplayMetrics().heightPixels;
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.height = height / 3;
				rootView.setLayoutParams(params);
			}

			title = "Credit Card Details AutoFill";
		}

		Spinner cardTypeSpinner = (Spinner) rootView.findViewById(R.id.cardType);
		// The adapter pairs the type names with the icon array. onStop pauses it and onStart
		// resumes it.
		CardTypeAdapter adapter = new CardTypeAdapter(this, getActivity().getApplicationContext(), R.array.credit_card_types, R.array.credit_card_type_icons);
		cardTypeSpinner.setAdapter(adapter);

		Button addCard = (Button) rootView.findViewById(R.id.add);
		// Only editable forms wire up Add; read-only forms hide the whole button holder.
		if (enableViews) {
			addCard.setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.buttonHolder).setVisibility(View.GONE);
		}

		CheckBox sameAddress = (CheckBox) rootView.findViewById(R.id.sameAddressCheck);
		sameAddress.setOnCheckedChangeListener(new SameAddressCheckListener(this, rootView));

		// Edit mode follows from whether a card key was passed.
		isEditing = selectedCardKey != null;
		if (isEditing) {
			// The title view is not present in every layout
			TextView title = (TextView) rootView.findViewById(R.id.pageTitle);
			if (title != null) {
				title.setText(R.string.cc_edit_card);
			}

			selectedCard = CreditCardStore.getInstance().getCard(selectedCardKey);
			// When the key is not in the store, the form closes through closeForm inside a home or
			// browser activity, or finishes any other host. The method still runs to the end and
			// returns the view.
			if (selectedCard == null) {
				if (getActivity() instanceof AbstractHomeActivity || getActivity() instanceof BrowserActivity) {
					closeForm();
				} else {
					getActivity().finish();
				}
			} else {
				selectedCard.decrypt(PinSecurityManager.getInstance().getSessionData());

				EditText name = (EditText) rootView.findViewById(R.id.description);
				name.setText(selectedCard.getAlias());

				// Selects the spinner row from the card's type index; the true argument lets the
				// spinner animate.
				cardTypeSpinner.setSelection(selectedCard.indexOfType(getActivity().getApplicationContext()), true);

				EditText cardHolder = (EditText) rootView.findViewById(R.id.name);
				cardHolder.setText(selectedCard.getHolder());

				EditText ccNumber = (EditText) rootView.findViewById(R.id.ccNumber);
				// Seeds the secret arrays from the card, so onStart, highlightField and Add work
				// from these chars rather than from the text fields.
				cardNumber = selectedCard.getNumber().getChars(); 
				ccNumber.setText(String.valueOf(cardNumber));

				EditText secCode = (EditText) rootView.findViewById(R.id.securityCode);
				securityCode = selectedCard.getSecurityCode().getChars();
				secCode.setText(String.valueOf(securityCode));

				EditText expMonth = (EditText) rootView.findViewById(R.id.expMonth);
				expMonth.setText(selectedCard.getExpiryMonth());

				EditText expYear = (EditText) rootView.findViewById(R.id.expYear);
				expYear.setText(selectedCard.getExpiryYear());

				EditText email = (EditText) rootView.findViewById(R.id.emailAddr);
				email.setText(selectedCard.getMiddleInitial());

				EditText phoneNum = (EditText) rootView.findViewById(R.id.phoneNum);
				phoneNum.setText(selectedCard.getSuffix());

				EditText firstName = (EditText) rootView.findViewById(R.id.firstName);
				firstName.setText(selectedCard.getBankName());

				EditText lastName = (EditText) rootView.findViewById(R.id.lastName);
				lastName.setText(selectedCard.getBillingCode());

				EditText streetAddress = (EditText) rootView.findViewById(R.id.streetAddress);
				streetAddress.setText(selectedCard.getAddress());

				EditText city = (EditText) rootView.findViewById(R.id.city);
				city.setText(selectedCard.getCity());

				EditText state = (EditText) rootView.findViewById(R.id.state);
				state.setText(selectedCard.getState());

				EditText zip = (EditText) rootView.findViewById(R.id.zip);
				zip.setText(selectedCard.getZip());

				EditText shippingFirstName = (EditText) rootView.findViewById(R.id.shippingFirstName);
				shippingFirstName.setText(selectedCard.getFirstName());

				EditText shippingLastName = (EditText) rootView.findViewById(R.id.shippingLastName);
				shippingLastName.setText(selectedCard.getLastName());

				sameAddress.setChecked(selectedCard.isVerified());

				EditText shippingStreetAddress = (EditText) rootView.findViewById(R.id.shippingStreetAddress);
				shippingStreetAddress.setText(selectedCard.getCountry());

				EditText shippingCity = (EditText) rootView.findViewById(R.id.shippingCity);
				shippingCity.setText(selectedCard.getPhone());

				EditText shippingState = (EditText) rootView.findViewById(R.id.shippingState);
				shippingState.setText(selectedCard.getEmail());

				EditText shippingZip = (EditText) rootView.findViewById(R.id.shippingZip);
				shippingZip.setText(selectedCard.getNotes());
				
				// Encrypts the card again once every field has been filled from it.
				selectedCard.encrypt(PinSecurityManager.getInstance().getSessionData());
			}
		}

		final Button cancel = (Button) rootView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Assume we no longer need CC number once the form is gone, as it is a secure field. The
		// form keeps both while stopped, as onStart puts them back and Add reads them.
		wipeArray(cardNumber);
		wipeArray(securityCode);
	}

	@Override
	public void onStop() {
		super.onStop();

		final Spinner cardTypeSpinner = (Spinner)rootView.findViewById(R.id.cardType);
		final CardTypeAdapter adapter = (CardTypeAdapter)cardTypeSpinner.getAdapter();
		adapter.pause();
		
	}
	
	/**
	 * When showing, put the stored card number and security code back into their fields.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The arrays stay null until a card is loaded, scanned or entered, and the fields are then
		// left as they are.
		if (cardNumber != null) {
			EditText ccNumber = (EditText) getView().findViewById(R.id.ccNumber);
			ccNumber.setText(String.valueOf(cardNumber));
		}

		if (securityCode != null) {
			EditText secCode = (EditText) getView().findViewById(R.id.securityCode);
			secCode.setText(String.valueOf(securityCode));
		}
		
		final Spinner cardTypeSpinner = (Spinner)rootView.findViewById(R.id.cardType);
		final CardTypeAdapter adapter = (CardTypeAdapter)cardTypeSpinner.getAdapter();
		adapter.resume();

	}
	
	/**
	 * Writes a zero into every char without changing the length; a null array is ignored.
	 */
	private void wipeArray(char[] caArray) {
		if (caArray != null) {
			for (int i = 0; i < caArray.length; i++) {
				caArray[i] = 0;
			}
		}
	}

	/**
	 * Only called for editable forms. Month and year share one DateBoundInputFilter instance.
	 */
	private void setupFocusListeners(View root) {
		EditText ccNumber = (EditText) root.findViewById(R.id.ccNumber);
		ccNumber.setOnFocusChangeListener(new CardNumberFocusListener(this));
		ccNumber.setOnTouchListener(new CardNumberTouchListener(this));

		EditText securityCode = (EditText) root.findViewById(R.id.securityCode);
		securityCode.setOnFocusChangeListener(new SecurityCodeFocusListener(this));
		securityCode.setOnTouchListener(new SecurityCodeTouchListener(this));

		EditText month = (EditText) root.findViewById(R.id.expMonth);
		month.setOnFocusChangeListener(new ExpMonthFocusListener(this));
		month.setOnTouchListener(new ExpMonthTouchListener(this));
		DateBoundInputFilter dateBoundEditTextFilter = new DateBoundInputFilter(this);
		month.setFilters(new InputFilter[] { dateBoundEditTextFilter });

		EditText year = (EditText) root.findViewById(R.id.expYear);
		year.setOnFocusChangeListener(new ExpYearFocusListener(this));
		year.setOnTouchListener(new ExpYearTouchListener(this));
		year.setFilters(new InputFilter[] { dateBoundEditTextFilter });
	}
	
	/**
	 * Seeds the picker from the fields, or from today when a field is empty. The month is
	 * converted to Calendar's 0-based form, so "03" becomes 2; an empty month in the sixth month
	 * of the year gives 5.
	 */
	final void showExpiryPicker() {
		Calendar cal = Calendar.getInstance();

		EditText mo = (EditText) getView().findViewById(R.id.expMonth);
		int month = cal.get(Calendar.MONTH);
		String moStr = mo.getText().toString();
		if (moStr.length() > 0) {
			month = Integer.parseInt(moStr) - 1;
		}

		EditText yr = (EditText) getView().findViewById(R.id.expYear);
		int year = cal.get(Calendar.YEAR);
		String yrStr = yr.getText().toString();
		if (yrStr.length() > 0) {
			year = Integer.parseInt(yrStr);
		}

		ExpiryDateListener listener = new ExpiryDateListener(this);

		ExpirationDateDialog picker = ExpirationDateDialog.newInstance(listener, month, year);

		// The chosen date comes back through ExpiryDateListener, which is bound to this fragment.
		picker.show(getActivity().getSupportFragmentManager(), "DATE_PICKER_DLG_ID");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scan request is checked before resultCode. A cancelled scan, with no data or no scan
		// result, therefore shows the toast instead of falling into the other branches.
		if (requestCode == MY_SCAN_REQUEST_CODE) {
			if ((data != null) && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
				CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
				EditText ccNumber = (EditText) getView().findViewById(R.id.ccNumber);
				// The scanned number becomes a new cardNumber array and is also shown in the
				// field.
				cardNumber = scanResult.cardNumber.toCharArray();
				ccNumber.setText(scanResult.cardNumber);

				// Expiry is filled only when card.io reports a valid one, since the scan intent
				// does not require it.
				if (scanResult.isExpiryValid()) {
					EditText expMonth = (EditText) getView().findViewById(R.id.expMonth);
					expMonth.setText(String.valueOf(scanResult.expiryMonth));

					EditText expYear = (EditText) getView().findViewById(R.id.expYear);
					expYear.setText(String.valueOf(scanResult.expiryYear));
				}

				// card.io's card type enum name is mapped to a spinner position by CardTypeLookup.
				String ccType = scanResult.getCardType().name();
				// Look the card type up by its name.
				int cardTypeIx = CardTypeLookup.indexOf(ccType);
				Spinner cardType = (Spinner) getView().findViewById(R.id.cardType);
				cardType.setSelection(cardTypeIx);
			} else {
				Toast.makeText(WSApplication.getInstance(), "Card not scanned!", Toast.LENGTH_SHORT).show();
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// A successful PIN check for a save runs ReauthSuccessRunnable on a Handler for this
			// thread, 100 ms later.
			if (requestCode == SAVE_CARD_REQUEST) {
				// Run the follow-up work after a short delay.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new ReauthSuccessRunnable(this), 100L);
			} else if (requestCode == CC_NUMBER_REENTRY_REQUEST) {
				// The re-entry activity returns the chars under "alreadyEntered", the same key
				// onDialogResult uses to send the current value.
				cardNumber = data.getCharArrayExtra("alreadyEntered");
				EditText ccNumber = (EditText) getView().findViewById(R.id.ccNumber);
				ccNumber.setText(String.valueOf(cardNumber));
	
				EditText expMonth = (EditText) getView().findViewById(R.id.expMonth);
				// Focus moves on to the month only when it is still empty.
				if (expMonth.getText().toString().length() == 0) {
					expMonth.requestFocus();
				}
			} else if (requestCode == CC_SEC_CODE_REQUEST) {
				securityCode = data.getCharArrayExtra("alreadyEntered");
				EditText secCode = (EditText) getView().findViewById(R.id.securityCode);
				secCode.setText(String.valueOf(securityCode));
				
				//Focus on the next element		
				EditText nextElement;
				//Small devices start focused on the email field, larger ones on the first name text field
				if(DeviceUtils.isSmallScreen(getActivity().getApplicationContext())){
					nextElement = (EditText)getView().findViewById(R.id.emailAddr);
				}
				else{
					nextElement = (EditText)getView().findViewById(R.id.firstName);
				}
				nextElement.requestFocus();
				
				showKeyboard();
			}

		} else if (resultCode == Activity.RESULT_CANCELED && requestCode == SAVE_CARD_REQUEST) {
			// The request was cancelled, wipe the card data.
			wipeArray(selectedCard.getNumber().getChars());
			wipeArray(selectedCard.getSecurityCode().getChars());
		}

	}
	
	/**
	 * Toggles the soft keyboard only when it is not already shown, because toggling would
	 * otherwise hide it.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				
		if(!DeviceUtils.isKeyboardShown(imm, getActivity().getApplicationContext())){
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);	
		}
	}

	/**
	 * Walks the tree recursively. Spinners are treated as leaves, so they get the read-only touch
	 * listener instead of being descended into. Buttons are disabled. Other leaves lose focus but
	 * stay clickable, so touches still reach ReadOnlyTouchListener.
	 */
	private void makeReadOnly(View root) {
		if (root instanceof ViewGroup && !(root instanceof Spinner)) {
			// Walk the children of every group except spinners.
			ViewGroup viewGroup = (ViewGroup) root;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				makeReadOnly(viewGroup.getChildAt(i));
			}
		} else if (!(root instanceof Button)) {
			// Disable editing of the fields if in read only mode
			root.setFocusable(false);
			root.setClickable(true);
			if (root instanceof EditText) {
				((EditText) root).setCursorVisible(false);
			}
			root.setOnTouchListener(new ReadOnlyTouchListener(this));
		} else {
			root.setEnabled(false);
		}
	}

	@SuppressLint("NewApi")
	protected void highlightField(View aView) {
		BrowserHost host = (BrowserHost) getActivity();

		InjectableWebViewClient client = host.getBrowser();
		if (client != null) {

			String value = "";

			// Clear the focused view if it exists
			if (focusedView != null) {
				if (Build.VERSION.SDK_INT >= 16) {
					focusedView.setBackground(savedBackground);
				} else {
					focusedView.setBackgroundDrawable(savedBackground);
				}
				focusedView.setSelected(false);
			}

			// Check to see what view is focused, get its data and set the field locations
			focusedView = aView;
			savedBackground = focusedView.getBackground();
			focusedView.setBackgroundResource(R.drawable.btn_default_focused);
			focusedView.setSelected(true);

			// Number and security code are read from the char arrays, other text fields from their
			// text, and the spinner from its adapter. Any other view sends an empty value. trim
			// also strips the zero chars left by wipeArray, so a wiped array gives "".
			if (aView instanceof EditText) {
				switch (aView.getId()) {
					case R.id.ccNumber:
						value = new String(cardNumber).trim();
						break;
	
					case R.id.securityCode:
						value = new String(securityCode).trim();
						break;
	
					default:
						value = ((EditText) aView).getText().toString();
						break;
				}
			} else if (aView instanceof Spinner) {
				Spinner spinner = (Spinner) aView;
				CardTypeAdapter adapter = (CardTypeAdapter) spinner.getAdapter();
				value = adapter.getValue(spinner.getSelectedItemPosition());
			}

			// Each highlight stamps the card's last-used time and writes the card back through the
			// store.
			selectedCard.setTimeLastUsed(System.currentTimeMillis());
			CreditCardStore.getInstance().updateCard(selectedCard, PinSecurityManager.getInstance().getSessionData());

			// Escape the value so it stays inside the JavaScript string literal
			String escapedValue = value != null ? value.replace("\\", "\\\\").replace("\"", "\\\"") : null;

			// The focus listeners are injected into the page each time, just before the value is
			// set.
			client.getInjector().injectScript("javascript:addOnFocusListeners()");
			client.getInjector().injectScript("javascript:" + String.format("setCCVal(\"%s\")", escapedValue));
		}
	}

	@Override
	public void onClick(View clickedButton) {
		switch (clickedButton.getId()) {
			case R.id.cancel:
				closeForm();
				break;
			case R.id.add:
				Spinner type = (Spinner) getView().findViewById(R.id.cardType);
				// The spinner items are Strings, and the placeholder entry is compared against
				// later.
				String cardType = (String) type.getSelectedItem();

				EditText month = (EditText) getView().findViewById(R.id.expMonth);
				String expMonth = month.getText().toString();

				EditText year = (EditText) getView().findViewById(R.id.expYear);
				String expYear = year.getText().toString();

				EditText name = (EditText) getView().findViewById(R.id.description);
				String cardName = name.getText().toString();

				EditText cardHolder = (EditText) getView().findViewById(R.id.name);
				String holder = cardHolder.getText().toString();
				
				//No CC number is considered to be an invalid CC number
				boolean hasCCNumber = countDigits(cardNumber) > 0;
				//The cardholder name needs to have at least one character not a space
				boolean hasCCName = holder.replace(" ", "").length() > 0;
				//Check to see if the CC number, CVV and expiration date are valid
				boolean validCCNumber = isValidCardNumber(cardNumber, cardType);
				// The two fields are joined for isValidExpiry, for example "7/2030". An empty
				// field fails the check there.
				boolean validCCExpiry = isValidExpiry(expMonth + "/" + expYear);
				boolean validCCSecurityCode = hasSecurityCode();
				//A card name is required and cannot consist of spaces only
				boolean validCCName = cardName.replace(" ", "").length() > 0;
				//Full name is required, so it has to contain at least one space for
				//the first and last name
				boolean fullCCName = hasSpace(holder);

				// Only the first failure is reported, in this order: number, holder, expiry,
				// security code, description, full name. A missing number also fails
				// validCCNumber, so it is caught inside the first branch.
				if (!hasCCNumber || !validCCNumber || !hasCCName || !validCCExpiry || !validCCSecurityCode || !validCCName || !fullCCName) {
					
					// The alert's string id also serves as its dialog id, so onDialogResult can
					// send the user to the field that failed.
					int alertStringId = -1;
					if(!validCCNumber){
						if(!hasCCNumber){
							alertStringId = R.string.invalid_cc_number_missing;
						}
						else if(cardType.equals(getResources().getString(R.string.selectCardType))){
							alertStringId =  R.string.invalid_cc_type;					
						}
						else{
							alertStringId = R.string.invalid_cc_number;
						}
						
					}
					else if(!hasCCName){
						alertStringId = R.string.invalid_cc_name;
					}
					else if(!validCCExpiry){
						alertStringId = R.string.invalid_cc_expiration;
					}
					else if(!validCCSecurityCode){
						alertStringId = R.string.invalid_cc_seccode;
					}
					else if(!validCCName){
						alertStringId = R.string.invalid_cc_description;
					}
					else if(!fullCCName){
						alertStringId = R.string.invalid_cc_name_not_full;
					}
					// An id of -1 means no message was chosen, and no alert is shown.
					if(alertStringId > 0){
						DialogHelper.showAlert(getSherlockActivity(), getString(R.string.error_generic_title), getString(alertStringId),
								R.string.ok, 0, 0, 0, false, alertStringId);
					}
					return;
				}

				/*
				 * Fetch the rest of the editable fields into strings as well
				 */
				EditText email = (EditText) getView().findViewById(R.id.emailAddr);
				String strEmailAddr = email.getText().toString();

				EditText phone = (EditText) getView().findViewById(R.id.phoneNum);
				String strPhoneNum = phone.getText().toString();

				EditText firstName = (EditText) getView().findViewById(R.id.firstName);
				String strFirstName = firstName.getText().toString();

				EditText lastName = (EditText) getView().findViewById(R.id.lastName);
				String strLastName = lastName.getText().toString();

				EditText streetAddress = (EditText) getView().findViewById(R.id.streetAddress);
				String strStreetAddress = streetAddress.getText().toString();

				// Both middle-initial values are always saved as empty strings.
				String strMiddleInitial = "";

				EditText city = (EditText) getView().findViewById(R.id.city);
				String strCity = city.getText().toString();

				EditText state = (EditText) getView().findViewById(R.id.state);
				String strState = state.getText().toString();

				EditText zip = (EditText) getView().findViewById(R.id.zip);
				String strZip = zip.getText().toString();

				CheckBox sameAddress = (CheckBox) getView().findViewById(R.id.sameAddressCheck);
				boolean isSameAddress = sameAddress.isChecked();

				EditText shippingFirstName = (EditText) getView().findViewById(R.id.shippingFirstName);
				String shippingStrFirstName = shippingFirstName.getText().toString();

				EditText shippingLastName = (EditText) getView().findViewById(R.id.shippingLastName);
				String shippingStrLastName = shippingLastName.getText().toString();

				EditText shippingStreetAddress = (EditText) getView().findViewById(R.id.shippingStreetAddress);
				String shippingStrStreetAddress = shippingStreetAddress.getText().toString();

				String shippingStrMiddleInitial = "";

				EditText shippingCity = (EditText) getView().findViewById(R.id.shippingCity);
				String shippingStrCity = shippingCity.getText().toString();

				EditText shippingState = (EditText) getView().findViewById(R.id.shippingState);
				String shippingStrState = shippingState.getText().toString();

				EditText shippingZip = (EditText) getView().findViewById(R.id.shippingZip);
				String shippingStrZip = shippingZip.getText().toString();

				// Both arrays are non-null here because the checks above passed. The card gets its
				// own copies, so wiping it after saving leaves the form's arrays intact.
				char[] ccNum = new char[cardNumber.length];
				char[] cardSecurityCode = new char[securityCode.length];

				System.arraycopy(cardNumber, 0, ccNum, 0, cardNumber.length);
				System.arraycopy(securityCode, 0, cardSecurityCode, 0, securityCode.length);
				selectedCard = new CreditCard2(cardName, cardType, holder, ccNum, cardSecurityCode, expMonth, expYear, strEmailAddr,
						strPhoneNum, strFirstName, strLastName, strStreetAddress, strMiddleInitial, strCity, strState, strZip, isSameAddress,
						shippingStrFirstName, shippingStrLastName, shippingStrStreetAddress, shippingStrMiddleInitial, shippingStrCity,
						shippingStrState, shippingStrZip);

				// depending on the setting, saving a CC may require a pin.
				boolean canSaveNow = PinSecurityManager.getInstance().checkPinForFragment(this, SAVE_CARD_REQUEST);
				// When the PIN check does not allow saving right away, the outcome arrives in
				// onActivityResult as SAVE_CARD_REQUEST.
				if (canSaveNow) {
					saveCard(selectedCard);
				}

				break;
		}
	}

	/**
	 * Trims before searching, so "John " fails and "John Smith" passes.
	 */
	private boolean hasSpace(String aValueToCheck) {
		String spaceChar = " ";
		return aValueToCheck.trim().contains(spaceChar);
	}

	/**
	 * A null array, or one with only zero chars, counts as no security code.
	 */
	private boolean hasSecurityCode() {
		boolean ret = false;
		if (securityCode != null && countDigits(securityCode) > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * In edit mode the card takes the original key so the store replaces that card. A result of 0
	 * closes the form, tracks additions only, and zeroes the card's copied secret chars. Any other
	 * result goes to showSaveError.
	 */
	void saveCard(CreditCard2 aCard) {

		int result = 0;
		if (isEditing) {
			aCard.setKey(this.selectedCardKey);
			result = CreditCardStore.getInstance().updateCard(aCard, PinSecurityManager.getInstance().getSessionData());
		} else {
			result = CreditCardStore.getInstance().addCard(aCard, PinSecurityManager.getInstance().getSessionData());

		}
		// 0 means the card was stored
		if (result == 0) {
			closeForm();

			if (!isEditing) {
				TrackingManager.getInstance().trackCreditCardAdd(aCard.getType());
			}

			wipeArray(aCard.getNumber().getChars());
			wipeArray(aCard.getSecurityCode().getChars());
		} else {
			showSaveError(result, aCard);
		}
	}

	/**
	 * Code 1 keeps the card as pendingCard and shows an alert whose id leads on to the rename
	 * dialog. Codes 2 and 3 show a plain alert. Any other code shows nothing.
	 */
	private void showSaveError(int result, CreditCard2 card) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.error_generic_title);
		switch (result) {
			case 1: // duplicate alias
				this.pendingCard = card;
				
				String message = card.getAlias() + " ";
				message += getResources().getString(R.string.name_duplicate);
				
				DialogHelper.showAlert(getSherlockActivity(), getString(R.string.error_generic_title), message,
						R.string.ok, 0, 0, 0, false, DIALOG_DUP_ALIAS_PROMPT);
				return;
			case 2: // duplicate card data
				builder.setMessage(R.string.cc_data_duplicate);
				break;
			case 3: // invalid security key
				builder.setMessage(R.string.invalid_sec_key);
				break;
			default:
				return;
		}
	
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	/**
	 * The rename dialog returns the new alias under "new_name" with id DUP_ALIAS_DLG, and
	 * onDialogResult handles it.
	 */
	protected void showDuplicatePrompt(CreditCard2 aCard) {
		this.pendingCard = aCard;
		RenameCardDialog dialog = new RenameCardDialog();
		dialog.setCard(aCard);
		Bundle args = new Bundle();
		args.putInt("dialogId", DUP_ALIAS_DLG);
		dialog.setArguments(args);
		dialog.showDialog(getSherlockActivity().getSupportFragmentManager(), DUP_ALIAS_DLG);
	}

	/**
	 * Hides the keyboard using the window token of the description view, when the activity has
	 * one. Browser mode then pops this child from its parent fragment; otherwise the host activity
	 * finishes.
	 */
	private void closeForm() {
		View dummy = getActivity().findViewById(R.id.description);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && dummy != null) {
			imm.hideSoftInputFromWindow(dummy.getWindowToken(), 0);
		}

		if (isBrowserMode) {
			((BaseTrackedFragment) getParentFragment()).popChildFragment();
		} else {
			getActivity().finish();
		}

	}

	/**
	 * Checks to see if a card number is valid. This method will check the Luhn
	 * formula as well as specific details about how the specified card type is
	 * formatted.
	 * @param aCardNumber - The CC number to validate
	 * @param aCardType - The selected card type
	 * @return true if the number matches the card type and passes the Luhn check
	 */
	private boolean isValidCardNumber(char[] aCardNumber, String aCardType) {
		boolean ret = false;

		if (aCardNumber != null) {
			int cardLength = countDigits(aCardNumber);
			final short MIN_CC_LEN = 12;
			if (cardLength >= MIN_CC_LEN) {
				int digit1 = aCardNumber[0] - '0';
				int digit2 = aCardNumber[1] - '0';
				int digit3 = aCardNumber[2] - '0';
				int digit4 = aCardNumber[3] - '0';

				boolean isValidCardType = false;

				if (aCardType.equalsIgnoreCase("Visa")) {
					if (((cardLength == 16) || (cardLength == 13)) && (digit1 == 4)) {
						// Visa card, prefix 4. Can be 16 or 13 digits long.
						isValidCardType = true;
					}
				} else if (aCardType.equalsIgnoreCase("MasterCard")) {
					// MC, prefix 51-55, 16 digits total
					if (cardLength == 16 && digit1 == 5 && digit2 != 0 && digit2 <= 5) {
						// digit2 from 1 to 5 covers prefixes 51 through 55.
						isValidCardType = true;
					}
				} else if (aCardType.equalsIgnoreCase("American Express")) {
					// AE: prefix 34 or 37, 15 digits total.
					if ((cardLength == 15) && (digit1 == 3) && ((digit2 == 4) || (digit2 == 7))) {
						isValidCardType = true;
					}
				} else if (aCardType.equalsIgnoreCase("Discover Card")) {
					// Disc: prefix 6011, 16 digits total
					if (cardLength == 16 && (digit1 == 6) && (digit2 == 0) && (digit3 == 1) && (digit4 == 1)) {
						isValidCardType = true;
					}
				} else if (aCardType.equalsIgnoreCase("Diners Club")) {
					// DC: prefix 30[0-5], 36 or 38, 14 digits total
					if ((cardLength == 14) && (digit1 == 3) && ((digit2 == 0) || (digit2 == 6) || (digit2 == 8))
							&& ((digit2 != 0) || (digit3 <= 5))) {
						isValidCardType = true;
					}
				} else if (aCardType.equalsIgnoreCase("JCB")) {
					// JCB: prefix 2131, 1800 or 35, 15 or 16 digits total
					if ((cardLength == 16) || (cardLength == 15)) {
						// Accepts 2131, 1800 or 35 prefixes at 15 or 16 digits.
						if (((digit1 == 2) && (digit2 == 1) && (digit3 == 3) && (digit4 == 1))
								|| ((digit1 == 1) && (digit2 == 8) && (digit3 == 0) && (digit4 == 0))) {

							isValidCardType = true;
						} else if ((digit1 == 3) && (digit2 == 5)) {
							isValidCardType = true;
						}

					}
				}
				// Any other type is treated as invalid.
				
				// Only bother if the logic of the card types have been
				// satisfied.
				if (isValidCardType) {
					// Execute the Luhn check.
					int sum = 0;
					// Walks from the rightmost counted digit: i is the offset from the right, and
					// odd offsets are doubled. For 4111111111111111, the seven doubled 1s give 14,
					// the doubled leading 4 gives 8, and the eight undoubled 1s give 8, for a
					// total of 30.
					int digitPos = countDigits(aCardNumber) - 1;

					for (int i = 0; i < countDigits(aCardNumber); i++) {

						int digit = aCardNumber[digitPos - i] - '0';

						// Every second digit from the right is doubled
						if ((i % 2) == 1) {
							digit *= 2;
						}

						// Break the number into its component digits if the
						// double operation put it over 9.
						String digitStr = String.format(Locale.US, "%d", digit);
						if (digitStr.length() > 1) {
							sum += digitStr.charAt(0) - '0';
							sum += digitStr.charAt(1) - '0';
						} else {
							sum += digit;
						}
					}

					// Sum is a multiple of 10 if valid.
					if (sum % 10 == 0) {
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	// Counts the characters that have not been wiped
	private int countDigits(char[] aString) {
		int ret = 0;

		if (aString != null) {
			for (char digit : aString) {
				if (digit != 0) {
					ret = ret + 1;
				}
			}
		}

		return ret;
	}

	/**
	 * Tests whether the expiration date of the card is still valid
	 * 
	 * @param aExpDate The date string to test, as month/year
	 * @return true if the date is not in the past
	 */
	private boolean isValidExpiry(String aExpDate) {
		boolean ret = false;

		// split drops trailing empty parts, so "7/" gives one part and fails, while "/2030" gives
		// an empty month and fails too.
		String[] dateParts = aExpDate.split("/");

		// As long as the month is at least this month and the year string is
		// valid, consider it valid.
		if (dateParts != null && dateParts.length >= 2 && !TextUtils.isEmpty(dateParts[0]) && !TextUtils.isEmpty(dateParts[1])) {

			int month = Integer.parseInt(dateParts[0]);
			int year = Integer.parseInt(dateParts[1]);

			// Compare year and month separately.
			Calendar now = Calendar.getInstance();

			if (year >= now.get(Calendar.YEAR)) {

				if (year > now.get(Calendar.YEAR)) {
					ret = true;
				} else if ((year == now.get(Calendar.YEAR)) && (month < (now.get(Calendar.MONTH) + 1))) {
					// return false by default
				}

				// If the year and month are the same, then we have to make
				// sure that the month is at least the current month
				else if ((year == now.get(Calendar.YEAR)) && (month >= (now.get(Calendar.MONTH) + 1))) {
					ret = true;
				}

			}

		}

		return ret;
	}

	@Override
	public void onDialogPositive(int aDialogId, Bundle aExtras) {

	}

	@Override
	public void onDialogResult(int aDialogId, Bundle aExtras) {

		switch (aDialogId) {
			case R.string.invalid_cc_number:
				if (getView() != null) {
					Intent ccNumberReEntry = new Intent(getActivity().getApplicationContext(), CreditCardNumberEntryActivity.class);
					ccNumberReEntry.putExtra("requestCode", CC_NUMBER_REENTRY_REQUEST);
					// Sends the current chars and the selected type so the entry activity can
					// prefill the number and check its length; the result returns as
					// CC_NUMBER_REENTRY_REQUEST.
					ccNumberReEntry.putExtra("alreadyEntered", cardNumber);
					
					//Add the credit card type so it can be checked for field length
					Spinner cardTypeSpinner = (Spinner) getView().findViewById(R.id.cardType);
					String selectedCardType = (String)cardTypeSpinner.getSelectedItem();
					ccNumberReEntry.putExtra("creditCardType", selectedCardType);
					
					startActivityForResult(ccNumberReEntry, CC_NUMBER_REENTRY_REQUEST);
				}
				break;

			case R.string.invalid_cc_name:
			case R.string.invalid_cc_name_not_full:
				if (getView() != null) {
					EditText ccHolder = (EditText) getView().findViewById(R.id.name);
					ccHolder.requestFocus();
					showKeyboard();
				}
				break;

			case R.string.invalid_cc_description:
				if (getView() != null) {
					EditText ccDesc = (EditText) getView().findViewById(R.id.description);
					ccDesc.requestFocus();
					showKeyboard();
				}
				break;

			case R.string.invalid_cc_seccode:
				if (getView() != null) {
					Intent ccSecCodeReEntry = new Intent(getActivity().getApplicationContext(), CreditCardNumberEntryActivity.class);
					// The same entry activity is reused for the security code, and its result
					// returns as CC_SEC_CODE_REQUEST.
					ccSecCodeReEntry.putExtra("requestCode", CC_SEC_CODE_REQUEST);
					ccSecCodeReEntry.putExtra("alreadyEntered", securityCode);
					startActivityForResult(ccSecCodeReEntry, CC_SEC_CODE_REQUEST);
				}
				break;

			case R.string.invalid_cc_expiration:
				if (getView() != null) {
					showExpiryPicker();
				}
				break;
			case R.string.invalid_cc_type:
				if (getView() != null) {
					Spinner cardTypeSpinner = (Spinner) getView().findViewById(R.id.cardType);
					cardTypeSpinner.performClick();
				}
				break;
			case R.string.invalid_cc_number_missing:
				if (getView() != null) {
					View ccNumber = getView().findViewById(R.id.ccNumber);
					ccNumber.requestFocus();
				}
				break;
			case DIALOG_DUP_ALIAS_PROMPT:
				// Dismissing the duplicate-alias alert opens the rename dialog for the card kept
				// in pendingCard.
				showDuplicatePrompt(pendingCard);
				break;
	
			case DUP_ALIAS_DLG:
				// The new alias is applied and the save is tried again; another duplicate goes
				// back through showSaveError and repeats the loop.
				String newName = aExtras.getString("new_name");
				pendingCard.setAlias(newName);
				saveCard(pendingCard);
				break;
	
			default:
				break;
		}

	}

	@Override
	public void onDialogNegative(int aDialogId, Bundle aExtras) {

	}

	@Override
	public void onDialogCancel(int aDialogId, Bundle aExtras) {

	}

}
