/*
 * Immutable description of one download: URL, version, sha256 string, target directory and file
 * name, size and fromVersion. cacheKey joins version and sha256 into a single string. equals
 * compares all seven fields, and hashCode folds them in the same order with multiplier 31 through
 * HashUtil.
 */
package app.download;

import app.hashing.HashUtil;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadSpec {
    public final String url;
    public final String version;
    public final String sha256;
    public final String dir;
    public final String fileName;
    public final long size;
    public final String fromVersion;

    public DownloadSpec(String url, String version, String sha256,
                        String dir, String fileName, long size, String fromVersion) {
        this.url = url;
        this.version = version;
        this.sha256 = sha256;
        this.dir = dir;
        this.fileName = fileName;
        this.size = size;
        this.fromVersion = fromVersion;
    }

    /**
     * String concatenation with the '#' separator; for example, version "2.1" and sha256 "ab12"
     * give "2.1#ab12", and a null field appears as "null".
     */
    public final String cacheKey() {
        return this.version + '#' + this.sha256;
    }

    public String toString() {
        return "Spec(url=" + this.url + ", version=" + this.version +
                ", sha256=" + this.sha256 + ", dir=" + this.dir +
                ", fileName=" + this.fileName + ", size=" + this.size +
                ", fromVersion=" + this.fromVersion + ')';
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DownloadSpec)) {
            return false;
        } else {
            DownloadSpec spec = (DownloadSpec)other;
            if (!Intrinsics.areEqual(this.url, spec.url)) {
                return false;
            } else if (!Intrinsics.areEqual(this.version, spec.version)) {
                return false;
            } else if (!this.sha256.equals(spec.sha256)) {
                return false;
            } else if (!Intrinsics.areEqual(this.dir, spec.dir)) {
                return false;
            } else if (!Intrinsics.areEqual(this.fileName, spec.fileName)) {
                return false;
            } else if (this.size != spec.size) {
                return false;
            } else {
                return this.fromVersion.equals(spec.fromVersion);
            }
        }
    }

    public int hashCode() {
        // url and fromVersion have hashCode called on them directly, so both must be non-null for
        // hashing to succeed.
        int hash = this.url.hashCode() * 31;
        hash = HashUtil.combineString(this.version, hash, 31);
        hash = HashUtil.combineString(this.sha256, hash, 31);
        hash = HashUtil.combineString(this.dir, hash, 31);
        hash = HashUtil.combineString(this.fileName, hash, 31);
        int sizeHash = HashUtil.combineLong(this.size, hash, 31);
        return this.fromVersion.hashCode() + sizeHash;
    }
}
