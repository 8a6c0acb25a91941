/*
 * A TextView that shows one of three notification kinds (success, info or error) by swapping its
 * left icon and adding a matching custom drawable state, so state-list resources can style it.
 * Each setter changes its own flag and clears the other two, so at most one state is active, and
 * onCreateDrawableState merges whichever one is set. getType reports the kind that was last set to
 * true.
 */
package com.draterio.scanit.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.draterio.scanit.R;

public class NotificationView extends TextView {

	public static final int NOTIFY_INFO = 0;
	public static final int NOTIFY_ERROR = 1;
	public static final int NOTIFY_SUCCESS = 2;
	
	private static final int[] STATE_SUCCESS = {R.attr.state_success};
	private static final int[] STATE_INFO = {R.attr.state_info};
	private static final int[] STATE_ERROR = {R.attr.state_error};
	
	/**
	 * At most one of these flags is true, because each setter clears the other two whenever it
	 * changes its own.
	 */
	private boolean mIsSuccess = false;
	private boolean mIsInfo = false;
	private boolean mIsError = false;
	
	private int mType;
	
	// Constructors
	public NotificationView(Context context,  AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Overrides
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved, since at most one custom state is merged.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mIsSuccess) {
			mergeDrawableStates(drawableState, STATE_SUCCESS);
		} else if (mIsInfo) {
			mergeDrawableStates(drawableState, STATE_INFO);
		} else if (mIsError) {
			mergeDrawableStates(drawableState, STATE_ERROR);
		}
		return drawableState;
	}
	
	// Class methods
	public void setSuccess(boolean isSuccess) {
		if (isSuccess) {
			// mType changes only when a kind is set to true; clearing a kind leaves mType as it
			// was.
			mType = NOTIFY_SUCCESS;
		}
		if (this.mIsSuccess != isSuccess) {
			this.mIsSuccess = isSuccess;
			mIsInfo = false;
			mIsError = false;
			this.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.notification_success), null, null, null);
			// Makes the view call onCreateDrawableState again so the new state takes effect.
			this.refreshDrawableState();
		}
	}

	public void setInfo(boolean isInfo) {
		if (isInfo) {
			mType = NOTIFY_INFO;
		}
		if (this.mIsInfo != isInfo) {
			this.mIsInfo = isInfo;
			mIsSuccess = false;
			mIsError = false;
			this.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.notification_info), null, null, null);
			this.refreshDrawableState();
		}
	}

	public void setError(boolean isError) {
		if (isError) {
			mType = NOTIFY_ERROR;
		}
		if (this.mIsError != isError) {
			this.mIsError = isError;
			mIsInfo = false;
			mIsSuccess = false;
			this.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.notification_error), null, null, null);
			this.refreshDrawableState();
		}
	}
	
	public int getType() {
		return mType;
	}
}
