package coldfusion.runtime;

/**
 * Stand-in for the host server's unchecked application error, carrying a message and a detail.
 */
public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    protected String msg;
    protected String detail;

    public ApplicationException() {
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return msg != null ? msg : super.getMessage();
    }

    public String getDetail() {
        return detail;
    }
}
