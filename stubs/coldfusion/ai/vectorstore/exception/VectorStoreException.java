package coldfusion.ai.vectorstore.exception;

import coldfusion.runtime.ApplicationException;

/**
 * Stand-in for the host server's vector store error.
 */
public class VectorStoreException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public VectorStoreException() {
    }

    public VectorStoreException(Throwable cause) {
        super(cause);
    }

    public VectorStoreException(String message, String detail, Throwable cause) {
        super(cause);
        this.msg = message;
        this.detail = detail;
    }
}
