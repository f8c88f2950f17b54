/*
 * A Volley request that sends a body, headers and priority set by the caller and returns the
 * response body as text. parseNetworkResponse inflates raw deflate data when Content-Encoding is
 * exactly deflate and otherwise decodes the bytes directly. The charset comes from the response
 * headers, with UTF-8 as the default.
 */
package com.zalvovan.network;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZalvovanRequest extends Request<String> {
    private static final String TAG = ZalvovanRequest.class.getName();

    /**
     * contentType and charSet must both be non-empty for the custom Content-Type to be used.
     */
    private String contentType;
    private String charSet;
    /**
     * Null until setBody is called.
     */
    private byte[] body;
    private Map<String, String> headers;
    private Priority priority;

    private Response.Listener<String> listener;

    public ZalvovanRequest(int method, String url, Priority priority, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.priority = priority;
        this.headers = headers;
        this.listener = listener;
    }

    /**
     * Skips delivery when no success listener was given.
     */
    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return this.body;
    }

    /**
     * Returns e.g. "application/json; charset=UTF-8" when both parts were set; otherwise Volley's
     * default.
     */
    @Override
    public String getBodyContentType() {
        String result = null;
        if (!TextUtils.isEmpty(contentType) && !TextUtils.isEmpty(charSet)) {
            result = contentType + "; charset=" + charSet;

        } else {
            result = super.getBodyContentType();
        }

        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return this.headers;
    }

    /**
     * A null priority falls back to Volley's default.
     */
    @Override
    public Priority getPriority() {
        return this.priority == null ? super.getPriority() : this.priority;
    }

    /**
     * Missing headers count as a parse error; an empty or absent body is a success with an empty
     * string.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        if (response == null || response.headers == null) {
            return Response.error(new ParseError(response));
        }

        if (response.data == null || response.data.length <= 0) {
            return Response.success("", HttpHeaderParser.parseCacheHeaders(response));
        }

        String contentEncoding = response.headers.get("Content-Encoding");
        if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.equals("deflate")) { // Deflate
            // true selects raw deflate data with no zlib header or checksum.
            Inflater inflater = new Inflater(true);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                inflater.setInput(response.data);
                byte[] decompressBuffer = new byte[1024];

                while (!inflater.finished()) {
                    int offset = inflater.inflate(decompressBuffer);
                    // No output while more input or a dictionary is needed means the data ended
                    // early, so it is reported as a parse error instead of looping forever.
                    if (offset == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        return Response.error(new ParseError(response));
                    }
                    out.write(decompressBuffer, 0, offset);
                }

                return Response.success(out.toString(HttpHeaderParser.parseCharset(response.headers, "UTF-8")), HttpHeaderParser.parseCacheHeaders(response));

            } catch (DataFormatException e) {
                e.printStackTrace();

                return Response.error(new ParseError(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                return Response.error(new ParseError(response));
            } finally {
                // Frees the Inflater's native resources on every exit path, including the early
                // error returns.
                inflater.end();
            }

        } else {    // normal
            try {
                return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

                return Response.error(new ParseError(response));
            }
        }
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setBodyContentType(String contentType, String charSet) {
        this.contentType = contentType;
        this.charSet = charSet;
    }
}
