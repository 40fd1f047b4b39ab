/*
 * Holds a signup reply, which has a nullable retention_experiment where the login reply has
 * acc_status.
 */
package com.getkeepsafe.browser.account.network

import android.support.annotation.Keep

@Keep
data class SignupResponse(
    val token: String,
    val tracking_id: String,
    val retention_experiment: Int?,
    val vpn_auth: Map<String, String>?,
    val args: Map<String, Any>?
)
