package coldfusion.runtime;

/**
 * Stand-in for the host server's boxed double number.
 */
public final class CFDouble extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFDouble(double value) {
        super(value);
    }
}
