package coldfusion.monitor.ai;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the host server's stat of one vector store operation.
 */
@Getter
@Setter
public class VectorQueryStat extends TimedStat {

    private final String provider;
    private final String collection;
    private final int topK;
    private String queryId;
    private String operation;
    private String metricType;
    private int lineNo;
    private String queryText;
    private Float minScore;
    private String filter;
    private Integer resultsCount;
    private Float maxScore;

    public VectorQueryStat(String provider, String collection, int topK) {
        this.provider = provider;
        this.collection = collection;
        this.topK = topK;
    }
}
