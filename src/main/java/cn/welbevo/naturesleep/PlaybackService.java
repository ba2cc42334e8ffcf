/*
 * Foreground service that plays a scene as a set of MediaPlayer tracks: looping beds, plus event
 * tracks replayed after random intervals. Intents in onStartCommand and the media session
 * callbacks drive startScene, pause, resume and end. A 300 ms main-looper tick sets every track's
 * volume, applies the sleep-timer fade-out and start fade-in, fires due events, saves listening
 * time every 30 s and ends subscription sessions whose entitlement lapsed. Playback state is
 * exposed through package-visible statics, and update sends the STATE broadcast after it changes.
 * Listening time goes both to ListeningHistory and to a per-scene total in the "profile"
 * preferences.
 */
package cn.welbevo.naturesleep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackService extends Service {
    static final String PLAY = "play";
    static final String PAUSE = "pause";
    static final String RESUME = "resume";
    static final String STOP = "stop";
    static final String TIMER = "timer";
    static final String VOLUME = "volume";
    static final String MIX = "mix";

    static volatile boolean playing;
    static volatile String sceneId;
    static volatile String sceneName;
    /**
     * elapsedRealtime at which the sleep timer ends; 0 means no timer.
     */
    static volatile long deadline;
    /**
     * Kept in 0..1; loaded from "profile" at creation and written back on each VOLUME intent.
     */
    static volatile float masterGain = 0.6f;
    /**
     * Gates MIX intents; set on scene start and cleared by the tick once a non-premium scene loses
     * its entitlement.
     */
    static volatile boolean canMix;
    /**
     * JSON array of id, name and gain for each current track, rebuilt by snapshotMix.
     */
    static volatile String mixTracks = "[]";

    /**
     * An event track plays once per trigger; nextAt is the elapsedRealtime of its next start, and
     * 0 means nothing is pending.
     */
    private static class Track {
        MediaPlayer player;
        String id, name;
        float gain;
        boolean event;
        long minInterval, maxInterval, nextAt;
    }

    private final ArrayList<Track> tracks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private AudioManager audio;
    private AudioFocusRequest focus;
    private MediaSession session;
    private ListeningHistory history;
    private SubscriptionCatalog subscription;
    /**
     * True only for a premium scene started under an active subscription, which the tick keeps
     * rechecking; trial sessions are not rechecked.
     */
    private boolean subscriptionSession;
    private boolean premiumScene;
    private long lastEntitlementCheck;
    private long playingSince;
    private long lastCheckpoint;
    /**
     * Ramps from 0 to 1 by 0.1 per tick while playing, about 3 s over 10 ticks of 300 ms.
     */
    private float fadeIn;

    private void schedule(Track track) {
        // Inclusive span; e.g. min 45000 and max 120000 give span 75001 and a delay of 45000 to
        // 120000 ms. Math.max keeps the span at least 1.
        long span = Math.max(1, track.maxInterval - track.minInterval + 1);
        track.nextAt = SystemClock.elapsedRealtime() + track.minInterval
                + (long) (random.nextDouble() * span);
    }

    private final Runnable tick = new Runnable() { public void run() {
        long now = SystemClock.elapsedRealtime();
        // A free scene loses mixing as soon as the entitlement lapses.
        if (!premiumScene && canMix && !SubscriptionEntitlement.active()) canMix = false;
        if (subscriptionSession) {
            if (!SubscriptionEntitlement.active()) {
                end("subscriptionUnavailable");
                return;
            }
            // Refreshes at most every 3 minutes, counting from scene start; the callback checks
            // again because the session may have ended in the meantime.
            if (now - lastEntitlementCheck >= 180000) {
                lastEntitlementCheck = now;
                subscription.refresh((successful, message) -> {
                    if (subscriptionSession && !SubscriptionEntitlement.active()) {
                        end("subscriptionUnavailable");
                    }
                });
            }
        }
        // Fades out over the last minute before the sleep timer runs out.
        float fade = 1;
        if (deadline > 0) {
            long remaining = deadline - now;
            if (remaining <= 0) { end("timerElapsed"); return; }
            // Scales linearly to 0; e.g. 30 s remaining gives 0.5.
            fade = Math.min(1, remaining / 60000f);
        }
        if (playing) {
            fadeIn = Math.min(1, fadeIn + 0.1f);
            if (now - lastCheckpoint >= 30000) checkpoint();
        }
        for (Track track : tracks) {
            // 0.65 leaves headroom; e.g. gain 0.5, master 0.6 and both fades at 1 give 0.195.
            float volume = track.gain * masterGain * fade * fadeIn * 0.65f;
            track.player.setVolume(volume, volume);
            // Events fire only while playing and not during the fade-out. nextAt is cleared until
            // the completion listener reschedules the track.
            if (playing && track.event && track.nextAt > 0 && now >= track.nextAt
                    && fade >= 1) {
                track.nextAt = 0;
                track.player.seekTo(0);
                track.player.start();
            }
        }
        // Reposts itself for as long as the service lives; onDestroy removes it.
        handler.postDelayed(this, 300);
    }};

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        // Pauses when audio is about to switch to the speaker, such as when headphones are
        // unplugged.
        @Override public void onReceive(Context context, Intent intent) { pause(); }
    };

    @Override public void onCreate() {
        super.onCreate();
        masterGain = getSharedPreferences("profile", MODE_PRIVATE).getFloat("volume", 0.6f);
        history = new ListeningHistory(this);
        subscription = new SubscriptionCatalog(this);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    // Negative values are focus losses; regaining focus does not resume on its
                    // own.
                    if (change < 0) pause();
                }).build();
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("playback",
                new Localizer(this).get("播放"), NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "NatureSleep");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { end("userEnded"); }
        });
        session.setActive(true);
        // The tick runs from creation onward, even before any scene is loaded.
        handler.post(tick);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; it stops instead of
        // replaying.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if (PLAY.equals(action)) {
            // Goes foreground before loading, which may fail; the failure path calls
            // stopForeground if nothing is left playing.
            startForeground(1, notification());
            startScene(intent.getStringExtra("scene"), intent.getStringExtra("displayName"),
                    intent.getStringExtra("trialSession"));
        } else if (PAUSE.equals(action)) pause();
        else if (RESUME.equals(action)) resume();
        else if (STOP.equals(action)) end("userEnded");
        else if (TIMER.equals(action)) {
            int minutes = intent.getIntExtra("minutes", 0);
            // 0 clears the timer; other values are clamped to 1..720 minutes, e.g. 1000 becomes
            // 720, which is 43,200,000 ms.
            deadline = minutes == 0 ? 0
                    : SystemClock.elapsedRealtime() + Math.min(720,
                    Math.max(1, minutes)) * 60000L;
            update();
        } else if (VOLUME.equals(action)) {
            masterGain = Math.max(0, Math.min(1, intent.getFloatExtra("value", 0.6f)));
            getSharedPreferences("profile", MODE_PRIVATE).edit()
                    .putFloat("volume", masterGain).apply();
        } else if (MIX.equals(action) && canMix && sceneId != null
                && sceneId.equals(intent.getStringExtra("sceneId"))) {
            String trackID = intent.getStringExtra("trackId");
            float gain = intent.getFloatExtra("gain", -1);
            // A missing gain (default -1) or one outside 0..1 is ignored, but the snapshot is
            // still rebuilt.
            if (Float.isFinite(gain) && gain >= 0 && gain <= 1) {
                for (Track track : tracks) {
                    if (track.id.equals(trackID)) { track.gain = gain; break; }
                }
            }
            snapshotMix();
        }
        return START_NOT_STICKY;
    }

    private void snapshotMix() {
        JSONArray values = new JSONArray();
        for (Track item : tracks) {
            try {
                values.put(new JSONObject()
                        .put("id", item.id).put("name", item.name)
                        .put("gain", item.gain));
            } catch (JSONException ignored) {}
        }
        mixTracks = values.toString();
    }

    private void startScene(String rawScene, String displayName,
                            String rewardSession) {
        // Loading holds SceneAssets.INSTALL_LOCK, so it is serialized with other code that holds
        // the same lock.
        synchronized (SceneAssets.INSTALL_LOCK) {
            startSceneLocked(rawScene, displayName, rewardSession);
        }
    }

    private void startSceneLocked(String rawScene, String displayName,
                                  String rewardSession) {
        // New tracks are built apart from the playing ones, so the current scene keeps playing
        // until the new one is fully prepared.
        ArrayList<Track> candidates = new ArrayList<>();
        try {
            JSONObject scene = new JSONObject(rawScene);
            boolean premium = "premium".equals(scene.optString("access"));
            String id = scene.getString("id");
            int contentVersion = scene.getInt("contentVersion");
            boolean subscribed = SubscriptionEntitlement.active();
            // Rejects ids outside the pattern and versions below 1. A premium scene needs an
            // active subscription, or else a rewarded trial that is consumed here; consume runs
            // only in that case because of short-circuiting. Any other access value must be
            // exactly "free".
            if (!id.matches("[a-z0-9-]{1,80}") || contentVersion < 1
                    || (premium && !subscribed
                    && !RewardedTrial.consume(id, rewardSession))
                    || (!premium && !"free".equals(scene.optString("access")))) {
                throw new Exception("Access denied");
            }
            // Premium audio is read from files/scenes/<id>/<contentVersion>/.
            File contentRoot = new File(getFilesDir(),
                    "scenes/" + id + "/" + contentVersion);
            JSONArray definitions = scene.getJSONArray("tracks");
            for (int index = 0; index < definitions.length(); index++) {
                JSONObject definition = definitions.getJSONObject(index);
                Track track = new Track();
                track.id = definition.getString("id");
                track.name = definition.optString("name", track.id);
                track.player = new MediaPlayer();
                // Added before validation, so the catch block also releases this player if a later
                // check throws.
                candidates.add(track);
                String assetId = definition.getString("assetID");
                if (!assetId.matches("[a-z0-9-]{1,80}")) {
                    throw new Exception("Invalid track");
                }
                if (premium) {
                    JSONArray assets = scene.getJSONArray("assets");
                    String relativePath = null;
                    // If several assets share the id, the last one wins.
                    for (int assetIndex = 0; assetIndex < assets.length(); assetIndex++) {
                        JSONObject asset = assets.getJSONObject(assetIndex);
                        if (assetId.equals(asset.optString("id"))) {
                            relativePath = asset.getString("relativePath");
                        }
                    }
                    // The pattern allows only a single plain file name ending in .m4a, with no
                    // directory separators.
                    if (relativePath == null
                            || !relativePath.matches("[a-z0-9-]{1,80}\\.m4a")) {
                        throw new Exception("Invalid asset");
                    }
                    track.player.setDataSource(
                            new File(contentRoot, relativePath).getAbsolutePath());
                } else {
                    // Free scenes play bundled audio/<assetId>.m4a from the APK assets through a
                    // file descriptor range.
                    try (AssetFileDescriptor descriptor =
                                 getAssets().openFd("audio/" + assetId + ".m4a")) {
                        track.player.setDataSource(descriptor.getFileDescriptor(),
                                descriptor.getStartOffset(), descriptor.getLength());
                    }
                }
                track.player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                JSONObject event = definition.optJSONObject("event");
                track.event = event != null;
                track.player.setLooping(!track.event);
                // Prepared synchronously, so any decoding error surfaces here and rejects the
                // whole scene.
                track.player.prepare();
                track.gain = Math.max(0, Math.min(1,
                        (float) definition.optDouble("defaultGain", 0.5)));
                if (track.event) {
                    // Intervals are given in seconds; the minimum is at least 1 s and the maximum
                    // never below it. e.g. minimum 30 and maximum 20 give 30000 for both.
                    track.minInterval = Math.max(1,
                            event.optLong("minimumInterval", 45)) * 1000;
                    track.maxInterval = Math.max(track.minInterval,
                            event.optLong("maximumInterval", 120) * 1000);
                    track.player.setOnCompletionListener(player -> {
                        // Reschedules only while the track still belongs to the current scene and
                        // playback is running; pause clears nextAt and resume schedules again.
                        if (tracks.contains(track) && playing) schedule(track);
                    });
                    schedule(track);
                }
                // Starts silent; the tick raises the volume as fadeIn ramps.
                track.player.setVolume(0, 0);
            }
            if (candidates.isEmpty() || audio.requestAudioFocus(focus)
                    != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw new Exception("Audio unavailable");
            }
            for (Track item : candidates) {
                if (!item.event) item.player.start();
            }
            // The old scene's time is saved and its history entry closed as "switched" before its
            // players are released.
            checkpoint();
            history.finish("switched");
            releasePlayers();
            tracks.addAll(candidates);
            premiumScene = premium;
            subscriptionSession = premium && subscribed;
            lastEntitlementCheck = SystemClock.elapsedRealtime();
            // Mixing is allowed for any premium scene, including trials, and for free scenes under
            // a subscription.
            canMix = premium || subscribed;
            snapshotMix();
            sceneId = id;
            sceneName = displayName == null ? scene.optString("name", sceneId) : displayName;
            // Switching scenes cancels the sleep timer.
            deadline = 0;
            playing = true;
            fadeIn = 0;
            // Starts the per-scene time counter and the 30 s checkpoint interval from the same
            // instant.
            playingSince = lastCheckpoint = SystemClock.elapsedRealtime();
            history.start(sceneId);
            getSharedPreferences("profile", MODE_PRIVATE).edit()
                    .putString("lastScene", sceneId).apply();
            update();
        } catch (Exception error) {
            for (Track item : candidates) {
                // Releases only players that were not adopted; if the failure came after adoption,
                // the new scene keeps its players.
                if (!tracks.contains(item)) item.player.release();
            }
            sendBroadcast(new Intent("cn.welbevo.naturesleep.ERROR")
                    .setPackage(getPackageName()).putExtra("message", "无法播放场景，请重试"));
            // With nothing left to play, focus is given up and the service stops; otherwise the
            // previous scene carries on.
            if (tracks.isEmpty()) {
                audio.abandonAudioFocusRequest(focus);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            } else update();
        }
    }

    private void checkpoint() {
        // Adds the time since playingSince to "listening.<sceneId>" and restarts the count; e.g.
        // playingSince 100000 and now 130000 add 30000.
        if (!playing || sceneId == null || playingSince == 0) return;
        long now = SystemClock.elapsedRealtime();
        long delta = Math.max(0, now - playingSince);
        SharedPreferences prefs =
                getSharedPreferences("profile", MODE_PRIVATE);
        prefs.edit().putLong("listening." + sceneId,
                prefs.getLong("listening." + sceneId, 0) + delta).apply();
        lastCheckpoint = playingSince = now;
        history.checkpoint();
    }

    private void pause() {
        if (!playing) return;
        // Counts time up to the pause before playing is cleared, since checkpoint does nothing
        // once playing is false.
        checkpoint();
        for (Track track : tracks) {
            if (track.player.isPlaying()) track.player.pause();
            if (track.event) track.nextAt = 0;
        }
        playing = false;
        history.pause();
        // Focus is given up while paused and requested again by resume.
        audio.abandonAudioFocusRequest(focus);
        update();
    }

    private void resume() {
        if (tracks.isEmpty() || playing) return;
        // A timer that ran out while paused ends the session instead of resuming.
        if (deadline > 0 && deadline <= SystemClock.elapsedRealtime()) {
            end("timerElapsed");
            return;
        }
        // If focus is denied the service stays paused and no state is broadcast.
        if (audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            for (Track track : tracks) {
                // Events get a fresh random delay instead of continuing the interval they had
                // before the pause.
                if (track.event) schedule(track);
                else track.player.start();
            }
            playing = true;
            playingSince = lastCheckpoint = SystemClock.elapsedRealtime();
            history.resume();
            update();
        }
    }

    private void releasePlayers() {
        for (Track track : tracks) track.player.release();
        tracks.clear();
    }

    private void end(String reason) {
        // Must run before the fields below are reset, because checkpoint needs playing and
        // sceneId.
        checkpoint();
        history.finish(reason);
        releasePlayers();
        playing = false;
        subscriptionSession = false;
        premiumScene = false;
        canMix = false;
        mixTracks = "[]";
        sceneId = null;
        sceneName = null;
        deadline = 0;
        audio.abandonAudioFocusRequest(focus);
        update();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private PendingIntent action(String name, int code) {
        // Request code 1 serves both pause and resume; FLAG_UPDATE_CURRENT replaces its action
        // when the state flips. Stop uses code 2.
        return PendingIntent.getService(this, code,
                new Intent(this, PlaybackService.class).setAction(name),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Localizer localizer = new Localizer(this);
        return new Notification.Builder(this, "playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(sceneName == null ? "Nature Sleep" : sceneName)
                .setContentText(localizer.get(playing ? "正在播放" : "已暂停"))
                .setContentIntent(activity)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null,
                        localizer.get(playing ? "暂停" : "继续"),
                        action(playing ? PAUSE : RESUME, 1)).build())
                .addAction(new Notification.Action.Builder(null,
                        localizer.get("结束"), action(STOP, 2)).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                .build();
    }

    private void update() {
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE,
                        sceneName == null ? "Nature Sleep" : sceneName)
                .build());
        // Playing maps to PLAYING; a loaded scene that is not playing maps to PAUSED; no scene
        // maps to STOPPED.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(playing ? PlaybackState.STATE_PLAYING
                        : sceneId == null ? PlaybackState.STATE_STOPPED
                        : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1).build());
        // The notification is reposted only while a scene is loaded, so end does not bring it
        // back.
        if (sceneId != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(1, notification());
        }
        // Limited to this package; receivers reread the static fields.
        sendBroadcast(new Intent("cn.welbevo.naturesleep.STATE")
                .setPackage(getPackageName()));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // A service destroyed with a session still open records it as "processLost".
        checkpoint();
        history.finish("processLost");
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(noisy);
        releasePlayers();
        subscription.close();
        subscriptionSession = false;
        playing = false;
        canMix = false;
        mixTracks = "[]";
        sceneId = null;
        deadline = 0;
        audio.abandonAudioFocusRequest(focus);
        session.release();
        super.onDestroy();
    }
}
