package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host server's stat of one embedding call.
 */
@Getter
@Setter
public class EmbeddingCallStat {

    private final String provider;
    private final String model;
    private String callId;
    private String purpose;
    private String aiserviceRequestId;
    private String vectorQueryId;
    private Integer dimension;
    private Integer tokenCount;
    private String status;
    private String error;
    private long startTime;
    private long endTime;

    public EmbeddingCallStat(String provider, String model) {
        this.provider = provider;
        this.model = model;
    }

    public void setStarted() {
        startTime = System.currentTimeMillis();
    }

    public void setCompleted() {
        endTime = System.currentTimeMillis();
    }
}
