/*
 * Result for a channel call about one job that records the job id as the notifier's pendingJob
 * whenever the call does not answer Boolean.TRUE. Errors, notImplemented and any other success
 * value all count. The record is skipped when the notifier is paused or its epoch no longer equals
 * the token captured at creation.
 */
package app.notify;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class SessionCallback implements MethodChannel.Result {
    public final CustomerNotifier notifier;
    public final int token;
    public final String jobId;

    public SessionCallback(CustomerNotifier notifier, int token, String jobId) {
        this.notifier = notifier;
        this.token = token;
        this.jobId = jobId;
    }

    @Override
    public final void notImplemented() {
        if (this.notifier.paused) return;
        int current = this.notifier.epoch;
        int target = this.token;
        // A token from before clearSession bumped the epoch no longer matches, so its result is
        // dropped.
        if (target == current) this.notifier.pendingJob = this.jobId;
    }

    @Override
    public final void error(String code, String ignoredMessage, Object ignoredDetails) {
        if (this.notifier.paused) return;
        int current = this.notifier.epoch;
        int target = this.token;
        if (target == current) this.notifier.pendingJob = this.jobId;
    }

    @Override
    public final void success(Object result) {
        // Only a TRUE result leaves pendingJob untouched; false, null or any other value falls
        // through.
        if (!Intrinsics.areEqual(result, Boolean.TRUE)) {
            if (this.notifier.paused) return;
            int current = this.notifier.epoch;
            int target = this.token;
            if (target == current) this.notifier.pendingJob = this.jobId;
        }
    }
}
