// Stand-in for the secure-storage plug-in's store: its preferences, options and ciphers, and the helpers AuthHandler calls.
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;

import crypto.Encryptor;
import support.Holder;

public class Store {
    public static final Charset charset = StandardCharsets.UTF_8;
    public final Context context;
    public final Options options;
    public final SharedPreferences prefs;
    public final CipherFactory cipherFactory;
    public Encryptor encryptor;
    /** The cipher and listener of a biometric prompt that waits for the user. */
    public Cipher pendingCipher;
    public Callback pendingListener;

    public Store(Context context, Options options, CipherFactory cipherFactory) {
        this.context = context;
        this.options = options;
        this.cipherFactory = cipherFactory;
        this.prefs = context.getSharedPreferences(options.preferencesName, 0);
    }

    /** A failed cipher operation is worth one more attempt; any other error is not. */
    public static boolean shouldRetry(Store store, String operation, String key, Exception error) {
        return error instanceof GeneralSecurityException;
    }

    public static void encryptAll(Map<?, ?> entries, SharedPreferences prefs, Encryptor encryptor) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
            byte[] value = encryptor.encrypt(((String) entry.getValue()).getBytes(charset));
            editor.putString((String) entry.getKey(), Base64.encodeToString(value, 0));
        }
        editor.apply();
    }

    /** The algorithm markers are the plug-in's own bookkeeping; nothing here reads them. */
    public void updateMarkers(Holder holder) {}

    public void deleteAll(Holder holder, Callback callback) {
        prefs.edit().clear().apply();
        callback.onSuccess(null);
    }

    /** Shows the biometric prompt: here it only waits, with its cipher and listener, for the user. */
    public void authenticate(Cipher cipher, Callback listener) {
        pendingCipher = cipher;
        pendingListener = listener;
    }

    public static class Options {
        public final String preferencesName;
        public final boolean resetOnError;
        private final boolean deleteOldKeys;

        public Options(String preferencesName, boolean resetOnError, boolean deleteOldKeys) {
            this.preferencesName = preferencesName;
            this.resetOnError = resetOnError;
            this.deleteOldKeys = deleteOldKeys;
        }

        public boolean deletesOldKeys() {
            return deleteOldKeys;
        }
    }

    public interface CipherFactory {
        Encryptor create(Context context, Cipher cipher) throws Exception;

        default boolean usesBiometrics() {
            return false;
        }

        /** There is no Android KeyStore under this stand-in. */
        default KeyEntry keyStore(Context context) {
            throw new UnsupportedOperationException("No key store here");
        }
    }

    public interface KeyEntry {
        void delete() throws Exception;
    }
}
