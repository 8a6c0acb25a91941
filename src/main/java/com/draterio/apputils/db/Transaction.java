package com.draterio.apputils.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.UUID;

/**
 * Wrapper class for database transaction. This class provides an apt way to execute several statements as one atomic interaction with
 * the database. See {@link DbHelper} javadoc for other more simple means of database interaction.
 * <p>
 * This class is thread safe.
 * 
 * @see DbHelper
 */
public final class Transaction {

  /**
   * The result row has a "result" column holding "ok" on success, and an "exception" column
   * holding the message otherwise. DbHelper checks DDL results the same way.
   */
  private static final String COL_RESULT = "result";
  private static final String COL_MESSAGE = "exception";

  private static final String RESULT_OK = "ok";

  /**
   * These fields are package-private so DbHelper can build URIs and issue calls with this
   * transaction's resolver and id.
   */
  Context context;
  ContentResolver cr;
  String txId;

  /** volatile to ensure sync between methods */
  private volatile boolean started = false;
  /** volatile to ensure sync between methods */
  private volatile boolean finished = false;

  Transaction(Context context) {
    this.context = context;
    // The resolver is fetched once and reused for every call this transaction makes.
    cr = context.getContentResolver();
    // create a unique identification for this transaction
    txId = UUID.randomUUID().toString();
  }

  /**
   * Begin transaction. An instance of Transaction may be started only once
   * 
   * @throws IllegalStateException
   *           if the transaction is already started
   * @throws TransactionException
   *           on errors
   */
  public synchronized void begin() throws TransactionException {
    // States run in order: new, then started after a successful begin, then finished after commit
    // or rollback. A transaction in either later state cannot begin again.
    if (started) {
      if (!finished) {
        throw new IllegalStateException("Transaction already in progress");
      } else {
        throw new IllegalStateException("Transaction has finished and cannot be reused");
      }
    }

    // started is set only after the provider confirms. A failed begin therefore leaves the object
    // new, and begin can be retried.
    Cursor res = DbHelper.beginTransaction(this);
    checkResult(res);

    started = true;
  }

  /**
   * Commit transaction.
   * 
   * @throws IllegalStateException
   *           if the transaction is not started or not in progress
   * @throws TransactionException
   *           on errors
   */
  public synchronized void commit() throws TransactionException {
    if (!started) {
      throw new IllegalStateException("Transaction not started");
    } else if (finished) {
      throw new IllegalStateException("Transaction has already finished");
    }

    // If commit fails, finished stays false. The transaction remains active, so the caller can
    // still roll it back.
    Cursor res = DbHelper.commitTransaction(this);
    checkResult(res);

    finished = true;
  }

  /**
   * Rollback transaction. This method is exception safe as method will drop any errors. #isFinished() can be used to check the status of
   * the transaction. Method will throw an {@link IllegalStateException} if transaction has not started or has been already finished
   * 
   * @throws IllegalStateException
   *           if transaction is not started or is already finished
   */
  public synchronized void rollback() {
    if (!started) {
      throw new IllegalStateException("Transaction not started");
    } else if (finished) {
      throw new IllegalStateException("Transaction has already finished");
    }

    try {
      // Any TransactionException from the provider is dropped.
      Cursor res = DbHelper.rollbackTransaction(this);
      checkResult(res);
    } catch (TransactionException e) {
      // errors are dropped on rollback
    }

    // Reached even when the provider reported a rollback error, so the transaction cannot be used
    // afterwards.
    finished = true;
  }

  /**
   * Method will determine if transaction has been started. This does not indicate if transaction is in progress or is already finished.
   * 
   * @return true if transaction has been started. False otherwise
   */
  public boolean isStarted() {
    return started;
  }

  /**
   * Method will determine if transaction is finished. Once transaction is finished no other operations may be performed. If a finished
   * transaction is attempted to be reused, an invalid transaction state will occur
   * 
   * @return true if transaction is finished. False otherwise
   */
  public boolean isFinished() {
    return finished;
  }

  /**
   * Method will determine if transaction is active, i.e. if transaction has started but is not finished.
   * 
   * @return true if transaction is active. False otherwise
   * 
   * @see #isStarted()
   * @see #isFinished()
   */
  public boolean isActive() {
    // Reads both flags. This is the state every data operation requires.
    return started && !finished;
  }

  /**
   * Method will insert a row in transaction database.
   * 
   * @param tableName
   *          The table to insert into
   * @param values
   *          A map from column names to new column values.
   * @return the ROWID for the row we just inserted
   * @throws SQLException
   *           if underlying database operation fails.
   * @see DbHelper#insert(Transaction, String, ContentValues)
   */
  public long insert(String tableName, ContentValues values) throws SQLException {
    // Operations are allowed only between a successful begin and a completed commit or rollback.
    // Otherwise IllegalStateException is thrown before any provider call.
    checkActive();

    return DbHelper.insert(this, tableName, values);
  }

  /**
   * Method will update transaction database.
   * 
   * @param tableName
   *          The table to update
   * @param values
   *          A map from column names to new column values
   * @param whereClause
   *          an optional where clause to be applied when updating.
   * @param whereArgs
   *          You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
   *          selection
   * @return the number of affected rows
   * @throws SQLException
   *           if underlying database operation fails.
   * @see DbHelper#update(Transaction, String, ContentValues, String, String[])
   */
  public long update(String tableName, ContentValues values, String whereClause, String[] whereArgs) throws SQLException {
    checkActive();

    return DbHelper.update(this, tableName, values, whereClause, whereArgs);
  }

  /**
   * Method will delete rows from transaction database.
   * 
   * @param tableName
   *          The table to delete from
   * @param whereClause
   *          An optional where clause to be applied when deleting.
   * @param whereArgs
   *          You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
   *          selection
   * @return the number of affected rows
   * @throws SQLException
   *           if underlying database operation fails.
   * @see DbHelper#delete(Transaction, String, String, String[])
   */
  public long delete(String tableName, String whereClause, String[] whereArgs) throws SQLException {
    checkActive();

    return DbHelper.delete(this, tableName, whereClause, whereArgs);
  }

  /**
   * Execute data definition sql statement in transaction
   * 
   * @param ddlStatement
   *          data definition statement
   * @throws SQLException
   *           if underlying database operation fails.
   */
  public void execDDL(String ddlStatement) throws SQLException {
    checkActive();

    DbHelper.execDDL(this, ddlStatement);
  }

  /**
   * Method will query storage via transaction.
   * 
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the ROWID;
   *          that should always be included in the projection.
   * @param selection
   *          A where clause to filter returned rows. Passing null will return all rows.
   * @param selectionArgs
   *          You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
   *          selection
   * @param sortOrder
   *          How to order the rows, formatted as an SQL ORDER BY clause. Passing null will use the default sort order, which may be
   *          unordered.
   * @return A Cursor over the result set.
   * @throws SQLException
   *           if underlying database operation fails.
   * @see DbHelper#query(Transaction, String, String[], String, String[], String)
   */
  public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws SQLException {
    checkActive();

    return DbHelper.query(this, tableName, projection, selection, selectionArgs, sortOrder);
  }

  /**
   * Convenience method. Method will call {@link #query(String, String[], String, String[], String)} with only sort order set to null.
   * 
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the ROWID;
   *          that should always be included in the projection.
   * @param selection
   *          A where clause to filter returned rows. Passing null will return all rows.
   * @param selectionArgs
   *          You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
   *          selection
   * @return A Cursor over the result set.
   * @throws SQLException
   *           if underlying database operation fails.
   * @see #query(String, String[], String, String[], String)
   */
  public Cursor query(String tableName, String[] projection, String selection, String[] selectionArgs) throws SQLException {
    return query(tableName, projection, selection, selectionArgs, null);
  }

  /**
   * Convenience method. Method will call {@link #query(String, String[], String, String[], String)} with where clause and where clause
   * arguments set to null.
   * 
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the ROWID;
   *          that should always be included in the projection.
   * @param sortOrder
   *          How to order the rows, formatted as an SQL ORDER BY clause. Passing null will use the default sort order.
   * @return A Cursor over the result set.
   * @throws SQLException
   *           if underlying database operation fails.
   * @see #query(String, String[], String, String[], String)
   */
  public Cursor query(String tableName, String[] projection, String sortOrder) throws SQLException {
    return query(tableName, projection, null, null, sortOrder);
  }

  /**
   * Convenience method. Method will call {@link #query(String, String[], String, String[], String)} with where clause and where clause
   * arguments set to null.
   * 
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the ROWID;
   *          that should always be included in the projection.
   * @return A Cursor over the result set.
   * @throws SQLException
   *           if underlying database operation fails.
   * @see #query(String, String[], String, String[], String)
   */
  public Cursor query(String tableName, String[] projection) throws SQLException {
    return query(tableName, projection, null, null, null);
  }


  /**
   * @return the context this transaction was created with
   */
  public Context getContext() {
    return context;
  }


  /**
   * Verify result from transaction operation
   * 
   * @param cursor
   *          cursor with a row indicating if the operation was successful
   * @throws TransactionException
   *           if result is unsuccessful
   */
  private void checkResult(Cursor cursor) throws TransactionException {
    try {
      // A missing or empty cursor is reported as an unknown error.
      if (cursor == null || !cursor.moveToFirst()) {
        // Did not get result
        throw new TransactionException("Unknown error");
      }

      String txResult = cursor.getString(cursor.getColumnIndex(COL_RESULT));
      // Anything other than "ok", including null, fails with the provider's exception text as the
      // message.
      if (!RESULT_OK.equals(txResult)) {
        throw new TransactionException(cursor.getString(cursor.getColumnIndex(COL_MESSAGE)));
      }
    } finally {
      // The cursor is closed on every path, including when a TransactionException is thrown above.
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * @throws IllegalStateException
   *           if transaction is not active
   */
  private void checkActive() {
    if (!isActive()) {
      throw new IllegalStateException("Transaction is not started or is already finished.");
    }
  }
}
