/*
 * Builds embedding model objects, or only their configurations, from a configuration map whose
 * "provider" entry picks the implementation. Both fetch and getEmbeddingConfiguration convert the
 * input with Cast._Map, normalise and check the provider through getProviderKey, then switch on
 * the matching EmbeddingModelProvider constant. Each provider other than ALL_MINILM gets a fresh
 * configuration object, filled from the map by ValidatorFiller using that class's consumer map of
 * setters and validators. getInstance lazily creates the single shared factory, and fetch is the
 * SoftCache override that produces a value for a configuration.
 */
package coldfusion.embedding.common;

import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.embedding.common.config.GeminiEmbeddingConfiguration;
import coldfusion.embedding.common.config.MistralEmbeddingConfiguration;
import coldfusion.embedding.common.config.OllamaEmbeddingConfiguration;
import coldfusion.embedding.common.config.OpenAIFamilyEmbeddingConfiguration;
import coldfusion.embedding.common.model.AllMiniLMEmbeddingModel;
import coldfusion.embedding.common.model.GeminiEmbeddingModel;
import coldfusion.embedding.common.model.MistralEmbeddingModel;
import coldfusion.embedding.common.model.OllamaEmbeddingModel;
import coldfusion.embedding.common.model.OpenAIFamilyEmbeddingModel;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;
import coldfusion.util.SoftCache;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class EmbeddingModelFactory extends SoftCache {

    /**
     * Volatile so that a thread reading cache outside the lock in getInstance sees a fully built
     * factory, not a partly published one.
     */
    private static volatile EmbeddingModelFactory cache;

    /**
     * Returns a new model for the named provider; ALL_MINILM takes no settings, so nothing but
     * "provider" is read for it. For example {provider: "mistral", apiKey: ...} gives the key
     * "MISTRAL" and a MistralEmbeddingModel built around a filled MistralEmbeddingConfiguration.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object fetch(Object configuration) {
        Map<?, ?> configMap = Cast._Map(configuration);
        String provider = getProviderKey(configMap);

        // The provider key is upper-cased first, so "ollama" and "Ollama" both match. A name that
        // is not a constant is refused by getProviderKey before the switch runs, so the default
        // branch is not what reports it.
        switch (EmbeddingModelProvider.valueOf(provider)){

            case ALL_MINILM: {
                return new AllMiniLMEmbeddingModel();
            }

            case OLLAMA: {
                OllamaEmbeddingConfiguration ollamaConfiguration = new OllamaEmbeddingConfiguration();
                // configMap and the Ollama setters and validators go to ValidatorFiller, and the
                // model is built only after the configuration object has been filled.
                ValidatorFiller.INSTANCE.fillObject(ollamaConfiguration, configMap, OllamaEmbeddingConfiguration.getConsumerMap());
                return new OllamaEmbeddingModel(ollamaConfiguration);
            }

            // Both providers share one configuration class, so the constant is stored on it
            // afterwards to keep which of the two was asked for; "azure_openai" gives providerType
            // AZURE_OPENAI.
            case OPENAI, AZURE_OPENAI: {
                OpenAIFamilyEmbeddingConfiguration openAIFamilyConfiguration = new OpenAIFamilyEmbeddingConfiguration();
                ValidatorFiller.INSTANCE.fillObject(openAIFamilyConfiguration, configMap, OpenAIFamilyEmbeddingConfiguration.getConsumerMap());
                openAIFamilyConfiguration.setProviderType(EmbeddingModelProvider.valueOf(provider));
                return new OpenAIFamilyEmbeddingModel(openAIFamilyConfiguration);
            }

            case MISTRAL: {
                MistralEmbeddingConfiguration mistralEmbeddingConfiguration = new MistralEmbeddingConfiguration();
                ValidatorFiller.INSTANCE.fillObject(mistralEmbeddingConfiguration, configMap, MistralEmbeddingConfiguration.getConsumerMap());
                return new MistralEmbeddingModel(mistralEmbeddingConfiguration);
            }

            case GEMINI: {
                GeminiEmbeddingConfiguration geminiEmbeddingConfiguration = new GeminiEmbeddingConfiguration();
                ValidatorFiller.INSTANCE.fillObject(geminiEmbeddingConfiguration, configMap, GeminiEmbeddingConfiguration.getConsumerMap());
                return new GeminiEmbeddingModel(geminiEmbeddingConfiguration);
            }

            // All six current constants have a case above, so this branch is reached only if a
            // constant is added to EmbeddingModelProvider without one.
            default: throw new EmbeddingModelException(RB.getString(EmbeddingModelFactory.class, "UNSUPPORTED_PROVIDER", provider),
                    RB.getString(EmbeddingModelFactory.class, "DETAILED_PROVIDER_ERROR"));
        }
    }

    /**
     * Same dispatch as fetch but returns just the filled configuration, with no model built;
     * ALL_MINILM gives Optional.empty() because it has no configuration class. The cases here and
     * in fetch must match so both accept and check the same keys.
     */
    @SuppressWarnings("unchecked")
    public Optional<EmbeddingConfiguration> getEmbeddingConfiguration(Object configuration) {
        Map<?, ?> configMap = Cast._Map(configuration);
        String provider = getProviderKey(configMap);

        switch (EmbeddingModelProvider.valueOf(provider)){

            case ALL_MINILM: {
                return Optional.empty();
            }

            case OLLAMA: {
                OllamaEmbeddingConfiguration ollamaConfiguration = new OllamaEmbeddingConfiguration();
                ValidatorFiller.INSTANCE.fillObject(ollamaConfiguration, configMap, OllamaEmbeddingConfiguration.getConsumerMap());
                return Optional.of(ollamaConfiguration);
            }

            case OPENAI, AZURE_OPENAI: {
                OpenAIFamilyEmbeddingConfiguration openAIFamilyConfiguration = new OpenAIFamilyEmbeddingConfiguration();
                ValidatorFiller.INSTANCE.fillObject(openAIFamilyConfiguration, configMap, OpenAIFamilyEmbeddingConfiguration.getConsumerMap());
                openAIFamilyConfiguration.setProviderType(EmbeddingModelProvider.valueOf(provider));
                return Optional.of(openAIFamilyConfiguration);
            }

            case MISTRAL: {
                MistralEmbeddingConfiguration mistralEmbeddingConfiguration = new MistralEmbeddingConfiguration();
                ValidatorFiller.INSTANCE.fillObject(mistralEmbeddingConfiguration, configMap, MistralEmbeddingConfiguration.getConsumerMap());
                return Optional.of(mistralEmbeddingConfiguration);
            }

            case GEMINI: {
                GeminiEmbeddingConfiguration geminiEmbeddingConfiguration = new GeminiEmbeddingConfiguration();
                ValidatorFiller.INSTANCE.fillObject(geminiEmbeddingConfiguration, configMap, GeminiEmbeddingConfiguration.getConsumerMap());
                return Optional.of(geminiEmbeddingConfiguration);
            }

            default: throw new EmbeddingModelException(RB.getString(EmbeddingModelFactory.class, "UNSUPPORTED_PROVIDER", provider),
                    RB.getString(EmbeddingModelFactory.class, "DETAILED_PROVIDER_ERROR"));
        }
    }

    /**
     * Reads "provider" as a string and upper-cases it to match enum constant names, in the root
     * locale so that the result does not depend on the server's default locale. Null or empty
     * values are rejected with their own message, and names of no provider as unsupported.
     */
    private String getProviderKey(Map<?, ?> configMap) {
        String provider = FieldTypecastUtil.INSTANCE.getStringProperty(configMap.get("provider"));
        if (provider == null || provider.isEmpty()) {
            throw new EmbeddingModelException(RB.getString(EmbeddingModelFactory.class, "NULL_OR_EMPTY_PROVIDER"),
                    RB.getString(EmbeddingModelFactory.class, "DETAILED_PROVIDER_ERROR"));
        }
        String providerKey = provider.toUpperCase(Locale.ROOT);
        try {
            // Called only for its IllegalArgumentException on unknown names; the result is dropped
            // and callers call valueOf again on the returned key. The error below quotes the text
            // as given, so "Olama" is reported as "Olama", not "OLAMA".
            EmbeddingModelProvider.valueOf(providerKey);
        } catch (IllegalArgumentException ex) {
            throw new EmbeddingModelException(RB.getString(EmbeddingModelFactory.class, "UNSUPPORTED_PROVIDER", provider),
                    RB.getString(EmbeddingModelFactory.class, "DETAILED_PROVIDER_ERROR"));
        }
        return providerKey;
    }

    /**
     * The unlocked check skips the lock once the factory exists; the second check inside the lock
     * stops two threads that both saw null from each creating one.
     */
    public static EmbeddingModelFactory getInstance(){
        if (cache == null) {
            synchronized (EmbeddingModelFactory.class) {
                if (cache == null) {
                    cache = new EmbeddingModelFactory();
                }
            }
        }
        return cache;
    }

}
