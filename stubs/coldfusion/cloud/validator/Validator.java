package coldfusion.cloud.validator;

/**
 * Stand-in for the host server's field validator: refuses a value with a
 * FieldValidationFailedException naming the field. Only NotNullValidator refuses null.
 */
public interface Validator {

    void validate(String field, Object value);
}
