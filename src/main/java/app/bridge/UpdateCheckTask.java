package app.bridge;

import app.notify.AppUpdateRelease;
import app.notify.Flight;
import app.notify.UpdateInstaller;

import io.flutter.plugin.common.MethodChannel;

/**
 * The download worker: downloads and verifies a release off the main thread, then answers every
 * caller waiting on the check once, on the main thread.
 */
public final class UpdateCheckTask implements Runnable {
    public final UpdateInstaller updater;
    public final AppUpdateRelease release;
    public final boolean wifiOnly;
    public final Flight flight;

    public UpdateCheckTask(UpdateInstaller updater, AppUpdateRelease release, boolean wifiOnly, Flight flight) {
        this.updater = updater;
        this.release = release;
        this.wifiOnly = wifiOnly;
        this.flight = flight;
    }

    @Override
    public void run() {
        Exception failure = null;
        try {
            updater.downloadUpdate(release, wifiOnly);
        } catch (Exception error) {
            failure = error;
        }
        final Exception error = failure;
        updater.mainHandler.post(() -> {
            finish(updater);
            for (Object result : flight.results) {
                if (error == null) ((MethodChannel.Result) result).success(release.toMap());
                else UpdateInstaller.reportError((MethodChannel.Result) result, error);
            }
        });
    }

    /**
     * Frees the updater for the next download or install.
     */
    public static void finish(UpdateInstaller updater) {
        synchronized (UpdateInstaller.LOCK) {
            UpdateInstaller.checkRunning = false;
        }
        updater.activeCheck = null;
        updater.checkQueued = false;
    }
}
