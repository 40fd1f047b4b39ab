/*
 * Builds two tables by ordinal: VpnPrompt maps only FYI to 1, and the imported State enum maps
 * only VPN_CONNECTED to 1. Every other constant in either enum reads 0.
 */
package unnamed;

import com.getkeepsafe.browser.vpn.service.VpnPrompt;
import com.drariro.sdk.DrariRoState;

public final class VpnPromptStateSwitchMaps {
  public static final int[] $SwitchMap$com$getkeepsafe$browser$vpn$service$VpnPrompt =
      new int[VpnPrompt.values().length];
  public static final int[] $SwitchMap$com$drariro$sdk$DrariRoState$State;

  static {
    $SwitchMap$com$getkeepsafe$browser$vpn$service$VpnPrompt[VpnPrompt.FYI.ordinal()] = 1;
    $SwitchMap$com$drariro$sdk$DrariRoState$State = new int[DrariRoState.State.values().length];
    $SwitchMap$com$drariro$sdk$DrariRoState$State[DrariRoState.State.VPN_CONNECTED.ordinal()] = 1;
  }
}
