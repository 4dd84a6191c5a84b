package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown while deleting data from the vector store.
 */
public class VectorStoreDeleteException extends VectorStoreException {

    /**
     * Used when deleting items, not whole collections.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link VectorStoreDeleteException} with the specified cause.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public VectorStoreDeleteException(Throwable cause) {
        // Wraps the failure from the delete so it can be read back through getCause().
        super(cause);
    }
}
