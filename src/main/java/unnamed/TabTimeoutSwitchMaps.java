/*
 * Maps PurpleTimeout by ordinal: IMMEDIATE, FIVE_MINUTES and THIRTY_MINUTES read 1, 2 and 3, and
 * any other constant, NEVER among them, reads 0.
 */
package unnamed;

import com.getkeepsafe.browser.tab.service.PurpleTimeout;

public final class TabTimeoutSwitchMaps {
  public static final int[] $SwitchMap$com$getkeepsafe$browser$tab$service$PurpleTimeout =
      new int[PurpleTimeout.values().length];

  static {
    $SwitchMap$com$getkeepsafe$browser$tab$service$PurpleTimeout[PurpleTimeout.IMMEDIATE.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$tab$service$PurpleTimeout[PurpleTimeout.FIVE_MINUTES.ordinal()] = 2;
    $SwitchMap$com$getkeepsafe$browser$tab$service$PurpleTimeout[PurpleTimeout.THIRTY_MINUTES.ordinal()] = 3;
  }
}
