/*
 * Wraps a java.util.logging Logger with five level methods, t, d, i, w and e, mapped to FINEST,
 * FINE, INFO, WARNING and SEVERE. Each checks isLoggable first, so the message is formatted only
 * when it will be logged. Arguments are a message plus a flat list of alternating keys and values,
 * optionally ending with an Object[] of more pairs. format turns them into a prefixed JSON array,
 * and findThrowable picks out the value under key e to pass as the record's throwable.
 */
package csdk.glucustomersupport.util.log;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINEST;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import android.text.TextUtils;

import com.nordanix.plugins.acustomersupport.util.Common;

import csdk.glucustomersupport.util.JsonUtil;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONStringer;

public class YLogger {

    private final Logger log;

    public YLogger(Logger log) {
        this.log = log;
    }

    public void t(String string, Object... plist) {
        // When FINEST is off, neither format nor findThrowable runs, so callers need no level
        // check of their own.
        if (isTraceEnabled()) {
            log.log(FINEST, format(string, plist), findThrowable(plist));
        }
    }

    public void d(String string, Object... plist) {
        if (isDebugEnabled()) {
            log.log(FINE, format(string, plist), findThrowable(plist));
        }
    }

    public void i(String string, Object... plist) {
        if (isInfoEnabled()) {
            log.log(INFO, format(string, plist), findThrowable(plist));
        }
    }

    public void w(String string, Object... plist) {
        if (isWarnEnabled()) {
            log.log(WARNING, format(string, plist), findThrowable(plist));
        }
    }

    public void e(String string, Object... plist) {
        if (isErrorEnabled()) {
            log.log(SEVERE, format(string, plist), findThrowable(plist));
        }
    }

    public boolean isTraceEnabled() {  
        return log.isLoggable(FINEST);
    }

    public boolean isDebugEnabled() {
        return log.isLoggable(FINE);
    }

    public boolean isInfoEnabled() {
        return log.isLoggable(INFO);
    }

    public boolean isWarnEnabled() {
        return log.isLoggable(WARNING);
    }

    public boolean isErrorEnabled() {
        return log.isLoggable(SEVERE);
    }

    /**
     * The result is the fixed prefix followed by a JSON array of the message and one object
     * holding the pairs, with the tail pairs appended to that same object after the main ones.
     */
    public static String format(String string, Object... plist) {
        try {
            JSONStringer stringer = new JSONStringer().array().value(string).object();
            appendPlistToJson(stringer, plist);

            final Object[] tail = plistTail(plist);
            if (null != tail) {
                appendPlistToJson(stringer, tail);
            }

            stringer.endObject().endArray();

            return "#evu" + stringer.toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown through Common.propagate, so callers need no
            // catch.
            throw Common.propagate(e);
        }
    }

    /**
     * A throwable among the main pairs wins over one in the tail; with neither, the record is
     * logged without a throwable.
     */
    public static Throwable findThrowable(Object... plist) {
        final Throwable primaryThrowable = findThrowableNoTail(plist);
        if (null != primaryThrowable) {
            return primaryThrowable;
        }

        final Object[] tail = plistTail(plist);
        return null != tail ? findThrowableNoTail(tail) : null;
    }

    private static Throwable findThrowableNoTail(Object... plist) {
        // An odd trailing element is left out of the pair walk; plistTail handles it.
        final int size = plist.length - plist.length % 2;
        for (int i = 0; i < size; i += 2) {
            // Keys at even positions are cast to String, so each of them must be a String or null
            // whenever findThrowable runs.
            final String k = (String) plist[i];
            if (TextUtils.equals(k, "e")) {
                final Object v = plist[i + 1];
                if (v instanceof Throwable) {
                    return (Throwable) v;
                }
            }
        }
        return null;
    }

    // An odd trailing element that is an Object[] holds further key/value pairs
    private static Object[] plistTail(Object[] plist) {
        // For ("a", 1, extra) the length is 3 and size is 2, so plist[2] is returned when it is an
        // Object[]; even-length lists have no tail. Only one level is followed: a tail's own
        // trailing array is ignored.
        final int itemsCount = plist.length;
        final int size = itemsCount - itemsCount % 2;
        if (size < itemsCount) {
            final Object last = plist[size];
            if (last instanceof Object[]) {
                return (Object[]) last;
            }
        }
        return null;
    }

    private static void appendPlistToJson(final JSONStringer json, Object[] plist) throws JSONException {
        final int itemsCount = plist.length;
        final int size = itemsCount - itemsCount % 2;
        for (int i = 0; i < size; i += 2) {
            final Object k = plist[i];
            final Object v = plist[i + 1];

            // Pairs whose key is not a String are skipped; each other pair is written by
            // JsonUtil.optKeyValue.
            if (k instanceof String) {
                JsonUtil.optKeyValue(json, (String) k, v);
            }
        }
    }
}
