/*
 * Streams a Network to a MATSim network XML file that always declares the v2 DTD: prolog, network
 * attributes, nodes, then links, each node or link self-closing unless it carries attributes.
 * Every attribute is written with a class name so the reader can convert it back, and
 * turn-restriction values get the DisallowedNextLinks class that the reader parses into a
 * registry. Because the output is v2, links with no modes are written without a modes attribute
 * and read back with none, not with "car". Node coordinates pass through an optional transform.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Writes a {@link Network} to a MATSim-format network XML file (v2 DTD).
 *
 * <p>Output is streamed through a {@link BufferedWriter}.
 */
public class NetworkWriter {

	private final Network network;
	/**
	 * Not cleared between write calls, so warnings from several writes accumulate; the getter
	 * returns a copy.
	 */
	private final List<String> warnings = new ArrayList<>();

	/** Warnings collected while writing (e.g. turn-restrictions written as plain text). */
	public List<String> getWarnings() { return new ArrayList<>(warnings); }

	/**
	 * Only String values stored under this exact key are checked as turn restrictions.
	 */
	private static final String TURN_RESTRICTIONS_KEY = "disallowedNextLinks";

	/**
	 * Null means coordinates are written unchanged.
	 */
	private UnaryOperator<MStudioCoord> coordinateTransform;

	/** Optional transform applied to node coordinates on output. */
	public NetworkWriter setCoordinateTransform(UnaryOperator<MStudioCoord> transform) {
		this.coordinateTransform = transform;
		return this;
	}

	private MStudioCoord out(MStudioCoord c) {
		// A null coordinate is passed through without calling the transform.
		return (coordinateTransform == null || c == null) ? c : coordinateTransform.apply(c);
	}

	public NetworkWriter(Network network) {
		this.network = network;
	}

	public void write(String filename) throws IOException {
		try (BufferedWriter writer = buildWriter(filename)) {
			// Per-write cache: amortizes Class.getName() across many attributes.
			Map<Class<?>, String> classCache = new HashMap<>();

			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write("<!DOCTYPE network SYSTEM \"http://www.matsim.org/files/dtd/network_v2.dtd\">\n");

			// Network Element
			writer.write("<network");
			// An empty name is omitted just like a null one.
			if (network.getName() != null && !network.getName().equals("")) {
				writer.write(" name=\"");
				writeXmlEscaped(writer, network.getName(), true);
				writer.write("\"");
			}
			writer.write(">\n");

			// Network Attributes
			writeAttributes(writer, network.getAttributes(), classCache, "\t");

			// Nodes
			writer.write("\t<nodes>\n");
			for (Node node : network.getNodes().values()) {
				writer.write("\t\t<node id=\"");
				writeXmlEscaped(writer, node.getId().toString(), true);
				MStudioCoord coord = out(node.getCoord());
				writer.write("\" x=\"");
				writer.write(String.valueOf(coord.getX()));
				writer.write("\" y=\"");
				writer.write(String.valueOf(coord.getY()));
				writer.write("\"");
				// A z of negative infinity is treated as absent; NaN also fails the comparison and
				// is omitted.
				if (coord.getZ() > Double.NEGATIVE_INFINITY) {
					writer.write(" z=\"");
					writer.write(String.valueOf(coord.getZ()));
					writer.write("\"");
				}
				// Optional attributes are omitted when absent.
				if (node.getType() != null && !node.getType().isEmpty()) {
					writer.write(" type=\"");
					writeXmlEscaped(writer, node.getType(), true);
					writer.write("\"");
				}
				if (node.getOrigId() != null && !node.getOrigId().isEmpty()) {
					writer.write(" origid=\"");
					writeXmlEscaped(writer, node.getOrigId(), true);
					writer.write("\"");
				}
				if (hasAttributes(node.getAttributes())) {
					writer.write(">\n");
					writeAttributes(writer, node.getAttributes(), classCache, "\t\t\t");
					writer.write("\t\t</node>\n");
				} else {
					writer.write(" />\n");
				}
			}
			writer.write("\t</nodes>\n");

			// Links
			writer.write("\t<links");
			// Zero values are omitted, so the reader leaves the network's own defaults for them.
			if (network.getCapacityPeriod() != 0.0) {
				writer.write(" capperiod=\"");
				writer.write(MStudioTimeFormatUtils.writeTime(network.getCapacityPeriod()));
				writer.write("\"");
			}
			if (network.getEffectiveCellSize() != 0.0) {
				writer.write(" effectivecellsize=\"");
				writer.write(String.valueOf(network.getEffectiveCellSize()));
				writer.write("\"");
			}
			if (network.getEffectiveLaneWidth() != 0.0) {
				writer.write(" effectivelanewidth=\"");
				writer.write(String.valueOf(network.getEffectiveLaneWidth()));
				writer.write("\"");
			}
			writer.write(">\n");

			for (Link link : network.getLinks().values()) {
				writer.write("\t\t<link id=\"");
				writeXmlEscaped(writer, link.getId().toString(), true);
				writer.write("\" from=\"");
				writeXmlEscaped(writer, link.getFromNode().getId().toString(), true);
				writer.write("\" to=\"");
				writeXmlEscaped(writer, link.getToNode().getId().toString(), true);
				writer.write("\" length=\"");
				writer.write(String.valueOf(link.getLengthMeters()));
				writer.write("\" freespeed=\"");
				writer.write(String.valueOf(link.getFreespeed()));
				writer.write("\" capacity=\"");
				writer.write(String.valueOf(link.getFlowCapacity()));
				writer.write("\" permlanes=\"");
				writer.write(String.valueOf(link.getNumberOfLanes()));
				writer.write("\"");
				if (link.getAllowedModes() != null && !link.getAllowedModes().isEmpty()) {
					writer.write(" modes=\"");
					// Joined with commas to match the reader, which splits the modes string on
					// commas.
					writeXmlEscaped(writer, String.join(",", link.getAllowedModes()), true);
					writer.write("\"");
				}
				// Only true is written, as "1", which the reader accepts; a missing attribute
				// leaves the link's default when read back.
				if (link.isOneway()) {
					writer.write(" oneway=\"1\"");
				}
				if (link.getType() != null && !link.getType().isEmpty()) {
					writer.write(" type=\"");
					writeXmlEscaped(writer, link.getType(), true);
					writer.write("\"");
				}
				// Same omit-when-absent rule as nodes.
				if (link.getOrigId() != null && !link.getOrigId().isEmpty()) {
					writer.write(" origid=\"");
					writeXmlEscaped(writer, link.getOrigId(), true);
					writer.write("\"");
				}

				if (hasAttributes(link.getAttributes())) {
					writer.write(">\n");
					writeAttributes(writer, link.getAttributes(), classCache, "\t\t\t");
					writer.write("\t\t</link>\n");
				} else {
					writer.write(" />\n");
				}
			}
			writer.write("\t</links>\n");
			writer.write("</network>\n");
		}
	}

	private BufferedWriter buildWriter(String filename) throws IOException {
		return MStudioStreams.newXmlWriter(filename);
	}

	/**
	 * Checks whether a string value stored under the turn-restrictions key looks like
	 * turn-restriction JSON; records a warning if it does not.
	 */
	private boolean isTurnRestrictionsString(String key, String value) {
		// A heuristic, not a JSON check: the trimmed value must start with "{", end with "}" and
		// contain "[". "{\"car\":[[\"a\",\"b\"]]}" passes; "none" fails, adds a warning and is
		// then written as java.lang.String.
		if (!TURN_RESTRICTIONS_KEY.equals(key)) return false;
		String v = value.trim();
		boolean looksLikeJson = v.startsWith("{") && v.endsWith("}") && v.contains("[");
		if (!looksLikeJson) {
			warnings.add("Turn restrictions attribute '" + key
					+ "' contains an unparseable value and was written as plain text (it will NOT act as a turn restriction when loaded): " + v);
		}
		return looksLikeJson;
	}

	private boolean hasAttributes(MStudioAttributes attributes) {
		return attributes != null && !attributes.getAsMap().isEmpty();
	}

	private void writeAttributes(BufferedWriter writer, MStudioAttributes attributes,
			Map<Class<?>, String> classCache, String indent) throws IOException {
		if (!hasAttributes(attributes)) return;

		writer.write(indent);
		writer.write("<attributes>\n");
		for (Map.Entry<String, Object> entry : attributes.getAsMap().entrySet()) {
			Object value = entry.getValue();
			// Null values are skipped entirely, so no attribute element appears for them.
			if (value == null) continue;

			String stringValue;
			String className;
			// The registry's toString output is written under the class name the reader maps back
			// to a registry.
			if (value instanceof TurnRestrictionsRegistry) {
				// MATSim-standard class name for turn restrictions.
				stringValue = value.toString();
				className = "org.matsim.core.network.turnRestrictions.DisallowedNextLinks";
			} else if (value instanceof String && isTurnRestrictionsString(entry.getKey(), (String) value)) {
				// String-encoded turn restrictions: emit the trimmed string under the turn-restrictions class.
				className = "org.matsim.core.network.turnRestrictions.DisallowedNextLinks";
				stringValue = ((String) value).trim();
			} else {
				// Any other value is written with its runtime class name and toString, so only the
				// classes convertAttribute knows come back typed; others return as raw strings.
				className = classCache.computeIfAbsent(value.getClass(), Class::getName);
				stringValue = value.toString();
			}

			writer.write(indent);
			writer.write("\t<attribute name=\"");
			writeXmlEscaped(writer, entry.getKey(), true);
			writer.write("\" class=\"");
			writeXmlEscaped(writer, className, true);
			writer.write("\">");
			// Element content is escaped too.
			writeXmlEscaped(writer, stringValue, false);
			writer.write("</attribute>\n");
		}
		writer.write(indent);
		writer.write("</attributes>\n");
	}

	/**
	 * Writes the text XML-escaped, either as an attribute value or as element content.
	 */
	private void writeXmlEscaped(Writer writer, String text, boolean isAttributeValue) throws IOException {
		if (isAttributeValue) {
			MStudioXmlEscape.writeAttributeValue(writer, text);
		} else {
			MStudioXmlEscape.writeContent(writer, text);
		}
	}
}
