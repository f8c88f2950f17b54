/*
 * STAND-IN: part of the stand-in server (see StubServer): the promotion pop-up and customer-support endpoints.
 */
package com.zalvovan.stubserver;

final class PromotionEndpoints {
    private PromotionEndpoints() {}

    static void register(StubServer server) {
    }
}
