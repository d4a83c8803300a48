// Stand-in for the engine's platform channel holder: channel is its MethodChannel.
package engine;

public class ChannelHolder {
    public Object channel;
}
