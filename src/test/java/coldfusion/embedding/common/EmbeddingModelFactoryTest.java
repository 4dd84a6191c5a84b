/*
 * Tests how EmbeddingModelFactory turns a config struct into a provider configuration or a model.
 * It uses the all_minilm provider where a real model is needed, because that provider needs no
 * server. The struct() helper builds Structs from alternating keys and values and is imported
 * statically by the other test classes. The checks cover mixed-case keys and provider names,
 * values given as strings or left null, defaults, a Turkish default locale, field-named validation
 * errors and the message for an empty provider.
 */
package coldfusion.embedding.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.embedding.common.config.GeminiEmbeddingConfiguration;
import coldfusion.embedding.common.config.MistralEmbeddingConfiguration;
import coldfusion.embedding.common.config.OllamaEmbeddingConfiguration;
import coldfusion.embedding.common.config.OpenAIFamilyEmbeddingConfiguration;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

public class EmbeddingModelFactoryTest {

    /**
     * getInstance() is shared with the other test classes, so any model cache it holds is shared
     * too.
     */
    private final EmbeddingModelFactory factory = EmbeddingModelFactory.getInstance();

    /**
     * Keys sit at even positions and values at the next odd position. A null value is put as
     * given. An odd-length argument list runs past the end of the array, and a non-String key
     * fails the cast.
     */
    public static Struct struct(Object... keysAndValues) {
        Struct struct = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            struct.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return struct;
    }

    @Test
    void allMiniLMEmbedsOneTextAndSeveral() {
        EmbeddingModel model = (EmbeddingModel) factory.get(struct("provider", "all_minilm"));

        Struct single = model.embed("The cat sat on the mat.");
        List<?> vector = (List<?>) single.get("embeddings");
        // all_minilm vectors are expected to hold 384 values.
        assertEquals(384, vector.size());
        assertTrue((Integer) ((Struct) single.get("tokenUsage")).get("inputTokenCount") > 0);

        Struct all = model.embedAll(List.of("The cat sat on the mat.", "Stocks fell sharply today."));
        List<?> vectors = (List<?>) all.get("embeddings");
        assertEquals(2, vectors.size());
        // Embedding a text alone or within a batch must give equal vectors, and a different text
        // must give a different vector.
        assertEquals(vector, vectors.get(0));
        assertFalse(vector.equals(vectors.get(1)));
        assertTrue((Integer) ((Struct) all.get("tokenUsage")).get("totalTokenCount") > 0);
    }

    @Test
    void fillsEachProvidersConfigurationWithItsValuesAndDefaults() {
        // Mixed-case keys ("Provider", "MODELNAME") must still be found. The string "1500" must
        // become the int timeout 1500, and the unset baseUrl and maxRetries must take their
        // defaults.
        OllamaEmbeddingConfiguration ollama = (OllamaEmbeddingConfiguration) factory.getEmbeddingConfiguration(
                struct("Provider", "Ollama", "MODELNAME", "nomic-embed-text", "timeout", "1500")).orElseThrow();
        assertEquals("nomic-embed-text", ollama.getModelName());
        assertEquals("http://localhost:11434", ollama.getBaseUrl());
        assertEquals(EmbeddingConstants.DEFAULT_MAX_RETRIES, ollama.getMaxRetries());
        assertEquals(1500, ollama.getTimeout());

        OpenAIFamilyEmbeddingConfiguration azure = (OpenAIFamilyEmbeddingConfiguration) factory.getEmbeddingConfiguration(
                struct("provider", "azure_openai", "apiKey", "key", "baseUrl", "https://example.openai.azure.com",
                        "dimension", 256, "batchSize", "8", "maxRetries", null, "logRequests", "yes")).orElseThrow();
        assertTrue(azure.isAzureOpenAI());
        assertEquals("https://example.openai.azure.com", azure.getBaseUrl());
        assertEquals(256, azure.getDimension());
        assertEquals(8, azure.getBatchSize());
        assertEquals(EmbeddingConstants.DEFAULT_MAX_RETRIES, azure.getMaxRetries());
        assertEquals(EmbeddingConstants.DEFAULT_TIMEOUT, azure.getTimeout());
        assertTrue(azure.isLogRequests());
        assertFalse(azure.isLogResponses());

        MistralEmbeddingConfiguration mistral = (MistralEmbeddingConfiguration) factory.getEmbeddingConfiguration(
                struct("provider", "mistral", "apiKey", "key", "maxRetries", 1)).orElseThrow();
        assertEquals("key", mistral.getApiKey());
        assertEquals(1, mistral.getMaxRetries());

        GeminiEmbeddingConfiguration gemini = (GeminiEmbeddingConfiguration) factory.getEmbeddingConfiguration(
                struct("provider", "gemini", "apiKey", "key", "baseUrl", "http://localhost:1", "dimension", 64))
                .orElseThrow();
        assertEquals(64, gemini.getDimension());
        assertEquals("http://localhost:1", gemini.getBaseUrl());

        // The upper-case name must still be recognised, but the local model has no configuration
        // object, so the result is an empty Optional.
        assertTrue(factory.getEmbeddingConfiguration(struct("provider", "ALL_MINILM")).isEmpty());
    }

    @Test
    void providerNamesWithAnIMatchUnderATurkishDefaultLocale() {
        Locale locale = Locale.getDefault();
        // Under tr-TR, "openai".toUpperCase() turns 'i' into a dotted capital I, so a name lookup
        // that depends on the locale would miss OPENAI. The test expects the match anyway.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            assertEquals(EmbeddingModelProvider.OPENAI, ((OpenAIFamilyEmbeddingConfiguration) factory
                    .getEmbeddingConfiguration(struct("provider", "openai", "apiKey", "key")).orElseThrow())
                    .getProviderType());
        } finally {
            // Restored in finally so a failed assertion cannot leave the Turkish locale in place
            // for later tests in the same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    void refusesInvalidValuesNamingTheField() {
        // Each case breaks one field: a non-HTTP scheme, an empty baseUrl, zero retries, a
        // negative timeout, a fractional dimension, an empty apiKey, an unreadable boolean, and an
        // explicit null modelName.
        assertRefused("baseUrl", struct("provider", "mistral", "apiKey", "key", "baseUrl", "ftp://example.com"));
        assertRefused("baseUrl", struct("provider", "ollama", "baseUrl", ""));
        assertRefused("maxRetries", struct("provider", "ollama", "maxRetries", 0));
        assertRefused("timeout", struct("provider", "ollama", "timeout", "-5"));
        assertRefused("dimension", struct("provider", "gemini", "apiKey", "key", "dimension", 1.5));
        assertRefused("apiKey", struct("provider", "openai", "apiKey", ""));
        assertRefused("logRequests", struct("provider", "openai", "logRequests", "maybe"));
        assertRefused("modelName", struct("provider", "openai", "modelName", null));
    }

    private void assertRefused(String field, Struct config) {
        FieldValidationFailedException ex = assertThrows(FieldValidationFailedException.class,
                () -> factory.getEmbeddingConfiguration(config));
        // The exception must name the offending key exactly as the config spelled it.
        assertEquals(field, ex.getField());
    }

    @Test
    void emptyProviderIsRefusedWithItsMessage() {
        // The empty provider goes through get(), not getEmbeddingConfiguration(), and fails with
        // EmbeddingModelException rather than a field validation error.
        EmbeddingModelException ex = assertThrows(EmbeddingModelException.class,
                () -> factory.get(struct("provider", "")));
        // Both the message and the detail must come from the factory's resource bundle.
        assertEquals(RB.getString(EmbeddingModelFactory.class, "NULL_OR_EMPTY_PROVIDER"), ex.getMessage());
        assertEquals(RB.getString(EmbeddingModelFactory.class, "DETAILED_PROVIDER_ERROR"), ex.getDetail());
    }
}
