/*
 * Downloads a scene's manifest and audio assets and installs them as a versioned directory under
 * the app's files area. install first tries a cached copy whose every file still matches its
 * recorded length and SHA-256; otherwise it fetches the manifest, resumes or restarts a staging
 * directory, downloads each asset, and then swaps staging in place of the active version. A
 * per-scene lock serialises work on one id, and the shared INSTALL_LOCK guards the final directory
 * swap and deletion. Both install and delete take the scene lock before INSTALL_LOCK, so the two
 * never wait on each other in opposite order.
 */
package cn.welbevo.naturesleep;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SceneAssets {
    static final Object INSTALL_LOCK = new Object();
    /**
     * Holds one lock object per scene id, created on first use and never removed, so every caller
     * for the same id synchronises on the same instance.
     */
    private static final ConcurrentHashMap<String, Object> SCENE_LOCKS = new ConcurrentHashMap<>();
    interface Progress { void update(long done, long total); }
    static Object sceneLock(String id) { return SCENE_LOCKS.computeIfAbsent(id, key -> new Object()); }
    private final Context context;
    private static final String ORIGIN = "https://downloads.sample-vendor.example/nature-sleep/android/";
    private static final long MAX_ASSET = 50L * 1024 * 1024;

    SceneAssets(Context ctx) { context = ctx.getApplicationContext(); }

    JSONObject install(JSONObject summary, BooleanSupplier stopped, Progress progress) throws Exception {
        synchronized (sceneLock(summary.getString("id"))) {
        String id = summary.getString("id");
        int version = summary.getInt("contentVersion");
        // Allowing only lowercase letters, digits and hyphens keeps the id from carrying path
        // separators or dots, so it can be used directly in directory names and URLs.
        if (!id.matches("[a-z0-9-]{1,80}") || version < 1 || version > 100_000) throw new IOException("invalid scene");
        String base = ORIGIN + id + "/" + version + "/";
        File root = new File(context.getFilesDir(), "scenes/" + id);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("storage unavailable");
        File active = new File(root, Integer.toString(version)); File cachedFile = new File(active, "scene.json");
        // A cached scene.json over 256 KiB is skipped, matching the manifest download limit. Any
        // read, parse or verification failure falls through to a fresh download instead of failing
        // the install.
        if (cachedFile.isFile() && cachedFile.length() <= 262_144) try (InputStream input = new java.io.FileInputStream(cachedFile); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read; while ((read = input.read(chunk)) != -1) output.write(chunk,0,read);
            JSONObject cached = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (validScene(cached, id, version) && verify(cached, active)) return cached;
        } catch (JSONException | IOException ignored) {}
        byte[] manifest = readUrl(base + "scene.json", 256 * 1024);
        JSONObject scene = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
        if (!validScene(scene, id, version)) throw new IOException("catalog mismatch");
        File temporary = new File(root, Integer.toString(version) + ".staging");
        // A partial staging download is only resumed when it was started for the same manifest.
        byte[] existingManifest = new File(temporary, "manifest.json").isFile() && new File(temporary, "manifest.json").length() <= 256 * 1024 ? readFile(new File(temporary, "manifest.json")) : new byte[0];
        // A staging directory whose recorded manifest is missing, too large or different is
        // removed, so files from another manifest are never mixed with this one.
        if (temporary.exists() && !java.util.Arrays.equals(existingManifest, manifest)) deleteTree(temporary);
        if (!temporary.isDirectory() && !temporary.mkdir()) throw new IOException("storage unavailable");
        // The manifest is synced to disk before any asset is fetched, so an interrupted run can
        // later compare it and resume the same staging directory.
        try (FileOutputStream output = new FileOutputStream(new File(temporary, "manifest.json"))) { output.write(manifest); output.getFD().sync(); }
        JSONArray assets = scene.getJSONArray("assets");
        if (assets.length() == 0 || assets.length() > 20) throw new IOException("invalid assets");
        Set<String> ids = new HashSet<>(); Set<String> names = new HashSet<>(); long total = 0;
        // All sizes are summed before downloading so progress has a fixed total. With at most 20
        // assets of 50 MiB each, the total stays under 1 GiB and cannot overflow a long.
        for (int index = 0; index < assets.length(); index++) {
            long length = assets.getJSONObject(index).getLong("byteLength");
            if (length <= 0 || length > MAX_ASSET) throw new IOException("invalid asset size");
            total += length;
        }
        long completed = 0;
        for (int index = 0; index < assets.length(); index++) {
            if (stopped.getAsBoolean()) throw new InterruptedIOException("stopped");
            JSONObject asset = assets.getJSONObject(index);
            String assetID = asset.getString("id"); String path = asset.getString("relativePath"); long length = asset.getLong("byteLength");
            if (!assetID.matches("[a-z0-9-]{1,80}") || !path.matches("[a-z0-9-]{1,80}\\.m4a") || !ids.add(assetID) || !names.add(path) || length <= 0 || length > MAX_ASSET) throw new IOException("invalid asset or insufficient storage");
            // Only the bytes still missing from a partial file count against free space. For
            // example, a 10 MiB asset with 4 MiB already staged needs 6 MiB plus the 1 MiB margin.
            // A file already at or past its length counts as zero.
            long existing = Math.max(0, length - new File(temporary, path).length());
            if (temporary.getUsableSpace() < existing + 1024 * 1024) throw new IOException("invalid asset or insufficient storage");
            URL assetURL = new URL(base + path); File file = new File(temporary, path);
            // These copies are made because the progress lambda can capture only effectively final
            // values. With assets of 3 MiB and 5 MiB, 2 MiB into the second asset it reports 5 MiB
            // of 8 MiB.
            long fileOffset = completed; long fileTotal = total;
            String expectedSha = asset.getString("sha256");
            ResumableDownload.fetch(assetURL, file, length, expectedSha, stopped, sofar -> progress.update(fileOffset + sofar, fileTotal));
            completed += length; progress.update(completed, total);
        }
        JSONArray tracks = scene.getJSONArray("tracks"); if (tracks.length() == 0 || tracks.length() > 20) throw new IOException("invalid tracks");
        for (int index = 0; index < tracks.length(); index++) if (!ids.contains(tracks.getJSONObject(index).getString("assetID"))) throw new IOException("missing track asset");
        // scene.json is written only after every asset has been fetched and the tracks have been
        // checked. isInstalled looks for this file, so a version only counts as installed once it
        // is complete.
        try (FileOutputStream output = new FileOutputStream(new File(temporary, "scene.json"))) { output.write(manifest); output.getFD().sync(); }
        synchronized (INSTALL_LOCK) {
            if (stopped.getAsBoolean()) throw new InterruptedIOException("stopped");
            File backup = new File(root, version + ".old-" + UUID.randomUUID());
            boolean hadActive = active.exists();
            // A version is not replaced while PlaybackService.sceneId names this scene.
            if (hadActive && id.equals(PlaybackService.sceneId)) throw new IOException("scene is in use");
            if (hadActive && !active.renameTo(backup)) throw new IOException("cannot move old version");
            // If the staging rename fails, the previous version is moved back from its backup name
            // before the error is raised.
            if (!temporary.renameTo(active)) { if (hadActive) backup.renameTo(active); throw new IOException("installation failed"); }
            // manifest.json is only staging bookkeeping, so it is dropped from the active
            // directory, and the backup is removed once the new version is in place.
            new File(active, "manifest.json").delete(); if (hadActive) deleteTree(backup);
        }
        return scene;
        }
    }

    /**
     * True as soon as the scene's root directory exists, even if it holds no complete version.
     */
    boolean hasFiles(String id) { return id.matches("[a-z0-9-]{1,80}") && new File(context.getFilesDir(), "scenes/" + id).isDirectory(); }
    boolean isInstalled(String id, int version) { return id.matches("[a-z0-9-]{1,80}") && version > 0 && new File(context.getFilesDir(), "scenes/" + id + "/" + version + "/scene.json").isFile(); }

    /**
     * Rejects versions that are not installed or whose scene.json is over 256 KiB. The file's
     * hashes are not checked here, only its structure.
     */
    JSONObject installedScene(String id, int version) throws Exception { File f = new File(context.getFilesDir(), "scenes/" + id + "/" + version + "/scene.json"); if (!isInstalled(id, version) || f.length() > 256*1024) throw new IOException("missing scene"); JSONObject scene = new JSONObject(new String(readFile(f), StandardCharsets.UTF_8)); if (!validScene(scene, id, version)) throw new IOException("invalid scene"); return scene; }

    /**
     * Deletion takes the same two locks in the same order as install, so it cannot remove a scene
     * while an install of that id is in progress.
     */
    void delete(String id) throws IOException { if (!id.matches("[a-z0-9-]{1,80}")) throw new IOException("invalid scene"); synchronized (sceneLock(id)) { synchronized (INSTALL_LOCK) { if (id.equals(PlaybackService.sceneId)) throw new IOException("scene is in use"); File root = new File(context.getFilesDir(), "scenes/" + id); deleteTree(root); if (root.exists()) throw new IOException("could not remove scene"); } } }

    private static byte[] readUrl(String value, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = open(value)) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = input.read(chunk)) != -1) {
                // The size is checked before each chunk is appended, so a body longer than the
                // limit fails without growing the buffer past it.
                if (output.size() + read > limit) throw new IOException("manifest too large");
                output.write(chunk, 0, read);
            }
        }
        return output.toByteArray();
    }
    private static InputStream open(String value) throws IOException {
        // Only HTTPS URLs on the single download host are opened. Redirects are not followed, so
        // any 3xx response fails the 200 check below.
        URL url = new URL(value); if (!"https".equals(url.getProtocol()) || !"downloads.sample-vendor.example".equals(url.getHost())) throw new IOException("invalid URL");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
        // The connection is closed on a non-200 status because no stream is handed back to close
        // it.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("download failed"); }
        return connection.getInputStream();
    }

    private static byte[] readFile(File file) throws IOException { try (InputStream input = new java.io.FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] chunk = new byte[8192]; int read; while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read); return output.toByteArray(); } }

    /**
     * A scene is valid only when its id and version match the request, access is "premium", it has
     * 1 to 20 assets and tracks with unique ids and paths, and every track names an existing
     * asset. Any missing key or wrong type returns false rather than throwing.
     */
    private static boolean validScene(JSONObject scene, String id, int version) {
        try { if (!id.equals(scene.getString("id")) || version != scene.getInt("contentVersion") || !"premium".equals(scene.getString("access"))) return false; JSONArray assets = scene.getJSONArray("assets"), tracks = scene.getJSONArray("tracks"); if (assets.length() == 0 || assets.length() > 20 || tracks.length() == 0 || tracks.length() > 20) return false; Set<String> ids = new HashSet<>(), paths = new HashSet<>(); for (int i = 0; i < assets.length(); i++) { JSONObject asset = assets.getJSONObject(i); String assetID = asset.getString("id"), path = asset.getString("relativePath"); if (!assetID.matches("[a-z0-9-]{1,80}") || !path.matches("[a-z0-9-]{1,80}\\.m4a") || !ids.add(assetID) || !paths.add(path)) return false; } for (int i = 0; i < tracks.length(); i++) if (!ids.contains(tracks.getJSONObject(i).getString("assetID"))) return false; return true; } catch (Exception ignored) { return false; }
    }

    /**
     * Recomputes each asset file's SHA-256 and compares it as lowercase hex with the manifest
     * value. A missing file, a size mismatch, an unexpected digest format or an I/O error makes
     * the whole scene fail.
     */
    private static boolean verify(JSONObject scene, File root) {
        try { JSONArray assets = scene.getJSONArray("assets"); if (assets.length() == 0 || assets.length() > 20) return false; for (int i = 0; i < assets.length(); i++) { JSONObject asset = assets.getJSONObject(i); String path = asset.getString("relativePath"), digest = asset.getString("sha256"); long length = asset.getLong("byteLength"); if (!path.matches("[a-z0-9-]{1,80}\\.m4a") || !digest.matches("[a-f0-9]{64}") || length <= 0 || length > MAX_ASSET) return false; File file = new File(root, path); if (!file.isFile() || file.length() != length) return false; java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256"); try (InputStream input = new java.io.FileInputStream(file)) { byte[] chunk = new byte[32768]; int count; while ((count = input.read(chunk)) != -1) md.update(chunk, 0, count); } if (!hex(md.digest()).equals(digest)) return false; } return true; } catch (Exception ignored) { return false; }
    }

    /**
     * Masking with 255 stops negative bytes from being sign-extended. For example, byte -1 becomes
     * "ff", not a longer hex string.
     */
    private static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 255)); return out.toString(); }

    /**
     * Deletes children first because a non-empty directory cannot be deleted. Failures are ignored
     * here, so callers that care check whether the path still exists.
     */
    private static void deleteTree(File file) { if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) deleteTree(child); } file.delete(); }
}
