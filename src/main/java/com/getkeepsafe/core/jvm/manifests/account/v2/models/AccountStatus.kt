/*
 * Converts account tiers to and from integer codes and marks which tiers count as paid.
 */
package com.getkeepsafe.core.jvm.manifests.account.v2.models

enum class AccountStatus(val value: Int) {
  BASIC(0),
  INVITATION(2),
  PREMIUM(3),
  PREMIUM_UNLIMITED(4),
  FREE_PREMIUM(5),
  NO_ADS(6),
  PRO(7),
  FREE_PRO(8),
  SHARED_PREMIUM(9);

  fun isPaid(): Boolean {
    return when (this) {
      // Free, shared and invitation tiers are not counted as paid.
      AccountStatus.PREMIUM, AccountStatus.PREMIUM_UNLIMITED, AccountStatus.PRO, AccountStatus.NO_ADS -> true
      else -> false
    }
  }

  companion object {
    fun fromValue(value: Int): AccountStatus {
      // Codes with no entry, such as 1, fall back to BASIC.
      return values().firstOrNull { it.value == value } ?: BASIC
    }
  }
}
