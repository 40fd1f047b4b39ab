// Stand-in for the cashier app-store billing library (com.getkeepsafe.cashier, with its Google Play
// module), which no registry here serves. Only the members the app calls, under the names it calls
// them; the stand-in bills nothing: no purchase ever succeeds, and inventories hold no purchases.
package com.getkeepsafe.cashier;

public final class GooglePurchase implements Purchase {
  private final Product product;
  private final String orderId;
  private final String receipt;

  public GooglePurchase(Product product, String orderId, String receipt) {
    this.product = product;
    this.orderId = orderId;
    this.receipt = receipt;
  }

  @Override public Product product() { return product; }
  @Override public String orderId() { return orderId; }
  @Override public String receipt() { return receipt; }
}
