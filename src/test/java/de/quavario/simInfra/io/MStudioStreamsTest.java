/*
 * Writes a short XML text to a path ending in .xml.zst with newXmlWriter and reads it back with
 * openMaybeCompressed, so whatever the writer does for that name, the reader must undo.
 */
package de.quavario.simInfra.io;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * XML outputs written by {@link MStudioStreams#newXmlWriter} and read back by
 * {@link MStudioStreams#openMaybeCompressed}.
 */
class MStudioStreamsTest {

    @TempDir
    Path dir;

    @Test
    void aZstdNamedOutputReadsBack() throws Exception {
        String file = dir.resolve("network.xml.zst").toString();
        try (var w = MStudioStreams.newXmlWriter(file)) {
            w.write("<network/>");
        }
        try (InputStream in = MStudioStreams.openMaybeCompressed(file)) {
            // Exact equality means the writer adds nothing, not even an XML declaration.
            assertEquals("<network/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
