package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for the host server's pair of a field's validators and the consumer that sets it.
 */
public class ConsumerValidator<T, V> {

    private final BiConsumer<T, V> consumer;
    private final List<? extends Validator> validators;

    public ConsumerValidator(BiConsumer<T, V> consumer, List<? extends Validator> validators) {
        this.consumer = consumer;
        this.validators = validators;
    }

    /**
     * Runs every validator on the value, then gives it to the consumer.
     */
    public void accept(T target, String field, V value) {
        for (Validator validator : validators) {
            validator.validate(field, value);
        }
        consumer.accept(target, value);
    }
}
