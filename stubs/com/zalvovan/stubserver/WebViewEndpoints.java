/*
 * STAND-IN: part of the stand-in server (see StubServer): the notice, coupon and common web view endpoints.
 */
package com.zalvovan.stubserver;

final class WebViewEndpoints {
    private WebViewEndpoints() {}

    static void register(StubServer server) {
    }
}
