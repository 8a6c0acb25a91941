package com.draterio.apputils.providers.dataprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One queued statement and its outcome. The caller waits in waitForResult until the executor
 * thread calls setOperationComplete.
 */
final class DbStatementContainer
{
	int operation;
	String txId;
	DataProvider.UriInfo uInfo;
	Uri uri;
	String[] projection;
	String selection;
	String[] selectionArgs;
	String sortOrder;
	ContentValues values;

	Exception exception;
	Cursor queryResult;
	Uri resultUri;
	long execResult;

	private boolean complete;

	synchronized void setOperationComplete()
	{
		complete = true;
		notifyAll();
	}

	synchronized void waitForResult() throws InterruptedException
	{
		while (!complete)
		{
			wait();
		}
	}
}
