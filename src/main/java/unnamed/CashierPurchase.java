/*
 * Holds the five values of a purchase as an immutable record in which none may be null, and gives
 * it value semantics: the getters return the stored fields, and equality and hashing cover all
 * five. Equality accepts any Purchase and reads the other side through its getters, so a subclass
 * such as the parcelable one compares equal to another Purchase with the same values.
 */
package unnamed;

abstract class CashierPurchase extends Purchase {
  private final Product product;
  private final String orderId;
  private final String token;
  private final String receipt;
  private final String developerPayload;

  /**
   * Arguments are checked in declaration order, so with several nulls the exception names the
   * first one; a null orderId and a null token together report orderId.
   */
  CashierPurchase(Product product, String orderId, String token, String receipt,
      String developerPayload) {
    if (product == null) {
      throw new NullPointerException("Null product");
    }
    this.product = product;
    if (orderId == null) {
      throw new NullPointerException("Null orderId");
    }
    this.orderId = orderId;
    if (token == null) {
      throw new NullPointerException("Null token");
    }
    this.token = token;
    if (receipt == null) {
      throw new NullPointerException("Null receipt");
    }
    this.receipt = receipt;
    if (developerPayload == null) {
      throw new NullPointerException("Null developerPayload");
    }
    this.developerPayload = developerPayload;
  }

  @Override
  public Product getProduct() {
    return product;
  }

  @Override
  public String getOrderId() {
    return orderId;
  }

  @Override
  public String getToken() {
    return token;
  }

  @Override
  public String getReceipt() {
    return receipt;
  }

  @Override
  public String getDeveloperPayload() {
    return developerPayload;
  }

  @Override
  public String toString() {
    return "CashierPurchase{"
        + "product=" + product
        + ", orderId=" + orderId
        + ", token=" + token
        + ", receipt=" + receipt
        + ", developerPayload=" + developerPayload
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Purchase) {
      Purchase that = (Purchase) o;
      return (this.product.equals(that.getProduct()))
          && (this.orderId.equals(that.getOrderId()))
          && (this.token.equals(that.getToken()))
          && (this.receipt.equals(that.getReceipt()))
          && (this.developerPayload.equals(that.getDeveloperPayload()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each field in the order equals uses, multiplies by 1000003 and XORs in
   * that field's hash, wrapping on int overflow. With a product hash of 5, the first step gives
   * 1000003 ^ 5 = 1000006.
   */
  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= product.hashCode();
    h *= 1000003;
    h ^= orderId.hashCode();
    h *= 1000003;
    h ^= token.hashCode();
    h *= 1000003;
    h ^= receipt.hashCode();
    h *= 1000003;
    h ^= developerPayload.hashCode();
    return h;
  }
}
