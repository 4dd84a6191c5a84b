package coldfusion.runtime;

import java.util.ArrayList;

/**
 * Stand-in for the host server's array: a raw list, which the host hands on wherever a typed
 * list or a collection is expected.
 */
@SuppressWarnings("rawtypes")
public class Array extends ArrayList {

    private static final long serialVersionUID = 1L;
}
