/*
 * STAND-IN: the Facebook SDK's Graph API response: the JSON object on success, or an error (then
 * getJSONObject() is null).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject graphObject;
    private final JSONObject error;

    public GraphResponse(GraphRequest request, JSONObject graphObject, JSONObject error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject + ", error: " + error + "}";
    }
}
