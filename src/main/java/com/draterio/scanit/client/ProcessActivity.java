/*
 * Runs one capture session on the server from the handset: each server reply is a DataCaptureLine
 * that describes the current item, the items captured so far, the allowed actions and any message,
 * and updateUI rebuilds the screen from it. Values typed, scanned, picked from a list, read from
 * an NFC tag, chosen in the date picker or drawn as a signature all end in save, which sends a
 * SAVE action. Undo, next and back send UNDO, NEXT and REMOVE the same way. Every such request
 * runs in ExecuteDataCaptureLineAsyncTask, whose reply replaces mCaptureLine and either redraws
 * the screen or returns to the menu. Photos go through the camera app into a file that
 * SavePhotoAsyncTask shrinks, uploads and deletes.
 */
package com.draterio.scanit.client;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.CloudRecord;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.SDCardHandler;
import com.draterio.apputils.UnauthorizedException;
import com.draterio.scanit.R;
import com.draterio.scanit.cloud.Blob;
import com.draterio.scanit.cloud.BlobProxy;
import com.draterio.scanit.cloud.DataCaptureLine;
import com.draterio.scanit.cloud.DataCaptureLineProxy;
import com.draterio.scanit.util.IFSCloudAsyncTask;
import com.draterio.scanit.util.Progress;
import com.draterio.scanit.util.TimePickerFragment;
import com.draterio.scanit.util.TimePickerFragment.OnTimeSelectedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProcessActivity extends FragmentActivity implements OnTimeSelectedListener {

	public static final String TAG = ProcessActivity.class.getSimpleName();

	/**
	 * Styles for date items, held in mDateFormat; as the field starts at 0, an untyped activity
	 * treats dates as date-time.
	 */
	private static final int DATETIME_FORMAT = 0;
	private static final int DATE_FORMAT = 1;

	/**
	 * The directions of formatDateAndTime: LOCALIZED_DATE gives the display form and INTERNAL_DATE
	 * the form that is sent to the server.
	 */
	private static final int LOCALIZED_DATE = 1;
	private static final int INTERNAL_DATE = 0;

	ProgressDialog mProgressDialog;

	String mProcessId;
	String mConfigId;
	String mSite;
	String mProcessName;
	long mCurrentSessionId;

	EditText mDataItemValue;
	TextView mDataItemLabel;
	Button mBtnSave, mBtnUndo, mBtnNext;
	ImageButton mBtnScan, mBtnLov, mBtnCal, mBtnPhoto;

	DataCaptureLine mCaptureLine = null;

	/**
	 * Set by undo() and cleared only when a reply comes back without an error, so error sounds
	 * stay silent from an undo until an error-free reply.
	 */
	boolean undo = false;
	private MediaPlayer mp;
	private static final int LOV_RESULT = 0;
	/**
	 * File path of the photo being taken, written by startCamera and read by savePhoto once the
	 * camera returns; being static it outlives a new activity instance in the same process.
	 */
	private static String PHOTO_URI;
	/**
	 * Only set for DATE and DATETIME items, so for other items it keeps the style of the last date
	 * item shown.
	 */
	int mDateFormat;

	private static final int SIGNATURE_RESULT = 1;
	private static final int IMAGE_CAPTURE_RESULT = 2;

	/**
	 * Starts as an SDK-level check and is replaced in onCreate by whether the device reports the
	 * NFC feature.
	 */
	public static boolean hasNfc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;

	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for listeners and async tasks that need this activity as a Context.
		mContext = this;
		mp = new MediaPlayer();

		Intent intent = getIntent();
		mProcessId = intent.getStringExtra("PROCESS_ID");
		mConfigId = intent.getStringExtra("CONFIG_ID");
		mSite = intent.getStringExtra("SITE");
		mProcessName = intent.getStringExtra("PROCESS_NAME");
		// A session id of 0 means none was given, so the server is asked to open a session rather
		// than continue one.
		mCurrentSessionId = intent.getLongExtra("SESSION_ID", 0L);

		setContentView(R.layout.process);
		mDataItemLabel = (TextView) findViewById(R.id.label_data_item);
		mDataItemValue = (EditText) findViewById(R.id.input_process);
		mDataItemValue.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter saves only while Save is enabled, and only on key-up, so one key press
				// gives one save; the camera key starts a scan instead.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					if (mBtnSave.isEnabled()) {
						save();
						return true;
					}
				} else if ((keyCode == KeyEvent.KEYCODE_CAMERA) && (event.getAction() == KeyEvent.ACTION_UP)) {
					scan();
					return true;
				}
				return false;
			}
		});

		// hasNFC must run before the NFC checks below and before any onNewIntent call, which also
		// reads hasNfc.
		hasNfc = hasNFC();
		initActions();
		updateTitle();

		if (hasNfc) {
			showNfcSettings();
			// A tag read that launched this screen without a process cannot be saved anywhere, so
			// the user is sent to log in and the session is never started.
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) && TextUtils.isEmpty(mProcessId)) {
				startActivity(new Intent(this, LoginActivity.class));
				finish();
				return;
			}
		}

		initializeOrRestoreSession();

		if (hasNfc) {
			// Only on a fresh start, so a screen recreated after rotation does not save the same
			// tag value again.
			if (savedInstanceState == null)
				handleNFCIntent(getIntent());
		}

	}

	private boolean hasNFC() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With singleTop-style delivery, further tag reads arrive here and are saved into the
		// current item.
		if (hasNfc)
			handleNFCIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// Asks the server to drop the session if it holds nothing, before the activity finishes.
		CheckAndRemoveEmptySession();
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

		super.onActivityResult(requestCode, resultCode, returnIntent);
		switch (requestCode) {
		case LOV_RESULT:
			if (resultCode == RESULT_OK) {
				String lovValue = returnIntent.getStringExtra("RESULT");
				// A non-empty pick disables the LOV button and saves at once.
				if (!lovValue.equals("")) {
					mBtnLov.setEnabled(false);
					mDataItemValue.setText(lovValue);
					save();
				}
				// Otherwise if the user select Cancel and an already captured
				// lov value exist, mBtnSave should be enabled again.
			}

			else if (resultCode == RESULT_CANCELED) {
				// Save was disabled when the LOV button was pressed, so a cancel must enable it
				// again.
				mBtnSave.setEnabled(true);
			}
			break;
		case IntentIntegrator.REQUEST_CODE:
			if (resultCode != RESULT_CANCELED) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, returnIntent);
				// An empty scan leaves the field as it was and sends nothing.
				if (!TextUtils.isEmpty(scanResult.getContents())) {
					mDataItemValue.setText(scanResult.getContents());
					save();
				}
			}
			break;
		case SIGNATURE_RESULT:
			if (resultCode == RESULT_OK) {
				// The drawn signature comes back as bytes and is sent as the binary object of the
				// current item.
				byte[] b = returnIntent.getByteArrayExtra("SIGNATURE");
				if (b != null)
					save(b);
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled signature carries ACTION "BACK" when the user asked to step back,
				// which undoes the last captured item.
				String action = returnIntent == null ? null : returnIntent.getStringExtra("ACTION");
				if (action != null && action.equals("BACK"))
					undo();
			}
			break;
		case IMAGE_CAPTURE_RESULT:
			if (resultCode == RESULT_OK) {
				// The camera wrote the picture to the file at PHOTO_URI, which is uploaded now.
				savePhoto();
			}
		}

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Keeps the last server reply across a configuration change so initializeOrRestoreSession
		// can redraw it without calling the server.
		return mCaptureLine;
	}

	@Override
	protected void onPause() {
		// Ensure the value is persisted
		if (mCaptureLine != null)
			mCaptureLine.dataItemValue = mDataItemValue.getText().toString();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A sound still playing, such as the success sound on the way back to the menu, is
		// released once it has finished.
		if (mp.isPlaying()) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
		} else {
			mp.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Dismiss a progress dialog left over from a blocking operation
		if (mCaptureLine != null)
			Progress.dismiss();
		super.onResume();
	}

	@Override
	public void onTimeSelected(Calendar cal) {
		// The picked time is written in the localized style of the current item; save then turns
		// it back into the server form using the same style.
		if (mDateFormat == DATE_FORMAT)
			mDataItemValue.setText(java.text.DateFormat.getDateInstance().format(cal.getTime()));
		else if (mDateFormat == DATETIME_FORMAT)
			mDataItemValue.setText(java.text.DateFormat.getDateTimeInstance().format(cal.getTime()));
		else
			mDataItemValue.setText("");
		save();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.process_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.menu_item_process_info:
			// Shows owner, site, process and session id in one long toast, filled into the
			// process_info string in that order.
			String owner = AccountHelper.getCurrentAccount(mContext).getName();
			String infoMsg = String.format(getString(R.string.process_info), owner, mSite, mProcessName, mCurrentSessionId);
			Toast toast = Toast.makeText(mContext, infoMsg, Toast.LENGTH_LONG);
			toast.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void showNfcSettings() {
		try {
			final NfcManager nm = (NfcManager) this.getSystemService(Context.NFC_SERVICE);
			if (nm != null) {
				NfcAdapter ad = nm.getDefaultAdapter();
				if (ad != null) {
					// Only a present but switched-off adapter prompts the user; a device without
					// an adapter stays silent.
					if (!ad.isEnabled()) {
						Toast.makeText(this, R.string.nfc_settings, Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception e) {
			Log.v("nfcerror", e.getMessage());
		}
	}

	private void handleNFCIntent(Intent intent) {
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			// Without a process id the tag value has no session to go into, so the user is sent to
			// log in.
			if (TextUtils.isEmpty(mProcessId)) {
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			} else {
				Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// Only the first record of the first message is used, and its payload bytes become
				// the field text as they are.
				NdefMessage msg = (NdefMessage) msgs[0];
				NdefRecord record = msg.getRecords()[0];
				String payload = new String(record.getPayload());
				mDataItemValue.setText(payload);
				save();
			}
		}
	}

	private void initActions() {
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

		mBtnScan = (ImageButton) findViewById(R.id.action_scan);
		mBtnScan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scan();
			}
		});

		mBtnLov = (ImageButton) findViewById(R.id.action_lov);
		mBtnLov.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Save stays disabled while the list is open; it is enabled again on cancel or by
				// the next reply's toggleButtons.
				mBtnSave.setEnabled(false);
				lov();
			}
		});

		mBtnCal = (ImageButton) findViewById(R.id.action_cal);
		mBtnCal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Date date = new Date();
				try {
					// The field is parsed in the style it is shown in. An empty field, or one that
					// does not parse, opens the picker at the current time.
					date = (mDateFormat == DATE_FORMAT ? java.text.DateFormat.getDateInstance()
							: java.text.DateFormat.getDateTimeInstance()).parse(mDataItemValue.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The picker opens at the time in the field, or at the current time when the field
				// is empty or unreadable.
				TimePickerFragment fragment = TimePickerFragment.newInstance(date.getTime());

				fragment.show(getSupportFragmentManager(), "timepicker");
			}
		});

		mBtnPhoto = (ImageButton) findViewById(R.id.action_photo);
		mBtnPhoto.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startCamera();
			}
		});

	}

	private void updateTitle() {
		setTitle(String.format(getString(R.string.process_label), mProcessName));
	}

	private void scan() {
		new IntentIntegrator(this).initiateScan();
	}

	private void initializeOrRestoreSession() {
		// Check for a capture line retained over a configuration change
		Object savedObj = getLastCustomNonConfigurationInstance();
		// If so, try to restore this state
		if (savedObj != null && savedObj instanceof DataCaptureLine) {
			// A retained line restores the screen from memory; the server is asked only when there
			// is none.
			mCaptureLine = (DataCaptureLine) savedObj;
		}

		// Otherwise CALL WS
		if (mCaptureLine == null) {
			CloudRecord rec = new CloudRecord();
			rec.addParam("ProcessId", mProcessId);
			rec.addParam("ConfigId", mConfigId);
			rec.addParam("Site", mSite);
			rec.addParam("ProcessName", mProcessName);
			// SessionId is sent only when a session was passed in, so a missing id asks the server
			// to start a new one.
			if (mCurrentSessionId != 0L) {
				rec.addParam("SessionId", mCurrentSessionId);
			}
			// The reply arrives in onPostExecute, which stores it and calls updateUI.
			new ExecuteDataCaptureLineAsyncTask(this, R.string.initiate_session).execute(rec);
		} else {
			updateUI();
		}
	}

	private void updateUI() {
		// Take over the process details only when the server switched to
		// another session that is not completed
		if (mCaptureLine != null) {
			boolean isSessionCompleted = Boolean.parseBoolean(mCaptureLine.sessionCompleted);
			// A change counts only when a session was already known; on the first reply
			// mCurrentSessionId is 0 and simply takes the server value below.
			boolean isCurrentSessionChanged = mCurrentSessionId != 0L && mCaptureLine.sessionId != mCurrentSessionId;

			if (!isSessionCompleted && isCurrentSessionChanged) {
				mProcessName = mCaptureLine.processName;
				mConfigId = mCaptureLine.configId;
				mProcessId = mCaptureLine.processId;
				mCurrentSessionId = mCaptureLine.sessionId;
				updateTitle();
			}
			// From here mCurrentSessionId always mirrors the session of the latest reply.
			mCurrentSessionId = mCaptureLine.sessionId;

			// A signature item opens the signature screen on every redraw, without waiting for a
			// tap.
			if (mCaptureLine.dataType != null && mCaptureLine.dataType.equals("SIGNATURE"))
				startActivityForResult(new Intent(this, SignatureActivity.class), SIGNATURE_RESULT);

			// Label
			if (mCaptureLine.dataItemDescription != null)
				mDataItemLabel.setText(mCaptureLine.dataItemDescription);

			// Value. The date style follows the item's data type, with or without a default.
			if ("DATE".equals(mCaptureLine.dataType)) {
				// Set before the default is formatted, so the default of a date item is shown in
				// its own style.
				mDateFormat = DATE_FORMAT;
			} else if ("DATETIME".equals(mCaptureLine.dataType)) {
				mDateFormat = DATETIME_FORMAT;
			}
			if (!TextUtils.isEmpty(mCaptureLine.dataItemDefault)) {
				if ("DATE".equals(mCaptureLine.dataType) || "DATETIME".equals(mCaptureLine.dataType)) {
					// The default arrives in the server form yyyy-MM-dd-HH.mm.ss and is shown
					// localized; if it cannot be parsed the field is left empty.
					mDataItemValue.setText(formatDateAndTime(mCaptureLine.dataItemDefault, LOCALIZED_DATE, mDateFormat));
				} else {
					mDataItemValue.setText(mCaptureLine.dataItemDefault);
					// Selecting the default lets the next typed or scanned value replace it.
					mDataItemValue.selectAll();
				}
			} else {
				mDataItemValue.setText("");
			}

			// Keyboard input
			setInputType(mCaptureLine);

			// Notification message
			if (!TextUtils.isEmpty(mCaptureLine.info)) {
				// Only one message is shown, with info taking priority over error and error over
				// success.
				showNotification(mCaptureLine.info, NotificationView.NOTIFY_INFO);
			} else if (!TextUtils.isEmpty(mCaptureLine.error)) {
				showNotification(mCaptureLine.error, NotificationView.NOTIFY_ERROR);
			} else if (!TextUtils.isEmpty(mCaptureLine.success)) {
				showNotification(mCaptureLine.success, NotificationView.NOTIFY_SUCCESS);
			} else {
				hideNotification();
			}

			// Buttons
			toggleButtons(mCaptureLine);

			// Force LOV if lovForced is true
			if (Boolean.parseBoolean(mCaptureLine.lovForced)) {
				// A forced list opens after the buttons are set, so the user must pick from it.
				lov();
			}
			populateView();
		}

	}

	/**
	 * Converts between the server form yyyy-MM-dd-HH.mm.ss and the localized style, date or
	 * date-time as given by style (DATE_FORMAT or DATETIME_FORMAT). If the text cannot be parsed,
	 * the result is an empty string.
	 */
	private String formatDateAndTime(String dateAndTime, int format, int style) {

		// Fixed server pattern, e.g. a value of the form 2024-01-31-08.05.00 fits it; parsing is
		// strict only as far as SimpleDateFormat's lenient default allows.
		SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
		String formattedDate = "";
		java.text.DateFormat localizedFormat;
		switch (format) {
		case INTERNAL_DATE:
			// When sending datetime to IEE
			try {
				if (style == DATETIME_FORMAT) {
					localizedFormat = java.text.DateFormat.getDateTimeInstance();
					// Reads the localized text and writes the server form; unparseable text leaves
					// the result empty.
					formattedDate = serverFormat.format(localizedFormat.parse(dateAndTime));
				} else {
					localizedFormat = java.text.DateFormat.getDateInstance();
					formattedDate = serverFormat.format(localizedFormat.parse(dateAndTime));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case LOCALIZED_DATE:
			// When displaying date and time to the end user
			try {
				if (style == DATETIME_FORMAT) {
					localizedFormat = java.text.DateFormat.getDateTimeInstance();
					// Reads the server form and writes the localized style, the reverse of the
					// case above.
					formattedDate = localizedFormat.format(serverFormat.parse(dateAndTime));
				} else {
					localizedFormat = java.text.DateFormat.getDateInstance();
					formattedDate = localizedFormat.format(serverFormat.parse(dateAndTime));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		default:
			break;
		}
		// An empty string, never null, is returned for any failed parse or unknown direction.
		return formattedDate != null ? formattedDate : "";
	}

	private void hideNotification() {
		View nv = findViewById(R.id.notification);
		if (nv != null) {
			nv.setVisibility(View.GONE);
		}
	}

	private void showNotification(String message, int type) {
		NotificationView nv = (NotificationView) findViewById(R.id.notification);

		// Drops a leading code prefix, e.g. "ORA-20110: Pkg.Proc: Item missing" splits into "" and
		// "Item missing", and the second part is shown; text without the prefix splits into one
		// part and shows unchanged.
		String regex = "ORA-[0-9]+:\\s*.*:\\s*"; // strip the ORA error prefix
		String split[] = message.split(regex);
		message = split.length > 1 ? split[1] : split[0];

		nv.setText(message);
		switch (type) {
		case NotificationView.NOTIFY_INFO:
			nv.setInfo(true);
			break;
		case NotificationView.NOTIFY_ERROR:
			// Error sounds are held back while undo is set, so stepping back past items does not
			// sound each error.
			if (!undo) {
				mp.release();
				// The old player is released before a new one is made, so only one sound player is
				// held at a time.
				mp = MediaPlayer.create(this, R.raw.error);
				mp.start();
			}
			nv.setError(true);
			break;

		case NotificationView.NOTIFY_SUCCESS:
			mp.release();
			mp = MediaPlayer.create(this, R.raw.success);
			mp.start();
			nv.setSuccess(true);
			break;
		default:
			nv.setInfo(true);
			break;
		}
		nv.setVisibility(View.VISIBLE);
	}

	private void setInputType(DataCaptureLine recData) {
		final Button btnSignature;
		if (recData.dataType != null) {
			// A signature item hides the text field and shows a button that opens the signature
			// screen.
			if ("SIGNATURE".equals(recData.dataType)) {
				mDataItemValue.setVisibility(View.GONE);
				btnSignature = (Button) findViewById(R.id.action_signature);
				btnSignature.setVisibility(View.VISIBLE);
				btnSignature.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						startActivityForResult(new Intent(ProcessActivity.this, SignatureActivity.class), SIGNATURE_RESULT);
					}
				});
			} else {
				btnSignature = (Button) findViewById(R.id.action_signature);
				btnSignature.setVisibility(View.GONE);
				mDataItemValue.setVisibility(View.VISIBLE);
				if ("NUMBER".equals(recData.dataType)) {
					mDataItemValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				} else if ("UPPER".equals(recData.dataCasing)) {
					mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				} else if ("EMAIL".equals(recData.dataType)) {
					mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				} else if ("URI".equals(recData.dataType)) {
					mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				} else if ("DATE".equals(recData.dataType)) {
					mDataItemValue.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
				} else {
					// DATETIME and any other type fall back to plain text input.
					mDataItemValue.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			}
		}
	}

	private void populateView() {
		final TableLayout tl = (TableLayout) findViewById(R.id.summary);
		// The summary is rebuilt from previousItems on every reply, so old rows must be removed
		// first.
		tl.removeAllViews();

		List<DataCaptureLine> items = mCaptureLine.previousItems;
		if (items != null) {
			for (final DataCaptureLine item : items) {
				TableRow tr = (TableRow) View.inflate(this, R.layout.process_list_row, null);
				TextView title = (TextView) tr.findViewById(R.id.list_title);
				TextView descr = (TextView) tr.findViewById(R.id.list_item);

				title.setText(item.dataItemDescription);
				if (item.dataItemValue != null) {
					if (item.dataType != null) {
						if (item.dataType.equals("DATE") || item.dataType.equals("DATETIME")) {
							// Date rows are shown in the localized style chosen from each row's
							// own type, not from mDateFormat.
							String itemValue = formatDateAndTime(item.dataItemValue, LOCALIZED_DATE,
									item.dataType.equals("DATE") ? DATE_FORMAT : DATETIME_FORMAT);
							descr.setText(itemValue);
						} else if (item.dataType.equals("SIGNATURE")) {
							// A signature row shows a link that opens the stored signature by its
							// reference key.
							descr.setText("Saved");
							descr.setPaintFlags(descr.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
							descr.setClickable(true);
							descr.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(ProcessActivity.this, SignatureActivity.class);
									intent.putExtra("SIGNATURE_REF_KEY", item.dataItemValue);
									// The result of this viewer comes back through the signature
									// branch of onActivityResult.
									startActivityForResult(intent, SIGNATURE_RESULT);
								}
							});
						} else {
							descr.setText(item.dataItemValue);
						}
					} else {
						descr.setText(item.dataItemValue);
					}
				} else {
					descr.setText("");
				}
				tl.addView(tr);
			}
		}
	}

	private void toggleButtons(DataCaptureLine data) {

		boolean actionLov = false;
		if (data.actions != null) {
			// Actions come as one string joined by ^, e.g. "SAVE^UNDO"; it is sorted because
			// binarySearch only works on sorted arrays, and that example enables Undo but not
			// Next.
			String actions[] = data.actions.split("\\^");
			Arrays.sort(actions);

			mBtnSave.setEnabled(true);
			mBtnUndo.setEnabled(Arrays.binarySearch(actions, "UNDO") > -1);
			mBtnNext.setEnabled(Arrays.binarySearch(actions, "NEXT") > -1);
			actionLov = Arrays.binarySearch(actions, "LOV") > -1 ? true : false;
			// A forced list enables the LOV button even when LOV is not among the actions.
			actionLov = (actionLov || Boolean.parseBoolean(data.lovForced)) ? true : false;
		} else {
			mBtnUndo.setEnabled(false);
			mBtnNext.setEnabled(false);
			// With no actions, Save keeps whatever state it had before.
			mBtnLov.setEnabled(false);
		}

		mBtnLov.setEnabled(actionLov);

		mBtnScan.setEnabled(true);
		mBtnCal.setEnabled("DATE".equals(data.dataType) || "DATETIME".equals(data.dataType));

		// Photos need both the item's camera flag and storage permission from MenuActivity.
		mBtnPhoto.setEnabled(Boolean.parseBoolean(data.cameraEnabled) && MenuActivity.checkExternalStoragePermissions(mContext));

		// A completed session hides the input and disables every action, overriding all the
		// settings above.
		if (Boolean.parseBoolean(data.sessionCompleted)) {
			findViewById(R.id.input_process).setVisibility(View.GONE);
			mBtnSave.setEnabled(false);
			mBtnScan.setEnabled(false);
			mBtnUndo.setEnabled(false);
			mBtnNext.setEnabled(false);
			mBtnLov.setEnabled(false);
			mBtnCal.setEnabled(false);
			mBtnPhoto.setEnabled(false);
		}
	}

	private void startCamera() {

		// Get the File path from SDCardHandler.
		try {
			// The path is stored in the static field so it is still known when the camera returns.
			PHOTO_URI = SDCardHandler.createExternalStorageFile(SDCardHandler.createUniqueFileName("Scan It", "_photo_", "jpg"));
		} catch (IOException e) {
			Log.e(TAG, "Error getting file name from SDCardHandler", e);
			Toast.makeText(ProcessActivity.this, getString(R.string.process_activity_file_write_error), Toast.LENGTH_LONG).show();
			return;
		}

		// create Intent to take a picture and return control to the calling
		// application
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Without an app that can take pictures the user gets a toast and nothing starts.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// The file is offered to the camera app through the FileProvider with this authority,
			// so the camera can write into it.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ProcessActivity.this,
					"com.draterio.scanit.camerafileprovider", new File(PHOTO_URI)));

			// start the image capture Intent
			startActivityForResult(cameraIntent, IMAGE_CAPTURE_RESULT);
		} else {
			Toast.makeText(mContext, "Could not identify camera application", Toast.LENGTH_SHORT).show();
		}
	}

	private void savePhoto() {
		// The path travels as the task parameter and is also kept by the task for deleting the
		// file afterwards.
		new SavePhotoAsyncTask(mContext, getString(R.string.save_photo)).execute(PHOTO_URI);
	}

	private void save() {
		save(null);
	}

	private void save(byte[] image) {
		// The field text is read first; every send goes through ExecuteDataCaptureLineAsyncTask
		// even when no line is loaded, then with an empty record.
		String value = mDataItemValue.getText().toString();
		CloudRecord rec = new CloudRecord();
		if (mCaptureLine != null) {
			rec.addParam("SessionId", mCaptureLine.sessionId);
			rec.addParam("Actions", "SAVE");
			if ("DATE".equals(mCaptureLine.dataType) || "DATETIME".equals(mCaptureLine.dataType)) {
				// Date items are converted to the server form with mDateFormat; text that does not
				// parse is sent as an empty value.
				value = formatDateAndTime(value, INTERNAL_DATE, mDateFormat);
			}
			if (mCaptureLine.dataType != null && mCaptureLine.dataType.equals("SIGNATURE")) {
				// For a signature the bytes are added; a plain save() passes null here.
				rec.addParam("BinaryObject", image);
			}
			rec.addParam("DataItemValue", value);
			// Objid and Objversion identify the line as the server last returned it.
			rec.addParam("Objid", mCaptureLine.objid);
			rec.addParam("Objversion", mCaptureLine.objversion);
		}
		new ExecuteDataCaptureLineAsyncTask(this, R.string.save_data).execute(rec);
	}

	/**
	 * Sends REMOVE for the current session; the reply may still route back to the menu through
	 * onPostExecute.
	 */
	private void CheckAndRemoveEmptySession() {
		CloudRecord rec = new CloudRecord();
		if (mCaptureLine != null) {
			rec.addParam("SessionId", mCaptureLine.sessionId);
			// Actions name the server-side operation, here REMOVE for a session with no items.
			rec.addParam("Actions", "REMOVE");
		}
		new ExecuteDataCaptureLineAsyncTask(this, R.string.load_menu).execute(rec);
	}

	private void undo() {
		CloudRecord rec = new CloudRecord();
		if (mCaptureLine != null) {
			rec.addParam("SessionId", mCaptureLine.sessionId);
			rec.addParam("Actions", "UNDO");

		}

		// Set before the request so the reply's error sound is suppressed.
		undo = true;
		new ExecuteDataCaptureLineAsyncTask(this, R.string.undo_data).execute(rec);
	}

	private void next() {
		CloudRecord rec = new CloudRecord();
		if (mCaptureLine != null) {
			rec.addParam("SessionId", mCaptureLine.sessionId);
			rec.addParam("ConfigId", mConfigId);
			rec.addParam("Site", mSite);
			// NEXT also sends config and site, which the server can use to pick the next session.
			rec.addParam("Actions", "NEXT");

		}

		new ExecuteDataCaptureLineAsyncTask(this, R.string.save_data).execute(rec);
	}

	private void lov() {
		Intent intent = new Intent(mContext, LovActivity.class);
		// Needs a loaded capture line; the current field text goes along as the search statement
		// and the shown notification is passed on so the list screen can show it too.
		intent.putExtra("SESSION_ID", mCaptureLine.sessionId);

		intent.putExtra("DATA_ITEM", mDataItemLabel.getText().toString());
		intent.putExtra("PROCESS_NAME", mProcessName);
		intent.putExtra("SITE", mSite);
		intent.putExtra("INPUTTYPE", mDataItemValue.getInputType());
		intent.putExtra("LOVSEARCHSTATEMENT", mDataItemValue.getText().toString());

		NotificationView nv = (NotificationView) findViewById(R.id.notification);
		// The notification is passed only while it is on screen.
		if (nv.isShown()) {
			intent.putExtra("NOTIFICATION", nv.getText());
			intent.putExtra("NOTIFICATION_TYPE", nv.getType());
		}
		startActivityForResult(intent, LOV_RESULT);
	}

	/**
	 * Sends one record to the session resource and turns the reply into the new screen state or a
	 * return to the menu.
	 */
	private class ExecuteDataCaptureLineAsyncTask extends IFSCloudAsyncTask<CloudRecord, Void, DataCaptureLine[]> {

		public ExecuteDataCaptureLineAsyncTask(Context context, Object dialogMsg) {
			super(context, dialogMsg);
		}

		protected void onPostExecute(DataCaptureLine[] result) {
			super.onPostExecute(result);
			if (result != null) {
				// Only the first line of the reply is used.
				mCaptureLine = result[0];
				// A reply without an error ends undo mode, so later errors make their sound again.
				if (TextUtils.isEmpty(mCaptureLine.error) && undo)
					undo = false;
				// Only the exact text "TRUE" returns to the menu, playing the success sound first
				// when the reply carries a success message.
				if (mCaptureLine.returnToMenu != null && mCaptureLine.returnToMenu.equals("TRUE")) {
					if (!TextUtils.isEmpty(mCaptureLine.success)) {
						mp.release();
						mp = MediaPlayer.create(getApplicationContext(), R.raw.success);
						mp.start();
					}
					// CLEAR_TOP with SINGLE_TOP brings back the menu already in the stack instead
					// of adding a second one.
					Intent intent = new Intent(mContext, MenuActivity.class);
					// the open menu comes back instead of a second one
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				} else {
					// A line without a session id is treated as a failed call and shown as a cloud
					// error.
					if (mCaptureLine.sessionId == 0) {
						error(R.string.cloud_exception);
					} else {
						updateUI();
					}
				}
			}
		}

		@Override
		protected DataCaptureLine[] doInBackground(CloudRecord... params) {
			DataCaptureLineProxy webService = new DataCaptureLineProxy(mContext);
			// Asks for page 0 with up to 400 rows.
			webService.setURLParameter("pageSize", Integer.toString(400));
			webService.setURLParameter("page", Integer.toString(0));
			try {
				// Each caught failure is reported through error() and the task returns null, so
				// onPostExecute changes nothing.
				return webService.get("ScanIt.Session", params[0]);
			} catch (UnauthorizedException e) {
				error(e.getMessage());
			} catch (OfflineException e) {
				error(e.getMessage());
			} catch (CloudException e) {
				error(e.getMessage());
			}
			return null;
		}
	}// end ExecuteDataCaptureLineAsyncTask

	/**
	 * Shrinks the captured photo, uploads it as a PHOTO blob for the current session line and
	 * reports the result.
	 */
	private class SavePhotoAsyncTask extends IFSCloudAsyncTask<String, Void, Blob[]> {
		private String mFilePath;

		public SavePhotoAsyncTask(Context context, Object dialogMsg) {
			super(context, dialogMsg);
		}

		/**
		 * Success means a blob id above 0; success or not, the local photo file is deleted
		 * afterwards.
		 */
		protected void onPostExecute(Blob[] result) {
			super.onPostExecute(result);
			if (result != null && result[0].blobId > 0) {
				Toast.makeText(ProcessActivity.this, R.string.photo_saved, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ProcessActivity.this, R.string.photo_not_saved, Toast.LENGTH_SHORT).show();
			}
			// Delete photo from storage
			new File(mFilePath).delete();
		}

		@Override
		protected Blob[] doInBackground(String... params) {
			try {
				// Stored for onPostExecute, which deletes the file after the upload.
				mFilePath = params[0];
				byte[] data = resizePhoto(mFilePath);
				if (data != null) {
					BlobProxy proxy = new BlobProxy(ProcessActivity.this);
					proxy.setURLParameter("pageSize", "1");
					proxy.setURLParameter("page", "0");
					CloudRecord record = new CloudRecord();
					record.addParam("Blob", data);
					// The photo is linked to the current session and line number of mCaptureLine.
					record.addParam("CaptureSessionId", mCaptureLine.sessionId);
					record.addParam("CaptureSessionLineNo", mCaptureLine.sessionLineNo);
					record.addParam("ContentTypeDb", "PHOTO");
					return proxy.put("ScanIt.BlobResource", record);
				}
			} catch (Exception e) {
				error(e.getMessage());
			}
			return null;
		}

		/**
		 * The first decode reads only the size; the second decodes at a power-of-two sample size
		 * so the longer side ends near 1024 pixels.
		 */
		private byte[] resizePhoto(String photoAddress) {
			int maxWidth = 1024;
			int maxHeight = 1024;
			Options boundsOptions = new Options();
			Options decodeOptions = new Options();
			boundsOptions.inScaled = false;
			decodeOptions.inScaled = false;
			boundsOptions.inJustDecodeBounds = true;
			Bitmap bitmap;
			BitmapFactory.decodeFile(photoAddress, boundsOptions);

			// the image has smaller dimensions than ideal -> load to normal way
			if ((boundsOptions.outHeight <= maxHeight) && (boundsOptions.outWidth <= maxWidth)) {
				// Photos within 1024 by 1024 are decoded at full size.
				decodeOptions.inSampleSize = 1;
				bitmap = BitmapFactory.decodeFile(photoAddress, decodeOptions);

			} else {
				double yRatio = maxHeight / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth);
				// Sample size is 2 to the rounded log2 of the longer side over 1024, e.g. 4096
				// wide gives ratio 0.25, log 2, sample size 4 and 1024 pixels; 3000 gives 1.55,
				// rounded 2, sample size 4 and 750.
				decodeOptions.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(yRatio) / Math.log(0.5)));
				bitmap = BitmapFactory.decodeFile(photoAddress, decodeOptions);
			}
			ByteArrayOutputStream imageContent = new ByteArrayOutputStream();

			// Re-encoded as JPEG at quality 50, and those bytes are what is uploaded.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, imageContent);

			return imageContent.toByteArray();
		}
	}// end SavePhotoAsyncTask
}
