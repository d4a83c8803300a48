package model;

/**
 * One offer from the Dart side: its lower-cased key, when it expires and whether it alerts.
 */
public final class OfferData {
    public final String key;
    public final Long expiresAt;
    public final boolean alert;

    public OfferData(String key, Long expiresAt, boolean alert) {
        this.key = key;
        this.expiresAt = expiresAt;
        this.alert = alert;
    }
}
