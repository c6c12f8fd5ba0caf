/*
 * A dynamic-proxy handler that stands in for any callback interface: of(type) returns an
 * implementation that records every call instead of acting on it. count reads the text log, and
 * last reads the arguments kept per method name. Methods declared on Object are answered directly
 * and never logged.
 */
package com.nordanix.plugins.asocial;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Callbacks for tests: each call is logged as "name(args)", and the last arguments of each method are kept. */
public final class Calls implements InvocationHandler {
    /**
     * One entry per call, in call order, such as "onCloudPushSuccess(1, 1, [1, 2, 3])". Tests
     * compare these strings exactly, so any change to the format breaks them.
     */
    public final List<String> log = new ArrayList<>();
    /**
     * The map is keyed by method name only, so overloads share one slot and a later call replaces
     * the earlier one. last returns null for a method that was never called.
     */
    private final Map<String, Object[]> last = new HashMap<>();

    public <T> T of(Class<T> type) {
        // The proxy implements only the given interface and sends every call to this handler.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
    }

    public int count(String call) {
        return Collections.frequency(log, call);
    }

    public Object[] last(String method) {
        return last.get(method);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            // equals is identity, hashCode is the identity hash and toString is "Calls". This way,
            // putting a proxy in a hash collection neither logs a call nor returns null where an
            // int is expected.
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Calls";
        }
        StringBuilder call = new StringBuilder(method.getName()).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            Object arg = args[i];
            // Byte and object arrays are printed element by element, so new byte[] { 1, 2, 3 }
            // becomes "[1, 2, 3]". Anything else goes through String.valueOf, so a null argument
            // becomes "null".
            call.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? Arrays.toString((byte[]) arg)
                    : arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
        }
        log.add(call.append(')').toString());
        // For a method with no parameters, the stored arguments are null.
        last.put(method.getName(), args);
        // Every call returns null, which suits void and object-returning methods. A method
        // returning a primitive would throw a NullPointerException from the proxy.
        return null;
    }
}
