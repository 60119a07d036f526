package de.quavario.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the Gemini tool-calling agent loop: sends the dialogue, executes the
 * tools the model asks for, and repeats until the model answers in text.
 */
final class GeminiAiAgent {
    
    private static final Logger LOG = LogManager.getLogger(GeminiAiAgent.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int MAX_STEPS = 20;
    static final String API_KEY_HEADER = "x-goog-api-key";
    /** System property with a base of the Gemini API that replaces {@link #DEFAULT_BASE_URL}. */
    static final String BASE_URL_PROPERTY = "quavario.gemini.url";
    static final String DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com";

    private final HttpClient http;
    private final String urlPattern;
    private final String targetModel;
    private final String key;
    private final AiAgentTools toolsRef;
    private final String sysPrompt;

    private ObjectNode cachedSystemInstruction;

    interface AgentStepListener {
        void onToolCall(String toolName, JsonNode args);
        void onToolResult(String toolName, JsonNode result);
        default void onModelText(String text) {
        }
    }

    GeminiAiAgent(HttpClient http,
                  String urlPattern,
                  String targetModel,
                  String key,
                  AiAgentTools toolsRef,
                  String sysPrompt) {
        this.http = http;
        this.urlPattern = urlPattern;
        this.targetModel = targetModel;
        this.key = key;
        this.toolsRef = toolsRef;
        this.sysPrompt = sysPrompt;
    }

    private ArrayNode cachedToolDeclarations;

    /** The URL with its default Gemini base replaced by the one {@link #BASE_URL_PROPERTY} names, if set. */
    static String withBase(String url) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isBlank() || !url.startsWith(DEFAULT_BASE_URL)) return url;
        return base.trim() + url.substring(DEFAULT_BASE_URL.length());
    }

    /**
     * Run the loop up to MAX_STEPS times or until model emits final text answer.
     * Any failure leaves the dialogue exactly as it was before the call (the
     * user's turn and all loop steps are rolled back), so a failed turn never
     * poisons the next one.
     *
     * @param useTools whether function definitions are sent at all
     * @throws InterruptedException if the agent loop is cancelled (via
     *     stop/interrupt) while it is running a model step, so an
     *     interruption during step execution propagates out promptly
     *     instead of being misreported as a successful turn.
     */
    String executeTurn(List<ObjectNode> dialogue, String prompt, AgentStepListener monitor, boolean useTools)
            throws IOException, InterruptedException {
        // Everything at or past this index belongs to this turn and is removed again if the turn
        // fails, so the caller's list ends up exactly as it was passed in.
        int initialSize = dialogue.size();
        dialogue.add(wrapUserText(prompt));
        int emptyCandidateRetries = 0;
        boolean anyToolRan = false;
        long spentChars = 0;

        try {
            for (int step = 0; step < MAX_STEPS; step++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Agent cancelled.");
                }
                // Compaction must run before the estimate, so that old tool results are counted at
                // their summary size.
                summarizeOldResults(dialogue);

                // The budget adds up the whole replayed dialogue on every step, not only the new
                // part. Ten steps of about 50k characters each already come to about 500k, so long
                // tool-heavy turns reach the cap sooner than their last request size would
                // suggest.
                spentChars += estimateStepChars(sysPrompt, dialogue);
                if (spentChars > MAX_TURN_PAYLOAD_CHARS) {
                    LOG.warn("Agent turn stopped after {} step(s): ~{} characters sent, budget is {}.",
                            step, spentChars, MAX_TURN_PAYLOAD_CHARS);
                    return endTurnOverBudget(step, spentChars, anyToolRan);
                }

                ObjectNode response = dispatchHttpCall(dialogue, useTools);
                
                JsonNode cands = response.path("candidates");
                if (!cands.isArray() || cands.isEmpty()) {
                    throw new IOException("No candidates given by Gemini.");
                }

                JsonNode payload = cands.get(0).path("content");
                if (!payload.isObject()) {
                    // No content block at all. Give the model a couple of
                    // tries to recover, then end the turn instead of
                    // surfacing a raw exception.
                    String finishReason = cands.get(0).path("finishReason").asText("UNKNOWN");
                    if (emptyCandidateRetries >= MAX_EMPTY_CANDIDATE_RETRIES) {
                        return endTurnWithoutFinalMessage(finishReason, anyToolRan);
                    }
                    emptyCandidateRetries++;
                    LOG.warn("Gemini returned no content block (finish reason {}); "
                            + "asking again ({}/{}).",
                            finishReason, emptyCandidateRetries, MAX_EMPTY_CANDIDATE_RETRIES);
                    // This nudge is a user text turn, so summarizeOldResults now treats it as the
                    // start of the active turn. Tool results from earlier steps of this same turn
                    // get compacted on the next step.
                    dialogue.add(wrapUserText("Your last message could not be read ("
                            + finishReason + "). Answer again in plain text, without "
                            + "calling any tool."));
                    continue;
                }

                // The model's turn is stored before its tool calls run, so the function responses
                // that follow answer a model turn that is already in the dialogue.
                dialogue.add(((ObjectNode) payload).deepCopy());

                List<JsonNode> funcCalls = new ArrayList<>();
                StringBuilder pureText = new StringBuilder();
                StringBuilder thoughts = new StringBuilder();
                for (JsonNode part : payload.path("parts")) {
                    if (part.has("functionCall")) {
                        funcCalls.add(part.get("functionCall"));
                    } else if (part.has("text")) {
                        (isThought(part) ? thoughts : pureText).append(part.get("text").asText());
                    }
                }

                if (funcCalls.isEmpty()) {
                    // Thought text is used only when the model produced no plain text, so a reply
                    // made only of thoughts still returns something.
                    String answer = pureText.length() > 0 ? pureText.toString() : thoughts.toString();
                    // trim: models often pad the answer with surrounding
                    // whitespace that has no place in the chat view.
                    return answer.isEmpty() ? "(Empty)" : answer.trim();
                }

                if (pureText.length() > 0 && monitor != null) {
                    monitor.onModelText(pureText.toString());
                }
                    
                // Tool calls are run in the order the model listed them, and their responses go
                // back together in a single user turn, in that same order.
                anyToolRan = true;
                ObjectNode executionWrapper = MAPPER.createObjectNode();
                executionWrapper.put("role", "user");
                ArrayNode responsesArr = MAPPER.createArrayNode();

                for (JsonNode fn : funcCalls) {
                    String fName = fn.path("name").asText();
                    JsonNode fArgs = fn.path("args");

                    if (monitor != null) {
                        monitor.onToolCall(fName, fArgs);
                    }

                    // Results are stored by reference. Later compaction empties the same object in
                    // place, so a listener that keeps it will see it change.
                    ObjectNode res = toolsRef.executeTool(fName, fArgs);
                        
                    if (monitor != null) {
                        monitor.onToolResult(fName, res);
                    }

                    ObjectNode responseNode = MAPPER.createObjectNode();
                    responseNode.set("content", res);
                    ObjectNode fnRes = MAPPER.createObjectNode();
                    fnRes.put("name", fName);
                    fnRes.set("response", responseNode);
                    ObjectNode part = MAPPER.createObjectNode();
                    part.set("functionResponse", fnRes);
                    responsesArr.add(part);
                }

                executionWrapper.set("parts", responsesArr);
                dialogue.add(executionWrapper);
            }            
            // Reached only after MAX_STEPS model steps that each asked for tools, or that were
            // retried because they had no content.
            return "[Agent aborted limit reached.]";
        } catch (Exception e) {
            // Rolls back every entry added since initialSize, including retry nudges and tool
            // responses, on any exception.
            while (dialogue.size() > initialSize) {
                dialogue.remove(dialogue.size() - 1);
            }
            if (e instanceof IOException io) throw io;
            if (e instanceof InterruptedException ie) throw ie;
            // Runtime failures, for example from a tool or a listener, reach the caller as
            // IOException, so the caller handles only two checked types.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Build the raw HTTP request payload for the API call.
     *
     * @param useTools whether function definitions are deployed with this call.
     */
    HttpRequest buildRequest(List<ObjectNode> dialogue, boolean useTools) throws IOException {
        // Every occurrence of {model} is replaced. A pattern without the placeholder is used as it
        // stands.
        String dest = withBase(urlPattern).replace("{model}", targetModel);
        ObjectNode root = MAPPER.createObjectNode();
        root.set("systemInstruction", systemInstruction());
        ArrayNode arr = MAPPER.createArrayNode();
        // The nodes are added by reference, and serialization happens right below, so changes made
        // to the dialogue later do not alter this body.
        for (ObjectNode n : dialogue) {
            arr.add(n);
        }
        root.set("contents", arr);
        if (useTools) {
            root.set("tools", MAPPER.createArrayNode().add(MAPPER.createObjectNode().set("functionDeclarations", toolDeclarations())));
        }
        String strBody = MAPPER.writeValueAsString(root);
            
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(dest))
                .timeout(Duration.ofSeconds(180))
                .header("Content-Type", "application/json");
        // A blank key sends no auth header at all. The header name here is the same literal as
        // API_KEY_HEADER.
        if (key != null && !key.isBlank()) {
            builder.header("x-goog-api-key", key);
        }
        return builder.POST(HttpRequest.BodyPublishers.ofString(strBody)).build();
    }

    private static boolean isThought(JsonNode part) {
        return part.path("thought").asBoolean(false);
    }

    private ObjectNode systemInstruction() {
        // Built once and then reused. sysPrompt is final, so the cached value cannot go stale.
        if (cachedSystemInstruction == null) {
            ArrayNode parts = MAPPER.createArrayNode().add(MAPPER.createObjectNode().put("text", sysPrompt));
            cachedSystemInstruction = MAPPER.createObjectNode();
            cachedSystemInstruction.set("parts", parts);
        }
        return cachedSystemInstruction;
    }

    private ArrayNode toolDeclarations() {
        // Built once per agent. Any later change to the tool list is not seen by this instance.
        if (cachedToolDeclarations == null) {
            ArrayNode declaredTools = MAPPER.createArrayNode();
            for (AiAgentTools.AiToolSpec t : AiAgentTools.getAvailableTools()) {
                ObjectNode decl = MAPPER.createObjectNode();
                decl.put("name", t.identifier);
                decl.put("description", t.documentation);
                decl.set("parameters", t.parametersDef);
                declaredTools.add(decl);
            }
            cachedToolDeclarations = declaredTools;
        }
        return cachedToolDeclarations;
    }

    /** Hard caps on how much this client sends per turn. Replaying the full
     * dialogue every step and exporting whole files make a multi-step turn
     * grow roughly quadratically; these are abuse guards, not limits a normal
     * turn reaches. */
    static final long MAX_TURN_PAYLOAD_CHARS = 2_000_000;

    /** Key identifying the system prompt and tool declarations sent ahead of the dialogue. */
    String promptPrefixKey() {
        // Hashes can collide, so equal keys only suggest an identical prefix and do not prove it.
        // A null prompt hashes like an empty one.
        return Integer.toHexString((sysPrompt == null ? "" : sysPrompt).hashCode()) + "-"
                + Integer.toHexString(toolDeclarations().toString().hashCode());
    }

    /**
     * Rough character cost of one step: the system prompt and the serialized
     * dialogue are re-sent in full on every step, so this is what actually
     * pushes quota usage. Old tool results are already compacted at this
     * point, so they do not inflate the estimate.
     */
    static long estimateStepChars(String sysPrompt, List<ObjectNode> dialogue) {
        long chars = sysPrompt == null ? 0 : sysPrompt.length();
        for (ObjectNode node : dialogue) {
            chars += node.toString().length();
        }
        return chars;
    }

    /**
     * Turn-ending text for the case where the payload budget ran out
     * mid-turn. Like the other end-of-turn texts it is bracketed.
     */
    static String endTurnOverBudget(int steps, long spentChars, boolean anyToolRan) {
        String head = "[Stopped after " + steps + " step(s): this request had already sent about "
                + spentChars / 1000 + "k characters to the AI provider, which is the budget for "
                + "one turn.";
        return anyToolRan
                ? head + " The steps above did run - check the map before asking again, "
                + "and phrase the next request more narrowly.]"
                : head + " Nothing was changed. Try a narrower request, or start a new chat "
                + "to drop the history.]";
    }

    /**
     * Strip the API key from an error body before it reaches a user-visible
     * message.
     */
    String withoutKey(String text) {
        if (text == null || key == null || key.isBlank()) {
            return text;
        }
        // Every exact occurrence of the key is masked, while a null or blank key leaves the text
        // unchanged.
        return text.replace(key, "***");
    }

    /**
     * Sends the HTTP request, with a bounded retry for rate limits.
     *
     * The retry logic lives here rather than one layer up because
     * {@link #executeTurn} rolls the dialogue back on <em>any</em> failure. A
     * quota error in the middle of a busy turn would otherwise erase every
     * model step and tool result already accumulated. Retrying in place keeps
     * that progress.
     */
    private ObjectNode dispatchHttpCall(List<ObjectNode> dialogue, boolean useTools) throws IOException, InterruptedException {
        // The request is built once, so every retry sends exactly the same body.
        HttpRequest req = buildRequest(dialogue, useTools);
        int maxRetries = 3;
        long waitTimeMs = 5000;

        for (int retryCount = 0; ; retryCount++) {
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();

            if (code == 429 || code == 503) {
                String bodyStr = resp.body();
                // Daily-quota errors are not retried, because waiting seconds cannot clear them.
                boolean isDailyLimit = bodyStr.contains("PerDay") || bodyStr.contains("RequestsPerDay");

                if (!isDailyLimit && retryCount < maxRetries) {
                    long sleepTime = waitTimeMs;
                    if (bodyStr.contains("retry in ")) {
                        try {
                            // Reads the number after "retry in " up to the next 's'. For example,
                            // "retry in 12.5s" waits 12.5*1000+2000 = 14500 ms. Parse failures
                            // fall back to the backoff value.
                            String s = bodyStr.split("retry in ")[1].split("s")[0];
                            sleepTime = (long) (Double.parseDouble(s) * 1000) + 2000;
                        } catch (Exception ignored) {
                        }
                    }
                    LOG.warn("API rate limit ({}). Retrying in {} seconds...", code, sleepTime / 1000);
                    try {
                        Thread.sleep(sleepTime);
                        // The doubled backoff is used only when the body gives no hint: waits of 5
                        // s, 10 s and 20 s over at most 3 retries, so 4 sends in all.
                        waitTimeMs *= 2;
                        continue;
                    } catch (InterruptedException ie) {
                        // A cancellation during the wait reaches the caller as
                        // InterruptedException, as executeTurn documents.
                        throw ie;
                    }
                }
                String msg = isDailyLimit
                        ? "Gemini API Error (Daily Quota Exceeded). Please switch to a paid API key or wait for the quota to reset."
                        : "Gemini API Error after " + maxRetries + " retries";
                throw new IOException(msg + ": " + withoutKey(bodyStr));
            }

            // 3xx statuses count as errors here too. A 429 or 503 never gets this far.
            if (code >= 300) {
                throw new IOException("Gemini API Error: " + withoutKey(resp.body()));
            }

            JsonNode resNode = MAPPER.readTree(resp.body());
            // A body that parses to valid JSON but is not an object, such as an array, is rejected
            // here.
            if (resNode.isObject()) {
                return (ObjectNode) resNode;
            }
            throw new IOException("Invalid API JSON response format.");
        }
    }

    /** Upper bound on content-less model steps per user turn before giving up. */
    private static final int MAX_EMPTY_CANDIDATE_RETRIES = 2;

    /**
     * Turn-ending text for the case where the model returns candidates without
     * any content block. Wrapped in brackets like the other end-of-turn texts.
     */
    static String endTurnWithoutFinalMessage(String finishReason, boolean anyToolRan) {
        return anyToolRan
                ? "[The steps above ran, but the model's closing message could not be read ("
                        + finishReason + "). Check the map, and ask again if something is missing.]"
                : "[The model did not return a readable answer ("
                        + finishReason + "). Nothing was changed. Please try again, or rephrase "
                        + "the request.]";
    }

    static ObjectNode wrapUserText(String txt) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("role", "user");
        n.set("parts", MAPPER.createArrayNode().add(MAPPER.createObjectNode().put("text", txt)));
        return n;
    }

    /** Max characters kept per tool result beyond the active turn. */
    static final int SUMMARY_MAX_CHARS = 300;

    /**
     * Compacts function responses from all turns except the active one.
     *
     * The agent replays the whole dialogue on every step, so tool results - an
     * exported file, a list of 100 matches - would otherwise be re-sent and
     * re-billed with every following step and every following user message.
     * Once the conversation moves on, the model no longer needs the raw
     * payload, only a terse trace of what the call achieved.
     *
     * Idempotent: compacted responses are skipped, so the method can run on
     * every step of the loop.
     */
    static void summarizeOldResults(List<ObjectNode> dialogue) {
        int activeTurnStartIndex = -1;
        for (int i = dialogue.size() - 1; i >= 0; i--) {
            ObjectNode msg = dialogue.get(i);
            // Only a user turn whose first part is text starts a turn. Turns that carry function
            // responses do not count.
            if ("user".equals(msg.path("role").asText())) {
                JsonNode parts = msg.path("parts");
                if (parts.isArray() && parts.size() > 0 && parts.get(0).has("text")) {
                    activeTurnStartIndex = i;
                    break;
                }
            }
        }

        // With no text user turn there is no active turn to protect, so nothing is compacted.
        if (activeTurnStartIndex == -1) {
            return;
        }

        for (int i = 0; i < activeTurnStartIndex; i++) {
            ObjectNode msg = dialogue.get(i);
            if ("user".equals(msg.path("role").asText())) {
                JsonNode parts = msg.path("parts");
                if (!parts.isArray()) {
                    continue;
                }
                for (JsonNode part : parts) {
                    if (!part.has("functionResponse")) {
                        continue;
                    }
                    JsonNode fnResponse = part.path("functionResponse");
                    JsonNode contentNode = fnResponse.path("response").path("content");
                    if (!contentNode.isObject()) {
                        continue;
                    }
                    ObjectNode contentObj = (ObjectNode) contentNode;
                    if (contentObj.has("compacted")) {
                        continue;
                    }
                    String summary = digestOf(fnResponse.path("name").asText("tool"), contentObj);
                    // The content object is changed in place, so every holder of a reference to it
                    // sees the summary from then on.
                    contentObj.removeAll();
                    contentObj.put("compacted", true);
                    contentObj.put("summary", summary);
                }
            }
        }
    }

    /**
     * Terse digest of one tool result (truncated to {@link #SUMMARY_MAX_CHARS}).
     * Error results keep their error text: knowing a call failed, and why, is
     * often exactly what a later step needs.
     */
    static String digestOf(String toolName, JsonNode content) {
        String name = toolName == null || toolName.isEmpty() ? "tool" : toolName;
        if (content == null || !content.isObject()) {
            return truncate(name + ": (no result)");
        }
        // "file" wins over "path". If neither is present, the location is left out of the summary.
        String file = content.path("file").asText(content.path("path").asText(""));
        String where = file.isEmpty() ? "" : "(" + file + ")";

        // The error check runs before the per-tool cases, so a failed call is always summarized as
        // a failure, whatever the tool.
        if (content.hasNonNull("error")) {
            return truncate(name + where + ": failed - " + content.path("error").asText());
        }

        switch (name) {
            case "search_in_file": {
                StringBuilder sb = new StringBuilder(name)
                        .append("('").append(content.path("query").asText("")).append("'");
                if (!file.isEmpty()) {
                    sb.append(" in ").append(file);
                }
                sb.append("): ").append(content.path("matches_found").asInt(0)).append(" match(es)");
                JsonNode first = firstRealMatch(content.path("results"));
                if (first != null) {
                    sb.append(", first at line ").append(first.path("line").asInt())
                            .append(": ").append(first.path("text").asText("").trim());
                }
                return truncate(sb.toString());
            }
            case "replace_in_file":
                return truncate(name + where + ": replaced "
                        + content.path("occurrences_replaced").asInt(0) + " occurrence(s) on "
                        + content.path("lines_changed").asInt(0) + " line(s)");
            case "load_from_playground":
                return truncate(name + ": loaded " + content.path("file_type").asText("")
                        + " from " + file);
            case "copy_to_playground":
                return truncate(name + ": copied to "
                        + content.path("new_path").asText(""));
            case "list_dir": {
                JsonNode entries = content.path("entries");
                StringBuilder sb = new StringBuilder(name).append(where).append(": ")
                        .append(entries.isArray() ? entries.size() : 0).append(" entr(y/ies)");
                if (entries.isArray() && !entries.isEmpty()) {
                    sb.append(": ");
                    for (int i = 0; i < entries.size(); i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(entries.get(i).path("name").asText(""));
                    }
                }
                return truncate(sb.toString());
            }
            default:
                // For unknown tools the raw JSON is used, cut to the summary cap.
                return truncate(name + where + ": " + content.toString());
        }
    }

    /** First hit that is not a context line, or null. */
    private static JsonNode firstRealMatch(JsonNode results) {
        if (!results.isArray()) {
            return null;
        }
        for (JsonNode r : results) {
            if (r.has("text") && !r.path("is_context").asBoolean(false)) {
                return r;
            }
        }
        return null;
    }

    private static String truncate(String text) {
        // The cut keeps 297 characters plus "...", so the result is never longer than 300
        // characters.
        return text.length() <= SUMMARY_MAX_CHARS
                ? text
                : text.substring(0, SUMMARY_MAX_CHARS - 3) + "...";
    }
}
