package coldfusion.runtime;

/**
 * Stand-in for the host server's boxed int number.
 */
public final class CFInteger extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFInteger(int value) {
        super(value);
    }
}
