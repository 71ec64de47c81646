/*
 * Lists the saved cards for fastpay and, once one is tapped, fills the browser page's form with
 * that card and pushes a details view. A tap first goes through a PIN check with request code 42.
 * If the check returns true, the form is filled and the chooser opened at once. Otherwise
 * onActivityResult repeats those two steps through AutofillRunnable after a 50 ms delay.
 * selectedCard is the state shared by these steps and must be set before autofillForm or
 * openChooser run. The add button opens a card editor activity, picked for tablet or phone.
 */
package com.gardalio.mobile.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.activity.CreditCardDetailActivity;
import com.gardalio.mobile.android.adapters.CardTypeAdapter;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.interfaces.BrowserHost;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.tablet.activity.CreditCardDetailTabletActivity;
import com.gardalio.mobile.android.tablet.fragments.FastpayCardFragment;
import com.gardalio.ui.view.ValidationException;
import com.gardalio.ui.view.WSSWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must live as a child fragment: the click, chooser and PIN paths all cast getParentFragment() to
 * BaseTrackedFragment or BrowserFragment.
 */
public class FastpayCardListFragment extends BaseTrackedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {


    public static final FastpayCardListFragment newInstance() {
        return new FastpayCardListFragment();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Fastpay List";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fastpay_card_list, null);

        ListView listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(new CardTypeAdapter(getActivity().getApplicationContext(), R.layout.fastpay_card_list_item));
        // The empty view takes the list's place while the adapter has no cards.
        listView.setEmptyView(v.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        // set up the right click listener on the action bar
        ImageView rightButton = (ImageView) v.findViewById(R.id.rightIcon);
        // The right icon and the add button both route to onClick, which tells them apart by view
        // id.
        rightButton.setOnClickListener(this);

        // set up border if it's a tablet
        if (DeviceUtils.isTablet(getActivity().getApplicationContext())) {
            v.findViewById(R.id.border).setVisibility(View.VISIBLE);
        }

        // set up the add onclick listener
        ((Button)v.findViewById(R.id.addCard)).setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView listView = (ListView)getView().findViewById(R.id.list);
        // A fresh adapter replaces the one from onCreateView on every resume, so the list is
        // rebuilt after returning from another screen, such as the add-card activity.
        listView.setAdapter(new CardTypeAdapter(getActivity().getApplicationContext(), R.layout.fastpay_card_list_item));

        // set the subtitle to override the action bar title if it exists
        TextView subTitle = (TextView) getView().findViewById(R.id.subtitle);
        // A count of 0 gets the alert subtitle; one card or more gets the header subtitle.
        if (listView.getAdapter().getCount() <= 0) {
            subTitle.setText(R.string.fastpay_alert_subtitle);
        }
        else {
            subTitle.setText(R.string.fastpay_header_subtitle);
        }
    }

    /**
     * Set in onItemClick and read later by onActivityResult, AutofillRunnable and openChooser, so
     * it must outlive the round trip through the PIN screen.
     */
    CreditCard2 selectedCard;

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        CardTypeAdapter adapter = (CardTypeAdapter)parent.getAdapter();
        // When getCard gives null for the position, the tap does nothing.
        selectedCard = adapter.getCard(position);

        if (selectedCard != null)
        {
            // show pin before doing things with the card, so do some nesting logic
            Fragment target = getParentFragment(); // the target must be the fragment who's activity result will be called.
            // On a tablet the grandparent is used when there is one.
            if (DeviceUtils.isTablet(getSherlockActivity())) {
                target = getParentFragment().getParentFragment();

                // fall back to the direct parent when there is no grandparent
                if (target == null) {
                    target = getParentFragment();
                }
            }
            // Request code 42 must match the case in onActivityResult. When the check returns
            // false, nothing more happens here and the flow continues in onActivityResult.
            if (PinSecurityManager.getInstance().checkPinForFragment(target, 42)) {
                autofillForm(selectedCard);
                openChooser();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK continues; any other result leaves selectedCard set but unused.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 42:
                    // AutofillRunnable reads selectedCard when it runs, not when it is posted, so
                    // the field must still hold the card after the delay.
                    if (selectedCard != null)
                    {
                        // we are returning from the PIN screen, do a small amount of delay, so that
                        // the interface can focus
                        new Handler().postDelayed(new AutofillRunnable(this), 50L);
                    }
                    break;
            }
        }
    }

    /**
     * Requires selectedCard to be non-null, because its key is handed to the new fragment. On a
     * tablet the parent pushes FastpayCardFragment; on a phone it pushes the chooser. Each gets
     * its own tag.
     */
    final void openChooser() {
        BaseTrackedFragment parent = (BaseTrackedFragment) getParentFragment();

        BaseTrackedFragment fragment;
        String tag;
        if (DeviceUtils.isTablet(getActivity().getApplicationContext())) {
            fragment = FastpayCardFragment.newInstance(selectedCard.getKey());
            tag = "FastpayCardDataTag";
        }
        else {
            // open the non-tablet version of the drill in
            fragment = FastpayChooserFragment.newInstance(selectedCard.getKey());
            tag = "FastpayChooserTag";
        }
        // The parent must be a BaseTrackedFragment. This list is the fragment it replaces.
        parent.replaceChildFragment(this, fragment, tag);
    }

    /**
     * Does nothing when the host has no web view. The host activity must implement BrowserHost and
     * its web view must be a WSSWebView, or the casts throw.
     */
    void autofillForm(CreditCard2 card) {
        BrowserHost browser = (BrowserHost) getActivity();
        WSSWebView webView = (WSSWebView) browser.getWebView();

        if (webView != null) {
            // build the autofill data
            List<Map> json = buildAutofillData(card);
            // fillFields takes the four maps in the order buildAutofillData adds them: contact,
            // card, billing, shipping. A ValidationException is only logged, so in onItemClick and
            // AutofillRunnable the chooser still opens afterwards.
            try {
                // send the autofill data to the javascript functions
                webView.fillFields(json.get(0), json.get(1), json.get(2), json.get(3));
            } catch (ValidationException e) {
                Logger.error("Autofill error ", e);
            }
        }
    }

    /**
     * Builds four maps keyed by form field names, appended in the order autofillForm unpacks them.
     * The card is decrypted with the PIN session data before any field is read and encrypted again
     * before returning. Expiry month and year must be numeric strings, for example "07" becomes 7;
     * any other string makes Integer.parseInt throw NumberFormatException.
     */
    private List<Map> buildAutofillData(CreditCard2 card) {

        List<Map> list = new ArrayList<Map>();

        // avoid lots of calls to decrypt the card
        card.decrypt(PinSecurityManager.getInstance().getSessionData());

        // build the contact map
        Map contact= new HashMap();
        contact.put("email", card.getMiddleInitial());
        contact.put("phone", card.getSuffix());
        list.add(contact);

        // build the card info
        Map creditCard = new HashMap();
        // The number and security code values are wrapped in Strings and trimmed so surrounding
        // whitespace never reaches the form.
        creditCard.put("cardNumber", new String(card.getNumber().getValue()).trim());
        creditCard.put("ccv", new String(card.getSecurityCode().getValue()).trim());
        creditCard.put("nameOnCard", card.getHolder());
        creditCard.put("cardType", card.getType());
        creditCard.put("expireMonth", Integer.parseInt(card.getExpiryMonth()));
        creditCard.put("expireYear", Integer.parseInt(card.getExpiryYear()));
        list.add(creditCard);

        // build the billing address
        Map billing = new HashMap();
        billing.put("firstName", card.getBankName());
        billing.put("lastName", card.getBillingCode());
        billing.put("street", card.getCountry());
        billing.put("city", card.getPhone());
        billing.put("state", card.getEmail());
        billing.put("zip", card.getNotes());
        list.add(billing);

        // build the shipping address
        Map shipping = new HashMap();
        // Shipping reuses the billing first and last name; only the four address fields differ.
        shipping.put("firstName", card.getBankName());
        shipping.put("lastName", card.getBillingCode());
        shipping.put("street", card.getAddress());
        shipping.put("city", card.getCity());
        shipping.put("state", card.getState());
        shipping.put("zip", card.getZip());
        list.add(shipping);

        // re-encrypt the card
        card.encrypt(PinSecurityManager.getInstance().getSessionData());

        return list;
    }

    @Override
    public void onClick(View v) {
        // Ids other than the right icon and the add button are ignored.
        switch (v.getId())
        {
            case R.id.rightIcon:
                // The parent must be a BrowserFragment, since closeFastpay is called on it.
                BrowserFragment parent = (BrowserFragment) getParentFragment();
                parent.closeFastpay();
                break;
            case R.id.addCard:
                Class<?> cls = null;
                // Phones get CreditCardDetailActivity and tablets CreditCardDetailTabletActivity.
                // The activity is started without asking for a result, so the list is only
                // refreshed by onResume.
                if (!DeviceUtils.isTablet(getActivity().getApplicationContext()))
                    cls = CreditCardDetailActivity.class;
                else
                    cls = CreditCardDetailTabletActivity.class;

                Intent intent = new Intent(getActivity().getApplicationContext(), cls);
                startActivity(intent);
                break;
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
