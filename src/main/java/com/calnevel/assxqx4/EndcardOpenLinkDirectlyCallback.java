/*
 * Opens the stored URL directly, with no fallback, and then records an event name on the end-card
 * web view. The name is rebuilt from the byte table, and its length, starting value and starting
 * index are derived from elements 6 and 13 of that same table. Any exception is logged and passed
 * to handleError.
 */
package com.calnevel.assxqx4;

import android.webkit.ValueCallback;

final class EndcardOpenLinkDirectlyCallback implements ValueCallback {
    private static final byte[] encodedBytes = {108, -72, -89, 47, -10, 9, 0, 1,
            -18, 13, 32, -31, -12, -1};
    private static int decodeSeed = 226;
    final String url;
    final VpaidLayout.EndcardWebView webView;

    EndcardOpenLinkDirectlyCallback(VpaidLayout.EndcardWebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(Object value) {
        try {
            int pos = 0;
            LinkOpener.openLinkDirectly(this.webView.getContext(), url);
            VpaidLayout.EndcardWebView view = this.webView;
            byte indexKey = encodedBytes[13];
            byte lengthKey = encodedBytes[6];
            // The length is 11 - 3 * element 6, the first byte is 4 * element 6 + 101, and reading
            // is based at element 13 + 4.
            int length = 11 - lengthKey * 3;
            int current = lengthKey * 4 + 101;
            int index = indexKey + 4;
            byte[] data = encodedBytes;
            byte[] out = new byte[length];
            int last = length - 1;
            if (data == null) {
                current = -index + current - 1;
            }
            // rebuilds the encoded string that is passed to the web view
            while (true) {
                out[pos] = (byte) current;
                if (pos == last) {
                    view.recordEvent(new String(out, 0).intern());
                    return;
                }
                // The index advances before the read, so the first entry used lies just past the
                // computed base.
                index++;
                pos++;
                // Each byte is the previous value minus the table entry minus 1.
                current = -data[index] + current - 1;
            }
        } catch(Exception e) {
            Logger.log("Exception", e);
            this.webView.handleError();
        }
    }
}
