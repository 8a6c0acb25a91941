/*
 * Tests how an account switch is handled. AccountHelper.processAccountSelectionResult records the
 * chosen account. The next IFSActivity created then sends the user to AccountChangedActivity,
 * flags the application to close and to run first-time setup, and keeps background work from
 * starting until the wipe. setUp registers two accounts with AccountManagerStandIn. select builds
 * a selection request carrying the recreate-database flag and feeds it the answer for one account
 * GUID.
 */
package com.draterio.apputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.scanit.Fresh;
import com.draterio.stubs.AccountManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeTest {

	private IFSApplication app;

	/** Does nothing; startWork only has to start it. */
	public static class Work extends AwakeIntentService {
		public Work() {
			super("work");
		}

		@Override
		protected void doWorkWhileAwake(Intent intent) {
		}
	}

	@Before
	public void setUp() {
		Fresh.install();
		app = (IFSApplication) RuntimeEnvironment.getApplication();
		AccountManagerStandIn.install(app, 8);
		AccountManagerStandIn.addAccount(app, "anna", "guid-a", "http://127.0.0.1:1/", "token-a");
		AccountManagerStandIn.addAccount(app, "bert", "guid-b", "http://127.0.0.1:1/", "token-b");
	}

	/**
	 * Returns what processAccountSelectionResult returns; the tests expect true for the first
	 * account chosen with recreation, and false for a switch to the second without it.
	 */
	private boolean select(String guid, boolean recreate) {
		Bundle helper = new Bundle();
		helper.putBoolean(AccountHelper.EXTRA_HELPER_EXTRA_RECREATE_DATABASE, recreate);
		Intent request = new Intent().putExtra(AccountHelper.EXTRA_HELPER_EXTRA, helper);
		return AccountHelper.processAccountSelectionResult(
				Robolectric.buildActivity(AboutActivity.class).get(), AccountManagerStandIn.answerSelection(request, guid));
	}

	/**
	 * Counts every row of menu_item_tab; a count of 1 means the inserted row survived, 0 means the
	 * database was wiped.
	 */
	private int menuRows() {
		Cursor c = DbHelper.query(app, "menu_item_tab", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void anotherAccountSendsTheUserToAccountChangedWhichWipesTheDatabase() {
		assertTrue(select("guid-a", true));
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		ContentValues row = new ContentValues();
		row.put("process_id", "P");
		row.put("config_id", "C");
		row.put("label", "Count");
		tx.insert("menu_item_tab", row);
		tx.commit();
		// First run is cleared here, so the later check that it is set again shows the account
		// change set it.
		app.setFirstRun(false);

		// an answer without an account list leaves the selection as it was
		Intent empty = new Intent().putExtra(AccountHelper.EXTRA_HELPER_EXTRA, new Bundle());
		assertFalse(AccountHelper.processAccountSelectionResult(Robolectric.buildActivity(AboutActivity.class).get(), empty));
		assertEquals(1, menuRows());

		// the account is switched without recreating the database, as the preferences do
		assertFalse(select("guid-b", false));
		// Creating any IFSActivity, here AboutActivity, is what notices the changed account; the
		// test expects it to start AccountChangedActivity and finish itself.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(AccountChangedActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(about.isFinishing());
		assertTrue(app.closeASAP());
		assertTrue(app.isFirstRun());

		// no background work starts meanwhile
		AwakeIntentService.startWork(app, Work.class);
		assertNull(shadowOf(app).getNextStartedService());

		ActivityController<AccountChangedActivity> changed = Robolectric.buildActivity(AccountChangedActivity.class, next).setup();
		// First run is cleared again, so the next check proves that pressing the wipe button sets
		// it.
		app.setFirstRun(false);
		changed.get().findViewById(R.id.wipe_db_button).performClick();
		assertTrue(changed.get().isFinishing());
		// The table is checked only after pause, the point by which the test expects the wipe to
		// have run.
		changed.pause();
		assertEquals(0, menuRows());
		assertTrue(app.isFirstRun());
		// the wiped database now belongs to the selected account
		assertTrue(DbHelper.isDbValidForAccount(app, AccountHelper.getCurrentAccount(app)));
	}

	@Test
	public void sameAccountKeepsTheScreenAndWorkStarts() {
		select("guid-a", true);
		// closeASAP is cleared after the selection, so no flag left by it can finish the activity;
		// the test then expects AboutActivity to stay open and startWork to start the service.
		app.setCloseASAP(false);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertFalse(about.isFinishing());
		AwakeIntentService.startWork(app, Work.class);
		assertEquals(Work.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
