package coldfusion.ai.vectorstore.config;

import coldfusion.ai.embedding.EmbeddingModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host server's vector store configuration. Only the in-memory provider of the
 * stand-in factory exists here.
 */
@Getter
@Setter
@EqualsAndHashCode
public class VectorStoreConfiguration {

    public enum Provider {
        INMEMORY
    }

    private Provider provider = Provider.INMEMORY;
    private String collectionIdentifier;
    private int topK;
    private String metricType = "COSINE";
    private EmbeddingModel embeddingModel;

    public String getMetricTypeAsString() {
        return metricType;
    }
}
