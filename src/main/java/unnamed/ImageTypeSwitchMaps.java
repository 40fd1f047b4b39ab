/*
 * Maps the URL, BASE64 and SCREENSHOT constants of ImagesActivity.ImageType, by ordinal, to 1, 2
 * and 3; the array is sized from values(), so any other constant reads 0.
 */
package unnamed;

import com.getkeepsafe.browser.image.ImagesActivity;

public final class ImageTypeSwitchMaps {
  public static final int[] $SwitchMap$com$getkeepsafe$browser$image$ImagesActivity$ImageType =
      new int[ImagesActivity.ImageType.values().length];

  static {
    $SwitchMap$com$getkeepsafe$browser$image$ImagesActivity$ImageType[ImagesActivity.ImageType.URL.ordinal()] = 1;
    $SwitchMap$com$getkeepsafe$browser$image$ImagesActivity$ImageType[ImagesActivity.ImageType.BASE64.ordinal()] = 2;
    $SwitchMap$com$getkeepsafe$browser$image$ImagesActivity$ImageType[ImagesActivity.ImageType.SCREENSHOT.ordinal()] = 3;
  }
}
