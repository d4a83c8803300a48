package io.flutter.plugin.common;

/**
 * Stand-in for the interfaces of Flutter's BasicMessageChannel. The channel's own send and
 * handler logic is the project's (app.auth.AuthHandler, kind 10).
 */
public final class BasicMessageChannel {
    private BasicMessageChannel() {}

    public interface Reply<T> {
        void reply(T reply);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }
}
