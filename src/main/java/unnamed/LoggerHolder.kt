/*
 * Holds one optional process-wide logger. It is null by default and can be assigned only inside
 * this object, so readers must handle null.
 */
package unnamed

object LoggerHolder {
    interface Logger {
        fun logMessage(tag: String, message: String)
        fun logError(throwable: Throwable, tag: String, message: String)
    }

    var logger: Logger? = null
        private set
}
