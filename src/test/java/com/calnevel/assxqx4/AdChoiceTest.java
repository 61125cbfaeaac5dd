/*
 * Robolectric tests of the ad choices badge, whose child 0 is the icon and child 1 the detail
 * strip. An icon tap swaps the icon for the strip, which collapses after eight seconds, and a
 * strip tap opens the info dialog. Time moves only through idle, which runs the main looper's due
 * tasks. Each test starts from empty server settings because AdConfig2 keeps one instance across
 * tests.
 */
package com.calnevel.assxqx4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public final class AdChoiceTest {
    private Activity activity;
    private AdChoice badge;
    private int opened;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The settings are shared by all tests: start each with none from the server.
        AdConfig2.getInstance(activity, new JSONObject());
        // Made the activity's content so the badge sits in a window; the detached badge in a later
        // test never is.
        badge = addBadge(activity);
    }

    private AdChoice addBadge(Context context) {
        AdChoice added = new AdChoice(context, new AdChoice.AdChoiceListener() {
            @Override
            public void onStateChanged(boolean isVisible) {
            }

            @Override
            public void onAdOpened() {
                opened++;
            }
        });
        activity.setContentView(added);
        return added;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task due by then, so idle(7999)
        // followed by idle(1) places the collapse at exactly 8000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Dialog openDialog() {
        // The icon tap shows the strip, then the strip tap opens the dialog, which ShadowDialog
        // returns as the latest one shown.
        badge.getChildAt(0).performClick();
        badge.getChildAt(1).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static WebView page(Dialog dialog) {
        // The info page is found by position: the third child of the parent holding the view with
        // id 10.
        return (WebView) ((ViewGroup) dialog.findViewById(10).getParent()).getChildAt(2);
    }

    @Test
    public void iconTapShowsDetailStripThatCollapsesAfterEightSeconds() {
        View icon = badge.getChildAt(0);
        View detail = badge.getChildAt(1);
        assertNotNull(((ImageView) ((ViewGroup) icon).getChildAt(0)).getDrawable());
        assertEquals(View.GONE, detail.getVisibility());
        icon.performClick();
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(View.VISIBLE, detail.getVisibility());
        float[] radii = ((GradientDrawable) detail.getBackground()).getCornerRadii();
        // GradientDrawable radii come as x,y pairs for top-left, top-right, bottom-right and
        // bottom-left, so the strip is expected square at its top-left and rounded at its
        // bottom-left.
        assertTrue(radii[0] == 0 && radii[6] > 0 && radii[7] > 0);
        idle(7999);
        assertEquals(View.VISIBLE, detail.getVisibility());
        idle(1);
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void detailTapCollapsesOpensDialogAndTellsListener() {
        View icon = badge.getChildAt(0);
        View detail = badge.getChildAt(1);
        icon.performClick();
        idle(5000);
        detail.performClick();
        assertEquals(View.GONE, detail.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, opened);
        // The first collapse was dropped, so the second expansion lasts its full 8 seconds.
        icon.performClick();
        // The dropped collapse was due at 8000 ms; 5000 plus 4000 ms passes it, while the new one
        // falls due only at 13000 ms.
        idle(4000);
        assertEquals(View.VISIBLE, detail.getVisibility());
    }

    @Test
    public void tapsWithoutActivityOrWindowGoNoFurther() {
        // An application context is no Activity: both taps run, yet no dialog appears and the
        // listener is not called.
        AdChoice notInActivity = addBadge(activity.getApplicationContext());
        notInActivity.getChildAt(0).performClick();
        notInActivity.getChildAt(1).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, opened);
        // A badge with a null listener that never joins a window: the icon tap must not fail, and
        // its strip is expected still shown after 9000 ms, past the usual collapse.
        AdChoice detached = new AdChoice(activity, null);
        detached.getChildAt(0).performClick();
        idle(9000);
        assertEquals(View.VISIBLE, detached.getChildAt(1).getVisibility());
    }

    @Test
    public void infoDialogShowsConfiguredHtmlOrItsUrlAndClosesByButtonOrBack() throws Exception {
        // Non-null settings replace infoHtml in the shared instance, so the dialog opened next
        // shows this HTML.
        AdConfig2.getInstance(activity, new JSONObject().put("infoHtml", "<p>about this ad</p>"));
        Dialog dialog = openDialog();
        assertFalse(((TextView) ((ViewGroup) dialog.findViewById(10)).getChildAt(0)).getText().toString().isEmpty());
        assertEquals("<p>about this ad</p>", shadowOf(page(dialog)).getLastLoadDataWithBaseURL().data);
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(11)).getChildAt(0).performClick();
        assertFalse(dialog.isShowing());

        // With the key missing, optString gives null, so the next dialog loads a URL and never
        // calls loadDataWithBaseURL.
        AdConfig2.getInstance(activity, new JSONObject());
        dialog = openDialog();
        assertNull(shadowOf(page(dialog)).getLastLoadDataWithBaseURL());
        assertNotNull(shadowOf(page(dialog)).getLastLoadedUrl());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void infoPageLinkOpensInAnotherAppAndPageStays() {
        WebView page = page(openDialog());
        String shown = shadowOf(page).getLastLoadedUrl();
        // A true result means the page does not navigate itself; the link goes out as a VIEW
        // intent with NEW_TASK, and the shown URL stays.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/why"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/why", intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals(shown, shadowOf(page).getLastLoadedUrl());
    }
}
