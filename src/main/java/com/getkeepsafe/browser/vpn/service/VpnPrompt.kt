/*
 * Three named VPN prompt kinds: FYI, HTTP and snackbar.
 */
package com.getkeepsafe.browser.vpn.service

enum class VpnPrompt {
    FYI,

    HTTP,

    SNACKBAR
}
