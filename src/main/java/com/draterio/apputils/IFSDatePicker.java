/*
 * Shows a dialog for picking a date, a time or both, as set by a DateTimePickerFormat, around one
 * Calendar seeded by the constructors. onCreate finds the views and reads the system formats, then
 * InitUI loads the Calendar into the pickers and hides the unused one. Each picker change copies
 * the pickers back into the Calendar, refreshes the header and notifies the change listener. Done
 * hands the Calendar to the set listener and dismisses the dialog. The views exist only after
 * onCreate, so setTitle and setTitleIcon need the dialog created first.
 */
package com.draterio.apputils;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class IFSDatePicker extends Dialog implements 
DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, View.OnClickListener
{	
	/**
	 * Decides which pickers are shown, which fields setDateTime writes and which formats the
	 * header text uses.
	 */
	public enum DateTimePickerFormat
	{
		DATE_ONLY,
		TIME_ONLY,
		DATE_TIME
	}
	
	private DatePicker dp;
	private TimePicker tp;
	private TextView title;
	private Button btn;
	private ImageView titleimg;
	private boolean is24Hrs = false;
	/**
	 * Edited in place by setDateTime and passed as this same instance to both listeners.
	 */
	private Calendar date;
	private Context applicationContext;
	private DateTimePickerFormat uiformat;
	
	public static int MINUTEINTERVAL = 5;
	
    private onDateSetListener dateset;
    private onDateTimeChangeListener datetimechanged;

    private DateFormat dateFormat;
    private DateFormat timeFormat;
    
	public IFSDatePicker(Context context)
	{
		this(context, new Date(), DateTimePickerFormat.DATE_TIME);
	}
	
	public IFSDatePicker(Context context, DateTimePickerFormat format)
	{
		this(context, new Date(), format);
	}	
	
	public IFSDatePicker(Context context, Date date)
	{
		this(context, date, DateTimePickerFormat.DATE_TIME);
	}
	
	public IFSDatePicker(Context context, Calendar date)
	{
		this(context, date, DateTimePickerFormat.DATE_TIME);
	}
	
	/**
	 * Keeps the caller's Calendar object itself, so picker edits change the caller's instance too.
	 */
	public IFSDatePicker(Context context, Calendar date, DateTimePickerFormat uiformat)
	{
		super(context);
		this.date = date;
		this.applicationContext = context;
		this.uiformat = uiformat;
	}
	
	/**
	 * Copies the Date's instant into a new Calendar in the default time zone and locale.
	 */
	public IFSDatePicker(Context context, Date date, DateTimePickerFormat uiformat)
	{
		super(context);
		this.date = Calendar.getInstance();
		this.date.setTime(date);
		this.applicationContext = context;
		this.uiformat = uiformat;
	}

    protected void onCreate(Bundle savedState) 
	{
        super.onCreate(savedState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.ifs_date_picker);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        dp = (DatePicker)findViewById(R.id.datePickerComponent);

        tp = (TimePicker)findViewById(R.id.timePickerComponent);

        btn = (Button)findViewById(R.id.done_button);
        title = (TextView)findViewById(R.id.header_text);
        titleimg = (ImageView)findViewById(R.id.header_image);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		tp.setSaveFromParentEnabled(false);
        tp.setSaveEnabled(true);
        
        // The formats come from the system settings, so the header follows the user's date style
        // and 12 or 24 hour clock.
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(applicationContext);
        timeFormat = android.text.format.DateFormat.getTimeFormat(applicationContext);
        is24Hrs = android.text.format.DateFormat.is24HourFormat(applicationContext);
        
        btn.setOnClickListener(this);

        InitUI();
    }

	private void InitUI()
	{
    	// With a null Calendar nothing is loaded and the pickers keep their layout defaults.
    	if(date != null)
    	{
    		setTitle(getFormattedDateString());

    		// DATE_ONLY and DATE_TIME show the date picker with this dialog as its listener;
    		// otherwise the picker is set to GONE so it takes no space.
    		if(uiformat == DateTimePickerFormat.DATE_ONLY || uiformat == DateTimePickerFormat.DATE_TIME)
    		{
    			dp.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), this);
    			// The calendar view is only available from API level 11
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    				dp.setCalendarViewShown(false);
    		}
    		else
    			dp.setVisibility(View.GONE);
    		
    		if(uiformat == DateTimePickerFormat.TIME_ONLY || uiformat == DateTimePickerFormat.DATE_TIME)
    		{
		        tp.setIs24HourView(is24Hrs);
		        // HOUR_OF_DAY runs 0 to 23, the range TimePicker takes in either clock; for
		        // example 15:40 sets hour 15, shown as 3:40 PM in 12-hour view.
		        tp.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
		        tp.setCurrentMinute(date.get(Calendar.MINUTE));
		        
		        tp.setOnTimeChangedListener(this);
    		}
    		else
    			tp.setVisibility(View.GONE);
    	}
	}
	
    @Override
    public void setTitle(CharSequence string)
    {
        title.setText(string);
    }

    /**
     * Ignores the passed values and rereads both pickers through setDateTime, so in DATE_TIME mode
     * the time part is kept as well.
     */
    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day)
    {
    	setDateTime();
        setTitle(getFormattedDateString());
        if(datetimechanged != null)
        	datetimechanged.onDateTimeChange(date);
   }

	@Override
	public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute)
	{
		setDateTime();
        setTitle(getFormattedDateString());
        if(datetimechanged != null)
        	datetimechanged.onDateTimeChange(date);
	}
    
	/**
	 * Reports the Calendar as it stands; if nothing was changed, that is the initial value.
	 */
	@Override
	public void onClick(View v)
	{
		if(dateset != null)
			dateset.onDateSet(date);
		dismiss();
	}
	
	public void setOnDateSetListener(onDateSetListener onSet)
	{
		dateset = onSet;
	}
	
	public void setOnDateTimeChange(onDateTimeChangeListener onTimeChange)
	{
		datetimechanged = onTimeChange;
	}
	
	/**
	 * Takes a drawable resource id for the header image.
	 */
	public void setTitleIcon(int drawable)
	{
		titleimg.setImageResource(drawable);
	}
	
	/**
	 * Rebuilds the Calendar from the visible pickers: DATE_ONLY zeroes hour and minute, TIME_ONLY
	 * writes the fixed date fields 1, 1, 1 with the picked hour and minute, and DATE_TIME takes
	 * both. Seconds and milliseconds keep their earlier values.
	 */
	private void setDateTime()
	{
    	if(uiformat == DateTimePickerFormat.DATE_ONLY)
    		date.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0);
    	else if(uiformat == DateTimePickerFormat.TIME_ONLY)
    		date.set(1, 1, 1, tp.getCurrentHour(), tp.getCurrentMinute());
    	else
    		date.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
	}
	
	/**
	 * Picks the format by mode: date only, time only, or date and time joined by a space; a null
	 * Calendar gives a fixed fallback text.
	 */
	public String getFormattedDateString()
	{
    	if(date != null)
    	{
   		    if (uiformat == DateTimePickerFormat.DATE_ONLY)
   		    	return dateFormat.format(date.getTime());
	   	    else if (uiformat == DateTimePickerFormat.TIME_ONLY)
	   	    	return timeFormat.format(date.getTime());
	   	    else
	   	    	return dateFormat.format(date.getTime()) + " " + timeFormat.format(date.getTime());
    	}
    	else
    		return "Date Not Available.";
	}
	
    /**
     * Saves the instant in milliseconds under "DATE" and the clock choice under "HOUR".
     */
    @Override
    public Bundle onSaveInstanceState()
    {
      Bundle state = super.onSaveInstanceState();
      state.putLong("DATE", date.getTimeInMillis());
      state.putBoolean("HOUR", is24Hrs);
      return state;
    }
    
    @Override
	public void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
		// Restores into a new GregorianCalendar in the default time zone, replacing any Calendar
		// given to the constructor; InitUI then reloads the pickers and header.
		date = new GregorianCalendar();
		date.setTimeInMillis(savedState.getLong("DATE"));
		is24Hrs = savedState.getBoolean("HOUR");
		InitUI();
	}
    
    /**
     * Called from the Done button with the final Calendar.
     */
    public interface onDateSetListener
    {
    	public void onDateSet(Calendar date);
    }
    
    /**
     * Called after every date or time picker change with the updated Calendar.
     */
    public interface onDateTimeChangeListener
    {
    	public void onDateTimeChange(Calendar date);
    }
}
