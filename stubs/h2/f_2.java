// Stand-in for the secure-storage plug-in's store: its cipher factory (e), context (b) and current encryptor (d).
package h2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class f_2 {
    public final Factory e = new Factory();
    public final Context b;
    public i2.e_2 d;

    public f_2(Context context, i2.e_2 encryptor) {
        this.b = context;
        this.d = encryptor;
    }

    /** Encrypts every entry with the encryptor and stores it, Base64-encoded, under its key. */
    public static void h(HashMap entries, SharedPreferences prefs, i2.e_2 encryptor) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        for (Object item : entries.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            byte[] encrypted = encryptor.encrypt(((String) entry.getValue()).getBytes(StandardCharsets.UTF_8));
            editor.putString((String) entry.getKey(), Base64.encodeToString(encrypted, 0));
        }
        editor.apply();
    }

    /** Makes an encryptor from an authenticated cipher. */
    public static final class Factory {
        public i2.e_2 d(Context context, Cipher cipher) {
            return new i2.e_2(cipher);
        }
    }
}
