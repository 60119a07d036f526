package de.quavario.simInfra.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Watches the DTDs that MATSim ships for our file formats.
 *
 * <p>Our readers apply the defaults that these DTDs declare themselves, so when MATSim edits a DTD the code can keep compiling
 * while silently doing the wrong thing - changed defaults produce wrong values without any error.
 *
 * <p>This watch therefore records the default attributes our readers rely on and compares them against what matsim.org serves today.
 * When it fails, something in MATSim's input format changed; look at the difference, decide whether our readers must follow, adjust
 * the reader, and only then update {@link #EXPECTED_DEFAULTS}. The accompanying test {@link #noNewFormatVersionHasAppeared()} fails
 * when a version the readers reject becomes available, so a new format cannot enter the codebase unnoticed either.
 *
 * <p>The tests skip - rather than fail - when matsim.org is unreachable or no longer serves the schemas.
 */
@Tag("online")
public class MatsimDtdDefaultsWatchTest {

	private static final String BASE = "http://www.matsim.org/files/dtd/";

	/**
	 * The attribute defaults our readers are known to need. Keys are {@code element@attribute}. If MATSim changes one of these DTDs,
	 * the watch fails and shows the difference; the procedure is described in the class javadoc and in the assertion message.
	 */
	private static final Map<String, Map<String, String>> EXPECTED_DEFAULTS = Map.of(
			"network_v1.dtd", Map.of(
					"network@xml:lang", "de-CH",
					"links@capperiod", "01:00:00",
					"links@effectivecellsize", "7.5",
					"links@effectivelanewidth", "3.75",
					"link@oneway", "1",
					"link@modes", "car"
			),
			"network_v2.dtd", Map.of(
					"links@capperiod", "01:00:00",
					"links@effectivecellsize", "7.5",
					"links@effectivelanewidth", "3.75",
					"link@oneway", "1",
					"link@modes", "car"
			),
			"transitSchedule_v1.dtd", Map.of(
					"stopFacility@isBlocking", "false",
					"stop@awaitDeparture", "false"
			),
			"transitSchedule_v2.dtd", Map.of(
					"stopFacility@isBlocking", "false",
					"stop@allowBoarding", "true",
					"stop@allowAlighting", "true",
					"stop@awaitDeparture", "false"
			),
			"population_v6.dtd", Map.of(
					"plan@selected", "no"
			),
			"facilities_v1.dtd", Map.of(
					"facilities@xml:lang", "de-CH",
					"opentime@day", "wk"
			),
			"facilities_v2.dtd", Map.of(
					"facilities@xml:lang", "de-CH",
					"opentime@day", "wk"
			)
	);

	@Test
	public void matsimDtdDefaultsAreUnchanged() {
		Map<String, String> problems = new LinkedHashMap<>();

		// Iterating over a sorted copy makes the DTDs get fetched and reported in name order,
		// since Map.of gives no stable iteration order.
		for (Map.Entry<String, Map<String, String>> entry : new TreeMap<>(EXPECTED_DEFAULTS).entrySet()) {
			String dtdName = entry.getKey();
			String dtd = fetch(BASE + dtdName);
			// An unreachable server counts as "nothing to compare" and aborts the whole test as
			// skipped, so one outage never fails the build.
			Assumptions.assumeTrue(dtd != null, "matsim.org is not reachable, skipping the DTD watch");
			// Some hosts answer a missing file with an HTML page instead of an error; comparing
			// defaults against such a page would report every entry as removed.
			Assumptions.assumeTrue(looksLikeSchema(dtd), () -> dtdName + " no longer resolves to a DTD; skipping rather than failing the build");

			// Both sides are copied into TreeMaps so equality and the printed difference do not
			// depend on declaration order in the DTD.
			Map<String, String> actual = new TreeMap<>(extractDefaults(dtd));
			Map<String, String> expected = new TreeMap<>(entry.getValue());
			if (!actual.equals(expected)) {
				problems.put(dtdName, "expected " + expected + " but the DTD now declares " + actual);
			}
		}

		// Differences are collected across all DTDs first, so a single failure lists every changed
		// file at once instead of stopping at the first.
		Assertions.assertEquals(Map.of(), problems,
				() -> "MATSim changed the default attribute values in its DTDs.\n\n" +
						"Our readers apply these defaults themselves, so a change here means our parsed model may now differ from what " +
						"MATSim intends. Decide per entry whether to follow the change, adjust the reader accordingly, then update " +
						"EXPECTED_DEFAULTS in this test.\n\nDifferences:" + problems);
	}

	/** MATSim format versions we certainly do not support; a hit means a new generation went public. */
	private static final List<String> UNEXPECTED_SUCCESSORS = List.of(
			"network_v3.dtd",
			"transitSchedule_v3.dtd",
			"population_v7.dtd",
			"plans_v7.dtd",
			"facilities_v3.dtd",
			"vehicleDefinitions_v3.0.xsd",
			"counts_v3.xsd");

	@Test
	public void noNewFormatVersionHasAppeared() {
		// The known existing DTD is fetched first so that an outage, where every candidate returns
		// null, is told apart from "no successor exists" and skips instead of passing.
		String control = fetch(BASE + "network_v2.dtd");
		Assumptions.assumeTrue(control != null && looksLikeSchema(control), "matsim.org is not reachable, skipping the version probe");

		List<String> appeared = new ArrayList<>();
		for (String candidate : UNEXPECTED_SUCCESSORS) {
			String body = fetch(BASE + candidate);
			// A candidate counts as published only when it answers with schema content; a 404
			// gives null and an HTML error page fails the marker check.
			if (body != null && looksLikeSchema(body)) {
				appeared.add(candidate);
			}
		}

		Assertions.assertEquals(List.of(), appeared,
				() -> """
						MATSim published a new file format version: %s

						Our readers reject files referencing it (see the DOCTYPE checks in the readers), so users cannot load them. Decide \
						whether to support the new version; if so, add it to the reader's header check, apply its defaults, and list it in \
						EXPECTED_DEFAULTS here. If not, extend the reader's error message so users are told why.""".formatted(appeared));
	}

	/** A DTD starts with declarations while HTML pages such as error pages open with an HTML tag, so the marker tells them apart. */
	private static boolean looksLikeSchema(String body) {
		String head = body.stripLeading();
		// Only the first 400 characters are inspected, so an HTML marker that appears later in a
		// real DTD, for example inside a comment, does not disqualify it.
		if (head.length() > 400) head = head.substring(0, 400);
		String lower = head.toLowerCase(Locale.ROOT);
		return head.startsWith("<") && !lower.contains("<!doctype html") && !lower.contains("<html");
	}

	/**
	 * DOTALL lets a declaration span several lines; the lazy match stops at the first '>', so a
	 * '>' inside a quoted default would cut the declaration short.
	 */
	private static final Pattern ATTLIST = Pattern.compile("<!ATTLIST(.*?)>", Pattern.DOTALL);

	/**
	 * Extracts the default attribute values from a DTD as {@code element@attribute} to value. Enumerated types stay whole, quoted
	 * default values keep their spaces, and only quoted defaults are recorded.
	 */
	static Map<String, String> extractDefaults(String dtd) {
		// Comments are removed first because a commented-out ATTLIST would otherwise be matched
		// and its defaults recorded.
		String withoutComments = dtd.replaceAll("(?s)<!--.*?-->", "");
		Map<String, String> defaults = new LinkedHashMap<>();
		Matcher m = ATTLIST.matcher(withoutComments);
		while (m.find()) {
			List<String> tokens = tokenize(m.group(1));
			if (tokens.isEmpty()) continue;
			String element = tokens.get(0);
			// after the element name there are triples: attribute, type, default
			int i = 1;
			// At least an attribute and a type must remain; a trailing partial triple is dropped
			// rather than read past the end.
			while (i + 1 < tokens.size()) {
				String attribute = tokens.get(i++);
				i++; // the type does not matter: defaults are what we are after
				if (i >= tokens.size()) break;
				String token = tokens.get(i++);
				// For "#FIXED \"value\"" the fixed value is the next token and is recorded like an
				// ordinary default.
				if ("#FIXED".equals(token)) {
					if (i >= tokens.size()) break;
					token = tokens.get(i++);
				}
				// #REQUIRED and #IMPLIED are not quoted, so such attributes get no entry; e.g.
				// link@oneway with default "1" is stored as link@oneway -> 1.
				if (token.startsWith("\"")) {
					defaults.put(element + "@" + attribute, unquote(token));
				}
			}
		}
		return defaults;
	}

	/** Splits an ATTLIST declaration into tokens; quoted values and enumerations stay in one token with their spaces. */
	private static List<String> tokenize(String body) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < body.length()) {
			char c = body.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(') {
				// Depth counting keeps nested parentheses in one token; if the closing parenthesis
				// is missing, the token runs to the end of the body.
				int depth = 0;
				int j = i;
				for (; j < body.length(); j++) {
					if (body.charAt(j) == '(') depth++;
					else if (body.charAt(j) == ')' && --depth == 0) {
						j++;
						break;
					}
				}
				// Whitespace inside an enumeration is removed, so "( yes | no )" and "(yes|no)"
				// give the same token.
				tokens.add(body.substring(i, j).replaceAll("\\s+", ""));
				i = j;
			} else if (c == '"') {
				int j = body.indexOf('"', i + 1);
				// An unterminated quote ends tokenizing; the tokens found so far are still
				// returned.
				if (j < 0) break;
				tokens.add(body.substring(i, j + 1));
				i = j + 1;
			} else {
				int j = i;
				while (j < body.length() && !Character.isWhitespace(body.charAt(j)) && body.charAt(j) != '(' && body.charAt(j) != '"') j++;
				tokens.add(body.substring(i, j));
				i = j;
			}
		}
		return tokens;
	}

	private static String unquote(String literal) {
		// Callers pass only tokens that start with a quote and, from tokenize, end with one, so
		// the string is at least two characters long.
		return literal.substring(1, literal.length() - 1);
	}

	/** Returns the GET response body or {@code null} when the file is not reachable or no longer exists. */
	private static String fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			connection.setConnectTimeout(5_000);
			connection.setReadTimeout(5_000);
			// Redirects are followed only within the same protocol, so an http-to-https redirect
			// ends in a redirect response rather than the file.
			connection.setInstanceFollowRedirects(true);
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException is caught as well, because URI.create and toURL throw it
			// for a malformed address.
			return null; // unreachable or HTTP error such as 404: nothing to compare against today
		}
	}
}
