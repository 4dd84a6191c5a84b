package coldfusion.vectorstore.common.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * An item to store: its id, its text, its embedding and its metadata, as filled from the caller's
 * struct through VectorStoreItemConsumer.
 */
@Getter
@Setter
public class VectorStoreItem {
    private String id;
    private String text;
    /**
     * Kept as given; when absent, made from the text by the client's model.
     */
    private float[] embedding;
    private Map<String, Object> metadata;
}
