/*
 * Reads and writes string and int values in one private shared-preferences file. load_ini_settings
 * copies the two stored version strings into Functions.current_verdb_info, and ini_clear reloads
 * them after wiping the file.
 */
package com.oblania.school.stmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class ini {

    /**
     * Name of the single private preferences file that every method here reads and writes.
     */
    static String setting_string = "setting";

    public static void load_ini_settings(Context context) {

        // Missing keys read as "", so before any update has been stored both versions are empty
        // strings.
        Functions.current_verdb_info.alldbs = ini_get_string("alldbs_ver", context);
        Functions.current_verdb_info.pics = ini_get_string("pics_ver", context);

    }

    /**
     * Commits the clearing synchronously, then reloads so the in-memory versions fall back to
     * empty; it returns whether commit stored the change.
     */
    public static boolean ini_clear(Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences(setting_string, Context.MODE_PRIVATE).edit();
        ed.clear();
        boolean cleared = ed.commit();
        load_ini_settings(context);
        return cleared;
    }

    /**
     * commit writes before returning and reports success, so a true result means the value is
     * already stored.
     */
    public static boolean ini_set_string(String key, String value, Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences(setting_string, Context.MODE_PRIVATE).edit();
        ed.putString(key, value);
        return ed.commit();
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String ini_get_string(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(setting_string, Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    public static boolean ini_set_int(String key, int value, Context context) {
        SharedPreferences.Editor ed = context.getSharedPreferences(setting_string, Context.MODE_PRIVATE).edit();
        ed.putInt(key, value);
        return ed.commit();
    }

    /**
     * Returns 0 when the key is absent.
     */
    public static int ini_get_int(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences(setting_string, Context.MODE_PRIVATE);
        return settings.getInt(key, 0);
    }
}
