package com.gardalio.mobile.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.ValueChangeListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * An up/down spinner of the expiry picker: an "Up" button, the value, a "Down" button. The layout's
 * pickerType gives the range: "month" holds 0 to 11 (shown 01 to 12, stepping round), "year" holds
 * the current year and the next twenty. Every change, setValue included, tells the listener the new
 * value as decimal text.
 */
public class PickerView extends LinearLayout implements View.OnClickListener {

	private static final int TYPE_MONTH = 0;
	private static final int YEARS_AHEAD = 20;

	private final boolean isMonth;
	private final int minValue;
	private final int maxValue;
	private int value;
	private ValueChangeListener listener;
	private final Button upArrow;
	private final Button downArrow;
	private final TextView valueText;

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int type = TYPE_MONTH;
		if (attrs != null) {
			TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PickerView);
			type = attributes.getInt(R.styleable.PickerView_pickerType, TYPE_MONTH);
			attributes.recycle();
		}
		isMonth = type == TYPE_MONTH;
		int year = Calendar.getInstance().get(Calendar.YEAR);
		minValue = isMonth ? 0 : year;
		maxValue = isMonth ? 11 : year + YEARS_AHEAD;
		value = minValue;

		upArrow = new Button(context);
		upArrow.setText(R.string.picker_up);
		upArrow.setOnClickListener(this);
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		valueText.setTextSize(24);
		downArrow = new Button(context);
		downArrow.setText(R.string.picker_down);
		downArrow.setOnClickListener(this);
		addView(upArrow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(valueText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(downArrow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		showValue();
	}

	public void setListener(ValueChangeListener listener) {
		this.listener = listener;
	}

	/** Sets the value; a year before the range (an expired card) is shown as it is. */
	public void setValue(int newValue) {
		value = isMonth ? Math.max(minValue, Math.min(maxValue, newValue)) : Math.min(maxValue, newValue);
		changed();
	}

	public int getValue() {
		return value;
	}

	public void setArrowEnabled(ArrowDirection direction, boolean enabled) {
		(direction == ArrowDirection.UP ? upArrow : downArrow).setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		if (v == upArrow) {
			value = value < maxValue ? value + 1 : (isMonth ? minValue : maxValue);
		} else {
			value = value > minValue ? value - 1 : (isMonth ? maxValue : minValue);
		}
		changed();
	}

	private void changed() {
		showValue();
		if (listener != null) {
			listener.onValueChanged(String.valueOf(value));
		}
	}

	private void showValue() {
		valueText.setText(isMonth ? String.format(Locale.US, "%02d", value + 1) : String.valueOf(value));
	}
}
