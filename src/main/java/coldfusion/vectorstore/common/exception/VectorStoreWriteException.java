package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown while writing data to the vector store.
 */
public class VectorStoreWriteException extends VectorStoreException {

    /**
     * Used for single writes; batch writes use VectorStoreBulkWriteException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link VectorStoreWriteException} with the specified cause.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public VectorStoreWriteException(Throwable cause) {
        // Wraps the failure from the write so it can be read back through getCause().
        super(cause);
    }

}
