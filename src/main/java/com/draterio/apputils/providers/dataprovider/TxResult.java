/*
 * Records the outcome of a transaction as a cursor with a result column and an exception column,
 * holding at most one row. The first call to either setter adds that row and freezes the object,
 * and any later call throws. The readers move to the first row and report failure or a fallback
 * message while no row exists.
 */
package com.draterio.apputils.providers.dataprovider;

import android.database.MatrixCursor;

final class TxResult extends MatrixCursor
{
	private static final String RESULT = "result";
	private static final String EXCEPTION = "exception";
	
	private static final String RESULT_OK = "ok";
	private static final String RESULT_FAIL = "fail";
	
	private static final String[] COLUMNS = new String[] { RESULT, EXCEPTION };
	private static final String NO_EXCEPTION = "";
	private static final String[] OK_ROW = new String[] { RESULT_OK, NO_EXCEPTION };
	
	private boolean frozen;
	
	TxResult()
	{
		super(COLUMNS);
		frozen = false;
	}
	
	void setSuccess()
	{
		if(!frozen)
		{
			addRow(OK_ROW);
			frozen = true;
		}
		else
			throw new IllegalStateException("Result has already been set");
	}
	
	void setFailure(Exception e)
	{
		if(!frozen)
		{
			addRow(new String[] { RESULT_FAIL, e.getMessage() });
			frozen = true;
		}
		else
			throw new IllegalStateException("Result has already been set");
	}
	
	boolean isSuccess()
	{
		if(moveToFirst())
		{
			return RESULT_OK.equals(getString(0));
		}
		else
			return false;
	}
	
	String getErrorMessage()
	{
		if(moveToFirst())
		{	
			return getString(1);
		}
		else
			return "Unknown error";
	}
}
