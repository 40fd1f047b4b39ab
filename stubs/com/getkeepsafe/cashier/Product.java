// Stand-in for the cashier app-store billing library (com.getkeepsafe.cashier, with its Google Play
// module), which no registry here serves. Only the members the app calls, under the names it calls
// them; the stand-in bills nothing: no purchase ever succeeds, and inventories hold no purchases.
package com.getkeepsafe.cashier;

public final class Product {
  private final String vendorId;
  private final String sku;
  private final String currency;
  private final boolean isSubscription;
  private final long microsPrice;

  Product(String vendorId, String sku, String currency, boolean isSubscription, long microsPrice) {
    this.vendorId = vendorId;
    this.sku = sku;
    this.currency = currency;
    this.isSubscription = isSubscription;
    this.microsPrice = microsPrice;
  }

  public String vendorId() { return vendorId; }
  public String sku() { return sku; }
  public String currencyCode() { return currency; }
  public boolean isSubscription() { return isSubscription; }
  public long microsPrice() { return microsPrice; }
}
