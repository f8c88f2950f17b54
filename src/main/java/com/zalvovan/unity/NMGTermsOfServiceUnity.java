/*
 * Bridges the terms of service UI to Unity. execute turns a JSON object string into a flat map of
 * its top-level keys and passes it with a type number, which Unity reads from the four getters.
 * The listener forwards each response as a message with the response type and a JSON copy of the
 * response map, where the Result under the key result is expanded into domain, code, detail code
 * and message.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.uiview.TermsOfService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGTermsOfServiceUnity {
    private static final String TAG = NMGTermsOfServiceUnity.class.getCanonicalName();

    public static final String VERSION = "2.0.0.4300.1";

    /**
     * JSON errors are only printed, so the returned object may lack the fields after the failing
     * put.
     */
    private static JSONObject makeResult(Result result) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("domain", result.getDomain());
            obj.put("code", result.getCode());
            obj.put("detailCode", result.getDetailCode());
            obj.put("message", result.getMessage());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * A null context sends an empty map, and malformed JSON fails in the JSONObject constructor,
     * is printed, and also leaves the map empty. Values are copied as the JSON library parsed
     * them, so nested objects stay JSONObject rather than becoming maps.
     */
    public static int nmg_terms_of_service_execute(int termsOfServiceType, String context) {
        Log.i(TAG, "nmg_terms_of_service_execute");
        Map<String, Object> tos = new HashMap<>();
        if (context != null) {
            try {
                JSONObject object = new JSONObject(context);
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    tos.put(key, object.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return TermsOfService.execute(termsOfServiceType, tos);
    }

    /**
     * These getters expose the TermsOfService type constants so Unity can pass them back to
     * execute.
     */
    public static int nmg_terms_of_service_get_buy_limit() {
        return TermsOfService.BUY_LIMIT;
    }

    public static int nmg_terms_of_service_get_coppa() {
        return TermsOfService.COPPA;
    }

    public static int nmg_terms_of_service_get_location_info() {
        return TermsOfService.LOCATION_INFO;
    }

    public static int nmg_terms_of_service_get_terms_of_service() {
        return TermsOfService.TERMS_OF_SERVICE;
    }

    public static boolean nmg_terms_of_service_removeTermsOfServiceListener() {
        Log.i(TAG, "nmg_terms_of_service_removeTermsOfServiceListener");
        return TermsOfService.removeTermsOfServiceListener();
    }

    /**
     * handlerNum 0 only logs a warning and does not touch any listener already set.
     */
    public static void nmg_terms_of_service_setTermsOfServiceListener(final int handlerNum) {
        Log.i(TAG, "nmg_terms_of_service_setTermsOfServiceListener " + handlerNum);
        if (handlerNum == 0) {
            Log.w(TAG, "handlerNum is '0'");
        } else {
            TermsOfService.setTermsOfServiceListener(new TermsOfService.TermsOfServiceListener() {
                @Override
                public void onReceived(int responseType, Map<String, Object> responseDictionary) {
                    NMGMessage message = new NMGMessage(handlerNum);
                    message.put("responseType", responseType);
                    JSONObject result = new JSONObject();
                    for (String key : responseDictionary.keySet()) {
                        Object value = responseDictionary.get(key);
                        try {
                            // The result key is matched ignoring case; if its value is not a
                            // Result the cast fails, is printed, and the key is left out. All
                            // other values are put as they are.
                            if (key.equalsIgnoreCase("result")) {
                                try {
                                    result.put(key, makeResult((Result) value));
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                result.put(key, value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    message.put("responseDictionary", result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }
}
