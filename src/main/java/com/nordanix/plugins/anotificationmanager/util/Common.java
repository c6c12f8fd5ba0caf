package com.nordanix.plugins.anotificationmanager.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that treat null inputs as empty or default values; the private constructor keeps
 * the class from being instantiated.
 */
public class Common
{
    private Common() {}

    /**
     * Returns <code>obj.toString()</code> if <code>obj</code> is non-<code>null</code>;
     * otherwise, returns an empty string.
     * @param obj Object to convert to String
     * @return <code>obj.toString()</code> or an empty string
     */
    public static String str(Object obj)
    {
        // Null becomes the empty string rather than the text "null".
        return obj != null ? obj.toString() : "";
    }

    /**
     * Returns the concatenation of <code>objs</code> converted
     * to String with {@link Common#str(Object)}.
     * @param objs Objects to concatenate after converting to string
     * @return concatenation of results of calling {@link Common#str(Object)} on each element of objs
     */
    public static String str(Object... objs)
    {
        StringBuilder sb = new StringBuilder();
        // Null elements add nothing, so str("a", null, 3) gives "a3".
        for (Object o : objs) {
            sb.append(str(o));
        }

        return sb.toString();
    }

    /**
     * Convenience method equivalent to <code>get(map, key, <code>null</code>)</code>.
     */
    public static <T, V> V get(Map<T,V> map, T key)
    {
        return get(map, key, null);
    }

    /**
     * Retrieve a value from a map, or return the given default value if the key is not present.
     * If <code>map</code> or <code>key</code> are <code>null</code> then this function obviously cannot perform a retrieval.
     * Therefore in this case, the function returns <code>defaultVal</code>.
     * @param map Map from which to retrieve value, or <code>null</code>
     * @param key Key to look up, or <code>null</code>
     * @param defaultValue Value to return if no value can be retrieved
     * @return the mapped value (possibly <code>null</code>) or <code>defaultValue</code>
     */
    public static <T, V> V get(Map<T,V> map, T key, V defaultValue)
    {
        // A null map or key returns defaultValue without calling map.get, so maps that reject null
        // keys are never asked.
        if (map != null && key != null) {
            // key and map guaranteed non-null here
            V value = map.get(key);
            // containsKey separates a key mapped to null from an absent key. The first returns
            // null and only the second returns defaultValue. The extra lookup runs only when get
            // returned null.
            if (value != null || map.containsKey(key)) {
                // retrieved value is non-null or present in map
                return value;
            } // else fall through to return defaultValue below
        } // else map or key is null; fall through to return defaultValue

        return defaultValue;
    }

    /**
     * Join elements of <code>coll</code>, using the string representation of toJoin in between each element.
     * If <code>toJoin</code> is <code>null</code>, then the string representation will be the empty string.
     * If <code>coll</code> is <code>null</code> then the result will be the empty string.
     * @param toJoin Object whose string representation to join with
     * @param coll Collection of objects to join together, or null
     * @return A string joining elements of <code>coll</code> separated by <code>toJoin</code>
     */
    public static <T> String stringJoin(Object toJoin, Iterable<T> coll)
    {
        if (coll != null) {
            StringBuilder sb = new StringBuilder();
            // The separator goes only between elements: "," with [a, b, c] gives "a,b,c", one
            // element gives "a", and an empty collection gives "".
            boolean first = true;
            String joinString = str(toJoin);
            for (T obj : coll) {
                if (!first) {
                    sb.append(joinString);
                }
                first = false;
                // A null element still takes its slot as "", so [a, null, b] joined by "," gives
                // "a,,b".
                sb.append(str(obj));
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Join elements of <code>arr</code>,using the string representation of toJoin in between each element.
     * If <code>toJoin</code> is <code>null</code>, then the string representation will be the empty string.
     * @param toJoin Object whose string representation to join with
     * @param arr Array of objects to join (vararg)s
     * @return A string joining elements of <code>arr</code> separated by <code>toJoin</code>
     */
    @SafeVarargs
    public static <T> String stringJoin(Object toJoin, T... arr)
    {
        return stringJoin(toJoin, Arrays.asList(arr));
    }

    /**
     * Creates and returns a mutable list that is empty
     * @return empty mutable list
     */
    public static <T> List<T> mutlist()
    {
        return new ArrayList<T>();
    }

    /**
     * Creates and returns a mutable list containing the provided (variable arity)
     * @param arr a variable arity list of elements to add to the list
     * @return a mutable list containing all of arr
     */
    @SafeVarargs
    public static <T> List<T> mutlist(T... arr)
    {
        // Arrays.asList is fixed-size; copying it through mutlist(Collection) gives a list that
        // can grow and shrink.
        return mutlist(Arrays.asList(arr));
    }

    /**
     * Creates and returns a mutable list containing the contents of <code>coll</code>
     * or an empty mutable list if <code>coll</code> is <code>null</code>.
     * @param coll a collection of elements with which to initialize a mutable list, possibly <code>null</code>
     * @return a mutable list containing all elements of coll, or an empty mutable list if coll is <code>null</code>
     */
    public static <T> List<T> mutlist(Collection<? extends T> coll)
    {
        if (coll != null) {
            // The result is a copy, so later changes to coll do not show in it, and changes to it
            // do not reach coll.
            return new ArrayList<T>(coll);
        }
        else {
            return mutlist();
        }
    }

    /**
     * Creates and returns a mutable set that is empty
     * @return empty mutable set
     */
    public static <T> Set<T> mutset()
    {
        return new HashSet<T>();
    }

    /**
     * Creates and returns a mutable set containing the provided (variable arity)
     * @param arr a variable arity list of elements to add to the set
     * @return a mutable set containing all of arr
     */
    @SafeVarargs
    public static <T> Set<T> mutset(T... arr)
    {
        // Duplicates collapse and HashSet keeps no insertion order, so mutset(1, 1, 2) has two
        // elements.
        return new HashSet<T>(Arrays.asList(arr));
    }

    /**
     * Creates and returns a mutable set containing the contents of <code>coll</code>
     * or an empty mutable set if <code>coll</code> is <code>null</code>.
     * @param coll a collection of elements with which to initialize a mutable set, possibly <code>null</code>
     * @return a mutable set containing all elements of coll, or an empty mutable set if coll is <code>null</code>
     */
    public static <T> Set<T> mutset(Collection<? extends T> coll)
    {
        if (coll != null) {
            return new HashSet<T>(coll);
        }
        else {
            return mutset();
        }
    }

    /**
     * Creates and returns a mutable map that is empty
     * @return empty mutable map
     */
    public static <T, V> Map<T, V> mutmap()
    {
        return new HashMap<T, V>();
    }

    /**
     * Creates and returns a mutable map initialized with key-value pairs (for convenience of use).
     * <code>arr</code> is a variable arity (varadic) input that must have an even number of elements.
     * The even-indexed elements are taken as keys, and the odd-indexed are taken as values.
     * Mismatching array elements are a programmer error.
     * @param arr array of keys and values to initialize the map with alternatingly (k0, v0, k1, v1, ...)
     * @throws IllegalArgumentException if <code>arr</code> has an odd number of elements
     * @return a mutable map with the above-specified initialization
     */
    @SafeVarargs
    public static <T> Map<T, T> mutmap(T... arr)
    {
        // Odd lengths are rejected before any put, since the last key would have no value. Three
        // elements give 3 & 1 = 1 and throw.
        if ((arr.length & 1) != 0) {
            throw new IllegalArgumentException("arr.length must be even");
        }

        Map<T, T> map = mutmap();
        for (int i = 0; i < arr.length; i += 2) {
            // Keys and values share type T. A repeated key keeps its last value, so mutmap("a",
            // "1", "a", "2") maps a to 2.
            map.put(arr[i], arr[i + 1]);
        }

        return map;
    }

    /**
     * Returns the first argument if it is not <code>null</code>, otherwise the second argument.
     * @param a Preferred value, possibly null
     * @param b Backup value, possibly null
     * @return <code>a</code> if it is non-null, otherwise <code>b</code>
     */
    public static <T> T or(T a, T b)
    {
        // Only null falls back to b; empty strings, zero and false are returned as a.
        return a != null ? a : b;
    }
}
