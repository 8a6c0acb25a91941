package com.draterio.apputils.document;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.draterio.apputils.R;

import java.util.List;

/**
 * Task for downloading files from LN asynchronously.
 */
public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "DownloadFile";
	
	/**
	 * Constant for changing the execution of the task. Currently not used.
	 */
	private static final boolean SHOULD_EXECUTE_AS_QUEUE = false;
	
	private Document doc;
	private Activity activity;
	private ImageView icon; 
	private List<DownloadFileTask> downloadFileTasksQueue;
	private String queryStringDocument;
		

	/**
	 * Constructor for the download task, saves all required parameters and starts the waiting animation on the icon.
	 * The task will download the file <b>doc</b>. When the task is completed it shows either one of these:
	 * <ul>
	 *  <li>Error message</li>
	 *  <li>Success message created from the id of the document owner.</li>
	 * </ul>
	 * The task either fails or succeeds it will remove itself from the download queue.
	 * 
	 * @param doc Document to be downloaded.
	 * @param act Activity which download-task is associated to.
	 * @param iv ImageView component which we can manipulate.
	 * @param dmai DownloadManagerAppInterface which holds the download queue.
	 * @param queryStringDocument Query string used when downloading the document.
	 */
	private DownloadFileTask(Document doc, Activity act, ImageView iv, DownloadManagerAppInterface dmai, String queryStringDocument) {
		this.doc = doc;
		this.activity = act;
		this.icon = iv;
		this.downloadFileTasksQueue = dmai.getDownloadFileTasksQueue();
		this.queryStringDocument = queryStringDocument;

		this.icon.setImageResource(R.drawable.button_document_waitanim);
		AnimationDrawable waitAnimation = (AnimationDrawable) this.icon.getDrawable();
		waitAnimation.start();
	}
	
	@Override
	protected void onCancelled() {
		removeFromDownloadingList();
		super.onCancelled();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Log.d(TAG, "Beginning background download of document " + doc.getFileName());
		doc.downloadToFile(queryStringDocument);
		return doc.isDownloaded();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		Log.d(TAG, "Background download process " + ((result) ? "completed sucessfully" : "failed"));
		
		if (result) { // download ok
			Log.d(TAG, "Opening document " + doc.getFileName());
			this.icon.setImageResource(R.drawable.button_document);

			if(this.activity.isFinishing()) { 
				// In case activity we are belonging is not running anymore
				// we'll notify user that download has been finished by using toast.
				Toast.makeText(activity.getApplicationContext(), 
						String.format(activity.getString(R.string.notifyme_download_ok), 
								doc.getDocumentOwner().getPresentationId()), 
								Toast.LENGTH_LONG).show();
			}
		} else { // download not ok
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (!activity.isFinishing()) { // Activity still running						
						if (!TextUtils.isEmpty(doc.getDocumentOwner().getErrorFromIFS())) {
							new AlertDialog.Builder(activity)
							.setTitle(R.string.notifyme_download_fail)
							.setMessage(doc.getDocumentOwner().getErrorFromIFS())
							.setPositiveButton("Close", null)
							.show();
						} else {
							new AlertDialog.Builder(activity)
							.setTitle(R.string.notifyme_download_fail)
							.setMessage(activity.getString(R.string.no_err_from_server))
							.setPositiveButton("Close", null)
							.show();
						}
						icon.setImageResource(R.drawable.button_document_fdl);
					} else { // Activity not running anymore
						if (!TextUtils.isEmpty(doc.getDocumentOwner().getErrorFromIFS())) {
							Toast.makeText(activity.getApplicationContext(), 
									String.format(activity.getString(R.string.notifyme_download_fail_with_error), 
											doc.getDocumentOwner().getPresentationId(),
											doc.getDocumentOwner().getErrorFromIFS()), 
											Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(activity.getApplicationContext(), 
									String.format(activity.getString(R.string.notifyme_download_fail_with_error), 
											doc.getDocumentOwner().getPresentationId(),
											activity.getString(R.string.no_err_from_server)), 
											Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
		removeFromDownloadingList();
	}
	
	
	protected void removeFromDownloadingList() {
		synchronized (downloadFileTasksQueue) {
			for(DownloadFileTask task : downloadFileTasksQueue) {
				if(task.getDoc().getFileName().equals(doc.getFileName())) {
					downloadFileTasksQueue.remove(task);
					break;
				}
			}
		}
	}

	protected Document getDoc() {
		return doc;
	}

	protected void setDoc(Document doc) {
		this.doc = doc;
	}

	protected Activity getActivity() {
		return activity;
	}

	protected void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the task already downloading the document, or creates, queues and executes a new one.
	 * 
	 * @param document Document to be downloaded.
	 * @param context Activity the task is associated to.
	 * @param view Icon of the document.
	 * @param dmai DownloadManagerAppInterface which holds the download queue.
	 * @param queryStringDocument Query string used when downloading the document.
	 */
	private static DownloadFileTask getInstance (Document document, Activity context, ImageView view, DownloadManagerAppInterface dmai, String queryStringDocument) {
		DownloadFileTask res;
		synchronized (dmai.getDownloadFileTasksQueue()) {
			// Check whether document is already in download queue!
			for(DownloadFileTask task : dmai.getDownloadFileTasksQueue()) {
				if (task.getDoc().getFileName().equals(document.getFileName())) {
					// AsyncTask is already in progress
					return task;
				}
			}

			res = new DownloadFileTask(document, context, view, dmai, queryStringDocument);
			dmai.getDownloadFileTasksQueue().add(res);
			res.execute();

			return res;
		}
	}

	/** 
	 * Attaches a new activity to an ongoing download of the given document and shows
	 * the waiting animation if the document is not yet downloaded.
	 * @param doi
	 * @param documentToShow
	 * @param context
	 * @param view
	 * @param dmai
	 */
	public static void connectNewActivityToTask (DocumentOwnerInterface doi, int documentToShow, Activity context, ImageView view, DownloadManagerAppInterface dmai) {
		if(doi.hasDocuments()) {
			String actDocStr = doi.getDocumentNames()[documentToShow];
			synchronized (dmai.getDownloadFileTasksQueue()) {		
				for (DownloadFileTask aft : dmai.getDownloadFileTasksQueue()) {
					if(aft.getDoc().getFileName().equals(actDocStr)) {
						aft.setActivity(context);
						aft.icon = view;
						if (!aft.getDoc().isDownloaded()) {
							view.setImageResource(R.drawable.button_document_waitanim);
							AnimationDrawable waitAnimation = (AnimationDrawable) view.getDrawable();
							waitAnimation.start();
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Checks whether a task downloading the given file is in the download queue.
	 * 
	 * @param docStr
	 * @return
	 */
	private static boolean isDownloading (String docStr, DownloadManagerAppInterface dmai) {
		synchronized (dmai.getDownloadFileTasksQueue()) {
			for(DownloadFileTask aft : dmai.getDownloadFileTasksQueue()) {
				if (aft.getDoc().getFileName().equals(docStr)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Checks the document's status and tries to manage it according to the status.
	 * When the document button icon is clicked, there is two possibilities:
	 * <ul>
	 *  <li>File is downloaded, just open the file.</li>
	 *  <li>File is not downloaded, display the correct state for user and start download.</li>
	 * </ul>
	 * 
	 * @param context Activity context, need for creating Documents.
	 * @param view document icon to handle.
	 * @param doi DocumentOwnerInterface that already has documents associated.
	 * @param documentToShow offset to the document names array. 
	 */
	public static void setDocumentIconHandler (final Activity context,
			final ImageView view,
			final DocumentOwnerInterface doi, 
			final int documentToShow, 
			final boolean isTryMe, 
			final int tryMeRawResourceId,
			final DownloadManagerAppInterface dmai,
			final String queryStringDocument) {
		
		if(doi.hasDocuments()) {
			if ((new Document(doi.getDocumentNames()[documentToShow], doi, context)).isDownloaded()) {
				view.setImageResource(R.drawable.button_document);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String docStrings[] = doi.getDocumentNames();
					if(docStrings.length < 1) {
						return;
					}
					if (isTryMe) {
						// Open the Try me! document from the plugin resources directly.
						final String tmDocStr = docStrings[documentToShow];
						final Document tmDoc = new Document(tmDocStr, doi, context);
						tmDoc.saveFromRawResource(tryMeRawResourceId);
						tmDoc.open();
					} else {
						// Only the document this icon stands for.
						Document doctemp =	new Document(docStrings[documentToShow], doi, context);
						if (!doctemp.isDownloaded()) {
							// File not downloaded. Is it already downloading?
							if(isDownloading(doctemp.getFileName(), dmai)) {
								Toast.makeText(context.getApplicationContext(), context.getString(R.string.notifyme_download_ongoing), Toast.LENGTH_SHORT).show();
							}else {
								downloadDocument(doctemp, context, view, dmai, queryStringDocument);
							}
						} else {
							// File has been downloaded -> Open it
							doctemp.open();
						}
					}
				}
			});
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private static void downloadDocument(Document doc, Activity context, ImageView view, DownloadManagerAppInterface dmai, String queryStringDocument) {
		getInstance(doc, context, view, dmai, queryStringDocument);
	}
}
