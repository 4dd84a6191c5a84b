package coldfusion.cloud.validator;

/**
 * Stand-in for the host server's validator: refuses null.
 */
public enum NotNullValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            throw new FieldValidationFailedException(field, "a value is required");
        }
    }
}
