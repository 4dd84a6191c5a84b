package coldfusion.ai.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Stand-in for the host server's classification of an AI service failure. A category names the
 * message and detail keys that the caller looks up; a direct message is shown as it is. Failures
 * that leave a cached client unusable (bad credentials, a server that cannot be reached) ask for
 * the cache to be cleared.
 */
public class ServiceErrorResult {

    public static final ServiceErrorResult AUTH_FAILURE =
            new ServiceErrorResult("AUTH_FAILURE", "AUTH_FAILURE_DETAIL", true);
    public static final ServiceErrorResult RATE_LIMITED =
            new ServiceErrorResult("RATE_LIMITED", "RATE_LIMITED_DETAIL", false);
    public static final ServiceErrorResult SERVER_UNAVAILABLE =
            new ServiceErrorResult("SERVER_UNAVAILABLE", "SERVER_UNAVAILABLE_DETAIL", true);
    public static final ServiceErrorResult TIMEOUT =
            new ServiceErrorResult("TIMEOUT", "TIMEOUT_DETAIL", false);
    public static final ServiceErrorResult UNKNOWN = new ServiceErrorResult(false, null, null, false);

    private static final ObjectMapper JSON = new ObjectMapper();

    private final boolean classified;
    private final String message;
    private final String detail;
    private final boolean directMessage;
    private final boolean evictCache;

    public ServiceErrorResult(boolean classified, String message, String detail, boolean directMessage) {
        this(classified, message, detail, directMessage, false);
    }

    private ServiceErrorResult(String messageKey, String detailKey, boolean evictCache) {
        this(true, messageKey, detailKey, false, evictCache);
    }

    private ServiceErrorResult(boolean classified, String message, String detail, boolean directMessage,
                               boolean evictCache) {
        this.classified = classified;
        this.message = message;
        this.detail = detail;
        this.directMessage = directMessage;
        this.evictCache = evictCache;
    }

    /**
     * The first throwable of the given type in the cause chain, starting with the throwable itself.
     */
    public static <T extends Throwable> Optional<T> findCause(Throwable throwable, Class<T> type) {
        Set<Throwable> seen = new HashSet<>();
        for (Throwable current = throwable; current != null && seen.add(current); current = current.getCause()) {
            if (type.isInstance(current)) {
                return Optional.of(type.cast(current));
            }
        }
        return Optional.empty();
    }

    /**
     * The message of a JSON error body ("message" at any depth, else a text "error"); any other
     * text is given back as it is.
     */
    public static String extractJsonMessage(String text) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf('{');
        if (start >= 0) {
            try {
                JsonNode body = JSON.readTree(text.substring(start));
                JsonNode message = body.findValue("message");
                if (message == null || !message.isTextual()) {
                    message = body.get("error");
                }
                if (message != null && message.isTextual()) {
                    return message.asText();
                }
            } catch (IOException ex) {
                // not JSON: the text itself is the message
            }
        }
        return text;
    }

    public boolean isClassified() {
        return classified;
    }

    public boolean hasDirectMessage() {
        return directMessage;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessageKey() {
        return message;
    }

    public String getDetailKey() {
        return detail;
    }

    public boolean shouldEvictCache() {
        return evictCache;
    }
}
