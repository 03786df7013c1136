/*
 * Keeps the deep link of the latest launch and where it came from, for Dart to read and to track.
 * extract replaces both values on every call, so a launch without a link clears the previous one.
 * The methods synchronize on the single instance, so link and from always change together.
 */
package com.talrivan.cupid.push;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * The deep link that the current launch carries: from a local notification or floating window
 * (the cupidDeepLink extra), or from a vendor push (an isInkePush intent's link extra).
 */
public final class PushLinkExtractor {
    public static final String FROM_NOTIFICATION = "notification";
    public static final String FROM_PUSH = "push";
    private static final PushLinkExtractor INSTANCE = new PushLinkExtractor();
    private String link;
    private String from;

    private PushLinkExtractor() {
    }

    public static PushLinkExtractor getInstance() {
        return INSTANCE;
    }

    /** Takes the intent's link and where it came from; both are null when it carries none. */
    public synchronized void extract(Intent intent) {
        // The cupidDeepLink extra is checked first, so an intent that carries it is counted as a
        // notification even when isInkePush is also set.
        String deepLink = intent == null ? null : intent.getStringExtra("cupidDeepLink");
        if (deepLink != null) {
            store(deepLink, FROM_NOTIFICATION);
        } else if (intent != null && intent.getBooleanExtra("isInkePush", false)) {
            // The link extra may be missing; link is then null, and getPushTrackerData reports no
            // push.
            store(intent.getStringExtra("link"), FROM_PUSH);
        } else {
            // Clears the stored link, so a plain launch does not report the previous launch's
            // link.
            store(null, null);
        }
    }

    /**
     * Takes a link that arrives outside an intent and marks it as a push; null leaves the current
     * values as they are.
     */
    public synchronized void sendPushLinkIfNotNull(String link) {
        if (link != null) {
            store(link, FROM_PUSH);
        }
    }

    public synchronized String getPushLinkData() {
        return link;
    }

    /** Where the push came from and its link; null when the launch carried no push. */
    public synchronized Map<String, String> getPushTrackerData() {
        if (link == null) {
            return null;
        }
        // A new map on each call, so callers cannot change the stored values through it.
        Map<String, String> data = new HashMap<>();
        data.put("from", from);
        data.put("link", link);
        return data;
    }

    private void store(String link, String from) {
        this.link = link;
        this.from = from;
    }
}
