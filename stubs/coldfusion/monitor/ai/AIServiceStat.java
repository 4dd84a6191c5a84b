package coldfusion.monitor.ai;

import lombok.Getter;

/**
 * Stand-in for the host server's stat of an AI service request.
 */
@Getter
public class AIServiceStat {

    private final String aiserviceRequestId;

    public AIServiceStat(String aiserviceRequestId) {
        this.aiserviceRequestId = aiserviceRequestId;
    }
}
