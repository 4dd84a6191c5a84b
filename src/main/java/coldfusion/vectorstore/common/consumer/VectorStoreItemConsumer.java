/*
 * Maps each supported VectorStoreItem field name to a ConsumerValidator that pairs a setter lambda
 * with a list of validators for the incoming value. The map is filled once in the enum
 * constructor, so the single INSTANCE holds the only copy, and callers reach it through
 * getConsumerMap. Each lambda converts the raw value with the shared FieldTypecastUtil before
 * calling the matching setter.
 */
package coldfusion.vectorstore.common.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.VectorValidator;
import coldfusion.vectorstore.common.model.VectorStoreItem;

import java.util.Arrays;
import java.util.Collections;

/**
 * Enum to map and set fields related to VectorStoreItem Object
 */
public enum VectorStoreItemConsumer {
    INSTANCE;

    private final ConsumerMap<VectorStoreItem> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    VectorStoreItemConsumer() {
        consumerMap = new ConsumerMap<>();

        // The id entry has an empty validator list, so its value is only cast to a string before
        // setId.
        consumerMap.put("id", new ConsumerValidator<>(
                (vectorStoreItem, value) ->
                        vectorStoreItem.setId(typeCaster.getStringProperty(value)), Collections.emptyList()));

        consumerMap.put("embedding", new ConsumerValidator<>(
                (vectorStoreItem, value) ->
                       vectorStoreItem.setEmbedding(typeCaster.getVectorProperty(value)), Collections.singletonList(VectorValidator.INSTANCE)));

        // Text is the one item field given two validators, a not-null check and a non-empty-string
        // check.
        consumerMap.put("text", new ConsumerValidator<>(
                (vectorStoreItem, value) ->
                        vectorStoreItem.setText(typeCaster.getStringProperty(value)), Arrays.asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("metadata", new ConsumerValidator<>(
                (vectorStoreItem, value) ->
                       vectorStoreItem.setMetadata(typeCaster.getStringObjectMapProperty(value)), Collections.singletonList(CFStructValidator.INSTANCE)));
    }

    /**
     * Get the consumerMap associated with the VectorStoreItemConsumer
     * @return ConsumerMap
     */
    public ConsumerMap<VectorStoreItem> getConsumerMap() {
        return consumerMap;
    }
}
