/*
 * Foreground service that rings one alarm at a time: RING posts a high-priority notification with
 * a full-screen AlarmAlertActivity and loops the default alarm sound, while STOP and SNOOZE end
 * the ring. The id of the ringing alarm is kept in alarmId, and a STOP or SNOOZE is acted on only
 * when it carries that id. Stopping the service releases the player and removes the notification.
 */
package cn.welbevo.naturesleep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

public final class AlarmRingService extends Service {
	static final String STOP = "stop", SNOOZE = "snooze", RING = "ring";
	private MediaPlayer ringtone;
	private int alarmId;
	/**
	 * The alarm id is the request code, so each alarm gets its own PendingIntent;
	 * FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
	 */
	private PendingIntent action(String act) {
		return PendingIntent.getService(this, alarmId, new Intent(this, AlarmRingService.class)
			.setAction(act).putExtra("id", alarmId), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	@Override public int onStartCommand(Intent in, int flags, int start) {
		if (in == null) { stopSelf(); return START_NOT_STICKY; }
		String act = in.getAction();
		if (STOP.equals(act) || SNOOZE.equals(act)) {
			int id = in.getIntExtra("id", 0);
			/* Only act on the alarm that is currently ringing. */
			if (id == alarmId && alarmId != 0) {
				if (SNOOZE.equals(act)) {
					// If the snooze cannot be stored or scheduled, the service returns without
					// stopSelf, so the alarm keeps ringing rather than going silent with nothing
					// booked.
					try { new AlarmStore(this).snooze(id); } catch (RuntimeException ignored) { return START_NOT_STICKY; }
				}
				stopSelf();
			}
			return START_NOT_STICKY;
		}
		if (!RING.equals(act)) { stopSelf(); return START_NOT_STICKY; }
		// A new RING overwrites alarmId, so the previous alarm's notification buttons stop
		// matching.
		alarmId = in.getIntExtra("id", 0);
		String title = in.getStringExtra("title");
		if (title == null || title.isEmpty()) title = "Nature Sleep";
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel("alarms", "Wake alarms", NotificationManager.IMPORTANCE_HIGH);
		// The channel has no sound because the MediaPlayer below plays the ring; only vibration
		// comes from the channel.
		channel.setSound(null, null);
		channel.enableVibration(true);
		manager.createNotificationChannel(channel);
		PendingIntent pending = PendingIntent.getActivity(this, alarmId, new Intent(this, AlarmAlertActivity.class)
			.putExtra("id", alarmId).putExtra("title", title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Localizer text = new Localizer(this);
		Notification.Builder builder = new Notification.Builder(this, "alarms")
			.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
			.setContentTitle(title)
			.setContentText(text.get("响铃中"))
			.setCategory(Notification.CATEGORY_ALARM)
			.setOngoing(true)
			.setContentIntent(pending)
			.setFullScreenIntent(pending, true);
		builder.addAction(new Notification.Action.Builder(null,
			text.get("停止"), action(STOP)).build());
		builder.addAction(new Notification.Action.Builder(null,
			text.get("稍后提醒") + " · " + text.get("9 分钟"), action(SNOOZE)).build());
		// startForeground must follow the startForegroundService call made in AlarmReceiver, or
		// the system ends the service.
		startForeground(2, builder.build());
		// A second RING while one is playing releases the old player first, so only one loop
		// sounds.
		releaseRingtone();
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (uri != null) try {
				ringtone = new MediaPlayer();
				ringtone.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
				ringtone.setDataSource(this, uri); ringtone.setLooping(true); ringtone.prepare(); ringtone.start();
			} catch (Exception ignored) { releaseRingtone(); }
			return START_NOT_STICKY;
	}
	private void releaseRingtone() {
		if (ringtone != null) { ringtone.release(); ringtone = null; }
	}
	@Override public void onDestroy() { releaseRingtone(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
	@Override public IBinder onBind(Intent intent) { return null; }
}
