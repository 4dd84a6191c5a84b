/*
 * Builds a Mistral AI embedding client from a MistralEmbeddingConfiguration; the constructor hands
 * that configuration and the application log to the base class, and createClient turns the
 * configuration into the client.
 */
package coldfusion.embedding.common.model;

import coldfusion.embedding.common.BaseEmbeddingModel;
import coldfusion.embedding.common.EmbeddingConfiguration;
import coldfusion.embedding.common.config.MistralEmbeddingConfiguration;
import coldfusion.log.CFLogs;

import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.mistralai.MistralAiEmbeddingModel;

/**
 * Embedding model for Mistral AI embeddings.
 * <p>
 * Supports Mistral's embedding services.
 */
public class MistralEmbeddingModel extends BaseEmbeddingModel {
	public MistralEmbeddingModel(MistralEmbeddingConfiguration configuration) {
		super(configuration, CFLogs.APPLICATION_LOG);
	}

	@Override
	protected EmbeddingModel createClient(EmbeddingConfiguration config) {
		// Because of this cast, the method must receive a MistralEmbeddingConfiguration; any other
		// configuration type throws ClassCastException.
		MistralEmbeddingConfiguration configuration = (MistralEmbeddingConfiguration) config;
		// Only the key, model name, base URL and retry count are passed, and requests go through
		// the JDK HTTP client.
		return MistralAiEmbeddingModel.builder()
			.apiKey(configuration.getApiKey())
			.modelName(configuration.getModelName())
			.baseUrl(configuration.getBaseUrl())
			.maxRetries(configuration.getMaxRetries())
			.httpClientBuilder(new JdkHttpClientBuilder())
			.build();
	}
}
