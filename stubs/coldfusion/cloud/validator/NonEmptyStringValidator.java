package coldfusion.cloud.validator;

/**
 * Stand-in for the host server's validator: refuses anything but a string that is not blank.
 */
public enum NonEmptyStringValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value != null && !(value instanceof String text && !text.isBlank())) {
            throw new FieldValidationFailedException(field, "it must be a non-empty string");
        }
    }
}
