/*
 * Cloud resource proxy for Blob, created by handing a new empty Blob to ResourceProxy.
 */
package com.draterio.scanit.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

@SuppressWarnings("serial")
public final class BlobProxy extends ResourceProxy<Blob> {

	public BlobProxy(Context context) {
        super(context, new Blob());
    }

}
