package com.calnevel.assxqx4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the ad icon's image on a worker thread, then shows it on the UI thread. A failure shows
 * no icon.
 */
final class IconLoader implements Runnable {
    final VpaidLayout layout;
    final String clickUrl;
    final VastIcon icon;

    IconLoader(VpaidLayout layout, VastIcon icon, String clickUrl) {
        this.layout = layout;
        this.icon = icon;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void run() {
        // Runs on a worker thread because the network read blocks. The stream is closed on every
        // path.
        try (InputStream in = new URL(icon.getResourceUrl()).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image == null) {
                // BitmapFactory returns null for a body that is not an image. Throwing sends that
                // case to the same log as a network failure.
                throw new IOException("Not an image: " + icon.getResourceUrl());
            }
            layout.post(new IconAdder(this, image));
        } catch (Exception e) {
            Logger.log("Icon could not be loaded", e);
        }
    }
}
