package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.log.CFLogs;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

/**
 * Stand-in for the host server's provider clients: a vector store client over langchain4j's
 * InMemoryEmbeddingStore.
 */
public class InMemoryVectorStoreClient extends BaseVectorStoreClient {

    public InMemoryVectorStoreClient(VectorStoreConfiguration configuration) {
        super(CFLogs.APPLICATION_LOG, configuration);
    }

    @Override
    protected EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration) {
        return new InMemoryEmbeddingStore<>();
    }

    @Override
    protected void doDeleteCollection() {
        embeddingStore.removeAll();
    }
}
