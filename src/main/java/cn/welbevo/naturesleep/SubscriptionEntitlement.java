/*
 * Decides whether premium is unlocked, either by an access code whose SHA-256 matches a bundled
 * hash or by a 24-hour lease from a verified purchase. The lease end is held in validUntil on the
 * elapsedRealtime clock and saved together with the boot count and the purchase JSON and
 * signature, so init can restore it after a restart in the same boot once the supplied Validator
 * accepts the purchase again. Without init, nothing is persisted, activateReview returns false,
 * and active depends on validUntil alone.
 */
package cn.welbevo.naturesleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class SubscriptionEntitlement {
    interface Validator { boolean valid(Purchase purchase); }
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long LEASE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Volatile because active reads it without taking the lock.
     */
    private static volatile long validUntil;
    private static SharedPreferences preferences;
    private static SharedPreferences reviewPreferences;
    private static String reviewHash;
    /**
     * -1 when the boot count is unavailable; then grant skips saving and init restores nothing.
     */
    private static int boot;
    static synchronized void init(Context context, Validator validator) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("subscription_lease", Context.MODE_PRIVATE);
        reviewPreferences = context.getApplicationContext()
                .getSharedPreferences("review_access", Context.MODE_PRIVATE);
        try (InputStream input = context.getAssets().open("review-code-sha256.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[128];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            // Trimmed so a trailing newline in the asset does not break the comparison.
            reviewHash = output.toString("UTF-8").trim();
        } catch (Exception ignored) {
            reviewHash = null;
        }
        boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        long lease = preferences.getLong("elapsed", -1);
        long now = SystemClock.elapsedRealtime();
        // A stored lease only counts within the same boot, since elapsed time resets on reboot.
        if (boot < 0 || preferences.getInt("boot", -2) != boot
                || !OfflineLease.valid(lease, now, LEASE_MS)) {
            return;
        }
        try {
            Purchase purchase = new Purchase(
                    preferences.getString("purchase", ""), preferences.getString("signature", ""));
            // The end is counted from the stored start, not from now: a lease taken at 1,000 ms
            // ends at 86,401,000 ms.
            if (validator.valid(purchase)) validUntil = lease + LEASE_MS;
        } catch (Exception ignored) {}
    }
    /**
     * Either path unlocks access; the lease expires on its own once elapsedRealtime passes
     * validUntil.
     */
    static boolean active() { return reviewActive() || SystemClock.elapsedRealtime() < validUntil; }
    static boolean reviewActive() {
        return reviewPreferences != null && reviewHash != null
                && reviewHash.equals(reviewPreferences.getString("verified", ""));
    }
    static boolean activateReview(String code) {
        if (reviewPreferences == null || reviewHash == null || code == null) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(code.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder actual = new StringBuilder();
            // Formats each byte as two lowercase hex digits, giving 64 characters, so the asset
            // must hold lowercase hex to match.
            for (byte value : digest) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!MessageDigest.isEqual(actual.toString().getBytes(StandardCharsets.US_ASCII),
                    reviewHash.getBytes(StandardCharsets.US_ASCII))) return false;
            // commit writes synchronously, so the result shows whether the flag was actually
            // saved.
            return reviewPreferences.edit().putString("verified", reviewHash).commit();
        } catch (Exception ignored) {
            return false;
        }
    }
    static void deactivateReview() {
        if (reviewPreferences != null) reviewPreferences.edit().clear().apply();
    }
    static synchronized void grant(Purchase purchase) {
        long now = SystemClock.elapsedRealtime();
        // Each grant restarts the full 24 hours from now, not from the earlier lease.
        validUntil = now + LEASE_MS;
        if (preferences != null && boot >= 0) {
            preferences.edit().putLong("elapsed", now).putInt("boot", boot)
                    .putString("purchase", purchase.getOriginalJson())
                    .putString("signature", purchase.getSignature()).apply();
        }
    }
    static synchronized void clear() {
        validUntil = 0;
        // Only the lease preferences are cleared; access through reviewActive is unaffected.
        if (preferences != null) preferences.edit().clear().apply();
    }
}
