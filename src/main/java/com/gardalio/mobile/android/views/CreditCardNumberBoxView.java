package com.gardalio.mobile.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.PinLengthListener;

/**
 * The number box of the card keypad screen: the digits entered so far in groups (4-6-5 for American
 * Express, else fours) and '_' for each empty slot up to the maximum length. It keeps its own copy
 * of the digits and tells its listener the digit count after every change.
 */
public class CreditCardNumberBoxView extends TextView {

	private char[] shown = new char[16];
	private int count = 0;
	private boolean isAmex = false;
	private PinLengthListener listener;

	public CreditCardNumberBoxView(Context context) {
		this(context, null);
	}

	public CreditCardNumberBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTypeface(Typeface.MONOSPACE);
		setSingleLine(true);
		refresh();
	}

	public void setListener(PinLengthListener listener) {
		this.listener = listener;
	}

	/** The brand decides the grouping; null or an unknown brand groups in fours. */
	public void setCardType(String cardType) {
		isAmex = cardType != null && cardType.equalsIgnoreCase(getContext().getString(R.string.american_express));
		refresh();
	}

	/** Keeps the digits that fit. */
	public void setMaxLength(int maxLength) {
		char[] longer = new char[maxLength];
		System.arraycopy(shown, 0, longer, 0, Math.min(count, maxLength));
		shown = longer;
		count = Math.min(count, maxLength);
		changed();
	}

	/** Shows the non-'\0' chars of these digits, in order. */
	public void setChars(char[] digits) {
		clear();
		if (digits != null) {
			for (char c : digits) {
				if (c != 0 && count < shown.length) {
					shown[count++] = c;
				}
			}
		}
		changed();
	}

	/** Adds a digit; on a full box the digit is dropped. */
	public void addDigit(char digit) {
		if (count < shown.length) {
			shown[count++] = digit;
		}
		changed();
	}

	public void removeDigit() {
		if (count > 0) {
			shown[--count] = 0;
		}
		changed();
	}

	public void clearDisplay() {
		clear();
		changed();
	}

	/** Shows the box afresh; the digits stay. */
	public void reset() {
		refresh();
	}

	private void clear() {
		for (int i = 0; i < shown.length; i++) {
			shown[i] = 0;
		}
		count = 0;
	}

	private void changed() {
		refresh();
		if (listener != null) {
			listener.onLengthChanged(count);
		}
	}

	private void refresh() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shown.length; i++) {
			if (i > 0 && (isAmex ? (i == 4 || i == 10 || i == 15) : i % 4 == 0)) {
				text.append(' ');
			}
			text.append(i < count ? shown[i] : '_');
		}
		setText(text);
	}
}
