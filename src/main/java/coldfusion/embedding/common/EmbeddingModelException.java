/*
 * ColdFusion application exception for embedding failures that carries a separate message and
 * detail; getMessage returns the stored msg, not the wrapped cause's message.
 */
package coldfusion.embedding.common;

import coldfusion.runtime.ApplicationException;

public class EmbeddingModelException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public EmbeddingModelException(String message, String detail) {
        this.msg = message;
        this.detail = detail;
    }

    /**
     * The cause is kept for the exception chain, while msg and detail set what callers read.
     */
    public EmbeddingModelException(String message, String detail, Throwable throwable) {
        super(throwable);
        this.msg = message;
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        return msg;
    }

    public String getDetail() {
        return detail;
    }
}
