/*
 * Tests logging in and the preferences reached from the menu, each on a fresh install that the
 * CloudApp rule sets up with an account manager package at version 8, one stored account and a
 * running cloud. The cases are: the install offer when the manager is outdated or missing,
 * declining and then accepting the create-account dialog, later starts going straight to the menu,
 * changing the account or switching try-me in preferences, and the about screen. Results from one
 * screen to another are handed over by hand with receiveResult, because every activity here is
 * built on its own.
 */
package com.draterio.scanit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.AccountHelper;
import com.draterio.scanit.R;
import com.draterio.scanit.ScanItApplication;
import com.draterio.stubs.AccountManagerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public final CloudApp app = new CloudApp();

	/**
	 * Each call builds a new login screen, so the manager check runs again against the package
	 * manager as it is at that moment; the message read is the one on the dialog the tap has just
	 * shown.
	 */
	private static String tapLogIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.log_in_image_button).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void missingOrOldAccountManagerOffersTheInstall() {
		// version 7 over the installed 8 (a deleted package can't be installed again here)
		AccountManagerStandIn.install(RuntimeEnvironment.getApplication(), 7);
		// This confirms that the helper reads the replaced version, so the first tap tests an
		// outdated manager and not a missing one.
		assertEquals(7, AccountHelper.getInstalledManagerVersion(RuntimeEnvironment.getApplication()));
		assertTrue(tapLogIn().startsWith("Logging in needs the account manager app"));
		// The second case removes the package entirely; the same install offer must appear, so an
		// outdated manager and a missing one lead to the same message.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(AccountManagerStandIn.PACKAGE);
		assertTrue(tapLogIn().startsWith("Logging in needs the account manager app"));
	}

	@Test
	public void logInCreatesTheAccountThenLaterStartsLogInAtOnce() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Tapping the hint text instead of the image button must raise the same create-or-select
		// question.
		login.findViewById(R.id.log_in_tap_text).performClick();
		assertEquals("No account is set up yet. Create or select one now?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Declining must not open the account selector, which the null intent-for-result below
		// confirms.
		CloudApp.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(login).getNextStartedActivityForResult() == null);

		// logIn runs the same dialog again, accepts it, answers the selector with the stored
		// account's id and opens the menu once its entries have loaded.
		MenuActivity menu = app.logIn();
		// The menu title joins the app name and the account name with three spaces, a bar and
		// three spaces.
		assertEquals("Scan It   |   anna", menu.getTitle().toString());

		// With an account now chosen, a new login screen finishes during setup and starts the menu
		// directly, without showing the dialog.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertNotNull(CloudApp.started(again, MenuActivity.class));
	}

	@Test
	public void preferencesChangeTheAccountOrSwitchToTryMeAndReturnToLogin() {
		MenuActivity menu = app.logIn();
		// The preferences entry is started for a result; the intent is kept so that the result can
		// be delivered back to the menu further down.
		shadowOf(menu).clickMenuItem(R.id.menu_item_preferences);
		ShadowActivity.IntentForResult prefsIntent = shadowOf(menu).getNextStartedActivityForResult();
		PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class, prefsIntent.intent).setup().get();
		Preference account = prefs.findPreference("ifsprefererences.preferences.account");
		assertEquals("Current account: anna", account.getSummary().toString());
		// The click listener is called directly instead of tapping the row; it must start the
		// account selector for a result.
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		Intent selection = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(AccountHelper.ACTION_IFS_ACCOUNT_SELECTOR, selection.getAction());
		// Answering the selector, even with the same account, finishes the preference screen; its
		// result then makes the menu finish and start the login screen.
		shadowOf(prefs).receiveResult(selection, Activity.RESULT_OK, AccountManagerStandIn.answerSelection(selection, "guid-anna"));
		assertTrue(prefs.isFinishing());
		shadowOf(menu).receiveResult(prefsIntent.intent, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		assertTrue(menu.isFinishing());
		assertNotNull(CloudApp.started(menu, LoginActivity.class));

		// Built with no intent; the try-me box reflects the application's state and is unchecked
		// after a normal login.
		PreferenceActivity again = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		assertFalse(((CheckBoxPreference) again.findPreference("scanit.preferences.try_me")).isChecked());
		// Checking try-me gives an OK result, puts the application in trying mode and marks it as
		// first run again.
		clickTryMe(again);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		ScanItApplication application = (ScanItApplication) RuntimeEnvironment.getApplication();
		assertTrue(application.isTrying());
		assertTrue(application.isFirstRun());

		// in try-me the checked box turns it off again
		application.setFirstRun(false);
		// firstRun was cleared just above, so the assertion after the second click shows that
		// switching try-me off sets it to true again.
		PreferenceActivity trying = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		assertTrue(((CheckBoxPreference) trying.findPreference("scanit.preferences.try_me")).isChecked());
		clickTryMe(trying);
		assertEquals(Activity.RESULT_OK, shadowOf(trying).getResultCode());
		assertFalse(application.isTrying());
		assertTrue(application.isFirstRun());
	}

	/** Taps the Try Me row of the preference list. */
	private static void clickTryMe(PreferenceActivity prefs) {
		ListView list = prefs.getListView();
		// The adapter is searched by identity against findPreference, and the matching position is
		// clicked through the list as a tap would be; if the row is not in the adapter, nothing is
		// clicked and the caller's assertions fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == prefs.findPreference("scanit.preferences.try_me")) {
				shadowOf(list).performItemClick(i);
			}
		}
	}

	@Test
	public void aboutShowsVersionAndAppName() {
		MenuActivity menu = app.logIn();
		// open skips any other started intents until it finds AboutActivity.
		shadowOf(menu).clickMenuItem(R.id.menu_item_about);
		AboutActivity about = CloudApp.open(menu, AboutActivity.class).get();
		// The about text joins the app name and its version number.
		assertEquals("Scan It version 1.0", ((TextView) about.findViewById(com.draterio.apputils.R.id.aboutDialogMarketText)).getText().toString());
	}
}
