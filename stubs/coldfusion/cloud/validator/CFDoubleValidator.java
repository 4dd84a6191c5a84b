package coldfusion.cloud.validator;

import java.math.BigDecimal;

/**
 * Stand-in for the host server's validator: refuses anything but a number or a numeric string.
 */
public enum CFDoubleValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value != null && toDecimal(value) == null) {
            throw new FieldValidationFailedException(field, "it must be a number");
        }
    }

    /**
     * The exact value of a finite number or numeric string; null for anything else.
     */
    static BigDecimal toDecimal(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }
}
