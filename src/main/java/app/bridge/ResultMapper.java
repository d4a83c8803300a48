package app.bridge;

import app.bridge.n0_2;

public final class ResultMapper implements r3.l_2 {
    public final int kind;
    public final Object target;

    public ResultMapper(final r3.l_2 listener) {
        target = listener;
        kind = 0;
    }

    public ResultMapper(final g4.c_2 pendingResult, final g4.b_2 channelResult) {
        kind = 1;
        target = pendingResult;
    }

    @Override
    public final Object h(final Object value) {
        switch (kind) {
            case 0: {
                final r3.l_2 listener = (r3.l_2) target;
                final h3.d outcome = ((h3.d) value);
                // Kind 0 rewraps the outcome's value before passing it on.
                listener.h(new n0_2(outcome.g));
                break;
            }
            default: {
                final g4.c_2 completer = (g4.c_2) target;
                final Throwable cause = (Throwable) value;
                // Kind 1 completes with null whatever throwable arrives; channelResult is not
                // stored.
                completer.e(null);
                break;
            }
        }
        return h3.h_2.a;
    }
}
