package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine's DartExecutor, the messenger between the app and Dart. Whoever plays
 * the Dart side sets {@link #dart} to see the app's messages and calls {@link #dispatch} to send
 * its own.
 */
public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    public DartSide dart;

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        if (dart != null) dart.onMessage(channel, message, callback);
        else if (callback != null) callback.reply(null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** A message from Dart to the app's handler of the channel; no handler answers null. */
    public void dispatch(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler != null) handler.onMessage(message, reply);
        else reply.reply(null);
    }

    /** Lets every handler go, as the engine does when it is destroyed. */
    public void clear() {
        handlers.clear();
    }

    public interface DartSide {
        void onMessage(String channel, Object message, BinaryReply reply);
    }
}
