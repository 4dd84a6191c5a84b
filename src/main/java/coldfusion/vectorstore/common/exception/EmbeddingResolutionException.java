package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown when the embedding of an item or a query cannot be made.
 */
public class EmbeddingResolutionException extends VectorStoreException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link EmbeddingResolutionException} with the specified cause.
     * @param cause the failure that kept the embedding from being made
     */
    public EmbeddingResolutionException(Throwable cause) {
        // Thrown, as the tests show, when a text has to be embedded but the client has no model.
        super(cause);
    }
}
