package coldfusion.cloud.validator;

import java.math.BigDecimal;

/**
 * Stand-in for the host server's validator: refuses anything but a whole number from 1 up to the
 * largest long.
 */
public class CFPositiveLongValidator implements Validator {

    private final String field;
    private final BigDecimal max;

    public CFPositiveLongValidator(String field) {
        this(field, Long.MAX_VALUE);
    }

    protected CFPositiveLongValidator(String field, long max) {
        this.field = field;
        this.max = BigDecimal.valueOf(max);
    }

    @Override
    public void validate(String ignored, Object value) {
        if (value == null) {
            return;
        }
        BigDecimal number = CFDoubleValidator.toDecimal(value);
        if (number == null || number.signum() <= 0 || number.stripTrailingZeros().scale() > 0
                || number.compareTo(max) > 0) {
            throw new FieldValidationFailedException(field, "it must be a positive whole number up to " + max);
        }
    }
}
