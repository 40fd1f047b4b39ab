// Stand-in for the cashier app-store billing library (com.getkeepsafe.cashier, with its Google Play
// module), which no registry here serves. Only the members the app calls, under the names it calls
// them; the stand-in bills nothing: no purchase ever succeeds, and inventories hold no purchases.
package com.getkeepsafe.cashier;

public final class PurchaseError {
  /** The stand-in store cannot sell anything. */
  public static final int PURCHASE_UNAVAILABLE = 0;

  public final int code;
  public final int vendorCode;

  public PurchaseError(int code, int vendorCode) {
    this.code = code;
    this.vendorCode = vendorCode;
  }

  public String getMessage() { return "billing is not available"; }
}
