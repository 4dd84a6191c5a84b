/*
 * Holds Mistral embedding settings, an API key and a base URL, on top of the shared
 * EmbeddingConfiguration fields, and provides the consumer map that sets and checks them from a
 * configuration map. The map is built once inside the holder enum from the parent's entries
 * followed by the two Mistral keys.
 */
package coldfusion.embedding.common.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.UrlValidator;
import coldfusion.embedding.common.EmbeddingConfiguration;

import java.util.Arrays;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class MistralEmbeddingConfiguration extends EmbeddingConfiguration {
    /**
     * Not excluded from equals and hashCode, so the key counts when configurations are compared.
     */
    private String apiKey;
    private String baseUrl;

    public static ConsumerMap<MistralEmbeddingConfiguration> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }

    private enum ConsumerMapHolder {
        INSTANCE;

        /**
         * Built while INSTANCE is being constructed and typeCaster is still unset; the setters use
         * typeCaster only when invoked later.
         */
        private final ConsumerMap<MistralEmbeddingConfiguration> consumerMap = createConsumerMap();
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

        private ConsumerMap<MistralEmbeddingConfiguration> createConsumerMap() {
            ConsumerMap<MistralEmbeddingConfiguration> map = new ConsumerMap<>();
            ConsumerMap<? extends EmbeddingConfiguration> parentMap = EmbeddingConfiguration.getConsumerMap();
            for (String key : parentMap.keySet()) {
                map.put(key, (ConsumerValidator<MistralEmbeddingConfiguration, Object>) parentMap.get(key));
            }
            map.put("apiKey", new ConsumerValidator<>(
                    (c, v) -> c.setApiKey(typeCaster.getStringProperty(v)),
                    Arrays.asList(
                            NotNullValidator.INSTANCE,
                            NonEmptyStringValidator.INSTANCE
                    )
            ));
            // baseUrl is checked for being non-empty before the URL check, which allows only the
            // http and https schemes.
            map.put("baseUrl", new ConsumerValidator<>(
                    (c, v) -> c.setBaseUrl(typeCaster.getStringProperty(v)),
                    Arrays.asList(
                            NonEmptyStringValidator.INSTANCE,
                            new UrlValidator("baseUrl", Set.of("http", "https"))
                    )
            ));
            return map;
        }
    }
}
