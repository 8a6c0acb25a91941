/*
 * Tests the library's Android helpers one by one under Robolectric: the long-text editor, the date
 * picker, TaskFragment, AwakeIntentService with its wake lock, ConfigAwareAsyncTask, the error
 * dialog, the title and transition utilities, text helpers, SDCardHandler, PropertyUtils and
 * AccountHelper's sync helpers. setUp resets state through Fresh.install and keeps the application
 * context. The nested Host, Work, Aware, Count and Titled classes play the caller's side of each
 * API. Tests that start awake work or create ConfigAwareActivity subclasses first register an
 * account and list its GUID under the account_guid_list property.
 */
package com.draterio.apputils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draterio.scanit.Fresh;
import com.draterio.stubs.AccountManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private Context context;

	@Before
	public void setUp() {
		Fresh.install();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds and fully starts the editor with the given extras, so its views exist and can be
	 * clicked.
	 */
	private static ActivityController<LongTextEditor> editor(Intent intent) {
		return Robolectric.buildActivity(LongTextEditor.class, intent).setup();
	}

	@Test
	public void longTextEditorReturnsTheTextAndRefusesEmptyOrTooLongText() {
		// With a limit of 12 and empty text refused, edited text within the limit comes back in
		// KEY_TEXT with RESULT_OK.
		LongTextEditor edit = editor(new Intent().putExtra(LongTextEditor.KEY_TEXT, "first note")
				.putExtra(LongTextEditor.KEY_CAPTION, "Note").putExtra(LongTextEditor.KEY_MAX_LENGTH, 12)
				.putExtra(LongTextEditor.KEY_EMPTY_TEXT_ALLOWED, false)).get();
		assertEquals("Note", edit.getTitle().toString());
		EditText text = (EditText) edit.findViewById(R.id.long_text_editor_text);
		assertEquals("first note", text.getText().toString());
		text.setText("second note");
		edit.findViewById(R.id.long_text_editor_ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("second note", shadowOf(edit).getResultIntent().getStringExtra(LongTextEditor.KEY_TEXT));

		// Without a KEY_TEXT extra the field starts empty, so OK is refused with a toast and the
		// result stays RESULT_CANCELED.
		edit = editor(new Intent().putExtra(LongTextEditor.KEY_MAX_LENGTH, 5).putExtra(LongTextEditor.KEY_EMPTY_TEXT_ALLOWED, false)).get();
		text = (EditText) edit.findViewById(R.id.long_text_editor_text);
		edit.findViewById(R.id.long_text_editor_ok_button).performClick();
		assertEquals("The text may not be empty.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		// the editor stays open, so the text can be corrected
		assertFalse(edit.isFinishing());
		// Empty text is allowed here, but the limit of 5 refuses eight characters with a toast
		// that gives both numbers; a five-character text is then accepted.
		edit = editor(new Intent().putExtra(LongTextEditor.KEY_MAX_LENGTH, 5)).get();
		((EditText) edit.findViewById(R.id.long_text_editor_text)).setText("too long");
		edit.findViewById(R.id.long_text_editor_ok_button).performClick();
		assertEquals("The text may be at most 5 characters long; it has 8.", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		((EditText) edit.findViewById(R.id.long_text_editor_text)).setText("short");
		edit.findViewById(R.id.long_text_editor_ok_button).performClick();
		assertEquals("short", shadowOf(edit).getResultIntent().getStringExtra(LongTextEditor.KEY_TEXT));

		// A read-only editor disables its field, and OK leaves the result at RESULT_CANCELED.
		edit = editor(new Intent().putExtra(LongTextEditor.KEY_TEXT, "fixed").putExtra(LongTextEditor.KEY_READ_ONLY, true)).get();
		assertFalse(edit.findViewById(R.id.long_text_editor_text).isEnabled());
		edit.findViewById(R.id.long_text_editor_ok_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
	}

	@Test
	public void datePickerShowsThePartsOfItsFormatAndDoneHandsTheCalendar() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The start value has a time of day, so the date-only result can show that the time was
		// dropped.
		Calendar date = new GregorianCalendar(2026, 0, 15, 9, 30);
		final List<Calendar> picked = new ArrayList<>();
		// DATE_ONLY hides the time component; TIME_ONLY below hides the date component instead.
		IFSDatePicker picker = new IFSDatePicker(activity, date, IFSDatePicker.DateTimePickerFormat.DATE_ONLY);
		picker.setOnDateSetListener(picked::add);
		picker.show();
		assertEquals(View.GONE, picker.findViewById(R.id.timePickerComponent).getVisibility());
		((DatePicker) picker.findViewById(R.id.datePickerComponent)).updateDate(2026, 1, 20);
		// Done hands exactly one Calendar to the listener and dismisses the dialog.
		picker.findViewById(R.id.done_button).performClick();
		assertEquals(1, picked.size());
		// a date-only pick drops the time of day
		assertEquals(new GregorianCalendar(2026, 1, 20).getTime(), picked.get(0).getTime());
		assertFalse(picker.isShowing());

		// This constructor takes no start value, only the format.
		IFSDatePicker time = new IFSDatePicker(activity, IFSDatePicker.DateTimePickerFormat.TIME_ONLY);
		time.show();
		assertEquals(View.GONE, time.findViewById(R.id.datePickerComponent).getVisibility());
		assertEquals(View.VISIBLE, time.findViewById(R.id.timePickerComponent).getVisibility());
	}

	/** A caller's activity for TaskFragment and for ConfigAwareAsyncTask. */
	public static class Host extends FragmentActivity implements TaskFragment.TaskCallbacks<Object, Integer, String> {
		/**
		 * Each callback appends a tag, so the list shows the order in which the fragment called
		 * them.
		 */
		final List<String> events = new ArrayList<>();
		/**
		 * Counted down when the executor body runs, which lets a test wait for the work even when
		 * no callback reaches an activity.
		 */
		final CountDownLatch worked = new CountDownLatch(1);

		public void onPreExecute() {
			events.add("pre");
		}

		public void onProgressUpdate(Integer progress) {
			events.add("progress " + progress);
		}

		public void onCancelled() {
			events.add("cancelled");
		}

		public void onPostExecute(String result) {
			events.add("post " + result);
		}

		/**
		 * The fragment gets its work from the activity; this executor ignores its parameters and
		 * returns "worked".
		 */
		public TaskFragment.TaskExecutor<Object, String> getExecutor() {
			return params -> {
				worked.countDown();
				return "worked";
			};
		}
	}

	@Test
	public void taskFragmentRunsItsTaskForTheActivity() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// The fragment is attached at once; the loop then runs main-looper messages for up to five
		// seconds until two events have arrived.
		host.getSupportFragmentManager().beginTransaction().add(new TaskFragment<Object, Integer, String>(), "task").commitNow();
		long end = System.currentTimeMillis() + 5000;
		while (host.events.size() < 2 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No progress event is expected, because the executor publishes none.
		assertEquals(List.of("pre", "post worked"), host.events);

		// queued behind another task; the activity leaves before the work starts
		CountDownLatch busy = new CountDownLatch(1);
		// This job occupies AsyncTask's shared serial executor until busy is counted down, so the
		// fragment's task queues behind it.
		android.os.AsyncTask.execute(() -> {
			try {
				busy.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		Host leaving = Robolectric.buildActivity(Host.class).setup().get();
		TaskFragment<Object, Integer, String> queued = new TaskFragment<>();
		leaving.getSupportFragmentManager().beginTransaction().add(queued, "task").commitNow();
		// The fragment is removed before the blocking job ends, so its task can only start after
		// the activity has let it go.
		leaving.getSupportFragmentManager().beginTransaction().remove(queued).commitNow();
		busy.countDown();
		// The work still runs once the executor is free; only the latch is checked, not any
		// callback to the departed activity.
		assertTrue(leaving.worked.await(5, TimeUnit.SECONDS));
	}

	/** Records whether the wake lock was held while it worked. */
	public static class Work extends AwakeIntentService {
		/**
		 * Static because Robolectric builds the service instance, not the test; the volatile flag
		 * carries the result of the service's work back to the test thread.
		 */
		static final CountDownLatch finished = new CountDownLatch(1);
		static volatile boolean heldWhileWorking;

		public Work() {
			super("work");
		}

		@Override
		protected void doWorkWhileAwake(Intent intent) {
			// Reads the latest wake lock, the one startWork took, from inside the work itself.
			heldWhileWorking = ShadowPowerManager.getLatestWakeLock().isHeld();
			finished.countDown();
		}
	}

	@Test
	public void awakeServiceHoldsTheWakeLockWhileItWorks() throws Exception {
		AccountManagerStandIn.install(context, 8);
		AccountManagerStandIn.addAccount(context, "anna", "guid-anna", "http://127.0.0.1:1/", "t");
		PropertyUtils.set(context, "com.draterio.apputils.ifsaccountmanager.account_guid_list", "guid-anna");
		// The test expects startWork to hold the wake lock before the service has run.
		AwakeIntentService.startWork(context, Work.class);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The intent recorded by startWork is delivered to a directly built service; the loop
		// idles the main looper and waits 5 ms at a time, up to 1000 times, until the work has
		// run.
		Robolectric.buildService(Work.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 1000 && Work.finished.getCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Work.finished.await(5, TimeUnit.MILLISECONDS);
		}
		assertTrue(Work.heldWhileWorking);
		long end = System.currentTimeMillis() + 5000;
		// The lock is released after the work finishes, and the test polls for up to five seconds
		// for that.
		while (lock.isHeld() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertFalse(lock.isHeld());
		try {
			// An intent for a class that is not one of the app's services must be rejected with
			// IllegalArgumentException.
			AwakeIntentService.startWork(context, new Intent(context, LibraryTest.class));
			fail("not a service of ours");
		} catch (IllegalArgumentException expected) {
		}

		// a start the system refuses, as from the background, leaves the device free to sleep
		Context refusing = new android.content.ContextWrapper(context) {
			@Override
			public android.content.ComponentName startService(Intent service) {
				throw new IllegalStateException("Not allowed to start service");
			}
		};
		try {
			AwakeIntentService.startWork(refusing, Work.class);
			fail("start refused");
		} catch (IllegalStateException expected) {
		}
		assertFalse(lock.isHeld());
	}

	/** A caller's config-aware activity. */
	public static class Aware extends ConfigAwareActivity {
		/**
		 * Records progress and results in arrival order, to show which activity a task reported
		 * to.
		 */
		final List<Object> events = new ArrayList<>();

		@Override
		public void onAsyncTaskFinished(ConfigAwareAsyncTask<?, ?, ?> task, Object result) {
			events.add("finished " + result);
		}

		@Override
		public void onAsyncTaskProgress(ConfigAwareAsyncTask<?, ?, ?> task, Object progress) {
			// Progress arrives as the Integer array given to publishProgress, and only its first
			// element is kept.
			events.add("progress " + ((Integer[]) progress)[0]);
		}
	}

	static final class Count extends ConfigAwareAsyncTask<Void, Integer, String> {
		Count(ConfigAwareActivity activity) {
			super(activity);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Publishes 50 once, so an attached activity sees "progress 50" before "finished
			// counted".
			publishProgress(50);
			return "counted";
		}
	}

	@Test
	public void configAwareTaskReportsToTheAttachedActivityOnly() throws Exception {
		AccountManagerStandIn.install(context, 8);
		AccountManagerStandIn.addAccount(context, "anna", "guid-anna", "http://127.0.0.1:1/", "t");
		PropertyUtils.set(context, "com.draterio.apputils.ifsaccountmanager.account_guid_list", "guid-anna");
		Aware first = Robolectric.buildActivity(Aware.class).setup().get();
		Aware second = Robolectric.buildActivity(Aware.class).setup().get();
		Count task = new Count(first);
		task.execute();
		// get waits for the background part; the main looper is then idled so the queued UI
		// callbacks reach the activity.
		task.get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("progress 50", "finished counted"), first.events);

		// Detaching and attaching before execute moves delivery to the second activity, and the
		// first gains no events.
		Count moved = new Count(first);
		moved.detach();
		moved.attach(second);
		moved.execute();
		moved.get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, first.events.size());
		assertEquals(List.of("progress 50", "finished counted"), second.events);

		// A detached task still runs to the end, and its progress and result reach no activity.
		Count orphan = new Count(second);
		orphan.detach();
		orphan.execute();
		orphan.get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, second.events.size());
	}

	@Test
	public void errorDialogShowsTheMessageOrRestartsTheGivenScreenFromHistory() {
		// The Msg and Title extras fill the alert, and its positive button finishes the activity.
		ContextlessErrorDisplayDialog dialog = Robolectric.buildActivity(ContextlessErrorDisplayDialog.class,
				new Intent().putExtra("Msg", "Sync failed").putExtra("Title", "Error")).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sync failed", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());

		Intent target = new Intent(context, AboutActivity.class);
		// With FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY the dialog shows nothing; it starts the Intent
		// in the Class extra and finishes during create.
		Intent fromHistory = new Intent().putExtra("Class", target).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		ContextlessErrorDisplayDialog again = Robolectric.buildActivity(ContextlessErrorDisplayDialog.class, fromHistory).create().get();
		assertTrue(again.isFinishing());
		assertEquals(AboutActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A caller's screen with the custom title and home button. */
	public static class Titled extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate, title preparation comes before
			// setContentView, and the title text is set after both.
			setTheme(android.R.style.Theme);
			super.onCreate(savedInstanceState);
			Utils.prepareTitleWithHomeButton(this);
			setContentView(new TextView(this));
			Utils.setTitleWithHomeButton(this, AboutActivity.class);
			Utils.setTitle(this, "Orders");
		}
	}

	@Test
	public void utilsTitleFontTransitionsAndTouch() {
		Titled titled = Robolectric.buildActivity(Titled.class).setup().get();
		// The title text sits in the window's title view, so it is found through getWindow rather
		// than the content view.
		assertEquals("Orders", ((TextView) titled.getWindow().findViewById(R.id.title)).getText().toString());
		// The home button starts the given activity with CLEAR_TOP and finishes the current
		// screen.
		titled.getWindow().findViewById(R.id.home).performClick();
		Intent home = shadowOf(titled).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(titled.isFinishing());

		TextView text = new TextView(titled);
		// The library font replaces the default typeface.
		Utils.setIFSFont(titled, text);
		assertNotNull(text.getTypeface());
		assertFalse(Typeface.DEFAULT.equals(text.getTypeface()));

		// Each transition helper sets one side of the pending animation: enter for sliding in,
		// exit for sliding out.
		ActivityTransition.SlideInRight_DoNothing(titled);
		assertEquals(R.anim.slide_in_right, shadowOf(titled).getPendingTransitionEnterAnimationResourceId());
		ActivityTransition.DoNothing_SlideOutRight(titled);
		assertEquals(R.anim.slide_out_right, shadowOf(titled).getPendingTransitionExitAnimationResourceId());

		ImageView icon = new ImageView(titled);
		long now = SystemClock.uptimeMillis();
		// A press puts a color filter on the icon as touch feedback, and a release removes it.
		Utils.simulateIconTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0), icon);
		assertNotNull(icon.getColorFilter());
		Utils.simulateIconTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0), icon);
		assertNull(icon.getColorFilter());
	}

	@Test
	public void utilsTextHelpers() {
		// With both flags true each column gets " = ?" and the parts are joined by AND; with both
		// false they get " LIKE ?" joined by OR. Two columns still give two parts with only one
		// value, and no values at all give null.
		assertEquals("a  = ?  AND b  = ? ", Utils.getWhereClause(new String[] { "a", "b" }, new String[] { "1", "2" }, true, true));
		assertEquals("a  LIKE ?  OR b  LIKE ? ", Utils.getWhereClause(new String[] { "a", "b" }, new String[] { "1" }, false, false));
		assertNull(Utils.getWhereClause(new String[] { "a" }, new String[0], true, true));
		// Without exact matching each value gets a trailing % for a prefix match; with exact
		// matching values are left unchanged.
		assertArrayEquals(new String[] { "ab%", "c%" }, Utils.arrangeFilterValues(new String[] { "ab", "c" }, false));
		assertArrayEquals(new String[] { "ab" }, Utils.arrangeFilterValues(new String[] { "ab" }, true));
		// Numbered placeholders are filled in order and a group such as {.d?} is removed, giving
		// "3 of 7 left"; with no arguments "{0}" stays as written.
		assertEquals("3 of 7 left", Utils.formatString("{0} of {1}{.d?} left", "3", "7"));
		assertEquals("{0} left", Utils.formatString("{0} left"));
	}

	@Test
	public void sdCardHandlerFilesAndProperties() throws IOException {
		// The name is the folder with a leading slash added, the prefix, an underscore, a 14-digit
		// stamp and the extension.
		String name = SDCardHandler.createUniqueFileName("photos/", "img", "jpg");
		assertTrue(name, name.matches("/photos/img_\\d{14}\\.jpg"));
		try {
			// Creating the file needs mounted external storage, so before the state is set the
			// call throws IOException.
			SDCardHandler.createExternalStorageFile(name);
			fail("storage is not mounted");
		} catch (IOException expected) {
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The parent folders of the returned path are created, but the file itself is not.
		String path = SDCardHandler.createExternalStorageFile(name);
		assertTrue(new File(path).getParentFile().isDirectory());
		assertFalse(SDCardHandler.fileExists(path));
		Files.write(new File(path).toPath(), new byte[] { 1, 2, 3 });
		assertEquals(3, SDCardHandler.getFileSize(path));
		assertArrayEquals(new byte[] { 1, 2, 3 }, SDCardHandler.getFile(path));
		// getFile returns null for a directory, and deleteFile refuses a non-empty directory with
		// IllegalStateException.
		assertNull(SDCardHandler.getFile(new File(path).getParent()));
		try {
			SDCardHandler.deleteFile(new File(path).getParent());
			fail("directory is not empty");
		} catch (IllegalStateException expected) {
		}
		SDCardHandler.deleteFile(path);
		assertFalse(SDCardHandler.fileExists(path));
		// A missing file reports size 0.
		assertEquals(0, SDCardHandler.getFileSize(path));

		PropertyUtils.set(context, "count", 3);
		PropertyUtils.set(context, "stamp", 12L);
		PropertyUtils.set(context, "name", "x");
		PropertyUtils.set(context, "flag", true);
		assertEquals(3, PropertyUtils.get(context, "count", 0));
		assertEquals(12L, PropertyUtils.get(context, "stamp", 0L));
		assertEquals("x", PropertyUtils.get(context, "name", ""));
		assertTrue(PropertyUtils.get(context, "flag", false));
		// A default of another type than the stored value comes back as given: "name" holds a
		// string, so the long default 5 is returned.
		assertEquals(5L, PropertyUtils.get(context, "name", 5L));
	}

	@Test
	public void accountSyncHelpersReachTheContentResolver() {
		Account account = AccountManagerStandIn.addAccount(context, "anna", "guid-anna", "http://127.0.0.1:1/", "t");
		// The helpers take an IFSAccount and act on its Account, which the ContentResolver checks
		// below read directly.
		IFSAccount ifsAccount = new IFSAccount(context, account);
		AccountHelper.setIsSyncable(ifsAccount, "com.draterio.scanit.data", 1);
		AccountHelper.setSyncAutomatically(ifsAccount, "com.draterio.scanit.data", true);
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		AccountHelper.requestSync(ifsAccount, "com.draterio.scanit.data", extras);
		assertEquals(1, ContentResolver.getIsSyncable(account, "com.draterio.scanit.data"));
		assertTrue(ContentResolver.getSyncAutomatically(account, "com.draterio.scanit.data"));
		// Exactly one manual sync request is recorded for the authority.
		assertEquals(1, ShadowContentResolver.getStatus(account, "com.draterio.scanit.data").syncRequests);
	}
}
