/*
 * Holds a product's vendor id, SKU, display price, currency, name, description, subscription flag
 * and price in micros as an immutable record with value semantics. The six strings must be
 * non-null. Equality compares all eight values against any Product through its getters, and
 * hashCode mixes the same eight in the same order.
 */
package unnamed;

abstract class ProductInfo extends Product {
  private final String vendorId;
  private final String sku;
  private final String price;
  private final String currency;
  private final String name;
  private final String description;
  private final boolean isSubscription;
  private final long microsPrice;

  /**
   * Only the six strings are null-checked, in declaration order; the boolean and long are stored
   * as given, so microsPrice may be zero or negative.
   */
  ProductInfo(String vendorId, String sku, String price, String currency, String name,
      String description, boolean isSubscription, long microsPrice) {
    if (vendorId == null) {
      throw new NullPointerException("Null vendorId");
    }
    this.vendorId = vendorId;
    if (sku == null) {
      throw new NullPointerException("Null sku");
    }
    this.sku = sku;
    if (price == null) {
      throw new NullPointerException("Null price");
    }
    this.price = price;
    if (currency == null) {
      throw new NullPointerException("Null currency");
    }
    this.currency = currency;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    this.isSubscription = isSubscription;
    this.microsPrice = microsPrice;
  }

  @Override
  public String getVendorId() {
    return vendorId;
  }

  @Override
  public String getSku() {
    return sku;
  }

  @Override
  public String getPrice() {
    return price;
  }

  @Override
  public String getCurrency() {
    return currency;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean isSubscription() {
    return isSubscription;
  }

  @Override
  public long getMicrosPrice() {
    return microsPrice;
  }

  /**
   * Prints the label Product rather than the class name.
   */
  @Override
  public String toString() {
    return "Product{"
        + "vendorId=" + vendorId
        + ", sku=" + sku
        + ", price=" + price
        + ", currency=" + currency
        + ", name=" + name
        + ", description=" + description
        + ", isSubscription=" + isSubscription
        + ", microsPrice=" + microsPrice
        + "}";
  }

  /**
   * A Product of another subclass with equal values compares equal here.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Product) {
      Product that = (Product) o;
      return (this.vendorId.equals(that.getVendorId()))
          && (this.sku.equals(that.getSku()))
          && (this.price.equals(that.getPrice()))
          && (this.currency.equals(that.getCurrency()))
          && (this.name.equals(that.getName()))
          && (this.description.equals(that.getDescription()))
          && (this.isSubscription == that.isSubscription())
          && (this.microsPrice == that.getMicrosPrice());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= vendorId.hashCode();
    h *= 1000003;
    h ^= sku.hashCode();
    h *= 1000003;
    h ^= price.hashCode();
    h *= 1000003;
    h ^= currency.hashCode();
    h *= 1000003;
    h ^= name.hashCode();
    h *= 1000003;
    h ^= description.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    h ^= isSubscription ? 1231 : 1237;
    h *= 1000003;
    // Folds the long into 32 bits by XORing its high half into it, and the compound assignment
    // then keeps the low 32 bits. For 2^32 + 5, the high half is 1, the XOR gives 2^32 + 4, and 4
    // is mixed in.
    h ^= (microsPrice >>> 32) ^ microsPrice;
    return h;
  }
}
