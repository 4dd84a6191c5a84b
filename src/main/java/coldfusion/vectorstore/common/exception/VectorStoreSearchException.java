package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown while searching the vector store.
 */
public class VectorStoreSearchException extends VectorStoreException {

    /**
     * Constructs a new {@link VectorStoreSearchException} with the specified cause.
     * @param cause The cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public VectorStoreSearchException(Throwable cause) {
        // Wraps the failure raised during search so it can be read back through getCause().
        super(cause);
    }

}
