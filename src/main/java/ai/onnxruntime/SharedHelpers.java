/*
 * Static helpers that append their arguments in order to a StringBuilder, put a char into a map,
 * sum ints, throw ClassCastException, attach a checked-change listener to a CheckBox and pass an
 * exception message to Logger.e. None keeps state. Methods that take a caller's StringBuilder
 * append to that builder, so the caller sees it grow.
 */
package ai.onnxruntime;

import android.widget.CheckBox;

import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.TtsSettingsCheckedListener;
import com.quadatix.rasascreenreader.untils.Logger;

// Shared string-building, casting and listener helpers.
public abstract class SharedHelpers {

    // Fails the cast for any non-null argument.
    public static void failCastUnlessNull(Object o) { if (o != null) throw new ClassCastException(); }
    /**
     * The sum wraps on int overflow; for example, Integer.MAX_VALUE, 1, 0 and 0 give
     * Integer.MIN_VALUE.
     */
    public static int a(int a, int b, int c, int d) { return a + b + c + d; }

    public static Character c(
            char value, java.util.HashMap map, Character key, char retVal) {
        // If the key is already in the map, its old value is replaced; the returned retVal does
        // not depend on the map.
        map.put(key, value);
        return retVal;
    }

    /**
     * The StringBuilder(String) constructor throws NullPointerException for a null start; for
     * example, e("size=", 3) gives "size=3".
     */
    public static String e(String start, int size) {
        return new StringBuilder(start).append(size).toString();
    }

    public static String f(String start, int n, String end) {
        return new StringBuilder(start).append(n).append(end).toString();
    }

    public static String g(String prefix, int date,
                                                       String insert, int minSdk) {
        return new StringBuilder(prefix)
            .append(date).append(insert).append(minSdk).toString();
    }

    public static String h(String a, long b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static String j(String start, Class<?> clazz) {
        return new StringBuilder(start).append(clazz).toString();
    }

    public static String k(String head, String tail) {
        return new StringBuilder(head).append(tail).toString();
    }

    public static String l(String arg1, String arg2, String arg3) {
        return new StringBuilder(arg1).append(arg2).append(arg3).toString();
    }

    /**
     * This mutates the caller's builder, so earlier text stays: starting from "a", appending 1 and
     * "b" returns "a1b".
     */
    public static String appendAndGet(StringBuilder s, int i, String s1) {
        s.append(i);
        s.append(s1);
        return s.toString();
    }

    public static String n(StringBuilder s, String s1, String s2) {
        s.append(s1);
        s.append(s2);
        return s.toString();
    }

    public static StringBuilder builder(String text) {
        // Appending to an empty builder turns a null text into "null", where the overloads that
        // pass their first string to the constructor throw instead.
        return new StringBuilder().append(text);
    }

    public static StringBuilder builder(
            String prefix, int minSdk, String insert) {
        return new StringBuilder(prefix).append(minSdk).append(insert);
    }

    public static StringBuilder builder(String arg1, String arg2) {
        return new StringBuilder().append(arg1).append(arg2);
    }

    public static StringBuilder builder(
            String arg1, String arg2, String arg3) {
        return new StringBuilder(arg1).append(arg2).append(arg3);
    }

    public static void v(TtsSettingsActivity activity, int i, CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(new TtsSettingsCheckedListener(activity, i));
    }

    public static void logError(Exception e, StringBuilder sb, String TAG) {
        sb.append(e.getMessage());
        Logger.e(TAG, sb.toString());
    }

    // Always fails the cast.
    public static void x(Object obj) {
        throw new ClassCastException();
    }

    public static void y(String text, int start, int end, StringBuilder sb, String suffix) {
        // substring throws IndexOutOfBoundsException when start is negative, end is past the
        // length or start is past end, and then nothing is appended.
        sb.append(text.substring(start, end));
        sb.append(suffix);
    }

    public static String concat(String prefix, String num) {
        return prefix + num;
    }
}
