/*
 * Carries a caller-supplied header map on a Volley image request.
 */
package com.zalvovan.network;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Collections;
import java.util.Map;

/**
 * A Volley image request that sends the SDK's headers; the image is decoded at full size.
 */
public class ZalvovanImageRequest extends ImageRequest {
    private final Map<String, String> headers;

    public ZalvovanImageRequest(String url, Map<String, String> headers, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        // A maximum width and height of 0 tell Volley not to downscale the decoded bitmap, so the
        // scale type has nothing to act on.
        super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        // With no headers given, it sends none, as Volley's default would.
        return headers == null ? Collections.<String, String>emptyMap() : headers;
    }
}
