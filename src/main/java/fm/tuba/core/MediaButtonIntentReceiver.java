/*
 * Turns media button broadcasts into commands for PlaybackService, sent as a started-service
 * intent.
 */
package fm.tuba.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import fm.tuba.core.service.PlaybackService;

/**
 * Headset and media buttons: play/pause toggles playback, pause and stop pause it.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only the press is handled, so each button press sends one command rather than one for
		// the press and one for the release.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String command;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			command = PlaybackService.CMD_TOGGLE_PAUSE;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
			command = PlaybackService.CMD_PAUSE;
			break;
		default:
			// Other keys are left for other receivers, since the broadcast is not aborted.
			return;
		}
		Intent serviceIntent = new Intent(context, PlaybackService.class);
		serviceIntent.setAction(PlaybackService.SERVICE_CMD);
		serviceIntent.putExtra(PlaybackService.CMD_NAME, command);
		context.startService(serviceIntent);
		// Aborting stops lower-priority receivers from also acting on the press; only an ordered
		// broadcast can be aborted.
		if (isOrderedBroadcast()) {
			abortBroadcast();
		}
	}
}
