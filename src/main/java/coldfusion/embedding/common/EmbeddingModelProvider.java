/*
 * Provider names the factory accepts; upper-cased "provider" values must match one.
 */
package coldfusion.embedding.common;

public enum EmbeddingModelProvider {
    ALL_MINILM,
    OPENAI,
    OLLAMA,
    MISTRAL,
    AZURE_OPENAI,
    GEMINI
}
