package coldfusion.filter;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host server's context of the page request running on this thread; there is
 * none unless the host's part sets one.
 */
public class FusionContext {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    public PageContext pageContext;

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(FusionContext context) {
        CURRENT.set(context);
    }

    @Getter
    @Setter
    public static class PageContext {
        private int currentLineNo;
    }
}
