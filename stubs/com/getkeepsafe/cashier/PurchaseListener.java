// Stand-in for the cashier app-store billing library (com.getkeepsafe.cashier, with its Google Play
// module), which no registry here serves. Only the members the app calls, under the names it calls
// them; the stand-in bills nothing: no purchase ever succeeds, and inventories hold no purchases.
package com.getkeepsafe.cashier;

public interface PurchaseListener {
  void onPurchaseCompleted(Purchase purchase);
  void onPurchaseError(Product product, PurchaseError error);
}
