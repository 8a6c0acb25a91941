package com.draterio.apputils.providers.dataprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single worker thread that runs every queued statement in order. While a transaction is open,
 * only that transaction's statements are taken from the queue, so all other callers wait until it
 * ends.
 */
final class DbStatementExecutor extends Thread
{
	private static final String TAG = DbStatementExecutor.class.getSimpleName();
	
	/**
	 * Idle limit for an open transaction. Once 6000 ms pass with no statement dequeued, the
	 * watchdog queues a rollback.
	 */
	private static final long TRANSACTION_TIMEOUT = 6 * 1000; // 6 seconds
	
	private DbStatementQueue queue;
	
	private SQLiteDatabase db;
	
	private ContentResolver cr;

	private Uri auth;
	
	// A list of all tables had modifications during a transaction
	private HashMap<String,Void> modifications;
	
	// Id of the transaction this executor is currently in control of. 
	// null if no transaction is running
	private String txId;
	
	// Timer used to keep track of the transaction timeout.
	private TransactionWatchDog txWatchDog;
	
	// Last time transacted data is inputed
	private long last_db_access;
	
	DbStatementExecutor(Context context, SQLiteDatabase db, String auth, DbStatementQueue queue)
	{
		super("DbStatementExecutor");
		
		this.last_db_access = System.currentTimeMillis();
		this.db = db;
		// Locking is turned off. Within this class the database is touched only from run(), one
		// statement at a time.
		db.setLockingEnabled(false);
		this.auth = Uri.parse("content://" + auth);
		this.queue = queue;
		this.modifications = new HashMap<String,Void>();
		this.cr = context.getContentResolver();
	}
	
	@Override
	public void run()
	{
		boolean running = true;
		
		while(running == true)
		{
			try
			{
				// Check the queue for statements to execute. If no statements are present, the call will block until something is added.
				// In case of running in the context of a transaction only statements originating from within this transaction
				// will be processed. All other statements will be left in the queue.  
				DbStatementContainer op = queue.getFirstOperation(txId);

				if(op != null)
				{
					// Any dequeued statement counts as activity. This resets the idle time the
					// watchdog measures.
					last_db_access = System.currentTimeMillis();
					// Codes 1-3 control the transaction and 5-9 are statements. Code 4 and any
					// other value fall to default and fail.
					switch(op.operation)
					{
						case 1: // begin transaction
							beginTransaction(op);
							break;
						case 2: // commit transaction
							commitTransaction(op);
							break;
						case 3: // roll back transaction
							rollbackTransaction(op);
							break;
						case 5:
							query(op);
							break;
						case 6:
							insert(op);
							break;
						case 7:
							update(op);
							break;
						case 8:
							delete(op);
							break;
						case 9:
							execDDL(op);
							break;
						default:
							op.exception = new SQLException("Unknown database operation");
					}
					
					// Completion is signalled for failed statements too, so a waiting caller
					// always wakes. The outcome is in exception, queryResult or execResult.
					op.setOperationComplete();
				}
			} 
			catch (InterruptedException e)
			{
				// An interrupt is the only way out of the loop.
				running = false;
			}
		}
	}

	private void beginTransaction(DbStatementContainer op)
	{
		// Only one transaction can be open at a time. A second begin fails instead of nesting.
		if(txId != null)
		{
			op.exception = new SQLException("Attempt to begin transaction without tx lock");
			return;
		}
		
		try
		{
			modifications.clear();
			txId = op.txId;
			db.beginTransaction();
			
			// If no exception has occurred, start the transaction 
			// watchdog to be sure to terminate any idle transactions  
			if(op.exception == null)
			{
				transactionKeepAlive(op);
			}
		}
		catch(SQLException e)
		{
			op.exception = e;
			// No transaction was opened, so the queue serves every caller again.
			txId = null;
		}
	}
	
	private void commitTransaction(DbStatementContainer op)
	{
		// Only the owner of the open transaction may commit. A different id, or no open
		// transaction, fails.
		if(op.txId.equals(txId) == false)
		{
			op.exception = new SQLException("Attempt to commit transaction without tx lock");
			return;
		}
		
		try
		{
			// Cancelled first so the watchdog cannot queue a rollback for a transaction that is
			// already ending.
			cancelTxWatchDog();

			db.setTransactionSuccessful();
			db.endTransaction();
			// Observers are told only after a commit. On rollback, the collected tables are
			// dropped without any notification.
			fireNotifyChange();
		}
		catch(SQLException e)
		{
			op.exception = e;
		}
		finally
		{
			// Runs even if the commit throws, so the executor accepts a new transaction again.
			modifications.clear();
			txId = null;
		}
	}
	
	private void rollbackTransaction(DbStatementContainer op)
	{
		if(op.txId.equals(txId) == false)
		{
			op.exception = new SQLException("Attempt to roll back transaction without tx lock");
			return;
		}
		
		try
		{
			cancelTxWatchDog();
			// Ending without setTransactionSuccessful rolls the transaction back.
			db.endTransaction();
		}
		catch (SQLException e) 
		{
			op.exception = e;
		}
		finally
		{
			modifications.clear();
			txId = null;
		}
	}
	
	private void transactionKeepAlive(DbStatementContainer op)
	{
		if(op.txId.equals(txId) == false)
		{
			op.exception = new SQLException("Attempt to keep transaction alive without tx lock");
			return;
		}
		
		// Each call replaces the running timer with a fresh one.
		synchronized (this)
		{
			cancelTxWatchDog();
			txWatchDog = new TransactionWatchDog();
			txWatchDog.schedule(new TransactionInterruptor(txWatchDog, txId), TRANSACTION_TIMEOUT);
		}
	}
	
	private synchronized void cancelTxWatchDog()
	{
		if(txWatchDog != null)
		{
			txWatchDog.cancel();
			txWatchDog = null;
		}
	}
	
	// Run all modifying statements to invoke any content observers that have been triggered
	private void fireNotifyChange()
	{
		// The map is used as a set, so each table is notified once per commit however often it
		// changed.
		Set<String> mods = modifications.keySet();
		Uri affectedTable;
		for(String tableName : mods)
		{
			affectedTable = Uri.withAppendedPath(auth, tableName);
			cr.notifyChange(affectedTable, null);
		}
		
		modifications.clear();
	}
	
	// Mark a number of tables as modified during a transaction. ContentObservers will be 
	// notified when transaction has been successfully completed
	private void setModified(HashMap<String,Void> modifications)
	{
		this.modifications.putAll(modifications);
	}
	
	private void query(DbStatementContainer op)
	{
		// Execute statement and store result
		try
		{
			Cursor resultCursor = db.query(op.uInfo.tableName, op.projection, op.selection, op.selectionArgs, null, null, op.sortOrder);
			
			// Register the cursor with the correct notification uri.
			resultCursor.setNotificationUri(cr, Uri.withAppendedPath(auth, op.uInfo.tableName));
			// Moving to the first row forces the query to run on this thread. Stepping back then
			// leaves the cursor before the first row, ready for the caller's moveToNext.
			resultCursor.moveToFirst();
			resultCursor.moveToPrevious();
			op.queryResult = resultCursor;
		}
		catch(SQLException e)
		{	
			op.exception = e;
		}
	}
	
	private void insert(DbStatementContainer op)
	{
		// Data changes are accepted only inside the open transaction. A null id fails here, and so
		// does an id whose transaction the watchdog already rolled back.
		if(op.txId != null && op.txId.equals(txId))
		{
			// Attempt to insert
			if(op.exception != null)
			{
				// An exception already set on the container skips the statement and is left as it
				// is.
				return;
			}
			
			Uri uri = Uri.withAppendedPath(auth, op.uInfo.tableName);
			
			// Try to execute insert
			try 
			{
				if(op.values.containsKey(BaseColumns._ID))
				{
					op.values.remove(BaseColumns._ID);
				}
				
				long id = db.insert(op.uInfo.tableName, "", op.values);
				// db.insert returns -1 on failure. Here 0 is treated as a failure too.
				if(id <= 0)
				{
					throw new SQLException("Unable to insert record into " + op.uInfo.tableName);
				}
				
				op.execResult = id;
				op.resultUri = ContentUris.withAppendedId(uri, id);
				
				// Notify about changes to tables affected by this operation
				setModified(op.uInfo.notificationNames);
			}
			catch (SQLException e) 
			{
				// On failure the result URI ends in /0.
				op.execResult = 0;
				op.resultUri = ContentUris.withAppendedId(uri, 0);
				op.exception = e;
			}
		}
		else
		{
			Log.e(TAG, "Attempt to insert row without tx lock or transaction watch dog timeout expired");
			
			op.exception = new SQLException("Attempt to insert row without tx lock or transaction watch dog timeout expired");
		}
	}
	
	private void update(DbStatementContainer op)
	{
		if(op.txId != null && op.txId.equals(txId))
		{
			// Attempt to update
			if(op.exception != null)
			{
				return;
			}
			
			// Stays -1 if the update throws. A value of 0 means it ran but matched no rows.
			int updatedRows = -1;
			try
			{
				updatedRows = db.update(op.uInfo.tableName, op.values, op.selection, op.selectionArgs);
			}
			catch(SQLException e)
			{
				op.exception = e;
				op.execResult = -1;
			}
			// If the update did touch any rows, mark the table as modified and set the number of updated rows in the container
			if(updatedRows > 0)
			{
				setModified(op.uInfo.notificationNames);
			}
			op.execResult = updatedRows;
		}
		else
		{
			Log.e(TAG, "Attempt to update row(s) without tx lock");
			
			op.exception = new SQLException("Attempt to update row(s) without tx lock");
		}
	}
	
	private void delete(DbStatementContainer op)
	{
		if(op.txId != null && op.txId.equals(txId))
		{
			// Attempt to delete
			if(op.exception != null)
			{
				return;
			}
			
			// Stays -1 if the delete throws. A value of 0 means it ran but matched no rows.
			int deletedRows = -1;
			try
			{
				deletedRows = db.delete(op.uInfo.tableName, op.selection, op.selectionArgs);
			}
			catch (SQLException e) 
			{
				op.exception = e;
				op.execResult = -1;
			}
			
			// If the delete did touch any rows, mark the table as modified and set the number of updated rows in the container
			if(deletedRows > 0)
			{
				setModified(op.uInfo.notificationNames);
			}
			op.execResult = deletedRows;
		}
		else
		{
			Log.e(TAG, "Attempt to delete row(s) without tx lock");
			
			op.exception = new SQLException("Attempt to delete row(s) without tx lock");
		}
	}
	
	// Execute a statement from the operation containers statement field.
	private void execDDL(DbStatementContainer op)
	{
		if(op.txId != null && op.txId.equals(txId))
		{
			if(op.exception != null)
			{
				return;
			}
			
			// Execute the DDL statement
			try
			{
				// The SQL text travels in the selection field.
				db.execSQL(op.selection);
			}
			catch (SQLException e)
			{
				op.exception = e;
			}
		}
		else
		{
			Log.e(TAG, "Attempt to execute DDL statement without tx lock");
			
			op.exception = new SQLException("Attempt to execute DDL statement without tx lock");
		}
	}
	
	/**
	 * Named timer thread. There is one per transaction, and it is cancelled on commit or rollback.
	 */
	private static class TransactionWatchDog extends Timer 
	{

		public TransactionWatchDog() 
		{
			super("TxWatchDog");	
		}
	}
	
	private class TransactionInterruptor extends TimerTask
	{
		// The timer and transaction this check belongs to; the executor's fields change when the
		// transaction ends.
		private final Timer timer;
		private final String watchedTxId;
		
		TransactionInterruptor(Timer timer, String watchedTxId)
		{
			this.timer = timer;
			this.watchedTxId = watchedTxId;
		}
		
		@Override
		public void run()
		{
			// Example: with 4000 ms idle at check time, the next check is scheduled 2000 ms later.
			long idleTime = System.currentTimeMillis() - last_db_access;
			if(idleTime >= TRANSACTION_TIMEOUT)
			{
				// Add a statement to rollback the ongoing transaction, placed first in the queue
				DbStatementContainer op = new DbStatementContainer();
				op.operation = 3;
				// Uses the transaction this timer watches. If it has ended meanwhile, the rollback
				// fails without a tx lock instead of touching another transaction.
				op.txId = watchedTxId;
				// Placed first so it is the next statement the executor runs.
				queue.addOperation(op, -1);
				try 
				{
					// Blocks the timer thread until the rollback has run. No new check is
					// scheduled after it.
					op.waitForResult();
				}
				catch (InterruptedException e) 
				{
				}
			}
			else
			{
				// Keep watching, unless the transaction ended and cancelled this timer meanwhile
				synchronized (DbStatementExecutor.this)
				{
					if (txWatchDog == timer)
					{
						timer.schedule(new TransactionInterruptor(timer, watchedTxId), TRANSACTION_TIMEOUT - idleTime);
					}
				}
			}
		}
	}
}
