/*
 * Mirrors a watched text field into the shippingZip field of CreditCardDetailsFragment. On each
 * change the whole current text is copied over, looking the field up in rootView every time; the
 * before and after callbacks do nothing.
 */
package com.gardalio.mobile.android.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.gardalio.mobile.android.R;

class ShippingZipWatcher implements TextWatcher {
    final CreditCardDetailsFragment form;

    ShippingZipWatcher(CreditCardDetailsFragment formFragment) {
        this.form = formFragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ((EditText) form.rootView.findViewById(R.id.shippingZip)).setText(s);
    }
}
