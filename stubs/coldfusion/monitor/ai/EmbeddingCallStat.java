package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host server's stat of one embedding call.
 */
@Getter
@Setter
public class EmbeddingCallStat extends TimedStat {

    private final String provider;
    private final String model;
    private String callId;
    private String purpose;
    private String vectorQueryId;
    private Integer dimension;
    private Integer tokenCount;

    public EmbeddingCallStat(String provider, String model) {
        this.provider = provider;
        this.model = model;
    }
}
