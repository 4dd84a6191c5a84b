package coldfusion.embedding.common.model;

import coldfusion.embedding.common.BaseEmbeddingModel;
import coldfusion.embedding.common.EmbeddingConfiguration;
import coldfusion.embedding.common.EmbeddingModelException;
import coldfusion.embedding.common.EmbeddingModelProvider;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;

import java.util.Locale;

/**
 * In-memory embedding model using the quantized AllMiniLmL6V2 embedding model.
 * <p>
 * For details, see {@link AllMiniLmL6V2QuantizedEmbeddingModel}.
 */
public class AllMiniLMEmbeddingModel extends BaseEmbeddingModel {
	/**
	 * Shared across all instances; volatile makes the double-checked locking below publish a fully
	 * constructed model.
	 */
	private volatile static EmbeddingModel client;

	public AllMiniLMEmbeddingModel() {
		super(namedConfiguration(), CFLogs.APPLICATION_LOG);
	}

	/**
	 * The model takes no settings; its configuration only names the provider and model, which
	 * the monitoring stats record.
	 */
	private static EmbeddingConfiguration namedConfiguration() {
		EmbeddingConfiguration configuration = new EmbeddingConfiguration();
		configuration.setProvider(EmbeddingModelProvider.ALL_MINILM.name().toLowerCase(Locale.ROOT));
		configuration.setModelName("all-minilm-l6-v2-q");
		return configuration;
	}

	@Override
	protected EmbeddingModel createClient(EmbeddingConfiguration configuration) {
		// The first check skips the lock once the model exists; the second stops two threads from
		// both building it.
		if (client == null) {
			synchronized (AllMiniLMEmbeddingModel.class) {
				if (client == null) {
					// Ensure langchain4j classes are loaded with correct ClassLoader
					// Save original ClassLoader
					ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
					// The context class loader is swapped so the library's resource and service
					// lookups find its own classes, and finally restores it even on failure.
					try {
						// Set a ClassLoader that can see langchain4j classes
						Thread.currentThread().setContextClassLoader(AllMiniLmL6V2QuantizedEmbeddingModel.class.getClassLoader());
						client = new AllMiniLmL6V2QuantizedEmbeddingModel();
					} catch (Exception ex) {
						// A failed load leaves client null, so the next call tries again.
						throw new EmbeddingModelException(RB.getString(AllMiniLMEmbeddingModel.class, "INMEMORY_PROVIDER_ERROR"),
								ex.getMessage(), ex);
					} finally {
						// Restore original ClassLoader
						Thread.currentThread().setContextClassLoader(originalClassLoader);
					}
				}
			}
		}
		return client;
	}
}
