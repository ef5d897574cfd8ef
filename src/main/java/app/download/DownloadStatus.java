/*
 * Process-wide download state held in static volatile fields. updateState sets status and, under
 * the instance lock, stores the given error only when success is false, otherwise clearing it to
 * "". updateState never touches version.
 */
package app.download;

public final class DownloadStatus {
    public static volatile String error = "";
    public static volatile String status = "idle";
    public static volatile String version = "";

    public static final DownloadStatus INSTANCE = new DownloadStatus();

    public final synchronized void updateState(String error, String status, boolean success) {
        DownloadStatus.status = status;
        DownloadStatus.error = success ? "" : error;
    }
}
