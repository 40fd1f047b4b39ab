/*
 * Four fixed timeout choices, from never through immediate to thirty minutes.
 */
package com.getkeepsafe.browser.tab.service

enum class PurpleTimeout {
    NEVER,
    IMMEDIATE,
    FIVE_MINUTES,
    THIRTY_MINUTES
}
