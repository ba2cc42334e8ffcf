/*
 * One short test for each job of the app, driven from MainActivity as a user reaches it.
 */
package cn.welbevo.naturesleep;

import static cn.welbevo.naturesleep.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.ads.rewarded.TestAds;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Each test opens the screen through the Screen helpers, presses buttons by their English labels
 * and checks what the screen shows, PlaybackService's static state, and effects in notifications,
 * scheduled alarms, preferences and ListeningHistory records. Buttons are told apart by label and
 * index, so catalog order matters to several tests: rain comes first and forest night is the first
 * premium scene. tearDown closes the screen and empties the ad fill so each test starts without an
 * open screen or a rewarded ad.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void tearDown() {
        Screen.close();
        TestAds.empty();
    }

    /**
     * Reads the notification with id 1, which these tests treat as the playback notification.
     */
    private Notification playing() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Walks the window's view tree breadth first and returns the index-th SeekBar found;
     * MainActivity adds the master volume slider before the mix sliders, so index 0 is volume and
     * later indexes are tracks.
     */
    private SeekBar slider(MainActivity activity, int index) {
        java.util.List<SeekBar> bars = new java.util.ArrayList<>();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof SeekBar) bars.add((SeekBar) view);
            if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
        }
        return bars.get(index);
    }

    private void slide(MainActivity activity, int index, int percent) {
        SeekBar bar = slider(activity, index);
        // Calls the listener directly with fromUser true, since MainActivity's slider ignores
        // changes that are not from the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, percent, true);
        deliver();
    }

    @Test public void startListsTheCatalogWithPosters() throws Exception {
        MainActivity activity = open();
        assertTrue(shows(activity, "Rainy Night · Free"));
        assertTrue(shows(activity, "Ocean Waves · Free"));
        assertTrue(shows(activity, "Forest Night · Premium"));
        assertTrue(shows(activity, "Mountain Stream · Premium"));
        // Posters load asynchronously, so the test waits for all four instead of asserting at
        // once.
        waitFor(() -> posters(activity) == 4);
    }

    @Test public void playsAFreeSceneWithItsNotification() throws Exception {
        MainActivity activity = open();
        // The first Play button belongs to the first free scene, rain.
        press(activity, "Play");
        assertTrue(PlaybackService.playing);
        assertEquals("rain", PlaybackService.sceneId);
        assertTrue(shows(activity, "Rainy Night · Playing"));
        Notification notification = playing();
        assertEquals("Rainy Night", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void pausesResumesAndStopsFromButtonsAndNotification() throws Exception {
        MainActivity activity = open();
        press(activity, "Play");
        press(activity, "Pause");
        assertFalse(PlaybackService.playing);
        assertTrue(shows(activity, "Rainy Night · Paused"));
        // With playback paused, the notification's first action resumes and its second stops;
        // stopping closes one session in ListeningHistory.
        playing().actions[0].actionIntent.send();
        deliver();
        assertTrue(PlaybackService.playing);
        playing().actions[1].actionIntent.send();
        deliver();
        assertNull(PlaybackService.sceneId);
        JSONArray records = new ListeningHistory(app).records();
        assertEquals(1, records.length());
        assertEquals("userEnded", records.getJSONObject(0).getString("reason"));
    }

    @Test public void sleepTimerEndsPlayback() throws Exception {
        MainActivity activity = open();
        press(activity, "Play");
        // The label shows minutes rounded up, so a fresh 15-minute timer reads 15.
        press(activity, "15 min");
        assertTrue(shows(activity, "Sleep timer: 15 min"));
        // After 14 of the 15 minutes playback must still run; after 16 in all it must have ended
        // with the timer reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(PlaybackService.playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(PlaybackService.sceneId);
        assertEquals("timerElapsed", new ListeningHistory(app).records().getJSONObject(0).getString("reason"));
    }

    @Test public void masterVolumeIsKeptAcrossStarts() throws Exception {
        MainActivity activity = open();
        press(activity, "Play");
        slide(activity, 0, 25);
        assertEquals(0.25f, PlaybackService.masterGain, 0.001f);
        Screen.close();
        // The static gain is overwritten before the service is created again, so 0.25 afterwards
        // can only come from what the service stored.
        PlaybackService.masterGain = 0.6f;
        Robolectric.buildService(PlaybackService.class).create().destroy();
        assertEquals(0.25f, PlaybackService.masterGain, 0.001f);
    }

    /** Plays the installed forest-night scene through a watched rewarded ad. */
    private MainActivity playPremiumByTrial() throws Exception {
        install("forest-night");
        TestAds.fill();
        MainActivity activity = open();
        // Index 2 is the third Play button, the installed forest-night scene after the two free
        // ones; the trial grant plays it asynchronously.
        press(activity, "Play", 2);
        waitFor(() -> "forest-night".equals(PlaybackService.sceneId));
        return activity;
    }

    @Test public void mixSetsEachTrackGainOfThePlayingScene() throws Exception {
        MainActivity activity = playPremiumByTrial();
        assertTrue(PlaybackService.canMix);
        assertTrue(shows(activity, "Crickets"));
        // Slider 1 is the first mix track, because slider 0 is master volume; 20% gives a gain of
        // 0.2.
        slide(activity, 1, 20);
        JSONObject crickets = new JSONArray(PlaybackService.mixTracks).getJSONObject(0);
        assertEquals("crickets", crickets.getString("id"));
        assertEquals(0.2, crickets.getDouble("gain"), 0.001);
    }

    @Test public void downloadsAPremiumSceneWithProgressThenDeletesIt() throws Exception {
        MainActivity activity = open();
        // The first Download button is forest night's; the screen shows Delete once poll sees the
        // work succeed.
        press(activity, "Download");
        assertTrue(shows(activity, "Downloading"));
        waitFor(() -> shows(activity, "Delete"));
        SceneAssets scenes = new SceneAssets(app);
        assertTrue(scenes.isInstalled("forest-night", 1));
        assertEquals(2, scenes.installedScene("forest-night", 1).getJSONArray("assets").length());
        press(activity, "Delete");
        assertFalse(scenes.isInstalled("forest-night", 1));
        assertTrue(shows(activity, "Download"));
    }

    @Test public void premiumSceneIsRefusedWithoutSubscriptionOrTrial() throws Exception {
        install("forest-night");
        MainActivity activity = open();
        press(activity, "Play", 2);
        // With no ad filled, the trial fails and its message appears instead of playback.
        waitFor(() -> shows(activity, "No ad is available right now, please try again later"));
        assertNull(PlaybackService.sceneId);
        JSONObject scene = new SceneAssets(app).installedScene("forest-night", 1);
        // A play intent sent straight to the service with an invented session must be refused and
        // reported as an error.
        app.startForegroundService(new Intent(app, PlaybackService.class).setAction(PlaybackService.PLAY)
                .putExtra("scene", scene.toString()).putExtra("trialSession", "made-up"));
        deliver();
        assertNull(PlaybackService.sceneId);
        assertTrue(shows(activity, "Could not play the scene, please try again"));
    }

    @Test public void rewardedTrialPlaysThePremiumSceneOnce() throws Exception {
        install("forest-night");
        TestAds.fill();
        MainActivity activity = open();
        find(activity.getWindow().getDecorView(), "Play", 2).performClick();
        idle();
        // The PLAY intent the grant started is kept so the same session can be sent again after
        // stopping; the second start must be refused because a session plays once.
        Intent play = shadowOf(app).peekNextStartedService();
        deliver();
        assertEquals("forest-night", PlaybackService.sceneId);
        press(activity, "Stop");
        app.startForegroundService(play);
        deliver();
        assertNull(PlaybackService.sceneId);
    }

    @Test public void subscriptionShowsItsStateAndRefreshes() throws Exception {
        MainActivity activity = open();
        assertTrue(shows(activity, "Not subscribed"));
        press(activity, "Restore subscription");
        assertTrue(shows(activity, "Subscriptions are not open yet"));
        // Purchase buttons read "Subscription " plus a product id, so none must appear while
        // purchasing is closed.
        assertFalse(texts(activity).stream().anyMatch(text -> text.startsWith("Subscription ")));
    }

    @Test public void reviewCodeIsRefusedWithoutAShippedHash() throws Exception {
        MainActivity activity = open();
        // The first empty EditText is the review code field, which renderSubscription places
        // before the alarm form.
        EditText code = find(activity.getWindow().getDecorView(), "", 0);
        code.setText("let-me-in");
        press(activity, "Activate review code");
        assertTrue(shows(activity, "Invalid review code"));
        assertFalse(SubscriptionEntitlement.reviewActive());
        assertFalse(shows(activity, "Deactivate review code"));
    }

    @Test public void alarmsAreAddedEditedToggledDeletedAndRescheduledOnStart() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A stored single alarm with id 5 must be registered by onCreate, then is removed so the
        // new alarm becomes the first record.
        app.getSharedPreferences("alarms", 0).edit().putString("records", "[{\"id\":5,\"hour\":6,\"minute\":0,\"days\":0,\"enabled\":true}]").commit();
        MainActivity activity = open();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        new AlarmStore(app).delete(5);
        android.view.View root = activity.getWindow().getDecorView();
        ((EditText) find(root, "", 1)).setText("7");
        ((EditText) find(root, "", 1)).setText("30");
        press(activity, "Mon");
        press(activity, "Save alarm");
        JSONObject alarm = new AlarmStore(app).all().getJSONObject(0);
        assertEquals(2, alarm.getInt("days"));
        // dayNames gives the Monday name, and the empty title still leaves the trailing space
        // after it.
        assertTrue(shows(activity, "07:30 Mon "));
        assertEquals(AlarmSchedule.next(System.currentTimeMillis(), 7, 30, 2), alarms.getNextScheduledAlarm().triggerAtTime);
        press(activity, "Edit");
        ((EditText) find(activity.getWindow().getDecorView(), "7", 0)).setText("8");
        press(activity, "Save alarm");
        assertEquals(1, new AlarmStore(app).all().length());
        assertEquals(8, new AlarmStore(app).find(alarm.getInt("id")).getInt("hour"));
        // Unchecking Enabled saves the alarm disabled and leaves nothing scheduled; Delete here
        // can only be the alarm's, since no scene is installed.
        press(activity, "Enabled");
        assertFalse(new AlarmStore(app).find(alarm.getInt("id")).getBoolean("enabled"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        press(activity, "Delete");
        assertEquals(0, new AlarmStore(app).all().length());
    }

    @Test public void firingAlarmStopsPlaybackRingsAndSnoozes() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.getSharedPreferences("alarms", 0).edit().putString("records", "[{\"id\":5,\"hour\":6,\"minute\":0,\"days\":0,\"enabled\":true,\"title\":\"Wake\"}]").commit();
        MainActivity activity = open();
        press(activity, "Play");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent fire = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fire);
        deliver();
        assertNull(PlaybackService.sceneId);
        // A single alarm (days 0) is switched off once it fires.
        assertFalse(new AlarmStore(app).find(5).getBoolean("enabled"));
        Notification ring = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.fullScreenIntent != null).findFirst().get();
        Intent alert = shadowOf(ring.fullScreenIntent).getSavedIntent();
        AlarmAlertActivity screen = Robolectric.buildActivity(AlarmAlertActivity.class, alert).setup().get();
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Wake"));
        find(screen.getWindow().getDecorView(), "Snooze · 9 min", 0).performClick();
        deliver();
        assertTrue(screen.isFinishing());
        long snooze = app.getSharedPreferences("alarms", 0).getLong("snooze.5", 0);
        // A nine-minute snooze is 540 000 ms from now, stored under the alarm's id and registered
        // as the next alarm.
        assertEquals(System.currentTimeMillis() + 540_000, snooze, 5_000);
        assertEquals(snooze, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test public void historyListsSessionsAndClears() throws Exception {
        MainActivity activity = open();
        press(activity, "Play");
        // Three minutes of playback round to "3 min"; the history section appears only after Stop,
        // because it is opened only when nothing plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        press(activity, "Stop");
        assertTrue(shows(activity, "Rainy Night · 3 min"));
        press(activity, "Clear history");
        assertTrue(shows(activity, "No sessions yet"));
    }

    @Test public void languageChoiceChangesEveryText() throws Exception {
        MainActivity activity = open();
        press(activity, "简体中文");
        assertEquals("zh-Hans", app.getSharedPreferences("profile", 0).getString("language", null));
        assertTrue(shows(activity, "雨夜 · 免费"));
        // The subscription note is translated as well, which shows that stored message keys follow
        // the language too.
        assertTrue(shows(activity, "订阅功能尚未开放"));
        press(activity, "English");
        assertTrue(shows(activity, "Rainy Night · Free"));
    }
}
