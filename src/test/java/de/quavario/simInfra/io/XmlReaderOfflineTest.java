/*
 * Checks that the network reader does not load external DTDs or external entities while parsing.
 * One test points the DOCTYPE at a local marker DTD whose only visible effect is a modes default.
 * Another points it at a loopback port that accepts connections and never replies. A third
 * declares an entity that references a local file. Each document is complete without any DTD, so
 * the reader is expected to build the network regardless.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a file must never reach out to external resources. The marker DTD
 * below only binds if the declaration is actually resolved.
 */
public class XmlReaderOfflineTest {

    /**
     * Declares the same element structure the test file uses, with modes defaulting to
     * dtd-was-resolved. Since the link omits modes, that value can reach the model only if this
     * file was loaded and its defaults applied.
     */
    private static final String MARKER_DTD = """
        <!ELEMENT network (nodes,links)>
        <!ATTLIST network name CDATA #IMPLIED>
        <!ELEMENT nodes (node*)>
        <!ELEMENT node EMPTY>
        <!ATTLIST node id CDATA #REQUIRED x CDATA #REQUIRED y CDATA #REQUIRED>
        <!ELEMENT links (link*)>
        <!ATTLIST links capperiod CDATA #IMPLIED>
        <!ELEMENT link EMPTY>
        <!ATTLIST link id CDATA #REQUIRED
                       from CDATA #REQUIRED
                       to CDATA #REQUIRED
                       length CDATA #REQUIRED
                       freespeed CDATA #REQUIRED
                       capacity CDATA #REQUIRED
                       permlanes CDATA #REQUIRED
                       modes CDATA "dtd-was-resolved">
        """;

    @Test
    public void externalDtdIsNotResolved(@TempDir Path dir) throws Exception {
        Path dtd = dir.resolve("network_v2.dtd");
        Files.writeString(dtd, MARKER_DTD, StandardCharsets.UTF_8);
        // toUri gives a file URI to the marker DTD, and that URI is written verbatim as the
        // DOCTYPE system identifier.
        Path networkFile = writeNetwork(dir, "local-dtd.xml", dtd.toUri().toString());

        Network network = new Network();
        new NetworkReader(network).readFile(networkFile.toString(), msg -> {});

        Link link = network.getLinks().get(Id.createIdForLink("a"));
        // Checked before the modes assertion dereferences link, so a missing link fails with this
        // message rather than a NullPointerException.
        assertEquals(1, network.getLinks().size(), "the network itself must still parse");
        assertTrue(link.getAllowedModes().isEmpty(),
            "modes came from the external DTD, so the DTD was resolved: " + link.getAllowedModes());
    }

    @Test
    public void unreachableDtdHostDoesNotStallTheRead(@TempDir Path dir) throws Exception {
        // a local listener that takes connections (its backlog completes the handshake) but never
        // answers, so a fetch blocks; if the DTD were resolved, the read would stall until the
        // timeout
        try (ServerSocket blackhole = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 lets the system pick a free port. The socket never accepts, so a fetch from
            // this URL would wait for a response that does not come.
            Path networkFile = writeNetwork(dir, "blackhole.xml",
                "http://127.0.0.1:" + blackhole.getLocalPort() + "/files/dtd/network_v2.dtd");

            Network network = new Network();
            // assertTimeoutPreemptively runs the read in another thread and abandons it after 15
            // seconds, so a blocked fetch fails the test instead of hanging the build.
            assertTimeoutPreemptively(Duration.ofSeconds(15),
                () -> new NetworkReader(network).readFile(networkFile.toString(), msg -> {}),
                "reading stalled, which means the DOCTYPE was resolved over the network");
            assertEquals(1, network.getLinks().size());
        }
    }

    @Test
    public void externalEntitiesAreNotResolved(@TempDir Path dir) throws Exception {
        // a file must not be able to pull an arbitrary local file into the model
        // just by referencing it
        Path secret = dir.resolve("secret.txt");
        // The marker text lets the later assertion detect whether the file's content ended up in
        // the model.
        Files.writeString(secret, "TOP-SECRET", StandardCharsets.UTF_8);

        Path networkFile = dir.resolve("entity.xml");
        // The internal subset declares entity leak pointing at the secret file's URI, and the
        // link's type attribute references it.
        Files.writeString(networkFile, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE network SYSTEM "http://www.matsim.org/files/dtd/network_v2.dtd" [
              <!ENTITY leak SYSTEM "%s">
            ]>
            <network name="x">
              <nodes>
                <node id="1" x="0" y="0"/>
                <node id="2" x="100" y="0"/>
              </nodes>
              <links capperiod="01:00:00">
                <link id="a" from="1" to="2" length="100" freespeed="10" capacity="1000"
                      permlanes="1" type="&leak;"/>
              </links>
            </network>
            """.formatted(secret.toUri()), StandardCharsets.UTF_8);

        Network network = new Network();
        // Either outcome is accepted: the reader may reject the file with an exception and leave
        // no link, or it may parse the file without expanding the entity.
        try {
            new NetworkReader(network).readFile(networkFile.toString(), msg -> {});
        } catch (Exception ignored) {
            // the reader may refuse the file outright
        }
        Link link = network.getLinks().get(Id.createIdForLink("a"));
        if (link != null) {
            // A null type or a type without the marker text both pass. Only a type containing the
            // secret text fails.
            assertTrue(link.getType() == null || !link.getType().contains("TOP-SECRET"),
                "external entity was resolved and leaked file content into the model");
        }
    }

    /**
     * Writes the one-link network with the given system identifier in its DOCTYPE and returns the
     * file path.
     */
    private static Path writeNetwork(Path dir, String name, String dtdSystemId) throws IOException {
        Path file = dir.resolve(name);
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE network SYSTEM "%s">
            <network name="test">
              <nodes>
                <node id="1" x="0" y="0"/>
                <node id="2" x="100" y="0"/>
              </nodes>
              <links capperiod="01:00:00">
                <link id="a" from="1" to="2" length="100" freespeed="10" capacity="1000" permlanes="1"/>
              </links>
            </network>
            """.formatted(dtdSystemId), StandardCharsets.UTF_8);
        return file;
    }
}
