/*
 * Calls GeminiModelCatalog.fetch against a local HttpServer that answers /v1beta/models with a
 * fixed status and body and records the API key header. The tests show the filtering,
 * deduplication and ordering of model names, the masking of the key in error messages, and the
 * base URL property taking precedence over the given URL.
 */
package de.quavario.studio.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The model list behind the copilot's refresh button, asked of a local server. */
class GeminiModelCatalogTest {

    /**
     * Returns a started server on a free port that answers every request under /v1beta/models with
     * the given status and body and adds the key header to keys; the caller stops it.
     */
    private static HttpServer serve(int status, String body, List<String> keys) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1beta/models", exchange -> {
            keys.add(exchange.getRequestHeaders().getFirst(GeminiAiAgent.API_KEY_HEADER));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void onlyChatModelsAreOfferedGeminiNewestFirst() throws Exception {
        List<String> keys = new CopyOnWriteArrayList<>();
        // Only entries listing generateContent stay, so embedding-001 is dropped. The two
        // gemini-2.5-flash entries become one, and the "models/" prefix is removed.
        HttpServer server = serve(200, "{\"models\":["
                + "{\"name\":\"models/embedding-001\",\"supportedGenerationMethods\":[\"embedContent\"]},"
                + "{\"name\":\"models/gemma-3-27b\",\"supportedGenerationMethods\":[\"generateContent\"]},"
                + "{\"name\":\"models/gemini-1.5-pro\",\"supportedGenerationMethods\":[\"generateContent\"]},"
                + "{\"name\":\"models/gemini-2.5-flash\",\"supportedGenerationMethods\":[\"countTokens\",\"generateContent\"]},"
                + "{\"name\":\"models/gemini-2.5-flash\",\"supportedGenerationMethods\":[\"generateContent\"]},"
                + "{\"name\":\"models/gemini-2.5-pro\",\"supportedGenerationMethods\":[\"generateContent\"]}]}", keys);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta/models";
            // Gemini 2.5 comes before 1.5, flash before pro within 2.5, and the gemma model comes
            // after every gemini entry.
            assertEquals(List.of("gemini-2.5-flash", "gemini-2.5-pro", "gemini-1.5-pro", "gemma-3-27b"),
                    GeminiModelCatalog.fetch(HttpClient.newHttpClient(), url, "k3y"));
            // A single request was made, and it carried the key in the header.
            assertEquals(List.of("k3y"), keys);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aRefusedKeyIsReportedWithoutTheKey() throws Exception {
        // The 403 body contains the key, so the message check below can see whether it is masked.
        HttpServer server = serve(403, "{\"error\":\"key k3y denied\"}", new CopyOnWriteArrayList<>());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta/models";
            IOException e = assertThrows(IOException.class,
                    () -> GeminiModelCatalog.fetch(HttpClient.newHttpClient(), url, "k3y"));
            // The message is "HTTP " plus the status, followed by the server body with the key
            // replaced by "***".
            assertTrue(e.getMessage().startsWith("HTTP 403: ") && e.getMessage().contains("key *** denied"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void theGeminiUrlPropertyReplacesTheBaseOfTheModelList() throws Exception {
        List<String> keys = new CopyOnWriteArrayList<>();
        HttpServer server = serve(200, "{\"models\":[{\"name\":\"models/gemini-2.5-pro\",\"supportedGenerationMethods\":[\"generateContent\"]}]}", keys);
        // The URL passed to fetch points at the public base, so the list can only come from the
        // local server if the property replaces that base.
        System.setProperty(GeminiAiAgent.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertEquals(List.of("gemini-2.5-pro"), GeminiModelCatalog.fetch(HttpClient.newHttpClient(),
                    GeminiAiAgent.DEFAULT_BASE_URL + "/v1beta/models", "k3y"));
        } finally {
            System.clearProperty(GeminiAiAgent.BASE_URL_PROPERTY);
            server.stop(0);
        }
    }
}
