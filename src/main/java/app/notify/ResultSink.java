package app.notify;

import bridge.ResultHandler;
import lang.Equality;

// Marks open offers as pending again when the platform call did not succeed.
public final class ResultSink implements ResultHandler {
    public final Session session;
    public final int token;

    public ResultSink(Session session, int token) {
        this.session = session;
        this.token = token;
    }

    @Override
    public void onCancel() {
        Session session = this.session;
        if (!session.paused) {
            int pendingRequestId = session.pendingRequestId;
            if (this.token == pendingRequestId) session.openOffersPending = true;
        }
    }

    @Override
    public void onError(String code, String message, Object details) {
        // Throws if code is null.
        code.getClass();
        Session session = this.session;
        if (!session.paused) {
            int pendingRequestId = session.pendingRequestId;
            if (this.token == pendingRequestId) session.openOffersPending = true;
        }
    }

    @Override
    public void onSuccess(Object value) {
        // Any result other than Boolean.TRUE, including null, is treated as a failure.
        if (!Equality.equal(value, Boolean.TRUE)) {
            Session session = this.session;
            if (!session.paused) {
                int pendingRequestId = session.pendingRequestId;
                if (this.token == pendingRequestId) session.openOffersPending = true;
            }
        }
    }
}
