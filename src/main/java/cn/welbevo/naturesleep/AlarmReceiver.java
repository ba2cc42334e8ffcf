/*
 * Handles the broadcasts that AlarmStore schedules, for either a main alarm time or a snooze. It
 * updates the stored schedule for the next ring, stops any running playback, and starts
 * AlarmRingService in the foreground to ring.
 */
package cn.welbevo.naturesleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmStore store = new AlarmStore(context);
		String action = intent.getAction();
		int id = intent.getIntExtra("id", 0);
		JSONObject alarm = store.find(id);
		if (alarm == null) return;
		// A FIRE for a disabled alarm is dropped, but a SNOOZE still rings even when the alarm is
		// disabled.
		if (AlarmStore.FIRE.equals(action) && !alarm.optBoolean("enabled")) return;
		if (!AlarmStore.FIRE.equals(action) && !AlarmStore.SNOOZE.equals(action)) return;
		try {
			// FIRE books the next repeat or disables a one-time alarm; SNOOZE removes the stored
			// snooze time so rescheduleAll does not restore it.
			if (AlarmStore.FIRE.equals(action)) store.fired(id);
			else store.clearSnooze(id);
		} catch (Exception ignored) {
			/* Ring even if the follow-up scheduling fails. */
		}
		if (PlaybackService.sceneId != null) try {
			context.startService(new Intent(context, PlaybackService.class).setAction("stop"));
		} catch (IllegalStateException ignored) {
			/* A background service start may be refused. */
		}
		context.startForegroundService(new Intent(context, AlarmRingService.class).setAction(AlarmRingService.RING)
			.putExtra("id", id).putExtra("title", alarm.optString("title")));
	}
}
