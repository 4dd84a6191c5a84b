/*
 * Shared names and defaults: configuration keys read from user input, provider-specific option
 * keys, the keys of the Struct returned by BaseEmbeddingModel, the default retry count and
 * timeout, and URL scheme names.
 */
package coldfusion.embedding.common;

/**
 * Constants for embedding model configuration.
 */
public class EmbeddingConstants {

    // Configuration keys
    public static final String PROVIDER = "provider";
    public static final String MODEL_NAME = "modelName";
    public static final String DIMENSION = "dimension";
    public static final String BASE_URL = "baseUrl";
    public static final String API_KEY = "apiKey";
    public static final String DEFAULT_OLLAMA_BASE_URL = "http://localhost:11434";
    /**
     * These key names match those registered in EmbeddingConfiguration's consumer map.
     */
    public static final String MAX_RETRIES = "maxRetries";
    public static final String TIMEOUT = "timeout";
    /**
     * Used both as EmbeddingConfiguration's initial timeout and as its fallback when a null
     * timeout is supplied.
     */
    public static final long DEFAULT_TIMEOUT = 60_000;
    public static final String LOG_REQUESTS = "logRequests";
    public static final String LOG_RESPONSES = "logResponses";
    public static final String BATCH_SIZE = "batchSize";

    // Provider-specific keys
    public static final String ORGANIZATION_ID = "organizationId";
    public static final String PROJECT_ID = "projectId";
    public static final String USER = "user";
    public static final String SERVICE_VERSION = "serviceVersion";

    // Result keys
    public static final String EMBEDDINGS = "embeddings";
    /**
     * TOKEN_USAGE holds a nested Struct whose three entries use the token count keys below.
     */
    public static final String TOKEN_USAGE = "tokenUsage";
    public static final String FINISH_REASON = "finishReason";
    public static final String METADATA = "metadata";
    public static final String INPUT_TOKEN_COUNT = "inputTokenCount";
    public static final String OUTPUT_TOKEN_COUNT = "outputTokenCount";
    public static final String TOTAL_TOKEN_COUNT = "totalTokenCount";

    // Default values
    public static final int DEFAULT_MAX_RETRIES = 3;

    // URL schemes
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
}
