package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the embedding servers of the providers (Ollama, OpenAI, Azure OpenAI, Mistral and
 * Gemini), which can't be had here. It answers, on localhost, the embedding requests that their
 * langchain4j clients send, computing the vectors with langchain4j's local all-MiniLM model and
 * reporting the input's token count:
 * <ul>
 * <li>{base}/api/embed (Ollama, which sends no key);</li>
 * <li>{base}/embeddings (OpenAI, Mistral) and {base}/openai/deployments/{name}/embeddings (Azure);</li>
 * <li>{base}/models/{model}:embedContent and :batchEmbedContents (Gemini).</li>
 * </ul>
 * A request with another key than the one it was started with gets 401 and a JSON error body.
 * Azure's client sends its key only over HTTPS, so the server also serves HTTPS with a
 * self-signed certificate for localhost, made with the JDK's keytool.
 * <p>
 * Run: {@code ProviderApiServer port=8089 apiKey=secret [httpsPort=8443 keyStore=target/standin.p12]}
 */
public final class ProviderApiServer {

    public static final String KEY_STORE_PASSWORD = "changeit";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final EmbeddingModel model = new AllMiniLmL6V2QuantizedEmbeddingModel();
    private final String apiKey;
    private final List<HttpServer> servers = new ArrayList<>();

    public ProviderApiServer(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Serves plain HTTP on localhost at the given port (0 for any free one); gives the port. */
    public int serveHttp(int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress("localhost", port), 0));
    }

    /** Serves HTTPS on localhost with the key in the given key store, which is made if missing. */
    public int serveHttps(int port, Path keyStore) throws Exception {
        char[] password = KEY_STORE_PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(makeKeyStore(keyStore))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return serve(server);
    }

    /**
     * Makes, with keytool, a key store holding a self-signed certificate for localhost, unless the
     * file exists. Clients trust it with -Djavax.net.ssl.trustStore=(file) and the password.
     */
    public static Path makeKeyStore(Path keyStore) throws IOException, InterruptedException {
        if (Files.notExists(keyStore)) {
            Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
            Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "localhost",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                    "-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD)
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        }
        return keyStore;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private int serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            boolean ollama = path.endsWith("/api/embed");
            if (!ollama && !apiKey.equals(keyOf(exchange))) {
                answer(exchange, 401, error("Incorrect API key provided.", 401));
            } else if (ollama) {
                Response<List<Embedding>> embedded = embed(texts(request.get("input")));
                ObjectNode body = JSON.createObjectNode().put("model", request.path("model").asText());
                embedded.content().forEach(e -> body.withArray("embeddings").add(vector(e)));
                answer(exchange, 200, body.put("prompt_eval_count", embedded.tokenUsage().inputTokenCount()));
            } else if (path.endsWith(":embedContent")) {
                // The outputDimensionality and taskType fields are ignored here, unlike Gemini,
                // which honours them.
                Embedding embedding = embed(List.of(text(request.get("content")))).content().get(0);
                answer(exchange, 200, JSON.createObjectNode().set("embedding", values(embedding)));
            } else if (path.endsWith(":batchEmbedContents")) {
                List<String> texts = new ArrayList<>();
                request.get("requests").forEach(r -> texts.add(text(r.get("content"))));
                ObjectNode body = JSON.createObjectNode();
                embed(texts).content().forEach(e -> body.withArray("embeddings").add(values(e)));
                answer(exchange, 200, body);
            } else if (path.endsWith("/embeddings")) {
                answer(exchange, 200, openAiStyle(request));
            } else {
                answer(exchange, 404, error("No such API: " + path, 404));
            }
        }
    }

    /** The key of the request, as each provider's client sends it. */
    private static String keyOf(HttpExchange exchange) {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) {
            return bearer.substring("Bearer ".length());
        }
        String azure = exchange.getRequestHeaders().getFirst("api-key");
        // Only the x-goog-api-key header is read for Gemini, unlike the real API, which also takes
        // the key as a key query parameter; such a request gets 401 here.
        return azure != null ? azure : exchange.getRequestHeaders().getFirst("x-goog-api-key");
    }

    private ObjectNode openAiStyle(JsonNode request) {
        // The dimensions and encoding_format fields are ignored, so vectors always come as float
        // lists of the local model's size, unlike OpenAI, which can shorten them or send base64.
        Response<List<Embedding>> embedded = embed(texts(request.get("input")));
        ObjectNode body = JSON.createObjectNode().put("object", "list").put("model", request.path("model").asText());
        ArrayNode data = body.putArray("data");
        for (int i = 0; i < embedded.content().size(); i++) {
            data.addObject().put("object", "embedding").put("index", i).set("embedding", vector(embedded.content().get(i)));
        }
        // The count comes from the local model's tokenizer, so it can differ from what the
        // provider would report for the same text.
        int tokens = embedded.tokenUsage().inputTokenCount();
        body.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
        return body;
    }

    private Response<List<Embedding>> embed(List<String> texts) {
        return model.embedAll(texts.stream().map(TextSegment::from).toList());
    }

    private static List<String> texts(JsonNode input) {
        List<String> texts = new ArrayList<>();
        if (input.isArray()) {
            input.forEach(text -> texts.add(text.asText()));
        } else {
            texts.add(input.asText());
        }
        return texts;
    }

    /** The text of a Gemini content: its parts' texts, joined. */
    private static String text(JsonNode content) {
        StringBuilder text = new StringBuilder();
        content.get("parts").forEach(part -> text.append(part.path("text").asText()));
        return text.toString();
    }

    private static ArrayNode vector(Embedding embedding) {
        ArrayNode vector = JSON.createArrayNode();
        for (float value : embedding.vector()) {
            vector.add(value);
        }
        return vector;
    }

    private static ObjectNode values(Embedding embedding) {
        return JSON.createObjectNode().set("values", vector(embedding));
    }

    private static ObjectNode error(String message, int code) {
        ObjectNode body = JSON.createObjectNode();
        body.putObject("error").put("message", message).put("code", code);
        return body;
    }

    private static void answer(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("port", "8089", "apiKey", "secret",
                "keyStore", "target/standin.p12"));
        for (String arg : args) {
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        ProviderApiServer server = new ProviderApiServer(options.get("apiKey"));
        System.out.println("http://localhost:" + server.serveHttp(Integer.parseInt(options.get("port"))));
        if (options.containsKey("httpsPort")) {
            Path keyStore = Path.of(options.get("keyStore"));
            System.out.println("https://localhost:" + server.serveHttps(Integer.parseInt(options.get("httpsPort")), keyStore)
                    + " (trust store " + keyStore + ", password " + KEY_STORE_PASSWORD + ")");
        }
    }
}
