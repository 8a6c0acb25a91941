package com.draterio.apputils;

import android.os.AsyncTask;

/**
 * AsyncTask with reference handling compatible with {@link ConfigAwareActivity#onAsyncTaskFinished(ConfigAwareAsyncTask, Object)}
 * and {@link ConfigAwareActivity#onAsyncTaskProgress(ConfigAwareAsyncTask, Object)}.
 * 
 * The same subclass instance can preferably be used to start just one operation at a time.
 * 
 * onPostExecute() and onProgressUpdate() in the object's life cycle always on the UI thread.
 */
public abstract class ConfigAwareAsyncTask<I, P, Q> extends AsyncTask<I, P, Q> {
	
	private ConfigAwareActivity configRef = null;
	
	/**
	 * Attaching at construction means the creating activity receives callbacks unless detached
	 * first.
	 */
	protected ConfigAwareAsyncTask(ConfigAwareActivity activity) {
		attach(activity);
	}
	
	/**
	 * May be used to re-connect object with Activity after being detached same or a different one.
	 * 
	 * @param activity
	 */
    public void attach(ConfigAwareActivity activity) {
    	configRef = activity;
    }
        
	/**
	 * The activity has released a reference to this object, e.g. because it has been replaced
	 * by restarted instance. May be re-attached but the run state (e.g. running / finished) is
	 * still the same as before. 
	 * 
	 * Intended to be called automatically when the activity goes away but can, if needed, also 
	 * be called manually to permanently release the reference after re-attach().
	 */
	public void detach() {
		configRef = null;
	}
	
	/**
	 * Returns reference to the activity, if attached. Outside onPostExecute() or onProgressUpdate(), 
	 * the object should be able to function even if this returns null, i.e. detached from current 
	 * activity instance but perhaps not yet re-attached.
	 */
	protected ConfigAwareActivity getConfigAwareActivity() {
		return configRef;
	}

	protected boolean isAttached() {
		return getConfigAwareActivity() != null;
	}

	/**
	 * This is still called from the thread that created the task but release the reference after
	 * calling the parent object's notification method. Thus onPostExecute() will always be called
	 * only once during the same life time as an activity instance. 
	 */
	protected void onPostExecute(Q result) {
		// Detaching after notifying prevents a later re-attach from seeing the result twice; if
		// detached when finished, no activity ever receives the result.
		if (isAttached()) {
			getConfigAwareActivity().onAsyncTaskFinished(this, result);			
			detach();
		}
	}
	
	protected void onProgressUpdate(P... values) {
		// Progress is skipped while detached, and unlike onPostExecute the reference is kept
		// afterwards.
		if (isAttached()) {
			getConfigAwareActivity().onAsyncTaskProgress(this, values);
		}
	}
	
	/**
	 * Do nothing by default. Override this if by default AsyncTask starts executing its background 
	 * thread when execute() is called.
	 * 
	 * @see android.os.AsyncTask#execute(Object...)
	 */
	protected Q doInBackground(I... params) {
		// Returns null, so onPostExecute reports a null result unless a subclass overrides this.
		return null;
	}
}
