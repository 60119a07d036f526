package de.quavario.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the models a Gemini API project can use.
 *
 * <p>Only models supporting {@code generateContent} are returned; other
 * models appear in the response but cannot serve a chat turn.
 */
final class GeminiModelCatalog {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String NAME_PREFIX = "models/";
    private static final String REQUIRED_METHOD = "generateContent";

    /** {@code gemini-2.5-pro} -> {@code 2.5}, {@code gemini-1.5-pro-002} -> {@code 1.5}. */
    private static final Pattern FAMILY_VERSION =
            Pattern.compile("^[a-z]+-(\\d+(?:\\.\\d+)?)");

    private GeminiModelCatalog() {
    }

    /**
     * Model list request. A non-blank key is sent in the API key header.
     */
    static HttpRequest buildListRequest(String modelsUrl, String key) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(GeminiAiAgent.withBase(modelsUrl)))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json");
        if (key != null && !key.isBlank()) {
            builder.header(GeminiAiAgent.API_KEY_HEADER, key);
        }
        return builder.GET().build();
    }

    /**
     * Fetch and parse the model list. Throws on HTTP errors or an empty usable
     * list.
     */
    static List<String> fetch(HttpClient http, String modelsUrl, String key)
            throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(
                buildListRequest(modelsUrl, key),
                HttpResponse.BodyHandlers.ofString());
        // 3xx counts as failure, and the key is masked before the body appears in the message.
        if (response.statusCode() >= 300) {
            throw new IOException("HTTP " + response.statusCode() + ": "
                    + withoutKey(response.body(), key));
        }
        List<String> models = parse(MAPPER.readTree(response.body()));
        if (models.isEmpty()) {
            throw new IOException("The provider listed no model that supports "
                    + REQUIRED_METHOD + ".");
        }
        return models;
    }

    /**
     * Pull usable model ids out of a list-models response: strip the
     * {@code models/} prefix, keep only models supporting
     * {@code generateContent}, drop duplicates, and order Gemini models first,
     * newest family version first, then alphabetically.
     */
    static List<String> parse(JsonNode listModelsResponse) {
        // A missing or malformed list gives an empty result rather than an exception. fetch turns
        // that into an error.
        if (listModelsResponse == null || !listModelsResponse.path("models").isArray()) {
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (JsonNode model : listModelsResponse.path("models")) {
            if (!supportsGenerateContent(model)) {
                continue;
            }
            String name = model.path("name").asText("");
            // A name without the prefix is kept as it is.
            if (name.startsWith(NAME_PREFIX)) {
                name = name.substring(NAME_PREFIX.length());
            }
            if (!name.isBlank()) {
                ids.add(name);
            }
        }
        // Sorted before removing duplicates. LinkedHashSet keeps the first copy and this order.
        ids.sort(Comparator
                .comparing((String id) -> id.startsWith("gemini-") ? 0 : 1)
                .thenComparing(Comparator.comparingDouble(GeminiModelCatalog::familyVersion)
                        .reversed())
                .thenComparing(Comparator.naturalOrder()));
        // The result cannot be modified, and each id appears once.
        return List.copyOf(new LinkedHashSet<>(ids));
    }

    private static boolean supportsGenerateContent(JsonNode model) {
        JsonNode methods = model.path("supportedGenerationMethods");
        if (!methods.isArray()) {
            return false;
        }
        for (JsonNode method : methods) {
            if (REQUIRED_METHOD.equals(method.asText())) {
                return true;
            }
        }
        return false;
    }

    /** Version number after the family name; ids without one rank lowest. */
    private static double familyVersion(String id) {
        Matcher m = FAMILY_VERSION.matcher(id);
        // find uses the leading anchor, so only a version right after the first word counts. For
        // example, "gemini-2.0-flash" gives 2.0.
        if (!m.find()) {
            return -1d;
        }
        try {
            return Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return -1d;
        }
    }

    private static String withoutKey(String text, String key) {
        if (text == null || key == null || key.isBlank()) {
            return text;
        }
        return text.replace(key, "***");
    }
}
