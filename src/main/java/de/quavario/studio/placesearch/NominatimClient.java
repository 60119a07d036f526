package de.quavario.studio.placesearch;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ortssuche gegen den OpenStreetMap-Dienst Nominatim — als normales
 * HTTP-GET mit JDKs eigenem {@link HttpClient}.
 *
 * <p>Zwischen zwei Anfragen haelt dieser Client einen Mindestabstand von
 * {@link #MIN_INTERVAL_MILLIS} ein und merkt sich Ergebnisse je Suchtext,
 * damit wiederholtes Suchen nicht erneut in den Dienst geht.
 *
 * <p>Die Systemeigenschaft {@value #ENDPOINT_PROPERTY} ersetzt die Adresse
 * (z. B. fuer eine eigene Nominatim-Instanz).
 */
public class NominatimClient {

	private static final Logger log = LogManager.getLogger(NominatimClient.class);

	/** Oeffentliche Nominatim-Such-Adresse. */
	public static final String DEFAULT_ENDPOINT = "https://nominatim.openstreetmap.org/search";

	/** Eigenschaft, die den Endpunkt ersetzt. */
	public static final String ENDPOINT_PROPERTY = "quavario.placesearch.url";

	/** Identifizierender User-Agent statt des generischen Java-User-Agents. */
	static final String USER_AGENT = "QuavaRio, www.placefinder-app.example";

	/** Mindestabstand zwischen zwei Anfragen. */
	static final long MIN_INTERVAL_MILLIS = 1000L;

	/** Hoechstzahl angefragter Ergebnisse. */
	static final int RESULT_LIMIT = 8;

	private static final int CACHE_SIZE = 100;

	private final String endpoint;

	private final Transport transport;

	private final LongSupplier clock;

	private final Sleeper sleeper;

	/** Zeitpunkt der letzten ABGESETZTEN Anfrage (Cache-Treffer zaehlen nicht). */
	private long lastRequestMillis = Long.MIN_VALUE;

	/** Antworten je Suchtext; kleiner LRU, damit er nicht unbegrenzt
	 *  Speicher belegt. */
	private final Map<String, List<Place>> cache =
			new LinkedHashMap<String, List<Place>>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;
				@Override
				protected boolean removeEldestEntry(final Map.Entry<String, List<Place>> eldest) {
					// Access order plus this rule evicts the least recently used search once more
					// than 100 are kept.
					return size() > CACHE_SIZE;
				}
			};

	/** Steckbarer Transport — in Produktion der {@link HttpClient} unten. */
	public interface Transport {
		String get(URI uri, Map<String, String> headers) throws IOException, InterruptedException;
	}

	interface Sleeper {
		void sleep(long millis) throws InterruptedException;
	}

	public NominatimClient() {
		this(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT),
				NominatimClient.httpTransport(), System::currentTimeMillis, Thread::sleep);
	}

	/** Konstruktor mit eigenem Endpunkt, Transport, Uhr und Pause. */
	NominatimClient(final String endpoint, final Transport transport,
			final LongSupplier clock, final Sleeper sleeper) {
		this.endpoint = endpoint;
		this.transport = transport;
		this.clock = clock;
		this.sleeper = sleeper;
	}

	/**
	 * Sucht einen Suchtext bei Nominatim und liefert die besten Orte
	 * (hoechstens {@value #RESULT_LIMIT}, in Dienst-Reihenfolge).
	 *
	 * <p>Blockiert: wartet ggf. auf den Mindestabstand zur letzten Anfrage.
	 * Nebenlaeufige Aufrufe werden serialisiert, damit die Abstandsregel
	 * auch dabei haelt.
	 *
	 * @throws IOException bei Netzfehler, HTTP-Fehlerstatus oder einer
	 *     nicht lesbaren Antwort
	 * @throws InterruptedException wenn die Wartezeit vor der Anfrage
	 *     unterbrochen wird
	 */
	public synchronized List<Place> search(final String query) throws IOException, InterruptedException {
		final String q = query == null ? "" : query.trim();
		if (q.isEmpty()) {
			return List.of();
		}
		// Cache key is lower-cased with the root locale, so "Berlin" and "berlin" share one entry,
		// independent of the user's locale.
		final String key = q.toLowerCase(Locale.ROOT);
		final List<Place> cached = this.cache.get(key);
		if (cached != null) {
			// The cached list is the immutable copy made below, so callers cannot change a later
			// cache answer.
			return cached;
		}
		// The first request never waits; afterwards wait is the remainder of the interval, e.g.
		// last request at 10 000 ms, now 10 400 ms, gives 600 ms of sleep. A clock past the
		// interval gives a negative value and no sleep.
		final long wait = this.lastRequestMillis == Long.MIN_VALUE ? 0L
				: this.lastRequestMillis + MIN_INTERVAL_MILLIS - this.clock.getAsLong();
		if (wait > 0) {
			this.sleeper.sleep(wait);
		}
		final URI uri = URI.create(this.endpoint + "?format=jsonv2&limit=" + RESULT_LIMIT
				+ "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8));
		final Map<String, String> headers = new LinkedHashMap<>();
		headers.put("User-Agent", USER_AGENT);
		headers.put("Accept", "application/json");
		final String language = Locale.getDefault().toLanguageTag();
		// Asks for names in the user's language, with English as a lower-weighted fallback unless
		// the language already is English; for example "de-DE, en;q=0.5".
		headers.put("Accept-Language", language + (language.startsWith("en") ? "" : ", en;q=0.5"));
		final String body;
		try {
			body = this.transport.get(uri, headers);
		} finally {
			// Jede VERSUCHTE Anfrage zaehlt fuer den Abstand — auch wenn sie scheitert.
			this.lastRequestMillis = this.clock.getAsLong();
		}
		final List<Place> places;
		try {
			// Parse errors become IOException so callers handle one failure type for network and
			// content problems; nothing is cached on failure.
			places = List.copyOf(PlaceSearch.parse(body));
		} catch (final IllegalArgumentException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
		log.info("Place search \"{}\": {} result(s)", q, places.size());
		this.cache.put(key, places);
		return places;
	}

	private static Transport httpTransport() {
		final HttpClient http = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
		return (uri, headers) -> {
			final HttpRequest.Builder request = HttpRequest.newBuilder(uri)
					.timeout(Duration.ofSeconds(15))
					.GET();
			headers.forEach(request::header);
			final HttpResponse<String> response = http.send(request.build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any status other than 200, redirects aside, is treated as failure and its body is
			// discarded.
			if (response.statusCode() != 200) {
				throw new IOException("The search service answered with HTTP " + response.statusCode() + ".");
			}
			return response.body();
		};
	}
}
