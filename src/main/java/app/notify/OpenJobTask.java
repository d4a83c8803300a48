package app.notify;

import function.Supplier;
import core.UnitValue;

public final class OpenJobTask implements Supplier {
    public final Session owner;
    public final String jobId;
    public final long timestamp;

    public OpenJobTask(Session session, String jobId, long timestamp) {
        this.owner = session;
        this.jobId = jobId;
        this.timestamp = timestamp;
    }

    @Override
    public Object build() {
        // The final true argument is passed through unchanged on every run.
        Session.showOfferNotification(this.owner, this.jobId, this.timestamp, true);
        return UnitValue.INSTANCE;
    }
}
