/*
 * Keeps turn restrictions as ordered sequences of link ids, grouped by transport mode in sets, so
 * a repeated sequence is stored only once per mode. Sequences enter through registerRestriction,
 * either directly or through fromJson, which parses the JSON-like text that toString writes.
 * toString sorts modes and sequences, so registries that are equal also print the same text, and
 * that text parses back into an equal registry. fromJson returns an empty registry only for an
 * empty object; other input that yields no sequence throws.
 */
package de.quavario.simInfra.network;

import de.quavario.simInfra.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class TurnRestrictionsRegistry implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Mode to set of immutable link-id lists; a key is created only by a successful
     * registerRestriction, so every stored set holds at least one sequence until clearRestrictions
     * removes the key.
     */
    private final Map<String, Set<List<Id<Link>>>> restrictionsByMode = new HashMap<>();
    
    /**
     * Returns false and creates no entry for a null mode, a null path or an empty path; otherwise
     * returns true only if the sequence is new, e.g. registering [a,b] twice returns true then
     * false, while [b,a] counts as a separate sequence.
     */
    public boolean registerRestriction(String mode, List<Id<Link>> path) {
        if (mode == null || path == null || path.size() == 0) {
            return false;
        }
        
        // List.copyOf stores an immutable copy, so later edits to the caller's list cannot change
        // a set element or its hash; it throws NullPointerException if the path contains a null
        // id.
        List<Id<Link>> safePath = List.copyOf(path);
        
        Set<List<Id<Link>>> modeRestrictions = restrictionsByMode.computeIfAbsent(mode, k -> new HashSet<>());
        return modeRestrictions.add(safePath);
    }
    
    /**
     * An unknown mode gives an immutable empty set; a known mode gives a read-only view of the
     * stored set.
     */
    public Set<List<Id<Link>>> getRestrictionsForMode(String mode) {
        Set<List<Id<Link>>> result = restrictionsByMode.get(mode);
        if (result == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(result);
    }
    
    public void clearRestrictions(String mode) {
        restrictionsByMode.remove(mode);
    }

    public boolean hasNoRestrictions() {
        return restrictionsByMode.isEmpty();
    }

    public Map<String, Set<List<Id<Link>>>> getReadonlyMap() {
        return Collections.unmodifiableMap(restrictionsByMode);
    }
    
    @Override
    public String toString() {
        StringBuilder json = new StringBuilder();
        json.append("{");
        
        // Sorting removes the dependence on HashMap and HashSet iteration order, e.g. modes car
        // and bike are always written as bike first.
        List<String> sortedModes = new ArrayList<>(restrictionsByMode.keySet());
        Collections.sort(sortedModes);
        
        for (int m = 0; m < sortedModes.size(); m++) {
            String mode = sortedModes.get(m);
            if (m > 0) json.append(",");
            json.append("\"").append(mode).append("\":[");
            
            List<List<Id<Link>>> sortedSequences = new ArrayList<>(restrictionsByMode.get(mode));
            // Sequences are ordered by their List.toString text, e.g. "[a, b]" before "[a, c]".
            sortedSequences.sort((l1, l2) -> l1.toString().compareTo(l2.toString()));
            
            for (int i = 0; i < sortedSequences.size(); i++) {
                if (i > 0) json.append(",");
                json.append("[");
                List<Id<Link>> seq = sortedSequences.get(i);
                for (int j = 0; j < seq.size(); j++) {
                    if (j > 0) json.append(",");
                    // Each id is written as its toString inside quotes, giving output like
                    // {"car":[["l1","l2"]]}.
                    json.append("\"").append(seq.get(j)).append("\"");
                }
                json.append("]");
            }
            json.append("]");
        }
        json.append("}");
        return json.toString();
    }
    
    /**
     * Reads each quoted mode name, takes the bracketed array that follows it, finds its closing
     * bracket by depth counting and passes the inner text to parseLinkSequences; e.g.
     * {"car":[["l1","l2"]]} yields mode car with the sequence [l1,l2].
     */
    public static TurnRestrictionsRegistry fromJson(String json) {
        if (json == null) {
            throw new IllegalArgumentException("Value is null.");
        }
        
        String content = json.trim();
        if (!content.startsWith("{") || !content.endsWith("}")) {
            throw new IllegalArgumentException("Expected JSON like {\"car\":[[\"link1\",\"link2\"]]} but got: " + content);
        }
        
        TurnRestrictionsRegistry registry = new TurnRestrictionsRegistry();
        
        content = content.substring(1, content.length() - 1);
        // "{}" or "{ }" returns an empty registry, unlike non-blank content without sequences,
        // which is rejected below.
        if (content.isBlank()) {
            return registry;
        }

        int index = 0;
        while (index < content.length()) {
            int keyStart = content.indexOf("\"", index);
            // With no further quote the loop ends, so trailing whitespace or commas after the last
            // array are ignored.
            if (keyStart == -1) break;
            int keyEnd = content.indexOf("\"", keyStart + 1);
            if (keyEnd == -1) {
                throw new IllegalArgumentException("Unterminated mode name in: " + json);
            }
            String mode = content.substring(keyStart + 1, keyEnd);

            // The search starts at the closing quote, so the colon and any other text before '['
            // is skipped without checking.
            int arrayStart = content.indexOf("[", keyEnd);
            if (arrayStart == -1) {
                throw new IllegalArgumentException("Missing '[' after mode '" + mode + "'.");
            }

            int arrayEnd = findMatchingBracket(content, arrayStart);
            if (arrayEnd == -1) {
                throw new IllegalArgumentException("Unbalanced brackets for mode '" + mode + "'.");
            }

            String arrayContent = content.substring(arrayStart + 1, arrayEnd);
            parseLinkSequences(registry, mode, arrayContent);

            // Resuming after the array means the next quote found starts the next mode name.
            index = arrayEnd + 1;
        }

        if (registry.hasNoRestrictions()) {
            throw new IllegalArgumentException("No valid restriction sequences found in: " + json);
        }

        return registry;
    }

    /**
     * start must point at '['; depth rises on '[' and falls on ']', and the index where it returns
     * to zero is the match, e.g. "[[a],[b]]" from 0 gives 8; -1 if it never returns to zero.
     */
    private static int findMatchingBracket(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /**
     * Each top-level [...] inside the mode's array is one sequence; its ids are split on commas,
     * trimmed and stripped of quotes, and empty pieces are dropped, so ["a", "", "b"] becomes
     * [a,b] and [] adds nothing.
     */
    private static void parseLinkSequences(TurnRestrictionsRegistry registry, String mode, String arrayContent) {
        int index = 0;
        while (index < arrayContent.length()) {
            int start = arrayContent.indexOf("[", index);
            if (start == -1) break;

            int end = findMatchingBracket(arrayContent, start);
            if (end == -1) {
                throw new IllegalArgumentException("Unbalanced brackets in sequences for mode '" + mode + "'.");
            }

            String seqContent = arrayContent.substring(start + 1, end);
            List<Id<Link>> linkSequence = new ArrayList<>();

            String[] linkIds = seqContent.split(",");
            for (String linkIdRaw : linkIds) {
                String cleanId = linkIdRaw.trim().replace("\"", "");
                if (!cleanId.isEmpty()) {
                    linkSequence.add(Id.createIdForLink(cleanId));
                }
            }

            if (!linkSequence.isEmpty()) {
                // Duplicate sequences within the text collapse here because registerRestriction
                // keeps them in a set.
                registry.registerRestriction(mode, linkSequence);
            }

            index = end + 1;
        }
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on the mode map, matching the sorted toString output of
        // equal registries.
        return Objects.hash(this.restrictionsByMode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        TurnRestrictionsRegistry other = (TurnRestrictionsRegistry) obj;
        return Objects.equals(this.restrictionsByMode, other.restrictionsByMode);
    }
}
