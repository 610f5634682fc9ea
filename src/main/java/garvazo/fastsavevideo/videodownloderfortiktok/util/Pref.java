/*
 * Two static helpers that store and read one boolean per key in the app's default shared
 * preferences; both need a Context to reach that file.
 */
package garvazo.fastsavevideo.videodownloderfortiktok.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean settings kept in the app's default SharedPreferences.
 */
public class Pref {

    public static void setBooleanValue(Context context, String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getBooleanValue sees the new value straight away.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        // The default comes back when the key has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
