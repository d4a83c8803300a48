package com.sytatec.booking;

import android.content.Context;
import android.content.Intent;

import a2.d;

import app.auth.AuthHandler;
import app.bridge.Log2;
import app.callback.Callback;

import app.notify.CustomerJobMonitor;
import app.notify.CustomerNotifier;
import app.notify.Session;
import app.notify.UpdateInstaller;

import navigation.NavigationHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity implements Callback {
    public NavigationHandler navigationHandler;

    public AuthHandler intentDelegate;

    public CustomerNotifier intentListener;

    public UpdateInstaller engineBinding;

    public Session offerNotifier;

    public d pushBridge;

    /**
     * Creates and registers the handlers of this package on the engine's messenger, then hands
     * them the launch intent as onNewIntent does.
     */
    @Override public void configureFlutterEngine(FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        engineBinding = new UpdateInstaller(this, messenger);
        intentDelegate = new AuthHandler(this, messenger);
        pushBridge = new d(this, messenger);
        if (Intrinsics.areEqual(getPackageName(), "com.sytatec.booking")) {
            // A kept engine of an earlier activity is let go before this one takes the monitor.
            if (CustomerJobMonitor.pendingCallback != null) CustomerJobMonitor.clearSession(CustomerJobMonitor.pendingCallback, true);
            intentListener = new CustomerNotifier(this, messenger);
            CustomerJobMonitor.appContext = getApplicationContext();
            CustomerJobMonitor.activityRef = new WeakReference<>(this);
            CustomerJobMonitor.session = intentListener;
            CustomerJobMonitor.stateListener = new MethodChannel(messenger, "com.sytatec.booking/customer_job_monitor");
            CustomerJobMonitor.stateListener.setMethodCallHandler(new Log2(0));
            CustomerJobMonitor.pendingCallback = this;
        } else offerNotifier = new Session(this, messenger);
        onNewIntent(getIntent());
    }

    /**
     * While a job is monitored the engine outlives this activity, and complete() lets it go.
     */
    @Override public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        if (shouldDestroyEngineWithHost()) release();
    }

    /**
     * Monitoring ended: the engine kept for the job is released once no activity holds it.
     */
    @Override public void complete() {
        if (!isDestroyed()) return;
        release();
        getFlutterEngine().destroy();
    }

    /**
     * Later results are dropped, as CustomerJobMonitor.clearSession does for the job alerts.
     */
    private void release() {
        engineBinding.cancelled = true;
        pushBridge.g = true;
        if (offerNotifier != null) offerNotifier.paused = true;
        if (intentListener != null && CustomerJobMonitor.session == intentListener) CustomerJobMonitor.clearSession(this, false);
    }

    /**
     * In this package, the engine goes with the activity only when no customer job is active.
     */
    @Override public boolean shouldDestroyEngineWithHost() {
        // Outside this package, the destroy_engine_with_activity extra decides. When no engine is
        // cached and none comes from the host, a missing extra defaults to true; otherwise it defaults to false.
        if (Intrinsics.areEqual(getPackageName(), "com.sytatec.booking")) return !CustomerJobMonitor.isJobActive();
        boolean requested = getIntent().getBooleanExtra("destroy_engine_with_activity", false);
        return getCachedEngineId() == null && !delegate.isFlutterEngineFromHost() ? getIntent().getBooleanExtra("destroy_engine_with_activity", true) : requested;
    }

    @Override public void onResume() {
        super.onResume();
        // Foreground state is reported to the monitor on every resume and pause, which decides
        // when background time starts.
        if (Intrinsics.areEqual(getPackageName(), "com.sytatec.booking")) CustomerJobMonitor.onForegroundChanged(this, true);
    }

    @Override public void onPause() {
        if (Intrinsics.areEqual(getPackageName(), "com.sytatec.booking")) CustomerJobMonitor.onForegroundChanged(this, false);
        super.onPause();
    }

    /**
     * Request 45831 returns from the settings screen.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Intrinsics.areEqual(getPackageName(), "com.sytatec.booking")
                && requestCode == 45831) {
            MethodChannel.Result result = CustomerJobMonitor.settingsCallback;
            // The callback is cleared before it is invoked, so it fires at most once. Without an
            // app context it is dropped without firing.
            CustomerJobMonitor.settingsCallback = null;
            Context context = CustomerJobMonitor.appContext;
            if (context != null && result != null) result.success(CustomerJobMonitor.buildState(context));
        }
    }

    @Override public void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        // The new intent is stored first, so later getIntent calls see it rather than the launch
        // intent.
        setIntent(intent);
        // Each handler is optional and runs only if it has been set.
        if (offerNotifier != null) offerNotifier.handleIntent(intent);
        if (intentListener != null) intentListener.handleIntent(intent);
        if (navigationHandler != null) NavigationHandler.handleNavigationIntent(intent);
        if (intentDelegate != null) intentDelegate.handleAuthIntent(intent);
    }
}
