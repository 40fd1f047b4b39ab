/*
 * Four stages of a VPN login: not started, in progress, completed, error.
 */
package com.getkeepsafe.browser.vpn.service

enum class VpnLoginState {
    NOT_STARTED, IN_PROGRESS, COMPLETED, ERROR
}
