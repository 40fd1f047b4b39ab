/*
 * Download progress states that the image downloader publishes to observers.
 */
package unnamed

sealed class DownloadState {
    /**
     * Counts of finished and total items within one batch of downloads.
     */
    class ProgressState(val done: Int, val total: Int) : DownloadState()
    object IdleState : DownloadState()
    object CompletedState : DownloadState()
}
