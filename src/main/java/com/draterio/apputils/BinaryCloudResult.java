package com.draterio.apputils;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a binary cloud resource, read as a stream.
 */
public final class BinaryCloudResult {

	private final HttpEntity entity;

	BinaryCloudResult(HttpEntity entity) {
		this.entity = entity;
	}

	public InputStream getInputStream() throws IOException {
		return entity.getContent();
	}
}
