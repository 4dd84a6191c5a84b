package coldfusion.cloud.validator;

import java.util.Map;

/**
 * Stand-in for the host server's validator: refuses anything but a struct.
 */
public enum CFStructValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value != null && !(value instanceof Map)) {
            throw new FieldValidationFailedException(field, "it must be a struct");
        }
    }
}
