/*
 * Collects request parameters into a JSON object through chainable put overloads, then renders
 * them as JSON text or as a URL-encoded query string. Every put returns this. Null keys are
 * ignored, as are null values for the String, JSONArray and JSONObject overloads. Any
 * JSONException is swallowed, so a chain of calls never breaks. Because the JSON field is
 * transient, Java serialization writes the JSON text after the default fields and rebuilds the
 * object from that text on read.
 */
package com.util.app_utils.atom;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP请求参数体
 */

public class HttpParams implements Serializable {

    private static final long serialVersionUID = 371097199844879666L;

    /** JSONObject is not serializable: writeObject and readObject carry it as its JSON text. */
    transient JSONObject jsonObject;

    public JSONObject getJsonObj() {
        return jsonObject;
    }

    public HttpParams() {
        super();
        // The initial store is the inner serializable subclass; after deserialization the field
        // holds a plain JSONObject built from the saved text.
        this.jsonObject = new InKeJSONObject();
    }

    public HttpParams put(String key, String value) {
        // A null value is skipped rather than passed to org.json, so putting null never removes a
        // key that is already stored.
        if (key == null || value == null) {
            return this;
        }

        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }

        return this;
    }

    public HttpParams put(String key, JSONArray value) {
        if (key == null || value == null) {
            return this;
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public HttpParams put(String key, JSONObject value) {
        if (key == null || value == null) {
            return this;
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
        return this;
    }

    public HttpParams put(String key, int value) {
        if (key == null) {
            return this;
        }

        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }

        return this;
    }

    public HttpParams put(String key, boolean value) {
        if (key == null) {
            return this;
        }

        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }

        return this;

    }

    public HttpParams put(String key, long value) {
        if (key == null) {
            return this;
        }

        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }

        return this;
    }

    public HttpParams put(String key, double value) {
        if (key == null) {
            return this;
        }

        // org.json rejects NaN and infinite doubles with JSONException; that is swallowed here, so
        // such a value is simply not stored.
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }

        return this;
    }

    public HttpParams putAll(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return this;
        }

        // Each entry goes through put(String, String), so entries with a null value are skipped
        // and a key already present in this object is overwritten.
        for (String key : params.keySet()) {
            put(key, params.get(key));
        }

        return this;
    }

    public Object get(String key) {
        try {
            // org.json throws JSONException for an absent key; that becomes null here.
            return jsonObject.get(key);
        } catch (JSONException e) {
            return null;
        }
    }


    public String toJsonString() {
        return jsonObject.toString();
    }

    public JSONObject toJson() {
        // Returns the live object, not a copy, so changes made through it show up in this instance
        // and in toJsonString.
        return jsonObject;
    }

    public String toUrlString() {
        Iterator<String> keys = jsonObject.keys();
        StringBuilder builder = new StringBuilder();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers, booleans and nested JSON into text. Only the value is
            // URL-encoded and the key is appended as is. For example, a → "x y" and n → 3 give
            // a=x+y&n=3.
            String value = jsonObject.optString(key);
            if (value != null) {
                // The separator goes before every pair except the first.
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(key);
                builder.append("=");
                try {
                    // Java guarantees UTF-8 support, so the empty catch is not reached in
                    // practice.
                    builder.append(URLEncoder.encode(value, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return toUrlString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The default fields come first, then the JSON text; readObject reads them back in this
        // same order.
        out.defaultWriteObject();
        out.writeObject(jsonObject.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // Malformed saved text is rethrown as InvalidObjectException, so it surfaces as a
            // serialization failure.
            jsonObject = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    private class InKeJSONObject extends JSONObject implements Serializable {
        private static final long serialVersionUID = 9105657657077744500L;
    }
}
