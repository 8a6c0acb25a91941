/*
 * Cloud resource proxy for DataCaptureLine, created by handing a new empty DataCaptureLine to
 * ResourceProxy.
 */
package com.draterio.scanit.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

@SuppressWarnings("serial")
public final class DataCaptureLineProxy extends ResourceProxy<DataCaptureLine> {

	public DataCaptureLineProxy(Context context) {
        super(context, new DataCaptureLine());
    }

}
