// Stand-in for the secure-storage plug-in's storage cipher: encrypts values, and owns a key it can delete.
package crypto;

import android.content.Context;

public interface Encryptor {
    byte[] encrypt(byte[] input) throws Exception;

    /** An encryptor without a stored key has nothing to delete. */
    default void deleteKey(Context context) throws Exception {}
}
