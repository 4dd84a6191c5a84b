package coldfusion.log;

/**
 * Stand-in for the host server's named logs.
 */
public final class CFLogs {

    public static final Logger APPLICATION_LOG = new Logger("application");

    private CFLogs() {
    }
}
