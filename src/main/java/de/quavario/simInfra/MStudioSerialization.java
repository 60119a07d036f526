package de.quavario.simInfra;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Reading of Java-serialized project data (bundles, layer states, settings) through a class
 * allow-list, so a file cannot make the program instantiate arbitrary classes.
 */
public final class MStudioSerialization {

    /**
     * The packages whose classes may be read; the trailing "!*" rejects every other class.
     * Arrays are checked by their element type, primitive arrays pass.
     */
    private static final String ALLOWED_CLASS_PATTERNS =
            "de.quavario.**;java.**;javax.**;" +
            "org.locationtech.jts.**;org.geotools.**;org.matsim.**;" +
            "com.google.common.**;!*";

    private MStudioSerialization() {
    }

    /**
     * @return the {@link ObjectInputFilter} pattern used by {@link #newObjectInputStream}.
     */
    public static String getAllowedClassPatterns() {
        return ALLOWED_CLASS_PATTERNS;
    }

    /**
     * @return an {@link ObjectInputStream} on <code>in</code> that rejects classes outside the
     *         allow-list with an {@link java.io.InvalidClassException}.
     *
     * @throws IOException if the stream header cannot be read.
     */
    public static ObjectInputStream newObjectInputStream(InputStream in) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(in);
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(ALLOWED_CLASS_PATTERNS));
        return ois;
    }
}
