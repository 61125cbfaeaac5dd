package com.calnevel.assxqx4;

import java.util.Set;

/**
 * The ad's icon as the ad's data gives it: where its image is and whom a click on it reports to.
 */
final class VastIcon {
    private final String resourceUrl;
    private final Set<String> iconClickTracking;

    /**
     * The set is stored as given. It may be null or empty, and IconClickListener skips tracking
     * for both.
     */
    VastIcon(String resourceUrl, Set<String> iconClickTracking) {
        this.resourceUrl = resourceUrl;
        this.iconClickTracking = iconClickTracking;
    }

    String getResourceUrl() {
        return resourceUrl;
    }

    Set<String> getIconClickTracking() {
        return iconClickTracking;
    }
}
