/*
 * Makes CashierPurchase parcelable: writeToParcel writes the product and then four strings, and
 * CREATOR reads them back in the same order to rebuild the object through the null-checking
 * constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableCashierPurchase extends CashierPurchase {

  ParcelableCashierPurchase(Product product, String orderId, String token, String receipt,
      String developerPayload) {
    super(product, orderId, token, receipt, developerPayload);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(getProduct(), flags);
    dest.writeString(getOrderId());
    dest.writeString(getToken());
    dest.writeString(getReceipt());
    dest.writeString(getDeveloperPayload());
  }

  public static final Parcelable.Creator<ParcelableCashierPurchase> CREATOR =
      new Parcelable.Creator<ParcelableCashierPurchase>() {
        // Java evaluates the arguments left to right, which keeps the reads in write order; a null
        // read for any value makes the superclass constructor throw NullPointerException.
        public ParcelableCashierPurchase createFromParcel(Parcel source) {
          return new ParcelableCashierPurchase(
              source.<Product>readParcelable(Product.class.getClassLoader()),
              source.readString(),
              source.readString(),
              source.readString(),
              source.readString());
        }

        public ParcelableCashierPurchase[] newArray(int size) {
          return new ParcelableCashierPurchase[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }
}
