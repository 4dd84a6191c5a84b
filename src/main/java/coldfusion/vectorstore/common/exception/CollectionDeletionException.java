package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown while deleting the vector store collection.
 */
public class CollectionDeletionException extends VectorStoreException {

    /**
     * Thrown when a whole collection cannot be deleted, as opposed to deleting items from it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link CollectionDeletionException}.
     */
    public CollectionDeletionException() {
        // No message and no cause are set.
        super();
    }

    /**
     * Constructs a new {@link CollectionDeletionException} with the specified cause.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public CollectionDeletionException(Throwable cause) {
        // Wraps the underlying failure so it can be read back through getCause().
        super(cause);
    }
}
