// Stand-in for the secure-storage plug-in's migration session: what a biometric migration carries between its steps.
package storage;

import android.content.SharedPreferences;

import support.Holder;

public class Session {
    public final Callback callback;
    public final Store store;
    public final Holder holder;
    public final SharedPreferences prefs;
    public final String backupKey;

    public Session(Callback callback, Store store, Holder holder, SharedPreferences prefs, String backupKey) {
        this.callback = callback;
        this.store = store;
        this.holder = holder;
        this.prefs = prefs;
        this.backupKey = backupKey;
    }
}
