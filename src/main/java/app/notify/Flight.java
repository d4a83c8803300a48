/*
 * Bundles an update release, a Wi-Fi-only flag and a result list, with equality and hashing over
 * all three. Because results is mutable and included in hashCode, changing it changes the hash of
 * a stored Flight.
 */
package app.notify;

import java.util.ArrayList;

public final class Flight {
    public final AppUpdateRelease release;
    public final ArrayList results;
    public final boolean wifiOnly;

    public Flight(AppUpdateRelease release, boolean wifiOnly, ArrayList results) {
        this.release = release;
        this.wifiOnly = wifiOnly;
        this.results = results;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Flight) {
                Flight flight = (Flight) obj;
                // List equality, so the same results in a different order are not equal.
                if (this.release.equals(flight.release) && this.wifiOnly == flight.wifiOnly && this.results.equals(flight.results)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Equals chaining release, wifiOnly and results with multiplier 31, in the same order equals
     * compares them.
     */
    public final int hashCode() {
        return this.results.hashCode() + ((Boolean.hashCode(this.wifiOnly) + (this.release.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Flight(release=" + this.release + ", wifiOnly=" + this.wifiOnly + ", results=" + this.results + ")";
    }
}
