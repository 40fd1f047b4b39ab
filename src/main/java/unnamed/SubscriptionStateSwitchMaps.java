/*
 * Builds two tables from ordinal to number. The VpnSubscriptionState table lists only
 * EXPIRED_SUBSCRIPTION, as 1. The PurchaseVerificationState table numbers VALID, INVALID,
 * MALFORMED and NEEDS_VERIFICATION as 1 to 4. Both are sized from values(), so unlisted constants
 * read 0.
 */
package unnamed;

import com.getkeepsafe.browser.account.service.VpnSubscriptionState;
import com.getkeepsafe.browser.billing.service.PurchaseVerificationState;

public final class SubscriptionStateSwitchMaps {
  public static final int[] $SwitchMap$com$getkeepsafe$browser$account$service$VpnSubscriptionState =
      new int[VpnSubscriptionState.values().length];
  /**
   * Blank final, so it must be assigned once in the static block, where it is allocated before its
   * entries are set.
   */
  public static final int[] $SwitchMap$com$getkeepsafe$browser$billing$service$PurchaseVerificationState;

  static {
    $SwitchMap$com$getkeepsafe$browser$account$service$VpnSubscriptionState[VpnSubscriptionState.EXPIRED_SUBSCRIPTION.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$billing$service$PurchaseVerificationState =
        new int[PurchaseVerificationState.values().length];
    $SwitchMap$com$getkeepsafe$browser$billing$service$PurchaseVerificationState[PurchaseVerificationState.VALID.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$billing$service$PurchaseVerificationState[PurchaseVerificationState.INVALID.ordinal()] = 2;
    $SwitchMap$com$getkeepsafe$browser$billing$service$PurchaseVerificationState[PurchaseVerificationState.MALFORMED.ordinal()] = 3;
    $SwitchMap$com$getkeepsafe$browser$billing$service$PurchaseVerificationState[PurchaseVerificationState.NEEDS_VERIFICATION.ordinal()] = 4;
  }
}
