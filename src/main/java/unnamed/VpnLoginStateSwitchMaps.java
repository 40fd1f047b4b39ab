package unnamed;

import com.getkeepsafe.browser.vpn.service.VpnLoginState;
import com.drariro.sdk.DrariRoState;

/**
 * VpnLoginState maps COMPLETED and ERROR; DrariRoState.State maps five states. Any other constant
 * reads 0.
 */
public final class VpnLoginStateSwitchMaps {
  public static final int[] $SwitchMap$com$getkeepsafe$browser$vpn$service$VpnLoginState =
      new int[VpnLoginState.values().length];
  public static final int[] $SwitchMap$com$drariro$sdk$DrariRoState$State;

  static {
    $SwitchMap$com$getkeepsafe$browser$vpn$service$VpnLoginState[VpnLoginState.COMPLETED.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$vpn$service$VpnLoginState[VpnLoginState.ERROR.ordinal()] = 2;
    // The numbering differs from DrariRoStateSwitchMaps: VPN_CONNECTED is 1 here and 3 there. The
    // two tables are not interchangeable.
    $SwitchMap$com$drariro$sdk$DrariRoState$State = new int[DrariRoState.State.values().length];
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_CONNECTED.ordinal()] = 1;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_PREPARE_CANCELLED.ordinal()] = 2;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_ERROR.ordinal()] = 3;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.NO_INTERNET.ordinal()] = 4;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.HOTSPOT.ordinal()] = 5;
  }
}
