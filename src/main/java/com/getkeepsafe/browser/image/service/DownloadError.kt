/*
 * Throwable that carries the name of the file whose download failed.
 */
package com.getkeepsafe.browser.image.service

class DownloadError(val fileName: String) : Throwable()
