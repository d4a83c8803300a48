/*
 * Verifies a cached update APK on a worker thread, then on the main thread frees the updater and
 * either launches the package installer for that file or reports the failure to the one waiting
 * result. Loading and checking finish inside run before anything is posted, so the main thread
 * sees only the final file or the exception. UpdateCheckTask.finish runs first in the posted block
 * on both paths, so a failed install does not leave the updater marked busy.
 */
package l2;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.bridge.UpdateCheckTask;
import app.notify.AppUpdateRelease;
import app.notify.UpdateInstaller;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Pair;

/**
 * The install worker: verifies the cached APK off the main thread, then hands it to the system
 * installer through UpdateFileProvider and answers once, on the main thread.
 */
public final class t_2 implements Runnable {
    public final UpdateInstaller updater;
    public final long versionCode;
    public final String sha256;
    public final MethodChannel.Result result;

    public t_2(UpdateInstaller updater, long versionCode, String sha256, MethodChannel.Result result) {
        this.updater = updater;
        this.versionCode = versionCode;
        this.sha256 = sha256;
        this.result = result;
    }

    @Override
    public void run() {
        // verified stays null unless loading and verification both succeed; the lambda needs
        // effectively final copies, hence apk and error.
        File verified = null;
        Exception failure = null;
        try {
            Pair<File, AppUpdateRelease> cached = updater.loadCachedUpdate(sha256, versionCode);
            updater.verifyCachedApk(cached.getFirst(), cached.getSecond());
            verified = cached.getFirst();
        } catch (Exception error) {
            failure = error;
        }
        final File apk = verified;
        final Exception error = failure;
        updater.mainHandler.post(() -> {
            UpdateCheckTask.finish(updater);
            try {
                // Rethrowing sends load and verify failures into the same catch as launch
                // failures, so result is answered exactly once.
                if (error != null) throw error;
                // getUriForFile throws if no provider with this authority covers the file's path.
                Uri uri = FileProvider.getUriForFile(updater.activity, updater.activity.getPackageName() + ".updates", apk);
                // The read grant lets the installer open the content URI.
                updater.activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                // true means the installer was started, not that installation finished.
                result.success(true);
            } catch (Exception failed) {
                UpdateInstaller.reportError(result, failed);
            }
        });
    }
}
