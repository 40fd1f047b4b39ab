/*
 * Mutable VPN login and password pair, both empty by default.
 */
package com.getkeepsafe.browser.account.network

import android.support.annotation.Keep

@Keep
data class VpnCredentials(
    var login: String = "",
    var password: String = ""
) {
    /**
     * True if either part is empty, not only when both are.
     */
    fun isEmpty(): Boolean = login.isEmpty() || password.isEmpty()
}
