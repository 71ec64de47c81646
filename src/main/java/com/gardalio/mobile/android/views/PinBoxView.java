package com.gardalio.mobile.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.gardalio.mobile.android.interfaces.PinLengthListener;

/**
 * The PIN box of the PIN screens: one dot per entered digit (at most eight). It keeps only the
 * number of digits, never the digits, and tells its length listener the count after every change.
 */
public class PinBoxView extends View {

	private static final int MAX_DIGITS = 8;

	private int count = 0;
	private boolean error = false;
	private PinLengthListener lengthListener;
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF frame = new RectF();

	public PinBoxView(Context context) {
		this(context, null);
	}

	public PinBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		dotPaint.setStyle(Paint.Style.FILL);
	}

	public void setListener(PinLengthListener listener) {
		this.lengthListener = listener;
	}

	public void setLengthListener(PinLengthListener listener) {
		setListener(listener);
	}

	/** Shows one more dot; a ninth digit is dropped like the PIN arrays drop it. */
	public void addDigit(char digit) {
		if (count < MAX_DIGITS) {
			count++;
		}
		changed();
	}

	public void removeDigit() {
		if (count > 0) {
			count--;
		}
		changed();
	}

	public void deleteDigit() {
		removeDigit();
	}

	public void clearDisplay() {
		count = 0;
		changed();
	}

	public void clearDigits() {
		clearDisplay();
	}

	/** Shows the box as holding a wrong PIN until the next reset. */
	public void setError(boolean error) {
		this.error = error;
		invalidate();
	}

	/** Clears the error look; the digits stay. */
	public void reset() {
		setError(false);
	}

	/** Restores the number of dots, e.g. after the layout was rebuilt. */
	public void setChars(int chars) {
		count = Math.max(0, Math.min(MAX_DIGITS, chars));
		changed();
	}

	/** A short fade-in of the box, played as digits arrive. */
	public void animateInput() {
		setAlpha(0.6f);
		animate().alpha(1f).setDuration(150);
	}

	private void changed() {
		invalidate();
		if (lengthListener != null) {
			lengthListener.onLengthChanged(count);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = resolveSize((int) (MAX_DIGITS * 28 * density), widthMeasureSpec);
		int height = resolveSize((int) (44 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = framePaint.getStrokeWidth() / 2;
		frame.set(half, half, getWidth() - half, getHeight() - half);
		// a wrong PIN gives a red frame, the selected box a blue one, a disabled one is greyed out
		framePaint.setColor(error ? Color.rgb(0xC6, 0x28, 0x28) : !isEnabled() ? Color.LTGRAY
				: (isSelected() ? Color.rgb(0x1E, 0x6F, 0xD9) : Color.GRAY));
		dotPaint.setColor(isEnabled() ? Color.DKGRAY : Color.LTGRAY);
		canvas.drawRoundRect(frame, 6 * half, 6 * half, framePaint);
		float slot = getWidth() / (float) MAX_DIGITS;
		float radius = Math.min(slot, getHeight()) / 6;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(slot * i + slot / 2, getHeight() / 2f, radius, dotPaint);
		}
	}
}
