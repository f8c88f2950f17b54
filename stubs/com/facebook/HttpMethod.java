/*
 * STAND-IN: the Facebook SDK's Graph API request methods.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
