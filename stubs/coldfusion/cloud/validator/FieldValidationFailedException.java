package coldfusion.cloud.validator;

/**
 * Stand-in for the host server's error for a field value that a validator refuses.
 */
public class FieldValidationFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String field;

    public FieldValidationFailedException(String field, String reason) {
        super("Invalid value for the field " + field + ": " + reason + ".");
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
