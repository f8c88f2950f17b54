/*
 * Keeps one lazily created dispatcher that maps link hosts to IDeepLink kits. Kits register
 * through addDeepLink, and onNewIntent checks an incoming intent's URI against the game's scheme,
 * then looks its host up in that map. Hosts are lower-cased both when stored and when looked up,
 * so case never decides a match; the scheme is compared ignoring case.
 */
package com.zalvovan.core;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the game's own links, nm&lt;gameCode&gt;://&lt;host&gt;/..., arriving at the activity's
 * onNewIntent to the IDeepLink registered for that host.
 */
public class DeepLinkDispatcher {
    private static final String TAG = DeepLinkDispatcher.class.getSimpleName();

    /**
     * Holder idiom: the JVM builds the instance once, on the first getInstance call.
     */
    private static class DeepLinkDispatcherHolder {
        static final DeepLinkDispatcher instance = new DeepLinkDispatcher();
    }

    /**
     * A concurrent map, so registration and dispatch may run on different threads. A later
     * addDeepLink for the same host replaces the earlier kit.
     */
    private final Map<String, IDeepLink> deepLinks = new ConcurrentHashMap<String, IDeepLink>();

    public static DeepLinkDispatcher getInstance() {
        return DeepLinkDispatcherHolder.instance;
    }

    private DeepLinkDispatcher() {}

    public void addDeepLink(String host, IDeepLink deepLink) {
        // A null host or kit is dropped silently rather than stored.
        if (host != null && deepLink != null) {
            deepLinks.put(host.toLowerCase(), deepLink);
        }
    }

    /** Returns true when a registered kit took the link. */
    public boolean onNewIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // A link without a scheme or host cannot be routed, e.g. an opaque "nmabc:event" has no
        // host.
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
            return false;
        }
        if (!uri.getScheme().equalsIgnoreCase("nm" + Configuration.getGameCode())) {
            Log.d(TAG, "not the game's scheme: " + uri);
            return false;
        }
        IDeepLink deepLink = deepLinks.get(uri.getHost().toLowerCase());
        if (deepLink == null) {
            Log.w(TAG, "no deep link kit for host " + uri.getHost());
            return false;
        }
        deepLink.onDeepLink(uri);
        return true;
    }
}
