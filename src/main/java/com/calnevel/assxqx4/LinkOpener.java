package com.calnevel.assxqx4;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens ad links in another app. NEW_TASK is set because the context may not be an Activity.
 */
final class LinkOpener {
    static void openLinkDirectly(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no app takes the link; this method does not catch
        // it.
        context.startActivity(intent);
    }

    static void openLink(Context context, String url) {
        openLink(context, url, null);
    }

    // The fallback is tried only when no app takes the link; without one, the caller hears of it.
    static void openLink(Context context, String url, String fallbackUrl) {
        try {
            openLinkDirectly(context, url);
        } catch (ActivityNotFoundException e) {
            if (fallbackUrl == null) {
                throw e;
            }
            Logger.log("No app for the link, opening its fallback");
            // A fallback that no app takes throws as well.
            openLinkDirectly(context, fallbackUrl);
        }
    }
}
