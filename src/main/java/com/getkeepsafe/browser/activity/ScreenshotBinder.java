/*
 * Puts a loaded bitmap into the item view's image and animates its alpha to 1, fading in the image
 * that TabsActivity.loadScreenshot first made transparent.
 */
package com.getkeepsafe.browser.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import unnamed.AppResources;
import unnamed.ValueConsumer;

final class ScreenshotBinder<T> implements ValueConsumer<Bitmap> {
    final View view;

    @Override
    public final void accept(Bitmap it) {
        ((ImageView) view.findViewById(AppResources.id.image)).setImageBitmap(it);
        ((ImageView) view.findViewById(AppResources.id.image)).animate().alpha(1.0f);
    }

    ScreenshotBinder(View view) {
        this.view = view;
    }
}
