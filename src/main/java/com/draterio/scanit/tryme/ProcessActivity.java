/*
 * Runs a capture screen that asks for one data item at a time and keeps the current
 * DataCaptureLine as its state. Values come from typing (Enter key), barcode scans, NDEF tag
 * payloads, the list-of-values screen or the date picker, and each path ends in save(). save()
 * turns date values into the internal pattern, sends the value to TryMeUtil.save and redraws the
 * next line through updateUI. updateUI sets the label, value or default, keyboard type,
 * notification, button states and the summary table. The line survives rotation through the
 * non-configuration instance, and typed text is copied into it on pause.
 */
package com.draterio.scanit.tryme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.draterio.apputils.AboutActivity;
import com.draterio.scanit.R;
import com.draterio.scanit.client.NotificationView;
import com.draterio.scanit.cloud.DataCaptureLine;
import com.draterio.scanit.util.Progress;
import com.draterio.scanit.util.TimePickerFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProcessActivity extends FragmentActivity {
	
	/**
	 * Levels passed to showNotification; any other value is shown as info.
	 */
	private static final int NOTIFY_INFO = 0;
	private static final int NOTIFY_ERROR = 1;
	private static final int NOTIFY_SUCCESS = 2;
	
	/**
	 * Selectors for formatDateAndTime. INTERNAL_DATE turns displayed text into the internal
	 * pattern, and LOCALIZED_DATE does the reverse.
	 */
	private static final int INTERNAL_DATE = 0;
	private static final int LOCALIZED_DATE = 1;
	
    /**
     * Request code for LovActivity. It must differ from IntentIntegrator.REQUEST_CODE because both
     * are case labels of one switch in onActivityResult.
     */
    private static final int LOV_RESULT = 0;
    
    Context mContext;
    /**
     * Created anew on each calendar press. It holds the parsed field value, or the current time if
     * parsing failed.
     */
    GregorianCalendar mCalendar;
	
	EditText mDataItemValue;
	TextView mDataItemLabel;
	
	ImageButton mBtnScan;
	ImageButton mBtnCal;
	ImageButton mBtnLov;
	ImageButton mBtnPhoto;
	Button mBtnSave;
	Button mBtnNext;
	Button mBtnUndo;

	ProgressDialog mProgressDialog;
	
	DataCaptureLine mCaptureLine = null;
	
	/**
	 * Comes from the intent, or 0 when the extra is absent. updateUI replaces it with the id of
	 * each line it draws.
	 */
	int mCurrentSessionId;
	boolean mSessionCompleted;
		
	String mSite;
	String mProcessName;
	String mProcessId;
	
	/**
	 * Chooses DATETIME_FORMAT or DATE_FORMAT for parsing and formatting. It is only set when a
	 * DATE or DATETIME item is shown with its default, and it keeps that value for later items.
	 * Its initial 0 equals DATETIME_FORMAT.
	 */
	int mDateFormat;
	
	/**
	 * A SimpleDateFormat with no pattern uses the default locale's short date-and-time pattern, so
	 * DATETIME values are shown and parsed in that form.
	 */
	SimpleDateFormat mDefaultDateFormat;
	
    private static final int DATETIME_FORMAT = 0;
    private static final int DATE_FORMAT = 1;
	
    /**
     * NDEF intents are only handled from API level 10 (GINGERBREAD_MR1) on.
     */
    public static final boolean hasNfc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Missing string extras give null, and a missing SESSION_ID gives 0.
        Intent intent = getIntent();
        
        mProcessId = intent.getStringExtra("PROCESS_ID");
        mSite = intent.getStringExtra("SITE");
        mProcessName = intent.getStringExtra("PROCESS_NAME");
        mCurrentSessionId = intent.getIntExtra("SESSION_ID", 0);
        
        setContentView(R.layout.process);
        setTitle(getString(R.string.process_label_tryme));
        
        mContext = getApplicationContext();

		mDataItemLabel = (TextView)findViewById(R.id.label_data_item);
		mDataItemValue = (EditText)findViewById(R.id.input_process);
		mDefaultDateFormat = new SimpleDateFormat();

		// Enter saves only while Save is enabled, so nothing is submitted while the list of values
		// is open or after the session has completed. Returning true consumes the key.
		mDataItemValue.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && mBtnSave.isEnabled()) 
				{
					save();
					return true;
				}
				else if(keyCode == KeyEvent.KEYCODE_CAMERA && event.getAction() == KeyEvent.ACTION_UP)
				{
					scan();
					return true;
				}
				
				return false;
			}
		});
        
        // Must come before the session is loaded, because updateUI enables and disables the
        // buttons that initActions looks up.
        initActions();
        initNfc();
        // A tag that started this screen without a process has sent the user to the menu.
        if(isFinishing())
        {
        	return;
        }
        
        initializeOrRestoreSession();
        
        // A null icicle means a fresh start rather than a recreation. A tag that launched the
        // screen is saved once, not again after each rotation.
        if(hasNfc && icicle == null)
        {
        	handleNFCIntent(getIntent());
        }
    }

    @SuppressWarnings("deprecation")
	private void showNfcSettings()
    {
        // On devices without NFC the adapter is null and nothing is shown. The toast only appears
        // when NFC exists but is switched off.
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = nfcManager.getDefaultAdapter();
        
        if(adapter != null && !adapter.isEnabled())
        {
        	Toast.makeText(this, R.string.nfc_settings, Toast.LENGTH_LONG).show();
        }
    }
    
    private void handleNFCIntent(Intent intent)
    {
        // Uses the first record of the first NDEF message as the value and saves it at once. The
        // payload bytes are decoded with the platform default charset and used whole.
        if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) 
		{
			if(TextUtils.isEmpty(mProcessId))
			{
				startActivity(new Intent(this, MenuActivity.class));
				finish();
			}
			else
			{			
				Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				NdefMessage message = (NdefMessage)messages[0];
				NdefRecord[] records = message.getRecords();
				String value = new String(records[0].getPayload());
	
				mDataItemValue.setText(value);
				save();
			}
		}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles tags that arrive while the screen is already open.
        if(hasNfc) handleNFCIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        switch (requestCode) {
        
            case (IntentIntegrator.REQUEST_CODE) : 
                // A cancelled scan leaves the field untouched. Otherwise the scanned contents
                // replace the field and are saved right away.
                if (resultCode != RESULT_CANCELED) {
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (scanResult != null) {
                    	
                        String result = scanResult.getContents();
                        mDataItemValue.setText(result);
                        save();
                    }
                }
                break;
                
            case LOV_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    String result = intent.getStringExtra("RESULT");
                    // An empty selection only re-enables Save. After a pick the LOV button is
                    // disabled until updateUI sets it again.
                    if (!result.equals(""))
                    {
                    	mBtnLov.setEnabled(false);
                        mDataItemValue.setText(result);
                        save();
                    }
                    else
                    {
                        mBtnSave.setEnabled(true);
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    mBtnSave.setEnabled(true);
                }
                break;
        }
    }
    
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Comes back in initializeOrRestoreSession, so a rotation keeps the current line.
		return mCaptureLine;
	}

	@Override
	protected void onPause() {
		
		// retain what the user might have input
		if(mCaptureLine != null)
		{
			// onRetainCustomNonConfigurationInstance returns this same object, and updateUI
			// prefers dataItemValue over the default. Together these make typed text reappear
			// after a rotation.
			mCaptureLine.dataItemValue = mDataItemValue.getText().toString();
		}
		super.onPause();
	}
    
	@Override
	protected void onResume() {
		
		if(mCaptureLine != null)
		{
			// Closes any progress dialog still showing when the screen returns.
			Progress.dismiss();
		}
		super.onResume();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.process_menu, menu);
    	
    	// process info is disabled
    	MenuItem processInfo = menu.findItem(R.id.menu_item_process_info);
    	processInfo.setEnabled(false);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
    	switch (item.getItemId()) {
    	
			case R.id.menu_item_about:
				Intent aboutIntent = new Intent(this, AboutActivity.class);
				startActivity(aboutIntent);    			
				break;
		}
    	
    	// Every item, About included, is also passed on to the superclass.
    	return super.onOptionsItemSelected(item);
	}

	private void initNfc()
    {
    	if(hasNfc)
    	{
            showNfcSettings();
            
    		// Here only the launching intent is checked. handleNFCIntent repeats the empty-process
    		// check for tags that arrive later.
    		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) 
    		{
    			if(TextUtils.isEmpty(mProcessId))
    			{
    				startActivity(new Intent(this, MenuActivity.class));
    				finish();
    			}
    		}
    	}
    }

	private void initActions() 
	{
		mBtnSave = (Button) findViewById(R.id.action_save);
		mBtnSave.setOnClickListener(new OnClickListener() {
		    public void onClick(View view) {
		    	save();		    	
		    }	    
		});

		mBtnUndo = (Button) findViewById(R.id.action_undo);
		mBtnUndo.setOnClickListener(new OnClickListener() {
		    public void onClick(View view) {
		    	undo();
		    }	    
		});

		mBtnNext = (Button) findViewById(R.id.action_next);
		mBtnNext.setOnClickListener(new OnClickListener() {
		    public void onClick(View view) {
		    	next();
		    }	    
		});

		mBtnScan = (ImageButton)findViewById(R.id.action_scan);
		mBtnScan.setOnClickListener(new OnClickListener() {
		    public void onClick(View view) {
		    	scan();
		    }	    
		});

		mBtnLov = (ImageButton)findViewById(R.id.action_lov);
		mBtnLov.setOnClickListener(new OnClickListener() 
		{
		    public void onClick(View view) 
		    {
		    	// Save stays disabled while the list is open. onActivityResult re-enables it on
		    	// cancel or an empty pick, and after a pick save() leads to toggleActions, which
		    	// sets it again when the line has actions.
		    	mBtnSave.setEnabled(false);		    	
				lov();
		    }	    
		});
		
		mBtnCal = (ImageButton)findViewById(R.id.action_cal);
		mBtnCal.setOnClickListener(new OnClickListener() 
		{
		    public void onClick(View view) 
		    {
	    		mCalendar = new GregorianCalendar();
                try {
                	//The value is in the default format or in the localized short date format
	    			Date date;
	    			
	    			// Parses with the same formatter that updateUI used to display the value, so
	    			// the picker opens on the shown date.
	    			if(mDateFormat == DATETIME_FORMAT)
	    				date = mDefaultDateFormat.parse(mDataItemValue.getText().toString());
	    			else
	    			{
	    				date = DateFormat.getDateInstance(DateFormat.SHORT).parse(mDataItemValue.getText().toString());
	    			}
	    			
	                mCalendar.setTime(date);
	    		} catch (ParseException e) {
	    			// On a parse failure the calendar keeps the current time, and the picker still
	    			// opens.
	    			e.printStackTrace();
	    		} 
                
                if(mDateFormat == DATETIME_FORMAT || mDateFormat == DATE_FORMAT) {
                	TimePickerFragment.newInstance(mCalendar.getTimeInMillis()).show(ProcessActivity.this.getSupportFragmentManager(), "timepicker");	    	    
                }
		    }	    
		});
				
		mBtnPhoto = (ImageButton)findViewById(R.id.action_photo);
	}

	private void scan() 
	{
        // The scanner returns through onActivityResult under IntentIntegrator.REQUEST_CODE.
        IntentIntegrator integrator = new IntentIntegrator(ProcessActivity.this);
        integrator.initiateScan();        
	}

	private void initializeOrRestoreSession()
	{
		// Returns the line handed back by onRetainCustomNonConfigurationInstance after a
		// configuration change.
		Object data = getLastCustomNonConfigurationInstance();
		if(data != null && data instanceof DataCaptureLine)
		{
			mCaptureLine = (DataCaptureLine)data;
		}
		
		// A new line is fetched from TryMeUtil only when none was retained.
		if(mCaptureLine == null)
		{
	    	Progress.show(ProcessActivity.this, R.string.initiate_session);
			mCaptureLine = TryMeUtil.initiateProcess(mProcessId);
	    	Progress.dismiss();	
	    	updateUI();	
		}
		else
		{
			updateUI();			
		}
	}
	
	private void updateUI() 
	{
		if(mCaptureLine != null)
		{	
			// Only the exact text "TRUE" marks completion, and null counts as not completed.
			mSessionCompleted = mCaptureLine.sessionCompleted == null ? false : mCaptureLine.sessionCompleted.equals("TRUE");
			// If the intent gave SESSION_ID 5 and the line has 7, the session counts as new and
			// the process name and id are taken from the line. A starting id of 0 never counts as
			// new.
			boolean isNewSession = (mCurrentSessionId != 0 && mCaptureLine.sessionId != mCurrentSessionId) ? true : false;

			if(!mSessionCompleted && isNewSession)
			{
				mProcessName = mCaptureLine.processName;
				mProcessId = mCaptureLine.processId;
				mCurrentSessionId = mCaptureLine.sessionId;
			}			

			// Set unconditionally, so the field always follows the line just drawn.
			mCurrentSessionId = mCaptureLine.sessionId;
			
			if (mCaptureLine.dataItemDescription != null) {
				mDataItemLabel.setText(mCaptureLine.dataItemDescription);
			}
			
			//Clear out input field
			mDataItemValue.setText("");
			
			// A value saved on pause or returned by the server wins over the default.
			if (mCaptureLine.dataItemValue != null) {
				mDataItemValue.setText(mCaptureLine.dataItemValue);
			}
			else {
				// Initiate with default
				if (!TextUtils.isEmpty(mCaptureLine.dataItemDefault)){
					if("DATE".equals(mCaptureLine.dataType)){
						// This puts the field on the short-date path. It must be set before
						// formatDateAndTime, which reads mDateFormat to pick the formatter.
						mDateFormat = DATE_FORMAT;
						mDataItemValue.setText(formatDateAndTime(mCaptureLine.dataItemDefault, LOCALIZED_DATE));
					}
					else if("DATETIME".equals(mCaptureLine.dataType)){
						mDateFormat = DATETIME_FORMAT;
						mDataItemValue.setText(formatDateAndTime(mCaptureLine.dataItemDefault, LOCALIZED_DATE));
					}
					else
						mDataItemValue.setText(mCaptureLine.dataItemDefault);
				}
				// Selecting the whole default means the first keystroke replaces it.
				mDataItemValue.selectAll();
			}
			
			setInputType(mCaptureLine);

			// Only one notification is shown, with info taking priority over error and error over
			// success.
			if (!TextUtils.isEmpty(mCaptureLine.info)) {
				showNotification(mCaptureLine.info, NOTIFY_INFO);
			} else if (!TextUtils.isEmpty(mCaptureLine.error)) {
				showNotification(mCaptureLine.error, NOTIFY_ERROR);
			} else if (!TextUtils.isEmpty(mCaptureLine.success)) {
				showNotification(mCaptureLine.success, NOTIFY_SUCCESS);
			} else {
				hideNotification();
			}
			
			toggleActions(mCaptureLine);

			// open the list of values when it is forced
			if (mCaptureLine.lovForced != null && mCaptureLine.lovForced.equals("TRUE")) {
				lov();
			}
			
			populateView();
		}
	}
	
	/**
	 * INTERNAL_DATE parses the displayed text with the default date-time formatter or the locale
	 * short-date formatter, as chosen by mDateFormat, and writes it as yyyy-MM-dd-HH.mm.ss.
	 * LOCALIZED_DATE parses that pattern and writes the displayed form. It returns null on a parse
	 * failure.
	 */
	private String formatDateAndTime(String dateTime, int format){
		SimpleDateFormat tryMeFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
		
		switch(format){
		case INTERNAL_DATE:
			//Format it to the yyyy-MM-dd-HH.mm.ss format
			try {
				if(mDateFormat == DATETIME_FORMAT)
					return tryMeFormat.format(mDefaultDateFormat.parse(dateTime));
				else
					return tryMeFormat.format(DateFormat.getDateInstance(DateFormat.SHORT).parse(dateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case LOCALIZED_DATE:
			try {
				if(mDateFormat == DATETIME_FORMAT)
					return mDefaultDateFormat.format(tryMeFormat.parse(dateTime));
				else
					return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(tryMeFormat.parse(dateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		}
		return null;
	}

	private void hideNotification() {
		View notification = findViewById(R.id.notification);
		if(notification != null)
			notification.setVisibility(View.GONE);
	}

	private void showNotification(String message, int notifyLevel) {
		
		NotificationView notificationView = (NotificationView) findViewById(R.id.notification);

		// A message like "ORA-20001: pkg: Bad value" splits into an empty piece and "Bad value",
		// and index 1 is shown. With no match the array holds the whole message. The greedy .*
		// drops everything up to the last colon that follows the code.
		String msgSplit[] = message.split("ORA-[0-9]+:\\s*.*:\\s*"); // remove SQL error code
		notificationView.setText(msgSplit.length > 1 ? msgSplit[1] : msgSplit[0]);

		switch(notifyLevel) {
		case NOTIFY_INFO:
			notificationView.setInfo(true);
			break;
		case NOTIFY_ERROR:
			notificationView.setError(true);
			break;
		case NOTIFY_SUCCESS:
			notificationView.setSuccess(true);
			break;
		default:
			notificationView.setInfo(true);
		}
		
		notificationView.setVisibility(View.VISIBLE);
	}

	private void setInputType(DataCaptureLine lastCaptureLine) 
	{
		// A null dataType keeps the previous keyboard type. NUMBER is checked first, then UPPER
		// casing, so an upper-cased EMAIL or DATE item gets the capitals keyboard. DATETIME falls
		// through to plain text.
		if (lastCaptureLine.dataType != null) {
			if ("NUMBER".equals(lastCaptureLine.dataType)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			} else if ("UPPER".equals(lastCaptureLine.dataCasing)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			} else if ("EMAIL".equals(lastCaptureLine.dataType)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if ("URI".equals(lastCaptureLine.dataType)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			} else if ("DATE".equals(lastCaptureLine.dataType)) {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
			} else {
				mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}		
	}

	private void populateView() 
	{
		TableLayout summaryTable = (TableLayout) findViewById(R.id.summary);
		// Rebuilt from scratch on each update, so rows never pile up.
		summaryTable.removeAllViews();

		for (DataCaptureLine line : mCaptureLine.previousItems) 
		{
			TableRow processRow = (TableRow) View.inflate(this, R.layout.process_list_row, null);

			TextView titleText = (TextView)processRow.findViewById(R.id.list_title);
			TextView itemText = (TextView)processRow.findViewById(R.id.list_item);

			titleText.setText(line.dataItemDescription);
			
			if (line.dataItemValue != null) {
				// Date values are stored in the internal pattern. They are shown localized using
				// the formatter chosen by mDateFormat.
				if(line.dataType != null && (line.dataType.equals("DATE") || line.dataType.equals("DATETIME")))
					itemText.setText(formatDateAndTime(line.dataItemValue, LOCALIZED_DATE));
				else
					itemText.setText(line.dataItemValue);
			} 
			else {
				itemText.setText("");
			}				
			summaryTable.addView(processRow);
		}
	}

	private void toggleActions(DataCaptureLine line)
	{
		boolean lovEnabled = false;
		
		if (line.actions != null) {
			
			// Actions are separated by carets. Sorting is needed because binarySearch requires a
			// sorted array. For example, "UNDO^NEXT" becomes ["NEXT","UNDO"], which enables Undo
			// and Next, while LOV stays off unless lovForced is "TRUE". Matches are exact and
			// case-sensitive.
			String[] actions = line.actions.split("\\^");
			Arrays.sort(actions);

			// With null actions this line is skipped, and Save keeps whatever state it had before.
			mBtnSave.setEnabled(true);				
			mBtnUndo.setEnabled(Arrays.binarySearch(actions, "UNDO") > -1 ? true : false);				
			mBtnNext.setEnabled(Arrays.binarySearch(actions, "NEXT") > -1 ? true : false);				
			lovEnabled = Arrays.binarySearch(actions, "LOV") > -1 || (line.lovForced != null && line.lovForced.equals("TRUE")) ? true : false;				
		}
		else
		{
			mBtnUndo.setEnabled(false);				
			mBtnNext.setEnabled(false);				
			mBtnLov.setEnabled(false);							
		}
		
		//Force scanning!!
		mBtnScan.setEnabled(true);				
		mBtnLov.setEnabled(lovEnabled);			
		mBtnCal.setEnabled("DATE".equals(line.dataType) || "DATETIME".equals(line.dataType)? true : false);
		
		// A completed session hides the input and disables every action, overriding the settings
		// made above.
		if(line.sessionCompleted != null && line.sessionCompleted.equals("TRUE"))
		{
			findViewById(R.id.input_process).setVisibility(View.GONE);
			mBtnSave.setEnabled(false);
			mBtnScan.setEnabled(false);
			mBtnUndo.setEnabled(false);
			mBtnNext.setEnabled(false);
			mBtnLov.setEnabled(false);
			mBtnCal.setEnabled(false);
		}
		
		// Photo has no listener and is disabled in every state.
		mBtnPhoto.setEnabled(false);
	}

	
	private void save() {
		
		Progress.show(ProcessActivity.this,  R.string.save_data);	
		String value = mDataItemValue.getText().toString();
		// Date values are stored in the internal pattern, which populateView reads back.
		// A value that does not parse is saved as an empty string.
		if ("DATE".equals(mCaptureLine.dataType) || "DATETIME".equals(mCaptureLine.dataType))
		{
			// Converts the displayed date back into the internal pattern before sending it.
			String internal = formatDateAndTime(value, INTERNAL_DATE);
			value = internal == null ? "" : internal;
		}
		// TryMeUtil.save returns the next line to show, which replaces the current one before
		// updateUI draws it.
		mCaptureLine = TryMeUtil.save(mCaptureLine, value);
		Progress.dismiss();
		
		updateUI();
	}
	
	private void undo() {

		Progress.show(ProcessActivity.this,  R.string.undo_data);	
		// The line returned by undo becomes the current one and is redrawn like a saved result.
		mCaptureLine = TryMeUtil.undo();
		Progress.dismiss();

		updateUI();
	}
	
	private void next() {
		throw new UnsupportedOperationException();
	}
	
	private void lov() {
		
		Intent lovIntent = new Intent(mContext, LovActivity.class);
		// The label text, process name, site and keyboard type go with the request. The pick comes
		// back through onActivityResult under LOV_RESULT.
		lovIntent.putExtra("SESSION_ID", mCaptureLine.sessionId);
		lovIntent.putExtra("DATA_ITEM", mDataItemLabel.getText().toString());
		lovIntent.putExtra("PROCESS_NAME", mProcessName);
		lovIntent.putExtra("SITE", mSite);
		
		lovIntent.putExtra("INPUTTYPE", mDataItemValue.getInputType());
		startActivityForResult(lovIntent, LOV_RESULT);      
	}
}
