package coldfusion.vectorstore.common.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A search: the query text or embedding, how many matches at most, the lowest score and the
 * metadata filter, as filled from the caller's struct through VectorStoreQueryConsumer.
 */
@Getter
@Setter
public class VectorStoreQuery {
    private String text;
    /**
     * When given, searched as is; otherwise the text is embedded, which needs a model.
     */
    private float[] embedding;
    private Integer topK;
    private Double minScore;
    private Map<String, Object> filter;
}
