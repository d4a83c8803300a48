package io.flutter.embedding.android;

/** Stand-in for the delegate behind FlutterActivity; here the activity always makes its own engine. */
public class FlutterActivityAndFragmentDelegate {
    public boolean isFlutterEngineFromHost() {
        return false;
    }
}
