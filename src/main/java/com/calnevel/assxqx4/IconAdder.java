/*
 * Runs on the layout's UI thread, posted there by IconLoader once the image is decoded. It wraps
 * the bitmap in an ImageView, gives it a click listener, and adds it to the loader's layout at
 * wrap-content size.
 */
package com.calnevel.assxqx4;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Adds the loaded icon to the layout; a tap on it goes to IconClickListener.
 */
final class IconAdder implements Runnable {
    final IconLoader loader;
    final Bitmap image;

    IconAdder(IconLoader loader, Bitmap image) {
        this.loader = loader;
        this.image = image;
    }

    @Override
    public final void run() {
        ImageView iconView = new ImageView(loader.layout.context);
        iconView.setImageBitmap(image);
        // The listener gets this adder, through whose loader it can reach the layout, the icon and
        // the click URL.
        iconView.setOnClickListener(new IconClickListener(this));
        loader.layout.addView(iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
