// Stand-in for the secure-storage plug-in's listener that carries a recovered app key into the next authentication; here it hands results on to its owner.
package relay;

import javax.crypto.Cipher;

import storage.Callback;

public class Listener implements Callback {
    public final Callback owner;
    public final Cipher cipher;
    public final byte[] appKey;

    public Listener(Callback owner, Cipher cipher, byte[] appKey, int kind, boolean flag) {
        this.owner = owner;
        this.cipher = cipher;
        this.appKey = appKey;
    }

    @Override
    public void onSuccess(Object result) {
        owner.onSuccess(result);
    }

    @Override
    public void onFailure(Exception e) {
        owner.onFailure(e);
    }
}
