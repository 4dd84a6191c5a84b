package coldfusion.vectorstore.common.exception;

import coldfusion.ai.vectorstore.exception.VectorStoreException;

/**
 * This exception will be thrown when the vector store client has invalid configuration or fails to initialize.
 */
public class ClientInitializationException extends VectorStoreException {

    private static final long serialVersionUID = 1L;
    /**
     * Name of the provider whose client failed, so the caller can report which store was
     * misconfigured.
     */
    private final String provider;

    /**
     * Constructs a new {@link ClientInitializationException} for the given provider.
     * @param provider name of the vector store provider
     */
    public ClientInitializationException(String provider) {
        // No message or cause is set here; only the provider name is recorded.
        this.provider = provider;
    }

    /**
     * Constructs a new {@link ClientInitializationException} with the specified cause.
     * @param provider name of the vector store provider
     * @param cause The cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public ClientInitializationException(String provider, Throwable cause) {
        // The cause is kept for getCause(); no message is set by this constructor.
        super(cause);
        this.provider = provider;
    }

    /**
     * Constructs a new {@link ClientInitializationException} with the specified detail message.
     * @param provider name of the vector store provider
     * @param message the detail message
     */
    public ClientInitializationException(String provider, String message) {
        // Sets the inherited msg field directly rather than going through a super constructor.
        this.provider = provider;
        this.msg = message;
    }

    public String getProvider() {
        return provider;
    }
}
