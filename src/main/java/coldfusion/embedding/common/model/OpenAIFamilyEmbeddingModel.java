/*
 * Builds either an OpenAI or an Azure OpenAI embedding client from one
 * OpenAIFamilyEmbeddingConfiguration. createClient casts the configuration and branches on its
 * provider type, so the same settings feed two builders that use different parameter names and
 * take different sets of settings.
 */
package coldfusion.embedding.common.model;

import coldfusion.embedding.common.BaseEmbeddingModel;
import coldfusion.embedding.common.EmbeddingConfiguration;
import coldfusion.embedding.common.config.OpenAIFamilyEmbeddingConfiguration;
import coldfusion.log.CFLogs;

import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.azure.AzureOpenAiEmbeddingModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;

import java.time.Duration;

/**
 * Embedding model for OpenAI-compatible embeddings.
 * <p>
 * Supports OpenAI and Azure OpenAI deployments.
 * Includes configurable parameters like organization ID, project ID, user, and custom base URLs.
 * Creates the LangChain4j client matching the configured provider type.
 */
public class OpenAIFamilyEmbeddingModel extends BaseEmbeddingModel {
	public OpenAIFamilyEmbeddingModel(OpenAIFamilyEmbeddingConfiguration configuration) {
		super(configuration, CFLogs.APPLICATION_LOG);
	}

	@Override
	protected EmbeddingModel createClient(EmbeddingConfiguration config) {
		OpenAIFamilyEmbeddingConfiguration configuration = (OpenAIFamilyEmbeddingConfiguration) config;
		// A null or non-Azure provider type falls through to the OpenAI client.
		return configuration.isAzureOpenAI() ? createAzureOpenAIClient(configuration) : createOpenAIClient(configuration);
	}

	/**
	 * Passes every setting, including organization, project, user and batch size; the timeout is
	 * in milliseconds, so 30000 becomes a 30-second timeout.
	 */
	private EmbeddingModel createOpenAIClient(OpenAIFamilyEmbeddingConfiguration configuration) {
		return OpenAiEmbeddingModel.builder()
			.apiKey(configuration.getApiKey())
			.baseUrl(configuration.getBaseUrl())
			.modelName(configuration.getModelName())
			.dimensions(configuration.getDimension())
			.organizationId(configuration.getOrganizationId())
			.projectId(configuration.getProjectId())
			.user(configuration.getUser())
			.timeout(Duration.ofMillis(configuration.getTimeout()))
			.maxRetries(configuration.getMaxRetries())
			.logRequests(configuration.isLogRequests())
			.logResponses(configuration.isLogResponses())
			.maxSegmentsPerBatch(configuration.getBatchSize())
			.httpClientBuilder(new JdkHttpClientBuilder())
			.build();
	}

	/**
	 * Azure reads the base URL as its endpoint and the model name as its deployment name, and
	 * organization, project, user and batch size are not passed. Request and response logging
	 * switch on together, and only when both flags are true.
	 */
	private EmbeddingModel createAzureOpenAIClient(OpenAIFamilyEmbeddingConfiguration configuration) {
		return AzureOpenAiEmbeddingModel.builder()
			.apiKey(configuration.getApiKey())
			.endpoint(configuration.getBaseUrl())
			.deploymentName(configuration.getModelName())
			.dimensions(configuration.getDimension())
			.timeout(Duration.ofMillis(configuration.getTimeout()))
			.maxRetries(configuration.getMaxRetries())
			.logRequestsAndResponses(configuration.isLogRequests() && configuration.isLogResponses())
			.build();
	}
}
