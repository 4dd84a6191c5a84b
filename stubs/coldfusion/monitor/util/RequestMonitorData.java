package coldfusion.monitor.util;

import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.VectorQueryStat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host server's monitor data of one request: the stats recorded for it and the
 * ones active now. The host's part makes a request current for its thread; none is by default.
 */
@Getter
@Setter
public class RequestMonitorData {

    private static final ThreadLocal<RequestMonitorData> CURRENT = new ThreadLocal<>();

    private final boolean monitored;
    private AIServiceStat activeAIServiceStat;
    private VectorQueryStat activeVectorQueryStat;
    private EmbeddingCallStat activeEmbeddingCallStat;
    private final List<EmbeddingCallStat> embeddingCallStatList = new CopyOnWriteArrayList<>();
    private final List<VectorQueryStat> vectorQueryStatList = new CopyOnWriteArrayList<>();

    public RequestMonitorData(boolean monitored) {
        this.monitored = monitored;
    }

    public boolean doMonitor() {
        return monitored;
    }

    public static RequestMonitorData getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(RequestMonitorData requestMonitorData) {
        CURRENT.set(requestMonitorData);
    }
}
