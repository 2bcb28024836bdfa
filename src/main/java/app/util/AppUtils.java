/*
 * Static helpers for an asynchronous boolean preference write and for appending a number to a
 * string, for example concat("item", 3) gives "item3".
 */
package app.util;

import android.content.SharedPreferences;

public class AppUtils {
    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        // apply() updates the in-memory value at once and writes to disk in the background,
        // without reporting failure.
        prefs.edit().putBoolean(key, value).apply();
    }

    public static String concat(String start, int n) {
        return start + n;
    }

    public static String getResourceName(String prefix, int n) {
        return prefix + n;
    }
}
