/*
 * Holds a key, job id, kind, expiry time and alert flag, with equality and hashing over all five
 * fields. It also exposes a shared set of job status strings.
 */
package app.notify;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class CustomerAlertPayload {
    /**
     * Twelve status strings. Nothing in this class checks kind or any other field against them.
     */
    public static final Set knownJobStatuses = SetsKt.setOf(new String[]{"accepted", "price_offered", "pickup_arrived", "loaded", "destination_arrived", "photos_updated", "payment_due", "payment_submitted", "payment_reviewed", "payment_correction_requested", "completed", "cancelled"});
    public final boolean alert;
    public final long expiresAt;
    public final String jobId;
    public final String key;
    public final String kind;

    public CustomerAlertPayload(String key, String jobId, String kind, long expiresAt, boolean alert) {
        this.key = key;
        this.jobId = jobId;
        this.kind = kind;
        this.expiresAt = expiresAt;
        this.alert = alert;
    }

    /**
     * Equal only when all five fields match. The string fields are dereferenced directly, so a
     * null one on this object throws NullPointerException.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CustomerAlertPayload) {
                CustomerAlertPayload customerAlertPayload = (CustomerAlertPayload) obj;
                if (this.key.equals(customerAlertPayload.key) && this.jobId.equals(customerAlertPayload.jobId) && this.kind.equals(customerAlertPayload.kind) && this.expiresAt == customerAlertPayload.expiresAt && this.alert == customerAlertPayload.alert) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Chains key, jobId, kind, expiresAt and alert with a multiplier of 31, in the same order
     * equals compares them.
     */
    public final int hashCode() {
        int hashCode = this.key.hashCode() * 31;
        int h = (this.jobId.hashCode() + hashCode) * 31;
        int kindHash = (this.kind.hashCode() + h) * 31;
        int expiresHash = (Long.hashCode(this.expiresAt) + kindHash) * 31;
        return Boolean.hashCode(this.alert) + expiresHash;
    }

    public final String toString() {
        return "CustomerAlertPayload(key=" + this.key + ", jobId=" + this.jobId + ", kind=" + this.kind + ", expiresAt=" + this.expiresAt + ", alert=" + this.alert + ")";
    }
}
