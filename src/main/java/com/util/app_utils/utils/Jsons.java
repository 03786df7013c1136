/*
 * Reads and writes JSON with one shared Gson instance, which can be used from several threads.
 * Parse errors are caught and turned into a null result, so callers must check for null.
 */
package com.util.app_utils.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON to and from objects through one Gson. Text that does not parse gives null.
 */
public final class Jsons {
    private static final Gson GSON = new Gson();

    private Jsons() {
    }

    public static <T> T parseJson(String json, Class<T> type) {
        try {
            // Besides failed parses, Gson returns null for null or empty input.
            return GSON.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public static <T> List<T> parseJson2List(String json, Class<T> type) {
        try {
            // A parameterized List type makes Gson build elements of the given class rather than
            // generic maps.
            return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        // Not wrapped in a try block; a null object gives the text "null".
        return GSON.toJson(object);
    }
}
