package coldfusion.cloud.validator;

/**
 * Stand-in for the host server's validator: refuses anything but a whole number from 1 up to the
 * largest int.
 */
public class CFPositiveIntegerValidator extends CFPositiveLongValidator {

    public CFPositiveIntegerValidator(String field) {
        super(field, Integer.MAX_VALUE);
    }
}
