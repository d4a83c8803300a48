/*
 * Runnable that stores a kind, a target and an int argument and branches on kind when run.
 */
package app.notify;

import java.util.Arrays;

import io.flutter.plugin.common.MethodChannel;
import engine.ChannelHolder;

public final class Task implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    public Task(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // kind 0 cancels a session offer; any other kind reports the system UI visibility.
        switch (kind) {
            case 0:
                ((Session) target).cancelOffer(arg);
                break;
            default:
                io.flutter.plugin.platform.e_2 host = (io.flutter.plugin.platform.e_2) target;
                // Bit 4 of arg picks the reported value: clear sends true, set sends false, e.g.
                // arg 3 sends true and arg 6 sends false. The reply callback is null, so any
                // answer is ignored.
                int mask = arg & 4;
                ChannelHolder state = host.b.b;
                if (mask == 0) {
                    ((MethodChannel) state.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                } else {
                    ((MethodChannel) state.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                }
                break;
        }
    }
}
