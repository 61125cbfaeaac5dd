/*
 * When given a value, which it ignores, opens the stored URL with its fallback through LinkOpener.
 * It then rebuilds a fixed ten-byte event name from its table and records it on the end-card web
 * view. An exception from either step is logged and reported through the web view's handleError.
 */
package com.calnevel.assxqx4;

import android.webkit.ValueCallback;

final class EndcardOpenLinkCallback implements ValueCallback {
    private static final byte[] encodedBytes = {47, 66, -23, -83, 5, -14, -5, -6,
            13, -18, -21, 22, 2};
    private static int decodeSeed = 58;
    final String url;
    final String fallbackUrl;
    final VpaidLayout.EndcardWebView webView;

    EndcardOpenLinkCallback(VpaidLayout.EndcardWebView webView, String url, String fallbackUrl) {
        this.webView = webView;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public final void onReceiveValue(Object value) {
        try {
            int current = 101;
            int step = 4;
            int pos = 0;
            // The link is opened before the event is built, so if opening throws, recordEvent is
            // skipped and handleError runs instead.
            LinkOpener.openLink(this.webView.getContext(), this.url, this.fallbackUrl);
            VpaidLayout.EndcardWebView view = this.webView;
            byte[] data = encodedBytes;
            byte[] out = new byte[10];
            int index;
            if (data == null) {
                index = 4;
                index++;
                current = step + current + 4;
            } else {
                index = 4;
                pos = 0;
            }
            // rebuilds the encoded string that is passed to the web view
            while (true) {
                // The first byte is 101, and each following byte adds the next table entry plus 4.
                // Nine entries are read, data[4] through data[12], which is the last element of
                // the 13-entry table.
                out[pos] = (byte) current;
                int next = pos + 1;
                if (pos == 9) {
                    view.recordEvent(new String(out, 0).intern());
                    return;
                }
                byte delta = data[index];
                index++;
                current = delta + current + 4;
                pos = next;
            }
        } catch(Exception e) {
            Logger.log("Exception", e);
            this.webView.handleError();
        }
    }
}
