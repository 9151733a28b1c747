/*
 * Immutable value describing an install's status, download progress, error code and package name.
 * equals and hashCode cover all five fields, so equal states match in sets and maps.
 */
package unnamed;

public final class InstallState {
    public final int installStatus;
    public final long bytesDownloaded;
    public final long totalBytesToDownload;
    public final int installErrorCode;
    public final String packageName;

    public InstallState(int installStatus, long bytesDownloaded, long totalBytesToDownload, int installErrorCode, String packageName) {
        this.installStatus = installStatus;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.installErrorCode = installErrorCode;
        // A null packageName is rejected at construction, so equals and hashCode can call methods
        // on it without checks. If the helper returns, throw null raises NullPointerException.
        if (packageName == null) {
            DatabaseMapper.throwNullPointer("Null packageName");
            throw null;
        }
        this.packageName = packageName;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InstallState)) {
            return false;
        }
        InstallState installState = (InstallState) o;
        return this.installStatus == installState.installStatus
                && this.bytesDownloaded == installState.bytesDownloaded
                && this.totalBytesToDownload == installState.totalBytesToDownload
                && this.installErrorCode == installState.installErrorCode
                && this.packageName.equals(installState.packageName);
    }

    @Override
    public final int hashCode() {
        // Each step XORs in a field and multiplies by 1000003, and packageName's hash is XORed in
        // last with no multiply. Long fields are folded by XORing their high and low words:
        // 4,294,967,297 (2^32+1) folds to 0, because both words are 1.
        int i = (this.installStatus ^ 1000003) * 1000003;
        long j = this.bytesDownloaded;
        int i2 = (int) (j ^ (j >>> 32));
        long j2 = this.totalBytesToDownload;
        return this.packageName.hashCode() ^ ((((((i2 ^ i) * 1000003) ^ ((int) (j2 ^ (j2 >>> 32)))) * 1000003) ^ this.installErrorCode) * 1000003);
    }

    @Override
    public final String toString() {
        return "InstallState{installStatus=" + this.installStatus + ", bytesDownloaded=" + this.bytesDownloaded + ", totalBytesToDownload=" + this.totalBytesToDownload + ", installErrorCode=" + this.installErrorCode + ", packageName=" + this.packageName + "}";
    }
}
