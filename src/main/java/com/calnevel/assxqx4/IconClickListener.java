/*
 * Handles a click on an ad icon, reaching the layout through adder.loader. It opens the click URL,
 * marks the click and sends the icon's click-tracking URLs when any exist, stops video that is
 * playing or prepared, and schedules a refresh. Only the link and tracking step sits inside the
 * try, so a failure there is logged and the video stop and refresh still run.
 */
package com.calnevel.assxqx4;

import android.view.View;

import java.util.Set;

final class IconClickListener implements View.OnClickListener {
    final IconAdder adder;

    IconClickListener(IconAdder adder) {
        this.adder = adder;
    }

    @Override
    public final void onClick(View v) {
        try {
            LinkOpener.openLink(this.adder.loader.layout.context, this.adder.loader.clickUrl);
            Set<String> trackers = this.adder.loader.icon.getIconClickTracking();
            if(trackers != null && !trackers.isEmpty()) {
                // The set is copied into an array because sendTracking takes an array, and the
                // order follows the set's iteration order.
                String[] urls = new String[trackers.size()];
                trackers.toArray(urls);
                Logger.log("Sending icon click tracking: ");
                // The click is recorded in trackingData only when there is at least one tracker to
                // send.
                this.adder.loader.layout.trackingData.put("iconClick", 1);
                this.adder.loader.layout.sendTracking(urls);
            }
        } catch (Exception e) {
            Logger.error("Icon clicked failed:" + e.getMessage());
        }

        // The video is stopped if it is either playing or only prepared, so playback cannot begin
        // after the click.
        if(this.adder.loader.layout.videoView != null
                && (this.adder.loader.layout.videoPlaying || this.adder.loader.layout.videoPrepared)) {
            this.adder.loader.layout.videoView.stopPlayback();
        }

        // This runs on every click, whether or not the link and tracking step succeeded.
        this.adder.loader.layout.scheduleRefresh(this.adder.loader.layout.adSettings.getClickRefreshTime());
    }
}
