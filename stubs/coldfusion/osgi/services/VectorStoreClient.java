package coldfusion.osgi.services;

import coldfusion.runtime.Array;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host server's service interface of a vector store client.
 */
public interface VectorStoreClient {

    String add(Map<String, Object> input);

    Array addAll(List<Map<String, Object>> items);

    void delete(String id);

    void deleteAll(Object idsOrFilter);

    Array search(Map<String, Object> query);

    void deleteCollection();
}
