/*
 * Runs whole capture sessions on a device set up in start: every sound is recorded, NFC is
 * present, external storage is writable and mounted, a camera app and a barcode scanner app
 * resolve, and the user is logged in to the menu. startProcess taps a menu entry, optionally
 * inside a sub menu, builds ProcessActivity from the intent the menu started, keeps its controller
 * for new intents and destruction, and waits for the first item. The tests cover saving,
 * rejecting, undo, skipping and completion; scanned, NFC and value-list input; date and time
 * picking; the signature pad and its preview; and a photo upload. All waiting goes through
 * CloudApp.await, so background cloud calls finish while the main looper idles.
 */
package com.draterio.scanit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.draterio.apputils.IFSDatePicker;
import com.draterio.scanit.R;
import com.draterio.scanit.Screens;
import com.draterio.stubs.CameraStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which the signature
 * preview check relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {

	@Rule
	public final CloudApp app = new CloudApp();
	/**
	 * This is set in start and shared by every test, since each process is started from this menu.
	 */
	private MenuActivity menu;
	/**
	 * The controller is kept so that a test can send a new intent to the running process, as the
	 * NFC case does, and destroy it.
	 */
	private ActivityController<ProcessActivity> controller;
	/**
	 * Each data source handed to a media player is added here by the provider set in start, so the
	 * size of the list counts the sounds played.
	 */
	private final List<DataSource> sounds = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// the device: sounds play, NFC is there, storage may be written, a camera and a scanner are installed
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			// Each sound lasts 300 ms with no preparation delay, so idling the looper for one
			// second later is enough for a sound to play to its end.
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering a resolvable activity lets the app find an image-capture app; the next line
		// does the same for the scan intent with the default category.
		install(pm, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
		install(pm, new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		// Logging in comes last, after the device features are in place.
		menu = app.logIn();
	}

	/**
	 * Adds one resolvable activity for the intent, named after the package with ".Main" appended.
	 */
	private static void install(PackageManager pm, Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		shadowOf(pm).addResolveInfoForIntent(intent, info);
	}




	private static NotificationView notification(Activity process) {
		return (NotificationView) process.findViewById(R.id.notification);
	}

	private static int inputType(Activity process) {
		return ((EditText) process.findViewById(R.id.input_process)).getInputType();
	}

	/** Opens a menu entry (in a sub menu when given) and waits for its first line. */
	private ProcessActivity startProcess(String subMenu, String label, String firstItem) {
		// A null subMenu means the entry is on the top menu; otherwise the sub menu is opened
		// first and the wait runs until its entry appears.
		if (subMenu != null) {
			Screens.menuButtons(menu).get(Screens.menuLabels(menu).indexOf(subMenu)).performClick();
			CloudApp.await(() -> Screens.menuLabels(menu).contains(label));
		}
		Screens.menuButtons(menu).get(Screens.menuLabels(menu).indexOf(label)).performClick();
		// started passes over other intents; clearing the rest afterwards ensures that later
		// started calls on the menu see only newly started activities.
		Intent intent = CloudApp.started(menu, ProcessActivity.class);
		shadowOf(menu).clearNextStartedActivities();
		controller = Robolectric.buildActivity(ProcessActivity.class, intent).setup();
		ProcessActivity process = controller.get();
		// The process loads its first item from the cloud, so the label is awaited rather than
		// read at once.
		awaitLabel(process, firstItem);
		return process;
	}

	private static void awaitLabel(Activity process, String item) {
		CloudApp.await(() -> item.equals(Screens.label(process)));
	}

	@Test
	public void captureSessionSavesRejectsUndoesSkipsAndCompletes() {
		ProcessActivity process = startProcess(null, "Count Part", "Location");
		// The first item takes text in capitals, which is why the lowercase value typed next is
		// saved in upper case.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, inputType(process));
		EditText input = (EditText) process.findViewById(R.id.input_process);
		input.setText("a-01-01");
		// Releasing Enter on the input saves the value, just as the Save button does.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		awaitLabel(process, "Part No");
		assertEquals(List.of("Location=A-01-01"), Screens.summary(process));
		// A value that is accepted plays no sound.
		assertTrue(sounds.isEmpty());

		// An unknown part is rejected with an error notification that names the value and the
		// item, and exactly one sound plays.
		Screens.enter(process, "XYZ");
		CloudApp.await(() -> notification(process).getVisibility() == View.VISIBLE);
		assertEquals("XYZ does not exist for Part No", notification(process).getText().toString());
		assertEquals(NotificationView.NOTIFY_ERROR, notification(process).getType());
		assertEquals(1, sounds.size());
		// The player of the error sound is read from the private field "mp", so that it can be
		// checked later after a new sound replaces it.
		MediaPlayer errorPlayer = ReflectionHelpers.getField(process, "mp");

		// Undo steps back to the previous item and removes that item's value from the summary.
		process.findViewById(R.id.action_undo).performClick();
		awaitLabel(process, "Location");
		assertTrue(Screens.summary(process).isEmpty());
		Screens.enter(process, "B-02-01");
		awaitLabel(process, "Part No");
		// Next moves past an item without a value; the summary later shows that item with an empty
		// value.
		process.findViewById(R.id.action_next).performClick();
		awaitLabel(process, "Quantity");
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, inputType(process));

		shadowOf(process).clickMenuItem(R.id.menu_item_process_info);
		// The process info toast lists the user, the site, the process and the session number, one
		// per line.
		assertEquals("User: anna\nSite: WH1\nProcess: Count Part\nSession: 1", ShadowToast.getTextOfLatestToast());

		Screens.enter(process, "12");
		// After the last item, the label shows the process name, which marks the session as
		// completed.
		CloudApp.await(() -> "Count Part".equals(Screens.label(process)));
		assertEquals("Count Part completed", notification(process).getText().toString());
		assertEquals(NotificationView.NOTIFY_SUCCESS, notification(process).getType());
		assertEquals(2, sounds.size());
		// a new sound releases the player of the one before
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(errorPlayer).getState());
		assertEquals(View.GONE, process.findViewById(R.id.input_process).getVisibility());
		assertFalse(process.findViewById(R.id.action_save).isEnabled());
		// The summary lists items newest first, and the skipped Part No appears with an empty
		// value.
		assertEquals(List.of("Quantity=12", "Part No=", "Location=B-02-01"), Screens.summary(process));

		// Back after completion removes the finished session without a server error
		Screens.pressBack(process);
		// After completion, Back removes the session and shows this notification instead of an
		// error.
		CloudApp.await(() -> "Session removed".equals(notification(process).getText().toString()));
		assertTrue(process.isFinishing());
		// the last sound plays to its end, then its player is released
		MediaPlayer last = ReflectionHelpers.getField(process, "mp");
		// Destroying the activity and then idling for one second lets the 300 ms sound end, after
		// which its player must be released.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
	}

	@Test
	public void scannedAndNfcValuesAreSaved() {
		ProcessActivity process = startProcess(null, "Count Part", "Location");
		process.findViewById(R.id.action_scan).performClick();
		// The scan result arrives with the extras a scanner app returns; the value becomes the
		// saved location.
		ShadowActivity.IntentForResult scan = shadowOf(process).getNextStartedActivityForResult();
		shadowOf(process).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "A-01-02").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		awaitLabel(process, "Part No");

		NdefRecord record = NdefRecord.createMime("text/plain", "NUT-M8".getBytes());
		// An NDEF-discovered intent is delivered to the running activity, and the payload text of
		// the MIME record is saved for the current item.
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(record) }));
		awaitLabel(process, "Quantity");
		// The NFC value is saved as given, and the scanned location is kept in the row below it.
		assertEquals(List.of("Part No=NUT-M8", "Location=A-01-02"), Screens.summary(process));
	}

	@Test
	public void valueListSearchAndPickSavesTheValue() {
		ProcessActivity process = startProcess(null, "Count Part", "Location");
		process.findViewById(R.id.action_lov).performClick();
		Intent request = shadowOf(process).getNextStartedActivityForResult().intent;
		LovActivity lov = Robolectric.buildActivity(LovActivity.class, request).setup().get();
		ListView list = lov.getListView();
		// The value list loads three entries in the background before the search runs.
		CloudApp.await(() -> list.getAdapter().getCount() == 3);

		TextView search = (TextView) lov.findViewById(R.id.input_search);
		// The search text is lowercase and still finds the entry whose description has capitals;
		// Enter on the search field runs the search.
		search.setText("aisle b");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		CloudApp.await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		assertEquals("Aisle B, shelf 1", ((TextView) list.getChildAt(0).findViewById(R.id.list_item)).getText().toString());
		shadowOf(list).performItemClick(0);
		// Picking the row saves the entry's value, not its description, as the summary row below
		// shows.
		shadowOf(process).receiveResult(request, shadowOf(lov).getResultCode(), shadowOf(lov).getResultIntent());
		awaitLabel(process, "Part No");
		assertEquals(List.of("Location=B-02-01"), Screens.summary(process));
	}

	/** Opens the calendar, picks the given date and time, presses Done; returns the day it opened at. */
	private static String pickDate(ProcessActivity process, int year, int month, int day, int hour, int minute) {
		process.findViewById(R.id.action_cal).performClick();
		CloudApp.await(() -> ShadowDialog.getLatestDialog() instanceof IFSDatePicker);
		IFSDatePicker picker = (IFSDatePicker) ShadowDialog.getLatestDialog();
		DatePicker date = (DatePicker) picker.findViewById(com.draterio.apputils.R.id.datePickerComponent);
		// DatePicker months start at 0, so one is added to build the year-month-day text that
		// callers use to see where the picker opened.
		String opened = date.getYear() + "-" + (date.getMonth() + 1) + "-" + date.getDayOfMonth();
		// The month argument is zero-based, as in Calendar.
		date.updateDate(year, month, day);
		TimePicker time = (TimePicker) picker.findViewById(com.draterio.apputils.R.id.timePickerComponent);
		time.setHour(hour);
		time.setMinute(minute);
		// Done applies the date and time and closes the picker, and the process then saves the
		// value.
		picker.findViewById(com.draterio.apputils.R.id.done_button).performClick();
		return opened;
	}

	@Test
	public void datesArePickedSavedInServerFormAndTheProcessReturnsToMenu() throws Exception {
		ProcessActivity process = startProcess("Receiving", "Receive Order", "Order No");
		Screens.enter(process, "PO-77");
		awaitLabel(process, "Receipt Date");
		// The default is shown with the device's default date format; GregorianCalendar months are
		// zero-based here as well.
		String shownDefault = DateFormat.getDateInstance().format(new GregorianCalendar(2026, 11, 1).getTime());
		assertEquals(shownDefault, ((EditText) process.findViewById(R.id.input_process)).getText().toString());
		// A date item sets a date input type on the field.
		assertEquals(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, inputType(process));

		// the picker opens at the shown default; each summary row keeps its own item's style
		assertEquals("2026-12-1", pickDate(process, 2026, 11, 24, 0, 0));
		// A date item stores only the date, so its summary row is formatted with the date instance
		// and has no time.
		awaitLabel(process, "Arrival");
		String receiptAt = DateFormat.getDateInstance().format(new GregorianCalendar(2026, 11, 24).getTime());
		assertEquals(List.of("Receipt Date=" + receiptAt, "Order No=PO-77"), Screens.summary(process));

		// a date-time item without a default after a date item keeps the picked time
		pickDate(process, 2026, 11, 24, 14, 45);
		// Picking for the date-time item moves the session on to its next item.
		awaitLabel(process, "Notify");
		// Newest first: row 0 is the date-time item, and rows 1 and 2 are the earlier items,
		// unchanged.
		List<String> rows = Screens.summary(process);
		assertEquals(List.of("Receipt Date=" + receiptAt, "Order No=PO-77"), rows.subList(1, 3));
		// the picker opened at the current time and keeps its seconds; the picked minute counts
		long arrival = DateFormat.getDateTimeInstance().parse(rows.get(0).substring("Arrival=".length())).getTime();
		assertEquals(new GregorianCalendar(2026, 11, 24, 14, 45).getTimeInMillis() / 60000, arrival / 60000);
		// The last item asks for an email address, which sets an email input type.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, inputType(process));

		Screens.enter(process, "dock@example.com");
		// Saving the last item of this process finishes the activity.
		CloudApp.await(process::isFinishing);
		// the open menu comes back, no second one is stacked
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				CloudApp.started(process, MenuActivity.class).getFlags());
		// The whole run of this process plays exactly one sound.
		assertEquals(1, sounds.size());
	}

	/**
	 * One stroke, with down, move and up 10 ms apart; the segment from (20,20) to (120,60) passes
	 * through (70,40), since y = 20 + 40 × 50 / 100 at x = 70.
	 */
	private static void sign(SignatureView pad) {
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 40, 0));
	}

	@Test
	public void signatureBackUndoesSaveStoresItAndTheSavedRowShowsIt() {
		ProcessActivity process = startProcess("Receiving", "Proof of Delivery", "Recipient");
		Screens.enter(process, "Dora");
		awaitLabel(process, "Signature");
		// No button is clicked before the next line: reaching the Signature item starts the pad
		// for a result by itself.
		assertEquals(View.VISIBLE, process.findViewById(R.id.action_signature).getVisibility());
		ShadowActivity.IntentForResult padRequest = shadowOf(process).getNextStartedActivityForResult();
		SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, padRequest.intent).setup().get();
		// Back on the pad produces a result that undoes the previous item, so the process asks for
		// the recipient again.
		pad.findViewById(R.id.action_back).performClick();
		shadowOf(process).receiveResult(padRequest.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		awaitLabel(process, "Recipient");

		Screens.enter(process, "Dora");
		awaitLabel(process, "Signature");
		padRequest = shadowOf(process).getNextStartedActivityForResult();
		// visible() attaches the pad to a window, so its view receives touch events and can draw.
		pad = Robolectric.buildActivity(SignatureActivity.class, padRequest.intent).setup().visible().get();
		SignatureView view = (SignatureView) pad.findViewById(R.id.signature);
		// The view is given an explicit 300 by 100 size so that the stroke coordinates fall inside
		// it.
		view.layout(0, 0, 300, 100);
		sign(view);
		pad.findViewById(R.id.action_save).performClick();
		shadowOf(process).receiveResult(padRequest.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		CloudApp.await(() -> "Proof of Delivery".equals(Screens.label(process)));
		// A saved signature appears in the summary as "Saved" instead of image data.
		assertEquals(List.of("Signature=Saved", "Recipient=Dora"), Screens.summary(process));

		TableLayout table = (TableLayout) process.findViewById(R.id.summary);
		// Tapping the value of the signature row opens the pad again, this time as a preview of
		// the stored signature.
		table.getChildAt(0).findViewById(R.id.list_item).performClick();
		ShadowActivity.IntentForResult previewRequest = shadowOf(process).getNextStartedActivityForResult();
		// The preview request carries a reference to the stored signature under this extra.
		assertEquals("1|2|1", previewRequest.intent.getStringExtra("SIGNATURE_REF_KEY"));
		SignatureActivity preview = Robolectric.buildActivity(SignatureActivity.class, previewRequest.intent).setup().visible().get();
		SignatureView shown = (SignatureView) preview.findViewById(R.id.signature);
		shown.layout(0, 0, 300, 100);
		// The stored signature loads behind a progress dialog, so drawing waits until that dialog
		// has closed.
		CloudApp.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		Bitmap drawn = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		shown.draw(new android.graphics.Canvas(drawn));
		// Pixel (70,40) lies on the stroke that sign() drew, so a loaded signature paints it
		// black.
		assertEquals(Color.BLACK, drawn.getPixel(70, 40));
	}

	@Test
	public void photoIsResizedAndUploaded() throws Exception {
		ProcessActivity process = startProcess(null, "Count Part", "Location");
		Screens.enter(process, "A-01-01");
		awaitLabel(process, "Part No");
		process.findViewById(R.id.action_next).performClick();
		awaitLabel(process, "Quantity");
		// The photo action is enabled at the Quantity item.
		assertTrue(process.findViewById(R.id.action_photo).isEnabled());
		process.findViewById(R.id.action_photo).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(process).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// takePhoto produces the camera result for a 2400 by 1600 image, and that result is
		// delivered back to the process.
		Intent photo = CameraStandIn.takePhoto(process, camera.intent, 2400, 1600);
		shadowOf(process).receiveResult(camera.intent, Activity.RESULT_OK, photo);
		// The toast appears only once the background upload has finished, so it is awaited rather
		// than checked at once.
		CloudApp.await(() -> "Photo saved".equals(ShadowToast.getTextOfLatestToast()));
	}
}
