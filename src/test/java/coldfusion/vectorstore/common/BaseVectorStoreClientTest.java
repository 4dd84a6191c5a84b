/*
 * Tests BaseVectorStoreClient through the in-memory client that VectorStoreServiceFactory returns.
 * Each test gets a client of its own because client() gives every configuration a random
 * collection name. The tests cover how ids and embeddings are set on add, order and scores in
 * search, the filter operators and the filters that are refused, deletion by id, ids or filter,
 * and eviction of the client when its collection is deleted. filterClient() stores three items
 * with hand-made orthogonal vectors, so that the filter alone decides which items a search
 * returns.
 */
package coldfusion.vectorstore.common;

import static coldfusion.embedding.common.EmbeddingModelFactoryTest.struct;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.VectorStoreServiceFactory;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.embedding.common.EmbeddingModelFactory;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.Struct;
import coldfusion.vectorstore.common.exception.EmbeddingResolutionException;
import coldfusion.vectorstore.common.exception.VectorStoreDeleteException;
import coldfusion.vectorstore.common.exception.VectorStoreInvalidFilterException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BaseVectorStoreClientTest {

    /**
     * A single all_minilm model shared by these tests and by MonitoringTest.
     */
    static final EmbeddingModel MODEL =
            (EmbeddingModel) EmbeddingModelFactory.getInstance().get(struct("provider", "all_minilm"));

    static BaseVectorStoreClient client(EmbeddingModel model) {
        VectorStoreConfiguration configuration = new VectorStoreConfiguration();
        // A random name gives each call a new configuration. The factory returns the same client
        // for an equal configuration, as asserted near the end.
        configuration.setCollectionIdentifier("docs-" + UUID.randomUUID());
        // topK 5 applies to any search that does not give its own.
        configuration.setTopK(5);
        configuration.setEmbeddingModel(model);
        return (BaseVectorStoreClient) VectorStoreServiceFactory.getInstance().get(configuration);
    }

    static Array array(Object... values) {
        Array array = new Array();
        array.addAll(List.of(values));
        return array;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> column(Array results, String key) {
        List<Object> values = new ArrayList<>();
        for (Object result : results) {
            values.add(((Map<String, Object>) result).get(key));
        }
        return values;
    }

    @Test
    void addEmbedsTextOrKeepsTheGivenVectorAndId() {
        BaseVectorStoreClient client = client(MODEL);
        String text = "The cat sat on the mat.";
        String id = client.add(struct("text", text, "metadata", struct("tag", "pets", "count", 3, "flag", true)));
        // An item with no id gets a name-based UUID of its UTF-8 text, so the same text always
        // gets the same id.
        assertEquals(UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString(), id);

        // 384 values, to match the model's dimension, with a single 1 so the vector points along
        // the first axis.
        float[] vector = new float[384];
        vector[0] = 1;
        // The given id must come back trimmed. The given vector must be stored as it is, and
        // "anything" is not embedded.
        assertEquals("given", client.add(struct("id", " given ", "text", "anything", "embedding", vector)));

        Struct match = (Struct) client.search(struct("text", text, "topK", 1)).get(0);
        assertEquals(id, match.get("id"));
        // Searching with the exact stored text must give a cosine score of 1.0, within 1e-4.
        assertEquals(1.0, (Double) match.get("score"), 1e-4);
        // Only "tag" and "count" are expected back, so the boolean "flag" must not survive
        // storage.
        assertEquals(Map.of("tag", "pets", "count", 3), match.get("metadata"));

        Struct given = (Struct) client.search(struct("embedding", vector, "topK", 1)).get(0);
        assertEquals("given", given.get("id"));
        assertArrayEquals(vector, (float[]) given.get("embedding"));
    }

    @Test
    void addRefusesAMissingTextAndAMissingModel() {
        // Both a null text and an embedding that is not a vector must be refused as invalid
        // fields. Without a model, add and search must each fail with
        // EmbeddingResolutionException.
        assertThrows(FieldValidationFailedException.class, () -> client(MODEL).add(struct("text", null)));
        assertThrows(FieldValidationFailedException.class, () -> client(MODEL).add(struct("text", "x", "embedding", "y")));
        assertThrows(EmbeddingResolutionException.class, () -> client(null).add(struct("text", "no model")));
        assertThrows(EmbeddingResolutionException.class, () -> client(null).search(struct("text", "no model")));
    }

    @Test
    void addAllGivesIdsInInputOrderAndSearchFindsTheNearestFirst() {
        BaseVectorStoreClient client = client(MODEL);
        // The embedding here is the model's List output, not a float[], and must also be accepted
        // as the item's vector.
        Struct weather = struct("id", "weather", "text", "It will rain tomorrow.",
                "embedding", ((Struct) MODEL.embed("It will rain tomorrow.")).get("embeddings"));
        Array ids = client.addAll(List.of(
                struct("text", "Cats purr when they are content."),
                weather,
                struct("id", "stocks", "text", "Stock markets fell sharply today.")));
        // The ids must come back in input order: the generated one for the first item, then the
        // two given ids.
        assertEquals(List.of(UUID.nameUUIDFromBytes("Cats purr when they are content.".getBytes(StandardCharsets.UTF_8))
                .toString(), "weather", "stocks"), ids);

        Array results = client.search(struct("text", "Will it rain?", "topK", 2));
        assertEquals(List.of("weather"), column(results, "id").subList(0, 1));
        assertEquals(2, results.size());
        List<Object> scores = column(results, "score");
        // Results must be ordered by descending score.
        assertTrue((Double) scores.get(0) >= (Double) scores.get(1));

        // No topK is passed, so 5 applies. minScore 0.8 must leave only the weather item.
        assertEquals(List.of("weather"), column(client.search(struct("text", "Will it rain?", "minScore", 0.8)), "id"));
    }

    private static final String A = "a", B = "b", C = "c";

    private BaseVectorStoreClient filterClient() {
        BaseVectorStoreClient client = client(MODEL);
        // Each item lies on its own axis. The metadata mixes int, long, double and string values
        // so that every operator below meets each type.
        client.addAll(List.of(
                struct("id", A, "text", "a", "embedding", new float[] {1, 0, 0},
                        "metadata", struct("year", 2023, "views", 100L, "rating", 3.5, "status", "draft")),
                struct("id", B, "text", "b", "embedding", new float[] {0, 1, 0},
                        "metadata", struct("year", 2024, "views", 5000L, "rating", 4.5, "status", "featured")),
                struct("id", C, "text", "c", "embedding", new float[] {0, 0, 1},
                        "metadata", struct("year", 2025, "views", 20000L, "rating", 4.0, "status", "archived"))));
        return client;
    }

    private static List<Object> ids(BaseVectorStoreClient client, Struct filter) {
        // [1,1,1] has the same cosine, about 0.577, with each axis vector, and topK 10 exceeds the
        // three items, so only the filter decides membership. The ids are sorted because tied
        // scores give no meaningful order.
        List<Object> ids = column(client.search(struct("embedding", new float[] {1, 1, 1}, "topK", 10,
                "filter", filter)), "id");
        ids.sort(null);
        return ids;
    }

    @Test
    void searchHonoursTheFilterSpec() {
        BaseVectorStoreClient client = filterClient();
        // A plain value means equality.
        assertEquals(List.of(B), ids(client, struct("status", "featured")));
        assertEquals(List.of(A, C), ids(client, struct("year", struct("$ne", 2024))));
        assertEquals(List.of(C), ids(client, struct("views", struct("$gt", 5000L))));
        assertEquals(List.of(B, C), ids(client, struct("rating", struct("$gte", 4.0))));
        // Strings compare lexicographically: "archived" sorts before "draft" and "featured" after
        // it, so only C matches.
        assertEquals(List.of(C), ids(client, struct("status", struct("$lt", "draft"))));
        // The CF number wrappers must compare with the plain int, long and double metadata as
        // numbers.
        assertEquals(List.of(A, B), ids(client, struct("year", struct("$lte", new CFInteger(2024)))));
        assertEquals(List.of(B, C), ids(client, struct("views", struct("$gte", new CFLong(5000)))));
        assertEquals(List.of(A), ids(client, struct("rating", struct("$eq", new CFDouble(3.5)))));
        // $in accepts a CF Array here and $nin a plain List in the next line.
        assertEquals(List.of(A, C), ids(client, struct("status", struct("$in", array("draft", "archived")))));
        assertEquals(List.of(B, C), ids(client, struct("year", struct("$nin", List.of(2023)))));
        // Two operators in one struct must both hold: year above 2023 and below 2025 leaves only
        // 2024.
        assertEquals(List.of(B), ids(client, struct("year", struct("$gt", 2023, "$lt", 2025))));
        // Several keys at the top level must all match.
        assertEquals(List.of(B), ids(client, struct("year", 2024, "status", "featured")));
        // year >= 2024 keeps B and C. rating < 4.2 then keeps C at 4.0 and drops B at 4.5.
        assertEquals(List.of(C), ids(client, struct("$and", array(struct("year", struct("$gte", 2024)),
                struct("rating", struct("$lt", 4.2))))));
        // A matches by status. C matches because its views of 20000 exceed 10000.
        assertEquals(List.of(A, C), ids(client, struct("$or", array(struct("status", "draft"),
                struct("views", struct("$gt", 10000L))))));
        assertEquals(List.of(B, C), ids(client, struct("$not", struct("status", "draft"))));
    }

    @Test
    void invalidFiltersAreRefused() {
        BaseVectorStoreClient client = filterClient();
        // In order, the refused filters are: $and given a struct, $or with a single clause, $not
        // given an array, an unknown operator, $in given a scalar, and an empty operator struct.
        for (Struct filter : List.of(
                struct("$and", struct("year", 2024)),
                struct("$or", array(struct("year", 2024))),
                struct("$not", array(struct("year", 2024))),
                struct("year", struct("$regex", "20.*")),
                struct("year", struct("$in", 2024)),
                struct("year", struct()))) {
            // The filter text is the failure message, so a failure shows which case slipped
            // through.
            assertThrows(VectorStoreInvalidFilterException.class, () -> ids(client, filter), filter.toString());
        }
    }

    @Test
    void deleteRemovesByIdIdsOrFilter() {
        BaseVectorStoreClient client = filterClient();
        client.delete(A);
        assertEquals(List.of(B, C), ids(client, struct()));
        // In the Array, a blank string and the number 7 must be tolerated without error, so only B
        // is removed.
        client.deleteAll(array(" ", B, 7));
        assertEquals(List.of(C), ids(client, struct()));

        BaseVectorStoreClient other = filterClient();
        // A struct passed to deleteAll is taken as a filter and must remove B (2024) and C (2025).
        other.deleteAll(struct("year", struct("$gte", 2024)));
        assertEquals(List.of(A), ids(other, struct()));
        // A plain string and a java.util.List must be refused, although an Array of ids was
        // accepted above.
        assertThrows(VectorStoreDeleteException.class, () -> other.deleteAll("a"));
        assertThrows(VectorStoreDeleteException.class, () -> other.deleteAll(List.of(A)));
    }

    @Test
    void deleteCollectionEmptiesTheStoreAndEvictsTheClient() {
        BaseVectorStoreClient client = filterClient();
        VectorStoreConfiguration configuration = client.getConfiguration();
        // The factory must hand back the very same client for an equal configuration.
        assertSame(client, VectorStoreServiceFactory.getInstance().get(configuration));
        client.deleteCollection();
        // The old client must still answer a search after the collection is deleted, with no items
        // left.
        assertTrue(ids(client, struct()).isEmpty());
        assertNotSame(client, VectorStoreServiceFactory.getInstance().get(configuration));
    }
}
