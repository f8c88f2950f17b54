/*
 * Builds and dispatches deep-link URIs for the terms-of-service, COPPA and buy-limit flows. Most
 * builders put the scheme "nm" plus the configured game code on a given host and path, then append
 * fixed query parameters. They next append caller parameters, minus filtered keys, and log the
 * result. startDeepLink compares a URI's scheme with getScheme, so URIs from these builders go to
 * the in-process ActivityManager. Other schemes, including the "nmiap" purchase scheme, go to the
 * system as ACTION_VIEW intents.
 */
package com.zalvovan.uiview.tos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;

import java.util.Map;
import java.util.Set;

public class TosDeepLinkManager {
  private static final String TAG = TosDeepLinkManager.class.getName();

  /**
   * The intent always carries ACTION_VIEW and the URI, so in-process and system handling receive
   * the same data.
   */
  public static void startDeepLink(Uri uri) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(uri);

    // links with the game's own scheme are handled in-process
    if (uri.getScheme().equals(TosDeepLinkManager.getScheme())) {
      ActivityManager.getInstance().onNewIntent(intent);
    } else {
      // Any other scheme goes to the system. If no app handles it, the exception is only printed.
      // The application context may start an activity only into a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Context context = ActivityManager.getInstance().getApplicationContext();
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Keeps the URL's existing path and query and adds close=termsofservice at the end; the builder
   * encodes the value.
   */
  public static Uri appendClose(String url) {
    Uri uri = Uri.parse(url);
    Uri.Builder builder = uri.buildUpon();
    builder.appendQueryParameter("close", "termsofservice");

    uri = builder.build();
    Log.i(TAG, uri.toString());
    return uri;
  }

  public static Uri appendCallback(String url, String callback) {
    Uri uri = Uri.parse(url);
    Uri.Builder builder = uri.buildUpon();
    builder.appendQueryParameter("callback", callback);

    uri = builder.build();
    Log.i(TAG, uri.toString());
    return uri;
  }

  // nm{gameCode}://{host}/close
  public static Uri getCloseUri(String host) {
    Uri uri = new Uri.Builder()
            .scheme(getScheme())
            .authority(host)
            .path("close")
            .build();

    Log.i(TAG, uri.toString());
    return uri;
  }

  // nm{gameCode}://{host}/callback
  public static Uri getCallbackUri(String host) {
    Uri uri = new Uri.Builder()
            .scheme(getScheme())
            .authority(host)
            .path("callback")
            .build();

    Log.i(TAG, uri.toString());
    return uri;
  }

  // nm{gameCode}://{host}/showResult?location=...&viewState=...&level=...
  public static Uri getShowResultCallbackUri(String host, String viewState, String level, Map<String, String> params) {
    // location is fixed to TermsOfService.BUY_LIMIT as text, and viewState is always added.
    Uri.Builder builder = new Uri.Builder()
            .scheme(getScheme())
            .authority(host)
            .path("showResult")
            .appendQueryParameter("location", String.valueOf(TermsOfService.BUY_LIMIT))
            .appendQueryParameter("viewState", viewState);

    if (level != null) {
      builder.appendQueryParameter("level", level);
    }

    // Caller params follow the fixed ones in the map's iteration order. Empty keys, and keys
    // matching location or showResult in any case, are dropped, so they cannot add a second
    // location. Other keys, viewState and level included, are appended as given.
    if (null != params && params.size() > 0) {
      for (String key : params.keySet()) {
        if (TextUtils.isEmpty(key)
                || key.equalsIgnoreCase("location")
                || key.equalsIgnoreCase("showResult")) {
          continue;
        }
        builder.appendQueryParameter(key, params.get(key));
      }
    }

    Uri uri = builder.build();
    Log.i(TAG, uri.toString());
    return uri;
  }

  // nm{gameCode}://{host}/buylimit/isshow?result=true
  public static Uri getIsShowUri(String host, boolean result, Map<String, String> params) {
    Uri.Builder builder = new Uri.Builder()
            .scheme(getScheme())
            .authority(host)
            .path("buylimit")
            .appendPath("isshow")
            .appendQueryParameter("result", String.valueOf(result));

    // Only empty keys and host in any case are dropped. For example, host h, result true and
    // params {host:x, a:b} give nm<code>://h/buylimit/isshow?result=true&a=b.
    if (null != params && params.size() > 0) {
      for (String key : params.keySet()) {
        if (TextUtils.isEmpty(key) || key.equalsIgnoreCase("host")) {
          continue;
        }
        builder.appendQueryParameter(key, params.get(key));
      }
    }

    Uri uri = builder.build();
    Log.i(TAG, uri.toString());
    return uri;
  }

  // nm{gameCode}://{host}/buylimit/level?result={level}
  public static Uri getLimitLevelUri(String host, int result, Map<String, String> params) {
    // Filters params the same way as getIsShowUri. The level integer is written as decimal text,
    // so -1 becomes result=-1.
    Uri.Builder builder = new Uri.Builder()
            .scheme(getScheme())
            .authority(host)
            .path("buylimit")
            .appendPath("level")
            .appendQueryParameter("result", String.valueOf(result));

    if (null != params && params.size() > 0) {
      for (String key : params.keySet()) {
        if (TextUtils.isEmpty(key) || key.equalsIgnoreCase("host")) {
          continue;
        }
        builder.appendQueryParameter(key, params.get(key));
      }
    }

    Uri uri = builder.build();
    Log.i(TAG, uri.toString());
    return uri;
  }

  /**
   * Uses the fixed authority app.event.manager and path coppa/resetsession; unlike the other
   * builders, this one logs nothing.
   */
  public static Uri getParentCanceledUri() {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(getScheme());
    builder.authority("app.event.manager");
    builder.path("coppa/resetsession");

    return builder.build();
  }

  // nm{gameCode}://app.event.manager/purchase?resultCode=0
  public static Uri getRewardedUri() {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(getScheme());
    builder.authority("app.event.manager");
    builder.path("purchase");
    builder.appendQueryParameter("resultCode", "0");

    Uri uri = builder.build();
    Log.i(TAG, uri.toString());
    return uri;
  }

  // nmiap{gameCode}://purchase?storeType=...&gameCode=...&productCode=...&playerId=...&trackingId=...&pMode=WV&callbackUri=...
  public static Uri getPurchaseUri(String trackingId, String productCode) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme(getIAPScheme());
    builder.authority("purchase");
    builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
    builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
    builder.appendQueryParameter("productCode", productCode);
    builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
    builder.appendQueryParameter("trackingId", trackingId);
    builder.appendQueryParameter("pMode", "WV");
    // The callback is given as authority and path only, with no scheme.
    builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

    // cached network extension parameters
    Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
    if (null != keySet) {
      for (String key : keySet) {
        builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
      }
    }

    // worldId
    String worldId = SessionImpl.getInstance().getWorld();
    // worldId is left out when the session has none or it is empty.
    if (!TextUtils.isEmpty(worldId)) {
      builder.appendQueryParameter("worldId", worldId);
    }

    Uri uri = builder.build();
    Log.i(TAG, uri.toString());
    return uri;
  }

  /**
   * For example, game code abc gives nmabc. startDeepLink uses this same value to decide whether a
   * link stays in-process.
   */
  public static String getScheme() {
    return "nm" + ConfigurationImpl.getInstance().getGameCode();
  }

  public static String getIAPScheme() {
    return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
  }
}
