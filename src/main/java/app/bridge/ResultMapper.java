/*
 * Adapts a one-argument callback in one of two ways chosen by the constructor: kind 0 wraps each
 * incoming Result in n0_2 and forwards it to the stored listener, while kind 1 ignores the value
 * and calls e(null) on the stored g4.c_2.
 */
package app.bridge;

import app.bridge.n0_2;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultMapper implements Function1 {
    public final int kind;
    public final Object target;

    public ResultMapper(final Function1 listener) {
        target = listener;
        kind = 0;
    }

    public ResultMapper(final g4.c_2 pendingResult, final g4.b_2 channelResult) {
        kind = 1;
        target = pendingResult;
    }

    @Override
    public final Object invoke(final Object value) {
        switch (kind) {
            case 0: {
                final Function1 listener = (Function1) target;
                // Kind 0 rewraps the outcome before passing it on.
                listener.invoke(new n0_2((Result) value));
                break;
            }
            default: {
                final g4.c_2 completer = (g4.c_2) target;
                final Throwable cause = (Throwable) value;
                completer.e(null);
                break;
            }
        }
        // Unit is returned in both kinds, as Function1 callers expect.
        return Unit.INSTANCE;
    }
}
