package coldfusion.runtime;

/**
 * Stand-in for the host server's boxed int number.
 */
public final class CFInteger extends Number {

    private static final long serialVersionUID = 1L;
    private final int value;

    public CFInteger(int value) {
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
