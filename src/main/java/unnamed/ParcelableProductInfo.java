/*
 * Makes ProductInfo parcelable: writeToParcel writes six strings, the subscription flag as an int
 * and the micro price as a long. CREATOR rebuilds the object by reading the same eight values in
 * the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableProductInfo extends ProductInfo {

  ParcelableProductInfo(String vendorId, String sku, String price, String currency, String name,
      String description, boolean isSubscription, long microsPrice) {
    super(vendorId, sku, price, currency, name, description, isSubscription, microsPrice);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getVendorId());
    dest.writeString(getSku());
    dest.writeString(getPrice());
    dest.writeString(getCurrency());
    dest.writeString(getName());
    dest.writeString(getDescription());
    // The flag goes out as 1 or 0; on reading, only 1 becomes true, so any other int reads as
    // false.
    dest.writeInt(isSubscription() ? 1 : 0);
    dest.writeLong(getMicrosPrice());
  }

  public static final Parcelable.Creator<ParcelableProductInfo> CREATOR =
      new Parcelable.Creator<ParcelableProductInfo>() {
        // Arguments are evaluated left to right, so change the order of these reads only together
        // with the writes above.
        public ParcelableProductInfo createFromParcel(Parcel source) {
          return new ParcelableProductInfo(
              source.readString(),
              source.readString(),
              source.readString(),
              source.readString(),
              source.readString(),
              source.readString(),
              source.readInt() == 1,
              source.readLong());
        }

        public ParcelableProductInfo[] newArray(int size) {
          return new ParcelableProductInfo[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }
}
