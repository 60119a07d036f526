/*
 * Tests the toolbar place search against a local HttpServer that is created fresh for each test on
 * a free port. Its handler records each raw query and User-Agent header, then answers with the
 * status and body held in the atomic fields, which a test sets before it searches. The server's
 * URL goes into the system property that NominatimClient reads, and the property is cleared after
 * each test. runSearch types the text and posts Enter on the Swing event thread, then polls
 * isSearching until the background search has ended. onEdt runs any Swing call through
 * invokeAndWait and rethrows what that call threw.
 */
package de.quavario.studio.placesearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The place search as the toolbar field runs it: Enter asks the search service (here a local
 * HTTP server named by {@code -Dquavario.placesearch.url}) and hands the chosen place on.
 */
class PlaceSearchFieldTest {

    private HttpServer server;
    /**
     * These fields are atomic because the test thread sets them while the server's handler thread
     * reads them.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    private final AtomicReference<String> body = new AtomicReference<>("[]");
    /**
     * Copy-on-write lists, because the handler thread appends to them while the test thread reads
     * them.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<String> agents = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/search", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, so the client reads exactly
            // that body.
            exchange.sendResponseHeaders(status.get(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // This is set before each test builds its NominatimClient, so every request goes to this
        // server.
        System.setProperty(NominatimClient.ENDPOINT_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/search");
    }

    @AfterEach
    void stopServer() {
        // The property is cleared so that no later code keeps pointing at the stopped server.
        System.clearProperty(NominatimClient.ENDPOINT_PROPERTY);
        server.stop(0);
    }

    @Test
    void enterSearchesTheServiceAndJumpsToTheOnlyHit() throws Exception {
        // There is one hit with a bounding box. The expected east value is the fourth box entry,
        // and the latitude comes from "lat".
        body.set("[{\"lat\":\"52.5170365\",\"lon\":\"13.3888599\",\"display_name\":\"Berlin, Deutschland\","
                + "\"addresstype\":\"city\",\"boundingbox\":[\"52.3382448\",\"52.6755087\",\"13.0883450\",\"13.7611609\"]}]");
        List<Place> chosen = new CopyOnWriteArrayList<>();
        PlaceSearchField field = onEdt(() -> new PlaceSearchField(new NominatimClient(), chosen::add));

        runSearch(field, "Berlin Mitte");

        assertEquals(1, queries.size());
        // The space in "Berlin Mitte" is sent as "+".
        assertTrue(queries.get(0).contains("format=jsonv2") && queries.get(0).contains("q=Berlin+Mitte"), queries.get(0));
        assertEquals(NominatimClient.USER_AGENT, agents.get(0));
        // With a single hit the place is handed on at once, without offering a list.
        assertEquals(1, chosen.size());
        Place berlin = chosen.get(0);
        assertEquals("Berlin, Deutschland", berlin.name());
        assertEquals(52.5170365, berlin.lat(), 1e-9);
        assertEquals(13.7611609, berlin.east(), 1e-9);
        assertTrue(berlin.hasBox());
    }

    @Test
    void severalHitsAreOfferedAndEnterTakesTheMarkedOne() throws Exception {
        // The first hit has numeric coordinates and only name and type, the second has coordinates
        // as text and a display_name, and the third has an unreadable latitude. Only the first two
        // are offered. The bus_stop type becomes "(bus stop)" after two spaces.
        body.set("[{\"lat\":1,\"lon\":2,\"name\":\"Springfield\",\"type\":\"bus_stop\"},"
                + "{\"lat\":\"3\",\"lon\":\"4\",\"display_name\":\"Springfield, Oregon\"},"
                + "{\"lat\":\"x\",\"lon\":\"4\",\"display_name\":\"unreadable\"}]");
        List<Place> chosen = new CopyOnWriteArrayList<>();
        PlaceSearchField field = onEdt(() -> new PlaceSearchField(new NominatimClient(), chosen::add));

        runSearch(field, "Springfield");

        assertTrue(onEdt(field::isListShowing));
        assertEquals(List.of("Springfield  (bus stop)", "Springfield, Oregon"),
                onEdt(() -> field.getOffered().stream().map(Place::label).toList()));
        onEdt(() -> {
            // After moveMark(1) the mark is on the second offered entry, and Enter hands that
            // entry on.
            field.moveMark(1);
            field.postActionEvent();
            return null;
        });
        assertEquals(1, chosen.size());
        assertEquals("Springfield, Oregon", chosen.get(0).name());
    }

    @Test
    void aFailingServiceIsReportedInTheFieldAndNothingIsChosen() throws Exception {
        // On a 503 with an HTML body, the field shows the general sentence followed by the status
        // sentence, and nothing is chosen.
        status.set(503);
        body.set("<html>busy</html>");
        List<Place> chosen = new CopyOnWriteArrayList<>();
        PlaceSearchField field = onEdt(() -> new PlaceSearchField(new NominatimClient(), chosen::add));

        runSearch(field, "Hamburg");

        assertTrue(chosen.isEmpty());
        assertEquals("The search service cannot be reached. The search service answered with HTTP 503.",
                onEdt(field::getMessage));
    }

    @Test
    void typingOverTheSelectedTextKeepsTheBoxOpenAndClearingItCloses() throws Exception {
        PlaceSearchToolbarBox box = onEdt(() -> new PlaceSearchToolbarBox(new NominatimClient(), p -> { }));
        onEdt(() -> {
            // The box is expanded again after the text is set. The assertion then shows that
            // replaceSelection swapped all of "Bern", so the second expand selects the whole text.
            box.expand();
            box.getField().setText("Bern");
            box.expand();
            box.getField().replaceSelection("zurich");
            return null;
        });
        assertTrue(onEdt(box::isExpanded));
        assertEquals("zurich", onEdt(box.getField()::getText));
        onEdt(() -> {
            // Emptying the field collapses the box.
            box.getField().setText("");
            return null;
        });
        assertFalse(onEdt(box::isExpanded));
    }

    /** Types the text, presses Enter and waits until the answer has been shown. */
    private static void runSearch(PlaceSearchField field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            field.postActionEvent();
            return null;
        });
        // The search runs off the event thread, so the test waits up to 20 seconds, checking every
        // 20 ms.
        long deadline = System.currentTimeMillis() + 20_000;
        while (onEdt(field::isSearching)) {
            assertTrue(System.currentTimeMillis() < deadline, "search did not finish");
            Thread.sleep(20);
        }
    }

    /**
     * invokeAndWait must not be called from the event thread itself; every caller here runs on the
     * test thread.
     */
    private static <T> T onEdt(java.util.concurrent.Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }
}
