/*
 * Cloud resource proxy for ProcessMenu, created by handing a new empty ProcessMenu to
 * ResourceProxy.
 */
package com.draterio.scanit.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

@SuppressWarnings("serial")
public final class ProcessMenuProxy extends ResourceProxy<ProcessMenu> {

	public ProcessMenuProxy(Context context) {
        super(context, new ProcessMenu());
    }

}
