package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown while searching the vector store collection and if the filter condition provided is not supported.
 */
public class VectorStoreInvalidFilterException extends VectorStoreException {
    private static final long serialVersionUID = 1L;
    /**
     * This class declares its own detail field; getDetail returns this field, not any inherited
     * one.
     */
    private String detail;

    /**
     * constructs a new VectorStoreInvalidFilterException if an unsupported filter condition is provided.
     */
    public VectorStoreInvalidFilterException() {
        // Leaves detail null, so getDetail returns null for this constructor.
        super();
    }

    /**
     * constructs a new VectorStoreInvalidFilterException if an unsupported filter condition is provided by the user.
     * by specifying a user friendly message_detail
     * @param detail A user friendly detail message
     */
    public VectorStoreInvalidFilterException(String detail) {
        // Only this field is set; no message or cause is passed to the superclass.
        this.detail = detail;
    }

    /**
     * return the detail message
     *
     * @return detail message (user friendly)
     */
    public String getDetail() {
        // Returns null unless the one-argument constructor was used.
        return detail;
    }
}
