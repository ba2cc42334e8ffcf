/*
 * Loads a scene's poster image into an ImageView. It first checks the scene's JSON metadata, then
 * on a three-thread pool either reuses a cached file in the app cache directory or downloads one,
 * checks its length and SHA-256, and decodes it at half resolution. The view's tag holds the scene
 * id, so a result posted back to the main thread is shown only if the view still belongs to that
 * scene. close() shuts the pool down and interrupts running downloads, and the copy loop notices
 * the interruption.
 */
package cn.welbevo.naturesleep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PosterRepository {
    private final Context context;
    private final ExecutorService queue = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    PosterRepository(Context context) {
        // Keeps the application context instead of the caller's, so the pool's tasks do not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
    }

    void close() {
        queue.shutdownNow();
    }

    void load(JSONObject scene, ImageView view) {
        String id = scene.optString("id");
        int version = scene.optInt("contentVersion");
        JSONObject asset = scene.optJSONObject("posterAsset");
        // The id must be 1–80 lowercase letters, digits or hyphens, which keeps slashes and dots
        // out of the file name and the URL path built from it. The version must be at least 1, and
        // the asset must name poster.jpg.
        if (!id.matches("[a-z0-9-]{1,80}") || version < 1 || asset == null
                || !"poster.jpg".equals(asset.optString("relativePath"))) return;
        long size = asset.optLong("byteLength");
        String hash = asset.optString("sha256");
        // The size must be between 1 byte and 5 MiB (5,242,880 bytes). The hash must be 64
        // lowercase hex characters because valid() compares it with a lowercase digest string.
        if (size <= 0L || size > 5L * 1024L * 1024L || !hash.matches("[0-9a-f]{64}")) return;
        // Tagging before queueing lets a later load() on the same view replace this one, because
        // the final post sets the bitmap only while the tag still equals this id.
        view.setTag(id);
        queue.execute(() -> {
            try {
                File dir = new File(context.getCacheDir(), "posters");
                // Three pool threads may race here; mkdirs() is false for the loser, so the
                // directory counts when it exists afterwards.
                if (!dir.mkdirs() && !dir.isDirectory()) return;
                // The version is part of the cache name, for example "forest-3.jpg", so a new
                // contentVersion causes a fresh download instead of reusing the old file.
                File file = new File(dir, id + "-" + version + ".jpg");
                if (!valid(file, size, hash)) {
                    HttpURLConnection c = (HttpURLConnection) new URL("https://cdn.example/nature-sleep/" +
                            id + "/" + version + "/poster.jpg").openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    // Redirects are not followed, so a 3xx response fails the 200 check below and
                    // nothing is cached.
                    c.setInstanceFollowRedirects(false);
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); return; }
                    // The download goes to a temp file in the same directory and is renamed only
                    // after validation, so a partial or wrong file never sits under the cache
                    // name.
                    File temp = File.createTempFile("poster-", ".tmp", dir);
                    try (InputStream input = c.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[16384];
                        long total = 0;
                        for (int n; (n = input.read(buffer)) != -1;) {
                            total += n;
                            // The loop aborts as soon as more bytes arrive than declared or the
                            // thread is interrupted, for example by close(). The catch then
                            // deletes the temp file, and the outer catch swallows the error.
                            if (total > size || Thread.currentThread().isInterrupted()) throw new IOException();
                            output.write(buffer, 0, n);
                        }
                    } catch (Exception e) {
                        temp.delete();
                        throw e;
                    } finally { c.disconnect(); }
                    if (!valid(temp, size, hash) || !temp.renameTo(file)) { temp.delete(); return; }
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half the width and height, which is a quarter of
                // the pixels.
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap != null) main.post(() -> { if (id.equals(view.getTag())) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Compares the cheap length first, then hashes the whole file and compares the lowercase hex
     * digest. A missing file or any I/O or digest error counts as invalid.
     */
    private static boolean valid(File file, long size, String hash) {
        if (!file.isFile() || file.length() != size) return false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = input.read(buffer)) != -1;) digest.update(buffer, 0, n);
            }
            StringBuilder value = new StringBuilder();
            // Masking with 255 maps each signed byte into 0–255, so -1 prints as "ff" rather than
            // a negative number.
            for (byte b : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 255));
            return hash.contentEquals(value);
        } catch (Exception e) { return false; }
    }
}
