package com.gardalio.mobile.android.fragments;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps the expiry month and year fields to digits, at most four of them (a full year); one
 * instance serves both fields.
 */
class DateBoundInputFilter implements InputFilter {

	private static final int MAX_DIGITS = 4;

	private final CreditCardDetailsFragment fragment;

	DateBoundInputFilter(CreditCardDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder digits = new StringBuilder();
		for (int i = start; i < end; i++) {
			if (Character.isDigit(source.charAt(i))) {
				digits.append(source.charAt(i));
			}
		}
		int room = MAX_DIGITS - (dest.length() - (dend - dstart));
		if (digits.length() > room) {
			digits.setLength(Math.max(0, room));
		}
		// null keeps the source as it is
		return digits.length() == end - start ? null : digits.toString();
	}
}
