// Stand-in for the cashier app-store billing library (com.getkeepsafe.cashier, with its Google Play
// module), which no registry here serves. Only the members the app calls, under the names it calls
// them; the stand-in bills nothing: no purchase ever succeeds, and inventories hold no purchases.
package com.getkeepsafe.cashier;

public final class ProductCatalog {
  private ProductCatalog() {}

  /** A product of the stand-in store; price text, name and description are not kept. */
  public static Product createProduct(String sku, String price, String currency, String name,
      String description, boolean isSubscription, long microsPrice) {
    return new Product(Cashier.VENDOR, sku, currency, isSubscription, microsPrice);
  }
}
