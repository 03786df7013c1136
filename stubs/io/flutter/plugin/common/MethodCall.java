// Stand-in for Flutter's MethodCall (the engine is a host, not rebuilt).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** A map argument's value; null when the arguments are null; throws when they are not a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // A JSONObject argument throws here, whereas Flutter reads its keys just as it reads a
        // map's.
        if (!(arguments instanceof Map)) {
            throw new ClassCastException("arguments are not a map: " + arguments);
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }

    public boolean hasArgument(String key) {
        if (arguments == null) {
            return false;
        }
        if (!(arguments instanceof Map)) {
            throw new ClassCastException("arguments are not a map: " + arguments);
        }
        return ((Map<?, ?>) arguments).containsKey(key);
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
