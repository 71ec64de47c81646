/*
 * Shows a month and year picker dialog for an expiration date and reports the choice through a
 * DateSelectListener. newInstance stores the starting month and year as arguments, and
 * onCreateDialog reads them to seed the pickers. Month and year listeners call updateArrows, and
 * the confirm listener reads both pickers and dismisses the dialog. selectedYear holds the year
 * last picked and decides whether the year picker may step down.
 */
package com.gardalio.mobile.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.interfaces.DateSelectListener;
import com.gardalio.mobile.android.views.ArrowDirection;
import com.gardalio.mobile.android.views.PickerView;

import java.util.Calendar;

public class ExpirationDateDialog extends SherlockDialogFragment
{
	DateSelectListener listener;
	PickerView monthPicker;
	PickerView yearPicker;
	/**
	 * Set in newInstance and by YearChangeListener, and not restored from the arguments.
	 */
	int selectedYear;

    public static ExpirationDateDialog newInstance(DateSelectListener listener, int month, int year)
    {
    	ExpirationDateDialog dialog = new ExpirationDateDialog();
    	dialog.setListener(listener);
    	Bundle b = new Bundle();
    	dialog.selectedYear = year;
    	b.putInt("curMonthKey", month);
    	b.putInt("curYearKey", year);
        dialog.setArguments(b);
        // Retaining the instance keeps listener and selectedYear, which are plain fields outside
        // the arguments bundle, across activity recreation.
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.datepicker_dialog_layout, null);
        Calendar now = Calendar.getInstance();
        Bundle b = getArguments();

        monthPicker = (PickerView)dialogView.findViewById(R.id.monthPicker);
        monthPicker.setListener(new MonthChangeListener(this));
        // The month goes straight to the picker, so callers give it zero-based like
        // Calendar.MONTH, e.g. 2 for March, which the confirm listener reports as 3.
        monthPicker.setValue(b.getInt("curMonthKey", now.get(Calendar.MONTH)));
        yearPicker = (PickerView)dialogView.findViewById(R.id.yearPicker);
        yearPicker.setListener(new YearChangeListener(this));
        yearPicker.setValue(b.getInt("curYearKey", now.get(Calendar.YEAR)));
        Button confirmButton = (Button)dialogView.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new ConfirmClickListener(this));
        builder.setView(dialogView);
        builder.setTitle(R.string.expiration_date);

        return builder.create();
    }
    
    protected void updateArrows()
    {
    	// Guards calls made before both pickers are bound, such as from the month picker, whose
    	// listener is attached before yearPicker is assigned.
    	if (yearPicker != null && monthPicker != null)
    	{
    	    Calendar calendar = Calendar.getInstance();
    	    // At the current year the down arrow is disabled and for a later year it is enabled;
    	    // an earlier year leaves the arrow as it was.
    	    if (this.selectedYear == calendar.get(Calendar.YEAR))
    	    {
    		    yearPicker.setArrowEnabled(ArrowDirection.DOWN, false);
    	    }
    	    else if (this.selectedYear > calendar.get(Calendar.YEAR))
    	    {
    		    yearPicker.setArrowEnabled(ArrowDirection.DOWN, true);
    	    }
    	}
    }

	private void setListener(DateSelectListener listener)
	{
		this.listener = listener;
	}
}
