/*
 * Holds Gemini embedding settings, an API key, base URL and dimension, on top of the shared
 * EmbeddingConfiguration fields, and supplies the consumer map that fills them from a
 * configuration map. That map is built once, on first use of the holder enum, by copying the
 * parent's entries and adding one setter-plus-validators entry per Gemini key.
 */
package coldfusion.embedding.common.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.UrlValidator;
import coldfusion.embedding.common.EmbeddingConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class GeminiEmbeddingConfiguration extends EmbeddingConfiguration {
    /**
     * Left out of equals and hashCode, so two configurations that differ only in key compare
     * equal.
     */
    @EqualsAndHashCode.Exclude
    private String apiKey;
    private String baseUrl;
    private Integer dimension;

    public static ConsumerMap<GeminiEmbeddingConfiguration> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }

    /**
     * As an enum constant, INSTANCE is created once during class initialisation, which happens the
     * first time getConsumerMap touches it.
     */
    private enum ConsumerMapHolder {
        INSTANCE;

        private final ConsumerMap<GeminiEmbeddingConfiguration> consumerMap = createConsumerMap();
        /**
         * Declared after consumerMap, so it is still null while createConsumerMap runs; the
         * lambdas work because they read this field only when called, after INSTANCE is built.
         */
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

        private ConsumerMap<GeminiEmbeddingConfiguration> createConsumerMap() {
            ConsumerMap<GeminiEmbeddingConfiguration> map = new ConsumerMap<>();
            ConsumerMap<? extends EmbeddingConfiguration> parentMap = EmbeddingConfiguration.getConsumerMap();
            // Parent entries go in first, so a key put below under the same name replaces the
            // shared one.
            for (String key : parentMap.keySet()) {
                map.put(key, (ConsumerValidator<GeminiEmbeddingConfiguration, Object>) parentMap.get(key));
            }
            map.put("apiKey", new ConsumerValidator<>(
                    (c, v) -> c.setApiKey(typeCaster.getStringProperty(v)),
                    Arrays.asList(
                            NotNullValidator.INSTANCE,
                            NonEmptyStringValidator.INSTANCE
                    )
            ));
            map.put("baseUrl", new ConsumerValidator<>(
                    (c, v) -> c.setBaseUrl(typeCaster.getStringProperty(v)),
                    Collections.singletonList(new UrlValidator("baseUrl", Set.of("http", "https")))
            ));
            map.put("dimension", new ConsumerValidator<>(
                    (c, v) -> c.setDimension(typeCaster.getIntegerProperty(v)),
                    Collections.singletonList(new CFPositiveIntegerValidator("dimension"))
            ));
            return map;
        }
    }
}
