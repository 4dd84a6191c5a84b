/*
 * Maps each supported VectorStoreQuery field name to a ConsumerValidator that pairs a setter
 * lambda with the validators for the incoming value. The singleton INSTANCE fills the map once in
 * its constructor, and getConsumerMap returns that same map to every caller. Each lambda converts
 * the raw value through the shared FieldTypecastUtil into the type its setter takes: string,
 * vector, integer, double or string-keyed map.
 */
package coldfusion.vectorstore.common.consumer;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFDoubleValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.cloud.validator.VectorValidator;
import coldfusion.vectorstore.common.model.VectorStoreQuery;

import java.util.Collections;

/**
 * Enum to map and set fields related to VectorStoreQuery Object
 */
public enum VectorStoreQueryConsumer {
    INSTANCE;

    private static final String FILTER_KEY = "filter";

    private final ConsumerMap<VectorStoreQuery> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    VectorStoreQueryConsumer() {
        consumerMap = new ConsumerMap<>();
        // Text has no validators, so its value is only cast to a string.
        consumerMap.put("text", new ConsumerValidator<>(
                (query, value) ->
                        query.setText(typeCaster.getStringProperty(value)), Collections.emptyList()));

        consumerMap.put("embedding", new ConsumerValidator<>(
                (query, value) ->
                        query.setEmbedding(typeCaster.getVectorProperty(value)), Collections.singletonList(VectorValidator.INSTANCE)));

        // Unlike the shared INSTANCE validators, this one is built with the field name "topK"
        // passed in.
        consumerMap.put("topK", new ConsumerValidator<>(
                (query, value) ->
                        query.setTopK(typeCaster.getIntegerProperty(value)), Collections.singletonList(new CFPositiveIntegerValidator(
                        "topK"))));

        consumerMap.put("minScore", new ConsumerValidator<>(
                (query, value) ->
                        query.setMinScore(typeCaster.getDoubleProperty(value)), Collections.singletonList(CFDoubleValidator.INSTANCE)));

        // The filter value is stored as a string-keyed map after a struct check.
        consumerMap.put(FILTER_KEY, new ConsumerValidator<>(
                (query, value) ->
                        query.setFilter(typeCaster.getStringObjectMapProperty(value)),  Collections.singletonList(CFStructValidator.INSTANCE)));
    }

    /**
     * Get the consumerMap associated with the VectorStoreQueryConsumer
     * @return ConsumerMap
     */
    public ConsumerMap<VectorStoreQuery> getConsumerMap() {
        return consumerMap;
    }
}
