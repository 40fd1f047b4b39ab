// Stand-in for the cashier app-store billing library (com.getkeepsafe.cashier, with its Google Play
// module), which no registry here serves. Only the members the app calls, under the names it calls
// them; the stand-in bills nothing: no purchase ever succeeds, and inventories hold no purchases.
package com.getkeepsafe.cashier;

import java.util.Collections;
import java.util.List;

public final class Inventory {
  private final List<Product> products;

  Inventory(List<Product> products) { this.products = products; }

  public List<Product> getProducts() { return products; }

  /** The stand-in store never holds a purchase. */
  public List<Purchase> getPurchases() { return Collections.emptyList(); }
}
