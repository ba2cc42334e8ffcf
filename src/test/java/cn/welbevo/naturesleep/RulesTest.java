/*
 * The rules the jobs rest on: alarm times and registrations, resumable and checked downloads,
 * the subscription lease, the rewarded-trial gate and grant, and the localization fallback.
 */
package cn.welbevo.naturesleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.rewarded.TestAds;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Tests the pieces beneath the screen one at a time, calling AlarmSchedule, AlarmStore,
 * ResumableDownload, SceneAssets, SubscriptionEntitlement, TrialGate, RewardedTrial and Localizer
 * directly instead of through MainActivity. Private or static members are reached by reflection:
 * SceneAssets.open is invoked, and the lease's validUntil is zeroed to act like a restart.
 * Download tests read ContentServer's files as the served content, and one copies them to a
 * temporary folder before changing them so the shared tree stays intact. tearDown clears the
 * entitlement and the ad fill so leases and ads do not carry into the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String FOREST = "downloads.sample-vendor.example/nature-sleep/android/forest-night/1/";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @After public void tearDown() {
        SubscriptionEntitlement.clear();
        TestAds.empty();
    }

    /**
     * Builds a local time with seconds and milliseconds zero, since clear() resets every field
     * first.
     */
    private static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test public void alarmScheduleFindsTheNextMatchingDay() {
        long mondayEight = at(21, 8);
        // Mask 0 is a single alarm: 9:00 later the same day is taken, but 8:00, equal to now,
        // moves to the next day.
        assertEquals(at(21, 9), AlarmSchedule.next(mondayEight, 9, 0, 0));
        assertEquals(at(22, 8), AlarmSchedule.next(mondayEight, 8, 0, 0));
        // Taking mondayEight as a Monday: bit 1 at 7:00 has already passed, so the next is seven
        // days later; with bits 0 and 6 the Saturday five days later comes before Sunday.
        assertEquals(at(28, 7), AlarmSchedule.next(mondayEight, 7, 0, 1 << 1));
        assertEquals(at(26, 7), AlarmSchedule.next(mondayEight, 7, 0, (1 << 0) | (1 << 6)));
        // Bit 7 lies outside the seven days and is refused.
        assertThrows(IllegalArgumentException.class, () -> AlarmSchedule.next(mondayEight, 7, 0, 0x80));
    }

    @Test public void alarmStoreSnoozesFiresAndClearsWithExactAlarmsOnly() throws Exception {
        AlarmStore store = new AlarmStore(app);
        SharedPreferences prefs = app.getSharedPreferences("alarms", 0);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        JSONObject daily = new JSONObject().put("id", 5).put("hour", 6).put("minute", 0).put("days", 0x7f).put("enabled", true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Without exact-alarm permission both saving and snoozing throw, and no snooze time is
        // left behind.
        assertThrows(SecurityException.class, () -> store.save(daily));
        assertThrows(SecurityException.class, () -> store.snooze(5));
        assertFalse(prefs.contains("snooze.5"));
        // Hour 24 fails as IOException even without the permission, so range checking comes before
        // scheduling.
        assertThrows(IOException.class, () -> store.save(new JSONObject(daily.toString()).put("hour", 24)));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        store.save(daily);
        store.snooze(5);
        store.fired(5);
        // A repeating alarm stays enabled after firing; it and its snooze make two registrations.
        assertTrue(store.find(5).getBoolean("enabled"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        store.clearSnooze(5);
        assertFalse(prefs.contains("snooze.5"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // After the snooze is cleared, the one left is the daily 6:00 alarm computed from one
        // second ahead.
        assertEquals(AlarmSchedule.next(System.currentTimeMillis() + 1000, 6, 0, 0x7f), alarms.getNextScheduledAlarm().triggerAtTime);
        // A snooze time in the past is rescheduled by rescheduleAll for about one second from now
        // instead of being dropped.
        prefs.edit().putLong("snooze.5", 1).commit();
        alarms.getScheduledAlarms().clear();
        store.rescheduleAll();
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(System.currentTimeMillis() + 1000, alarms.getNextScheduledAlarm().triggerAtTime, 2000);
    }

    @Test public void resumableDownloadResumesAndRefusesAWrongRangeOrHash() throws Exception {
        ContentServer.start();
        Path served = ContentServer.root.resolve(FOREST);
        JSONObject crickets = new JSONObject(Files.readString(served.resolve("scene.json"))).getJSONArray("assets").getJSONObject(0);
        byte[] bytes = Files.readAllBytes(served.resolve("crickets.m4a"));
        URL base = new URL("https://" + FOREST);
        File file = new File(app.getCacheDir(), "crickets.m4a");
        Files.write(file.toPath(), Arrays.copyOf(bytes, 1000));
        List<Long> progress = new ArrayList<>();
        // The file already holds 1000 bytes, so the first progress report is 1000 and the result
        // must equal the served file.
        ResumableDownload.fetch(new URL(base, "crickets.m4a"), file, bytes.length, crickets.getString("sha256"), () -> false, progress::add);
        assertEquals(1000L, (long) progress.get(0));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        File owl = new File(app.getCacheDir(), "owl.m4a");
        Files.write(owl.toPath(), Arrays.copyOf(bytes, 1000));
        // Owl is fetched with crickets' length and hash over a crickets-sized part, and the
        // server's range reply is refused.
        IOException range = assertThrows(IOException.class, () -> ResumableDownload.fetch(new URL(base, "owl.m4a"), owl, bytes.length, crickets.getString("sha256")));
        assertEquals("invalid content range", range.getMessage());
        owl.delete();
        // With a hash the served bytes cannot match, the fetch fails and removes the partial file.
        IOException hash = assertThrows(IOException.class, () -> ResumableDownload.fetch(new URL(base, "owl.m4a"), owl, 4178, "0".repeat(64)));
        assertEquals("hash mismatch", hash.getMessage());
        assertFalse(owl.exists());
    }

    private static String installFails() {
        return assertThrows(IOException.class, () -> Screen.install("forest-night")).getMessage();
    }

    @Test public void sceneAssetsRefuseAWrongHostANonPremiumSceneAndChangedFiles() throws Exception {
        Method open = SceneAssets.class.getDeclaredMethod("open", String.class);
        open.setAccessible(true);
        for (String url : new String[] {"https://cdn.example/nature-sleep/forest-night/1/poster.jpg", "http://" + FOREST + "scene.json"}) {
            // A URL on another host and a plain-http URL on the expected path are both refused;
            // reflection wraps the refusal in InvocationTargetException.
            assertEquals("invalid URL", assertThrows(InvocationTargetException.class, () -> open.invoke(null, url)).getCause().getMessage());
        }
        ContentServer.start();
        Path original = ContentServer.root, copy = folder.getRoot().toPath();
        try (var files = Files.walk(original)) {
            for (Path path : (Iterable<Path>) files::iterator) if (Files.isRegularFile(path)) {
                Files.createDirectories(copy.resolve(original.relativize(path)).getParent());
                Files.copy(path, copy.resolve(original.relativize(path)));
            }
        }
        ContentServer.root = copy;
        try {
            Path scene = copy.resolve(FOREST).resolve("scene.json"), owl = copy.resolve(FOREST).resolve("owl.m4a");
            String json = Files.readString(scene);
            // A scene whose served access differs from the bundled catalog is refused.
            Files.writeString(scene, json.replace("\"premium\"", "\"free\""));
            assertEquals("catalog mismatch", installFails());
            Files.writeString(scene, json);
            byte[] audio = Files.readAllBytes(owl), changed = audio.clone();
            // Flipping one bit must be caught by the hash, and a shortened file by the length
            // check; no failed attempt may leave the scene installed.
            changed[100] ^= 1;
            Files.write(owl, changed);
            assertEquals("hash mismatch", installFails());
            Files.write(owl, Arrays.copyOf(audio, 4000));
            assertEquals("incomplete download", installFails());
            assertFalse(new SceneAssets(app).isInstalled("forest-night", 1));
        } finally {
            // The served root is restored even when an assertion fails, for later tests.
            ContentServer.root = original;
        }
    }

    /** Forgets the lease held in memory, as a new process would. */
    private static void restart() throws Exception {
        Field validUntil = SubscriptionEntitlement.class.getDeclaredField("validUntil");
        validUntil.setAccessible(true);
        validUntil.setLong(null, 0);
    }

    @Test public void subscriptionLeaseLastsADayAndSurvivesARestartOnlyInTheSameBoot() throws Exception {
        // The boot count ties the stored lease to one boot of the device.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        SubscriptionEntitlement.init(app, purchase -> true);
        SubscriptionEntitlement.grant(new Purchase("{\"purchaseState\":0,\"purchaseToken\":\"token\"}", "signed"));
        assertTrue(SubscriptionEntitlement.active());
        ShadowSystemClock.advanceBy(Duration.ofHours(23));
        restart();
        // After 23 hours and a restart the lease is restored only if the verifier accepts the
        // stored purchase; this one refuses it.
        SubscriptionEntitlement.init(app, purchase -> false);
        assertFalse(SubscriptionEntitlement.active());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        // A different boot count refuses the stored lease even with an accepting verifier.
        SubscriptionEntitlement.init(app, purchase -> true);
        assertFalse(SubscriptionEntitlement.active());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 3);
        // Back in the same boot and with the original signature checked, the lease returns; two
        // more hours make 25, past its day.
        SubscriptionEntitlement.init(app, purchase -> "signed".equals(purchase.getSignature()));
        assertTrue(SubscriptionEntitlement.active());
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertFalse(SubscriptionEntitlement.active());
    }

    @Test public void trialGateIssuesOnceAfterRewardAndDismissInEitherOrder() {
        TrialGate gate = new TrialGate();
        gate.begin("a");
        // Issuing needs both reward and dismiss: the first of them returns false, the second true,
        // and a repeat false.
        assertFalse(gate.reward("a"));
        assertTrue(gate.dismiss("a"));
        assertFalse(gate.dismiss("a"));
        gate.begin("b");
        // A new session makes the old one's events count for nothing; here dismiss comes first and
        // reward issues.
        assertFalse(gate.dismiss("a"));
        assertFalse(gate.dismiss("b"));
        assertTrue(gate.reward("b"));
        gate.begin("c");
        gate.reward("c");
        // cancel drops a pending session, so a later dismiss issues nothing.
        gate.cancel();
        assertFalse(gate.dismiss("c"));
    }

    @Test public void rewardedTrialGrantsOnlyAWatchedAdForItsOwnSceneAndSession() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardedTrial trial = new RewardedTrial(activity, false);
        String[] got = new String[3];
        RewardedTrial.Result result = new RewardedTrial.Result() {
            @Override public void granted(String scene, String session) { got[0] = scene; got[1] = session; }
            @Override public void failed(String message) { got[2] = message; }
        };
        TestAds.fill(false);
        trial.begin("forest-night", true, result);
        // With an ad that is not watched to the end, the trial fails with its message after the
        // waiting time and grants nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("未完成广告，未获得试用", got[2]);
        assertNull(got[0]);
        TestAds.fill();
        trial.begin("forest-night", true, result);
        shadowOf(Looper.getMainLooper()).idle();
        // A granted session is consumed only for its own scene and id.
        assertFalse(RewardedTrial.consume("mountain-stream", got[1]));
        assertFalse(RewardedTrial.consume("forest-night", "another-session"));
        assertTrue(RewardedTrial.consume("forest-night", got[1]));
    }

    @Test public void localizerFollowsTheChoiceThenTheDeviceFallingBackToEnglishThenTheKey() {
        SharedPreferences profile = app.getSharedPreferences("profile", 0);
        profile.edit().putString("language", "fr").commit();
        Localizer text = new Localizer(app);
        // An unsupported chosen language falls back to English, and an unknown key comes back
        // unchanged.
        assertEquals("Rainy Night", text.get("雨夜"));
        assertEquals("no such key", text.get("no such key"));
        profile.edit().putString("language", "system").commit();
        // With the system choice the device locale decides, here Simplified Chinese.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("雨夜", new Localizer(app).get("雨夜"));
    }
}
