/*
 * Builds seven separate tables from ordinal to number, four keyed by PinMode and three by
 * LockState, each listing only some constants and leaving the rest at 0. Tables over the same enum
 * are not interchangeable: CREATE reads 1 in three PinMode tables but 2 in the one that also lists
 * ENTER, and CREATE_REPEAT reads 2 in one LockState table and 3 in another.
 */
package unnamed;

import com.getkeepsafe.browser.lock.service.LockState;
import com.getkeepsafe.browser.lock.service.PinMode;

public final class LockStateSwitchMaps {
  public static final int[] $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode =
      new int[PinMode.values().length];
  /**
   * These six are blank finals, so each must be assigned exactly once in the static block below;
   * dropping an assignment stops the class from compiling.
   */
  public static final int[] $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$;
  public static final int[] $SwitchMap$com$getkeepsafe$browser$lock$service$LockState;
  public static final int[] $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$$;
  public static final int[] $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$;
  public static final int[] $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$$;
  public static final int[] $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$$$;

  static {
    // The first PinMode table is allocated in its declaration, so it is the only one filled here
    // without first creating a new array.
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode[PinMode.CREATE.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$ = new int[PinMode.values().length];
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$[PinMode.CREATE.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState = new int[LockState.values().length];
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState[LockState.CREATE_ENTER.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState[LockState.CREATE_REPEAT.ordinal()] = 2;
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$$ = new int[PinMode.values().length];
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$$[PinMode.ENTER.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$$[PinMode.CREATE.ordinal()] = 2;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$ = new int[LockState.values().length];
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$[LockState.VERIFY_ERROR.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$[LockState.PIN_ERROR.ordinal()] = 2;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$$ = new int[LockState.values().length];
    // The widest table, numbering five LockState constants; ENTER appears only in this one.
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$$[LockState.ENTER.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$$[LockState.CREATE_ENTER.ordinal()] = 2;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$$[LockState.CREATE_REPEAT.ordinal()] = 3;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$$[LockState.PIN_ERROR.ordinal()] = 4;
    $SwitchMap$com$getkeepsafe$browser$lock$service$LockState$$[LockState.VERIFY_ERROR.ordinal()] = 5;
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$$$ = new int[PinMode.values().length];
    $SwitchMap$com$getkeepsafe$browser$lock$service$PinMode$$$[PinMode.CREATE.ordinal()] = 1;
  }
}
