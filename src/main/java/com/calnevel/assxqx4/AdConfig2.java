package com.calnevel.assxqx4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * Ad settings shared by the badge, its info dialog and the video layout. Sizes are fixed dp values
 * in pixels of the display that made the instance; the ad server's settings replace the rest.
 */
final class AdConfig2 {
    private static final int DEFAULT_CLICK_REFRESH_TIME = 30;
    /**
     * One instance per process. The first context fixes the density, and later contexts are
     * ignored.
     */
    private static AdConfig2 instance;
    private final float density;
    private Bitmap iconBitmap;
    private String infoHtml;
    private int clickRefreshTime = DEFAULT_CLICK_REFRESH_TIME;

    private AdConfig2(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // The icon ships as a Java resource beside this class, so the library needs no R.
        try (InputStream in = AdConfig2.class.getResourceAsStream("adchoice_icon.png")) {
            // BitmapFactory returns null for data it cannot decode, so callers check hasIconBitmap
            // before using the icon.
            iconBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.log("Ad choices icon could not be read", e);
        }
    }

    /**
     * The badge passes null settings, which keeps what the library's caller set from the ad server.
     */
    static synchronized AdConfig2 getInstance(Context context, JSONObject settings) {
        if (instance == null) {
            instance = new AdConfig2(context);
        }
        if (settings != null) {
            // Each non-null settings object replaces both values. A missing key resets infoHtml to
            // null and the refresh time to 30.
            instance.infoHtml = settings.optString("infoHtml", null);
            instance.clickRefreshTime = settings.optInt("clickRefreshTime", DEFAULT_CLICK_REFRESH_TIME);
        }
        return instance;
    }

    private int toPixels(int dp) {
        // Rounds to the nearest pixel: 2 dp at density 2.75 is 5.5, plus 0.5 gives 6.
        return (int) (dp * density + 0.5F);
    }

    int getIconLayoutSize() {
        return toPixels(20);
    }

    // The detail strip's icon is a little smaller, so that it fits beside the text.
    int getIconSize(boolean detail) {
        return toPixels(detail ? 14 : 16);
    }

    int getIconMargin() {
        return toPixels(2);
    }

    int getDetailWidth() {
        return toPixels(100);
    }

    int getDetailHeight() {
        return toPixels(20);
    }

    int getTextLeftMargin() {
        return toPixels(4);
    }

    int getTextBottomMargin() {
        return toPixels(2);
    }

    int getTextRightMargin() {
        return toPixels(4);
    }

    int getDetailIconVerticalMargin() {
        return toPixels(3);
    }

    int getCornerRadius() {
        return toPixels(8);
    }

    boolean hasIconBitmap() {
        return iconBitmap != null;
    }

    Bitmap getIconBitmap() {
        return iconBitmap;
    }

    String getInfoHtml() {
        return infoHtml;
    }

    /**
     * In seconds, the unit scheduleRefresh takes.
     */
    int getClickRefreshTime() {
        return clickRefreshTime;
    }
}
