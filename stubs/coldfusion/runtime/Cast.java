package coldfusion.runtime;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the host server's casts between its loosely typed values: numbers convert from any
 * Number (the host's number boxes included) or numeric string.
 */
public final class Cast {

    private Cast() {
    }

    public static Map _Map(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map;
        }
        throw new ClassCastException("Cannot convert " + describe(value) + " to a struct");
    }

    public static int _int(Object value) {
        return toNumber(value).intValue();
    }

    public static long _long(Object value) {
        return toNumber(value).longValue();
    }

    public static double _double(Object value) {
        return toNumber(value).doubleValue();
    }

    public static String _String(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number number) {
            return number;
        }
        if (value instanceof String text) {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException ex) {
                // reported below
            }
        }
        throw new ClassCastException("Cannot convert " + describe(value) + " to a number");
    }

    private static String describe(Object value) {
        return value == null ? "null" : "the value " + value;
    }
}
