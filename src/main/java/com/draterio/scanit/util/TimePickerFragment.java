/*
 * Dialog fragment that opens the library's date picker at a time kept as epoch milliseconds in its
 * arguments, and passes the picked Calendar to its host activity.
 */
package com.draterio.scanit.util;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.draterio.apputils.IFSDatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows the library's IFSDatePicker for the given time and hands the picked Calendar to the
 * activity, which must implement {@link OnTimeSelectedListener}.
 */
public class TimePickerFragment extends DialogFragment {

	private static final String ARG_TIME = "time";

	public interface OnTimeSelectedListener {
		void onTimeSelected(Calendar cal);
	}

	/**
	 * The time is stored in the arguments bundle so that a fragment the system recreates starts
	 * from the same value.
	 */
	public static TimePickerFragment newInstance(long time) {
		TimePickerFragment fragment = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_TIME, time);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		IFSDatePicker picker = new IFSDatePicker(getActivity(), new Date(getArguments().getLong(ARG_TIME)));
		// The host is looked up when a date is set, not when the dialog is built, so a recreated
		// activity gets the result; a host without OnTimeSelectedListener fails with
		// ClassCastException.
		picker.setOnDateSetListener(new IFSDatePicker.onDateSetListener() {
			@Override
			public void onDateSet(Calendar date) {
				((OnTimeSelectedListener) getActivity()).onTimeSelected(date);
			}
		});
		return picker;
	}
}
