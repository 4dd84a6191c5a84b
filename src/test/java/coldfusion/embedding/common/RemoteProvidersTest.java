/*
 * Runs each remote provider against a local ProviderApiServer, over HTTP and over HTTPS for
 * azure_openai. It expects the vectors those providers return to equal the local all_minilm ones.
 * A second HttpServer answers at a chosen status so that failures can be mapped to their bundled
 * messages. start() writes the key store and sets it as the JVM trust store before any test builds
 * an HTTPS client.
 */
package coldfusion.embedding.common;

import static coldfusion.embedding.common.EmbeddingModelFactoryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ProviderApiServer;

public class RemoteProvidersTest {

    private static final String KEY = "test-key";
    private static final EmbeddingModelFactory FACTORY = EmbeddingModelFactory.getInstance();
    /**
     * Shared by every test and set once in start(), which is why these fields are static.
     */
    private static ProviderApiServer server;
    private static String http;
    private static String https;
    /** Answers {base}/{status}/embeddings with that status and a JSON error body, or late for "slow". */
    private static HttpServer failing;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        server = new ProviderApiServer(KEY);
        // Port 0 lets the system pick a free port, and serveHttp returns the port it bound.
        http = "http://localhost:" + server.serveHttp(0);
        Path keyStore = dir.resolve("standin.p12");
        https = "https://localhost:" + server.serveHttps(0, keyStore);
        // These system properties make the default SSL context trust the certificate in the
        // written key store. They only count if the default context has not been created earlier
        // in the JVM.
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", ProviderApiServer.KEY_STORE_PASSWORD);

        failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            // "/429/embeddings".split("/") gives ["", "429", "embeddings"], so index 1 holds the
            // status to answer with.
            String status = exchange.getRequestURI().getPath().split("/")[1];
            byte[] body = "{\"error\":{\"message\":\"The model m does not exist.\"}}".getBytes(StandardCharsets.UTF_8);
            try {
                if (status.equals("slow")) {
                    // The 2000 ms sleep outlasts the 200 ms timeout used by the test, so the
                    // client gives up before the late 200 is sent.
                    Thread.sleep(2000);
                    status = "200";
                }
                // A first path segment that is neither "slow" nor a number throws
                // NumberFormatException, which this catch does not handle. The finally block still
                // closes the exchange.
                exchange.sendResponseHeaders(Integer.parseInt(status), body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException | java.io.IOException ex) {
                // the client gave up
            } finally {
                exchange.close();
            }
        });
        failing.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        failing.stop(0);
    }

    @Test
    void eachProviderGivesTheLocalModelsVectors() {
        List<String> texts = List.of("The cat sat on the mat.", "Vectors find similar text.");
        // The expected vectors come from the local model. Every remote config below must return
        // exactly these vectors, both for a single text and for a batch.
        List<?> expected = (List<?>) ((EmbeddingModel) FACTORY.get(struct("provider", "all_minilm")))
                .embedAll(texts).get("embeddings");
        for (Struct config : List.of(
                struct("provider", "ollama", "baseUrl", http, "modelName", "all-minilm"),
                struct("provider", "openai", "baseUrl", http + "/v1", "apiKey", KEY, "modelName", "text-embedding-3-small"),
                struct("provider", "mistral", "baseUrl", http + "/v1", "apiKey", KEY, "modelName", "mistral-embed"),
                struct("provider", "gemini", "baseUrl", http + "/v1beta", "apiKey", KEY, "modelName", "text-embedding-004"),
                struct("provider", "azure_openai", "baseUrl", https, "apiKey", KEY, "modelName", "embeddings"))) {
            // Set after the struct is built but before get(), so the model is created with this
            // value.
            config.put("maxRetries", 1);
            EmbeddingModel model = (EmbeddingModel) FACTORY.get(config);
            assertEquals(expected.get(0), model.embed(texts.get(0)).get("embeddings"), config.toString());
            assertEquals(expected, model.embedAll(texts).get("embeddings"), config.toString());
        }
    }

    /**
     * Starts from a valid openai config and overlays the extra pairs with putAll, so "apiKey",
     * "wrong" replaces the good key.
     */
    private static EmbeddingModelException failure(String baseUrl, Object... more) {
        Struct config = struct("provider", "openai", "baseUrl", baseUrl, "apiKey", KEY, "modelName", "m",
                "maxRetries", 1);
        config.putAll(struct(more));
        EmbeddingModel model = (EmbeddingModel) FACTORY.get(config);
        return assertThrows(EmbeddingModelException.class, () -> model.embed("text"));
    }

    /** A port on localhost where nothing listens. */
    public static int closedPort() throws java.io.IOException {
        // The try-with-resources closes the socket on return, which releases the port so that
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String message(String key) {
        // The expected messages come from BaseEmbeddingModel's bundle, not from the factory's.
        return RB.getString(BaseEmbeddingModel.class, key);
    }

    @Test
    void aWrongKeyIsAnAuthFailureAndClearsTheCache() {
        Struct good = struct("provider", "openai", "baseUrl", http + "/v1", "apiKey", KEY, "modelName", "m");
        Object cached = FACTORY.get(good);
        // The same config must return the same cached instance.
        assertSame(cached, FACTORY.get(good));

        EmbeddingModelException ex = failure(http + "/v1", "apiKey", "wrong");
        assertEquals(message("AUTH_FAILURE"), ex.getMessage());
        assertEquals(message("AUTH_FAILURE_DETAIL"), ex.getDetail());
        // The auth failure comes from a model with a different key, yet it must still evict the
        // model cached for the good config, so get() returns a new instance.
        assertNotSame(cached, FACTORY.get(good));
    }

    @Test
    void otherFailuresGetTheirCategorysMessage() throws Exception {
        assertEquals(message("SERVER_UNAVAILABLE"), failure("http://localhost:" + closedPort() + "/v1").getMessage());
        String failingUrl = "http://localhost:" + failing.getAddress().getPort();
        // The request times out after 200 ms while the server waits 2000 ms, so this must be
        // reported as a timeout rather than as any status.
        assertEquals(message("TIMEOUT"), failure(failingUrl + "/slow", "timeout", 200).getMessage());
        assertEquals(message("RATE_LIMITED"), failure(failingUrl + "/429").getMessage());
        EmbeddingModelException notFound = failure(failingUrl + "/404");
        // For a 404, the provider's own error text must become both the message and the detail,
        // with no bundled message used.
        assertEquals("The model m does not exist.", notFound.getMessage());
        assertEquals("The model m does not exist.", notFound.getDetail());
    }
}
