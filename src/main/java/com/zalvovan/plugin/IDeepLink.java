package com.zalvovan.plugin;

import android.net.Uri;

/**
 * Handles the nm&lt;gameCode&gt;:// links whose host it is registered for.
 */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
