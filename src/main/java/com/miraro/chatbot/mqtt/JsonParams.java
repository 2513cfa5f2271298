/*
 * Wraps one JSON object so callers can read typed values without handling exceptions. A key that
 * is missing, or that holds the wrong type, gives null, or an empty list for getList. Nested
 * objects and arrays of objects come back wrapped in this same class, so lookups can be chained.
 */
package com.miraro.chatbot.mqtt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 参数辅助类
 * 方便解析 MQTT 返回的数据
 */
public class JsonParams {

    private JSONObject json;
    private String jsonText;

    public JsonParams(JSONObject json) {
        this.json = json;
        // The text is taken once here, so later changes to the wrapped object do not show in
        // getJsonText; a null object throws NullPointerException at this call.
        this.jsonText = json.toString();
    }

    public boolean has(String key) {
        try {
            return json.has(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getString(String key) {
        // A missing key returns null quietly. A present key of the wrong type reaches the catch,
        // which prints a stack trace and also returns null.
        if (!has(key)) {
            return null;
        }
        try {
            return json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The boxed return type lets null mean absent, distinct from a stored 0.
     */
    public Integer getInt(String key) {
        if (!has(key)) {
            return null;
        }
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Long getLong(String key) {
        if (!has(key)) {
            return null;
        }
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JsonParams getObject(String key) {
        if (!has(key)) {
            return null;
        }
        try {
            JSONObject nested = json.getJSONObject(key);
            return new JsonParams(nested);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<JsonParams> getList(String key) {
        List<JsonParams> items = new ArrayList<JsonParams>();
        // A missing key gives an empty list, not null. An element that is not an object throws
        // inside the loop, so the list keeps only the elements before it: for [{a}, 5, {b}] the
        // result holds one item.
        if (!has(key)) {
            return items;
        }
        try {
            JSONArray array = json.getJSONArray(key);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new JsonParams(item));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public String getJsonText() {
        return jsonText;
    }
}
