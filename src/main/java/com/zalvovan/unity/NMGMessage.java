/*
 * Wraps an org.json object that carries a handler number, an optional result and named values, and
 * serializes it with toString. Constructors write handlerNum first and then the result fields.
 * Later put calls convert Maps and Iterables, however deeply nested, into JSON before storing
 * them. A JSONException is printed and not thrown, so a message is always built, even if some keys
 * are missing.
 */
package com.zalvovan.unity;

import com.zalvovan.Result;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGMessage {
    /**
     * Every put writes into this object, and toString serializes it.
     */
    JSONObject message;

    public NMGMessage (int handlerNum) {
        message = new JSONObject();
        putHandler(handlerNum);
    }

    public NMGMessage (int handlerNum, Result result) {
        this(handlerNum);
        putResult(result);
    }

    private void putHandler(int handlerNum) {
        try {
            message.put("handlerNum", handlerNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result adds no result key, so the message then holds only handlerNum and any values
     * added with put.
     */
    private void putResult(Result result) {
        if (result != null) {
            JSONObject resultObject = new JSONObject();
            try {
                resultObject.put("domain", result.getDomain());
                resultObject.put("code", result.getCode());
                resultObject.put("detailCode", result.getDetailCode());
                resultObject.put("message", result.getMessage());
                message.put("result", resultObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recursively turns Maps into JSONObjects, with keys taken from toString, and Iterables into
     * JSONArrays. Anything else, including null, is returned unchanged. For example, a List
     * holding one Map {a=1} becomes [{"a":1}].
     */
    private Object toJSON(Object obj) {
        if (obj instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) obj;
            for (Object key : map.keySet()) {
                try {
                    // If one entry throws, its exception is printed and that entry is dropped,
                    // while the remaining entries are still added.
                    json.put(key.toString(), toJSON(map.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        }
        if (obj instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object item : ((Iterable) obj)) {
                json.put(toJSON(item));
            }
            return json;
        } else
            return obj;
    }

    public void put(String name, Object obj) {
        // A null value is skipped, so its key is absent from the output instead of present with a
        // null value.
        if (obj != null) {
            try {
                message.put(name, toJSON(obj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
