package coldfusion.runtime;

/**
 * What the stand-ins of the host server's number boxes share: the boxed value.
 */
abstract class CFNumber extends Number {

    private static final long serialVersionUID = 1L;
    private final Number value;

    CFNumber(Number value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
