package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.util.SoftCache;

/**
 * Stand-in for the host server's cache of vector store clients, one per configuration. It creates
 * the in-memory client of this folder, the one provider that can be had here.
 */
public class VectorStoreServiceFactory extends SoftCache {

    private static final VectorStoreServiceFactory INSTANCE = new VectorStoreServiceFactory();

    public static VectorStoreServiceFactory getInstance() {
        return INSTANCE;
    }

    @Override
    protected Object fetch(Object configuration) {
        return new InMemoryVectorStoreClient((VectorStoreConfiguration) configuration);
    }
}
