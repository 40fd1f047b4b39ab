package com.getkeepsafe.core.jvm.manifests.account.v2.models

enum class LocalAccountState(val value: Long) {
  /** Initial state of the account. */
  INITIAL(0L),
  LOCAL(1L),

  /** The account has been verified. */
  VERIFIED(2L),

  /** The account has been locked. */
  LOCKED(3L),

  RELOGIN(4L);

  companion object {
    fun fromValue(value: Long): LocalAccountState {
      // Unrecognised stored values map to INITIAL rather than throwing.
      return values().firstOrNull { it.value == value } ?: INITIAL
    }
  }

}
