package coldfusion.log;

/**
 * Stand-in for the host server's logger, writing through java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger log;

    public Logger(String name) {
        this.log = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String message) {
        log.fine(message);
    }

    public void warn(String message) {
        log.warning(message);
    }

    public void error(String message) {
        log.severe(message);
    }
}
