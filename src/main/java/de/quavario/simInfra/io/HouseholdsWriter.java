/*
 * Writes each household of a Households container as households XML: a root element with namespace
 * and schema location, then per household its id, its member and vehicle references, its income
 * and its attributes. The personId, vehicleDefinitionId and income elements are ones that
 * HouseholdsReader reads back.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.population.Person;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

/** Writes households to a MATSim households XML file. */
public class HouseholdsWriter
{
	private final Households households;

	/**
	 * @param households the container whose households are written out
	 */
	public HouseholdsWriter(Households households)
	{
		this.households = households;
	}

	/**
	 * Writes the households to the file at the given path. The member, vehicle and income elements
	 * are only written when the household has them.
	 */
	public void write(String filename) throws IOException
	{
		// Try-with-resources closes the writer even when a write throws midway.
		try (BufferedWriter w = MStudioStreams.newXmlWriter(filename))
		{
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.write("<households xmlns=\"http://www.matsim.org/files/dtd\" "
					+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "xsi:schemaLocation=\"http://www.matsim.org/files/dtd "
					+ "http://www.matsim.org/files/dtd/households_v1.0.xsd\">\n");
			for (Household h : households.getHouseholds().values())
			{
				w.write("\t<household id=\"" + attr(h.getId().toString()) + "\">\n");
				// An empty member list writes no <members> wrapper at all, and the reader then
				// leaves the list empty.
				if (!h.getMemberIds().isEmpty())
				{
					w.write("\t\t<members>\n");
					for (Id<Person> p : h.getMemberIds())
						w.write("\t\t\t<personId refId=\"" + attr(p.toString()) + "\"/>\n");
					w.write("\t\t</members>\n");
				}
				if (!h.getVehicleIds().isEmpty())
				{
					w.write("\t\t<vehicles>\n");
					for (String v : h.getVehicleIds())
						w.write("\t\t\t<vehicleDefinitionId refId=\"" + attr(v) + "\"/>\n");
					w.write("\t\t</vehicles>\n");
				}
				if (h.getIncome() != null)
				{
					w.write("\t\t<income");
					if (h.getIncomeCurrency() != null)
						w.write(" currency=\"" + attr(h.getIncomeCurrency()) + "\"");
					if (h.getIncomePeriod() != null)
						w.write(" period=\"" + h.getIncomePeriod().xmlName() + "\"");
					// toPlainString avoids exponent form, so an income stored as 1E+3 is written
					// as 1000, which the reader's BigDecimal parse accepts either way.
					w.write(">" + h.getIncome().toPlainString() + "</income>\n");
				}
				writeAttributes(w, h.getAttributes());
				w.write("\t</household>\n");
			}
			w.write("</households>\n");
		}
	}

	private static void writeAttributes(BufferedWriter w, MStudioAttributes attributes) throws IOException
	{
		// Skipping an empty map means no empty <attributes> block is written.
		if (attributes.isEmpty())
			return;
		w.write("\t\t<attributes>\n");
		for (Map.Entry<String, MStudioAttributes.AttributeEntry> e : attributes.getEntries())
		{
			Object value = e.getValue().getValue();
			w.write("\t\t\t<attribute name=\"" + attr(e.getKey()) + "\" class=\""
					+ attr(e.getValue().getClassName()) + "\">");
			// A null value becomes empty content; reading it back with class java.lang.Integer
			// makes Integer.valueOf("") fail, so the reader keeps the empty string.
			w.write(MStudioXmlEscape.content(value == null ? "" : value.toString()));
			w.write("</attribute>\n");
		}
		w.write("\t\t</attributes>\n");
	}

	/**
	 * Escapes text for use inside a double-quoted XML attribute.
	 */
	private static String attr(String s)
	{
		return MStudioXmlEscape.attributeValue(s);
	}
}
