/*
 * Loads a MATSim network XML file into the given Network by checking the DOCTYPE header, rewinding
 * the stream and handing it to a SAX handler. NetworkHandler creates each node and link as its
 * start tag arrives. It keeps a stack of the network, node or link still open, so nested attribute
 * elements attach to the innermost one, and compacts that owner's attributes when its end tag
 * closes it. Nodes must appear before the links that reference them, because links look up their
 * end nodes in the network built so far. The detected version changes one default: v1 links
 * without modes get "car".
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.ModeSet;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads MATSim-format network XML files (v1 or v2) into a {@link Network}.
 *
 * <p>Stream opening, DOCTYPE detection, and SAX parser creation are delegated to
 * {@link MStudioStreams} and {@link MStudioXmlParsers}. Turn-restriction attributes are parsed
 * into a {@link TurnRestrictionsRegistry}.
 */
public class NetworkReader {

	/**
	 * Target that the handler fills in place; the reader creates no network of its own.
	 */
	private final Network network;

	public NetworkReader(Network network) {
		this.network = network;
	}

	/**
	 * Delegates with a status consumer that prints to standard output.
	 */
	public void readFile(String filename) throws Exception {
		readFile(filename, System.out::println);
	}

	public void readFile(String filename, Consumer<String> statusConsumer) throws Exception {
		// Open → decompress if needed → buffer for sniff
		try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
			InputStream bufferedIs = MStudioStreams.markForSniff(is);

			String header = MStudioStreams.readHeader(bufferedIs, "a MATSim network file");
			// Only a v1 DTD sets isV1; a v2 header passes the check with isV1 false.
			boolean isV1 = header.contains("network_v1.dtd");
			if (!header.contains("network_v2.dtd") && !isV1) {
				throw new SAXException("The provided file is not a supported MATSim network file. Only files referencing network_v1.dtd or network_v2.dtd are supported.");
			}

			// Rewinding is needed because readHeader consumed the start of the stream; without it
			// the parser would start mid-document and fail on the truncated prolog.
			bufferedIs.reset();

			SAXParser saxParser = MStudioXmlParsers.newSaxParser();
			try {
				saxParser.parse(bufferedIs, new NetworkHandler(network, isV1));
			} catch (SAXException e) {
				// Prefixes the parse message with the file's base name, so "/data/net.xml.gz"
				// yields "net.xml.gz: <message>".
				throw new SAXException(new File(filename).getName() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * One handler instance serves a single parse; the mode cache, value pool and context stack are
	 * never reset between documents.
	 */
	private static class NetworkHandler extends DefaultHandler {
		/**
		 * Passed with element and attribute names to the MStudioXmlAttributes helpers on every
		 * required lookup.
		 */
		private Locator locator;
		private final Network network;
		/**
		 * Decides the default modes for links whose modes attribute is missing or blank.
		 */
		private final boolean isV1;

		@Override
		public void setDocumentLocator(Locator locator) { this.locator = locator; }

		// Holds the network, node or link that currently owns incoming attributes.
		private final Stack<Object> contextStack = new Stack<>();

		// State of the attribute element currently being read.
		private boolean inAttributeTag = false;
		/**
		 * These three fields are reset at each attribute start tag; the class name later picks the
		 * conversion in convertAttribute.
		 */
		private String currentAttributeName;
		private String currentAttributeClass;
		private StringBuilder elementContent;

		// Raw "modes" attribute string -> shared array of distinct modes.
		private final Map<String, String[]> modeCache = new HashMap<>();

		// Pool for attribute values.
		private final MStudioParsePool valuePool = new MStudioParsePool(1048576);

		public NetworkHandler(Network network, boolean isV1) {
			this.network = network;
			this.isV1 = isV1;
		}

		/**
		 * Splits on commas, drops duplicates while keeping first-occurrence order, and caches the
		 * result under the raw string, so "car,bus,car" becomes ["car","bus"] and every later link
		 * with that exact string reuses the same array. Spaces around commas are not trimmed, so
		 * "car, bus" yields " bus".
		 */
		private String[] sharedModes(String modesStr) {
			String[] cached = modeCache.get(modesStr);
			if (cached != null) return cached;
			LinkedHashSet<String> distinct = new LinkedHashSet<>(Arrays.asList(modesStr.split(",")));
			String[] modes = distinct.toArray(new String[0]);
			modeCache.put(modesStr, modes);
			return modes;
		}

		/** Returns the pooled instance of the given value. */
		private Object pooled(Object value) {
			return valuePool.value(value);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Elements not listed here, such as nodes, attributes or unknown tags, are ignored on
			// open.
			switch (qName) {
				case "network" -> {
					String name = attributes.getValue("name");
					if (name != null) network.setName(name);
					// Pushed so attribute elements directly inside network attach to it.
					contextStack.push(network);
				}
				case "node" -> {
					String id = MStudioXmlAttributes.required(attributes, "node", "id", locator);
					double x = MStudioXmlAttributes.requiredDouble(attributes, "node", "x", locator);
					double y = MStudioXmlAttributes.requiredDouble(attributes, "node", "y", locator);
					String zStr = attributes.getValue("z");
					// A present but empty z gives a two-dimensional coordinate; a non-numeric z
					// throws NumberFormatException from Double.parseDouble.
					MStudioCoord coord = (zStr != null && !zStr.isEmpty())
							? new MStudioCoord(x, y, Double.parseDouble(zStr))
							: new MStudioCoord(x, y);
					Node node = new Node(Id.createIdForNode(id), coord);
					String type = attributes.getValue("type");
					if (type != null) node.setType(type);
					String origid = attributes.getValue("origid");
					if (origid != null) node.setOrigId(origid);
					network.addNode(node);
					// Pushed after being added, so its nested attributes are written onto the
					// stored node.
					contextStack.push(node);
				}
				case "links" -> {
					String capperiod = attributes.getValue("capperiod");
					// links is never pushed, so attribute elements placed directly inside it
					// attach to whatever is on top of the stack, which is the network once all
					// nodes have closed.
					if (capperiod != null) network.setCapacityPeriod(MStudioTimeFormatUtils.parseTime(capperiod));
					String cellsize = attributes.getValue("effectivecellsize");
					if (cellsize != null) network.setEffectiveCellSize(Double.parseDouble(cellsize));
					String lanewidth = attributes.getValue("effectivelanewidth");
					if (lanewidth != null) network.setEffectiveLaneWidth(Double.parseDouble(lanewidth));
				}
				case "link" -> {
					String fromId = MStudioXmlAttributes.required(attributes, "link", "from", locator);
					String toId = MStudioXmlAttributes.required(attributes, "link", "to", locator);
					// The map lookup returns null for an id not yet read; that null goes to
					// requiredReference together with the names it needs for its error.
					Node from = MStudioXmlAttributes.requiredReference(network.getNodes().get(Id.createIdForNode(fromId)),
							attributes, "link", "from", "node", locator);
					Node to = MStudioXmlAttributes.requiredReference(network.getNodes().get(Id.createIdForNode(toId)),
							attributes, "link", "to", "node", locator);
					Link link = new Link(Id.createIdForLink(MStudioXmlAttributes.required(attributes, "link", "id", locator)), from, to);
					link.setLengthMeters(MStudioXmlAttributes.requiredDouble(attributes, "link", "length", locator));
					link.setFreespeed(MStudioXmlAttributes.requiredDouble(attributes, "link", "freespeed", locator));
					link.setFlowCapacity(MStudioXmlAttributes.requiredDouble(attributes, "link", "capacity", locator));
					link.setNumberOfLanes(MStudioXmlAttributes.requiredDouble(attributes, "link", "permlanes", locator));
					String modesStr = attributes.getValue("modes");
					// Blank modes fall through: v1 gets "car", v2 gets an empty ModeSet. For
					// example, modes="" on a v1 file yields {car}, on a v2 file no modes.
					if (modesStr != null && !modesStr.trim().isEmpty()) {
						link.setAllowedModes(ModeSet.sharing(sharedModes(modesStr)));
					} else if (isV1) {
						link.setAllowedModes(ModeSet.sharing(sharedModes("car")));
					} else {
						link.setAllowedModes(new ModeSet());
					}
					String onewayStr = attributes.getValue("oneway");
					if (onewayStr != null) {
						// Only "1" or "true" in any case gives true; any other present value, such
						// as "yes", sets false, and an absent attribute leaves the link's default.
						boolean isOneway = "1".equals(onewayStr) || "true".equalsIgnoreCase(onewayStr);
						link.setOneway(isOneway);
					}
					String type = attributes.getValue("type");
					if (type != null) link.setType(type);
					String origid = attributes.getValue("origid");
					if (origid != null) link.setOrigId(origid);
					network.addLink(link);
					contextStack.push(link);
				}
				case "attribute" -> {
					inAttributeTag = true;
					elementContent = new StringBuilder();
					currentAttributeName = attributes.getValue("name");
					currentAttributeClass = attributes.getValue("class");
					// A value attribute is applied at once; if the element also has text content,
					// that content is applied again at the end tag, after it.
					String valueStr = attributes.getValue("value");
					if (valueStr != null) {
						applyAttribute(valueStr);
					}
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may split one text node across several calls, so chunks are appended and applied
			// only at the end tag.
			if (inAttributeTag && elementContent != null) {
				elementContent.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Only these three element types are pushed, so only their end tags pop; the matching
			// pop keeps the stack aligned with open elements.
			if ("network".equals(qName) || "node".equals(qName) || "link".equals(qName)) {
				if (!contextStack.isEmpty()) {
					compactAttributes(contextStack.pop());
				}
			} else if ("attribute".equals(qName)) {
				// Empty or absent content is skipped so it does not overwrite a value applied from
				// the value attribute.
				if (elementContent != null && elementContent.length() > 0) {
					applyAttribute(elementContent.toString());
				}
				// Cleared so whitespace between later elements is not collected as attribute
				// content.
				inAttributeTag = false;
			}
		}

		/**
		 * Runs once the element has closed, after which no further attributes can attach to it.
		 */
		private void compactAttributes(Object element) {
			if (element instanceof Link link) {
				link.getAttributes().compact();
			} else if (element instanceof Node node) {
				node.getAttributes().compact();
			} else if (element instanceof Network net) {
				net.getAttributes().compact();
			}
		}

		private void applyAttribute(String valueStr) {
			// Attribute elements outside any open network, node or link are dropped.
			if (contextStack.isEmpty()) return;
			// The text is trimmed before conversion, so " 42 " with class java.lang.Integer
			// becomes 42.
			Object value = pooled(convertAttribute(valueStr.trim(), currentAttributeClass));
			Object currentContext = contextStack.peek(); // peek: the owning element stays open until its end tag
			if (currentContext instanceof Network net) {
				net.getAttributes().putAttribute(currentAttributeName, value);
			} else if (currentContext instanceof Node nd) {
				nd.getAttributes().putAttribute(currentAttributeName, value);
			} else if (currentContext instanceof Link lnk) {
				lnk.getAttributes().putAttribute(currentAttributeName, value);
			}
		}

		/**
		 * Without a class the raw string is stored. Numeric parse failures throw
		 * NumberFormatException; Boolean.parseBoolean never throws and yields false for anything
		 * but "true" in any case.
		 */
		private Object convertAttribute(String value, String className) {
			if (className == null || value == null) return value;
			// Both the MATSim-standard DisallowedNextLinks class name and the
			// de.quavario.* alias are accepted.
			if (className.equals("org.matsim.core.network.turnRestrictions.DisallowedNextLinks") ||
				className.equals("de.quavario.integration.myNetwork.DisallowedNextLinks")) {
				return parseDisallowedNextLinks(value);
			}
			return switch (className) {
				case "java.lang.Integer" -> Integer.parseInt(value);
				case "java.lang.Double" -> Double.parseDouble(value);
				case "java.lang.Float" -> Float.parseFloat(value);
				case "java.lang.Boolean" -> Boolean.parseBoolean(value);
				case "java.lang.String" -> value;
				case "java.lang.Object" -> throw new IllegalArgumentException(
						"Attributes of type 'java.lang.Object' are not supported as they are ambiguous. " +
						"Please use a specific type like 'java.lang.String' for attribute '" +
						currentAttributeName + "'.");
				// Unknown class: keep the raw string.
				default -> value;
			};
		}

		/**
		 * Parses a JSON-like object by hand, mapping each quoted mode key to its array of link-id
		 * sequences. For {"car":[["l1","l2"],["l3"]]} the braces are stripped, the key "car" is
		 * found, its outer array is matched and [["l1","l2"],["l3"]] yields two restrictions for
		 * car.
		 */
		private TurnRestrictionsRegistry parseDisallowedNextLinks(String json) {
			TurnRestrictionsRegistry dnl = new TurnRestrictionsRegistry();
			// Null or one-character input yields an empty registry rather than an error.
			if (json == null || json.length() < 2) return dnl;

			String content = json.trim();
			// Only one leading and one trailing brace are removed.
			if (content.startsWith("{")) content = content.substring(1);
			if (content.endsWith("}")) content = content.substring(0, content.length() - 1);
			if (content.isBlank()) return dnl;

			int index = 0;
			while (index < content.length()) {
				int keyStart = content.indexOf("\"", index);
				// Any missing quote or bracket ends the scan, keeping the restrictions registered
				// so far.
				if (keyStart == -1) break;
				int keyEnd = content.indexOf("\"", keyStart + 1);
				if (keyEnd == -1) break;
				String mode = content.substring(keyStart + 1, keyEnd);

				int arrayStart = content.indexOf("[", keyEnd);
				if (arrayStart == -1) break;
				int arrayEnd = findMatchingBracket(content, arrayStart);
				if (arrayEnd == -1) break;

				String arrayContent = content.substring(arrayStart + 1, arrayEnd);
				parseLinkSequences(dnl, mode, arrayContent);

				// Resumes after the array so the next quoted key is found.
				index = arrayEnd + 1;
			}
			return dnl;
		}

		/**
		 * start must point at an opening bracket; depth counts every bracket, including ones
		 * inside quoted ids, and -1 means the brackets never balance.
		 */
		private int findMatchingBracket(String text, int start) {
			int depth = 0;
			for (int i = start; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '[') depth++;
				else if (c == ']') {
					if (--depth == 0) return i;
				}
			}
			return -1;
		}

		/**
		 * Parses sequences like <code>[lid1,lid2],[lid3,lid4]</code> within an array element.
		 */
		private void parseLinkSequences(TurnRestrictionsRegistry registry, String mode, String arrayContent) {
			// Each bracketed group becomes one sequence, in file order, registered under the given
			// mode.
			if (arrayContent.isBlank()) return;

			int index = 0;
			while (index < arrayContent.length()) {
				int start = arrayContent.indexOf("[", index);
				if (start == -1) break;
				int end = findMatchingBracket(arrayContent, start);
				if (end == -1) break;

				String seqContent = arrayContent.substring(start + 1, end);
				List<Id<Link>> linkSequence = new ArrayList<>();
				for (String part : seqContent.split(",")) {
					// Quotes are removed anywhere in the part, not only at its ends.
					String clean = part.trim().replace("\"", "");
					if (!clean.isEmpty()) {
						linkSequence.add(Id.createIdForLink(clean));
					}
				}
				// Empty groups such as "[]" register nothing.
				if (!linkSequence.isEmpty()) {
					registry.registerRestriction(mode, linkSequence);
				}

				index = end + 1;
			}
		}
	}
}
