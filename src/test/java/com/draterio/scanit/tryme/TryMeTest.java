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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draterio.apputils.TryMeIntroActivity;
import com.draterio.scanit.Fresh;
import com.draterio.scanit.R;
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
		ShadowActivity.IntentForResult intro = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(TryMeIntroActivity.class.getName(), intro.intent.getComponent().getClassName());

		TryMeIntroActivity introActivity = Robolectric.buildActivity(TryMeIntroActivity.class, intro.intent).setup().get();
		introActivity.findViewById(R.id.trial_agreement_btn_ok).performClick();
		shadowOf(login).receiveResult(intro.intent, shadowOf(introActivity).getResultCode(), shadowOf(introActivity).getResultIntent());
		return openMenu(login);
	}

	static MenuActivity openMenu(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MenuActivity.class, next).setup().get();
	}

	static List<Button> menuButtons(MenuActivity menu) {
		ListView list = menu.getListView();
		shadowOf(list).populateItems();
		List<Button> buttons = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			buttons.add((Button) list.getChildAt(i).findViewById(R.id.menu_button));
		}
		return buttons;
	}

	private ActivityController<ProcessActivity> processController;

	ProcessActivity startCountPart() {
		MenuActivity menu = tryMeFromLogin();
		menuButtons(menu).get(0).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		shadowOf(menu).clearNextStartedActivities();
		processController = Robolectric.buildActivity(ProcessActivity.class, intent).setup();
		return processController.get();
	}

	static String label(Activity process) {
		return ((TextView) process.findViewById(R.id.label_data_item)).getText().toString();
	}

	static void enter(Activity process, String value) {
		((EditText) process.findViewById(R.id.input_process)).setText(value);
		process.findViewById(R.id.action_save).performClick();
	}

	static List<String> summary(Activity process) {
		TableLayout table = (TableLayout) process.findViewById(R.id.summary);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.list_title)).getText() + "=" + ((TextView) row.findViewById(R.id.list_item)).getText());
		}
		return rows;
	}

	static NotificationView notification(Activity process) {
		return (NotificationView) process.findViewById(R.id.notification);
	}

	@Test
	public void firstRunLoadsDemoDataAndOpensMenuWithOnlyCountPartEnabled() {
		MenuActivity menu = tryMeFromLogin();
		List<Button> buttons = menuButtons(menu);
		assertEquals(3, buttons.size());
		assertEquals("Count Part", buttons.get(0).getText().toString());
		assertTrue(buttons.get(0).isEnabled());
		assertFalse(buttons.get(1).isEnabled());
		assertFalse(buttons.get(2).isEnabled());

		// a later start offers to continue trying and goes straight to the menu
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Button tryMe = (Button) again.findViewById(R.id.log_in_try_it_button);
		assertEquals("Continue Trying", tryMe.getText().toString());
		tryMe.performClick();
		assertEquals(3, menuButtons(openMenu(again)).size());
	}

	@Test
	public void countPartWalksTheItemsAndCompletes() {
		ProcessActivity process = startCountPart();
		assertEquals("Location", label(process));
		enter(process, "A-01-01");
		assertEquals("Part No", label(process));
		assertEquals(List.of("Location=A-01-01"), summary(process));

		// the value list shows the item's values; a pick is saved
		process.findViewById(R.id.action_lov).performClick();
		Intent lovIntent = shadowOf(process).getNextStartedActivityForResult().intent;
		LovActivity lov = Robolectric.buildActivity(LovActivity.class, lovIntent).setup().get();
		ListView list = lov.getListView();
		shadowOf(list).populateItems();
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(process).receiveResult(lovIntent, shadowOf(lov).getResultCode(), shadowOf(lov).getResultIntent());

		assertEquals("Quantity", label(process));
		assertEquals(List.of("Unit=PCS", "On hand=1200", "Part No=BOLT-M8", "Location=A-01-01"), summary(process));

		enter(process, "12");
		assertEquals("Process Completed!", notification(process).getText().toString());
		assertEquals("Location", label(process));
		assertTrue(summary(process).isEmpty());
	}

	@Test
	public void wrongValueShowsAnErrorAndUndoStepsBack() {
		ProcessActivity process = startCountPart();
		enter(process, "Z-99");
		assertEquals("Location", label(process));
		NotificationView error = notification(process);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Z-99 does not exist for Location", error.getText().toString());
		assertEquals(NotificationView.NOTIFY_ERROR, error.getType());

		enter(process, "B-02-01");
		enter(process, "NUT-M8");
		assertEquals("Quantity", label(process));
		process.findViewById(R.id.action_undo).performClick();
		assertEquals("Part No", label(process));
		assertEquals(List.of("Location=B-02-01"), summary(process));
		process.findViewById(R.id.action_undo).performClick();
		assertEquals("Location", label(process));
		assertTrue(summary(process).isEmpty());
	}

	@Test
	public void scannedAndNfcValuesAreSavedLikeTypedText() {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		ProcessActivity process = startCountPart();
		process.findViewById(R.id.action_scan).performClick();
		Intent scan = shadowOf(process).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		Intent result = new Intent().putExtra("SCAN_RESULT", "A-01-02").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
		shadowOf(process).receiveResult(scan, Activity.RESULT_OK, result);
		assertEquals("Part No", label(process));

		NdefRecord record = NdefRecord.createMime("text/plain", "WASHER-8".getBytes());
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(record) });
		processController.newIntent(tag);
		assertEquals("Quantity", label(process));
		assertEquals("Part No=WASHER-8", summary(process).get(2));
	}

	@Test
	public void numberNeedsAValueAndCompletionStartsANewSession() {
		ProcessActivity process = startCountPart();
		enter(process, "A-01-01");
		enter(process, "BOLT-M8");
		enter(process, "");
		assertEquals("Quantity", label(process));
		assertEquals(" does not exist for Quantity", notification(process).getText().toString());

		enter(process, "7.5");
		assertEquals(NotificationView.NOTIFY_SUCCESS, notification(process).getType());
		// the new session shows only its own values, not the completed session's
		enter(process, "A-01-02");
		assertEquals(List.of("Location=A-01-02"), summary(process));
	}
}
