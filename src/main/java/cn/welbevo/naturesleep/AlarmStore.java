/*
 * Keeps alarms as a JSON array in the "alarms" shared preferences and mirrors their state into
 * AlarmManager. save, delete, snooze and fired change both the stored records and the exact alarm
 * registrations, and rescheduleAll rebuilds the registrations from storage. Each id has one FIRE
 * and one SNOOZE registration, told apart by intent action, and pending snooze times are kept as
 * separate "snooze.<id>" longs.
 */
package cn.welbevo.naturesleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AlarmStore {
	static final String FIRE = "cn.welbevo.naturesleep.ALARM_FIRE",
		SNOOZE = "cn.welbevo.naturesleep.ALARM_SNOOZE";
	private final Context context;
	AlarmStore(Context c) { context = c.getApplicationContext(); }
	/**
	 * Unreadable stored JSON is treated as an empty list rather than an error.
	 */
	JSONArray all() { try { return new JSONArray(context.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("records", "[]")); } catch (JSONException e) { return new JSONArray(); } }
	/**
	 * Returns the first entry with the id, freshly parsed, so changes to it are kept only after it
	 * is passed to save.
	 */
	JSONObject find(int id) {
		JSONArray a = all();
		for (int i = 0; i < a.length(); i++) {
			JSONObject e = a.optJSONObject(i);
			if (e != null && e.optInt("id") == id) return e;
		}
		return null;
	}
	/**
	 * Before API level 31, exact alarms need no separate grant.
	 */
	boolean allowed() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms(); }
	private PendingIntent op(int id, String act) {
		// Because the action is part of the intent, FIRE and SNOOZE for the same id are separate
		// PendingIntents, and cancelling one leaves the other.
		return PendingIntent.getBroadcast(context, id, new Intent(context, AlarmReceiver.class)
			.setAction(act).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	private void write(JSONArray a) throws java.io.IOException {
		// commit writes synchronously, so a failed write becomes an IOException the caller can
		// roll back on.
		if (!context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putString("records", a.toString()).commit())
			throw new java.io.IOException("storage unavailable");
	}
	private void register(int id, long at, String act) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// This activity intent is the alarm clock's show intent; the broadcast from op is what
		// actually fires.
		PendingIntent intent = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class),
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, intent), op(id, act));
	}
	void save(JSONObject alarm) throws Exception {
		int id = alarm.getInt("id");
		int hour = alarm.getInt("hour"), minute = alarm.getInt("minute"), days = alarm.getInt("days");
		// days is a seven-bit weekday mask, so 0x7f means every day and 0 means one time only.
		if (id <= 0 || hour < 0 || hour > 23 || minute < 0 || minute > 59 || days < 0 || days > 0x7f)
			throw new java.io.IOException("invalid alarm");
		if (alarm.optBoolean("enabled") && !allowed()) throw new SecurityException("exact alarm permission");
		JSONArray old = all(), next = new JSONArray(); boolean replaced = false;
		for (int i = 0; i < old.length(); i++) {
			JSONObject o = old.getJSONObject(i);
			if (o.optInt("id") == id) { next.put(alarm); replaced = true; } else next.put(o);
		}
		if (!replaced) next.put(alarm);
		/* Apply the system effect first, then roll it back if persistence fails.
		 * Otherwise a storage error could leave an unowned enabled alarm. */
		JSONObject previous = find(id);
		if (alarm.optBoolean("enabled")) register(id, AlarmSchedule.next(System.currentTimeMillis(), hour, minute, days), FIRE);
		else cancel(id, FIRE);
		try {
			write(next);
			// Clearing the snooze only after a successful write keeps a pending snooze when
			// storage fails.
			if (!alarm.optBoolean("enabled")) clearSnooze(id);
		} catch (Exception e) {
			// Restores the registration to match the still-stored record, then rethrows the
			// original error.
			if (previous != null && previous.optBoolean("enabled"))
				register(id, AlarmSchedule.next(System.currentTimeMillis(), previous.optInt("hour"), previous.optInt("minute"), previous.optInt("days")), FIRE);
			else cancel(id, FIRE);
			throw e;
		}
	}
	/**
	 * nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, so ids fall between 1 and
	 * MAX_VALUE - 1; a taken id is drawn again.
	 */
	int newId() { int x; do x = 1 + new java.util.Random().nextInt(Integer.MAX_VALUE - 1); while (find(x) != null); return x; }
	void delete(int id) throws java.io.IOException {
		JSONArray old = all(), next = new JSONArray();
		// Entries that are not JSON objects are dropped along with the deleted id.
		for (int i = 0; i < old.length(); i++) { JSONObject o = old.optJSONObject(i); if (o != null && o.optInt("id") != id) next.put(o); }
		write(next); cancel(id, FIRE); clearSnooze(id);
	}
	void cancel(int id, String act) { ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(op(id, act)); }
	void snooze(int id) {
		if (!allowed()) throw new SecurityException("exact alarm permission");
		// 9 × 60,000 ms = 540,000 ms, nine minutes from now.
		long at = System.currentTimeMillis() + 9 * 60_000;
		// The time is stored before registering so rescheduleAll can restore it; if registering
		// fails, the stored time is removed again.
		if (!context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putLong("snooze." + id, at).commit())
			throw new IllegalStateException("storage unavailable");
		try { register(id, at, SNOOZE); }
		catch (RuntimeException e) { context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().remove("snooze." + id).commit(); throw e; }
	}
	void clearSnooze(int id) { context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().remove("snooze." + id).commit(); cancel(id, SNOOZE); }
	void fired(int id) throws Exception {
		JSONObject a = find(id);
		if (a == null || !a.optBoolean("enabled")) return;
		// A one-time alarm is disabled through save, which also cancels its FIRE registration and
		// clears any snooze.
		if (a.optInt("days") == 0) { a.put("enabled", false); save(a); return; }
		// Adding one second skips the occurrence that just fired; a delivery at 06:59:59.5 for
		// 07:00 would otherwise choose 07:00 again.
		if (allowed()) register(id, AlarmSchedule.next(System.currentTimeMillis() + 1000, a.optInt("hour"), a.optInt("minute"), a.optInt("days")), FIRE);
	}
	/**
	 * Any entry that fails to parse or register is skipped so the rest are still scheduled.
	 */
	void rescheduleAll() {
		if (!allowed()) return;
		JSONArray a = all();
		for (int i = 0; i < a.length(); i++) try {
			JSONObject o = a.getJSONObject(i); int id = o.getInt("id");
			if (o.optBoolean("enabled")) register(id, AlarmSchedule.next(System.currentTimeMillis(), o.getInt("hour"), o.getInt("minute"), o.getInt("days")), FIRE);
			long snooze = context.getSharedPreferences("alarms", Context.MODE_PRIVATE).getLong("snooze." + id, 0);
			// A snooze whose time has already passed is moved to one second from now, so it still
			// rings.
			if (snooze > 0) register(id, Math.max(System.currentTimeMillis() + 1000, snooze), SNOOZE);
		} catch (Exception ignored) {}
	}
}
