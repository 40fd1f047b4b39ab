/*
 * Three plan tiers, marked @Keep so shrinking tools keep their names.
 */
package com.getkeepsafe.browser.account.util

import android.support.annotation.Keep

@Keep
enum class Plan {
    BASIC, PREMIUM, COMPLETE
}
