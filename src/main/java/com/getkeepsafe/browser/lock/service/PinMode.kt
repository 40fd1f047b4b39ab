/*
 * Two PIN screen modes; OnboardingActivity passes CREATE when launching PinActivity.
 */
package com.getkeepsafe.browser.lock.service

enum class PinMode {
    CREATE, ENTER
}
