package coldfusion.runtime;

/**
 * Stand-in for the host server's boxed long number.
 */
public final class CFLong extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFLong(long value) {
        super(value);
    }
}
