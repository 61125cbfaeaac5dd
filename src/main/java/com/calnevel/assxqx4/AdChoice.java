/*
 * Shows an ad-disclosure widget made of two child layouts side by side (LinearLayout's default
 * orientation): a small icon view that is visible at first, and a wider detail view with a caption
 * and a second icon that stays hidden until the icon is tapped. Tapping the icon swaps in the
 * detail view with a rounded background. It also posts a task that collapses the widget back after
 * eight seconds. Tapping the detail view cancels that task and collapses at once. It then opens a
 * full-screen dialog that shows either configured HTML or a URL, and notifies the listener. Every
 * size, margin, radius, bitmap and HTML value comes from the AdConfig2 instance fetched in the
 * constructor, and every string is rebuilt at runtime from byte tables.
 */
package com.calnevel.assxqx4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class AdChoice extends LinearLayout implements View.OnClickListener {
    /**
     * Read by decode(); callers also pass elements of this same table as keys, so editing any
     * element changes both the keys and the rebuilt text.
     */
    private static final byte[] encodedBytes = {31, 7, 78, -59, -41, 4, -13, 75, -77, 2, -16, -3, 74, -71, -13, -1, 2,
            -12, 2, -3, -51, 9, 0, -23, 7, -9, 3, 67, -77, -9, 4, -13, 75, -77, 2, -16, -3, -55, 17, -6, -15, -8, 7,
            -10, -3, 74, -83, 8, -4, -22, -1, -4, 9, -3, 64, -77, -9, 74, -72, -1, -4, 61, -71, -13, -1, 2, -12, -25,
            -11, -12, 10, -9, 3, 67, -84, -6, 5, -17, 17, -6, -26, 85, -84, -3, -1, -1, 2, -26, -39, 29, -41, -11, 2,
            2, -6, -18};
    private static int decodeSeed = 153;
    private Context context;
    private AdChoiceListener listener;
    private LinearLayout detailLayout;
    private LinearLayout iconLayout;
    private AdConfig2 config;
    /**
     * Shared with onClick: it is posted with an 8000 ms delay when the detail view opens and
     * removed when the detail view is tapped, so it restores the collapsed state only if the user
     * does nothing for eight seconds. Calling setBackgroundColor replaces the rounded drawable
     * that onClick installed.
     */
    Runnable hideAfterDelay = new Runnable() {
        @Override
        public final void run() {
            detailLayout.setVisibility(View.GONE);
            setBackgroundColor(Color.WHITE);
            setAlpha(0.7F);
            iconLayout.setVisibility(View.VISIBLE);
        }
    };

    public AdChoice(Context ctx, AdChoiceListener l) throws NullPointerException {
        super(ctx);
        Logger.log(decode(-encodedBytes[6], encodedBytes[27] + 1, encodedBytes[47]));
        context = ctx;
        listener = l;
        ImageView adIcon;
        // Fetched before any layout work because every size and margin below is read from it.
        config = AdConfig2.getInstance(ctx, null);
        setBackgroundColor(Color.WHITE);
        setAlpha(0.7F);
        iconLayout = new LinearLayout(ctx);
        iconLayout.setBackgroundColor(Color.WHITE);
        iconLayout.setAlpha(0.7F);
        iconLayout.setLayoutParams(new LinearLayout.LayoutParams(config.getIconLayoutSize(),
                config.getIconLayoutSize()));
        adIcon = new ImageView(ctx);
        // getIconSize(false) sizes the collapsed icon; the detail icon further down uses
        // getIconSize(true).
        LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(config.getIconSize(false),
                config.getIconSize(false));
        adLayoutParams.setMargins(config.getIconMargin(), config.getIconMargin(),
                config.getIconMargin(), config.getIconMargin());
        adIcon.setLayoutParams(adLayoutParams);
        adIcon.setBackgroundColor(Color.TRANSPARENT);
        if (config != null && config.hasIconBitmap()) {
            adIcon.setImageBitmap(config.getIconBitmap());
        }
        iconLayout.addView(adIcon);
        detailLayout = new LinearLayout(ctx);
        detailLayout.setBackgroundColor(Color.WHITE);
        detailLayout.setAlpha(0.7F);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(config.getDetailWidth(),
                config.getDetailHeight());
        detailLayout.setLayoutParams(layoutParams);

        TextView detailText = new TextView(ctx);
        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtParams.leftMargin = config.getTextLeftMargin();
        txtParams.bottomMargin = config.getTextBottomMargin();
        txtParams.rightMargin = config.getTextRightMargin();
        detailText.setLayoutParams(txtParams);
        // Caps the caption at 50 ems so that long text wraps instead of pushing the detail icon
        // out of the strip.
        detailText.setMaxEms(50);
        detailText.setText(decode(-encodedBytes[49], encodedBytes[22], encodedBytes[21]));
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
        detailText.setTextColor(Color.BLACK);

        // A new ImageView is needed because a View can have only one parent, and the first icon
        // already belongs to iconLayout.
        adIcon = new ImageView(ctx);
        LinearLayout.LayoutParams adIconParams = new LinearLayout.LayoutParams(
                config.getIconSize(true), config.getIconSize(true));
        adIconParams.topMargin = config.getDetailIconVerticalMargin();
        adIconParams.bottomMargin = config.getDetailIconVerticalMargin();
        adIconParams.rightMargin = config.getIconMargin();
        adIcon.setLayoutParams(adIconParams);
        adIcon.setBackgroundColor(Color.TRANSPARENT);
        if (config != null && config.hasIconBitmap()) {
            adIcon.setImageBitmap(config.getIconBitmap());
        }
        detailLayout.addView(detailText);
        detailLayout.addView(adIcon);
        // The widget starts collapsed, with only iconLayout visible.
        detailLayout.setVisibility(View.GONE);
        // Both children share this listener, and onClick tells them apart by reference identity.
        iconLayout.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        this.addView(iconLayout);
        this.addView(detailLayout);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onClick(View v) {
        // Failures are logged rather than thrown. Examples are a ClassCastException when the
        // context is not an Activity, or getHandler() returning null while the view is detached.
        try {
            if (v == iconLayout) {
                Logger.log(decode(14, -encodedBytes[74], encodedBytes[76]));
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(Color.WHITE);
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners. Only the last pair is nonzero, so only the bottom-left
                // corner is rounded.
                shape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, config.getCornerRadius(),
                        config.getCornerRadius()});
                // View.setBackground exists from API 16; older versions fall back to the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    detailLayout.setBackground(shape);
                    this.setBackground(shape);
                }
                else {
                    detailLayout.setBackgroundDrawable(shape);
                    this.setBackgroundDrawable(shape);
                }

                detailLayout.setVisibility(View.VISIBLE);
                iconLayout.setVisibility(View.GONE);
                // Schedules the automatic collapse 8000 ms after expanding.
                getHandler().postDelayed(hideAfterDelay, 8000);
            }
            else if (v == detailLayout) {
                Logger.log(decode(encodedBytes[21], 21, encodedBytes[22]));
                // Removing the pending task first keeps it from running again later, after this
                // manual collapse.
                getHandler().removeCallbacks(hideAfterDelay);
                detailLayout.setVisibility(View.GONE);
                setBackgroundColor(Color.WHITE);
                setAlpha(0.7F);
                iconLayout.setVisibility(View.VISIBLE);
                // The cast requires that the widget was built with an Activity context, because
                // the dialog is attached to that Activity.
                new AdInfoDialog((Activity)context).show();
                if (listener != null) {
                    listener.onAdOpened();
                }
            }
        } catch (Exception e) {
            Logger.log(decode(encodedBytes[22], -encodedBytes[20], encodedBytes[1]), e);
        }
    }

    // Rebuilds a string from the encoded byte table; each argument is an offset key.
    private static String decode(int lengthKey, int indexKey, int valueKey) {
        // The first output byte comes from valueKey. Each later byte is the previous value minus
        // the next table entry minus 4. The result has 31 - lengthKey bytes, and the first entry
        // read is data[88 - indexKey], because the index is advanced before each read. For
        // example, lengthKey 30 gives a one-character string, and the table is never read.
        int length = 31 - lengthKey;
        int value = 83 - valueKey * 2;
        byte[] data = AdChoice.encodedBytes;
        int index = 87 - indexKey;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        if (data == null) {
            value = -value + index - 4;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            out[pos] = (byte) value;
            index++;
            int next = pos + 1;
            if (pos == last) {
                // String(byte[], int hibyte) places each byte in the low 8 bits of a char, with
                // high byte 0. The chars therefore fall in 0 to 255, and intern() returns the
                // canonical shared instance.
                return new String(out, 0).intern();
            }
            value = -data[index] + value - 4;
            pos = next;
        }
    }

    /**
     * An inner class, so it reads the enclosing widget's config and context. It presents the
     * disclosure page full-screen between a title bar and a close button.
     */
    final class AdInfoDialog extends Dialog {
        /**
         * Read only by decodeDialogString, with some of its own elements used as keys.
         */
        private static final byte[] dialogBytes = {49, 55, -16, 101, -24, -11, -28, 4, -29, -9, -10, 3, 14, -22, 4,
                -30, -7, 58, -68, -23, -4, -10, -52, -14, -15, 3, -46, -11, -11, -11, -11, -11, -48, -17, 4, -24, 2,
                -25, -12, 60, -32, -42, -29, 3, -10, 57, -44, -46, -29, 6, -24, -13, 0, -21, -1, -16, -4, 60, -77,
                -34, 78, -44, -51, -20, -9, -16, -9, 0, -23, -11, -7, 43, 0, -11, -63, -12, -21, 2, -26, 55, -62,
                -19, -20, -9, -16, -9, 0, 47, -64, -23, -9, 51, -61, -26, 54, -69, -16, -1, -12, -30, 63, -69, -23,
                -4, -10};
        private static int dialogSeed = 119;

        private final Activity activity;

        protected AdInfoDialog(Activity hostActivity) {
            super(hostActivity, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
            activity = hostActivity;
            // The back button closes the dialog, but touches outside it do not.
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            // Android requires window features to be requested before content is set, which
            // happens at the end of this constructor.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            byte urlKey = dialogBytes[52];
            // Rebuilt up front but loaded only when the config supplies no info HTML.
            String url = decodeDialogString(-dialogBytes[38], urlKey, urlKey);
            // Converts dp to pixels; for example, the 50 dp title bar becomes 100 px at density
            // 2.0.
            final float scale = activity.getResources().getDisplayMetrics().density;

            RelativeLayout relative = new RelativeLayout(activity);
            relative.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.
                    LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout titleLayout = new LinearLayout(activity);
            // The ids 10 and 11 give the WebView's ABOVE and BELOW rules something to refer to, so
            // they must be set before those rules read getId().
            titleLayout.setId(10);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * scale));
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            titleLayout.setLayoutParams(titleParams);
            titleLayout.setBackgroundColor(Color.DKGRAY);
            TextView title = new TextView(activity);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.
                    LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER;
            title.setLayoutParams(textParams);
            title.setText(decodeDialogString(dialogBytes[71], dialogSeed & 0x1a, -dialogBytes[54]));
            // setTextAppearance(int) was added in API 23; earlier versions need the Context
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                title.setTextAppearance(android.R.style.TextAppearance_DialogWindowTitle);
            }
            else {
                title.setTextAppearance(activity, android.R.style.TextAppearance_DialogWindowTitle);
            }
            title.setTextColor(Color.parseColor(decodeDialogString(dialogSeed & 0x1d9, -dialogBytes[53],
                    -dialogBytes[53] | 0xa)));
            title.setGravity(Gravity.CENTER);
            titleLayout.addView(title);

            LinearLayout buttonLayout = new LinearLayout(activity);
            buttonLayout.setId(11);
            buttonLayout.setBackgroundColor(Color.DKGRAY);
            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            buttonLayout.setLayoutParams(buttonLayoutParams);
            Button but = new Button(activity);
            but.setAllCaps(false);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            buttonParams.setMargins((int)(30 * scale), (int)(10 * scale), (int)(30 * scale), (int)(10 * scale));
            but.setLayoutParams(buttonParams);
            but.setText(decodeDialogString(dialogBytes[0], -dialogBytes[19], dialogSeed & 0xa9));
            but.setBackgroundColor(Color.parseColor(decodeDialogString(dialogSeed & 0x1d9, -dialogBytes[40],
                    -dialogBytes[40] - 1)));
            but.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                but.setTextAppearance(android.R.style.TextAppearance_Medium);
            }
            else {
                but.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            }
            buttonLayout.addView(but);

            WebView adInfo = new WebView(activity);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                adInfo.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            RelativeLayout.LayoutParams adInfoParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // places the WebView between the title bar and the button bar
            adInfoParams.addRule(RelativeLayout.ABOVE, buttonLayout.getId());
            adInfoParams.addRule(RelativeLayout.BELOW, titleLayout.getId());
            adInfo.setLayoutParams(adInfoParams);
            adInfo.getSettings().setDefaultTextEncodingName(decodeDialogString(31, -dialogBytes[8],
                    -dialogBytes[8] + 4));
            // These settings stop the page from reading local files or content providers, and on
            // API 16+ they block file-URL pages from reaching other origins.
            adInfo.getSettings().setAllowFileAccess(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                adInfo.getSettings().setAllowContentAccess(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                adInfo.getSettings().setAllowFileAccessFromFileURLs(false);
                adInfo.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            adInfo.setWebChromeClient(new WebChromeClient());
            adInfo.setWebViewClient(new LinkWebViewClient());
            adInfo.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Non-empty configured HTML takes priority. It is loaded with a null base URL and a
            // null history URL, and otherwise the rebuilt URL is fetched.
            if (config.getInfoHtml() != null && !config.getInfoHtml().isEmpty()) {
                adInfo.loadDataWithBaseURL(null, config.getInfoHtml(), decodeDialogString(dialogBytes[52],
                        dialogBytes[52] | 0x1b, -dialogBytes[8]), decodeDialogString(31, -dialogBytes[8],
                        -dialogBytes[8] + 4), null);
            }
            else {
                adInfo.loadUrl(url);
            }
            relative.addView(titleLayout);
            relative.addView(buttonLayout);
            relative.addView(adInfo);

            //close the dialog on click
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setContentView(relative);
        }

        // Rebuilds a string from the dialog's encoded byte table; each argument is an offset key.
        private static String decodeDialogString(int valueKey, int indexKey, int lengthKey) {
            // Uses the same scheme as decode() but with different constants. The start value is
            // 116 - valueKey and the length is 38 - lengthKey. Reading starts at data[68 - 2 *
            // indexKey] and advances after each read, and each next byte is the previous value
            // minus the entry minus 11. For example, lengthKey 37 yields a single character
            // without reading the table.
            byte[] data = dialogBytes;
            int value = 116 - valueKey;
            int length = 38 - lengthKey;
            int index = 68 - indexKey * 2;
            byte[] out = new byte[length];
            int last = length - 1;
            int pos;
            if (data == null) {
                pos = 0;
                value = -last + value - 11;
                index++;
            } else {
                pos = 0;
            }
            while (true) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0).intern();
                }
                pos++;
                value = -data[index] + value - 11;
                index++;
            }
        }

        /**
         * Returning true stops the WebView from ever navigating by itself: each tapped link is
         * handed to an ACTION_VIEW intent instead. NEW_TASK allows the launch from a non-Activity
         * context, and any failure, such as no app handling the URI, is swallowed.
         */
        private final class LinkWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception ignored) {
                }
                return true;
            }
        }
    }

    /**
     * Of the two callbacks, the shown code calls only onAdOpened, when the detail view is tapped.
     */
    interface AdChoiceListener {
        void onStateChanged(boolean isVisible);

        void onAdOpened();
    }
}
