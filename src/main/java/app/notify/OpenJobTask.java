/*
 * Deferred action: invoke calls Session.showOfferNotification with the stored session, job id and
 * timestamp and the last flag set to true, then returns Unit.
 */
package app.notify;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OpenJobTask implements Function0 {
    public final Session owner;
    public final String jobId;
    public final long timestamp;

    public OpenJobTask(Session session, String jobId, long timestamp) {
        this.owner = session;
        this.jobId = jobId;
        this.timestamp = timestamp;
    }

    @Override
    public Object invoke() {
        Session.showOfferNotification(this.owner, this.jobId, this.timestamp, true);
        return Unit.INSTANCE;
    }
}
