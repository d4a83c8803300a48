// Stand-in for the secure-storage plug-in's store: its cipher factory (e), context (b) and current encryptor (d).
package h2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import javax.crypto.Cipher;

public class f_2 {
    public final Factory e = new Factory();
    public final Context b;
    public i2.e_2 d;

    public f_2(Context context, i2.e_2 encryptor) {
        this.b = context;
        this.d = encryptor;
    }

    /** Encrypts every entry and stores it, as the store does (storage.Store.encryptAll). */
    public static void h(HashMap entries, SharedPreferences prefs, i2.e_2 encryptor) throws Exception {
        storage.Store.encryptAll(entries, prefs, encryptor);
    }

    /** Makes an encryptor from an authenticated cipher. */
    public static final class Factory {
        public i2.e_2 d(Context context, Cipher cipher) {
            return new i2.e_2(cipher);
        }
    }
}
