/*
 * Three states a VPN subscription can be in, from none to valid.
 */
package com.getkeepsafe.browser.account.service

enum class VpnSubscriptionState {
    NO_SUBSCRIPTION,
    EXPIRED_SUBSCRIPTION,
    VALID_SUBSCRIPTION
}
