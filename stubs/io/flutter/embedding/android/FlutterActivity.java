package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterActivity: creates an engine and lets the subclass configure it,
 * and on destroy cleans it up and destroys it when shouldDestroyEngineWithHost() says so.
 */
public class FlutterActivity extends Activity {
    protected final FlutterActivityAndFragmentDelegate delegate = new FlutterActivityAndFragmentDelegate();
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    public String getCachedEngineId() {
        return getIntent().getStringExtra("cached_engine_id");
    }
}
