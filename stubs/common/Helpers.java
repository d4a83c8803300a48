// Stand-in for the secure-storage plug-in's helpers: deleting a migration's backup from the preferences.
package common;

import android.content.SharedPreferences;

import support.Holder;

public final class Helpers {
    private Helpers() {}

    public static void deleteBackup(SharedPreferences prefs, String backupKey, Holder holder, String preferencesName) {
        prefs.edit().remove(backupKey).apply();
    }
}
