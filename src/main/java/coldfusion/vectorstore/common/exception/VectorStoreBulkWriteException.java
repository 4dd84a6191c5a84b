package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown while batch writing data to the vector store.
 */
public class VectorStoreBulkWriteException extends VectorStoreException {

    /**
     * Used for batch writes; single writes use VectorStoreWriteException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link VectorStoreBulkWriteException} with the specified cause.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public VectorStoreBulkWriteException(Throwable cause) {
        // Wraps the failure from the batch write so it can be read back through getCause().
        super(cause);
    }
}
