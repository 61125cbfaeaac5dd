package com.calnevel.assxqx4;

import android.view.View;

import java.util.Set;

/**
 * Icon click handler: opens the click URL, sends icon click tracking, stops video and schedules an
 * ad refresh.
 */
final class VpaidLayout$8$1$1 implements View.OnClickListener {
    final VpaidLayout$8$1 parent;

    VpaidLayout$8$1$1(VpaidLayout$8$1 parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View v) {
        try {
            LinkOpener.openLink(this.parent.owner.layout.context, this.parent.owner.clickUrl);
            Set<String> ex = this.parent.owner.icon.getIconClickTracking();
            // Tracking is sent only for a non-empty set. The "iconClick" flag is set only when
            // trackers exist.
            if(ex != null && !ex.isEmpty()) {
                String[] url = new String[ex.size()];
                ex.toArray(url);
                Logger.log("Sending icon click tracking: ");
                this.parent.owner.layout.trackingData.put("iconClick", Integer.valueOf(1));
                VpaidLayout.access$3500(this.parent.owner.layout, url);
            }
        } catch (Exception e) {
            Logger.error("Icon clicked failed:" + e.getMessage());
        }

        // This sits outside the try, so playback stops and the refresh is scheduled even when
        // opening the link or tracking failed.
        if(this.parent.owner.layout.videoView != null
                && (this.parent.owner.layout.videoPlaying || this.parent.owner.layout.videoPrepared)) {
            this.parent.owner.layout.videoView.stopPlayback();
        }

        this.parent.owner.layout.scheduleRefresh(this.parent.owner.layout.adSettings.getClickRefreshTime());
    }
}
