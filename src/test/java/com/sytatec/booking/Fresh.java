package com.sytatec.booking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import app.notify.CustomerJobAlerts;
import app.notify.CustomerJobMonitor;
import app.notify.UpdateInstaller;

import java.lang.ref.WeakReference;

/**
 * A started app for one test. Robolectric keeps the program's static state from test to test, so
 * it is reset first, as in a new process.
 */
final class Fresh {
    static Host start(Intent launch) {
        CustomerJobMonitor.clearSession(() -> {}, false);
        CustomerJobMonitor.foreground = false;
        CustomerJobMonitor.lastForegroundElapsed = 0L;
        CustomerJobMonitor.service = null;
        CustomerJobMonitor.starting = CustomerJobMonitor.running = false;
        CustomerJobMonitor.timedOut = CustomerJobMonitor.interrupted = false;
        CustomerJobMonitor.stateReason = "idle";
        CustomerJobMonitor.settingsCallback = null;
        CustomerJobMonitor.activityRef = new WeakReference<>(null);
        CustomerJobAlerts.lastShownAt = null;
        UpdateInstaller.checkRunning = false;
        Host host = new Host();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.start(launch);
        return host;
    }

    static Host start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }
}
