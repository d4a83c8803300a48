// Stand-in for the secure-storage plug-in's cipher algorithms: each gives a fresh cipher for a set of keys.
package crypto;

import android.content.Context;

import javax.crypto.Cipher;

import storage.Keys;

public enum CipherAlgorithm {
    AES_GCM_NoPadding("AES/GCM/NoPadding");

    public final Factory factory;

    CipherAlgorithm(String transformation) {
        factory = (context, keys) -> ctx -> Cipher.getInstance(transformation);
    }

    public interface Factory {
        KeyedCipher forKeys(Context context, Keys keys);
    }

    public interface KeyedCipher {
        Cipher cipher(Context context) throws Exception;
    }
}
