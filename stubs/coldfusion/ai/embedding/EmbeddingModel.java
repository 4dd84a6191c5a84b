package coldfusion.ai.embedding;

import coldfusion.runtime.Struct;

import java.util.List;

/**
 * Stand-in for the host server's embedding model interface.
 */
public interface EmbeddingModel {

    Struct embed(String text);

    Struct embedAll(List<String> texts);
}
