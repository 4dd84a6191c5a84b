/*
 * Checks the EmbeddingCallStat and VectorQueryStat entries that embedding and vector store calls
 * record on the current RequestMonitorData. Before each test, monitor() switches AI metrics on and
 * installs a fresh monitored request as current. After each test, stopMonitoring() switches them
 * off and clears it. The tests check the fields of a successful embed, the error on a failed one,
 * that nothing is recorded when metrics are off or the request is not monitored, and how vector
 * store operations link to the embedding calls they make.
 */
package coldfusion.vectorstore.common;

import static coldfusion.embedding.common.EmbeddingModelFactoryTest.struct;
import static coldfusion.embedding.common.RemoteProvidersTest.closedPort;
import static coldfusion.vectorstore.common.BaseVectorStoreClientTest.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.embedding.common.EmbeddingModelException;
import coldfusion.embedding.common.EmbeddingModelFactory;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.vectorstore.common.exception.VectorStoreDeleteException;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MonitoringTest {

    private RequestMonitorData request;

    private static void aiMetrics(boolean on) {
        // A global setting on Configuration.INSTANCE, which is why @AfterEach turns it off again
        // for the tests that follow.
        Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().setAiMetrics(on);
    }

    @BeforeEach
    void monitor() {
        aiMetrics(true);
        // true makes a monitored request. The unmonitored one built with false below must record
        // nothing.
        request = new RequestMonitorData(true);
        RequestMonitorData.setCurrent(request);
    }

    @AfterEach
    void stopMonitoring() {
        aiMetrics(false);
        RequestMonitorData.setCurrent(null);
    }

    @Test
    void embedRecordsOneStat() {
        // The active AI service stat's id must be copied onto the embedding stat as
        // aiserviceRequestId.
        request.setActiveAIServiceStat(new AIServiceStat("ai_42"));
        MODEL.embed("The cat sat on the mat.");

        assertEquals(1, request.getEmbeddingCallStatList().size());
        EmbeddingCallStat stat = request.getEmbeddingCallStatList().get(0);
        assertEquals("all_minilm", stat.getProvider());
        assertEquals("all-minilm-l6-v2-q", stat.getModel());
        // The call id must be "emb_" followed by 12 lower-case hex digits.
        assertTrue(stat.getCallId().matches("emb_[0-9a-f]{12}"), stat.getCallId());
        // A direct embed is expected to have purpose "general", while calls made by a store are
        // "index" or "query".
        assertEquals("general", stat.getPurpose());
        assertEquals(384, stat.getDimension());
        assertEquals(7, stat.getTokenCount());
        assertEquals("success", stat.getStatus());
        assertEquals("ai_42", stat.getAiserviceRequestId());
        assertNull(stat.getVectorQueryId());
        assertTrue(stat.getStartTime() > 0 && stat.getEndTime() >= stat.getStartTime());
        // The active embedding stat must be cleared once the call ends.
        assertNull(request.getActiveEmbeddingCallStat());
    }

    @Test
    void aFailingEmbedRecordsItsErrorAndNothingIsRecordedUnlessMonitored() throws Exception {
        EmbeddingModel unreachable = (EmbeddingModel) EmbeddingModelFactory.getInstance().get(struct("provider",
                "ollama", "baseUrl", "http://localhost:" + closedPort(), "modelName", "m", "maxRetries", 1));
        EmbeddingModelException thrown = assertThrows(EmbeddingModelException.class, () -> unreachable.embed("x"));
        EmbeddingCallStat stat = request.getEmbeddingCallStatList().get(0);
        assertEquals("error", stat.getStatus());
        assertEquals(thrown.getMessage(), stat.getError());

        // Metrics are switched off and then a request is made unmonitored, so none of the calls
        // below may add a stat. The list stays at the single failing call.
        aiMetrics(false);
        MODEL.embedAll(List.of("x"));
        aiMetrics(true);
        RequestMonitorData.setCurrent(new RequestMonitorData(false));
        MODEL.embedAll(List.of("x"));
        BaseVectorStoreClientTest.client(MODEL).add(struct("text", "x"));
        assertEquals(1, request.getEmbeddingCallStatList().size());
        assertTrue(RequestMonitorData.getCurrent().getEmbeddingCallStatList().isEmpty());
        assertTrue(RequestMonitorData.getCurrent().getVectorQueryStatList().isEmpty());
    }

    @Test
    void vectorStoreOperationsRecordTheirStatsAndLinkTheirEmbeddingCalls() {
        BaseVectorStoreClient client = BaseVectorStoreClientTest.client(MODEL);
        client.add(struct("text", "Cats purr when they are content.", "metadata", struct("lang", "en")));
        client.search(struct("text", "Why do cats purr?", "topK", 2, "minScore", 0.25, "filter", struct("lang", "en")));
        // deleteAll(3) is refused, yet it must still record a deleteAll stat with status "error".
        VectorStoreDeleteException thrown = assertThrows(VectorStoreDeleteException.class, () -> client.deleteAll(3));

        List<VectorQueryStat> queries = request.getVectorQueryStatList();
        List<EmbeddingCallStat> calls = request.getEmbeddingCallStatList();
        // The operations appear in call order. deleteAll makes no embedding call, so only two
        // embedding calls are recorded.
        assertEquals(List.of("add", "search", "deleteAll"), queries.stream().map(VectorQueryStat::getOperation).toList());
        assertEquals(List.of("index", "query"), calls.stream().map(EmbeddingCallStat::getPurpose).toList());
        // Each embedding call must carry the query id of the store operation that made it.
        assertEquals(queries.get(0).getQueryId(), calls.get(0).getVectorQueryId());
        assertEquals(queries.get(1).getQueryId(), calls.get(1).getVectorQueryId());
        assertEquals(1, queries.get(0).getResultsCount());

        VectorQueryStat search = queries.get(1);
        assertTrue(search.getQueryId().matches("vec_[0-9a-f]{12}"), search.getQueryId());
        assertEquals("inmemory", search.getProvider());
        assertEquals(client.getConfiguration().getCollectionIdentifier(), search.getCollection());
        // The stat is expected to show the configuration's topK of 5, not the 2 passed with the
        // search.
        assertEquals(5, search.getTopK());
        assertEquals("COSINE", search.getMetricType());
        assertEquals("Why do cats purr?", search.getQueryText());
        assertEquals(0.25f, search.getMinScore());
        // The filter is recorded as the map's text form.
        assertEquals("{lang=en}", search.getFilter());
        assertEquals(1, search.getResultsCount());
        assertTrue(search.getMaxScore() > 0.5f);
        assertEquals("success", search.getStatus());

        assertEquals("error", queries.get(2).getStatus());
        assertEquals(thrown.getMessage(), queries.get(2).getError());
        // The active stats must be cleared after every operation, including the failing deleteAll.
        assertNull(request.getActiveVectorQueryStat());
        assertNull(request.getActiveEmbeddingCallStat());
    }
}
