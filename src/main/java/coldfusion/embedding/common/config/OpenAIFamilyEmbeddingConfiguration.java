/*
 * Holds the settings for OpenAI and Azure OpenAI embedding clients, and exposes a map from
 * property names to setter-and-validator pairs that fills them. The map is built once inside a
 * single-constant enum. It copies every entry of the parent configuration's map, then adds entries
 * for the seven provider-specific properties, each casting the raw value to String or Integer
 * before calling the setter. The provider type has no map entry, so it must be set directly;
 * isAzureOpenAI reads it, and OpenAIFamilyEmbeddingModel uses the result to choose which client to
 * build.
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
import coldfusion.embedding.common.EmbeddingModelProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Configuration for OpenAI family embedding providers.
 * <p>
 * Covers both OpenAI (direct) and Azure OpenAI providers.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class OpenAIFamilyEmbeddingConfiguration extends EmbeddingConfiguration {
	// OpenAI-specific properties
	@EqualsAndHashCode.Exclude
	private String apiKey;
	/**
	 * When set through the map, this must be a non-empty http or https URL; the Azure client
	 * receives it as its endpoint.
	 */
	private String baseUrl;
	private Integer dimension;
	private String organizationId;
	private String projectId;
	private String user;
	/**
	 * Must be a positive integer; only the OpenAI client uses it, as the maximum number of
	 * segments per request batch.
	 */
	private Integer batchSize;

	/**
	 * If left null, this counts as not Azure, so the plain OpenAI client is built.
	 */
	private EmbeddingModelProvider providerType;

	// a one-time static consumer map builder for OpenAIFamilyEmbeddingConfiguration.
	public static ConsumerMap<OpenAIFamilyEmbeddingConfiguration> getConsumerMap() {
		// Returns the same map on every call, because the JVM initialises the enum holder on first
		// use, so the map is built only once.
		return ConsumerMapHolder.INSTANCE.consumerMap;
	}

	/**
	 * Checks if this configuration is for Azure OpenAI provider.
	 */
	public boolean isAzureOpenAI() {
		return providerType == EmbeddingModelProvider.AZURE_OPENAI;
	}

	private enum ConsumerMapHolder {
		INSTANCE;

		private final ConsumerMap<OpenAIFamilyEmbeddingConfiguration> consumerMap;
		private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;
		ConsumerMapHolder() {
			consumerMap = createConsumerMap();
		}

		/**
		 * The parent map is typed with a wildcard, so its entries must be cast to this class's
		 * consumer type before being stored; the cast is not checked at runtime.
		 */
		@SuppressWarnings("unchecked")
		private ConsumerMap<OpenAIFamilyEmbeddingConfiguration> createConsumerMap() {
			ConsumerMap<OpenAIFamilyEmbeddingConfiguration> map = new ConsumerMap<>();
			// Merge in parent consumer map with appropriate closure types
			ConsumerMap<? extends EmbeddingConfiguration> parentMap = EmbeddingConfiguration.getConsumerMap();
			for (String key : parentMap.keySet()) {
				map.put(key, (ConsumerValidator<OpenAIFamilyEmbeddingConfiguration, Object>) parentMap.get(key));
			}

			// Add OpenAIFamilyEmbeddingConfiguration-specific properties with their validators
			map.put("apiKey", new ConsumerValidator<>(
					(config, value) -> config.setApiKey(typeCaster.getStringProperty(value)),
					Arrays.asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE)
			));
			// Unlike apiKey, this entry and the remaining ones list no NotNullValidator.
			map.put("baseUrl", new ConsumerValidator<>(
					(config, value) -> config.setBaseUrl(typeCaster.getStringProperty(value)),
					Arrays.asList(
							NonEmptyStringValidator.INSTANCE,
							new UrlValidator("baseUrl", Set.of("http", "https"))
					)
			));
			map.put("dimension", new ConsumerValidator<>(
					(config, value) -> config.setDimension(typeCaster.getIntegerProperty(value)),
					Collections.singletonList(new CFPositiveIntegerValidator("dimension"))
			));
			map.put("organizationId", new ConsumerValidator<>(
					(config, value) -> config.setOrganizationId(typeCaster.getStringProperty(value)),
					Collections.singletonList(NonEmptyStringValidator.INSTANCE)
			));
			map.put("projectId", new ConsumerValidator<>(
					(config, value) -> config.setProjectId(typeCaster.getStringProperty(value)),
					Collections.singletonList(NonEmptyStringValidator.INSTANCE)
			));
			map.put("user", new ConsumerValidator<>(
					(config, value) -> config.setUser(typeCaster.getStringProperty(value)),
					Collections.singletonList(NonEmptyStringValidator.INSTANCE)
			));
			map.put("batchSize", new ConsumerValidator<>(
					(config, value) -> config.setBatchSize(typeCaster.getIntegerProperty(value)),
					Collections.singletonList(new CFPositiveIntegerValidator("batchSize"))
			));
			return map;
		}
	}
}
