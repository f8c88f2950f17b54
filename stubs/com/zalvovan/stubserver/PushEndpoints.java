/*
 * STAND-IN: part of the stand-in server (see StubServer): the push endpoints.
 */
package com.zalvovan.stubserver;

final class PushEndpoints {
    private PushEndpoints() {}

    static void register(StubServer server) {
    }
}
