package de.quavario.simInfra;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Verifies that the serialization filter does not make the persistence layer itself
 * reject the framework's classes.
 *
 * <p>{@link MStudioSerialization#newObjectInputStream} must read back an object graph
 * serialized with the same defaults - covering our own classes and the JDK collections -
 * while rejecting classes outside the allow-list. The tail of the pattern is checked as well.
 */
public class MStudioSerializationTest {

    /** A stand-in for a framework object: nested collections plus a JDK type. */
    private static class OurPayload implements Serializable {
        private static final long serialVersionUID = 1L;
        final Map<String, List<Double>> values = new LinkedHashMap<>();
        final MStudioCoord coord = new MStudioCoord(1.0, 2.0);
        final Color color = Color.RED;
    }

    @Test
    public void ourOwnObjectGraphsStillLoad() throws Exception {
        OurPayload payload = new OurPayload();
        // A mutable list is used so the test checks how ArrayList is read back.
        payload.values.put("a", new ArrayList<>(List.of(1.0, 2.0)));

        Object back = readBack(serialize(payload));

        OurPayload restored = Assertions.assertInstanceOf(OurPayload.class, back);
        Assertions.assertEquals(List.of(1.0, 2.0), restored.values.get("a"));
        Assertions.assertEquals(1.0, restored.coord.getX());
        Assertions.assertEquals(Color.RED, restored.color);
    }

    @Test
    public void plainJdkCollectionsStillLoad() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("k", "v");

        Object back = readBack(serialize(map));
        Assertions.assertNotNull(back);
        Assertions.assertEquals("v", Assertions.assertInstanceOf(Map.class, back).get("k"));
    }

    @Test
    public void classesOutsideTheAllowListAreRejected() throws Exception {
        // A library class that is not on the allow-list.
        HashedMap<String, String> hostile = new HashedMap<>();
        hostile.put("a", "b");

        byte[] bytes = serialize(hostile);

        // The filtered stream must reject a class that is not on the allow-list.
        Assertions.assertThrows(InvalidClassException.class, () -> readBack(bytes),
                "a class outside the allow-list was instantiated");

        // The same bytes load once the filter is out of the way - it is what does the rejecting.
        try (ObjectInputStream unfiltered = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            Assertions.assertNotNull(unfiltered.readObject());
        }
    }

    /** Guards the tail of the pattern, which decides what falls through the allow-list. */
    @Test
    public void allowListEndsWithACatchAllRejection() {
        // Checks the text after the last ';'; a pattern without ';' is compared as a whole.
        Assertions.assertEquals("!*", MStudioSerialization.getAllowedClassPatterns()
                        .substring(MStudioSerialization.getAllowedClassPatterns().lastIndexOf(';') + 1),
                "the allow-list must end in a catch-all rejection, otherwise unlisted classes pass");
    }

    private static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(o);
        }
        return bos.toByteArray();
    }

    private static Object readBack(byte[] bytes) throws IOException, ClassNotFoundException {
        // Every read in these tests goes through the factory, so the tests check the filter it
        // installs.
        try (ObjectInputStream ois = MStudioSerialization
                .newObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        }
    }
}
