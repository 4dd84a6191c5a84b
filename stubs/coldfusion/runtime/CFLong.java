package coldfusion.runtime;

/**
 * Stand-in for the host server's boxed long number.
 */
public final class CFLong extends Number {

    private static final long serialVersionUID = 1L;
    private final long value;

    public CFLong(long value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
