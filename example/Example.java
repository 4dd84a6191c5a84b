import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.embedding.common.EmbeddingModelFactory;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Plays the host's part: builds a config struct from key=value arguments, gets the embedding model
 * for it from EmbeddingModelFactory, and prints what embed() gives for the first line of standard
 * input and what embedAll() gives for all lines.
 */
public class Example {

    public static void main(String[] args) {
        Struct config = new Struct();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            config.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        List<String> lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                .lines().filter(line -> !line.isBlank()).toList();
        try {
            EmbeddingModel model = (EmbeddingModel) EmbeddingModelFactory.getInstance().get(config);
            Struct single = model.embed(lines.get(0));
            System.out.println("embed: " + describe((List<?>) single.get("embeddings"))
                    + ", tokenUsage " + single.get("tokenUsage"));
            Struct all = model.embedAll(lines);
            List<?> vectors = (List<?>) all.get("embeddings");
            System.out.println("embedAll: " + vectors.size() + " vectors, tokenUsage " + all.get("tokenUsage"));
            for (int i = 0; i < vectors.size(); i++) {
                System.out.println("  " + (i + 1) + ": " + describe((List<?>) vectors.get(i)));
            }
        } catch (RuntimeException ex) {
            String detail = ex instanceof ApplicationException app ? " (" + app.getDetail() + ")" : "";
            System.out.println("error: " + ex.getMessage() + detail);
            System.exit(1);
        }
    }

    private static String describe(List<?> vector) {
        return vector.size() + " values " + vector.subList(0, Math.min(4, vector.size())) + "...";
    }
}
