package coldfusion.cloud.util;

import java.util.TreeMap;

/**
 * Stand-in for the host server's map from a field name, matched case-insensitively, to what sets
 * and validates that field of a T.
 */
public class ConsumerMap<T> extends TreeMap<String, ConsumerValidator<T, Object>> {

    private static final long serialVersionUID = 1L;

    public ConsumerMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
