/*
 * Records listening sessions in private SharedPreferences so they survive the process dying. start
 * opens a session, and every later state change saves it under "pending". finish moves it into the
 * JSON array under "records". Duration is summed from SystemClock.elapsedRealtime segments, so
 * wall-clock changes do not affect it. A pending entry found at construction is closed as
 * "processLost" at its last checkpoint time. pause, resume, checkpoint and finish do nothing until
 * start has been called.
 */
package cn.welbevo.naturesleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListeningHistory {
    private final SharedPreferences prefs;
    private JSONObject current;
    /**
     * elapsedRealtime at which the running segment began; 0 means no segment is running, either
     * paused or not yet started.
     */
    private long segmentStart;
    /**
     * Milliseconds from closed segments only; the open segment is added when accrue closes it.
     */
    private long elapsed;

    ListeningHistory(Context context) {
        prefs = context.getSharedPreferences("listening_sessions", Context.MODE_PRIVATE);
        recover();
    }

    private void recover() {
        String pending = prefs.getString("pending", null);
        if (pending == null) return;
        try {
            JSONObject session = new JSONObject(pending);
            session.put("reason", "processLost");
            // Uses the last save time, or startedAt if none was saved; durationMs stays at
            // whatever the last save wrote.
            session.put("endedAt",
                    session.optLong("checkpointAt", session.optLong("startedAt")));
            append(session);
        } catch (JSONException ignored) {
            // Malformed pending data is dropped so it is not retried on every construction.
            prefs.edit().remove("pending").commit();
        }
    }

    void start(String sceneID) {
        current = new JSONObject();
        elapsed = 0;
        segmentStart = SystemClock.elapsedRealtime();
        try {
            current.put("id", UUID.randomUUID().toString());
            current.put("sceneId", sceneID);
            current.put("startedAt", System.currentTimeMillis());
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        // Saved at once so a session that dies before its first checkpoint can still be recovered.
        save();
    }

    void pause() {
        if (current != null && segmentStart != 0) { accrue(); save(); }
    }

    void resume() {
        if (current != null && segmentStart == 0) {
            segmentStart = SystemClock.elapsedRealtime(); save();
        }
    }

    void checkpoint() {
        if (current == null) return;
        // Closes the running segment and opens a new one at the same instant, so the saved
        // duration is current without pausing.
        if (segmentStart != 0) { accrue(); segmentStart = SystemClock.elapsedRealtime(); }
        save();
    }

    void finish(String reason) {
        if (current == null) return;
        if (segmentStart != 0) accrue();
        try {
            current.put("durationMs", elapsed);
            current.put("endedAt", System.currentTimeMillis());
            current.put("reason", reason);
            append(current);
        } catch (JSONException ignored) {}
        // Resetting makes a second finish a no-op until the next start.
        current = null; segmentStart = 0; elapsed = 0;
    }

    private void accrue() {
        long now = SystemClock.elapsedRealtime();
        // Negative gaps count as 0; e.g. segmentStart 10000 and now 25000 add 15000.
        elapsed += Math.max(0, now - segmentStart);
        segmentStart = 0;
    }

    private void save() {
        try {
            current.put("durationMs", elapsed);
            current.put("checkpointAt", System.currentTimeMillis());
            prefs.edit().putString("pending", current.toString()).commit();
        } catch (JSONException ignored) {}
    }

    private void append(JSONObject session) throws JSONException {
        JSONArray values = new JSONArray(prefs.getString("records", "[]"));
        values.put(session);
        // One edit both stores the grown array and removes "pending", so a finished session is
        // never recovered a second time.
        prefs.edit().putString("records", values.toString()).remove("pending").commit();
    }

    JSONArray records() {
        try { return new JSONArray(prefs.getString("records", "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }

    /**
     * Only finished records are removed; a pending session is kept.
     */
    void clear() { prefs.edit().remove("records").apply(); }
}
