/*
 * Result handler for a Session platform call; each failing path sets openOffersPending only while
 * the session is not paused and its pendingRequestId still equals this token.
 */
package app.notify;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

// Marks open offers as pending again when the platform call did not succeed.
public final class ResultSink implements MethodChannel.Result {
    public final Session session;
    public final int token;

    public ResultSink(Session session, int token) {
        this.session = session;
        this.token = token;
    }

    @Override
    public void notImplemented() {
        Session session = this.session;
        // The token check ignores replies to older requests, so a late reply cannot change the
        // flag for a newer one.
        if (!session.paused) {
            int pendingRequestId = session.pendingRequestId;
            if (this.token == pendingRequestId) session.openOffersPending = true;
        }
    }

    @Override
    public void error(String code, String message, Object details) {
        // A null code throws NullPointerException here before any state changes.
        code.getClass();
        Session session = this.session;
        if (!session.paused) {
            int pendingRequestId = session.pendingRequestId;
            if (this.token == pendingRequestId) session.openOffersPending = true;
        }
    }

    @Override
    public void success(Object value) {
        // Only Boolean.TRUE counts as success; false, null or any other value is handled like a
        // failure.
        if (!Intrinsics.areEqual(value, Boolean.TRUE)) {
            Session session = this.session;
            if (!session.paused) {
                int pendingRequestId = session.pendingRequestId;
                if (this.token == pendingRequestId) session.openOffersPending = true;
            }
        }
    }
}
