/*
 * Converts sign-in progress states to and from integer codes.
 */
package com.getkeepsafe.core.jvm.manifests.account.v2.models

enum class SignInState(val code: Int) {
  /** Initial state of the account */
  INITIAL(0),

  PENDING_LOGIN(1),

  COMPLETE(4);

  companion object {
    fun fromValue(code: Int): SignInState {
      // Codes with no entry, such as 2, read as INITIAL.
      return values().firstOrNull { it.code == code } ?: INITIAL
    }
  }
}
