/*
 * Mutable user account details whose fields all have defaults (BASIC status, no trial, zero
 * counters), so an instance can be built with no arguments.
 */
package com.getkeepsafe.browser.account.network

import android.support.annotation.Keep
import com.getkeepsafe.core.jvm.manifests.account.v2.models.AccountStatus

@Keep
data class UserDetails(
    var trackingId: String = "",
    var primaryEmail: String = "",
    var rawAccountStatus: AccountStatus = AccountStatus.BASIC,
    var hasTrial: Boolean = false,
    var complementaryExpirationTime: Long = 0,
    var trialDaysLeft: Int = 0
)
