/*
 * Builds a public table from each constant of the imported State enum, by ordinal, to a case
 * number. The seven listed constants get 1 to 7 in the order of the static block, and any constant
 * not listed reads 0 because a new int array starts zeroed.
 */
package unnamed;

import com.drariro.sdk.DrariRoState;

public final class DrariRoStateSwitchMaps {
  public static final int[] $SwitchMap$com$drariro$sdk$DrariRoState$State =
      new int[DrariRoState.State.values().length];

  static {
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_PREPARE_SUCCESS.ordinal()] = 1;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_PREPARE_CANCELLED.ordinal()] = 2;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_CONNECTED.ordinal()] = 3;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_ERROR.ordinal()] = 4;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.NO_INTERNET.ordinal()] = 5;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.HOTSPOT.ordinal()] = 6;
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_CONNECTING.ordinal()] = 7;
  }
}
