package app.bridge;

import android.webkit.ValueCallback;

public final class ValueCallbackAdapter implements ValueCallback {
    public final int mode;
    public final r3.l_2 delegate;
    public ValueCallbackAdapter(final r3.l_2 callback, final int mode) {
        this.mode = mode;
        delegate = callback;
    }

    @Override
    public final void onReceiveValue(final Object received) {
        // Mode 0 expects Boolean values; every other mode expects Strings.
        switch (mode) {
            case 0: {
                final r3.l_2 callback = delegate;
                // The callback must accept one argument.
                s3.r.a(1, callback);
                callback.h(new h3.d(((Boolean) received)));
                return;
            }
            default: {
                final r3.l_2 callback = delegate;
                s3.r.a(1, callback);
                final String value = (String) received;
                callback.h(new h3.d(value));
            }
        }
    }
}
