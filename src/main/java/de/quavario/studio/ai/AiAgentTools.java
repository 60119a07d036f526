/*
 * Advertises five file tools to an agent as JSON-schema specs and runs a call by name, always
 * answering with a JSON object that holds either result fields or an "error" field. executeTool
 * dispatches to one handler per tool. Each handler resolves rel_path against the working directory
 * through resolveSafePath, which rejects any path whose symlink-resolved form leaves that
 * directory. Edits are allowed only under ai_playground: replaceInFile counts matches first, asks
 * the consent callback, writes a backup, rewrites into a temp file with the same compression and
 * then moves it over the original. Loading also asks consent and then hands the file to the
 * injected ScenarioLoader, whose non-null answer becomes an error.
 */
package de.quavario.studio.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.quavario.simInfra.io.MStudioStreams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Main Controller and Coordinator for Agent Mode File Operations.
 *
 * <p>This class advertises all available agent tool specifications (including JSON schemas),
 * executes agent tool calls, and prepares concise activity summaries.</p>
 *
 * <p>Search and replace edits are restricted to the sandboxed {@code ai_playground/} directory.
 * To modify primary files in the main project tree, the agent follows the copy-edit-load lifecycle:
 * {@code copy_to_playground}, a surgical modification in the playground via {@code replace_in_file},
 * and {@code load_from_playground} to import the modified sandbox file into the application.</p>
 */
final class AiAgentTools {
    /**
     * Shared by all instances and used here only to build nodes, never to parse.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * May be null; then getWorkingDir and resolveSafePath return null, so every path-based tool
     * answers with a not-found or not-a-directory error.
     */
    private final String mainWorkingDirectory;
    /**
     * Used only by loadIntoApp, which passes its returned message on as the "details" field.
     */
    private final ScenarioLoader loader;
    /**
     * Asked before every write and every load; a false answer ends the call with an error and
     * leaves the file untouched.
     */
    private final ActionConsentCallback consentValidator;

    /** Extension for backup files in the same folder. */
    static final String BACKUP_SUFFIX = ".bak";

    /**
     * A null approver is replaced by one that answers true, so replace and load then proceed
     * without any prompt.
     */
    AiAgentTools(String mainWorkingDirectory, ScenarioLoader loader, ActionConsentCallback approver) {
        this.mainWorkingDirectory = mainWorkingDirectory;
        this.loader = loader;
        this.consentValidator = approver != null ? approver : (action, desc) -> true;
    }

    /**
     * AgentScenarioLoader implements this and turns a load that never reports back into a message
     * instead of blocking forever.
     */
    interface ScenarioLoader {
        /**
         * Loads a sandbox file into the application.
         * @param toolName The target file_type identifier requested.
         * @param targetFile the target file copy in ai_playground sandbox.
         * @return null on successful parse, or error description on validation/load failures.
         */
        String loadFromPlayground(String toolName, File targetFile);
    }

    /**
     * First argument is the tool identifier ("replace_in_file" or "load_from_playground"), second
     * is the text shown to the user; the Boolean answer decides whether the action runs.
     */
    interface ActionConsentCallback extends BiFunction<String, String, Boolean> { }

    /**
     * identifier is the name that executeTool switches on, and parametersDef is the schema object
     * built by buildReqProps.
     */
    static final class AiToolSpec {
        final String identifier;
        final String documentation;
        final ObjectNode parametersDef;
        AiToolSpec(String identifier, String documentation, ObjectNode parametersDef) {
            this.identifier = identifier;
            this.documentation = documentation;
            this.parametersDef = parametersDef;
        }
    }

    /**
     * Builds a new list on each call; every identifier here must match a case in executeTool, or
     * calls to it end in "Unknown command".
     */
    static List<AiToolSpec> getAvailableTools() {
        List<AiToolSpec> specs = new ArrayList<>();
        
        specs.add(new AiToolSpec("copy_to_playground",
            "Copies an existing file from the working directory into the ai_playground so you can modify it. " +
            "Note: live memory files are already auto-synced.",
            buildReqProps(new String[]{"rel_path"},
                "rel_path", "string", "Path relative to working directory.")
        ));
        
        specs.add(new AiToolSpec("list_dir", 
            "Browse a directory. ALWAYS check 'ai_playground' first to find the auto-exported simulation files.", 
            buildProps("rel_path", "string", "Folder path relative to working directory.")));
            
        specs.add(new AiToolSpec("search_in_file", 
            "Searches a file (including .xml.gz) for a specific string and returns matching lines. Use context_lines to see surrounding XML elements.",
            buildReqProps(new String[]{"rel_path", "query"},
                "rel_path", "string", "Path relative to working directory (e.g., 'ai_playground/network.xml.gz').", 
                "query", "string", "Exact text to search for.",
                "context_lines", "string", "Optional: Number of surrounding lines to include (e.g. '2')."
            )));
            
        // The description mirrors the handler: a valid start_line/end_line pair takes precedence
        // over target_text.
        specs.add(new AiToolSpec("replace_in_file", 
            "Replaces text or a block of lines in a file. ONLY works inside ai_playground/. " +
            "WARNING: with 'target_text' this replaces ALL occurrences, on EVERY line of the file - " +
            "replacing a short string such as 'car' rewrites every element that contains it. " +
            "Make target_text specific (include the surrounding tag and the element id), and set " +
            "'max_occurrences' to the number of hits you expect so a too-broad pattern fails instead of " +
            "silently rewriting the whole file. To modify a single line, use 'target_text'. " +
            "To replace/delete MULTIPLE lines, use 'start_line' and 'end_line'.",
            buildReqProps(new String[]{"rel_path"},
                "rel_path", "string", "Path relative to working directory (e.g., 'ai_playground/network.xml.gz').", 
                "target_text", "string", "Single-line exact text or Regex to replace. DO NOT use multiline regex.", 
                "new_text", "string", "The text to insert.",
                "use_regex", "boolean", "Set to true if target_text is a regex.",
                "start_line", "string", "Optional: Starting line number to replace/delete.",
                "end_line", "string", "Optional: Ending line number to replace/delete.",
                "max_occurrences", "string", "Optional: refuse the replacement if more than this many occurrences match " +
                    "(e.g. '1' for a surgical single-element edit). Unlimited if omitted."
            )));
            
        // The file_type value is not checked against this list here; it is passed unchanged to the
        // ScenarioLoader.
        specs.add(new AiToolSpec("load_from_playground",
            "Loads a modified file from your sandbox back into the application memory.",
            buildReqProps(new String[]{"file_type", "rel_path"},
                "file_type", "string", "Must be one of: 'network', 'population', 'transit_schedule', 'transit_vehicles', 'facilities', 'counts', 'events', 'drt_stops', 'drt_vehicles', 'normal_vehicles', 'trips', 'legs', 'xy_time', 'train_states', 'dynamic_link_attributes', 'polygons', 'drt_areas', 'annotations', 'project', 'settings', 'views'",
                "rel_path", "string", "Target file to load (e.g. 'ai_playground/events.xml.gz').")
        ));
        
        return specs;
    }

    /**
     * One optional property and no "required" array, as used for list_dir.
     */
    private static ObjectNode buildProps(String k1, String t1, String d1) {
        return buildReqProps(new String[0], k1, t1, d1);
    }

    /**
     * Reads nameTypeDesc in triples of name, type and description, so its length must be a
     * multiple of three; a trailing partial triple makes the index run past the end and throw.
     * Types are upper-cased, for example "string" becomes "STRING", and every property is marked
     * nullable.
     */
    private static ObjectNode buildReqProps(String[] req, String... nameTypeDesc) {
        ObjectNode root = JSON.createObjectNode().put("type", "OBJECT");
        ObjectNode p = JSON.createObjectNode();
        for (int i = 0; i < nameTypeDesc.length; i += 3) {
            p.set(nameTypeDesc[i], JSON.createObjectNode()
                .put("type", nameTypeDesc[i+1].toUpperCase())
                .put("description", nameTypeDesc[i+2])
                .put("nullable", true));
        }
        root.set("properties", p);
        // The "required" key is left out entirely when no name is required, rather than written as
        // an empty array.
        if (req != null && req.length > 0) {
            ArrayNode arr = JSON.createArrayNode();
            for (String r : req) arr.add(r);
            root.set("required", arr);
        }
        return root;
    }

    /**
     * Null or JSON-null arguments become an empty object, so every path() lookup below falls back
     * to its default instead of throwing.
     */
    ObjectNode executeTool(String id, JsonNode arguments) {
        if (arguments == null || arguments.isNull()) arguments = JSON.createObjectNode();
        try {
            return switch (id) {
                case "copy_to_playground" -> copyToPlayground(arguments);
                case "list_dir" -> browseDirectory(arguments);
                case "search_in_file" -> searchInFile(arguments);
                case "replace_in_file" -> replaceInFile(arguments);
                case "load_from_playground" -> loadIntoApp(arguments);
                default -> JSON.createObjectNode().put("error", "Unknown command: " + id);
            };
        } catch (Exception e) {
            // Any exception from a handler, IOException included, becomes an error object, so the
            // caller never sees a throw.
            return JSON.createObjectNode().put("error", "Exception: " + e.getMessage());
        }
    }

    /**
     * Short one-line summary of a tool call.
     */
    static String summarizeCall(String toolName, JsonNode arguments) {
        // Search calls are summarised by their query and load calls by their file type, while copy
        // and replace calls are summarised by their path.
        if (arguments == null) arguments = JSON.createObjectNode();
        if ("replace_in_file".equals(toolName)) {
            return "replace_in_file(" + arguments.path("rel_path").asText("") + ")";
        }
        if ("search_in_file".equals(toolName)) {
            return "search_in_file(" + arguments.path("query").asText("") + ")";
        }
        if ("copy_to_playground".equals(toolName)) {
            return "copy_to_playground(" + arguments.path("rel_path").asText("") + ")";
        }
        if ("load_from_playground".equals(toolName)) {
            return "load_from_playground(" + arguments.path("file_type").asText("") + ")";
        }
        return toolName + "()";
    }

    // =========================================================================
    //  FILE OPERATIONS TOOL IMPLEMENTATIONS
    // =========================================================================

    private File getWorkingDir() {
        return mainWorkingDirectory != null ? new File(mainWorkingDirectory) : null;
    }

    /**
     * Creates the sandbox on demand and ignores the result of mkdirs; returns null only when no
     * working directory is set.
     */
    private File getPlaygroundDir() {
        File wd = getWorkingDir();
        if (wd == null) return null;
        File dir = new File(wd, "ai_playground");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * A path escaping the root fails the component-wise startsWith check. For example, with root
     * /w, "../etc/x" resolves to /etc/x and yields null, and /w2 does not count as starting with
     * /w. Any IOException, for instance when the root itself is missing, also yields null.
     */
    private File resolveSafePath(String relPath) {
        File wd = getWorkingDir();
        if (wd == null || relPath == null) return null;
        try {
            // Canonical (symlink-resolved) paths, so a symlink under the tree that points
            // outside of it cannot smuggle a path past this check.
            Path realRoot = wd.toPath().toRealPath();
            Path real = realPathOf(new File(wd, relPath).toPath().toAbsolutePath());
            return real.startsWith(realRoot) ? real.toFile() : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * {@code true} when the canonical path of {@code target} lies under
     * {@code root}. Both go through symlink resolution before they are compared.
     */
    private static boolean isInside(File root, File target) {
        try {
            return realPathOf(target.toPath().toAbsolutePath()).startsWith(root.toPath().toRealPath());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Resolves symlinks in the part of the path that exists and appends the rest
     * literally, so the result is also meaningful for a path that does not exist yet.
     */
    private static Path realPathOf(Path path) throws IOException {
        // Walks up to the nearest ancestor that exists. For example, if only /w exists,
        // /w/missing/../../etc keeps /w as its real base and appends "missing/../../etc", and
        // normalize turns that into /etc.
        Path existing = path;
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        // Only reachable when not even the file-system root of the path exists, which is reported
        // as a missing file.
        if (existing == null) {
            throw new NoSuchFileException(path.toString());
        }
        Path real = existing.toRealPath();
        // Equal name counts mean the whole path exists, so nothing needs to be appended.
        if (existing.getNameCount() == path.getNameCount()) {
            return real;
        }
        return real.resolve(path.subpath(existing.getNameCount(), path.getNameCount())).normalize();
    }

    /**
     * Only the file name is kept, so files with the same name from different folders land on the
     * same playground path and the later copy overwrites the earlier one.
     */
    private ObjectNode copyToPlayground(JsonNode args) throws IOException {
        String relPath = args.path("rel_path").asText("");
        if (relPath.isEmpty()) return JSON.createObjectNode().put("error", "rel_path required.");

        File source = resolveSafePath(relPath);
        if (source == null || !source.isFile()) {
            return JSON.createObjectNode().put("error", "File not found: " + relPath);
        }

        File pgDir = getPlaygroundDir();
        File dest = new File(pgDir, source.getName());
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        
        return JSON.createObjectNode().put("success", true).put("new_path", "ai_playground/" + dest.getName());
    }

    private ObjectNode browseDirectory(JsonNode args) {
        // Without rel_path the working directory itself is listed.
        String relPath = args.path("rel_path").asText(".");
        File dir = resolveSafePath(relPath);
        if (dir == null || !dir.isDirectory()) {
            return JSON.createObjectNode().put("error", "Not a valid directory: " + relPath);
        }

        ArrayNode arr = JSON.createArrayNode();
        // Entries come in the order listFiles returns them; a null result from an unreadable
        // directory yields an empty list rather than an error.
        File[] items = dir.listFiles();
        if (items != null) {
            Arrays.stream(items).forEach(f -> arr.add(JSON.createObjectNode()
                    .put("name", f.getName())
                    .put("is_dir", f.isDirectory())
                    .put("size", f.length())));
        }

        return JSON.createObjectNode().put("path", relPath).set("entries", arr);
    }

    /**
     * Matches are case-sensitive plain substrings, never regex. context_lines may arrive as text,
     * for example "2", which asInt parses; missing or unparsable text gives 0, meaning no context.
     */
    private ObjectNode searchInFile(JsonNode args) throws IOException {
        String relPath = args.path("rel_path").asText("");
        String query = args.path("query").asText("");
        int contextLines = args.path("context_lines").asInt(0);
        
        if (relPath.isEmpty() || query.isEmpty()) return JSON.createObjectNode().put("error", "rel_path and query required.");

        File target = resolveSafePath(relPath);
        if (target == null || !target.isFile()) return JSON.createObjectNode().put("error", "File not found: " + relPath);

        ArrayNode matches = JSON.createArrayNode();
        int matchCount = 0;
        
        InputStream is = MStudioStreams.openMaybeCompressed(target);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            int lineNum = 1;
            // Deque to hold previous lines for "pre-context"
            LinkedList<String> preContext = new LinkedList<>();
            int postContextRemaining = 0;

            while ((line = br.readLine()) != null) {
                if (line.contains(query)) {
                    matchCount++;
                    // A match inside another match's trailing context restarts the trailing count,
                    // so context lines never repeat.
                    postContextRemaining = contextLines;
                    
                    // Flush pre-context
                    for (int i = 0; i < preContext.size(); i++) {
                        matches.add(JSON.createObjectNode()
                            .put("line", lineNum - preContext.size() + i)
                            .put("text", preContext.get(i))
                            .put("is_context", true));
                    }
                    preContext.clear();
                    
                    // The match test above uses the full line; only the returned text is cut to
                    // 500 characters.
                    String safeLine = line.length() > 500 ? line.substring(0, 500) + "...[truncated]" : line;
                    matches.add(JSON.createObjectNode().put("line", lineNum).put("text", safeLine));
                    
                    // Reading stops at the 50th match line, so matches_found never exceeds 50 and
                    // that match gets no trailing context.
                    if (matchCount >= 50) {
                        matches.add(JSON.createObjectNode().put("warning", "More than 50 matches found. Truncated."));
                        break;
                    }
                } else if (postContextRemaining > 0) {
                    String safeLine = line.length() > 500 ? line.substring(0, 500) + "...[truncated]" : line;
                    matches.add(JSON.createObjectNode().put("line", lineNum).put("text", safeLine).put("is_context", true));
                    postContextRemaining--;
                } else if (contextLines > 0) {
                    String safeLine = line.length() > 500 ? line.substring(0, 500) + "...[truncated]" : line;
                    preContext.add(safeLine);
                    if (preContext.size() > contextLines) {
                        preContext.removeFirst();
                    }
                }
                lineNum++;
            }
        }

        // matches_found counts matching lines, not occurrences within a line.
        return JSON.createObjectNode()
                .put("file", relPath)
                .put("query", query)
                .put("matches_found", matchCount)
                .set("results", matches);
    }

    /**
     * How much a replacement would change, counted before anything is written,
     * so the consenting user sees how many occurrences are about to be rewritten.
     */
    record ReplacementScope(int lines, int occurrences) {}

    private ObjectNode replaceInFile(JsonNode args) throws IOException {
        String relPath = args.path("rel_path").asText("");
        String targetText = args.path("target_text").asText("");
        String newText = args.path("new_text").asText("");
        boolean useRegex = args.path("use_regex").asBoolean(false);
        // Missing or unparsable line numbers become -1, which disables line-range mode.
        int startLine = args.path("start_line").asInt(-1);
        int endLine = args.path("end_line").asInt(-1);

        // Line-range mode needs both a start of 1 or more and an end at or after it. For example,
        // start 5 with end 3 falls back to target_text, which then must not be empty.
        boolean useLineRange = (startLine > 0 && endLine >= startLine);
        // <= 0 means unlimited.
        int maxOccurrences = args.path("max_occurrences").asInt(-1);

        // The size limit also applies to new_text in line-range mode.
        if (targetText.length() > 2000 || newText.length() > 2000) {
            return JSON.createObjectNode().put("error", "Payload too large. Strings must be under 2000 characters.");
        }

        if (relPath.isEmpty()) return JSON.createObjectNode().put("error", "rel_path required.");
        if (!useLineRange && targetText.isEmpty()) return JSON.createObjectNode().put("error", "Either 'target_text' OR ('start_line' and 'end_line') must be provided.");

        File target = resolveSafePath(relPath);
        // Called before the target is validated, so the sandbox directory is created even when the
        // call fails.
        File pgDir = getPlaygroundDir();
        
        if (target == null || !target.isFile()) {
            return JSON.createObjectNode().put("error", "File not found: " + relPath);
        }
        
        // Both sides are compared after symlink resolution, so a playground entry that links
        // elsewhere is rejected here.
        if (!isInside(pgDir, target)) {
            return JSON.createObjectNode().put("error", "replace_in_file can ONLY modify files inside ai_playground/.");
        }

        Pattern pattern;
        try {
            // use_regex is ignored in line-range mode, and a bad pattern is reported without
            // touching the file.
            pattern = useRegex && !useLineRange ? Pattern.compile(targetText) : null;
        } catch (PatternSyntaxException e) {
            return JSON.createObjectNode().put("error", "Invalid regex '" + targetText + "': " + e.getDescription());
        }

        // Count before writing anything: the occurrence figure is what the agent has to see, and the
        // cap must be able to refuse the call while the file is still untouched.
        ReplacementScope scope = countMatches(target, targetText, pattern, startLine, endLine, useLineRange);
        // In line-range mode zero occurrences means the range begins after the last line of the
        // file.
        if (scope.occurrences() == 0) {
            return JSON.createObjectNode()
                    .put("error", nothingMatchedMessage(useLineRange, useRegex, targetText))
                    .put("occurrences_found", 0);
        }
        // For example, with max_occurrences 1 and "car" appearing twice on each of three lines, 6
        // is greater than 1 and the call is refused before consent.
        if (maxOccurrences > 0 && scope.occurrences() > maxOccurrences) {
            return JSON.createObjectNode()
                    .put("error", "Refused: this would change " + scope.occurrences() + " occurrence(s) on "
                            + scope.lines() + " line(s), but max_occurrences was " + maxOccurrences
                            + ". Make target_text more specific, or raise max_occurrences if this is intended.")
                    .put("occurrences_found", scope.occurrences())
                    .put("lines_matched", scope.lines());
        }

        String actionDesc = describeScope(scope, useLineRange) + "\n\n"
                + (useLineRange
                        ? "Replace lines " + startLine + " to " + endLine + " in " + target.getName() + " with:\n" + newText
                        : "Replace text in " + target.getName() + "?\nRegex: " + useRegex + "\nOld/Pattern: " + targetText + "\nNew: " + newText);
        
        // Consent comes after counting and before any write, so a denial leaves no backup and no
        // temp file.
        if (!consentValidator.apply("replace_in_file", actionDesc)) {
            return JSON.createObjectNode().put("error", "User denied modification.");
        }

        // Create a backup next to the file
        Path backup = target.toPath().resolveSibling(target.getName() + BACKUP_SUFFIX);
        // Any earlier backup is overwritten, so only the state before the latest edit is kept.
        Files.copy(target.toPath(), backup, StandardCopyOption.REPLACE_EXISTING);

        // Rewrite into a temp file with the same compression as the original
        String compressionSuffix = de.quavario.simInfra.io.MStudioStreams.compressionSuffixOf(target.getName());
        // The temp name ends in the original's compression suffix, so createMaybeCompressed writes
        // it in the same format.
        Path tempPath = target.toPath().resolveSibling(target.getName() + ".tmp" + compressionSuffix);

        int replacedOccurrences = 0;
        int replacedLines = 0;

        try (InputStream is = MStudioStreams.openMaybeCompressed(target);
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
             OutputStream os = MStudioStreams.createMaybeCompressed(tempPath.toFile());
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {

            String line;
            int currentLineNum = 1;
            while ((line = br.readLine()) != null) {
                // new_text goes in once, just before startLine, and may itself contain several
                // lines; an empty new_text simply deletes the range. newLine writes the platform
                // separator, so original line endings are not preserved and the last line always
                // ends with one.
                if (useLineRange) {
                    if (currentLineNum == startLine && !newText.isEmpty()) {
                        bw.write(newText);
                        bw.newLine();
                    }
                    if (currentLineNum >= startLine && currentLineNum <= endLine) {
                        replacedLines++;
                        replacedOccurrences++;
                        // skipped writing
                    } else {
                        bw.write(line);
                        bw.newLine();
                    }
                } else {
                    // The same counting routine as countMatches is used, so the totals agree with
                    // the consented scope unless the file changed in between.
                    int hits = countInLine(line, targetText, pattern);
                    if (hits > 0) {
                        // With a regex, "$" and "\" in new_text are read as group references by
                        // replaceAll; the literal branch inserts them as they are.
                        line = pattern != null
                                ? pattern.matcher(line).replaceAll(newText)
                                : line.replace(targetText, newText);
                        replacedOccurrences += hits;
                        replacedLines++;
                    }
                    bw.write(line);
                    bw.newLine();
                }
                currentLineNum++;
            }
        } catch (IOException | RuntimeException e) {
            // Drop the half-written temp file instead of leaving a stray `.tmp` sibling behind.
            Files.deleteIfExists(tempPath);
            // The exception travels to executeTool and becomes an error; the original file and its
            // new backup stay as they were.
            throw e;
        }

        // Reached only when the rewrite pass finds nothing although counting did, meaning the file
        // changed between the two reads.
        if (replacedOccurrences == 0) {
            // Fail explicitly instead of reporting a no-op as success.
            Files.deleteIfExists(tempPath);
            return JSON.createObjectNode()
                    .put("error", nothingMatchedMessage(useLineRange, useRegex, targetText))
                    .put("occurrences_found", 0);
        }
        // The rewritten file takes the original's place only after it has been fully written and
        // closed.
        Files.move(tempPath, target.toPath(), StandardCopyOption.REPLACE_EXISTING);

        return JSON.createObjectNode()
                .put("success", true)
                .put("file", relPath)
                .put("occurrences_replaced", replacedOccurrences)
                .put("lines_changed", replacedLines)
                .put("backup_created", backup.getFileName().toString());
    }

    /** Nothing matched: a line range outside the file, or a target_text that is not there. */
    private static String nothingMatchedMessage(boolean useLineRange, boolean useRegex, String targetText) {
        if (useLineRange) {
            return "Line range out of bounds.";
        }
        return useRegex ? "Regex pattern '" + targetText + "' did not match any lines in the file."
                        : "Exact target_text not found.";
    }

    /** The user-facing description of what a replacement is about to do. */
    static String describeScope(ReplacementScope scope, boolean useLineRange) {
        // For example, 3 occurrences on 2 lines give the warning-prefixed sentence, while 1
        // occurrence gives the plain one.
        if (useLineRange) {
            return "This will remove " + scope.lines() + " line(s) and insert the new text once.";
        }
        String sentence = "This will change " + scope.occurrences() + " occurrence(s) on "
                + scope.lines() + " line(s).";
        return scope.occurrences() > 1
                ? "\u26A0 " + sentence + " The replacement is applied EVERYWHERE the text occurs,"
                        + " not only the first time."
                : sentence;
    }

    /** How the file would change, without changing a byte of it. */
    private static ReplacementScope countMatches(File target, String targetText, Pattern pattern,
            int startLine, int endLine, boolean useLineRange) throws IOException {
        // Reads the file through the same decompression as the rewrite. In line-range mode each
        // existing line inside the range counts once, so a range of 10 to 20 on a 15-line file
        // gives 6.
        int lines = 0;
        int occurrences = 0;
        InputStream is = MStudioStreams.openMaybeCompressed(target);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            int lineNum = 1;
            while ((line = br.readLine()) != null) {
                int hits = useLineRange
                        ? (lineNum >= startLine && lineNum <= endLine ? 1 : 0)
                        : countInLine(line, targetText, pattern);
                if (hits > 0) {
                    lines++;
                    occurrences += hits;
                }
                lineNum++;
            }
        }
        return new ReplacementScope(lines, occurrences);
    }

    /**
     * The literal search skips past each hit, giving non-overlapping counts that match
     * String.replace; "aa" in "aaa" counts 1. Regex counting uses find, so a pattern that can
     * match empty, such as "x*" on "ab", counts 3, just as replaceAll would replace 3 times.
     */
    private static int countInLine(String line, String targetText, Pattern pattern) {
        int hits = 0;
        if (pattern != null) {
            Matcher m = pattern.matcher(line);
            while (m.find()) {
                hits++;
            }
        } else if (!targetText.isEmpty()) {
            for (int from = 0, at; (at = line.indexOf(targetText, from)) >= 0; from = at + targetText.length()) {
                hits++;
            }
        }
        return hits;
    }

    /**
     * The file only has to lie under the working directory, not inside the playground, and
     * file_type is not validated here.
     */
    private ObjectNode loadIntoApp(JsonNode args) {
        String type = args.path("file_type").asText("");
        String relPath = args.path("rel_path").asText("");
        if (type.isEmpty() || relPath.isEmpty()) return JSON.createObjectNode().put("error", "file_type and rel_path required.");
        File target = resolveSafePath(relPath);
        if (target == null || !target.isFile()) return JSON.createObjectNode().put("error", "File not found: " + relPath);

        if (!consentValidator.apply("load_from_playground", "Load " + type + " from " + target.getName() + " into application memory?")) {
            return JSON.createObjectNode().put("error", "User denied loading.");
        }

        // Blocks until the loader answers; with AgentScenarioLoader that wait is bounded by its
        // timeout, and a timeout message arrives here as an error.
        String errorMsg = loader.loadFromPlayground(type, target);
        if (errorMsg != null) {
            return JSON.createObjectNode()
                    .put("error", "Failed to parse/load the file. Please fix the XML and try again.")
                    .put("details", errorMsg);
        }
        return JSON.createObjectNode().put("success", true).put("file_type", type).put("file", relPath);
    }
}
