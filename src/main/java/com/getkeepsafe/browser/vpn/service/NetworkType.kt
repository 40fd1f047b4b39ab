/*
 * Four network kinds: none, mobile, Wi-Fi, or any other type.
 */
package com.getkeepsafe.browser.vpn.service

enum class NetworkType {
    NONE, MOBILE, WIFI, OTHER
}
