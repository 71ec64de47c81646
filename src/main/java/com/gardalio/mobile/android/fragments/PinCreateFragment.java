/*
 * Lets the user type a new PIN twice on a keypad and sends it as a create or change request.
 * Keypad callbacks add, delete or clear digits in one of two eight-slot buffers and the matching
 * box view, chosen by createMode. Length listeners on the boxes enable the confirm box after four
 * digits and the submit button once the confirmation matches, and PinSubmitClickListener then
 * calls submitPin. Buffers, boxes and createMode go back to their start state on a configuration
 * change, on stop and after a mismatch. Several members are package-private so the listener
 * classes can reach them.
 */
package com.gardalio.mobile.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.AbstractHomeActivity;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.pinpad.PinPad;
import com.gardalio.mobile.android.interfaces.KeypadListener;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.views.PinBoxView;

public class PinCreateFragment extends BaseTrackedFragment implements KeypadListener {
    /**
     * Delay tasks for the create and confirm boxes; each is cancelled and replaced on every digit
     * typed into its box.
     */
    private BackgroundTask<Void, Void, Void> createTask;
    private BackgroundTask<Void, Void, Void> confirmTask;
    PinBoxView createPinBox;
    TextView submitButton;
    PinBoxView confirmPinBox;
    /**
     * Buffers of eight slots where 0 marks an empty slot; digits arrive as characters such as '0'
     * (48), so the marker never clashes with a typed zero, and slots fill left to right without
     * gaps.
     */
    char[] pinEntry = new char[8];
    private char[] confirmEntry = new char[8];
    private char[] oldPin = new char[8];
    private boolean editMode = false;
    /**
     * True while keypad input goes to the create box and pinEntry, false for the confirm box and
     * confirmEntry.
     */
    boolean createMode = true;
    /**
     * Analytics screen name, switched to Change PIN in edit mode.
     */
    private String title = "Create PIN";
    private PinPad keypad;

    /**
     * Stores the edit flag and the current PIN in the arguments; onCreateView reads them back.
     */
    public static final PinCreateFragment newInstance(boolean isEdit, char[] pin)
    {
        PinCreateFragment f = new PinCreateFragment();

        Bundle b = new Bundle();
        b.putBoolean("isEditPinKey", isEdit);
        b.putCharArray("oldPinKey", pin);
        f.setArguments(b);
        return f;
    }

	@Override
	public String getAnalyticsScreenName()
	{
			return this.title;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState)
    {
        View content = inflater.inflate(R.layout.pin_create_activity, null);

        editMode = getArguments().getBoolean("isEditPinKey", false);
        // Replaces the preallocated array with the argument, which is null if none was stored.
        oldPin = getArguments().getCharArray("oldPinKey");
		// The if/else below is nested in the action bar check, so the edit title is only recorded
		// when an action bar exists, and in edit mode the action bar title is left unchanged.
		if (getSherlockActivity().getSupportActionBar() != null)
			if (editMode)
				this.title = "Change PIN";
			else
				getSherlockActivity().getSupportActionBar().setTitle(R.string.create_pin);
        bindViews(content);

        return content;
    }

	private void bindViews(View content)
	{
        createPinBox = (PinBoxView)content.findViewById(R.id.create_pin);
        confirmPinBox = (PinBoxView)content.findViewById(R.id.confirm_pin);
        // The confirm box starts disabled until ConfirmPinLengthListener sees four digits in the
        // create box.
        confirmPinBox.setEnabled(false);
        createPinBox.setSelected(createMode);
        confirmPinBox.setSelected(!createMode);
        // The keypad reports input through this fragment's KeypadListener methods onDigit,
        // onDelete and onClear.
        keypad = new PinPad(content);
        keypad.addListener(this);
        setupTouchListeners();
        // Each box's length listener gates the other control: the create box gates the confirm
        // box, and the confirm box gates the submit button.
        setupLengthListeners();
        submitButton = (TextView)content.findViewById(R.id.create_pin_button);
        TextView announceText = (TextView)content.findViewById(R.id.create_pin_message);
        if (editMode) {
        	submitButton.setText(R.string.save);
        	announceText.setText(R.string.edit_pin_message);
        	TextView label = (TextView)content.findViewById(R.id.create_pin_label);
        	label.setText(R.string.new_pin);
            label = (TextView)content.findViewById(R.id.confirm_pin_label);
        	label.setText(R.string.confirm_new_pin);
            
        } else {
            // Outside edit mode the submit button shrinks to its content width with no weight or
            // margins.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) submitButton.getLayoutParams();
            params.weight = 0;
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.setMargins(0, 0, 0, 0);
        	announceText.setText(R.string.create_pin_message);
        }
        // Submit stays disabled until CreatePinLengthListener sees four matching digits.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new PinSubmitClickListener(this));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Rebuilds the layout inside the existing root view, which must be a ViewGroup, and starts
		// over in create mode with empty buffers, so digits typed before the change are discarded.
		View content = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.pin_create_activity, null);
		ViewGroup parent = (ViewGroup) getView();
		
		parent.removeAllViews();
		parent.addView(content);
		
		createMode = true;
		resetPins();

		bindViews(content);

		createPinBox.clearDigits();
		confirmPinBox.clearDigits();
		createPinBox.setSelected(createMode);
		confirmPinBox.setSelected(!createMode);
	}

	private void setupLengthListeners()
	{
			confirmPinBox.setLengthListener(new CreatePinLengthListener(this));
			createPinBox.setLengthListener(new ConfirmPinLengthListener(this));
	}

	private void setupTouchListeners()
	{
			createPinBox.setOnTouchListener(new PlaybackToggleListener(this));
			confirmPinBox.setOnTouchListener(new RecordToggleListener(this));
	}

	final boolean validateNewPin()
    {
		boolean validationSuccess = false;
    	PinCheckResult result = checkPinRules();
        
    	// True only for PIN_ACCEPTED; any other result has already shown an error dialog with that
    	// result's message.
    	if (result == PinCheckResult.PIN_ACCEPTED)
    		validationSuccess = true;
    	else
    	{
    		showMessageDialog(R.string.error_generic_title, result.getStringResId(), 0);
    	}
        
    	return validationSuccess;
    }

	void showMessageDialog(int titleId, int messageId, int requestCode)
	{
		DialogHelper.show(getSherlockActivity(),
					getString(titleId),
					getString(messageId),
					R.string.ok, 0, 0, 0, false, requestCode, null);		
	}

    /**
     * Rules run in the order repeat, sequence, length, and the first hit is returned, e.g. 1112345
     * holds both 111 and 345 but reports PIN_REPEATED.
     */
    private PinCheckResult checkPinRules()
    {
    	if (hasRepeat())
    		return PinCheckResult.PIN_REPEATED;
    	
    	if (hasSequence())
    		return PinCheckResult.PIN_SEQUENTIAL;
    	
    	if (isTooShort())
    		return PinCheckResult.PIN_SHORT;
    	
    	return PinCheckResult.PIN_ACCEPTED;
    }

	private boolean isTooShort()
	{
		if (pinEntry.length > 3)
			return false;
		return true;
	}

	// Detects three digits in a row ascending or descending, by one or by three (a keypad column)
	private boolean hasSequence()
	{
		boolean sequence = false;
    	// Windows of three run across all eight slots, and empty slots become -48 so they cannot
    	// complete a run. E.g. 147 matches by three, 123 by one and 963 downward by three, while
    	// 036 passes because charA must not be 0 for the step-three checks.
    	for (int i=0; i<(pinEntry.length-2); i++)
    	{
    		int charA = pinEntry[i]-48;
    		int charB = pinEntry[i+1]-48;
    		int charC = pinEntry[i+2]-48;
    		
    		if (charA == (charB - 1) && charA == (charC - 2))
    		{
    			sequence = true;
    			break;
    		}
    		else if (charA == (charB + 1) && charA == (charC + 2))
    		{
    			sequence = true;
    			break;
    		}
    		else if (charA != 0 && charA == (charB - 3) && charA == (charC - 6)) {
    			sequence = true;
    			break;
    		}
    		else if (charA != 0 && charA == (charB + 3) && charA == (charC + 6)) {
    			sequence = true;
    			break;
    		}
    	}
		return sequence;
	}

	private boolean hasRepeat()
	{
		boolean repeat = false;
    	for (int i=0; i<(pinEntry.length-2); i++)
    	{
    		char c1 = pinEntry[i];
    		char c2 = pinEntry[i+1];
    		char c3 = pinEntry[i+2];
    		
    		// The c1 != 0 check keeps trailing empty slots from counting as a repeat; 5553 is
    		// caught at the first window.
    		if (c1 != 0 && c1 == c2 && c1 == c3)
    		{
    			repeat = true;
    			break;
    		}
    	}
    	
		return repeat;
	}

	final boolean submitPin() {
    	boolean valid = false;
    	
    	// On a mismatch both buffers and boxes are wiped, input returns to the create box, and
    	// false is returned.
    	if (!pinsMatch())
    	{
			showMessageDialog(R.string.error_generic_title, R.string.edit_pin_mismatch, 0);
			resetPins();
			createPinBox.clearDigits();
			confirmPinBox.clearDigits();
			createMode = true;
			createPinBox.setSelected(createMode);
			confirmPinBox.setSelected(!createMode);
    	}
    	else
    	{
    			// Edit mode sends the old and new PIN as a change request, otherwise a create
    			// request, both with the token GUID and a callback holding this fragment.
    			if (editMode)    				
    			{
    				PinSecurityManager.getInstance().requestChangePin(getActivity(), getResources().getString(R.string.loading_please_wait), WSApplication.getInstance().getTokenGuid(), oldPin, pinEntry, new PinChangeCallback(this));
    			}
    			else
    				PinSecurityManager.getInstance().requestCreatePin(getActivity(), getResources().getString(R.string.loading_please_wait), WSApplication.getInstance().getTokenGuid(), pinEntry, new PinCreateCallback(this));
    			// True here only means the request call was made; its outcome is left to the
    			// callback passed in.
    			valid = true;
    	}

    	return valid;
    }

	final boolean pinsMatch()
	{
		boolean match = false;
    	// All eight slots are compared, empty ones included, so lengths must agree too: 1234
    	// against 12345 differs at slot 4 (0 against '5'), and two empty buffers match.
    	for (int i=0; i<pinEntry.length; i++)
    	{
    	
    		if (pinEntry[i] != confirmEntry[i])
    		{
    			return match;
    		}
    	}
    	match = true;
		return match;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Resets on stop so a return to the screen shows empty boxes with input going to the
		// create box.
		createMode = true;
		resetPins();
		createPinBox.clearDigits();
		confirmPinBox.clearDigits();
		createPinBox.setSelected(createMode);
		confirmPinBox.setSelected(!createMode);
	}

	/**
	 * Clears only the active buffer; onClear clears the box view separately.
	 */
	final void clearCurrentPin() {
		if (createMode)
		{
			for (int i=0; i<pinEntry.length;i++)
			{
				pinEntry[i] = 0;
			}
		}
		else
		{
			for (int i=0; i<confirmEntry.length;i++)
			{
				confirmEntry[i] = 0;
			}
		}
		
	}

	private void resetPins()
	{
        for (int i=0; i<pinEntry.length; i++)
        	pinEntry[i] = 0;
        for (int i=0; i<confirmEntry.length; i++)
        	confirmEntry[i] = 0;
	}

	private void appendDigit(char digit) {
		if (createMode)
		{
			// Writes into the first empty slot; with all eight slots full the digit is not stored,
			// though onDigit still adds it to the box view.
			for (int i=0; i<pinEntry.length; i++)
			{
				if (pinEntry[i] == 0)
				{
					pinEntry[i] = digit;
					return;
				}
			}
		}
		else
		{
			for (int i=0; i<confirmEntry.length; i++)
			{
				if (confirmEntry[i] == 0)
				{
					confirmEntry[i] = digit;
					break;
				}
			}
		}
		
	}

	private void removeDigit()
	{
		if (createMode)
		{
			// Clears the last filled slot, which holds the newest digit; with an empty buffer
			// nothing changes.
			for (int i=pinEntry.length-1; i>=0; i--)
			{
				if (pinEntry[i] != 0)
				{
					pinEntry[i] = 0;
					return;
				}
			}
		}
		else
		{
			for (int i=confirmEntry.length-1; i>=0; i--)
			{
				if (confirmEntry[i] != 0)
				{
					confirmEntry[i] = 0;
					break;
				}
			}
		}
		
	}

	@Override
	public void onDelete()
	{
		removeDigit();
		if (createMode)
			createPinBox.deleteDigit();
		else
			confirmPinBox.deleteDigit();
	}

	@Override
	public void onClear()
	{
		clearCurrentPin();
		if (createMode)
			createPinBox.clearDigits();
		else
			confirmPinBox.clearDigits();
	}

	@Override
	public void onDigit(char code)
	{
		  appendDigit(code);
		  if (createMode) {
			  animateBox(createPinBox);
			  createPinBox.addDigit(code);
			  // Any task from the previous digit in this box is cancelled before a new
			  // PinDelayTask starts on the shared BackgroundTask executor.
			  if (createTask != null)
			  {
					createTask.cancel(true);
			  }
			  createTask = new PinDelayTask(this, createPinBox);
			  createTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
		  } else {
			  animateBox(confirmPinBox);
			  confirmPinBox.addDigit(code);
			  if (confirmTask != null)
			  {
					confirmTask.cancel(true);
			  }
			  confirmTask = new PinDelayTask(this, confirmPinBox);
			  confirmTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
			  
		   }
	}
	
	void animateBox(final PinBoxView pinBox)
	{
		pinBox.animateInput();
	}

    @Override
    public void onDialogResult(int flag, Bundle args) {
    	// Flags other than the two handled here are ignored.
    	switch(flag) {
	    	case 287454020: {
	    		// return to the home screen
	    		startActivity(AbstractHomeActivity.createHomeIntent());
	    		getActivity().finish();
	    		break;
	    	}
	    	case 287454021: {
	    		// When the partner resource is true a back press is simulated; otherwise the
	    		// activity finishes.
	    		if (WSApplication.getInstance().getResources().getBoolean(R.bool.partner_show_options_as_tab))
	    			getSherlockActivity().onBackPressed();
	    		else
	    			this.getActivity().finish();
	    		break;
	    	}
    	}
    }

	@Override
	public void onDialogCancel(int flag, Bundle args)
	{
	}

	@Override
	public void onDialogPositive(int flag, Bundle args)
	{
	}

	@Override
	public void onDialogNegative(int flag, Bundle args)
	{
	}

}
