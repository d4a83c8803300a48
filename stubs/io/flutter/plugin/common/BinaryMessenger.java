package io.flutter.plugin.common;

/**
 * Stand-in for the Flutter engine's BinaryMessenger. Messages pass as objects: no byte codec, as
 * no caller here needs one.
 */
public interface BinaryMessenger {
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** The task queue only picks a thread in the engine; here every handler runs on the caller's. */
    default void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        setMessageHandler(channel, handler);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface TaskQueue {}
}
