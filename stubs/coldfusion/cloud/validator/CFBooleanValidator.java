package coldfusion.cloud.validator;

import java.util.Set;

/**
 * Stand-in for the host server's validator: refuses anything but a boolean or one of the strings
 * true, false, yes and no.
 */
public enum CFBooleanValidator implements Validator {
    INSTANCE;

    private static final Set<String> BOOLEAN_STRINGS = Set.of("true", "false", "yes", "no");

    @Override
    public void validate(String field, Object value) {
        if (value != null && !(value instanceof Boolean)
                && !BOOLEAN_STRINGS.contains(String.valueOf(value).toLowerCase())) {
            throw new FieldValidationFailedException(field, "it must be a boolean");
        }
    }
}
