/*
 * Subclasses the core GCM intent service without adding behaviour.
 */
package fm.zloteprzeboje.android;

import fm.tuba.core.AbstractGCMIntentService;

public class GCMIntentService extends AbstractGCMIntentService {
}
