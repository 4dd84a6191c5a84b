package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server's message lookup: reads the messages of a class from the
 * properties file named after it beside it (Foo.properties for Foo) and formats them with
 * MessageFormat. A missing key is an error.
 */
public final class RB {

    private static final Map<Class<?>, Properties> MESSAGES = new ConcurrentHashMap<>();

    private RB() {
    }

    public static String getString(Class<?> owner, String key, Object... args) {
        String pattern = MESSAGES.computeIfAbsent(owner, RB::load).getProperty(key);
        if (pattern == null) {
            throw new MissingResourceException("No message " + key + " for " + owner.getName(), owner.getName(), key);
        }
        return MessageFormat.format(pattern, args);
    }

    private static Properties load(Class<?> owner) {
        Properties messages = new Properties();
        try (InputStream in = owner.getResourceAsStream(owner.getSimpleName() + ".properties")) {
            if (in != null) {
                messages.load(in);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return messages;
    }
}
