package com.zalvovan.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Volley's network layer over HttpURLConnection, with the retry rules of Volley's BasicNetwork
 * (timeouts and 401/403 retried through the request's RetryPolicy; 5xx and lost connections as
 * the request allows). BasicNetwork itself needs a BaseHttpStack, whose legacy
 * org.apache.http method cannot be linked where that library is absent (a plain JVM).
 */
class UrlConnectionNetwork implements Network {
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        while (true) {
            long start = System.currentTimeMillis();
            NetworkResponse response = null;
            try {
                HttpURLConnection connection = open(request);
                int status = connection.getResponseCode();
                List<Header> headers = new ArrayList<Header>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        for (String value : header.getValue()) {
                            headers.add(new Header(header.getKey(), value));
                        }
                    }
                }
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] data = read(in);
                connection.disconnect();
                response = new NetworkResponse(status, data, false, System.currentTimeMillis() - start, headers);
                if (status >= 200 && status <= 299) {
                    return response;
                }
                if (status == 401 || status == 403) {
                    request.getRetryPolicy().retry(new AuthFailureError(response));
                } else if (status >= 400 && status <= 499) {
                    throw new ClientError(response);
                } else if (status >= 500 && request.shouldRetryServerErrors()) {
                    request.getRetryPolicy().retry(new ServerError(response));
                } else {
                    throw new ServerError(response);
                }
            } catch (SocketTimeoutException e) {
                request.getRetryPolicy().retry(new TimeoutError());
            } catch (IOException e) {
                if (!request.shouldRetryConnectionErrors()) {
                    throw new NoConnectionError(e);
                }
                request.getRetryPolicy().retry(new NoConnectionError(e));
            }
        }
    }

    private static HttpURLConnection open(Request<?> request) throws IOException, AuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        int method = request.getMethod() < 0 ? (request.getBody() == null ? 0 : 1) : request.getMethod();
        connection.setRequestMethod(METHODS[method]);
        byte[] body = method == 0 ? null : request.getBody();
        if (body != null) {
            // The request's own headers, set next, may override it.
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        return connection;
    }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
