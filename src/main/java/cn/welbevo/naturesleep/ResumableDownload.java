/*
 * Downloads a file of known size and SHA-256, and resumes an existing partial file with an HTTP
 * Range request. Before connecting, it deletes a file that is larger than expected, or full-sized
 * with the wrong hash. It returns at once if a full-sized file already matches. The copy loop
 * reports progress after each write and stops on overflow, thread interruption or the caller's
 * cancel flag. The finished file is synced, checked for length and hash, and deleted if the hash
 * does not match.
 */
package cn.welbevo.naturesleep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * 支持断点续传的下载，完成后校验长度与 SHA-256。
 */
final class ResumableDownload {
    interface Progress {
        void update(long downloaded);
    }

    /**
     * Convenience overload with no cancellation and no progress reporting.
     */
    static void fetch(URL url, File file, long size, String sha256) throws Exception {
        fetch(url, file, size, sha256, () -> false, downloaded -> {});
    }

    static void fetch(URL url, File file, long size, String sha256,
                      BooleanSupplier cancelled, Progress progress) throws Exception {
        if (cancelled.getAsBoolean()) {
            throw new InterruptedIOException("stopped");
        }
        // The hash must be lowercase hex because matches() compares it with a lowercase digest
        // string.
        if (size <= 0 || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("invalid asset metadata");
        }
        long existing = file.isFile() ? file.length() : 0L;

        // A partial file longer than the asset cannot be a prefix of it, so it is deleted and the
        // download starts from zero.
        if (existing > size) {
            if (!file.delete()) throw new IOException("cannot discard partial file");
            existing = 0L;
        }
        if (existing == size) {
            if (matches(file, size, sha256)) {
                progress.update(size);
                return;
            }
            if (!file.delete()) throw new IOException("cannot discard corrupt file");
            existing = 0L;
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (existing > 0L) {
            // For example, with 4,000 of 10,000 bytes on disk, the header is "bytes=4000-".
            connection.setRequestProperty("Range", "bytes=" + existing + "-");
        }

        try {
            int response = connection.getResponseCode();
            // The download resumes only when a partial file exists and the server answers 206. A
            // 200 reply to a Range request carries the full body, so the count restarts at 0 and
            // the file is opened without append, which truncates the old partial.
            boolean resumed = existing > 0L && response == HttpURLConnection.HTTP_PARTIAL;
            if (resumed) {
                // With 4,000 bytes on disk and a size of 10,000, the expected header is "bytes
                // 4000-9999/10000". Any other range would splice the wrong bytes onto the partial
                // file.
                String expected = "bytes " + existing + "-" + (size - 1) + "/" + size;
                if (!expected.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("invalid content range");
                }
            } else if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("download failed");
            }

            long downloaded = resumed ? existing : 0L;
            progress.update(downloaded);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(file, resumed)) {
                byte[] buffer = new byte[32768];
                for (int count; (count = input.read(buffer)) != -1;) {
                    downloaded += count;
                    // Cancelling here throws a plain IOException. The bytes already written stay
                    // in the file, so a later call resumes from them.
                    if (downloaded > size || Thread.currentThread().isInterrupted() ||
                            cancelled.getAsBoolean()) {
                        throw new IOException("invalid download");
                    }
                    output.write(buffer, 0, count);
                    progress.update(downloaded);
                }
                // Syncing forces the data to storage before the length and hash checks run and
                // before a later call resumes from this partial file.
                output.getFD().sync();
            }
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("stopped");
            if (downloaded != size) throw new IOException("incomplete download");
            if (!matches(file, size, sha256)) {
                if (!file.delete()) throw new IOException("cannot discard corrupt file");
                throw new IOException("hash mismatch");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks the length before hashing. Digest and I/O exceptions propagate to fetch's caller.
     */
    private static boolean matches(File file, long size, String sha256) throws Exception {
        if (file.length() != size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            for (int count; (count = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder value = new StringBuilder();
        for (byte b : digest.digest()) {
            value.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return value.toString().equals(sha256);
    }
}
