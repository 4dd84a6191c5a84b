/*
 * Builds an Ollama embedding client from an OllamaEmbeddingConfiguration, which the constructor
 * hands to the base class together with the application log.
 */
package coldfusion.embedding.common.model;

import coldfusion.embedding.common.BaseEmbeddingModel;
import coldfusion.embedding.common.EmbeddingConfiguration;
import coldfusion.embedding.common.config.OllamaEmbeddingConfiguration;
import coldfusion.log.CFLogs;

import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.embedding.EmbeddingModel;

/**
 * Embedding model for Ollama local embeddings.
 * <p>
 * Supports configurable model name, base URL and max retries.
 */
public class OllamaEmbeddingModel extends BaseEmbeddingModel {
	public OllamaEmbeddingModel(OllamaEmbeddingConfiguration configuration) {
		super(configuration, CFLogs.APPLICATION_LOG);
	}

	@Override
	protected EmbeddingModel createClient(EmbeddingConfiguration config) {
		OllamaEmbeddingConfiguration configuration = (OllamaEmbeddingConfiguration) config;
		// The library class is fully qualified because this class already uses its simple name; no
		// API key is passed, only the model name, base URL and retry count.
		return dev.langchain4j.model.ollama.OllamaEmbeddingModel.builder()
			.modelName(configuration.getModelName())
			.baseUrl(configuration.getBaseUrl())
			.maxRetries(configuration.getMaxRetries())
			.httpClientBuilder(new JdkHttpClientBuilder())
			.build();
	}
}
