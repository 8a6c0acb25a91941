/*
 * Cloud resource proxy for Session, created by handing a new empty Session to ResourceProxy.
 */
package com.draterio.scanit.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

@SuppressWarnings("serial")
public final class SessionProxy extends ResourceProxy<Session> {

	public SessionProxy(Context context) {
        super(context, new Session());
    }

}
