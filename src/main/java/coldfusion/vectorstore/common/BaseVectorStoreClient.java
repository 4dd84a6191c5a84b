/*
 * Adapts map-shaped script input to a langchain4j EmbeddingStore of text segments, behind the
 * VectorStoreClient interface. Each public operation opens an optional monitoring stat, fills a
 * VectorStoreItem or VectorStoreQuery from the input map through ValidatorFiller, generates any
 * missing embeddings with the configured embedding model, calls the store, and closes the stat as
 * success or with the thrown error. Errors other than the already-typed ones go through
 * handleOperationFailure, which asks the overridable classifyException whether to evict the cached
 * client from VectorStoreServiceFactory and which exception to throw. Subclasses supply the store
 * through createClient and may adapt IDs, collection deletion and error classification.
 */
package coldfusion.vectorstore.common;

import coldfusion.ai.common.ServiceErrorResult;
import coldfusion.ai.vectorstore.VectorStoreServiceFactory;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.filter.FusionContext;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;
import coldfusion.vectorstore.common.consumer.VectorStoreItemConsumer;
import coldfusion.vectorstore.common.consumer.VectorStoreQueryConsumer;
import coldfusion.vectorstore.common.exception.CollectionDeletionException;
import coldfusion.vectorstore.common.exception.EmbeddingResolutionException;
import coldfusion.vectorstore.common.exception.VectorStoreBulkWriteException;
import coldfusion.vectorstore.common.exception.VectorStoreDeleteException;
import coldfusion.vectorstore.common.exception.VectorStoreSearchException;
import coldfusion.vectorstore.common.exception.VectorStoreWriteException;
import coldfusion.vectorstore.common.filter.FilterParser;
import coldfusion.vectorstore.common.filter.VectorStoreFilterParser;
import coldfusion.vectorstore.common.model.VectorStoreItem;
import coldfusion.vectorstore.common.model.VectorStoreQuery;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Provides common functionality for vector store client implementations.
 * This class handles item management, embedding operations, and search
 * operations that are common across different vector store providers.
 */
public abstract class BaseVectorStoreClient implements VectorStoreClient {

    /**
     * Prefix of monitoring query IDs; with the 12 random hex characters added in
     * startVectorQueryMonitoring, each ID is 16 characters long.
     */
    private static final String MONITORING_ID_PREFIX = "vec_";
    /**
     * Operation names are recorded on the monitoring stat and passed to handleOperationFailure,
     * where they appear in the cache-eviction warning.
     */
    private static final String OP_ADD = "add";
    private static final String OP_ADD_ALL = "addAll";
    private static final String OP_DELETE = "delete";
    private static final String OP_DELETE_ALL = "deleteAll";
    private static final String OP_SEARCH = "search";
    private static final String OP_DELETE_COLLECTION = "deleteCollection";

    protected final Logger logger;
    /**
     * Built once in the constructor by createClient and shared by every operation of this client.
     */
    protected final EmbeddingStore<TextSegment> embeddingStore;
    protected final VectorStoreConfiguration configuration;
    /**
     * Turns user filter maps into langchain4j Filter objects for search and filter-based
     * deleteAll.
     */
    protected final FilterParser filterParser;

    /**
     * Uses a VectorStoreFilterParser that logs through the same logger.
     */
    protected BaseVectorStoreClient(Logger logger, VectorStoreConfiguration configuration) {
        this(logger, configuration, new VectorStoreFilterParser(logger));
    }

    protected BaseVectorStoreClient(Logger logger, VectorStoreConfiguration configuration, FilterParser filterParser) {
        // createClient runs before this class assigns logger, configuration and filterParser, and
        // before a subclass's own field initializers run, so an override must work only from the
        // configuration argument it is given.
        this.embeddingStore = createClient(configuration);
        this.logger = logger;
        this.configuration = configuration;
        this.filterParser = filterParser;
    }

    public VectorStoreConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * Creates a client that can tap in to the vector store database
     *
     * @param configuration A configuration object that can be used to configure the vector store client
     *
     * @return the {@link EmbeddingStore} for text segments
     */
    protected abstract EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration);

    /**
     * Fills a VectorStoreItem from the map, generates an embedding only when none was supplied,
     * then stores it. The returned ID is either the trimmed, normalized ID from the input or a
     * UUID derived from the text.
     */
    @Override
    public String add(Map<String, Object> input) {
        var stat = startVectorQueryMonitoring(OP_ADD);
        try {
            VectorStoreItem vectorStoreItem = getVectorStoreItem(input);
            // Captured before embedItem fills in the embedding, so the success log can report
            // whether the vector was generated or provided.
            boolean needsEmbedding = (vectorStoreItem.getEmbedding() == null);

            if (needsEmbedding) {
                // Length is used only for the debug log; a null text counts as 0.
                int textLength = vectorStoreItem.getText() != null ? vectorStoreItem.getText().length() : 0;
                logger.debug(RB.getString(BaseVectorStoreClient.class, "GENERATING_EMBEDDING_FOR_ITEM", textLength));
                embedItem(vectorStoreItem);
            }

            String id = add(vectorStoreItem);
            logger.debug(RB.getString(BaseVectorStoreClient.class, "ITEM_ADDED_SUCCESS", id, needsEmbedding ? "generated" : "provided"));
            // The stat is empty when monitoring is off, so ifPresent turns every stat update into
            // a no-op.
            stat.ifPresent(s -> s.setResultsCount(1));
            endVectorQueryMonitoring(stat, Optional.empty());
            return id;
        } catch (VectorStoreException | FieldValidationFailedException ex) {
            endVectorQueryMonitoring(stat, Optional.of(ex));
            throw ex;
        } catch (Exception ex) {
            VectorStoreException thrown = handleOperationFailure(ex, OP_ADD, new VectorStoreWriteException(ex));
            endVectorQueryMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Every map is converted before any embedding or write happens, so a validation error in one
     * item stops the batch before the store is touched. Missing embeddings are then generated in
     * one batch, and all items are written in a single store call. The returned IDs follow the
     * input order.
     */
    @Override
    public Array addAll(List<Map<String, Object>> items) {
        var stat = startVectorQueryMonitoring(OP_ADD_ALL);
        try {
            int itemCount = (items != null) ? items.size() : 0;
            logger.debug(RB.getString(BaseVectorStoreClient.class, "BULK_ADD_START", itemCount));

            List<VectorStoreItem> vectorStoreItems = new ArrayList<>();
            for(var item : items) {
                vectorStoreItems.add(getVectorStoreItem(item));
            }

            // embedItems sets embeddings on the items in place; its return value is not needed
            // here.
            embedItems(vectorStoreItems);

            Array ids = new Array();
            List<Embedding> embeddings = new ArrayList<>();
            List<TextSegment> textSegments = new ArrayList<>();

            // The three lists stay index-aligned, so the i-th ID, embedding and segment all belong
            // to the i-th item. Items without an ID get a UUID derived from their text, so two
            // items both holding the text "hello" receive the same ID.
            for(var vectorStoreItem : vectorStoreItems) {
                ids.add(extractId(vectorStoreItem).orElseGet(() -> generateIdFromContent(vectorStoreItem.getText())));
                embeddings.add(Embedding.from(vectorStoreItem.getEmbedding()));
                textSegments.add(createTextSegment(vectorStoreItem));
            }
            // The whole batch is written by this one call.
            embeddingStore.addAll(ids, embeddings, textSegments);

            logger.debug(RB.getString(BaseVectorStoreClient.class, "BULK_ADD_SUCCESS", itemCount));
            stat.ifPresent(s -> s.setResultsCount(itemCount));
            endVectorQueryMonitoring(stat, Optional.empty());
            return ids;
        } catch (VectorStoreException | FieldValidationFailedException ex) {
            endVectorQueryMonitoring(stat, Optional.of(ex));
            throw ex;
        } catch (Exception ex) {
            VectorStoreException thrown = handleOperationFailure(ex, OP_ADD_ALL, new VectorStoreBulkWriteException(ex));
            endVectorQueryMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Trims and normalizes the ID before removing it. This method has no separate catch for typed
     * exceptions, so every failure, including a VectorStoreException, passes through
     * handleOperationFailure.
     */
    @Override
    public void delete(String id) {
        var stat = startVectorQueryMonitoring(OP_DELETE);
        try {
            embeddingStore.remove(normalizeId(id.trim()));
            endVectorQueryMonitoring(stat, Optional.empty());
        } catch (Exception ex) {
            VectorStoreException thrown = handleOperationFailure(ex, OP_DELETE, new VectorStoreDeleteException(ex));
            endVectorQueryMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Accepts either an Array of IDs or a filter Map. Any other argument raises
     * IllegalArgumentException, which the catch below turns into a VectorStoreDeleteException
     * unless classification produces something else.
     */
    @Override
    public void deleteAll(Object idsOrFilter) {
        var stat = startVectorQueryMonitoring(OP_DELETE_ALL);
        try {
            if (idsOrFilter instanceof Array idsArray) {
                List<String> ids = new ArrayList<>();
                for (Object idObj : idsArray) {
                    // Non-string and blank entries are skipped without error; for example, ["a", "
                    // ", 5] leaves only "a".
                    if (idObj instanceof String idStr && !idStr.trim().isEmpty()) {
                        ids.add(normalizeId(idStr.trim()));
                    }
                }
                // When no usable IDs remain, the store is not called and no result count is set,
                // yet the operation still ends as a success.
                if (!ids.isEmpty()) {
                    logger.debug(RB.getString(BaseVectorStoreClient.class, "DELETING_ITEMS_BY_ID", ids.size()));
                    embeddingStore.removeAll(ids);
                    logger.debug(RB.getString(BaseVectorStoreClient.class, "ITEMS_DELETED_BY_ID", ids.size()));
                    stat.ifPresent(s -> s.setResultsCount(ids.size()));
                }
            } else if (idsOrFilter instanceof Map filterMap) {
                logger.debug(RB.getString(BaseVectorStoreClient.class, "DELETING_ITEMS_BY_FILTER"));
                Filter filter = parseFilter(filterMap);
                embeddingStore.removeAll(filter);
                logger.debug(RB.getString(BaseVectorStoreClient.class, "ITEMS_DELETED_BY_FILTER"));
                stat.ifPresent(s -> s.setFilter(filterMap.toString()));
            } else {
                throw new IllegalArgumentException(RB.getString(BaseVectorStoreClient.class, "INVALID_DELETEALL_PARAM"));
            }
            endVectorQueryMonitoring(stat, Optional.empty());
        } catch (Exception ex) {
            VectorStoreException thrown = handleOperationFailure(ex, OP_DELETE_ALL, new VectorStoreDeleteException(ex));
            endVectorQueryMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Fills a VectorStoreQuery from the map, parses its filter, builds a request from the supplied
     * or generated query embedding, topK and minScore, and converts the matches to an Array of
     * structs.
     */
    @Override
    public Array search(Map<String, Object> query) {
        var stat = startVectorQueryMonitoring(OP_SEARCH);
        // Used only for the duration in the debug log; the stat keeps its own timing through
        // setStarted and setCompleted.
        long startTime = System.currentTimeMillis();
        try {
            VectorStoreQuery queryObj = new VectorStoreQuery();
            ValidatorFiller.INSTANCE.fillObject(queryObj, query,
                    VectorStoreQueryConsumer.INSTANCE.getConsumerMap());

            Filter filter = parseFilter(queryObj.getFilter());
            stat.ifPresent(s -> {
                s.setQueryText(queryObj.getText());
                // minScore is stored on the stat as a float and left unset when the query has
                // none.
                if (queryObj.getMinScore() != null) {
                    s.setMinScore(queryObj.getMinScore().floatValue());
                }
                if (queryObj.getFilter() != null) {
                    s.setFilter(queryObj.getFilter().toString());
                }
            });

            // The log reports whether the parser produced a filter and whether the caller supplied
            // an embedding.
            logger.debug(RB.getString(BaseVectorStoreClient.class, "SEARCH_EXECUTING", queryObj.getTopK(), queryObj.getMinScore(), filter != null, queryObj.getEmbedding() != null));

            // When the query carries no embedding, one is generated from its text inside
            // buildSearchRequest, so embedding-model failures surface here.
            EmbeddingSearchRequest searchRequest = buildSearchRequest(queryObj, filter);
            EmbeddingSearchResult<TextSegment> searchResult = embeddingStore.search(searchRequest);
            Array results = convertSearchResults(searchResult);

            long duration = System.currentTimeMillis() - startTime;
            logger.debug(RB.getString(BaseVectorStoreClient.class, "SEARCH_COMPLETED", results.size(), duration));

            // maxScore is the highest match score, or 0 when there are no matches.
            stat.ifPresent(s -> {
                s.setResultsCount(results.size());
                s.setMaxScore(extractMaxScore(searchResult));
            });
            endVectorQueryMonitoring(stat, Optional.empty());

            return results;
        } catch (VectorStoreException | FieldValidationFailedException ex) {
            endVectorQueryMonitoring(stat, Optional.of(ex));
            throw ex;
        } catch (Exception ex) {
            VectorStoreException thrown = handleOperationFailure(ex, OP_SEARCH, new VectorStoreSearchException(ex));
            endVectorQueryMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Runs the provider hook, then evicts the cached client. A failed eviction is only logged, so
     * the drop still reports success. The default hook's UnsupportedOperationException reaches the
     * generic catch and becomes a CollectionDeletionException unless it is classified.
     */
    @Override
    public void deleteCollection() {
        var stat = startVectorQueryMonitoring(OP_DELETE_COLLECTION);
        try {
            doDeleteCollection();

            // Evict the cached client so subsequent calls don't target the removed collection.
            try {
                VectorStoreServiceFactory.getInstance().remove(configuration);
            } catch (Exception ex) {
                logger.debug("Cache eviction after deleteCollection failed: " + ex.getMessage());
            }
            endVectorQueryMonitoring(stat, Optional.empty());
        } catch (VectorStoreException ex) {
            endVectorQueryMonitoring(stat, Optional.of(ex));
            throw ex;
        } catch (Exception ex) {
            VectorStoreException thrown = handleOperationFailure(ex, OP_DELETE_COLLECTION, new CollectionDeletionException(ex));
            endVectorQueryMonitoring(stat, Optional.of(thrown));
            throw thrown;
        }
    }

    /**
     * Provider-specific collection deletion.
     * <p>
     * Default impl throws {@link UnsupportedOperationException} so providers without a
     * programmatic drop path don't silently no-op.
     */
    protected void doDeleteCollection() {
        throw new UnsupportedOperationException(
                RB.getString(BaseVectorStoreClient.class, "DELETE_COLLECTION_UNSUPPORTED"));
    }

    /**
     * Populates a fresh item from the map using the item consumer map; callers rethrow any
     * FieldValidationFailedException from here unchanged.
     */
    private VectorStoreItem getVectorStoreItem(Map<String, Object> input) {
        VectorStoreItem vectorStoreItem = new VectorStoreItem();
        ValidatorFiller.INSTANCE.fillObject(vectorStoreItem, input, VectorStoreItemConsumer.INSTANCE.getConsumerMap());
        return vectorStoreItem;
    }

    /**
     * Wraps any runtime failure in EmbeddingResolutionException and passes an existing one through
     * unwrapped, so callers see a single exception type for embedding problems.
     */
    private void embedItem(VectorStoreItem item) {
        try {
            float[] embedding = generateEmbedding(item.getText());
            item.setEmbedding(embedding);
        } catch (EmbeddingResolutionException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new EmbeddingResolutionException(ex);
        }
    }

    /**
     * Only items without an embedding are sent, in one embedAll call, and results are assigned
     * back by position, so the model must return one vector per text in the same order. For
     * example, with 5 items of which 2 already have vectors, 3 texts are embedded and the 3
     * filtered items receive them in order.
     */
    private List<VectorStoreItem> embedItems(List<VectorStoreItem> inputs) {
        List<VectorStoreItem> itemsToEmbed = inputs.stream()
                .filter(item -> item.getEmbedding() == null)
                .toList();

        if (!itemsToEmbed.isEmpty()) {
            logger.debug(RB.getString(BaseVectorStoreClient.class, "GENERATING_EMBEDDINGS_BATCH", itemsToEmbed.size(), inputs.size()));
            List<String> textsToEmbed = itemsToEmbed.stream()
                    .map(VectorStoreItem::getText)
                    .toList();

            try {
                long startTime = System.currentTimeMillis();
                List<float[]> embeddings = generateEmbeddings(textsToEmbed);
                // If the model returns fewer vectors than texts, get(i) throws
                // IndexOutOfBoundsException, which the catch below wraps as
                // EmbeddingResolutionException.
                for (int i = 0; i < itemsToEmbed.size(); i++) {
                    itemsToEmbed.get(i).setEmbedding(embeddings.get(i));
                }
                long duration = System.currentTimeMillis() - startTime;
                logger.debug(RB.getString(BaseVectorStoreClient.class, "EMBEDDINGS_GENERATED_SUCCESS", itemsToEmbed.size(), duration));
            } catch (EmbeddingResolutionException ex) {
                throw ex;
            } catch (RuntimeException ex) {
                throw new EmbeddingResolutionException(ex);
            }
        } else {
            logger.debug(RB.getString(BaseVectorStoreClient.class, "ALL_ITEMS_HAVE_EMBEDDINGS", inputs.size()));
        }
        return inputs;
    }

    /**
     * Calls embed on the configured model, takes the "embeddings" entry of its result map and
     * converts it to float[] with FieldTypecastUtil. If that entry is null, the Optional becomes
     * empty and get() throws NoSuchElementException, which callers wrap as
     * EmbeddingResolutionException.
     */
    private float[] generateEmbedding(String text) {
        if (configuration == null || configuration.getEmbeddingModel() == null) {
            throw new EmbeddingResolutionException(new IllegalStateException("No embedding model configured for the vector store."));
        }

        return Optional.of(configuration.getEmbeddingModel())
                .map(embeddingModel -> embeddingModel.embed(text).get("embeddings"))
                .map(arrayValue -> FieldTypecastUtil.INSTANCE.getVectorProperty(arrayValue))
                .get();
    }

    /**
     * Works like generateEmbedding, but uses embedAll and treats the "embeddings" entry as a raw
     * List, converting each element in order, so output positions match the input texts.
     */
    private List<float[]> generateEmbeddings(List<String> texts) {
        if (configuration == null || configuration.getEmbeddingModel() == null) {
            throw new EmbeddingResolutionException(new IllegalStateException("No embedding model configured for the vector store. Configure "
                    + "an embedding model in the vector store settings (e.g. Pinecone embeddingModel)."));
        }

        return Optional.of(configuration.getEmbeddingModel())
                .map(embeddingModel -> (List)embeddingModel.embedAll(texts).get("embeddings"))
                .map(arrayValues -> {
                    List<float[]> embeddings = new ArrayList<>();
                    for(var arrayValue : arrayValues) {
                        float[] embedding = FieldTypecastUtil.INSTANCE.getVectorProperty(arrayValue);
                        embeddings.add(embedding);
                    }
                    return embeddings;
                }).get();
    }

    /**
     * Builds the embedding and segment, then writes them under the provided ID or a
     * content-derived one; the chosen ID is returned.
     */
    private String add(VectorStoreItem vectorStoreItem) {
        Optional<String> providedId = extractId(vectorStoreItem);
        Embedding embedding = Embedding.from(vectorStoreItem.getEmbedding());
        TextSegment textSegment = createTextSegment(vectorStoreItem);

        return providedId
                .map(id -> addWithProvidedId(id, embedding, textSegment))
                .orElseGet(() -> addWithGeneratedId(embedding, textSegment));
    }

    /**
     * Uses the ID-taking addAll with single-element lists so the store keeps exactly the given ID.
     */
    private String addWithProvidedId(String id, Embedding embedding, TextSegment textSegment) {
        embeddingStore.addAll(Collections.singletonList(id),
                Collections.singletonList(embedding), Collections.singletonList(textSegment));
        return id;
    }

    /**
     * The ID comes from the segment text, so identical texts produce identical IDs.
     */
    private String addWithGeneratedId(Embedding embedding, TextSegment textSegment) {
        return addWithProvidedId(generateIdFromContent(textSegment.text()), embedding, textSegment);
    }

    /**
     * Blank IDs count as absent; others are trimmed and then normalized, so "  doc1 " is passed to
     * normalizeId as "doc1".
     */
    private Optional<String> extractId(VectorStoreItem vectorStoreItem) {
        String id = vectorStoreItem.getId();
        return (id != null && !id.trim().isEmpty()) ? Optional.of(normalizeId(id.trim())) : Optional.empty();
    }

    /** Normalize user-provided IDs before forwarding to the underlying client.
     *  Identity by default; subclasses override to adapt IDs to their provider. */
    protected String normalizeId(String id) {
        return id;
    }

    /**
     * nameUUIDFromBytes produces a name-based (type 3) UUID from the UTF-8 bytes, so it is
     * deterministic: the same text always maps to the same ID string.
     */
    private String generateIdFromContent(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private TextSegment createTextSegment(VectorStoreItem vectorStoreItem) {
        Metadata metadata = extractMetadata(vectorStoreItem);
        return TextSegment.from(vectorStoreItem.getText(), metadata);
    }

    /**
     * A null metadata map yields empty Metadata, because mapDataTypes skips the loop.
     */
    private Metadata extractMetadata(VectorStoreItem vectorStoreItem) {
        Metadata metadata = new Metadata();
        Map<String, Object> metadataStruct = vectorStoreItem.getMetadata();
        return mapDataTypes(metadata, metadataStruct);
    }

    /**
     * Integer and CFInteger become int, Long and CFLong become long, Float, Double and CFDouble
     * become double, and String is kept as it is. Any other value, including null, booleans and
     * nested structs or arrays, is dropped with a warning naming the key, so the write still
     * succeeds.
     */
    private Metadata mapDataTypes(Metadata metadata, Map<String, Object> struct) {
        if(struct != null) {
            for(String key : struct.keySet()) {
                Object value = struct.get(key);

                if(value instanceof Integer || value instanceof CFInteger) {
                    metadata.put(key, Cast._int(value));
                } else if(value instanceof Long || value instanceof CFLong) {
                    metadata.put(key, Cast._long(value));
                } else if(value instanceof Float || value instanceof Double || value instanceof CFDouble) {
                    metadata.put(key, Cast._double(value));
                } else if(value instanceof String) {
                    metadata.put(key, (String)value);
                } else {
                    logger.warn(RB.getString(BaseVectorStoreClient.class, "UNSUPPORTED_METADATA_TYPE", key));
                }
            }
        }

        return metadata;
    }

    private Filter parseFilter(Map<String, Object> filterMap) {
        return filterParser.parseFilter(filterMap);
    }

    /**
     * A supplied query embedding takes precedence; the query text is embedded only when no
     * embedding is given.
     */
    private EmbeddingSearchRequest buildSearchRequest(VectorStoreQuery queryObj, Filter filter) {
        Embedding queryEmbedding = (queryObj.getEmbedding() == null)
                ? resolveQueryEmbedding(queryObj)
                : Embedding.from(queryObj.getEmbedding());

        return EmbeddingSearchRequest.builder()
                .queryEmbedding(queryEmbedding)
                .maxResults(queryObj.getTopK())
                .minScore(queryObj.getMinScore())
                .filter(filter)
                .build();
    }

    /**
     * Applies the same wrapping rule as embedItem, so a missing model or a model error reaches
     * search as EmbeddingResolutionException.
     */
    private Embedding resolveQueryEmbedding(VectorStoreQuery queryObj) {
        try {
            int textLength = queryObj.getText() != null ? queryObj.getText().length() : 0;
            logger.debug(RB.getString(BaseVectorStoreClient.class, "GENERATING_QUERY_EMBEDDING", textLength));
            float[] embedding = generateEmbedding(queryObj.getText());
            return Embedding.from(embedding);
        } catch (EmbeddingResolutionException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new EmbeddingResolutionException(ex);
        }
    }

    /**
     * Matches keep the store's order. A match whose embedded object is not a TextSegment is
     * skipped with a warning. Each struct holds score and text, plus id when present, metadata
     * only when non-empty, and embedding only when the store returned vectors.
     */
    private Array convertSearchResults(EmbeddingSearchResult<?> searchResult) {
        Array results = new Array();

        for (EmbeddingMatch<?> match : searchResult.matches()) {
            if (!(match.embedded() instanceof TextSegment)) {
                logger.warn(RB.getString(BaseVectorStoreClient.class, "UNSUPPORTED_EMBEDDED_TYPE"));
                continue;
            }

            TextSegment textSegment = (TextSegment)match.embedded();
            Struct resultStruct = new Struct();

            if (match.embeddingId() != null) {
                resultStruct.put("id", match.embeddingId());
            }
            resultStruct.put("score", match.score());
            resultStruct.put("text", textSegment.text());

            if (textSegment.metadata() != null && !textSegment.metadata().toMap().isEmpty()) {
                Struct metadataStruct = new Struct();
                metadataStruct.putAll(textSegment.metadata().toMap());
                resultStruct.put("metadata", metadataStruct);
            }

            if (match.embedding() != null) {
                resultStruct.put("embedding", match.embedding().vector());
            }

            results.add(resultStruct);
        }

        return results;
    }

    private float extractMaxScore(EmbeddingSearchResult<?> searchResult) {
        // Starting at 0.0 means the result is never negative: no matches, or only negative scores,
        // give 0. Scores of 0.82 and 0.75 give 0.82f.
        double maxScore = 0.0;
        for(EmbeddingMatch<?> match : searchResult.matches()) {
            if(match.score() > maxScore) {
                maxScore = match.score();
            }
        }
        return (float)maxScore;
    }

    /**
     * Classify a vector store exception into a {@link ServiceErrorResult}.
     * Default returns {@link ServiceErrorResult#UNKNOWN}.
     * Providers override to enable classification. Cache eviction uses the classification result —
     * see {@link ServiceErrorResult#shouldEvictCache()} for which categories trigger it.
     */
    protected ServiceErrorResult classifyException(Exception ex) {
        return ServiceErrorResult.UNKNOWN;
    }

    /**
     * The classification drives two independent decisions. Eviction is attempted when it asks for
     * it, and an eviction failure is only logged. An unclassified result returns the caller's
     * fallback, a direct message is used as given, and otherwise the message and detail keys are
     * resolved with the collection identifier as argument. The original exception is kept as the
     * cause in every new VectorStoreException.
     */
    private VectorStoreException handleOperationFailure(Exception ex, String operation, VectorStoreException fallback) {
        ServiceErrorResult result = classifyException(ex);
        if (result.shouldEvictCache()) {
            logger.warn(RB.getString(BaseVectorStoreClient.class, "CACHE_EVICTED",
                    operation, configuration.getCollectionIdentifier(), result.getMessageKey()));
            try {
                VectorStoreServiceFactory.getInstance().remove(configuration);
            } catch (Exception evictEx) {
                logger.debug("Cache eviction failed: " + evictEx.getMessage());
            }
        }
        if (!result.isClassified()) {
            return fallback;
        }
        if (result.hasDirectMessage()) {
            return new VectorStoreException(result.getMessage(), result.getDetail(), ex);
        }
        String collection = configuration.getCollectionIdentifier();
        return new VectorStoreException(
                RB.getString(BaseVectorStoreClient.class, result.getMessageKey(), collection),
                RB.getString(BaseVectorStoreClient.class, result.getDetailKey(), collection),
                ex);
    }

    /**
     * Returns empty when AI metrics are disabled, when there is no request monitor data, or when
     * the request is not monitored. Any failure during setup is logged and also returns empty, so
     * monitoring never breaks the operation. On success, the stat is registered as the request's
     * active vector query.
     */
    private Optional<VectorQueryStat> startVectorQueryMonitoring(String operation) {
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (!Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics() ||
                rmd == null || !rmd.doMonitor()) {
                return Optional.empty();
            }

            String providerName = configuration.getProvider().name().toLowerCase(Locale.ROOT);
            String collection = configuration.getCollectionIdentifier();
            // topK comes from the configuration, not from an individual query.
            int topK = configuration.getTopK();

            VectorQueryStat stat = new VectorQueryStat(providerName, collection, topK);

            // The ID is the prefix plus the first 12 hex characters of a random UUID with its
            // dashes removed.
            String queryId = MONITORING_ID_PREFIX + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            stat.setQueryId(queryId);
            stat.setOperation(operation);
            stat.setMetricType(configuration.getMetricTypeAsString());

            FusionContext fc = FusionContext.getCurrent();
            // The line number is recorded only when a page context is available.
            if (fc != null && fc.pageContext != null) {
                stat.setLineNo(fc.pageContext.getCurrentLineNo());
            }

            AIServiceStat aiServiceStat = rmd.getActiveAIServiceStat();
            if (aiServiceStat != null) {
                stat.setAiserviceRequestId(aiServiceStat.getAiserviceRequestId());
            }

            stat.setStarted();
            rmd.setActiveVectorQueryStat(stat);
            return Optional.of(stat);
        } catch(Exception ex) {
            logger.debug("Failed to start vector query monitoring: " + ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Marks the stat completed and sets its status to "error" with the exception message, or to
     * "success". It then clears the request's active stat and appends the stat to the request's
     * list. Failures here are only logged, so they never replace the operation's own result or
     * exception.
     */
    private void endVectorQueryMonitoring(Optional<VectorQueryStat> stat, Optional<Exception> error) {
        stat.ifPresent(s -> {
            try {
                s.setCompleted();
                error.ifPresentOrElse(e -> {
                    s.setStatus("error");
                    s.setError(e.getMessage());
                }, () -> {
                    s.setStatus("success");
                });

                RequestMonitorData rmd = RequestMonitorData.getCurrent();
                if(rmd != null) {
                    rmd.setActiveVectorQueryStat(null);
                    rmd.getVectorQueryStatList().add(s);
                }
            } catch(Exception ex) {
                logger.debug("Failed to end vector query monitoring: " + ex.getMessage());
            }
        });
    }
}
