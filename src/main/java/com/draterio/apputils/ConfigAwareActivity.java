package com.draterio.apputils;

/**
 * Activity that receives the results and progress of the {@link ConfigAwareAsyncTask}s attached
 * to it.
 */
public abstract class ConfigAwareActivity extends IFSActivity {

	/**
	 * Called on the UI thread once when an attached task has finished.
	 */
	public abstract void onAsyncTaskFinished(ConfigAwareAsyncTask<?, ?, ?> task, Object result);

	/**
	 * Called on the UI thread with the values an attached task published.
	 */
	public abstract void onAsyncTaskProgress(ConfigAwareAsyncTask<?, ?, ?> task, Object progress);
}
