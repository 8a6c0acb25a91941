package com.draterio.apputils.document;

import java.util.List;

/**
 * Implemented by the caller's application: it keeps the document downloads that are running.
 */
public interface DownloadManagerAppInterface {

	List<DownloadFileTask> getDownloadFileTasksQueue();
}
