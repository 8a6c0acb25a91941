/*
 * Cloud resource proxy for Site, created by handing a new empty Site to ResourceProxy.
 */
package com.draterio.scanit.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

@SuppressWarnings("serial")
public final class SiteProxy extends ResourceProxy<Site> {

	public SiteProxy(Context context) {
        super(context, new Site());
    }

}
