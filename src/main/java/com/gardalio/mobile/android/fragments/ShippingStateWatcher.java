/*
 * Mirrors a watched text field into the shippingState field of CreditCardDetailsFragment. On each
 * change the whole current text is copied over, looking the field up in rootView every time; the
 * before and after callbacks do nothing.
 */
package com.gardalio.mobile.android.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.gardalio.mobile.android.R;

class ShippingStateWatcher implements TextWatcher {
    final CreditCardDetailsFragment shippingForm;

    ShippingStateWatcher(CreditCardDetailsFragment addressFormFragment) {
        this.shippingForm = addressFormFragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ((EditText) shippingForm.rootView.findViewById(R.id.shippingState)).setText(s);
    }
}
