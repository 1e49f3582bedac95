/*
 * Stand-in for Nokia's push client library intent service (see pushstub.PushIntentServiceBase).
 */
package com.nokia.push;

import pushstub.PushIntentServiceBase;

public abstract class PushBaseIntentService extends PushIntentServiceBase {
	protected PushBaseIntentService() {
		super(PushRegistrar.CLIENT, "PushIntentService");
	}
}
