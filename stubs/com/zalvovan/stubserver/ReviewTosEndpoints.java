/*
 * STAND-IN: part of the stand-in server (see StubServer): the game review and terms-of-service endpoints.
 */
package com.zalvovan.stubserver;

final class ReviewTosEndpoints {
    private ReviewTosEndpoints() {}

    static void register(StubServer server) {
    }
}
