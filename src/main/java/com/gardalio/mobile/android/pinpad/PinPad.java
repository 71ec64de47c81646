package com.gardalio.mobile.android.pinpad;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.interfaces.KeypadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple class which takes a reference to a view hierarchy and sets up 12
 * keys (digits 0 to 9, clear and delete) on that view hierarchy to be on click
 * handlers which dispatch the button label back on the provided notifier.
 */
@SuppressLint("UseSparseArrays")
public class PinPad implements View.OnClickListener {

	/**
	 * A map where the key is the id of the view, and the value is the label it
	 * should dispatch on click. Additional key handlers can be added to this
	 * map below.
	 */
	private static final Map<Integer, String> keyLabels = new HashMap<>();
	static {
		keyLabels.put(R.id.button0, "0");
		keyLabels.put(R.id.button1, "1");
		keyLabels.put(R.id.button2, "2");
		keyLabels.put(R.id.button3, "3");
		keyLabels.put(R.id.button4, "4");
		keyLabels.put(R.id.button5, "5");
		keyLabels.put(R.id.button6, "6");
		keyLabels.put(R.id.button7, "7");
		keyLabels.put(R.id.button8, "8");
		keyLabels.put(R.id.button9, "9");
		keyLabels.put(R.id.button_clear, "Clear");
		keyLabels.put(R.id.button_del, "Del");
	}

	private ArrayList<KeypadListener> listeners;

	public PinPad(View containingView) {
		listeners = new ArrayList<>();

		// Every id in keyLabels must exist in containingView, or findViewById yields null and
		// setting the listener throws.
		for (int id : keyLabels.keySet()) {
			View v = containingView.findViewById(id);
			v.setOnClickListener(this);
		}
	}

	/**
	 * Handles key click events. No need to call directly.
	 */
	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		boolean keyFound = false;
		// Only views whose id is one of the mapped keys go on; clicks from any other view, such as
		// an editor with another id, are ignored.
		for (int id : keyLabels.keySet())
			if (id == clickedId)
				keyFound = true;

		if (keyFound) {
			switch (clickedId) {
			// Clear and Del are handled here, so only the single-character digit labels reach
			// dispatchLabel.
			case R.id.button_del:
				// Handle delete
				notifyDelete();
				break;
			case R.id.button_clear:
				// Handle clear
				notifyClear();
				break;
			// Handle any additional key press events here. Just add a sentinel
			// value to
			// the key map above and handle it here. The sentinel value can be
			// anything
			// which has the unique uniqueness required by Map<K,V> for the key.

			default:
				// Handle a standard 0-9 key press
				dispatchLabel(v);
				break;
			}
		}
	}

	/**
	 * Gets the label associated with the RESID of the clicked button, and
	 * dispatches it to the listeners. Only works for 0-9.
	 */
	private void dispatchLabel(View v) {
		String label = keyLabels.get(v.getId());
		if (label != null) {
			// Only the first character is sent, which is the whole label for 0 to 9.
			notifyDigit(label.charAt(0));
		}
	}

	/**
	 * Handles key events from an EditText widget, and returns if the event
	 * should be consumed.
	 * 
	 * @param event
	 *            The key event to handle. Never null.
	 * @param editor
	 *            The editor where the key event was generated
	 * @return true if the key event should be consumed, false if it should be
	 *         passed on to other views.
	 */
	public boolean onKeyEvent(KeyEvent event, View editor) {
		Logger.log("PinPad :"+Integer.toString(event.getKeyCode()));
		// Returning true swallows every other key, digits and letters included, so the editor
		// never receives them.
		switch (event.getKeyCode()) {
		// Ignore navigation and system keys
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
			return false;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Enter is routed through onClick, which acts only if the editor's id is a mapped key,
			// and the event still passes on.
			onClick(editor);
			return false;
		default:
			return true;
		}
	}

	/**
	 * Adds a listener to get notified of keypad events.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addListener(KeypadListener listener) {
		// Listeners are notified in the order added; adding one twice notifies it twice.
		listeners.add(listener);
	}

	private void notifyDelete() {
		for (KeypadListener listener : listeners)
			listener.onDelete();
	}

	private void notifyClear() {
		for (KeypadListener listener : listeners)
			listener.onClear();
	}

	private void notifyDigit(char d) {
		for (KeypadListener listener : listeners)
			listener.onDigit(d);
	}
}
