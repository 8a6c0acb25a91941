package com.draterio.apputils.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSAccount;

/**
 * A helper class to assist in executing database operations.
 * <p>
 * This class will provide utils and helper methods to simplify database operations.
 * <p>
 * The DbHelper can also be used with a {@link Transaction} to issue multiple (transactional) database operations.
 * <p>
 * All database operations will throw a {@link SQLException} on any unrecoverable error.
 */
public final class DbHelper {

  /**
   * Log tag used by getErrorMessage to trace error message lookups.
   */
  private static final String TAG = "DbHelper";

  /** URI template for storage */
  private static final String STORAGE_URI_TEMPLATE = "content://%s.data";

  /**
   * Ends in "/txid" so that appending a transaction id gives the same shape as table URIs:
   * <storage>/__ddl_statement__/txid/<txId>.
   */
  private static final String DDL_STMT_PATH = "__ddl_statement__/txid";
  /**
   * The begin, commit and rollback URIs are these paths under the storage URI with the transaction
   * id appended, e.g. <storage>/__tx_begin__/<txId>.
   */
  private static final String TX_BEGIN_PATH = "__tx_begin__";
  private static final String TX_COMMIT_PATH = "__tx_commit__";
  private static final String TX_ROLLBACK_PATH = "__tx_rollback__";
  private static final String TX_HEARTBEAT_PATH = "__tx_running__";
  /**
   * This path carries no transaction id. After an insert, update or delete reports failure, the
   * provider is asked for its most recent error message here.
   */
  private static final String LATEST_ERROR_PATH = "__latest_error_message__";
  /**
   * Used as a table name by recreateDatabase through query(Context, ...), and as a path by
   * getRecreateDbUri.
   */
  private static final String RECREATE_DB = "__recreate_db__";

  /** column containing ddl result */
  private static final String COL_DDL_RESULT = "result";
  /** column containing the message of unsuccessful ddl */
  private static final String COL_DDL_MESSAGE = "exception";

  /** ddl result that is returned on success */
  private static final String DDL_RESULT_OK = "ok";

  /**
   * If this column is in a query result, the result is an error report rather than data. It is
   * also the column read for the latest error message.
   */
  private static final String DB_ERROR_MSG = "__data_error_message__";

  /**
   * Each URI is built once per process on first use and then reused. All of them start from
   * getStorageUri.
   */
  private static Uri storageUri = null;
  private static Uri txBeginUri = null;
  private static Uri txCommitUri = null;
  private static Uri txRollbackUri = null;
  private static Uri txHeartBeatUri = null;
  private static Uri recreateDbUri = null;

  /**
   * Guards the one-time creation of every cached URI below.
   */
  private static final Object lock = new Object();

  /** boolean representing true. May be used instead of 1 when setting a database field */
  public static final int DB_TRUE = 1;
  /** boolean representing false. May be used instead of 0 when setting a database field */
  public static final int DB_FALSE = 0;

  /** boolean representing true. May be used as a String when setting a database field */
  public static final String DB_TRUE_STRING = "1";
  /** boolean representing false. May be used as a String when setting a database field */
  public static final String DB_FALSE_STRING = "0";

  /** ROWID field name. May be used as reference to the primary key record identification field */
  public static final String ROWID = "_id";

  /**
   * Column definition of the ROWID field, for use in data definition statements.
   */
  public static final String DEFINE_ROWID = ROWID + " integer primary key autoincrement";

  /**
   * A where clause expression that can be used to filter database operations by the primary key. Example:
   * <code>
   *   String where = DbHelper.WHERE_ROWID_EQUALS;
   *   String[] whereArgs = new String[] { String.valueOf(someId) };
   * </code>
   */
  public static final String WHERE_ROWID_EQUALS = ROWID + " = ?";


  /**
   * Method will determine if database server content provider is declared in the calling context. It is up to calling code to invoke this
   * method in order to determine if database operations can be performed.
   * 
   * @param context
   *          calling context
   * @return false if server content provider is not declared. True otherwise.
   */
  public static boolean isDatabaseDeclared(Context context) {
    // The authority must match the one STORAGE_URI_TEMPLATE produces (package name plus ".data").
    // Otherwise the other methods would address a provider this check never looked for.
    try {
      String authority = context.getApplicationInfo().packageName + ".data";

      PackageManager pm = context.getPackageManager();
      // GET_PROVIDERS is required. Without it PackageInfo.providers is not filled in and this
      // method would always return false.
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);

      // An app that declares no providers yields null here, which counts as not declared.
      if (pi != null && pi.providers != null) {
        ProviderInfo[] providers = pi.providers;

        for (ProviderInfo info : providers) {
          if (authority.equals(info.authority)) {
            return true;
          }
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // ok, we did not find authority
    }

    return false;
  }


  /**
   * Method will create a database transaction. The transaction must be started with {@link Transaction#begin()} before calling code
   * adds operations to it via methods provided in the returned instance of {@link Transaction}. When all database operations have been
   * executed the calling code must commit or roll back the transaction.
   * 
   * @param context
   *          calling context
   * @return an instance of {@link Transaction} a wrapper for the underlying database interface
   */
  public static Transaction createTransaction(Context context) {
    // Only creates the wrapper and its id. Nothing is sent to the provider until
    // Transaction.begin().
    return new Transaction(context);
  }

  /**
   * Query the underlying database. Returns a Cursor over all rows that match the given selection clause from the specified database table.
   * The Cursor is the result set, and no guarantee is made as to its form other than that it contains a column for every non-null column
   * value returned by the underlying query.
   * <p>
   * Calling code is responsible to close returned Cursor.
   * 
   * @param context
   *          calling context.
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the
   *          ROWID; that should always be included in the projection.
   * @param selection
   *          A where clause to filter returned rows. Passing null will return all rows.
   * @param selectionArgs
   *          You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
   *          selection
   * @param sortOrder
   *          How to order the rows, formatted as an SQL ORDER BY clause. Passing null will use the default sort order.
   * @return a Cursor over the query result set.
   * @throws SQLException
   *           if underlying database operation fails.
   */
  public static Cursor query(Context context, String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder)
      throws SQLException {
    // This query runs outside any transaction. The URI is <storage>/<tableName> with no
    // "/txid/<txId>" suffix, unlike the Transaction variants.
    Uri tableUri = Uri.withAppendedPath(getStorageUri(context), tableName);

    return query(context.getContentResolver(), tableUri, projection, selection, selectionArgs, sortOrder);
  }

  /**
   * Convenience method. Method will call {@link #query(Context, String, String[], String, String[], String)} with sortOrder set to null.
   * 
   * @param context
   *          calling context.
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the
   *          ROWID; that should always be included in the projection.
   * @param selection
   *          A where clause to filter returned rows. Passing null will return all rows.
   * @param selectionArgs
   *          You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the
   *          selection
   * @return a Cursor over the query result set.
   * @throws SQLException
   *           if underlying database operation fails.
   * @see #query(Context, String, String[], String, String[], String)
   */
  public static Cursor query(Context context, String tableName, String[] projection, String selection, String[] selectionArgs)
      throws SQLException {
    return query(context, tableName, projection, selection, selectionArgs, null);
  }

  /**
   * Convenience method. Method will call {@link #query(Context, String, String[], String, String[], String)} with where clause and where
   * clause arguments set to null.
   * 
   * @param context
   *          calling context.
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the
   *          ROWID; that should always be included in the projection.
   * @param sortOrder
   *          How to order the rows, formatted as an SQL ORDER BY clause. Passing null will use the default sort order.
   * @return a Cursor over the query result set.
   * @throws SQLException
   *           if underlying database operation fails.
   * @see #query(Context, String, String[], String, String[], String)
   */
  public static Cursor query(Context context, String tableName, String[] projection, String sortOrder) throws SQLException {
    return query(context, tableName, projection, null, null, sortOrder);
  }

  /**
   * Convenience method. Method will call {@link #query(Context, String, String[], String, String[], String)} with only projection set.
   * 
   * @param context
   *          calling context.
   * @param tableName
   *          The table to select from
   * @param projection
   *          A list of which columns to return. Passing null will return all columns. Note that in Android, the first column is the
   *          ROWID; that should always be included in the projection.
   * @return a Cursor over the query result set.
   * @throws SQLException
   *           if underlying database operation fails.
   * @see #query(Context, String, String[], String, String[], String)
   */
  public static Cursor query(Context context, String tableName, String[] projection) throws SQLException {
    return query(context, tableName, projection, null, null, null);
  }


  /**
   * @param context
   *          calling context
   * @param account
   *          to check against
   * @return true if given account matches database account. False otherwise, also if no account is provided
   */
  public static boolean isDbValidForAccount(Context context, IFSAccount account) {
    // Null is rejected here, so AccountHelper is never asked about a missing account.
    if (account == null) {
      return false;
    }

    return AccountHelper.isDatabaseForAccount(context, account);
  }

  /**
   * Method will force local database to be recreated as empty database. Account db will also be deleted.
   * 
   * @param context
   *          user context
   * @return true if database has been recreated. False otherwise.
   */
  public static boolean recreateDatabase(Context context) {
    try {
      // The recreate request is issued as a query on the special path. An error report from the
      // provider becomes the SQLException caught below.
      query(context, RECREATE_DB, null, null, null, null).close();
      // Runs only after the provider accepted the recreate, so a failed recreate leaves the stored
      // accounts untouched.
      AccountHelper.clearDbAccounts(context);
    } catch (SQLException e) {
      return false;
    }

    return true;
  }

  // ---------------
  // internal
  // ---------------

  /**
   * Package-private insert
   * 
   * @param tx
   *          underlying transaction
   * @param tableName
   *          The table to insert into
   * @param values
   *          A map from column names to new column values.
   * @return the ROWID for the row we just inserted
   * @throws SQLException
   *           if underlying database operation fails.
   */
  static long insert(Transaction tx, String tableName, ContentValues values) throws SQLException {
    // URI shape is <storage>/<tableName>/txid/<txId>. The id ties the insert to the provider-side
    // transaction opened by begin().
    Uri url = Uri.withAppendedPath(Uri.withAppendedPath(getStorageUri(tx.context), tableName + "/txid"),
        tx.txId);
    Uri insertedRow = tx.cr.insert(url, values);

    // A null URI is the provider's failure signal. The reason is then fetched by a separate query.
    if (insertedRow == null) {
      throw new SQLException("Insert failed. " + getErrorMessage(tx));
    }

    // The provider returns the new row id as the last path segment, e.g. ".../42" gives 42. A
    // non-numeric segment throws NumberFormatException, not SQLException.
    long rowId = Long.parseLong(insertedRow.getLastPathSegment());
    // A zero or negative id is treated as failure as well.
    if (rowId <= 0) {
      throw new SQLException("Insert failed. " + getErrorMessage(tx));
    }

    return rowId;
  }

  /**
   * Package-private update
   * 
   * @param tx
   *          underlying transaction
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
   */
  static long update(Transaction tx, String tableName, ContentValues values, String whereClause, String[] whereArgs) throws SQLException {
    Uri url = Uri.withAppendedPath(Uri.withAppendedPath(getStorageUri(tx.context), tableName + "/txid"),
        tx.txId);
    // Only a negative count signals failure. Zero affected rows is a normal result.
    long rowcount = tx.cr.update(url, values, whereClause, whereArgs);

    if (rowcount < 0) {
      throw new SQLException("Update failed. " + getErrorMessage(tx));
    }

    return rowcount;
  }

  /**
   * Package-private delete
   * 
   * @param tx
   *          underlying transaction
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
   */
  static long delete(Transaction tx, String tableName, String whereClause, String[] whereArgs) throws SQLException {
    Uri url = Uri.withAppendedPath(Uri.withAppendedPath(getStorageUri(tx.context), tableName + "/txid"),
        tx.txId);
    // Only a negative count signals failure. Deleting zero rows is a normal result.
    long rowcount = tx.cr.delete(url, whereClause, whereArgs);

    if (rowcount < 0) {
      throw new SQLException("Delete failed. " + getErrorMessage(tx));
    }

    return rowcount;
  }

  /**
   * Package-private execDDL
   * 
   * @param tx
   *          underlying transaction
   * @param ddlStmt
   *          data definition statement
   * @throws SQLException
   *           if underlying database operation fails.
   */
  static void execDDL(Transaction tx, String ddlStmt) throws SQLException {
    // The DDL path already ends in "/txid", so only the transaction id is appended next.
    Uri baseUri = Uri.withAppendedPath(getStorageUri(tx.context), DDL_STMT_PATH);
    Uri url = Uri.withAppendedPath(baseUri, tx.txId);

    // The statement travels as the selection string of a query. The outcome comes back as a
    // one-row result cursor.
    Cursor c = tx.cr.query(url, null, ddlStmt, null, null);
    try {
      checkDDLResult(c);
    } finally {
      c.close();
    }
  }

  /**
   * Package-private query method
   * 
   * @param tx
   *          underlying transaction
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
   *          How to order the rows, formatted as an SQL ORDER BY clause. Passing null will use the default sort order.
   * @return A Cursor over the result set.
   * @throws SQLException
   *           if underlying database operation fails.
   */
  static Cursor query(Transaction tx, String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder)
      throws SQLException {
    // Same <storage>/<tableName>/txid/<txId> shape as insert, update and delete, so reads see this
    // transaction's uncommitted changes.
    Uri url = Uri.withAppendedPath(Uri.withAppendedPath(getStorageUri(tx.context), tableName + "/txid"),
        tx.txId);

    return query(tx.cr, url, projection, selection, selectionArgs, sortOrder);
  }

  /**
   * @see #query(Transaction, String, String[], String, String[], String)
   */
  static Cursor query(Transaction tx, String tableName, String[] projection, String sortOrder) throws SQLException {
    return query(tx, tableName, projection, null, null, sortOrder);
  }

  /**
   * @see #query(Transaction, String, String[], String, String[], String)
   */
  static Cursor query(Transaction tx, String tableName, String[] projection) throws SQLException {
    return query(tx, tableName, projection, null, null, null);
  }


  // --------------
  // Transaction operations
  // --------------

  /**
   * Begin a transaction.
   * 
   * @param tx
   *          underlying transaction
   * @return cursor containing the result of begin transaction operation
   */
  static Cursor beginTransaction(Transaction tx) {
    // The same transaction id appears in begin, every operation, and commit or rollback, which
    // lets the provider match them to one Transaction.
    Uri url = Uri.withAppendedPath(getTxBeginUri(tx.context), tx.txId);
    return txOperation(tx, url);

  }

  /**
   * Commit transaction
   * 
   * @param tx
   *          underlying transaction
   * @return cursor containing the result of commit transaction operation
   */
  static Cursor commitTransaction(Transaction tx) {
    Uri url = Uri.withAppendedPath(getTxCommitUri(tx.context), tx.txId);
    return txOperation(tx, url);
  }

  /**
   * Rollback transaction
   * 
   * @param tx
   *          underlying transaction
   * @return cursor containing the result of rollback transaction operation
   */
  static Cursor rollbackTransaction(Transaction tx) {
    Uri url = Uri.withAppendedPath(getTxRollbackUri(tx.context), tx.txId);
    return txOperation(tx, url);
  }

  /**
   * Internal method to suppress repetitive code when querying with an URL
   * 
   * @param tx
   *          underlying transaction
   * @param url
   *          to be used as data URI
   * @return cursor as result of the TX operation
   */
  private static Cursor txOperation(Transaction tx, Uri url) {
    // Returns the raw result cursor. Transaction.checkResult reads it and closes it.
    return tx.cr.query(url, null, null, null, null);
  }

  /**
   * Internal method to suppress repetitive code when querying with an URL
   * 
   * @param cr
   *          The ContentResolver to use
   * @param url
   *          The URL to query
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
   */
  private static Cursor query(ContentResolver cr, Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder)
      throws SQLException {
    // Errors are not thrown by the provider here but returned as a result carrying the
    // DB_ERROR_MSG column.
    Cursor result = cr.query(url, projection, selection, selectionArgs, sortOrder);

    // errors are reported in an error message column of the result
    // so we need to manually check for error indications
    if (result.getColumnIndex(DB_ERROR_MSG) >= 0) {
      // The message is in the first row. The cursor is closed before throwing, so callers never
      // receive a cursor on failure.
      result.moveToFirst();
      String errMsg = result.getString(result.getColumnIndex(DB_ERROR_MSG));
      result.close();
      throw new SQLException("Query failed. " + errMsg);
    }

    // On success the caller owns the cursor and must close it.
    return result;
  }


  /**
   * Method will obtain error message from latest database operation for provided transaction.
   * 
   * @param tx
   *          transaction
   * @return error message
   */
  private static String getErrorMessage(Transaction tx) {
    Log.d(TAG, "getErrorMessage(): Obtaining error message");

    String ret = null;
    // Queried storage-wide, not per transaction, so this returns whatever the provider recorded
    // last. It returns null when there is no row, giving messages such as "Insert failed. null".
    Uri url = Uri.withAppendedPath(getStorageUri(tx.context), LATEST_ERROR_PATH);
    Cursor c = tx.cr.query(url, null, null, null, null);

    if (c.moveToFirst()) {
      ret = c.getString(c.getColumnIndex(DB_ERROR_MSG));
    }
    c.close();

    Log.d(TAG, "getErrorMessage(): Error message is: " + ret);
    return ret;
  }

  /**
   * Check the result of a DDL operation
   * 
   * @param result
   *          cursor with the result
   * @throws SQLException
   *           if the DDL was not successful
   */
  private static void checkDDLResult(Cursor result) throws SQLException {
    // An empty result means the provider gave no outcome, which is reported as a generic error.
    if (!result.moveToFirst()) {
      // Did not get results
      throw new SQLException("Unknown error");
    }

    String ddlResult = result.getString(result.getColumnIndex(COL_DDL_RESULT));

    // Any value other than "ok", including null, counts as failure, and the provider's exception
    // text becomes the message.
    if (!DDL_RESULT_OK.equals(ddlResult)) {
      throw new SQLException(result.getString(result.getColumnIndex(COL_DDL_MESSAGE)));
    }
  }

  /**
   * Get the URI used to access the persistent storage
   * 
   * @param context
   *          app context used to retrieve package information
   * @return URI used for the storage
   */
  private static Uri getStorageUri(Context context) {
    if (storageUri == null) {
      synchronized (lock) {
        if (storageUri == null) {
          storageUri = Uri.parse(String.format(STORAGE_URI_TEMPLATE, context.getApplicationInfo().packageName));
        }
      }
    }
    return storageUri;
  }

  /**
   * Method will obtain URI used to begin transactions.
   * 
   * @param context
   *          app context used to retrieve package information
   * @return URI for beginning a transaction
   */
  static Uri getTxBeginUri(Context context) {
    Uri storeUri = null;
    if (txBeginUri == null) {
      // The storage URI is resolved before this method takes the lock. getStorageUri takes the
      // same lock itself when it builds the URI.
      storeUri = getStorageUri(context);
      synchronized (lock) {
        if (txBeginUri == null) {
          txBeginUri = Uri.withAppendedPath(storeUri, TX_BEGIN_PATH);
        }
      }
    }

    return txBeginUri;
  }

  /**
   * Method will obtain URI used to commit transactions.
   * 
   * @param context
   *          app context used to retrieve package information
   * @return URI for committing a transaction
   */
  static Uri getTxCommitUri(Context context) {
    Uri storeUri = null;
    if (txCommitUri == null) {
      // Same pattern as getTxBeginUri. The result is <storage>/__tx_commit__.
      storeUri = getStorageUri(context);
      synchronized (lock) {
        if (txCommitUri == null) {
          txCommitUri = Uri.withAppendedPath(storeUri, TX_COMMIT_PATH);
        }
      }
    }

    return txCommitUri;
  }

  /**
   * Method will obtain URI used to rollback transactions.
   * 
   * @param context
   *          app context used to retrieve package information
   * @return URI for rolling back a transaction
   */
  static Uri getTxRollbackUri(Context context) {
    Uri storeUri = null;
    if (txRollbackUri == null) {
      // Same pattern as getTxBeginUri. The result is <storage>/__tx_rollback__.
      storeUri = getStorageUri(context);
      synchronized (lock) {
        if (txRollbackUri == null) {
          txRollbackUri = Uri.withAppendedPath(storeUri, TX_ROLLBACK_PATH);
        }
      }
    }

    return txRollbackUri;
  }

  /**
   * Method will obtain URI used to keep transactions alive.
   * 
   * @param context
   *          app context used to retrieve package information
   * @return URI for keeping a transaction alive
   */
  static Uri getTxHeartBeatUri(Context context) {
    Uri storeUri = null;
    if (txHeartBeatUri == null) {
      // Same pattern as getTxBeginUri. The result is <storage>/__tx_running__.
      storeUri = getStorageUri(context);
      synchronized (lock) {
        if (txHeartBeatUri == null) {
          txHeartBeatUri = Uri.withAppendedPath(storeUri, TX_HEARTBEAT_PATH);
        }
      }
    }

    return txHeartBeatUri;
  }

  /**
   * Method will obtain URI used to force recreation of db as empty db.
   * 
   * @param context
   *          app context used to retrieve package information
   * @return URI for recreating database as empty
   */
  static Uri getRecreateDbUri(Context context) {
    Uri storeUri = null;
    if (recreateDbUri == null) {
      // Same pattern as getTxBeginUri. The result is <storage>/__recreate_db__, the path
      // recreateDatabase queries.
      storeUri = getStorageUri(context);
      synchronized (lock) {
        if (recreateDbUri == null) {
          recreateDbUri = Uri.withAppendedPath(storeUri, RECREATE_DB);
        }
      }
    }

    return recreateDbUri;
  }

  /**
   * Only static members exist, so instances are never created.
   */
  private DbHelper() {
    // utils class...
  }
}
