/*
 * Enumerates six states of a PIN flow, from creation to success.
 */
package com.getkeepsafe.browser.lock.service

enum class LockState {
    CREATE_ENTER, CREATE_REPEAT, ENTER, PIN_ERROR, VERIFY_ERROR, SUCCESS
}
