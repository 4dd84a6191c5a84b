package coldfusion.vectorstore.common.filter;

import dev.langchain4j.store.embedding.filter.Filter;

import java.util.Map;

/**
 * FilterParser is responsible for parsing a map containing filter conditions and converting them into a Filter object.
 */
public interface FilterParser {

    /**
     * Turns a user-supplied filter map into a LangChain4j Filter; the shown implementation returns
     * null for a null or empty map.
     */
    Filter parseFilter(Map<String, Object> filterMap);
}
