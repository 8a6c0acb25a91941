/*
 * Tests the site menu after logging in through CloudApp: the top menu with a sub menu and Back
 * handling, switching sites and reloading the chosen site's menu, the offer to switch site when a
 * menu is empty, and parking and resuming a session. The site-switch helpers open
 * SwitchSiteActivity for a result, wait for its three rows to load, check that only the current
 * site's row shows an image, tap a row and hand the picker's result back to the menu by hand.
 * Every wait uses CloudApp.await, which idles the main looper so that background cloud loads can
 * finish.
 */
package com.draterio.scanit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.scanit.R;
import com.draterio.scanit.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Rule
	public final CloudApp app = new CloudApp();

	/**
	 * Reads the enabled state from the options menu recorded for the activity; the tests expect it
	 * on for the first site and off for the second.
	 */
	private static boolean parkedSessionsEnabled(MenuActivity menu) {
		return shadowOf(menu).getOptionsMenu().findItem(R.id.menu_item_parked_sessions).isEnabled();
	}

	/** Opens Switch site from the options, checks the current site and picks the one at position. */
	private static void switchSite(MenuActivity menu, String current, int position) {
		// The Switch site option starts the picker for a result, and switchSiteFrom takes that
		// request.
		shadowOf(menu).clickMenuItem(R.id.menu_item_switch_site);
		switchSiteFrom(menu, current, position);
	}

	/**
	 * This is kept apart from switchSite so that the empty-menu test can pick up a picker that the
	 * menu started itself from its dialog.
	 */
	private static void switchSiteFrom(MenuActivity menu, String current, int position) {
		ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
		SwitchSiteActivity sites = Robolectric.buildActivity(SwitchSiteActivity.class, request.intent).setup().get();
		ListView list = sites.getListView();
		// The rows arrive from a background load, so the wait runs until all three are in the
		// adapter; populateItems then creates the row views that getChildAt reads.
		CloudApp.await(() -> list.getAdapter().getCount() == 3);
		shadowOf(list).populateItems();
		for (int i = 0; i < 3; i++) {
			String site = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
			// Exactly the current site's row has an image drawable, and every other row has none.
			assertEquals(site.equals(current), ((ImageView) list.getChildAt(i).findViewById(R.id.row_image)).getDrawable() != null);
		}
		shadowOf(list).performItemClick(position);
		// The picker's result code and intent are delivered to the menu as the system would
		// deliver them, which makes the menu reload for the chosen site.
		shadowOf(menu).receiveResult(request.intent, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
	}

	@Test
	public void logInShowsTheSiteMenuWithSubMenuAndBackToTop() {
		MenuActivity menu = app.logIn();
		// The first site's top menu has two entries; the second one, Receiving, opens a sub menu.
		assertEquals(List.of("Count Part", "Receiving"), Screens.menuLabels(menu));
		assertTrue(parkedSessionsEnabled(menu));

		// Tapping the sub menu replaces the list contents inside the same activity, with no new
		// screen started.
		Screens.menuButtons(menu).get(1).performClick();
		CloudApp.await(() -> Screens.menuLabels(menu).contains("Receive Order"));
		assertEquals(List.of("Receive Order", "Proof of Delivery"), Screens.menuLabels(menu));

		// Back in a sub menu shows the top menu and stays; Back in the top menu leaves
		Screens.pressBack(menu);
		CloudApp.await(() -> Screens.menuLabels(menu).contains("Receiving"));
		assertFalse(menu.isFinishing());
		Screens.pressBack(menu);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void switchSiteReloadsTheMenuOfThePickedSite() {
		MenuActivity menu = app.logIn();
		// Position 1 is the second site; its menu holds only Count Part, and parked sessions are
		// disabled there.
		switchSite(menu, "WH1", 1);
		CloudApp.await(() -> Screens.menuLabels(menu).equals(List.of("Count Part")));
		assertFalse(parkedSessionsEnabled(menu));
		// The second site must now be the one marked as current, which shows that the previous
		// switch was recorded; position 0 brings back the two-entry menu.
		switchSite(menu, "WH2", 0);
		CloudApp.await(() -> Screens.menuLabels(menu).size() == 2);
	}

	@Test
	public void anEmptyMenuOffersToSwitchSite() {
		MenuActivity menu = app.logIn();
		// Position 2 is a site with no processes, so after the reload the menu is empty.
		switchSite(menu, "WH1", 2);
		// Both the empty list and the alert come after the background load, so the wait checks
		// both conditions together, including the start of the message.
		CloudApp.await(() -> Screens.menuLabels(menu).isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("There are no processes"));
		// The positive button starts the site picker from the menu itself, so the test continues
		// in switchSiteFrom with no menu click, and the third site is now the current one.
		CloudApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		switchSiteFrom(menu, "WH3", 0);
		CloudApp.await(() -> Screens.menuLabels(menu).size() == 2);
	}

	@Test
	public void parkedSessionsListAndResume() {
		MenuActivity menu = app.logIn();
		Screens.menuButtons(menu).get(0).performClick();
		ProcessActivity process = CloudApp.open(menu, ProcessActivity.class).get();
		// Saving a location and then pressing Back while a value is held parks the session instead
		// of removing it.
		CloudApp.await(() -> "Location".equals(Screens.label(process)));
		Screens.enter(process, "a-01-01");
		CloudApp.await(() -> "Part No".equals(Screens.label(process)));
		process.onBackPressed();
		CloudApp.await(() -> process.isFinishing());

		shadowOf(menu).clickMenuItem(R.id.menu_item_parked_sessions);
		ParkedSessionsActivity parked = CloudApp.open(menu, ParkedSessionsActivity.class).get();
		ListView list = parked.getListView();
		CloudApp.await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		// A parked row shows the process name followed by " - PARKED".
		assertEquals("Count Part - PARKED", ((TextView) list.getChildAt(0).findViewById(R.id.row_item)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent[] resume = new Intent[1];
		// started consumes the intents it passes over, so the one found is stored in the array the
		// moment it appears, since a lambda cannot assign a local variable.
		CloudApp.await(() -> (resume[0] = CloudApp.started(parked, ProcessActivity.class)) != null);
		ProcessActivity resumed = Robolectric.buildActivity(ProcessActivity.class, resume[0]).setup().get();
		CloudApp.await(() -> "Part No".equals(Screens.label(resumed)));
		// The resumed session restores its saved value, in upper case, and asks for the item after
		// it.
		assertEquals(List.of("Location=A-01-01"), Screens.summary(resumed));

		// a session without values is removed, not parked
		resumed.findViewById(R.id.action_undo).performClick();
		// Undo has removed the only value, so the session now holds none.
		CloudApp.await(() -> "Location".equals(Screens.label(resumed)));
		resumed.onBackPressed();
		CloudApp.await(() -> resumed.isFinishing());
		// A parked list for the first site is built directly with the SITE extra that the screen
		// reads.
		ParkedSessionsActivity none = Robolectric.buildActivity(ParkedSessionsActivity.class,
				new Intent().putExtra("SITE", "WH1")).setup().get();
		// the progress dialog closes when the list has loaded
		CloudApp.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The session was removed rather than parked, so the list is empty.
		assertEquals(0, none.getListView().getAdapter().getCount());
	}
}
