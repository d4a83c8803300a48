/*
 * Holds one update release as ten final fields: package, version name and code, minimum SDK, ABI
 * set, URL, SHA-256 string, byte size, certificate digest and publish time. apkFileName derives a
 * file name from the version code and hash. toMap turns the fields into a map keyed by field name,
 * with the ABIs as a sorted list so the output does not depend on set iteration order. equals and
 * hashCode both cover every field in the same order, so equal objects always hash alike.
 */
package app.notify;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class AppUpdateRelease {
    public final String packageId;
    public final String versionName;
    public final long versionCode;
    public final int minSdk;
    public final Set abis;
    public final String url;
    public final String sha256;
    public final long bytes;
    public final String certificateSha256;
    public final long publishedAt;

    public AppUpdateRelease(String packageId, String versionName, long versionCode, int minSdk, Set abis, String url, String sha256, long bytes, String certificateSha256, long publishedAt) {
        this.packageId = packageId;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSdk = minSdk;
        this.abis = abis;
        this.url = url;
        this.sha256 = sha256;
        this.bytes = bytes;
        this.certificateSha256 = certificateSha256;
        this.publishedAt = publishedAt;
    }

    /**
     * The name depends only on versionCode and sha256: versionCode 42 with sha256 "ab" gives
     * "update-42-ab.apk", so releases that differ in either field get distinct names.
     */
    public final String apkFileName() {
        return "update-" + this.versionCode + "-" + this.sha256 + ".apk";
    }

    /**
     * Numbers are boxed as Long or Integer under keys that match the field names; abis is the only
     * field whose shape changes, from a set to a list.
     */
    public final Map toMap() {
        Pair pair = new Pair("packageId", this.packageId);
        Pair pair2 = new Pair("versionName", this.versionName);
        Long valueOf = Long.valueOf(this.versionCode);
        Pair pair3 = new Pair("versionCode", valueOf);
        Integer valueOf2 = Integer.valueOf(this.minSdk);
        Pair pair4 = new Pair("minSdk", valueOf2);
        Set set = this.abis;
        List sortedAbis;
        // Sets of zero or one element are copied as they are, since there is nothing to order.
        // Larger sets are copied into a Comparable array and sorted by natural order, so every
        // element must be Comparable and mutually comparable or the copy or sort throws.
        if (set.size() <= 1) {
            sortedAbis = CollectionsKt.toList(set);
        } else {
            Comparable[] comparables = (Comparable[]) set.toArray(new Comparable[0]);
            if (comparables.length > 1) {
                Arrays.sort(comparables);
            }
            // Arrays.asList wraps the sorted array as a fixed-size list rather than copying it.
            sortedAbis = Arrays.asList(comparables);
        }
        return MapsKt.mapOf(new Pair[]{pair, pair2, pair3, pair4, new Pair("abis", sortedAbis), new Pair("url", this.url), new Pair("sha256", this.sha256), new Pair("bytes", Long.valueOf(this.bytes)), new Pair("certificateSha256", this.certificateSha256), new Pair("publishedAt", Long.valueOf(this.publishedAt))});
    }

    /**
     * Compares all ten fields; abis uses set equality, so element order is irrelevant. String
     * fields are dereferenced directly, so a null string field on this object throws
     * NullPointerException.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AppUpdateRelease) {
                AppUpdateRelease appUpdateRelease = (AppUpdateRelease) obj;
                if (this.packageId.equals(appUpdateRelease.packageId) && this.versionName.equals(appUpdateRelease.versionName) && this.versionCode == appUpdateRelease.versionCode && this.minSdk == appUpdateRelease.minSdk && this.abis.equals(appUpdateRelease.abis) && this.url.equals(appUpdateRelease.url) && this.sha256.equals(appUpdateRelease.sha256) && this.bytes == appUpdateRelease.bytes && this.certificateSha256.equals(appUpdateRelease.certificateSha256) && this.publishedAt == appUpdateRelease.publishedAt) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the fields in the same order as equals, multiplying the running value by 31 before
     * each next field; int overflow simply wraps.
     */
    public final int hashCode() {
        int result = this.packageId.hashCode() * 31;
        result = (this.versionName.hashCode() + result) * 31;
        result = (Long.hashCode(this.versionCode) + result) * 31;
        result = (Integer.hashCode(this.minSdk) + result) * 31;
        result = (this.abis.hashCode() + result) * 31;
        result = (this.url.hashCode() + result) * 31;
        result = (this.sha256.hashCode() + result) * 31;
        result = (Long.hashCode(this.bytes) + result) * 31;
        result = (this.certificateSha256.hashCode() + result) * 31;
        return Long.hashCode(this.publishedAt) + result;
    }

    /**
     * Prints abis in the set's own iteration order, unlike toMap, which sorts them.
     */
    public final String toString() {
        Set set = this.abis;
        return "AppUpdateRelease(packageId=" + this.packageId + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode + ", minSdk=" + this.minSdk + ", abis=" + set + ", url=" + this.url + ", sha256=" + this.sha256 + ", bytes=" + this.bytes + ", certificateSha256=" + this.certificateSha256 + ", publishedAt=" + this.publishedAt + ")";
    }
}
