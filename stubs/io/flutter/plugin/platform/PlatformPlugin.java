// Stand-in for the engine's platform plug-in: b holds its platform channel.
package io.flutter.plugin.platform;

public class PlatformPlugin {
    public engine.ChannelHolder b;
}
