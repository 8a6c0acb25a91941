/*
 * Robolectric tests for Transaction and DbHelper against the app database behind its content
 * provider, each starting after Fresh.install() in setUp. A test creates a transaction with
 * DbHelper.createTransaction, calls begin, runs insert, update, delete, query or execDDL on it,
 * then ends it with commit or rollback, after which isFinished is true. Reads outside a
 * transaction go through DbHelper.query. The tests cover what becomes visible and when, change
 * notifications for tables and views, the wording of failures, waiting on an open transaction, the
 * idle watchdog, and rebuilding the database.
 */
package com.draterio.apputils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.draterio.scanit.Fresh;
import com.draterio.scanit.storage.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

	/**
	 * Authority used both to build the content URIs the observers listen on and to register the
	 * Database provider in Robolectric.
	 */
	private static final String AUTHORITY = "com.draterio.scanit.data";
	/**
	 * Table every test writes to; the failure test shows an insert without its label column is
	 * refused.
	 */
	private static final String MENU = "menu_item_tab";
	private Context context;

	@Before
	public void setUp() {
		Fresh.install();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds one insertable row from a label, e.g. "Count" gives process_id "P_Count", config_id
	 * "C1" and label "Count".
	 */
	private static ContentValues menuRow(String label) {
		ContentValues values = new ContentValues();
		values.put("process_id", "P_" + label);
		values.put("config_id", "C1");
		values.put("label", label);
		return values;
	}

	/**
	 * Reads all labels ordered by label; with a null tx it reads outside any transaction,
	 * otherwise through tx so its uncommitted rows are seen. The cursor is closed before
	 * returning.
	 */
	private List<String> labels(Transaction tx) {
		Cursor c = tx == null ? DbHelper.query(context, MENU, new String[] { "label" }, "label")
				: tx.query(MENU, new String[] { "label" }, "label");
		List<String> labels = new ArrayList<>();
		while (c.moveToNext()) {
			labels.add(c.getString(0));
		}
		c.close();
		return labels;
	}

	@Test
	public void committedWorkIsSeenInsideTheTransactionAndAfterIt() {
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		long id = tx.insert(MENU, menuRow("Count"));
		tx.insert(MENU, menuRow("Move"));
		ContentValues rename = new ContentValues();
		rename.put("label", "Receive");
		// update returns the number of rows changed; the selection matches only the row whose id
		// insert returned.
		assertEquals(1, tx.update(MENU, rename, "_id = ?", new String[] { Long.toString(id) }));
		assertEquals(1, tx.delete(MENU, "label = ?", new String[] { "Move" }));
		// Only "Receive" is left: "Count" was renamed and "Move" deleted, all before commit.
		assertEquals(List.of("Receive"), labels(tx));
		tx.commit();
		assertTrue(tx.isFinished());
		// The same result read outside the transaction shows commit made it durable.
		assertEquals(List.of("Receive"), labels(null));
	}

	@Test
	public void rollbackLeavesNothing() {
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		tx.insert(MENU, menuRow("Count"));
		tx.rollback();
		// Nothing inserted in the rolled-back transaction reaches the table.
		assertTrue(labels(null).isEmpty());
	}

	@Test
	public void ddlAndCommitNotifyObserversOfTablesAndViewsOverThem() throws Exception {
		Transaction ddl = DbHelper.createTransaction(context);
		ddl.begin();
		ddl.execDDL("create view menu_labels as select label from " + MENU);
		// views whose text names each other
		ddl.execDDL("create view menu_first as select label from " + MENU + " where label <> 'menu_second'");
		ddl.execDDL("create view menu_second as select label from " + MENU + " where label <> 'menu_first'");
		ddl.commit();
		// a provider that starts on this database registers the views
		Robolectric.setupContentProvider(Database.class, AUTHORITY);

		// Each latch drops to zero on the first change reported for its URI.
		CountDownLatch table = new CountDownLatch(1);
		CountDownLatch view = new CountDownLatch(1);
		// With notifyForDescendants false each observer hears only its exact table or view URI.
		context.getContentResolver().registerContentObserver(Uri.parse("content://" + AUTHORITY + "/" + MENU), false, latchObserver(table));
		context.getContentResolver().registerContentObserver(Uri.parse("content://" + AUTHORITY + "/menu_labels"), false, latchObserver(view));

		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		tx.insert(MENU, menuRow("Count"));
		// The latch is still 1 after the insert, so no notification is sent before commit.
		assertEquals(1, table.getCount());
		tx.commit();
		assertTrue(table.await(5, TimeUnit.SECONDS));
		// The view's observer is notified as well, though only the underlying table was written.
		assertTrue(view.await(5, TimeUnit.SECONDS));
		Cursor c = DbHelper.query(context, "menu_labels", null);
		assertEquals(1, c.getCount());
		c.close();
	}

	private static ContentObserver latchObserver(final CountDownLatch latch) {
		return new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				latch.countDown();
			}
		};
	}

	@Test
	public void failuresSurfaceAsSqlExceptionsWithTheProviderMessage() {
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		ContentValues noLabel = menuRow("x");
		noLabel.remove("label");
		try {
			tx.insert(MENU, noLabel);
			fail("insert without a label");
		} catch (SQLException e) {
			// An insert failure carries this exact message naming the table.
			assertEquals("Insert failed. Unable to insert record into " + MENU, e.getMessage());
		}
		// a failed update or delete reports its own error, not the one before it
		try {
			tx.update(MENU, menuRow("x"), "no_such_col = 1", null);
			fail("update on a missing column");
		} catch (SQLException e) {
			// The message is passed as the assertion text so a mismatch shows what was received.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Update failed. ") && e.getMessage().contains("no_such_col"));
		}
		try {
			tx.delete(MENU, "other_col = 1", null);
			fail("delete on a missing column");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Delete failed. ") && e.getMessage().contains("other_col"));
		}
		try {
			tx.execDDL("create tabel broken (x)");
			fail("bad DDL");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("syntax error"));
		}
		// The transaction stays usable for rollback after each failed statement.
		tx.rollback();
		try {
			DbHelper.query(context, "no_such_tab", null);
			fail("unknown table");
		} catch (SQLException e) {
			// A table the provider does not know is rejected with an Unknown URI message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Query failed. Unknown URI"));
		}
		// a finished transaction holds no lock any more
		try {
			Transaction done = DbHelper.createTransaction(context);
			done.begin();
			done.commit();
			// Inserting through an already committed transaction is refused rather than run
			// outside it.
			DbHelper.insert(done, MENU, menuRow("late"));
			fail("insert after commit");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("without tx lock"));
		}
		// with the provider gone, begin fails as a transaction error and rollback still ends quietly
		Transaction cut = DbHelper.createTransaction(context);
		cut.begin();
		// Registering null removes the provider for the authority while cut is still open.
		ShadowContentResolver.registerProviderInternal(AUTHORITY, null);
		try {
			DbHelper.createTransaction(context).begin();
			fail("no provider");
		} catch (TransactionException e) {
			// Without a provider, begin throws TransactionException, not SQLException, with this
			// message.
			assertEquals("Unknown error", e.getMessage());
		}
		cut.rollback();
		assertTrue(cut.isFinished());
	}

	@Test
	public void otherCallersWaitUntilTheOpenTransactionEnds() throws Exception {
		Transaction first = DbHelper.createTransaction(context);
		first.begin();
		first.insert(MENU, menuRow("Count"));

		final Transaction second = DbHelper.createTransaction(context);
		final List<String> seen = new ArrayList<>();
		Thread other = new Thread(() -> {
			second.begin();
			seen.addAll(labels(second));
			second.commit();
		});
		other.start();
		// A bounded join: the thread still being alive after 500 ms shows second.begin is blocked.
		other.join(500);
		assertTrue("second begin waits for the open transaction", other.isAlive());
		first.commit();
		other.join(5000);
		assertFalse(other.isAlive());
		// Once first commits, the waiting transaction starts and sees the committed row.
		assertEquals(List.of("Count"), seen);

		// a begin the database refuses, as while another connection holds the file, leaves the queue to the others
		SQLiteDatabase outside = SQLiteDatabase.openDatabase(context.getDatabasePath("database.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		outside.beginTransaction();
		try {
			DbHelper.createTransaction(context).begin();
			fail("database locked");
		} catch (TransactionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("locked"));
		}
		outside.endTransaction();
		outside.close();
		// A later begin on another thread must finish within 5 s, proving the refused begin left
		// no waiting state behind.
		Thread next = new Thread(() -> {
			Transaction third = DbHelper.createTransaction(context);
			third.begin();
			third.commit();
		});
		next.start();
		next.join(5000);
		assertFalse(next.isAlive());
	}

	@Test
	public void watchdogRollsBackAnIdleTransaction() throws Exception {
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		tx.insert(MENU, menuRow("Count"));
		// Sleeps long enough for the watchdog to end the idle transaction.
		Thread.sleep(7000);
		try {
			tx.insert(MENU, menuRow("Move"));
			fail("insert after the watchdog rolled back");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("watch dog timeout"));
		}
		// The watchdog's rollback also discards the insert made before the sleep.
		assertTrue(labels(null).isEmpty());
	}

	@Test
	public void recreateDatabaseEmptiesItAndAnUnversionedFileIsReplacedAtStart() {
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		tx.insert(MENU, menuRow("Count"));
		tx.commit();
		// recreateDatabase reports success and the earlier committed row is gone.
		assertTrue(DbHelper.recreateDatabase(context));
		assertTrue(labels(null).isEmpty());

		// a database file without a version is deleted when the provider starts
		context.deleteDatabase("database.db");
		// Creates a bare file holding only a junk table.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("database.db"), null);
		old.execSQL("create table junk (x text)");
		old.close();
		Robolectric.setupContentProvider(Database.class, AUTHORITY);
		assertTrue(labels(null).isEmpty());
		try {
			// The junk table is not reachable, so the file was replaced rather than reused.
			DbHelper.query(context, "junk", null);
			fail("junk table survived");
		} catch (SQLException e) {
			assertTrue(e.getMessage().contains("Unknown URI"));
		}
	}
}
