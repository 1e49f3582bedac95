/*
 * Stand-in for Google's GCM client library intent service (see pushstub.PushIntentServiceBase).
 */
package com.google.android.gcm;

import pushstub.PushIntentServiceBase;

public abstract class GCMBaseIntentService extends PushIntentServiceBase {
	protected GCMBaseIntentService() {
		super(GCMRegistrar.CLIENT, "GCMIntentService");
	}
}
