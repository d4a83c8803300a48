/*
 * Bridges a WebView ValueCallback to a Kotlin one-argument callback by wrapping each received
 * value as a successful result; mode 0 casts the value to Boolean and any other mode casts it to
 * String.
 */
package app.bridge;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.TypeIntrinsics;

public final class ValueCallbackAdapter implements ValueCallback {
    public final int mode;
    public final Function1 delegate;
    public ValueCallbackAdapter(final Function1 callback, final int mode) {
        this.mode = mode;
        delegate = callback;
    }

    @Override
    public final void onReceiveValue(final Object received) {
        switch (mode) {
            case 0: {
                // Throws if delegate is a Kotlin function whose arity is not one.
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(delegate, 1);
                delegate.invoke(Results.success((Boolean) received));
                return;
            }
            default: {
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(delegate, 1);
                final String value = (String) received;
                delegate.invoke(Results.success(value));
            }
        }
    }
}
