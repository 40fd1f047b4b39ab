// Stand-in for the cashier app-store billing library (com.getkeepsafe.cashier, with its Google Play
// module), which no registry here serves. Only the members the app calls, under the names it calls
// them; the stand-in bills nothing: no purchase ever succeeds, and inventories hold no purchases.
package com.getkeepsafe.cashier;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Cashier {
  public static final String VENDOR = "stand-in";

  private final List<Product> products;
  private final Handler main = new Handler(Looper.getMainLooper());

  /** A store that lists these products and sells none of them. */
  public Cashier(Product... products) { this.products = Arrays.asList(products); }

  public String vendor() { return VENDOR; }

  /** Answers, on the main thread like a store service, with the listed products among the SKUs. */
  public void queryInventory(List<String> productSkus, List<String> subscriptionSkus, InventoryListener listener) {
    List<Product> found = new ArrayList<>();
    for (Product product : products) {
      if (productSkus.contains(product.sku()) || subscriptionSkus.contains(product.sku())) found.add(product);
    }
    main.post(() -> listener.onSuccess(new Inventory(found)));
  }

  public void queryInventory(InventoryListener listener) {
    main.post(() -> listener.onSuccess(new Inventory(products)));
  }

  public void launchPurchaseFlow(Activity activity, Product product, String developerPayload, PurchaseListener listener) {
    listener.onPurchaseError(product, new PurchaseError(PurchaseError.PURCHASE_UNAVAILABLE, 0));
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
