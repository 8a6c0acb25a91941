package com.draterio.scanit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a user reads and does on the menu and capture screens, shared by the try-me and cloud tests. */
public final class Screens {

	private Screens() {
	}

	public static List<Button> menuButtons(Activity menu) {
		ListView list = ((ListActivity) menu).getListView();
		shadowOf(list).populateItems();
		List<Button> buttons = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			buttons.add((Button) list.getChildAt(i).findViewById(R.id.menu_button));
		}
		return buttons;
	}

	public static List<String> menuLabels(Activity menu) {
		List<String> labels = new ArrayList<>();
		for (Button button : menuButtons(menu)) {
			labels.add(button.getText().toString());
		}
		return labels;
	}

	/** The item the capture screen asks for. */
	public static String label(Activity process) {
		return ((TextView) process.findViewById(R.id.label_data_item)).getText().toString();
	}

	/** Types the value and taps Save. */
	public static void enter(Activity process, String value) {
		((EditText) process.findViewById(R.id.input_process)).setText(value);
		process.findViewById(R.id.action_save).performClick();
	}

	/** Presses Back as the device sends it: key down, then key up. */
	public static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The summary rows as "title=value". */
	public static List<String> summary(Activity process) {
		TableLayout table = (TableLayout) process.findViewById(R.id.summary);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.list_title)).getText() + "=" + ((TextView) row.findViewById(R.id.list_item)).getText());
		}
		return rows;
	}
}
