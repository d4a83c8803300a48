// Stand-in for the engine's reply adapter of a message channel: decodes a reply with the channel's codec and hands it to the Reply.
package messaging;

import app.auth.AuthHandler;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public final class ReplyAdapter implements BinaryMessenger.BinaryReply {
    private final AuthHandler channel;
    private final BasicMessageChannel.Reply<Object> reply;

    public ReplyAdapter(int kind, AuthHandler channel, BasicMessageChannel.Reply<Object> reply) {
        this.channel = channel;
        this.reply = reply;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void reply(Object message) {
        reply.reply(((MessageCodec<Object>) channel.getPayload()).decode(message));
    }
}
