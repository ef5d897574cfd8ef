/*
 * Enum listing four phases, NONE, WAITING, RUNNING and FINISHED, with no behaviour.
 */
package app.download;

public enum DownloadPhase {
    NONE,
    WAITING,
    RUNNING,
    FINISHED;

    DownloadPhase() {}
}
