package coldfusion.cloud.util;

import java.util.Map;

/**
 * Stand-in for the host server's filler: sets each field that the map holds and the consumer map
 * knows, after that field's validators pass. Other keys are ignored.
 */
public enum ValidatorFiller {
    INSTANCE;

    public <T> void fillObject(T target, Map<?, ?> values, ConsumerMap<T> consumerMap) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String field = String.valueOf(entry.getKey());
            ConsumerValidator<T, Object> consumerValidator = consumerMap.get(field);
            if (consumerValidator != null) {
                consumerValidator.accept(target, field, entry.getValue());
            }
        }
    }
}
