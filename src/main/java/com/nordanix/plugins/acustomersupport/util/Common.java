/*
 * Static helpers used across the plugin. They cover argument checks, rethrowing checked exceptions
 * as unchecked ones, posting work to the Android main thread, null-tolerant string building, and
 * map creation and lookup. The only shared state is a handler bound to the main looper.
 */
package com.nordanix.plugins.acustomersupport.util;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class Common {
    /**
     * Bound to the main looper when the class loads, so runOnUIThread can queue work there from
     * any thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Common() {
    }

    public static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean condition, String errMsg) {
        if (!condition) {
            throw errMsg != null ? new IllegalArgumentException(errMsg) : new IllegalArgumentException();
        }
    }

    /**
     * Never returns normally. The return type lets callers write "throw propagate(ex)" so the
     * compiler treats the branch as ended. Errors and runtime exceptions are rethrown unchanged,
     * and checked ones are wrapped.
     */
    public static RuntimeException propagate(Throwable ex) {
        if (ex instanceof Error) {
            throw (Error) ex;
        } else if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
        } else {
            throw new RuntimeException(ex);
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        // Handler.post returns false when the looper is quitting and the runnable would never run,
        // so that case fails loudly.
        if (!MAIN_HANDLER.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static String str(Object value) {
        return value != null ? value.toString() : "";
    }

    public static String str(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            builder.append(str(value));
        }
        return builder.toString();
    }

    public static <V> V get(Map<?, ?> map, Object key) {
        return get(map, key, null);
    }

    /**
     * The value is cast to the caller's type unchecked, so a value of another type fails where it
     * is used.
     */
    @SuppressWarnings("unchecked")
    public static <V> V get(Map<?, ?> map, Object key, V defaultVal) {
        V ret = defaultVal;
        if (map != null && key != null) {
            V item = (V) map.get(key);
            // A null from map.get is ambiguous, and containsKey separates the two cases. With
            // {"a": null} and default 5, key "a" gives null and key "b" gives 5.
            if (item != null || map.containsKey(key)) {
                ret = item;
            }
        }
        return ret;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do: the stream is done with
            }
        }
    }

    public static <T> String stringJoin(Object joinString, Iterable<T> items) {
        String ret = "";
        if (items != null) {
            StringBuilder builder = new StringBuilder();
            String joinStr = str(joinString);

            // The separator goes only between items. For ["a", "b"] joined by ", " the result is
            // "a, b", and an empty iterable gives "".
            boolean first = true;
            for (T item : items) {
                if (!first) {
                    builder.append(joinStr);
                }
                first = false;
                builder.append(str(item));
            }

            ret = builder.toString();
        }
        return ret;
    }

    @SafeVarargs
    public static <T> String stringJoin(Object joinString, T... items) {
        return stringJoin(joinString, Arrays.asList(items));
    }

    @SuppressWarnings("PointlessBitwiseExpression")
    @SafeVarargs
    public static <T> Map<T, T> mutmap(T... arr) {
        // Arguments alternate key, value. ("k1", "v1", "k2", "v2") gives {k1=v1, k2=v2}, and a
        // repeated key keeps its last value.
        require((arr.length & 1) == 0, "arr.length must be even");
        Map<T, T> map = mutmap();
        for (int i = 0; i < arr.length; i += 2) {
            map.put(arr[i + 0], arr[i + 1]);
        }
        return map;
    }

    /**
     * Lets a Callable run where checked exceptions can't be declared; any checked exception is
     * wrapped by propagate.
     */
    public static <T> T call(Callable<T> fn) {
        try {
            return fn.call();
        } catch (Exception ex) {
            throw propagate(ex);
        }
    }

    public static <K, V> Map<K, V> mutmap() {
        return new HashMap<>();
    }

    public static Object toObject(String val) {
        if (val == null) {
            return null;
        }
        Object ret = val;
        // "true" and "false" in any case stay strings, and only decimal values in int range become
        // Integer. "42" gives 42, while "3000000000" fails to parse and stays a string.
        if (!val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")) {
            try {
                int i = Integer.parseInt(val);
                ret = i;
            } catch (NumberFormatException e) {
                // not an integer: keep the original string
            }
        }
        return ret;
    }

    /**
     * Returns b whenever a is null, even if b is null too.
     */
    public static <T> T or(T a, T b) {
        return a != null ? a : b;
    }
}
