package coldfusion.embedding.common.model;

import coldfusion.embedding.common.BaseEmbeddingModel;
import coldfusion.embedding.common.EmbeddingConfiguration;
import coldfusion.embedding.common.config.GeminiEmbeddingConfiguration;
import coldfusion.log.CFLogs;

import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.googleai.GoogleAiEmbeddingModel;

import java.time.Duration;

/**
 * Embedding model for Google Gemini AI embeddings.
 * <p>
 * Supports Google's embedding services including text embeddings with configurable output dimensions,
 * retry logic, and request/response logging.
 */
public class GeminiEmbeddingModel extends BaseEmbeddingModel {
	public GeminiEmbeddingModel(GeminiEmbeddingConfiguration configuration) {
		super(configuration, CFLogs.APPLICATION_LOG);
	}

	@Override
	protected EmbeddingModel createClient(EmbeddingConfiguration config) {
		// The cast fails unless the base class passes the configuration given to the constructor.
		GeminiEmbeddingConfiguration configuration = (GeminiEmbeddingConfiguration) config;
		// Either logging flag turns on both request and response logging, since this client has
		// only one switch.
		// The timeout is in milliseconds; for example 30000 gives a 30-second timeout.
		return GoogleAiEmbeddingModel.builder()
			.apiKey(configuration.getApiKey())
			.baseUrl(configuration.getBaseUrl())
			.modelName(configuration.getModelName())
			.outputDimensionality(configuration.getDimension())
			.timeout(Duration.ofMillis(configuration.getTimeout()))
			.maxRetries(configuration.getMaxRetries())
			.logRequestsAndResponses(configuration.isLogRequests() || configuration.isLogResponses())
			.httpClientBuilder(new JdkHttpClientBuilder())
			.build();
	}
}
