// Stand-in for the engine's handler adapter of a message channel: decodes a message, calls the handler and encodes its reply back.
package bridge;

import app.auth.AuthHandler;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public final class HandlerAdapter implements BinaryMessenger.BinaryMessageHandler {
    private final AuthHandler channel;
    private final BasicMessageChannel.MessageHandler<Object> handler;

    public HandlerAdapter(int kind, AuthHandler channel, BasicMessageChannel.MessageHandler<Object> handler) {
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
        MessageCodec<Object> codec = (MessageCodec<Object>) channel.getPayload();
        handler.onMessage(codec.decode(message), answer -> reply.reply(codec.encode(answer)));
    }
}
