/*
 * Holds the Ollama server base URL on top of the shared EmbeddingConfiguration fields and provides
 * the consumer map used to fill it from a configuration map; no API key is kept. The URL starts at
 * the EmbeddingConstants default, and the map copies the parent's entries before adding its own
 * baseUrl entry.
 */
package coldfusion.embedding.common.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.UrlValidator;
import coldfusion.embedding.common.EmbeddingConfiguration;
import coldfusion.embedding.common.EmbeddingConstants;

import java.util.Arrays;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class OllamaEmbeddingConfiguration extends EmbeddingConfiguration {

    /**
     * Assigned at construction, so an instance whose baseUrl is never set keeps the default.
     */
    private String baseUrl = EmbeddingConstants.DEFAULT_OLLAMA_BASE_URL;

    public static ConsumerMap<OllamaEmbeddingConfiguration> getConsumerMap() {
        return ConsumerMapHolder.INSTANCE.consumerMap;
    }

    private enum ConsumerMapHolder {
        INSTANCE;

        private final ConsumerMap<OllamaEmbeddingConfiguration> consumerMap = createConsumerMap();
        private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

        private ConsumerMap<OllamaEmbeddingConfiguration> createConsumerMap() {
            ConsumerMap<OllamaEmbeddingConfiguration> map = new ConsumerMap<>();
            ConsumerMap<? extends EmbeddingConfiguration> parentMap = EmbeddingConfiguration.getConsumerMap();
            for (String key : parentMap.keySet()) {
                map.put(key, (ConsumerValidator<OllamaEmbeddingConfiguration, Object>) parentMap.get(key));
            }
            // A null value is turned back into the default instead of being stored; a given value
            // is also checked as non-empty and as an http or https URL.
            map.put("baseUrl", new ConsumerValidator<>(
                    (c, v) -> c.setBaseUrl(v != null ? typeCaster.getStringProperty(v) : EmbeddingConstants.DEFAULT_OLLAMA_BASE_URL),
                    Arrays.asList(NonEmptyStringValidator.INSTANCE,
                            new UrlValidator("baseUrl", Set.of("http", "https"))
                    )
            ));
            return map;
        }
    }
}
