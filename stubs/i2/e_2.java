// Stand-in for the secure-storage plug-in's encryptor: encrypts with the cipher it was made with.
package i2;

import javax.crypto.Cipher;

public final class e_2 implements crypto.Encryptor {
    public final Cipher cipher;

    public e_2(Cipher cipher) {
        this.cipher = cipher;
    }

    @Override
    public byte[] encrypt(byte[] plaintext) throws Exception {
        return cipher.doFinal(plaintext);
    }
}
