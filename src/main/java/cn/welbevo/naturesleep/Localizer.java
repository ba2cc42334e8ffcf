/*
 * Looks up UI strings in a flat JSON table from assets/localization/<language>.json, falling back
 * to English. The language comes from the first device locale, unless the "profile" preferences
 * name one other than "system". A file that is missing or unreadable becomes an empty table, so
 * get then falls back to English and finally to the key itself.
 */
package cn.welbevo.naturesleep;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class Localizer {
    private final JSONObject selected;
    private final JSONObject english;

    Localizer(Context context) {
        Locale locale =
                context.getResources().getConfiguration().getLocales().get(0);
        String language = locale.getLanguage();
        // Chinese uses zh-Hant for the Hant script or region TW, HK or MO, and zh-Hans otherwise;
        // e.g. zh-HK gives zh-Hant and zh-CN gives zh-Hans. Portuguese of any region uses pt-BR.
        if (language.equals("zh")) {
            language = locale.getScript().equals("Hant")
                    || locale.getCountry().equals("TW")
                    || locale.getCountry().equals("HK")
                    || locale.getCountry().equals("MO")
                    ? "zh-Hant" : "zh-Hans";
        } else if (language.equals("pt")) {
            language = "pt-BR";
        }
        String configured = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
                .getString("language", "system");
        // The stored value is used as the file name directly.
        if (!"system".equals(configured)) language = configured;
        english = read(context, "en");
        selected = read(context, language);
    }

    private static JSONObject read(Context context, String language) {
        try (InputStream input = context.getAssets().open("localization/" + language + ".json");
             ByteArrayOutputStream value = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) value.write(buffer, 0, count);
            return new JSONObject(new String(value.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return new JSONObject(); }
    }

    String get(String key) {
        // Order: selected language, then English, then the key unchanged.
        return selected.optString(key, english.optString(key, key));
    }
}
