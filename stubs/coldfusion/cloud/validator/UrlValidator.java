package coldfusion.cloud.validator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the host server's validator: refuses anything but an absolute URL with a host and
 * one of the given schemes.
 */
public class UrlValidator implements Validator {

    private final String field;
    private final Set<String> schemes;

    public UrlValidator(String field, Set<String> schemes) {
        this.field = field;
        this.schemes = schemes;
    }

    @Override
    public void validate(String ignored, Object value) {
        if (value == null) {
            return;
        }
        try {
            URI uri = new URI(String.valueOf(value).trim());
            if (uri.getScheme() != null && schemes.contains(uri.getScheme().toLowerCase(Locale.ROOT))
                    && uri.getHost() != null) {
                return;
            }
        } catch (URISyntaxException ex) {
            // refused below
        }
        throw new FieldValidationFailedException(field, "it must be a URL with one of the schemes " + schemes);
    }
}
