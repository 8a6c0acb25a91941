/*
 * Plain data record for a blob: capture session and line, blob id, content type, blob text and
 * media item id.
 */
package com.draterio.scanit.cloud;

import com.draterio.apputils.CloudResource;

public class Blob extends CloudResource{
	public int captureSessionId;
	public int captureSessionLineNo;
	public int blobId;
	public String contentType;
	public String blob;
	public int mediaItemId;
}
