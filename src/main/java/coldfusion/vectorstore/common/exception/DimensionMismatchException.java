package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * Exception thrown when the embedding dimension does not match the expected dimension of the vector store.
 */
public class DimensionMismatchException extends VectorStoreException {

    private static final long serialVersionUID = 1L;
    /**
     * Used only by the no-argument constructor, when the collection details are not known.
     */
    private static final String DEFAULT_MESSAGE = "Invalid embedding dimension in the input.";
    private static final String DEFAULT_DETAIL = "The embedding dimension does not match the expected dimension of the vector store.";

    /**
     * DimensionMismatchException with a default message and detail
     */
    public DimensionMismatchException() {
        // Sets the inherited msg and detail fields directly.
        this.msg = DEFAULT_MESSAGE;
        this.detail = DEFAULT_DETAIL;
    }

    /**
     * DimensionMismatchException with a cluster and configured dimension
     *
     * @param collectionType       this can be cluster/collection/index
     * @param collectionName       name of the cluster/collection/index
     * @param existingDimension    existing dimension of the cluster/collection/index
     * @param configuredDimension  user configured dimension of the cluster/collection/index
     */
    public DimensionMismatchException(String collectionType, String collectionName, int existingDimension, int configuredDimension) {
        // Example: ("collection", "docs", 768, 1536) gives "collection 'docs' has dimension 768
        // which is immutable, but configured dimension is 1536."
        this.msg = collectionType + " '" + collectionName + "' has dimension " + existingDimension +
                " which is immutable, but configured dimension is " + configuredDimension + ".";
        // The detail tells the user to either match the existing dimension or pick another name,
        // because the existing dimension cannot be changed.
        this.detail = "Either update the configured dimension to match the existing " + collectionType +
                ", or use a different " + collectionType + " name.";
    }
}
