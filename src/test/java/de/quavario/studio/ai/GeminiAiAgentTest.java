/*
 * Runs GeminiAiAgent against a local HttpServer that records the path, the API key header and the
 * body of each request, and answers from a queue of canned generateContent JSON. Each test queues
 * the answers, builds AiAgentTools over a JUnit temp directory and calls executeTurn once. The
 * test then checks the recorded requests, the files in the working directory and the dialogue
 * list. Agent mode sends tool declarations and loops while the model answers with a functionCall,
 * while chat mode sends no tools.
 */
package de.quavario.studio.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent mode of the AI copilot against a local server that answers in the JSON of the
 * generateContent API: the model asks for tools, the agent runs them on the working directory
 * and sends the results back until the model answers in text.
 */
class GeminiAiAgentTest {

    @TempDir
    Path workDir;

    private HttpServer server;
    private String urlPattern;
    /**
     * Answers are taken in order, one per request; once the queue is empty the server answers
     * "{}".
     */
    private final Deque<String> answers = new ArrayDeque<>();
    /**
     * The handler runs on the server's thread while assertions read these lists on the test
     * thread, hence the copy-on-write lists.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<String> keys = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Every response uses this status, so a test that wants an error sets it before calling the
     * agent.
     */
    private int status = 200;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            keys.add(exchange.getRequestHeaders().getFirst(GeminiAiAgent.API_KEY_HEADER));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer;
            synchronized (answers) {
                answer = answers.isEmpty() ? "{}" : answers.poll();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The agent fills {model} with the model name, as in
        // "/v1beta/models/test-model:generateContent".
        urlPattern = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1beta/models/{model}:generateContent";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Builds a candidate whose only part is a functionCall; argsJson is spliced in unescaped, so
     * it has to be a complete JSON object.
     */
    private static String call(String name, String argsJson) {
        return "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"functionCall\":{\"name\":\""
                + name + "\",\"args\":" + argsJson + "}}]}}]}";
    }

    @Test
    void theAgentEditsACopyInThePlaygroundAndLoadsItBack() throws Exception {
        Path network = workDir.resolve("network.xml");
        Files.writeString(network, "<link id=\"1\" capacity=\"1000\"/>\n<link id=\"2\" capacity=\"500\"/>\n");
        // Three tool calls and then a text answer; each tool result the agent posts back causes
        // the next request, so the queue lasts for exactly four requests.
        answers.add(call("copy_to_playground", "{\"rel_path\":\"network.xml\"}"));
        answers.add(call("replace_in_file", "{\"rel_path\":\"ai_playground/network.xml\","
                + "\"target_text\":\"capacity=\\\"1000\\\"\",\"new_text\":\"capacity=\\\"2000\\\"\",\"max_occurrences\":\"1\"}"));
        answers.add(call("load_from_playground", "{\"file_type\":\"network\",\"rel_path\":\"ai_playground/network.xml\"}"));
        answers.add("{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"  Link 1 now has 2000.  \"}]}}]}");

        List<String> loads = new ArrayList<>();
        // The loader records each load as type plus the path relative to workDir, then passes null
        // to its onError callback.
        AgentScenarioLoader loader = new AgentScenarioLoader((type, file, onError) -> {
            loads.add(type + ":" + workDir.relativize(file.toPath()));
            onError.accept(null);
        });
        AiAgentTools tools = new AiAgentTools(workDir.toString(), loader, null);
        GeminiAiAgent agent = new GeminiAiAgent(HttpClient.newHttpClient(), urlPattern, "test-model", "secret", tools, "system");
        List<ObjectNode> dialogue = new ArrayList<>();

        // The last argument true selects agent mode, which makes the first request carry
        // functionDeclarations.
        String reply = agent.executeTurn(dialogue, "Double the capacity of link 1", null, true);

        // The text part "  Link 1 now has 2000.  " comes back trimmed.
        assertEquals("Link 1 now has 2000.", reply);
        // One request for the user message and one more after each of the three tool results.
        assertEquals(4, paths.size());
        assertEquals("/v1beta/models/test-model:generateContent", paths.get(0));
        assertEquals(List.of("secret", "secret", "secret", "secret"), keys);
        assertTrue(bodies.get(0).contains("\"functionDeclarations\""));
        assertTrue(bodies.get(1).contains("\"functionResponse\"") && bodies.get(1).contains("ai_playground/network.xml"));
        // replace_in_file changed only the first match in the playground copy, so link 2 keeps
        // 500.
        assertEquals("<link id=\"1\" capacity=\"2000\"/>\n<link id=\"2\" capacity=\"500\"/>\n",
                Files.readString(workDir.resolve("ai_playground/network.xml")));
        assertTrue(Files.readString(network).contains("capacity=\"1000\""), "the original stays untouched");
        // Path.of builds the expected relative path with the platform separator, the same way
        // relativize produces it.
        assertEquals(List.of("network:" + Path.of("ai_playground", "network.xml")), loads);
        // user, then model and tool results for each of the three calls, then the answer
        assertEquals(8, dialogue.size());
    }

    @Test
    void anApiErrorHidesTheKeyAndLeavesTheDialogueAsItWas() throws Exception {
        // The error body contains the key itself, so the test can check that the exception message
        // masks it.
        status = 400;
        answers.add("{\"error\":{\"message\":\"API key secret is not valid\"}}");
        AiAgentTools tools = new AiAgentTools(workDir.toString(), (type, file) -> null, null);
        GeminiAiAgent agent = new GeminiAiAgent(HttpClient.newHttpClient(), urlPattern, "m", "secret", tools, "system");
        List<ObjectNode> dialogue = new ArrayList<>();

        IOException e = assertThrows(IOException.class, () -> agent.executeTurn(dialogue, "hello", null, false));

        // Each occurrence of the key in the server message is replaced by "***".
        assertTrue(e.getMessage().contains("API key *** is not valid"), e.getMessage());
        assertFalse(e.getMessage().contains("secret"));
        // A failed turn adds nothing to the dialogue, not even the user message.
        assertTrue(dialogue.isEmpty());
        assertFalse(bodies.get(0).contains("functionDeclarations"), "chat mode sends no tools");
        // Chat mode never touches the working directory, so no ai_playground folder is created.
        assertFalse(new File(workDir.toFile(), "ai_playground").exists());
    }

    @Test
    void theGeminiUrlPropertyReplacesTheBaseOfTheApi() throws Exception {
        answers.add("{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":\"hi\"}]}}]}");
        AiAgentTools tools = new AiAgentTools(workDir.toString(), (type, file) -> null, null);
        // The agent is built with the public base URL and the property is set only afterwards, so
        // the base is looked up per call and not when the agent is constructed.
        GeminiAiAgent agent = new GeminiAiAgent(HttpClient.newHttpClient(),
                GeminiAiAgent.DEFAULT_BASE_URL + "/v1beta/models/{model}:generateContent", "m", "secret", tools, "system");
        System.setProperty(GeminiAiAgent.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertEquals("hi", agent.executeTurn(new ArrayList<>(), "hello", null, false));
        } finally {
            System.clearProperty(GeminiAiAgent.BASE_URL_PROPERTY);
        }
        // Only the scheme, host and port are swapped; the path after the base stays as it was.
        assertEquals(List.of("/v1beta/models/m:generateContent"), paths);
    }
}
