package com.draterio.apputils.document;

/**
 * Implemented by the caller's object that owns documents: it names them and keeps the latest
 * download error.
 */
public interface DocumentOwnerInterface {

	boolean hasDocuments();

	String[] getDocumentNames();

	String getPresentationId();

	String getErrorFromIFS();

	void setErrorFromIFS(String error);
}
