package coldfusion.monitor;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host server's monitor configuration; AI metrics are off until the host's part
 * switches them on.
 */
@Getter
public enum Configuration {
    INSTANCE;

    private final MonitorSettings monitorSettings = new MonitorSettings();

    @Getter
    public static class MonitorSettings {
        private final AdvancedMonitoring advancedMonitoring = new AdvancedMonitoring();
    }

    @Getter
    @Setter
    public static class AdvancedMonitoring {
        private volatile boolean aiMetrics;
    }
}
