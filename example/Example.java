/*
 * Runs one embedding model end to end from the command line. main sorts each key=value argument
 * into a model config struct or a search struct. It reads the non-blank standard-input lines,
 * prints the results of embed() and embedAll(), and calls search() only when a query was given.
 * Both results are Structs that carry "embeddings" and "tokenUsage", and describe() shortens each
 * vector for printing. Any RuntimeException raised after the input is read is printed and ends the
 * run with exit status 1.
 */
import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.VectorStoreServiceFactory;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.embedding.common.EmbeddingModelFactory;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part: builds a config struct from key=value arguments, gets the embedding model
 * for it from EmbeddingModelFactory, and prints what embed() gives for the first line of standard
 * input and what embedAll() gives for all lines. Given query=..., it then adds the lines to an
 * in-memory vector store client from VectorStoreServiceFactory and prints the matches of the
 * query (at most topK=..., when given).
 */
public class Example {

    public static void main(String[] args) {
        Struct config = new Struct();
        Struct search = new Struct();
        for (String arg : args) {
            // An argument without '=' gives -1 here, so substring(0, -1) throws outside the try
            // block and no model is built. "a=b=c" splits at the first '=' into key "a" and value
            // "b=c".
            int eq = arg.indexOf('=');
            String key = arg.substring(0, eq);
            (key.equals("query") || key.equals("topK") ? search : config).put(key, arg.substring(eq + 1));
        }
        // Lines holding only whitespace are dropped as well as empty ones, so every later index
        // refers only to non-blank input.
        List<String> lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                .lines().filter(line -> !line.isBlank()).toList();
        try {
            EmbeddingModel model = (EmbeddingModel) EmbeddingModelFactory.getInstance().get(config);
            // With no non-blank input, lines.get(0) throws IndexOutOfBoundsException, which the
            // catch below reports as an error with exit status 1.
            Struct single = model.embed(lines.get(0));
            System.out.println("embed: " + describe((List<?>) single.get("embeddings"))
                    + ", tokenUsage " + single.get("tokenUsage"));
            // Embeds every line, the first one included, so vector 1 below can be compared with
            // the single result above.
            Struct all = model.embedAll(lines);
            List<?> vectors = (List<?>) all.get("embeddings");
            System.out.println("embedAll: " + vectors.size() + " vectors, tokenUsage " + all.get("tokenUsage"));
            for (int i = 0; i < vectors.size(); i++) {
                System.out.println("  " + (i + 1) + ": " + describe((List<?>) vectors.get(i)));
            }
            // topK alone does nothing: without query the search struct is never used.
            if (search.containsKey("query")) {
                search(model, lines, search);
            }
        } catch (RuntimeException ex) {
            // Only ApplicationException carries a detail, so other runtime exceptions print their
            // message alone.
            String detail = ex instanceof ApplicationException app ? " (" + app.getDetail() + ")" : "";
            System.out.println("error: " + ex.getMessage() + detail);
            System.exit(1);
        }
    }

    /**
     * The store is given the same model that embedded the lines, so the stored items and the query
     * are embedded by one model in one vector space. The collection name is fixed, so every run
     * uses "example".
     */
    private static void search(EmbeddingModel model, List<String> lines, Struct search) {
        VectorStoreConfiguration configuration = new VectorStoreConfiguration();
        configuration.setCollectionIdentifier("example");
        configuration.setEmbeddingModel(model);
        VectorStoreClient client = (VectorStoreClient) VectorStoreServiceFactory.getInstance().get(configuration);
        // Each item carries only "text", so the client is left to make its id and its embedding.
        List<Map<String, Object>> items = lines.stream().<Map<String, Object>>map(line -> {
            Struct item = new Struct();
            item.put("text", line);
            return item;
        }).toList();
        client.addAll(items);
        // The client reads the query under "text", so "query" is moved to that key. topK stays in
        // the struct as the string taken from the arguments.
        search.put("text", search.remove("query"));
        System.out.println("search \"" + search.get("text") + "\":");
        for (Object match : client.search(search)) {
            Map<?, ?> result = (Map<?, ?>) match;
            // %.4f needs a floating-point score. The tests read "score" as a Double.
            System.out.printf("  %s  %.4f  %s%n", result.get("id"), result.get("score"), result.get("text"));
        }
    }

    private static String describe(List<?> vector) {
        // Shows the length and at most the first four values. A 384-value vector prints "384
        // values [v0, v1, v2, v3]...", a 2-value list prints both values, and an empty list prints
        // "0 values []...".
        return vector.size() + " values " + vector.subList(0, Math.min(4, vector.size())) + "...";
    }
}
