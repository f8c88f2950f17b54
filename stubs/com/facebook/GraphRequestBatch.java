/*
 * STAND-IN: the Facebook SDK's batch of Graph API requests. executeAsync() has the local Facebook
 * account answer each request on a worker thread and runs the callbacks on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.LocalFacebookAccount;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestBatch {
    private final List<GraphRequest> requests = new ArrayList<GraphRequest>();

    /**
     * Only checks the argument in this stub and keeps nothing, unlike the Facebook SDK, which
     * stores the value as the timeout for the batch's requests.
     */
    public void setTimeout(int timeoutInMilliseconds) {
        if (timeoutInMilliseconds < 0) {
            throw new IllegalArgumentException("Argument timeoutInMilliseconds must be >= 0.");
        }
    }

    public boolean add(GraphRequest request) {
        return requests.add(request);
    }

    public void executeAsync() {
        final List<GraphRequest> batch = new ArrayList<GraphRequest>(requests);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                for (final GraphRequest request : batch) {
                    final GraphResponse response = LocalFacebookAccount.answer(request);
                    if (request.getCallback() != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                request.getCallback().onCompleted(response);
                            }
                        });
                    }
                }
            }
        }, "GraphRequestBatch");
        worker.setDaemon(true);
        worker.start();
    }
}
