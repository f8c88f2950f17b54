/*
 * STAND-IN: part of the stand-in server (see StubServer): the channel sign-in (Facebook, Google Play Games, EveryZalvovan) endpoints.
 */
package com.zalvovan.stubserver;

final class ChannelEndpoints {
    private ChannelEndpoints() {}

    static void register(StubServer server) {
    }
}
