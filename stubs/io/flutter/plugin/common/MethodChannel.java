package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Flutter's MethodChannel. A call travels through the messenger as a MethodCall; its
 * reply is a one-item list (success), a code, message and details list (error), or null (not
 * implemented).
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> answer(reply, callback));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> handler.onMethodCall((MethodCall) message, new Result() {
                    public void success(Object result) { reply.reply(Collections.singletonList(result)); }
                    public void error(String code, String message, Object details) { reply.reply(Arrays.asList(code, message, details)); }
                    public void notImplemented() { reply.reply(null); }
                }));
    }

    /** Hands a reply, as the messenger carries it, to a Result. */
    public static void answer(Object reply, Result result) {
        List<?> items = (List<?>) reply;
        if (items == null) result.notImplemented();
        else if (items.size() == 1) result.success(items.get(0));
        else result.error((String) items.get(0), (String) items.get(1), items.get(2));
    }

    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
