/*
 * Subclasses the core push intent service without adding behaviour.
 */
package fm.zloteprzeboje.android;

import fm.tuba.core.AbstractPushIntentService;

public class PushIntentService extends AbstractPushIntentService {
}
