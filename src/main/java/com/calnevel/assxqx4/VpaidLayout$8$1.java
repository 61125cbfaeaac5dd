package com.calnevel.assxqx4;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Adds the loaded icon to the layout; a tap on it goes to VpaidLayout$8$1$1.
 */
final class VpaidLayout$8$1 implements Runnable {
    final VpaidLayout$8 owner;
    final Bitmap image;

    VpaidLayout$8$1(VpaidLayout$8 owner, Bitmap image) {
        this.owner = owner;
        this.image = image;
    }

    @Override
    public final void run() {
        ImageView iconView = new ImageView(owner.layout.context);
        iconView.setImageBitmap(image);
        iconView.setOnClickListener(new VpaidLayout$8$1$1(this));
        owner.layout.addView(iconView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
