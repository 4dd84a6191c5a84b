package coldfusion.cloud.validator;

import java.util.Collection;

/**
 * Stand-in for the host server's validator: refuses anything but a non-empty float[], double[]
 * or array of numbers.
 */
public enum VectorValidator implements Validator {
    INSTANCE;

    @Override
    public void validate(String field, Object value) {
        boolean valid = value == null
                || value instanceof float[] floats && floats.length > 0
                || value instanceof double[] doubles && doubles.length > 0
                || value instanceof Collection<?> numbers && !numbers.isEmpty()
                        && numbers.stream().allMatch(Number.class::isInstance);
        if (!valid) {
            throw new FieldValidationFailedException(field, "it must be a non-empty array of numbers");
        }
    }
}
