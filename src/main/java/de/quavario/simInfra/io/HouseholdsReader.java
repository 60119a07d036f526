package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads households into a {@link Households} container (MATSim {@code households_v1.0}): the
 * {@code <household>} elements with their id, member ids, vehicle ids, income (with currency and
 * period) and {@code <attribute>}s.
 *
 * <p>A member is a {@code <personId refId>}, a vehicle a {@code <vehicleDefinitionId refId>}. This
 * reader never resolves a reference: the ids are only remembered, so a household whose members or
 * vehicles are unknown is still read completely.
 */
public class HouseholdsReader
{
	private final Households households;

	/**
	 * @param households the container households are added to
	 */
	public HouseholdsReader(Households households)
	{
		this.households = households;
	}

	/**
	 * Whether the file is a households file, judged by a {@code <households} tag near its start.
	 *
	 * @param file the candidate file, decompressed if it is compressed
	 * @return {@code true} for a {@code households} file, else {@code false}
	 */
	public static boolean looksLikeHouseholds(File file)
	{
		try (InputStream is = MStudioStreams.openMaybeCompressed(file))
		{
			BufferedInputStream marked = MStudioStreams.markForSniff(is);
			return MStudioStreams.readHeader(marked, "a households file").contains("<households");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Reads the given file.
	 *
	 * @param filename the households file, plain XML or compressed
	 * @throws Exception if the file cannot be read or is not a households file
	 */
	public void readFile(String filename) throws Exception
	{
		try (InputStream is = MStudioStreams.openMaybeCompressed(filename))
		{
			// Check the header first, then rewind and parse the same stream.
			BufferedInputStream marked = MStudioStreams.markForSniff(is);
			String header = MStudioStreams.readHeader(marked, "a MATSim households file");
			if (!header.contains("<households"))
				throw new SAXException("The file is not a MATSim households file (no <households> element at its start).");

			// The header sniff used up bytes from the stream; resetting to the mark lets the
			// parser start over from the beginning.
			marked.reset();
			SAXParser parser = MStudioXmlParsers.newSaxParser(true);
			parser.parse(marked, new Handler(households));
		}
	}

	private static final class Handler extends DefaultHandler
	{
		private final Households households;
		private Household current;

		/** The text of the element currently being read - the income amount, an attribute value. */
		private StringBuilder text;
		private String attributeName;
		private String attributeClass;

		Handler(Households households)
		{
			this.households = households;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
				throws SAXException
		{
			// The local name is empty when the parser is not namespace-aware, so the qualified
			// name is used instead.
			String tag = localName.isEmpty() ? qName : localName;
			switch (tag)
			{
				case "household" -> {
					String id = atts.getValue("id");
					if (id == null)
						throw new SAXException("A <household> has no id (household no. " + (households.size() + 1) + ").");
					current = new Household(Id.createId(id, Household.class));
				}
				// Deliberately not resolved, not looked up, not anything but remembered. See class javadoc.
				case "personId" -> {
					// Members, vehicles, income and attributes found outside a household are
					// skipped instead of failing.
					if (current != null)
						current.getMemberIds().add(Id.createIdForPerson(ref(atts, tag)));
				}
				case "vehicleDefinitionId" -> {
					if (current != null)
						current.getVehicleIds().add(ref(atts, tag));
				}
				case "income" -> {
					if (current == null)
						return;
					String period = atts.getValue("period");
					// A missing period is stored as null, while a period that is present but
					// unrecognised aborts the read.
					Household.IncomePeriod p = Household.IncomePeriod.fromXml(period);
					// An unknown period is rejected rather than silently dropped.
					if (period != null && p == null)
						throw fail("has an income with an unknown period \"" + period
								+ "\" (year, month, week, day, hour or second)");
					current.setIncomePeriod(p);
					current.setIncomeCurrency(atts.getValue("currency"));
					// Setting a buffer turns on text collection in characters(); clearing it to
					// null in endElement turns it off again.
					text = new StringBuilder();
				}
				case "attribute" -> {
					if (current == null)
						return;
					attributeName = atts.getValue("name");
					attributeClass = atts.getValue("class");
					text = new StringBuilder();
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (text != null)
				text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			String tag = localName.isEmpty() ? qName : localName;
			switch (tag)
			{
				case "household" -> {
					if (current != null)
						households.add(current);
					// Cleared so that elements between households cannot attach to the one just
					// added.
					current = null;
				}
				case "income" -> {
					if (current == null || text == null)
						return;
					String value = text.toString().trim();
					text = null;
					// An empty or all-whitespace income keeps the household without an amount but
					// still with its period and currency.
					if (value.isEmpty())
						return;
					try
					{
						current.setIncome(new BigDecimal(value));
					}
					catch (NumberFormatException e)
					{
						throw fail("has an income that is not a number: \"" + value + "\"");
					}
				}
				case "attribute" -> {
					if (current == null || text == null)
						return;
					if (attributeName != null)
					{
						String value = text.toString();
						// With no class given, the value is stored as a string and String is
						// recorded as its class, so writing it out again gives a valid class
						// attribute.
						current.getAttributes().putAttribute(attributeName,
								parseAttributeValue(value, attributeClass),
								attributeClass != null ? attributeClass : String.class.getName());
					}
					// Reset even when the name is missing, so the next attribute does not inherit
					// stale state.
					text = null;
					attributeName = null;
					attributeClass = null;
				}
			}
		}

		/**
		 * The {@code refId} of a member or vehicle element; fails if it is missing.
		 */
		private String ref(Attributes atts, String tag) throws SAXException
		{
			String refId = atts.getValue("refId");
			if (refId == null)
				throw fail("has a <" + tag + "> without refId");
			return refId;
		}

		/**
		 * The message names the household id when one is open, for example: Household "h1" has a
		 * <personId> without refId.
		 */
		private SAXException fail(String what)
		{
			return new SAXException("Household " + (current != null ? "\"" + current.getId() + "\" " : "")
					+ what + ".");
		}
	}

	/**
	 * Parses an attribute value according to the declared XML {@code class}.
	 * The XML carries only a string; this restores the number and boolean types. Values whose class
	 * is absent, not a known scalar, or that do not parse stay as the original string.
	 */
	static Object parseAttributeValue(String value, String className)
	{
		if (className == null)
			return value;
		try
		{
			return switch (className) {
				case "java.lang.Integer" -> Integer.valueOf(value.trim());
				case "java.lang.Long" -> Long.valueOf(value.trim());
				case "java.lang.Double" -> Double.valueOf(value.trim());
				case "java.lang.Float" -> Float.valueOf(value.trim());
				// Boolean.valueOf never throws, so any text other than "true", ignoring case,
				// becomes false.
				case "java.lang.Boolean" -> Boolean.valueOf(value.trim());
				default -> value;
			};
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}
}
