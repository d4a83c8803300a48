// Stand-in for the engine's system UI visibility listener: b is the platform plug-in it reports through.
package io.flutter.plugin.platform;

public class e_2 {
    public PlatformPlugin b;
}
