package app.bridge;

import android.webkit.ValueCallback;

public final class ValueCallbackAdapter implements ValueCallback {
    public final int mode;
    public final kotlin.jvm.functions.Function1 delegate;
    public ValueCallbackAdapter(final kotlin.jvm.functions.Function1 callback, final int mode) {
        this.mode = mode;
        delegate = callback;
    }

    @Override
    public final void onReceiveValue(final Object received) {
        // Mode 0 expects Boolean values; every other mode expects Strings.
        switch (mode) {
            case 0: {
                final kotlin.jvm.functions.Function1 callback = delegate;
                // The callback must accept one argument.
                kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(callback, 1);
                callback.invoke(Results.success(((Boolean) received)));
                return;
            }
            default: {
                final kotlin.jvm.functions.Function1 callback = delegate;
                kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(callback, 1);
                final String value = (String) received;
                callback.invoke(Results.success(value));
            }
        }
    }
}
