package unnamed

/**
 * Abstract handler for download requests
 */
interface DownloadHandler {
  /**
   * A null info is allowed; DownloadManagerHandler then does nothing.
   */
  fun onDownloadRequested(info: DownloadInfo?)
}
