package coldfusion.runtime;

import java.util.TreeMap;

/**
 * Stand-in for the host server's struct: a map whose keys match case-insensitively and which
 * holds null values.
 */
public class Struct extends TreeMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
