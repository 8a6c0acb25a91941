/*
 * Robolectric tests that drive the try-me flow: the login screen, the intro agreement, the try-me
 * menu, and the Count Part process screen, with its typed, list-picked, scanned and NFC-delivered
 * values. Fresh.install() runs before each test. tryMeFromLogin and openMenu chain the screens by
 * passing along the intents each activity started. startCountPart keeps the process activity's
 * controller in processController, so later steps can rebuild the same screen with recreate or
 * deliver a tag with newIntent.
 */
package com.draterio.scanit.tryme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.draterio.apputils.TryMeIntroActivity;
import com.draterio.scanit.Fresh;
import com.draterio.scanit.R;
import com.draterio.scanit.Screens;
import com.draterio.scanit.client.LoginActivity;
import com.draterio.scanit.client.NotificationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TryMeTest {

	@Before
	public void freshInstall() {
		Fresh.install();
	}

	/** Login screen -> Try Me -> intro OK on a first run; returns the try-me menu that opens. */
	static MenuActivity tryMeFromLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.log_in_try_it_button).performClick();
		// The login screen starts the intro for a result. The intro is built as a separate
		// activity, so its result is not delivered on its own and must be handed back by hand.
		ShadowActivity.IntentForResult intro = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(TryMeIntroActivity.class.getName(), intro.intent.getComponent().getClassName());

		TryMeIntroActivity introActivity = Robolectric.buildActivity(TryMeIntroActivity.class, intro.intent).setup().get();
		introActivity.findViewById(R.id.trial_agreement_btn_ok).performClick();
		// Passing the intro's result code and data back to the login screen is what makes it start
		// the menu, which openMenu then picks up.
		shadowOf(login).receiveResult(intro.intent, shadowOf(introActivity).getResultCode(), shadowOf(introActivity).getResultIntent());
		return openMenu(login);
	}

	static MenuActivity openMenu(Activity from) {
		// getNextStartedActivity takes the oldest queued intent off the shadow's queue, so each
		// call sees a different start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		// The menu is built from the very intent that was started, so it gets the same extras the
		// app passed.
		return Robolectric.buildActivity(MenuActivity.class, next).setup().get();
	}


	/**
	 * Kept across a test so the same process screen can be recreated or handed a new intent; set
	 * only by startCountPart.
	 */
	private ActivityController<ProcessActivity> processController;

	ProcessActivity startCountPart() {
		MenuActivity menu = tryMeFromLogin();
		// The first menu button is Count Part, which the first test shows is the only enabled one.
		Screens.menuButtons(menu).get(0).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// Empties the menu's queue of started intents once the process intent has been read.
		shadowOf(menu).clearNextStartedActivities();
		processController = Robolectric.buildActivity(ProcessActivity.class, intent).setup();
		return processController.get();
	}




	static NotificationView notification(Activity process) {
		return (NotificationView) process.findViewById(R.id.notification);
	}

	@Test
	public void firstRunLoadsDemoDataAndOpensMenuWithOnlyCountPartEnabled() {
		MenuActivity menu = tryMeFromLogin();
		List<Button> buttons = Screens.menuButtons(menu);
		assertEquals(3, buttons.size());
		assertEquals("Count Part", buttons.get(0).getText().toString());
		assertTrue(buttons.get(0).isEnabled());
		assertFalse(buttons.get(1).isEnabled());
		assertFalse(buttons.get(2).isEnabled());

		// a later start offers to continue trying and goes straight to the menu
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A second login screen on the same install finds the try-me already started: the button
		// reads "Continue Trying", and openMenu's check fails if anything but the menu opens next.
		Button tryMe = (Button) again.findViewById(R.id.log_in_try_it_button);
		assertEquals("Continue Trying", tryMe.getText().toString());
		tryMe.performClick();
		assertEquals(3, Screens.menuButtons(openMenu(again)).size());
	}

	@Test
	public void countPartWalksTheItemsAndCompletes() {
		ProcessActivity process = startCountPart();
		assertEquals("Location", Screens.label(process));
		// an upper-case item gets the capitals keyboard
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
				((EditText) process.findViewById(R.id.input_process)).getInputType());
		// Entering a value moves on to the next item and adds the entry to the summary as
		// "description=value".
		Screens.enter(process, "A-01-01");
		assertEquals("Part No", Screens.label(process));
		assertEquals(List.of("Location=A-01-01"), Screens.summary(process));

		// a list that comes back with an empty pick lets the user save again
		process.findViewById(R.id.action_lov).performClick();
		// The list screen is only captured here, not run. Its result is faked on the next lines.
		Intent emptyPick = shadowOf(process).getNextStartedActivityForResult().intent;
		assertFalse(process.findViewById(R.id.action_save).isEnabled());
		// An OK result whose RESULT is empty must switch save back on even though nothing was
		// picked.
		shadowOf(process).receiveResult(emptyPick, Activity.RESULT_OK, new Intent().putExtra("RESULT", ""));
		assertTrue(process.findViewById(R.id.action_save).isEnabled());

		// the value list shows the item's values; a pick is saved
		process.findViewById(R.id.action_lov).performClick();
		Intent lovIntent = shadowOf(process).getNextStartedActivityForResult().intent;
		LovActivity lov = Robolectric.buildActivity(LovActivity.class, lovIntent).setup().get();
		ListView list = lov.getListView();
		// populateItems fills the ListView's child views so an item click can be performed on
		// them.
		shadowOf(list).populateItems();
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(process).receiveResult(lovIntent, shadowOf(lov).getResultCode(), shadowOf(lov).getResultIntent());

		assertEquals("Quantity", Screens.label(process));
		// The summary lists the newest entry first. Picking BOLT-M8 adds Part No and also fills
		// Unit and On hand, which come before it, and Location comes last.
		assertEquals(List.of("Unit=PCS", "On hand=1200", "Part No=BOLT-M8", "Location=A-01-01"), Screens.summary(process));

		// a rotation keeps the capture line
		process = processController.recreate().get();
		assertEquals("Quantity", Screens.label(process));
		assertEquals(List.of("Unit=PCS", "On hand=1200", "Part No=BOLT-M8", "Location=A-01-01"), Screens.summary(process));
		// 12 for the last item completes the process. The screen then returns to Location with an
		// empty summary, ready for a new run.
		Screens.enter(process, "12");
		assertEquals("Process Completed!", notification(process).getText().toString());
		assertEquals("Location", Screens.label(process));
		assertTrue(Screens.summary(process).isEmpty());
	}

	@Test
	public void wrongValueShowsAnErrorAndUndoStepsBack() {
		ProcessActivity process = startCountPart();
		// an undo on the first item of a new run stays there
		assertEquals("Location", TryMeUtil.undo().dataItemDescription);
		// Z-99 is not one of Location's values, so the screen stays on Location and shows an error
		// reading "<value> does not exist for <description>".
		Screens.enter(process, "Z-99");
		assertEquals("Location", Screens.label(process));
		NotificationView error = notification(process);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Z-99 does not exist for Location", error.getText().toString());
		assertEquals(NotificationView.NOTIFY_ERROR, error.getType());

		Screens.enter(process, "B-02-01");
		Screens.enter(process, "NUT-M8");
		assertEquals("Quantity", Screens.label(process));
		// Each undo steps back one item and drops that item's value. A second undo returns to
		// Location with nothing in the summary.
		process.findViewById(R.id.action_undo).performClick();
		assertEquals("Part No", Screens.label(process));
		assertEquals(List.of("Location=B-02-01"), Screens.summary(process));
		process.findViewById(R.id.action_undo).performClick();
		assertEquals("Location", Screens.label(process));
		assertTrue(Screens.summary(process).isEmpty());
	}

	@Test
	public void scannedAndNfcValuesAreSavedLikeTypedText() {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// Registers a scanner activity for the SCAN action with the default category, so the
		// package manager resolves the scan button's intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		ProcessActivity process = startCountPart();
		process.findViewById(R.id.action_scan).performClick();
		Intent scan = shadowOf(process).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The scan result arrives in the SCAN_RESULT extra and is saved as the Location value, as
		// if typed, moving the screen on to Part No.
		Intent result = new Intent().putExtra("SCAN_RESULT", "A-01-02").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
		shadowOf(process).receiveResult(scan, Activity.RESULT_OK, result);
		assertEquals("Part No", Screens.label(process));

		NdefRecord record = NdefRecord.createMime("text/plain", "WASHER-8".getBytes());
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(record) });
		// the tag's intent reaches the try-me screen
		List<String> screens = new ArrayList<>();
		// Asks the package manager which activities accept the tag intent, which checks that
		// ProcessActivity's declared filter matches an NDEF text/plain message.
		for (ResolveInfo found : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(tag, 0)) {
			screens.add(found.activityInfo.name);
		}
		assertTrue(screens.toString(), screens.contains(ProcessActivity.class.getName()));
		// newIntent delivers the tag to the running process screen rather than to a new one.
		processController.newIntent(tag);
		assertEquals("Quantity", Screens.label(process));
		// Index 2 follows from the newest-first order: Unit and On hand come before Part No, and
		// Location after it.
		assertEquals("Part No=WASHER-8", Screens.summary(process).get(2));
	}

	@Test
	public void numberNeedsAValueAndCompletionStartsANewSession() {
		ProcessActivity process = startCountPart();
		Screens.enter(process, "A-01-01");
		Screens.enter(process, "BOLT-M8");
		// An empty entry is refused and the screen stays on Quantity. The message starts with a
		// space because the empty value stands in front of " does not exist for".
		Screens.enter(process, "");
		assertEquals("Quantity", Screens.label(process));
		assertEquals(" does not exist for Quantity", notification(process).getText().toString());

		// 7.5 is accepted for Quantity and completes the run, so the notification switches to the
		// success type.
		Screens.enter(process, "7.5");
		assertEquals(NotificationView.NOTIFY_SUCCESS, notification(process).getType());
		// the new session shows only its own values, not the completed session's
		Screens.enter(process, "A-01-02");
		// After completion only the new session's Location shows, with none of the completed run's
		// values.
		assertEquals(List.of("Location=A-01-02"), Screens.summary(process));
	}
}
