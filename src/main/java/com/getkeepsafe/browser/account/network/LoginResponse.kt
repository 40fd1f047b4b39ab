/*
 * Holds a login reply: a token, tracking ID, integer account status and two optional maps.
 */
package com.getkeepsafe.browser.account.network

import android.support.annotation.Keep

@Keep
data class LoginResponse(
    val token: String,
    val tracking_id: String,
    val acc_status: Int,
    val vpn_auth: Map<String, String>?,
    val args: Map<String, Any>?
)
