/*
 * Maps each account status onto one of three plans, and counts an account as paid when that plan
 * is PREMIUM or COMPLETE.
 */
package unnamed

import com.getkeepsafe.browser.account.util.Plan
import com.getkeepsafe.core.jvm.manifests.account.v2.models.AccountStatus

fun AccountStatus.toPlan(): Plan = when (this) {
  AccountStatus.NO_ADS,
  AccountStatus.INVITATION,
  AccountStatus.SHARED_PREMIUM,
  AccountStatus.BASIC -> Plan.BASIC

  AccountStatus.FREE_PREMIUM,
  AccountStatus.PREMIUM_UNLIMITED,
  AccountStatus.PREMIUM -> Plan.PREMIUM

  AccountStatus.FREE_PRO,
  AccountStatus.PRO -> Plan.COMPLETE
}

/**
 * BASIC statuses, including SHARED_PREMIUM, count as unpaid here.
 */
fun AccountStatus.isPaidStatus(): Boolean = when(this.toPlan()) {
  Plan.PREMIUM,
  Plan.COMPLETE -> true

  else -> false
}
