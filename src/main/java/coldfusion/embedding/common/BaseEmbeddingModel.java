/*
 * Wraps a LangChain4j embedding client built by a subclass and exposes it as embed and embedAll
 * calls that return ColdFusion Structs holding the vectors, token usage, finish reason and
 * metadata. Each call first infers a purpose from the request's active vector-store operation. It
 * then opens an EmbeddingCallStat when AI metrics monitoring is on for the current request, calls
 * the client, fills the stat with dimension and token count, and closes the stat as success or
 * error. A failure is classified by its causes, may clear the EmbeddingModelFactory cache, and is
 * rethrown as an EmbeddingModelException with a provider-supplied or resource-bundle message.
 * Monitoring setup and teardown catch their own exceptions and only log them at debug level.
 */
package coldfusion.embedding.common;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.exception.RateLimitException;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.output.TokenUsage;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Subclasses supply only the provider-specific client through createClient; embed and embedAll are
 * final, so every call goes through the same monitoring and error translation.
 */
public abstract class BaseEmbeddingModel implements EmbeddingModel {

    /**
     * Prefix of each monitoring call id; the id is this prefix plus the first 12 hex characters of
     * a random UUID with its dashes removed, 16 characters in all.
     */
    private static final String MONITORING_ID_PREFIX = "emb_";
    /**
     * Purpose labels stored on the stat; inferEmbeddingPurpose picks one by comparing the
     * operation names below.
     */
    private static final String PURPOSE_INDEX = "index";
    private static final String PURPOSE_QUERY = "query";
    private static final String PURPOSE_GENERAL = "general";
    /**
     * Compared with the active VectorQueryStat's operation using equals, so the match is
     * case-sensitive.
     */
    private static final String OP_ADD = "add";
    private static final String OP_ADD_ALL = "addAll";
    private static final String OP_SEARCH = "search";

    /**
     * Created once in the constructor and reused for every call on this instance.
     */
    private final dev.langchain4j.model.embedding.EmbeddingModel embeddingModel;
    private final String providerName;
    private final String modelName;
    /**
     * Receives debug messages when monitoring or cache eviction fails.
     */
    Logger logger;
    /**
     * createClient runs before providerName, modelName and logger are assigned here, so an
     * implementation must build the client from the configuration argument alone.
     */
    protected BaseEmbeddingModel(EmbeddingConfiguration configuration, Logger logger) {
        this.embeddingModel = this.createClient(configuration);
        this.providerName = configuration.getProvider();
        this.modelName = configuration.getModelName();
        this.logger = logger;
    }

    protected abstract dev.langchain4j.model.embedding.EmbeddingModel createClient(EmbeddingConfiguration configuration);

    /**
     * Generates an embedding for the provided text using the configured embedding model.
     */
    @Override
    public final Struct embed(String text) {
        // Purpose is read before the stat starts, so it reflects the vector operation active when
        // this call began.
        String purpose = inferEmbeddingPurpose();
        Optional<EmbeddingCallStat> stat = startEmbeddingMonitoring(purpose);
        try {
            Response<Embedding> response = this.embeddingModel.embed(text);
            // Stat is filled before the response is converted; when monitoring is off the Optional
            // is empty and these calls do nothing.
            populateEmbeddingStat(stat, response.content(), response.tokenUsage());
            endEmbeddingMonitoring(stat, Optional.empty());
            return this.convertSingleEmbeddingResponseToStruct(response);
        } catch (Exception ex) {
            // The same exception object is recorded on the stat and rethrown, so the stat's error
            // text matches what callers see.
            EmbeddingModelException thrown = toEmbeddingException(ex);
            endEmbeddingMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Generates embeddings for a list of texts using the configured embedding model.
     */
    @Override
    public final Struct embedAll(List<String> textList) {
        String purpose = inferEmbeddingPurpose();
        Optional<EmbeddingCallStat> stat = startEmbeddingMonitoring(purpose);
        try {
            // The client's batch call takes TextSegments rather than plain strings, so each input
            // string is wrapped in order.
            List<TextSegment> textSegments = textList.stream()
                    .map(TextSegment::from)
                    .collect(Collectors.toList());
            Response<List<Embedding>> response = this.embeddingModel.embedAll(textSegments);

            // Populate tokenCount and dimension from response
            stat.ifPresent(s -> {
                // Dimension comes from the first vector only; for a null or empty result no
                // dimension is recorded.
                if (response.content() != null && !response.content().isEmpty()) {
                    s.setDimension(response.content().get(0).vector().length);
                }
                Optional.ofNullable(response.tokenUsage())
                        .ifPresent(t -> s.setTokenCount(t.totalTokenCount()));
            });

            endEmbeddingMonitoring(stat, Optional.empty());
            return this.convertMultipleEmbeddingsResponseToStruct(response);
        } catch (Exception ex) {
            EmbeddingModelException thrown = toEmbeddingException(ex);
            endEmbeddingMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Builds the exception in one of three ways: unclassified errors reuse the raw exception
     * message as both message and detail, classified results with a direct message use that text,
     * and the rest look up message and detail keys in this class's resource bundle.
     */
    private EmbeddingModelException toEmbeddingException(Exception ex) {
        ServiceErrorResult result = classifyException(ex);
        // When the classification asks for eviction, the factory cache is cleared before the
        // exception is built; an eviction error is swallowed so it never replaces the original
        // failure.
        if (result.shouldEvictCache()) {
            // Best-effort cache eviction; a failure is only logged at debug level.
            try {
                EmbeddingModelFactory.getInstance().clear();
            } catch (Exception evictEx) {
                logger.debug("Embedding model cache eviction failed: " + evictEx.getMessage());
            }
        }
        if (!result.isClassified()) {
            return new EmbeddingModelException(ex.getMessage(), ex.getMessage(), ex);
        }
        if (result.hasDirectMessage()) {
            return new EmbeddingModelException(result.getMessage(), result.getDetail(), ex);
        }
        return new EmbeddingModelException(
                RB.getString(BaseEmbeddingModel.class, result.getMessageKey()),
                RB.getString(BaseEmbeddingModel.class, result.getDetailKey()), ex);
    }

    /**
     * Checks candidate causes in a fixed order and the first match wins: HttpException, rate
     * limit, socket and host-lookup failures, timeouts, then any other LangChain4j exception, else
     * UNKNOWN. For example, an HttpException with status 429 becomes RATE_LIMITED, while status
     * 500 with a message becomes a direct-message result built from the JSON message extracted
     * from it.
     */
    private ServiceErrorResult classifyException(Exception ex) {
        return ServiceErrorResult.findCause(ex, HttpException.class).map(he -> {
            int status = he.statusCode();
            // HTTP 401 and 403 map to an authentication failure and 429 to rate limiting, ahead of
            // any message parsing.
            if (status == 401 || status == 403) return ServiceErrorResult.AUTH_FAILURE;
            if (status == 429) return ServiceErrorResult.RATE_LIMITED;
            // Other statuses without a message give no provider text to extract, so they fall back
            // to UNKNOWN.
            if (he.getMessage() == null) return ServiceErrorResult.UNKNOWN;
            String msg = ServiceErrorResult.extractJsonMessage(he.getMessage());
            return new ServiceErrorResult(true, msg, msg, true);
        })
        .or(() -> ServiceErrorResult.findCause(ex, RateLimitException.class)
                .map(rl -> ServiceErrorResult.RATE_LIMITED))
        .or(() -> ServiceErrorResult.findCause(ex, SocketException.class)
                .map(se -> ServiceErrorResult.SERVER_UNAVAILABLE))
        .or(() -> ServiceErrorResult.findCause(ex, UnknownHostException.class)
                .map(uh -> ServiceErrorResult.SERVER_UNAVAILABLE))
        .or(() -> ServiceErrorResult.findCause(ex, HttpTimeoutException.class)
                .map(ht -> ServiceErrorResult.TIMEOUT))
        .or(() -> ServiceErrorResult.findCause(ex, SocketTimeoutException.class)
                .map(st -> ServiceErrorResult.TIMEOUT))
        .or(() -> ServiceErrorResult.findCause(ex, LangChain4jException.class).map(le -> {
            // A LangChain4j exception yields a direct message only when one can be extracted from
            // its text; otherwise it is reported as UNKNOWN.
            String msg = ServiceErrorResult.extractJsonMessage(le.getMessage());
            return msg == null ? ServiceErrorResult.UNKNOWN
                    : new ServiceErrorResult(true, msg, msg, true);
        }))
        .orElse(ServiceErrorResult.UNKNOWN);
    }

    /**
     * Starts embedding monitoring and creates an EmbeddingCallStat.
     */
    private Optional<EmbeddingCallStat> startEmbeddingMonitoring(String purpose) {
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            // No stat is created when AI metrics are disabled in the monitor settings, when there
            // is no current request data, or when the request is not monitored; callers then get
            // an empty Optional and skip every stat update.
            if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics()
                    || rmd == null || !rmd.doMonitor()) {
                return Optional.empty();
            }

            EmbeddingCallStat stat = new EmbeddingCallStat(providerName, modelName);
            stat.setCallId(MONITORING_ID_PREFIX + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            stat.setPurpose(purpose);

            // Link to parent AI Service call if exists
            AIServiceStat aiServiceStat = rmd.getActiveAIServiceStat();
            if (aiServiceStat != null) {
                stat.setAiserviceRequestId(aiServiceStat.getAiserviceRequestId());
            }

            // Link to active VectorQueryStat if exists
            VectorQueryStat activeVectorQuery = rmd.getActiveVectorQueryStat();
            if (activeVectorQuery != null) {
                stat.setVectorQueryId(activeVectorQuery.getQueryId());
            }

            // Start time is stamped after the parent links are set, just before the stat is
            // published as the request's active embedding call.
            stat.setStarted();

            // endEmbeddingMonitoring clears this active slot when the call finishes.
            rmd.setActiveEmbeddingCallStat(stat);

            return Optional.of(stat);
        } catch (Exception ex) {
            // A monitoring failure here only drops the stat for this call; the embedding itself
            // still runs.
            logger.debug("Failed to start embedding monitoring: " + ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Populates the EmbeddingCallStat with dimension and token count from the response.
     */
    private void populateEmbeddingStat(Optional<EmbeddingCallStat> stat,
                                        Embedding content, TokenUsage tokenUsage) {
        // Either value may be absent from a response and each is recorded only when present;
        // dimension is the vector length, for example 768 for a 768-float vector.
        stat.ifPresent(s -> {
            Optional.ofNullable(content)
                    .ifPresent(c -> s.setDimension(c.vector().length));
            Optional.ofNullable(tokenUsage)
                    .ifPresent(t -> s.setTokenCount(t.totalTokenCount()));
        });
    }

    /**
     * Ends embedding monitoring and records the completed EmbeddingCallStat.
     */
    private void endEmbeddingMonitoring(Optional<EmbeddingCallStat> stat,
                                         Optional<? extends Exception> error) {
        stat.ifPresent(s -> {
            try {
                // Completion time is stamped first, so both the success and error paths record it.
                s.setCompleted();

                // Status becomes "error" with the exception's message when an error is passed,
                // otherwise "success".
                error.ifPresentOrElse(
                        e -> {
                            s.setStatus("error");
                            s.setError(e.getMessage());
                        },
                        () -> s.setStatus("success")
                );

                // Request data is looked up again rather than carried over from the start; if none
                // is current, the finished stat is not added to any list.
                RequestMonitorData rmd = RequestMonitorData.getCurrent();
                if (rmd != null) {
                    rmd.setActiveEmbeddingCallStat(null);
                    rmd.getEmbeddingCallStatList().add(s);
                }
            } catch (Exception ex) {
                logger.debug("Failed to end embedding monitoring: " + ex.getMessage());
            }
        });
    }

    /**
     * Infers the purpose of an embedding operation based on the active VectorQueryStat's operation.
     * - If operation is "add" or "addAll" -> "index" (document being stored during vector index creation)
     * - If operation is "search" -> "query" (query text being vectorized for similarity search)
     * - Otherwise -> "general"
     */
    private String inferEmbeddingPurpose() {
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd == null) return PURPOSE_GENERAL;

            VectorQueryStat activeQuery = rmd.getActiveVectorQueryStat();
            if (activeQuery == null || activeQuery.getOperation() == null) {
                return PURPOSE_GENERAL;
            }

            String op = activeQuery.getOperation();
            if (OP_ADD.equals(op) || OP_ADD_ALL.equals(op)) {
                return PURPOSE_INDEX;
            }
            if (OP_SEARCH.equals(op)) {
                return PURPOSE_QUERY;
            }
            return PURPOSE_GENERAL;
        } catch (Exception e) {
            // A failure while reading monitoring data also falls back to the general purpose, so
            // purpose inference cannot fail an embedding call.
            return PURPOSE_GENERAL;
        }
    }

    /**
     * Keys come from EmbeddingConstants; token usage and finish reason are added only when
     * present, finish reason as its string form, and metadata is copied into a new Struct.
     */
    private Struct convertSingleEmbeddingResponseToStruct(Response<Embedding> response) {
        final Struct result = new Struct();

        Optional.of(response.content())
                .ifPresent(embedding -> result.put(EmbeddingConstants.EMBEDDINGS,
                        this.convertFloatArrayToArray(embedding.vector())));

        Optional.ofNullable(response.tokenUsage())
                .ifPresent(tokenUsage -> result.put(EmbeddingConstants.TOKEN_USAGE,
                        this.convertTokenUsageToStruct(tokenUsage)));

        Optional.ofNullable(response.finishReason())
                .ifPresent(finishReason -> result.put(EmbeddingConstants.FINISH_REASON,
                        finishReason.toString()));

        Optional.of(response.metadata())
                .ifPresent(metadata -> {
                    final Struct metadataStruct = new Struct();
                    metadataStruct.putAll(metadata);
                    result.put(EmbeddingConstants.METADATA, metadataStruct);
                });
        
        return result;
    }

    /**
     * Same layout as the single case, except EMBEDDINGS holds one nested Array per embedding in
     * response order and is left out entirely when the response list is empty.
     */
    private Struct convertMultipleEmbeddingsResponseToStruct(Response<List<Embedding>> response) {
        final Struct result = new Struct();

        Optional.of(response.content())
                .filter(list -> !list.isEmpty())
                .ifPresent(embeddings -> {
                    final float[][] embeddingsArray = embeddings.stream()
                            .map(Embedding::vector)
                            .toArray(float[][]::new);
                    result.put(EmbeddingConstants.EMBEDDINGS,
                            this.convertFloat2DArrayToArray(embeddingsArray));
                });

        Optional.ofNullable(response.tokenUsage())
                .ifPresent(tokenUsage -> result.put(EmbeddingConstants.TOKEN_USAGE,
                        this.convertTokenUsageToStruct(tokenUsage)));

        Optional.ofNullable(response.finishReason())
                .ifPresent(finishReason -> result.put(EmbeddingConstants.FINISH_REASON,
                        finishReason.toString()));

        Optional.of(response.metadata())
                .ifPresent(metadata -> {
                    final Struct metadataStruct = new Struct();
                    metadataStruct.putAll(metadata);
                    result.put(EmbeddingConstants.METADATA,
                            metadataStruct);
                });

        return result;
    }

    /**
     * Copies each float in order into a new ColdFusion Array; an empty vector gives an empty
     * Array.
     */
    private Array convertFloatArrayToArray(float[] floatArray) {
        final Array array = new Array();
        for (float value : floatArray) {
            array.add(value);
        }
        return array;
    }

    /**
     * Each row becomes its own nested Array, so two 3-float vectors give an Array of two 3-element
     * Arrays.
     */
    private Array convertFloat2DArrayToArray(float[][] float2DArray) {
        final Array array = new Array();
        for (float[] floatArray : float2DArray) {
            array.add(this.convertFloatArrayToArray(floatArray));
        }
        return array;
    }

    /**
     * Writes the input, output and total counts under their EmbeddingConstants keys.
     */
    private Struct convertTokenUsageToStruct(TokenUsage tokenUsage) {
        final Struct struct = new Struct();
        struct.put(EmbeddingConstants.INPUT_TOKEN_COUNT, tokenUsage.inputTokenCount());
        struct.put(EmbeddingConstants.OUTPUT_TOKEN_COUNT, tokenUsage.outputTokenCount());
        struct.put(EmbeddingConstants.TOTAL_TOKEN_COUNT, tokenUsage.totalTokenCount());
        return struct;
    }
}
