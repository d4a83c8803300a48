// Stand-in for the engine's FlutterJNI: here `a` only hands a log message to android.util.Log.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    private FlutterJNI() {}

    public static void a(String message) {
        Log.i("flutter", message);
    }
}
