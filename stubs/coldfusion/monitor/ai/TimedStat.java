package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

/**
 * What the stand-ins of the host server's AI stats share: the parent AI service request, the
 * outcome, and the start and end times.
 */
@Getter
@Setter
public abstract class TimedStat {

    private String aiserviceRequestId;
    private String status;
    private String error;
    private long startTime;
    private long endTime;

    public void setStarted() {
        startTime = System.currentTimeMillis();
    }

    public void setCompleted() {
        endTime = System.currentTimeMillis();
    }
}
