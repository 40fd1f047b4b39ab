/*
 * Exception carrying an HTTP-style status code and error message from an API call.
 */
package com.getkeepsafe.browser.common.network

data class ApiException(val statusCode: Int,
                        val errorMessage: String) : RuntimeException("code: $statusCode, message: $errorMessage")
