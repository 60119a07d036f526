package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a MATSim lanes file ({@code <laneDefinitions>}) as, for every link, the links each of its
 * lanes may lead to.
 *
 * <p>A lane reaches a link either directly ({@code <toLink>}) or over a chain of connecting lanes
 * ({@code <toLane>}). Both are flattened, so each lane is answered with the links it may lead to.
 */
public final class LanesReader
{
	private LanesReader()
	{
	}

	/**
	 * Whether the file is a MATSim lanes file, judged by its content rather than its name.
	 */
	public static boolean isLanesFile(File file)
	{
		try (InputStream is = MStudioStreams.openMaybeCompressed(file))
		{
			BufferedInputStream marked = MStudioStreams.markForSniff(is);
			return isLanesHeader(MStudioStreams.readHeader(marked, "a lanes file"));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Whether the header contains the {@code laneDefinitions} root element, with or without a
	 * namespace prefix.
	 */
	static boolean isLanesHeader(String header)
	{
		// The colon variant matches a namespace-prefixed root tag such as ns:laneDefinitions.
		return header != null && (header.contains("<laneDefinitions") || header.contains(":laneDefinitions"));
	}

	/**
	 * Reads the lanes file.
	 *
	 * @param filename the lanes file, plain XML or compressed
	 * @return for every link a map from lane id to the ids of the links the lane is allowed to lead to;
	 *    lanes that lead over connecting lanes also list the links of those lanes
	 * @throws Exception if the file cannot be read or is not a lanes file
	 */
	public static Map<Id<Link>, Map<String, List<Id<Link>>>> read(String filename) throws Exception
	{
		try (InputStream is = MStudioStreams.openMaybeCompressed(filename))
		{
			BufferedInputStream marked = MStudioStreams.markForSniff(is);
			String header = MStudioStreams.readHeader(marked, "a MATSim lanes file");
			if (!isLanesHeader(header))
				throw new SAXException("The file is not a MATSim lanes file (no <laneDefinitions> element at its start).");

			marked.reset();
			SAXParser parser = MStudioXmlParsers.newSaxParser(true);
			Handler handler = new Handler();
			parser.parse(marked, handler);
			return handler.resolve();
		}
	}

	private static final class Handler extends DefaultHandler
	{
		// link -> lane -> the direct targets of the lane, either links (<toLink>) or lanes (<toLane>);
		// the chains are resolved once everything is read, since a <toLane> may point to a lane that comes later
		private final Map<Id<Link>, Map<String, List<Id<Link>>>> toLinks = new LinkedHashMap<>();
		private final Map<Id<Link>, Map<String, List<String>>> toLanes = new LinkedHashMap<>();
		private Id<Link> link;
		private String lane;

		/**
		 * Set while inside a {@code <leadsTo>}; a {@code <lane>} there is not a new lane of the link.
		 */
		private boolean inLeadsTo;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
				throws SAXException
		{
			String tag = localName.isEmpty() ? qName : localName;
			switch (tag)
			{
				case "lanesToLinkAssignment" -> {
					String ref = atts.getValue("linkIdRef");
					if (ref == null)
						throw new SAXException("A <lanesToLinkAssignment> has no linkIdRef attribute.");
					link = Id.createIdForLink(ref);
					// Re-opening the same link later adds to its existing lanes instead of
					// replacing them.
					toLinks.computeIfAbsent(link, k -> new LinkedHashMap<>());
					toLanes.computeIfAbsent(link, k -> new LinkedHashMap<>());
				}
				case "lane" -> {
					// A <lane> among the targets opens no lane - without the guard its missing id
					// would abort the file.
					if (link == null || inLeadsTo)
						return;
					lane = atts.getValue("id");
					if (lane == null)
						throw new SAXException("A <lane> of link " + link + " has no id attribute.");
					// Registered even when it leads nowhere.
					toLinks.get(link).computeIfAbsent(lane, k -> new ArrayList<>());
					toLanes.get(link).computeIfAbsent(lane, k -> new ArrayList<>());
				}
				case "leadsTo" -> inLeadsTo = true;
				case "toLink" -> {
					String ref = atts.getValue("refId");
					// Targets outside a lane, or lacking a refId, are dropped quietly.
					if (link != null && lane != null && ref != null)
						toLinks.get(link).get(lane).add(Id.createIdForLink(ref));
				}
				case "toLane" -> {
					String ref = atts.getValue("refId");
					if (link != null && lane != null && ref != null)
						toLanes.get(link).get(lane).add(ref);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			String tag = localName.isEmpty() ? qName : localName;
			switch (tag)
			{
				case "lanesToLinkAssignment" -> link = null;
				case "leadsTo" -> inLeadsTo = false;
				case "lane" -> {
					if (!inLeadsTo)
						lane = null;
				}
			}
		}

		/**
		 * Flattens the {@code <toLane>} chains into link targets: a lane collects the links of every lane
		 * along its chain. Visited lanes are remembered, so cycles terminate.
		 */
		Map<Id<Link>, Map<String, List<Id<Link>>>> resolve()
		{
			Map<Id<Link>, Map<String, List<Id<Link>>>> result = new LinkedHashMap<>();
			toLinks.forEach((l, lanes) -> {
				Map<String, List<Id<Link>>> resolved = new LinkedHashMap<>();
				for (String id : lanes.keySet())
				{
					Set<Id<Link>> targets = new LinkedHashSet<>();
					// Each starting lane gets a fresh seen set, so lanes shared between chains are
					// walked again for each starter. The LinkedHashSet removes duplicate links and
					// keeps first-seen order.
					collect(l, id, targets, new HashSet<>());
					resolved.put(id, new ArrayList<>(targets));
				}
				result.put(l, resolved);
			});
			return result;
		}

		private void collect(Id<Link> l, String id, Set<Id<Link>> targets, Set<String> seen)
		{
			// A lane already visited on this walk is skipped, so a cycle A→B→A ends, with A
			// getting B's links and its own.
			if (!seen.add(id))
				return;
			// A toLane pointing to an unknown lane id finds no entries here and adds nothing.
			List<Id<Link>> direct = toLinks.get(l).get(id);
			if (direct != null)
				targets.addAll(direct);
			List<String> next = toLanes.get(l).get(id);
			if (next != null)
				for (String n : next)
					collect(l, n, targets, seen);
		}
	}
}
