/*
 * Static wrapper around the default shared preferences for restart and timing settings; init must
 * run first, since every other method reads prefs and appContext and resolves its key from a
 * string resource.
 */
package com.nortatia.puzzleagain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortatia.tosagain.R;

public class RestartPrefs {
    static Context appContext;
    static SharedPreferences prefs;

    public static void saveRestartStrategy(int next) {
        // Stored as a string, so getRestartStrategy parses it back with Integer.valueOf.
        prefs.edit().putString(appContext.getString(R.string.key_restart_game_strategy), ""+next).apply();
    }
    public static void init(Context context) {
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static boolean isBusyboxEnabled() {
        return prefs.getBoolean(appContext.getString(R.string.key_enable_busybox), true);
    }
    public static int getRestartStrategy() {
        return Integer.valueOf(prefs.getString(appContext.getString(R.string.key_restart_game_strategy), "0"));
    }
    public static long getMinPauseWaitTime() {
        return Long.valueOf(prefs.getString(appContext.getString(R.string.key_min_game_pause_wait_time), "3000"));
    }

}
