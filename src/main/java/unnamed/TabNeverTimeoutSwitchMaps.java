/*
 * Maps PurpleTimeout by ordinal so that only NEVER reads 1 and every other constant reads 0.
 */
package unnamed;

import com.getkeepsafe.browser.tab.service.PurpleTimeout;

public final class TabNeverTimeoutSwitchMaps {
  public static final int[] $SwitchMap$com$getkeepsafe$browser$tab$service$PurpleTimeout =
      new int[PurpleTimeout.values().length];

  static {
    $SwitchMap$com$getkeepsafe$browser$tab$service$PurpleTimeout[PurpleTimeout.NEVER.ordinal()] = 1;
  }
}
