package com.draterio.apputils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Retained fragment that runs one task when it is created and forwards its events to whichever
 * Activity is attached. That Activity must implement TaskCallbacks.
 */
public class TaskFragment<ParamsType, ProgressType, ResultType> extends Fragment {

	/**
	 * Callback interface through which the fragment can report the task's
	 * progress and results back to the Activity.
	 */
    public static interface TaskCallbacks<ParamsType, ProgressType, ResultType> {
    	public void onPreExecute();
        public void onProgressUpdate(ProgressType progress);
        public void onCancelled();
        public void onPostExecute(ResultType result);
        public TaskExecutor<ParamsType, ResultType> getExecutor();
    }
    
    public static interface TaskExecutor<ParamsType, ResultType> {
        public ResultType execute(ParamsType... params);    	
    }
    
    private TaskCallbacks<ParamsType, ProgressType, ResultType> mCallbacks;
    private GenericTask mTask;
    
    /**
     * Hold a reference to the parent Activity so we can report back the task's
     * current progress and results. When the configuration changes and a new
     * instance of the activity is created, this method is called again and we
     * store a new reference to the parent so it does not refer to the previous
     * (dead) instance.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Unchecked cast. An Activity that does not implement TaskCallbacks fails here with
        // ClassCastException.
        mCallbacks = (TaskCallbacks<ParamsType, ProgressType, ResultType>) activity;
    }

    /**
     * This method is called once when the fragment is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its running task across configuration
        // changes, so onCreate, and with it the task, runs only once.
        setRetainInstance(true);

        mTask = new GenericTask();
        // Started with no arguments, so the executor receives an empty params array.
        mTask.execute();
    }
    
    /*
     * Set the callback to null so we don't accidentally leak the
     * Activity instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
    
    /**
     * A task that runs the callbacks' executor in the background and proxies
     * progress updates and results back to the Activity.
     * 
     * Note that we need to check if the callbacks are null in each
     * method in case they are invoked after the Activity's and
     * Fragment's onDestroy() method have been called.
     */
    private class GenericTask extends AsyncTask<ParamsType, ProgressType, ResultType> {
    	
    	// Taken when the task is created, while the Activity is attached.
    	private final TaskExecutor<ParamsType, ResultType> mExecutor = mCallbacks.getExecutor();
    	
    	@Override
    	protected void onPreExecute() {
    		if (mCallbacks != null) {
    			mCallbacks.onPreExecute();
    		}
    	}
    	
        @Override
        protected ResultType doInBackground(ParamsType... params) {
        	// The executor was taken at creation, so the work runs even while no Activity is attached.
        	return mExecutor.execute(params);
        }

        @Override
        protected void onProgressUpdate(ProgressType... values) {
            if (mCallbacks != null) {
                // Only the first value of each progress update is forwarded.
                mCallbacks.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(ResultType result) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(result);
            }
        }
    }	    
}
