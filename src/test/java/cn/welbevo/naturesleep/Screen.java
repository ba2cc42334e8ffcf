/*
 * Test helpers: open MainActivity with the local content server running, install a premium scene
 * from it, find and press its views by their text, run the main looper, and hand the services the
 * app starts to Robolectric service controllers, as the system would.
 */
package cn.welbevo.naturesleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

final class Screen {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    static MainActivity open() throws Exception {
        contentserver.ContentServer.start();
        services.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Ends the services a test started, so their statics do not reach the next test. */
    static void close() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }

    /** Installs version 1 of a premium scene from the local content server, as the download worker does. */
    static void install(String id) throws Exception {
        contentserver.ContentServer.start();
        new SceneAssets(RuntimeEnvironment.getApplication()).install(new JSONObject().put("id", id).put("contentVersion", 1), () -> false, (done, total) -> {});
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper, and the services it starts, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            deliver();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Hands each started service intent to its service, creating the service on first use. */
    @SuppressWarnings("unchecked")
    static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) controller.destroy();
                if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    static List<String> texts(MainActivity activity) { return texts(activity.getWindow().getDecorView()); }

    static boolean shows(MainActivity activity, String text) { return texts(activity).contains(text); }

    /** The index-th view (0 first) whose text is the given one. */
    static <T extends View> T find(View root, String text, int index) {
        List<View> matches = new ArrayList<>();
        collect(root, text, matches);
        if (matches.size() <= index) throw new AssertionError("no view " + text + " in " + texts(root));
        @SuppressWarnings("unchecked") T view = (T) matches.get(index);
        return view;
    }

    private static void collect(View view, String text, List<View> matches) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) matches.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, matches);
    }

    /** Presses the index-th view with this text, then lets the app and its services react. */
    static void press(MainActivity activity, String text, int index) {
        find(activity.getWindow().getDecorView(), text, index).performClick();
        idle();
        deliver();
    }

    static void press(MainActivity activity, String text) { press(activity, text, 0); }

    static int posters(MainActivity activity) {
        int shown = 0;
        List<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View view = all.get(i);
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) shown++;
            if (view instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) all.add(((ViewGroup) view).getChildAt(j));
        }
        return shown;
    }
}
