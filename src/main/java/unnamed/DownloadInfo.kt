package unnamed

/**
 * Download Data
 *
 *
 *
 * @param url The url where the "file" is downloaded from
 *
 * @param userAgent The userAgent to be used on the request
 *
 * @param contentDisposition Content-disposition http header, if present
 *
 * @param mimeType Mime Type
 *
 * @param contentLength File size in bytes
 *
 * @param referrer The network address referring to the file
 */
data class DownloadInfo(
  val url: String,
  val userAgent: String,
  val contentDisposition: String,
  val mimeType: String,
  val contentLength: Long,
  val referrer: String
){
  /**
   * Same fields and order as the generated toString, but labelled "Download" rather than with the
   * class name.
   */
  override fun toString() : String {
    return "Download(" +
        "url=$url, " +
        "userAgent=$userAgent, " +
        "contentDisposition=$contentDisposition, " +
        "mimeType=$mimeType, " +
        "contentLength=$contentLength, " +
        "referrer=$referrer)"
  }
}
