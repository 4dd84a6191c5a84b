package coldfusion.cloud.validator;

import java.util.Set;

/**
 * Stand-in for the host server's validator: refuses any value that the given set does not hold.
 */
public class EnumValidator implements Validator {

    private final Set<String> validValues;
    private final String field;

    public EnumValidator(Set<String> validValues, String field) {
        this.validValues = validValues;
        this.field = field;
    }

    @Override
    public void validate(String ignored, Object value) {
        if (value != null && !(value instanceof String text && validValues.contains(text))) {
            throw new FieldValidationFailedException(field, "it must be one of " + validValues);
        }
    }
}
