package de.quavario.studio.style;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class StyleSnapshot {

    public interface LookCodec {
        String write(Object target, ObjectMapper mapper) throws Exception;

        void read(Object target, String json, ObjectMapper mapper) throws Exception;
    }

    /**
     * Default codec: the JavaBean JSON form of the object, with the "version" property removed so
     * that it never counts as a change.
     */
    public static final LookCodec BEAN = new LookCodec() {
        @Override
        public String write(Object target, ObjectMapper mapper) throws Exception {
            JsonNode tree = mapper.valueToTree(target);
            if (tree instanceof ObjectNode o) {
                o.remove("version");
            }
            return mapper.writeValueAsString(tree);
        }

        @Override
        public void read(Object target, String json, ObjectMapper mapper) throws Exception {
            // Updates the existing instance in place, so references to it stay valid.
            mapper.readerForUpdating(target).readValue(json);
            invalidateCacheOf(target);
        }
    };

    private final Map<Object, String> jsonByStyler;
    private final Map<Object, LookCodec> codecs;

    private StyleSnapshot(Map<Object, String> jsonByStyler, Map<Object, LookCodec> codecs) {
        this.jsonByStyler = jsonByStyler;
        this.codecs = codecs;
    }

    // Covers every StylerXx reachable from the settings.
    public static StyleSnapshot capture(StylerSettings settings, ObjectMapper mapper) {
        return capture(settings, Map.of(), mapper);
    }

    // Extra look-like objects and their codec. Keys are looked up by identity afterwards.
    public static StyleSnapshot capture(StylerSettings settings, Map<Object, LookCodec> extraLooks,
                                        ObjectMapper mapper) {
        Set<Object> stylers = Collections.newSetFromMap(new IdentityHashMap<>());
        collectStylers(settings, stylers, Collections.newSetFromMap(new IdentityHashMap<>()));
        Map<Object, LookCodec> codecs = new IdentityHashMap<>();
        for (Object styler : stylers) {
            codecs.put(styler, BEAN);
        }
        extraLooks.forEach((look, codec) -> {
            if (look != null) {
                codecs.put(look, codec);
            }
        });
        return capture(codecs, mapper);
    }

    // Re-reads each tracked object's state.
    public StyleSnapshot recapture(ObjectMapper mapper) {
        return capture(codecs, mapper);
    }

    /**
     * Only objects whose write succeeded are kept, in both maps, so restore() always finds a codec
     * for each stored state.
     */
    private static StyleSnapshot capture(Map<Object, LookCodec> codecs, ObjectMapper mapper) {
        Map<Object, String> json = new IdentityHashMap<>();
        Map<Object, LookCodec> held = new IdentityHashMap<>();
        for (Map.Entry<Object, LookCodec> e : codecs.entrySet()) {
            try {
                json.put(e.getKey(), e.getValue().write(e.getKey(), mapper));
                held.put(e.getKey(), e.getValue());
            } catch (Exception ignored) {
                // Not serialisable: invisible to every comparison, reached by no restore().
            }
        }
        return new StyleSnapshot(json, held);
    }

    // Only looks tracked by both snapshots are compared; a look missing from `other` counts as equal.
    public boolean sameLookAs(StyleSnapshot other) {
        for (Map.Entry<Object, String> e : jsonByStyler.entrySet()) {
            String theirs = other.jsonByStyler.get(e.getKey());
            if (theirs != null && !Objects.equals(e.getValue(), theirs)) {
                return false;
            }
        }
        return true;
    }

    // A snapshot holding only the looks whose state differs from the one in `other`.
    public StyleSnapshot onlyChangedAgainst(StyleSnapshot other) {
        Map<Object, String> changed = new IdentityHashMap<>();
        for (Map.Entry<Object, String> e : jsonByStyler.entrySet()) {
            String theirs = other.jsonByStyler.get(e.getKey());
            // Looks absent from `other` are left out, the same as in sameLookAs.
            if (theirs != null && !Objects.equals(e.getValue(), theirs)) {
                changed.put(e.getKey(), e.getValue());
            }
        }
        Map<Object, LookCodec> changedCodecs = new IdentityHashMap<>();
        for (Object look : changed.keySet()) {
            changedCodecs.put(look, codecs.get(look));
        }
        return new StyleSnapshot(changed, changedCodecs);
    }

    public boolean isEmpty() {
        return jsonByStyler.isEmpty();
    }

    Set<Object> stylers() {
        return jsonByStyler.keySet();
    }

    String jsonOf(Object styler) {
        return jsonByStyler.get(styler);
    }

    // Copies the state of each pasted styler into the live styler of the same field and puts the
    // live instance into the pasted object, so the field keeps referring to the live styler.
    // Only fields holding stylers of the same class in both objects are touched.
    public static void reuseLiveStylers(Object pasted, Object live, ObjectMapper mapper) throws Exception {
        // Nothing happens unless both objects are non-null and of exactly the same class.
        if (pasted == null || live == null || pasted.getClass() != live.getClass()) {
            return;
        }
        // Walks the superclasses too, because getDeclaredFields lists only the fields of one
        // class.
        for (Class<?> k = pasted.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                Object pastedStyler = f.get(pasted);
                Object liveStyler = f.get(live);
                if (pastedStyler == null || liveStyler == null || pastedStyler == liveStyler
                        || pastedStyler.getClass() != liveStyler.getClass()
                        || !isStyler(liveStyler.getClass())) {
                    continue;
                }
                // Round-trips through JSON, so the live instance keeps its identity and its cache
                // is invalidated by BEAN.read.
                BEAN.read(liveStyler, BEAN.write(pastedStyler, mapper), mapper);
                f.set(pasted, liveStyler);
            }
        }
    }

    // Writes every tracked state back into its object.
    public void restore(ObjectMapper mapper) throws Exception {
        for (Map.Entry<Object, String> e : jsonByStyler.entrySet()) {
            codecs.get(e.getKey()).read(e.getKey(), e.getValue(), mapper);
        }
    }

    // Writing into a styler's JavaBean properties does not drop values it cached earlier. A styler
    // that caches exposes invalidateCache() to throw them away; it is called right after each write.
    private static void invalidateCacheOf(Object styler) {
        try {
            Method m = styler.getClass().getMethod("invalidateCache");
            m.invoke(styler);
        } catch (NoSuchMethodException ignored) {
            // not every styler caches
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Could not reset the cache of " + styler.getClass().getSimpleName(), e);
        }
    }

    static void collectStylers(Object node, Set<Object> stylers, Set<Object> visited) {
        // The identity-based visited set stops cycles and shared references from being walked
        // twice.
        if (node == null || !visited.add(node)) {
            return;
        }
        // Collections are walked element by element even though they are not settings holders.
        if (node instanceof Iterable<?> it) {
            for (Object o : it) {
                collectStylers(o, stylers, visited);
            }
            return;
        }
        Class<?> c = node.getClass();
        if (isStyler(c)) {
            stylers.add(node);
            return;
        }
        // Only StylerSettings and its nested classes are searched; other objects are neither
        // walked nor collected.
        if (!isSettingsHolder(c)) {
            return;
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    collectStylers(f.get(node), stylers, visited);
                } catch (Exception ignored) {
                    // inaccessible field: skipped
                }
            }
        }
    }

    private static boolean isStyler(Class<?> c) {
        // Top-level Styler* classes of this package, except StylerSettings itself.
        return c.getPackageName().equals(StyleSnapshot.class.getPackageName())
                && c.getSimpleName().startsWith("Styler")
                && c != StylerSettings.class
                && c.getEnclosingClass() == null;
    }

    // StylerSettings and its nested classes are walked for stylers.
    private static boolean isSettingsHolder(Class<?> c) {
        return c == StylerSettings.class || c.getEnclosingClass() == StylerSettings.class;
    }
}
