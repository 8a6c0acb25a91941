package com.draterio.apputils.providers.dataprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import com.draterio.apputils.db.IDbObjectManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base class for an SQLite based ContentProvider.
 * <p>
 * Lower level content provider for storing and delivery of structured data. The
 * DataProvider architecture helps keeping the storage code separated from the
 * layers that handles business logic and the layers that manipulates the user
 * interface.
 */
public abstract class DataProvider extends ContentProvider {

	private static final String TAG = "DataProvider";

	private static final String AUTH_TEMPLATE = "%s.data";

	private static final String TX_BEGIN_PATH = "__tx_begin__";
	private static final String TX_COMMIT_PATH = "__tx_commit__";
	private static final String TX_ROLLBACK_PATH = "__tx_rollback__";
	private static final String LATEST_ERROR_PATH = "__latest_error_message__";
	private static final String DDL_STMT_PATH = "__ddl_statement__";
	private static final String RECREATE_DB = "__recreate_db__";
	
	private static final String DB_ERROR = "__data_error_message__";

	private static final String[] ERROR_CURSOR_COLUMNS = new String[] { BaseColumns._ID, DB_ERROR };
	
	private String dir;
	private String auth;
	private DbHelper dbHelper;
	private DbStatementQueue dbQueue;
	private DbStatementExecutor dbExec;
	private int highInternalUriId;
	private UriMatcher matcher;
	private SparseArray<UriInfo> uriMap;
	
	private String latestErrorMessage;
	private Object messageLock = new Object();

	@Override
	public boolean onCreate() {
		auth = String.format(AUTH_TEMPLATE, getContext().getApplicationInfo().packageName);
		dir = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + auth;

		startDb();
		return true;
	}
	
	private void startDb() {
		// Create helper classes
		dbHelper = new DbHelper(getContext(), onProviderStart());
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMap = new SparseArray<UriInfo>();

		// Setup URIs
		highInternalUriId = createInternalUris();
		initializeUriMap();

		// Start DB Statement Executor
		dbQueue = new DbStatementQueue();
		dbExec = new DbStatementExecutor(getContext(), dbHelper.getWritableDatabase(), auth, dbQueue);
		dbExec.start();		
	}

	/**
	 * This method is called during the content provider onCreate(). The
	 * implementing class should return an instance of the database manager that
	 * will be used for creating and upgrading the database used by
	 * this content provider. This is an opportunity for the implementing class
	 * to do initialization and other chores needed before the content provider
	 * is performing normal operation. You must ensure this method runs
	 * quickly. Do not perform unnecessary work in this method to avoid delays.
	 * @return Database manager.
	 */
	public abstract IDbObjectManager onProviderStart();

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		int uriType = matchUri(uri);
		if (uriType > 0) {
			UriInfo info = uriMap.get(uriType);
			if (info != null) {
				return dir;
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriType = matchUri(uri);
		if (uriType < 1) {
			String err = "Unknown URI " + uri.toString();
			setErrorMessage(err);
			Log.e(TAG, err);
			return createErrorCursor(err);
		}

		if (isInternalCall(uriType)) {
			return processInternalCall(uri, uriType, selection);
		}

		UriInfo info = uriMap.get(uriType);
		if (info != null) {
			DbStatementContainer op = new DbStatementContainer();
			op.operation = 5; // Query
			op.projection = projection;
			op.selection = selection;
			op.selectionArgs = selectionArgs;
			op.sortOrder = sortOrder;
			op.uInfo = info;
			op.uri = uri;
			if (info.uriType.startsWith("T")) {
				op.txId = uri.getLastPathSegment();
			}
			dbQueue.addOperation(op, 0);
			getResult(op);
			if (op.exception != null) {
				return createErrorCursor(op.exception.getMessage());
			}
			return op.queryResult;
		}
		String err = "Unknown URI " + uri.toString();
		Log.e(TAG, err);
		return createErrorCursor(err);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = matchUri(uri);
		if (uriType < 1) {
			String err = "Unknown URI " + uri.toString();
			setErrorMessage(err);
			Log.e(TAG, err);
			return null;
		}

		UriInfo info = uriMap.get(uriType);
		if (info == null) {
			String err = "URI not found in uriMap: " + uri.toString();
			setErrorMessage(err);
			Log.e(TAG, err);
			return null;
		}

		DbStatementContainer op = new DbStatementContainer();
		op.operation = 6; // Insert
		op.txId = uri.getLastPathSegment();
		op.uInfo = info;
		op.uri = uri;
		op.values = values;
		
		dbQueue.addOperation(op, 0);
		getResult(op);
		if (op.exception != null) {
			setErrorMessage(op.exception.getMessage());
		}

		return op.resultUri;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = matchUri(uri);
		if (uriType < 1) {
			String err = "Unknown URI " + uri.toString();
			setErrorMessage(err);
			Log.e(TAG, err);
			return -1;
		}

		UriInfo info = uriMap.get(uriType);
		if (info == null) {
			String err = "URI not found in uriMap: " + uri.toString();
			setErrorMessage(err);
			Log.e(TAG, err);
			return -1;
		}

		DbStatementContainer op = new DbStatementContainer();
		if (info.uriType.endsWith("D")) {
			op.txId = uri.getLastPathSegment();
		} else {
			final List<String> pathSegments = uri.getPathSegments();
			if (pathSegments.size() > 2) {
				// Heuristic where the first segment is the table name and last segment is '*'.
				op.txId = pathSegments.get(pathSegments.size() - 2);
			} else {
				op.txId = "";
			}
		}

		op.operation = 7; // Update
		op.selection = selection;
		op.selectionArgs = selectionArgs;
		op.uInfo = info;
		op.uri = uri;
		op.values = values;

		dbQueue.addOperation(op, 0);
		getResult(op);
		if (op.exception != null) {
			setErrorMessage(op.exception.getMessage());
		}
		return (int) op.execResult;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = matchUri(uri);
		if (uriType < 1) {
			String err = "Unknown URI " + uri.toString();
			setErrorMessage(err);
			Log.e(TAG, err);
			return -1;
		}

		UriInfo info = uriMap.get(uriType);
		if (info == null) {
			String err = "URI not found in uriMap: " + uri.toString();
			setErrorMessage(err);
			Log.e(TAG, err);
			return -1;
		}

		DbStatementContainer op = new DbStatementContainer();
		if (info.uriType.endsWith("D")) {
			op.txId = uri.getLastPathSegment();
		} else {
			final List<String> pathSegments = uri.getPathSegments();
			if (pathSegments.size() > 2) {
				// Heuristic where the first segment is the table name and last segment is '*'.
				op.txId = pathSegments.get(pathSegments.size() - 2);
			} else {
				op.txId = "";
			}
		}
		
		op.operation = 8; // Delete
		op.selection = selection;
		op.selectionArgs = selectionArgs;
		op.uInfo = info;
		op.uri = uri;

		dbQueue.addOperation(op, 0);
		getResult(op);
		if (op.exception != null) {
			setErrorMessage(op.exception.getMessage());
		}
		return (int) op.execResult;
	}

	private void setErrorMessage(String message) {
		synchronized (messageLock) {
			latestErrorMessage = message;
		}
	}
	
	private Cursor createErrorCursor(String message) {
		setErrorMessage(message);
		MatrixCursor cursor = new MatrixCursor(ERROR_CURSOR_COLUMNS);
		cursor.addRow(new String[] { "1", message });
		return cursor;
	}

	private Cursor getLatestErrorMessage() {
		synchronized (messageLock) {
			MatrixCursor cursor = new MatrixCursor(ERROR_CURSOR_COLUMNS);
			cursor.addRow(new String[] { "1", latestErrorMessage });
			return cursor;
		}
	}

	/*
	 * Registers the internal URIs with ids 1 to 6 and returns the highest internal id.
	 */
	private int createInternalUris() {
		int id = 0;
		matcher.addURI(auth, TX_BEGIN_PATH + "/*", ++id);
		matcher.addURI(auth, TX_COMMIT_PATH + "/*", ++id);
		matcher.addURI(auth, TX_ROLLBACK_PATH + "/*", ++id);
		matcher.addURI(auth, LATEST_ERROR_PATH, ++id);
		matcher.addURI(auth, DDL_STMT_PATH + "/txid/*", ++id);
		matcher.addURI(auth, RECREATE_DB, ++id);
		
		return id;
	}

	/*
	 * Handles calls to the internal URIs.
	 */
	private Cursor processInternalCall(Uri uri, int uriType, String selection) {
		switch (uriType) {
		case 1: // Begin TX
			return manageTransaction(1, uri);
		case 2: // Commit TX
			return manageTransaction(2, uri);
		case 3: // Rollback TX
			return manageTransaction(3, uri);
		case 4: // Latest error message
			return getLatestErrorMessage();
		case 5: // DDL-statement
			return executeDDLStatement(uri, selection);
		case 6: // Recreate database
			return recreateDatabase();
		}
		throw new IllegalArgumentException("Unknown internal Uri " + uri.toString());
	}

	/*
	 * Returns the matched URI id, or -1 when the URI doesn't match anything.
	 */
	private int matchUri(Uri uri) {
		int uriId = matcher.match(uri);
		if (uriId > 0) {
			return uriId;
		}
		return -1;
	}
	

	static class ViewDependency {
		String name;
		HashMap <String, Void> tables = new HashMap<String, Void>();
		HashMap <String, Void> views = new HashMap<String, Void>();
	}
	
	private int initializeUriMap() {
		int id = highInternalUriId;

		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final HashMap <String, UriInfo> tables = new HashMap<String, UriInfo>();
		final HashMap <String, ViewDependency> views = new HashMap<String, ViewDependency>();
		// 1. List all tables
		Cursor tableCursor = db.rawQuery("select name from sqlite_master where type = 'table' and name not in ('sqlite_master', 'android_metadata', 'sqlite_sequence') order by name", null);
		if (tableCursor.moveToFirst()) {
			do {
				String tableName = tableCursor.getString(tableCursor.getColumnIndex("name")).toLowerCase(Locale.US);				
				
				// All records in a table
				UriInfo info = new UriInfo();
				info.tableName = tableName;
				info.uriType = "D";
				matcher.addURI(auth, info.tableName, ++id);
				uriMap.put(id, info);

				// Records within a specific transaction
				info = new UriInfo();
				info.tableName = tableName;
				info.uriType = "TD";
				info.notificationNames = new HashMap<String, Void>();
				info.notificationNames.put(tableName, null);
				matcher.addURI(auth, tableName + "/txid/*", ++id);
				uriMap.put(id, info);				
				tables.put(tableName, info);
				
			} while (tableCursor.moveToNext());
		}
		tableCursor.close();
        
		// List all views
		Cursor viewCursor = db.rawQuery("select name, sql from sqlite_master where type = 'view' and name not in ('sqlite_master', 'android_metadata', 'sqlite_sequence') order by name", null);		
		if (viewCursor.moveToFirst()) {
			do {
				String viewName = viewCursor.getString(viewCursor.getColumnIndex("name")).toLowerCase(Locale.US);				
				
				// All records from a view
				UriInfo info = new UriInfo();
				info.tableName = viewName;
				info.uriType = "D";
				matcher.addURI(auth, info.tableName, ++id);
				uriMap.put(id, info);
								
				ViewDependency viewDependency = new ViewDependency();
				viewDependency.name = viewName;
				views.put(viewDependency.name, viewDependency);
				
				// Records within a specific transaction
				info = new UriInfo();
				info.tableName = viewName;
				info.uriType = "TD";
				matcher.addURI(auth, viewName + "/txid/*", ++id);
				uriMap.put(id, info);
			} while (viewCursor.moveToNext());
						
			// 2. Parse dependencies for all views
			if (viewCursor.moveToFirst()) {
				do {
					String viewName = viewCursor.getString(viewCursor.getColumnIndex("name")).toLowerCase(Locale.US);				
					String viewSQL = viewCursor.getString(viewCursor.getColumnIndex("sql")).toLowerCase(Locale.US);
					
					// List all tables that are inside this view
					int index = viewSQL.indexOf("from ");
					if (index > 0) {
						viewSQL = viewSQL.substring(index).toLowerCase(Locale.US);				
						
						final ViewDependency viewDependency = views.get(viewName);
						for (String tableName : tables.keySet()) {
							// Basic heuristics for finding names with word boundaries			
							// use escaped '\' for regular expression compatibility.
							if (viewSQL.matches(".*\\b" + tableName + "\\b.*")) {
								viewDependency.tables.put(tableName, null);	
							}
						}
						
						// List all dependencies from other views
						for (Map.Entry <String, ViewDependency> view : views.entrySet()) {
							final String tempViewName = view.getKey();
							if (!tempViewName.equals(viewName)) {
								// Basic heuristics for finding names with word boundaries			
								// use escaped '\' for regular expression compatibility.
								if (viewSQL.matches(".*\\b" + tempViewName + "\\b.*")) {
									viewDependency.views.put(tempViewName, null);	
								}
							}
						}		
					}
				} while (viewCursor.moveToNext());			
			}						
		}
		viewCursor.close();
		
		// 3. Update the views array to have one depth from define of views (recursive)
		for (Map.Entry <String, ViewDependency> view : views.entrySet()) {
			for (String viewName : view.getValue().views.keySet()) {
				resolveViewDependency(views, view, viewName, new HashSet<String>());
			}
		}

		// 4. Walk through all views and add view-table dependencies to tables
		for (Map.Entry <String, ViewDependency> view : views.entrySet()) {
			for (String tableName : view.getValue().tables.keySet()) {
				tables.get(tableName).notificationNames.put(view.getKey(), null);
			}
		}
		
		return id;
	}
	
	// Recursively resolves all table dependencies from a view. A view already visited is not
	// scanned again, so views that name each other end the recursion.
	private void resolveViewDependency(HashMap<String, ViewDependency> views, Map.Entry <String, ViewDependency> curView, String viewName, HashSet<String> visited) {		
		if (!visited.add(viewName)) {
			return;
		}
		final ViewDependency tempViewDependency = views.get(viewName);
		for (String tableName : tempViewDependency.tables.keySet()) {
			curView.getValue().tables.put(tableName, null);
		}		
		// Recursively scan for views under this view and detect their tables
		for (String innerViewName : tempViewDependency.views.keySet()) {
			if (!innerViewName.equals(viewName)) {		
				resolveViewDependency(views, curView, innerViewName, visited);
			}
		}
	}
		
	private boolean isInternalCall(int uriType) {
		return uriType <= highInternalUriId;
	}
	
	private TxResult manageTransaction(int mode, Uri uri) {
		TxResult txResult = new TxResult();
		String txId = uri.getLastPathSegment();

		DbStatementContainer op = new DbStatementContainer();
		op.operation = mode;
		op.txId = txId;
		dbQueue.addOperation(op, 0);

		getResult(op);
		if (op.exception == null) {
			txResult.setSuccess();
		} else {
			txResult.setFailure(op.exception);
		}
		return txResult;
	}
	
	private TxResult executeDDLStatement(Uri uri, String sql) {
		// Executes the DDL statement given as selection. May cause the database
		// connection to enter a non-valid state if used incorrectly.
		
		TxResult txResult = new TxResult();
		
		DbStatementContainer op = new DbStatementContainer();
		op.operation = 9; // Execute DDL
		op.txId = uri.getLastPathSegment();
		op.selection = sql;
		dbQueue.addOperation(op, 0);

		getResult(op);
		
		if (op.exception == null) {
			txResult.setSuccess();
		} else {
			txResult.setFailure(op.exception);
		}
		return txResult;
	}

	private void getResult(DbStatementContainer statement) {
		try {
			statement.waitForResult();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			statement.exception = ex;
		}		
	}
	
	private Cursor recreateDatabase() {
		 dbHelper.close();
		 dbExec.interrupt();
		 getContext().deleteDatabase(onProviderStart().getDbName());
		 startDb();
		 TxResult result = new TxResult();
		 result.setSuccess();
		 return result;
	}
	
	static final class UriInfo {
		public String uriType;
		public String tableName;		
		public HashMap<String, Void> notificationNames;
	}
}
