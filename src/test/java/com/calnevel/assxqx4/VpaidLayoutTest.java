/*
 * Robolectric tests of VpaidLayout against a local HTTP server that serves the library's own icon
 * at /icon.png, answers 200 to any path starting with /track while counting it, and 404 to the
 * rest. Icon loading and tracking run on real threads, so waitUntil sleeps and drains the main
 * looper until their results land. End card bridge calls come by reflection from a separate
 * thread, and the test itself then completes the pause script's callback.
 */
package com.calnevel.assxqx4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public final class VpaidLayoutTest {
    /**
     * Atomic because the server's handler thread writes it while the test thread reads it.
     */
    private final AtomicInteger trackingHits = new AtomicInteger();
    private HttpServer server;
    private Activity activity;
    private VpaidLayout layout;
    private int refreshes;

    @Before
    public void setUp() throws Exception {
        final byte[] image;
        try (InputStream in = AdConfig2.class.getResourceAsStream("adchoice_icon.png")) {
            image = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; url() reads the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                boolean tracking = path.startsWith("/track");
                if (tracking) {
                    trackingHits.incrementAndGet();
                }
                boolean icon = path.equals("/icon.png");
                // A length of -1 sends no body; the icon response declares its exact byte count
                // before writing it.
                exchange.sendResponseHeaders(icon || tracking ? 200 : 404, icon ? image.length : -1);
                if (icon) {
                    exchange.getResponseBody().write(image);
                }
                exchange.close();
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Refreshes after an icon tap are expected at 5000 ms; the layout later asks for the
        // instance with null settings, which keeps this value.
        AdConfig2.getInstance(activity, new JSONObject().put("clickRefreshTime", 5));
        layout = new VpaidLayout(activity, new Runnable() {
            @Override
            public void run() {
                refreshes++;
            }
        });
        activity.setContentView(layout);
        // Links open only where an app takes them, as on a device.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void installViewerFor(String link) {
        // Registers a viewer for exactly this VIEW intent; with activity checks on, any other link
        // makes startActivity throw ActivityNotFoundException.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), viewer);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Worker threads post back to the UI thread; this lets them land.
    private void waitUntil(int children, int hits, int logs) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; polling goes on while child count,
        // tracking hits or AdLib log lines is below its target, and ends quietly, leaving failure
        // to the assertions after it.
        for (int i = 0; i < 500 && (layout.getChildCount() < children || trackingHits.get() < hits
                || ShadowLog.getLogsForTag("AdLib").size() < logs); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    private void tapIcon(String... trackers) throws Exception {
        layout.playVideo(url("/ad.mp4"));
        // No media is really prepared here, so the prepared listener is called by hand; it starts
        // the video and sets videoPlaying.
        shadowOf(layout.videoView).getOnPreparedListener().onPrepared(null);
        assertTrue(layout.videoPlaying);
        layout.showIcon(new VastIcon(url("/icon.png"), new HashSet<String>(Arrays.asList(trackers))),
                "https://example.com/click");
        // Two children: the video view at index 0 and the icon at index 1, the view tapped next.
        waitUntil(2, 0, 0);
        layout.getChildAt(1).performClick();
    }

    private VpaidLayout.EndcardWebView endcardAnswers(final String method, final String... links) throws Exception {
        layout.showEndcard("<button>install</button>");
        VpaidLayout.EndcardWebView endcard = (VpaidLayout.EndcardWebView) layout.getChildAt(layout.getChildCount() - 1);
        final Object bridge = shadowOf(endcard).getJavascriptInterface("endcard");
        // Every bridge parameter is a String, so the count of links picks the method: two for
        // openLink, one for openLinkDirectly.
        final Class<?>[] types = new Class<?>[links.length];
        Arrays.fill(types, String.class);
        // The page calls the bridge from a thread of its own.
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) links);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
        page.start();
        // Joining first makes sure pauseMediaThen has posted its task; idle(0) then runs it, which
        // evaluates the pause script.
        page.join();
        idle(0);
        // The test answers the script's callback, which makes the end card act on its link.
        shadowOf(endcard).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        return endcard;
    }

    @Test
    public void iconTapOpensLinkSendsTrackingStopsVideoAndRefreshes() throws Exception {
        installViewerFor("https://example.com/click");
        tapIcon(url("/track1"), url("/track2"));
        assertEquals("https://example.com/click", shadowOf(activity).getNextStartedActivity().getDataString());
        waitUntil(2, 2, 0);
        assertEquals(2, trackingHits.get());
        // iconClick is recorded as 1 once the link opened; with no viewer the key stays absent.
        assertEquals(Integer.valueOf(1), layout.trackingData.get("iconClick"));
        assertEquals(ShadowVideoView.STOP, shadowOf(layout.videoView).getCurrentVideoState());
        // The refresh is due 5000 ms after the tap: none at 4999 ms, exactly one at 5000.
        idle(4999);
        assertEquals(0, refreshes);
        idle(1);
        assertEquals(1, refreshes);
    }

    @Test
    public void iconTapWithoutViewerStillStopsAndRefreshes() throws Exception {
        tapIcon(url("/track1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failed open is logged at error level as the first AdLib line.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("AdLib").get(0).type);
        assertFalse(layout.trackingData.containsKey("iconClick"));
        assertEquals(ShadowVideoView.STOP, shadowOf(layout.videoView).getCurrentVideoState());
        // A second tap replaces the pending refresh.
        idle(1000);
        // Second tap at 1000 ms: the first refresh was due at 5000, the new one at 6000; after
        // idle(5000) the clock reads 6000 and only one refresh has run.
        layout.getChildAt(1).performClick();
        idle(5000);
        assertEquals(1, refreshes);
    }

    @Test
    public void iconThatCannotBeLoadedIsNotShown() throws Exception {
        // /missing.png gets a 404, so opening its stream throws an IOException and no icon is
        // added.
        layout.showIcon(new VastIcon(url("/missing.png"), new HashSet<String>()), "https://example.com/click");
        // No child appears here, so the wait runs its full bound before the one log line is
        // checked.
        waitUntil(1, 0, 1);
        assertEquals(0, layout.getChildCount());
        assertTrue(ShadowLog.getLogsForTag("AdLib").get(0).throwable instanceof IOException);
    }

    @Test
    public void endcardLinkOpensOrFallsBackAndRecordsItsEvent() throws Exception {
        installViewerFor("https://example.com/app");
        endcardAnswers("openLink", "https://example.com/app", "https://example.com/web");
        assertEquals("https://example.com/app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1, layout.trackingData.size());
        assertEquals(Integer.valueOf(1), layout.trackingData.values().iterator().next());

        installViewerFor("https://example.com/web");
        // No app takes the market link, so the web fallback, which now has a viewer, opens
        // instead.
        endcardAnswers("openLink", "market://details?id=missing", "https://example.com/web");
        assertEquals("https://example.com/web", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void endcardDirectLinkOpensOrTakesTheEndcardOff() throws Exception {
        installViewerFor("https://example.com/app");
        VpaidLayout.EndcardWebView endcard = endcardAnswers("openLinkDirectly", "https://example.com/app");
        assertEquals("https://example.com/app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertSame(layout, endcard.getParent());
        assertEquals(Integer.valueOf(1), layout.trackingData.values().iterator().next());

        // A direct link with no app and no fallback: the end card is expected off the layout, as
        // handleError leaves it.
        endcard = endcardAnswers("openLinkDirectly", "market://details?id=missing");
        assertNull(endcard.getParent());
    }
}
