package com.calnevel.assxqx4;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one video ad with its icon and, over the video, its end card. The caller's refresh loads
 * the next ad.
 */
final class VpaidLayout extends FrameLayout {
    // The app is about to leave for another one, so the end card falls silent first.
    private static final String PAUSE_MEDIA =
            "document.querySelectorAll('video,audio').forEach(function(m){m.pause();});";
    final Context context;
    final AdConfig2 adSettings;
    /**
     * Maps an event name to 1. A repeated event keeps the value 1.
     */
    final Map<String, Integer> trackingData = new HashMap<String, Integer>();
    VideoView videoView;
    boolean videoPlaying;
    boolean videoPrepared;
    private final Runnable refresh;
    // Not the view's own queue: the refresh must run even after the layout left the window.
    private final Handler handler = new Handler(Looper.getMainLooper());

    VpaidLayout(Context ctx, Runnable refresh) {
        super(ctx);
        context = ctx;
        adSettings = AdConfig2.getInstance(ctx, null);
        this.refresh = refresh;
    }

    void scheduleRefresh(int seconds) {
        // Removing first keeps at most one refresh pending, so a second click restarts the delay.
        handler.removeCallbacks(refresh);
        // Seconds to milliseconds as a long: 30 gives 30000.
        handler.postDelayed(refresh, seconds * 1000L);
    }

    void playVideo(String url) {
        // Each call builds a new VideoView, and the field then points only to the newest one.
        videoView = new VideoView(context);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                videoPrepared = true;
                // videoPrepared is set before start and is never cleared, so the icon click can
                // stop a video that has finished.
                videoView.start();
                videoPlaying = true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                videoPlaying = false;
            }
        });
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView.setVideoURI(Uri.parse(url));
    }

    void showIcon(VastIcon icon, String clickUrl) {
        // One thread per icon. IconLoader posts the result back to this layout.
        new Thread(new IconLoader(this, icon, clickUrl)).start();
    }

    void showEndcard(String html) {
        EndcardWebView endcard = new EndcardWebView(context);
        addView(endcard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A null mime type makes the WebView treat the page as HTML.
        endcard.loadDataWithBaseURL(null, html, null, null, null);
    }

    // Tracking is a plain GET that nobody waits for, so it leaves the UI thread.
    void sendTracking(final String[] urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Reading the response code sends the request. The body is never read.
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (Exception e) {
                        Logger.log("Tracking failed: " + url, e);
                    }
                }
            }
        }).start();
    }

    /**
     * The end card's page. Its script calls the bridge "endcard" with a link to open, and a
     * fallback for when no app takes that link.
     */
    final class EndcardWebView extends WebView {
        EndcardWebView(Context ctx) {
            super(ctx);
            // The page's script needs JavaScript to reach the bridge.
            getSettings().setJavaScriptEnabled(true);
            // The page can call only the methods marked @JavascriptInterface.
            addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void openLink(String url, String fallbackUrl) {
                    pauseMediaThen(new EndcardOpenLinkCallback(EndcardWebView.this, url, fallbackUrl));
                }

                @JavascriptInterface
                public void openLinkDirectly(String url) {
                    pauseMediaThen(new EndcardOpenLinkDirectlyCallback(EndcardWebView.this, url));
                }
            }, "endcard");
        }

        // Bridge calls arrive on a WebView thread; the page is answered from the UI thread.
        private void pauseMediaThen(final ValueCallback<String> then) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The callback runs once the pause script has finished, so media stop before
                    // the link opens.
                    evaluateJavascript(PAUSE_MEDIA, then);
                }
            });
        }

        void handleError() {
            Logger.error("End card failed, it is taken off");
            // Only the end card is removed. The video and the icon stay.
            VpaidLayout.this.removeView(this);
        }

        void recordEvent(String event) {
            trackingData.put(event, 1);
        }
    }
}
