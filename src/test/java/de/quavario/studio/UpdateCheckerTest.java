/*
 * Checks how UpdateChecker orders version strings and how it turns an HTTP answer into a version.
 * compareVersions is given the running version first and the offered one second. Two of the tests
 * start a local HttpServer on a free port and point the checker at it, either through a URL or
 * through the system property.
 */
package de.quavario.studio;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Help > Check for Updates: which answer of the version file counts as a version, and which
 * version counts as newer.
 */
public class UpdateCheckerTest {

    @Test
    public void versionsCompareByNumberAndAReleaseBeatsItsPreRelease() {
        // The result is 1 when the second argument is newer and -1 when the first is; 4 is below
        // 10 as a number, although "4" sorts after "1" as text.
        assertEquals(1, UpdateChecker.compareVersions("0.4.0", "0.10.0"), "numbers, not text");
        assertEquals(0, UpdateChecker.compareVersions("0.4.0", "0.4"), "missing parts count as 0");
        assertEquals(-1, UpdateChecker.compareVersions("1.0.1", "1.0.0"));
        // A "-R001" suffix ranks below the same version without a suffix, so 0.4.0 counts as newer
        // than 0.4.0-R001.
        assertEquals(1, UpdateChecker.compareVersions("0.4.0-R001", "0.4.0"), "the release follows its pre-release");
        assertEquals(-1, UpdateChecker.compareVersions("0.4.0", "0.4.0-R001"));
        // When either side has no numeric parts, the result is 0, so nothing is offered as an
        // update.
        assertEquals(0, UpdateChecker.compareVersions("IDE", "9.9"), "a build from the IDE is never told to update");
        assertEquals(0, UpdateChecker.compareVersions("0.4.0", "<html>"), "an unreadable answer is no newer version");
    }

    @Test
    public void theVersionFileIsReadFromItsFirstLine() throws Exception {
        // A one-element array lets the handler lambda, which can only capture an effectively final
        // variable, read the answer that the test replaces before each request.
        String[] answer = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.txt", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, while 0 would mean chunked encoding, so
            // the empty answer is sent as -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
            // Blanks around the number and any further lines are dropped, leaving only the trimmed
            // first line.
            answer[0] = " 0.5.0 \nrelease notes\n";
            assertEquals("0.5.0", UpdateChecker.readVersionFrom(url));
            answer[0] = "<!DOCTYPE html><html>moved</html>";
            assertNull(UpdateChecker.readVersionFrom(url), "a web page is no version");
            answer[0] = "";
            assertNull(UpdateChecker.readVersionFrom(url), "an empty file is no version");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theUpdateUrlPropertyNamesTheVersionFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v.txt", exchange -> {
            byte[] body = "7.1.0\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // getLatestVersion reads the URL from this property; clearing it in the finally block
            // keeps the local address out of later tests.
            System.setProperty(UpdateChecker.VERSION_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v.txt");
            assertEquals("7.1.0", UpdateChecker.getLatestVersion());
        } finally {
            System.clearProperty(UpdateChecker.VERSION_URL_PROPERTY);
            server.stop(0);
        }
    }
}
