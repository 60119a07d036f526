package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Writes a {@link Facilities} container to a facilities XML file (UTF-8): one {@code <facility>}
 * per location carrying its coordinates, a {@code linkId} and {@code desc} attribute when present,
 * the {@code <activity>} options with their capacities and open times, and the remaining attributes.
 * An optional coordinate transform can map the output coordinates.
 *
 * <p>The format follows the MATSim {@code facilities_v2.dtd}.
 *
 * @see FacilitiesReader
 */
public class FacilitiesWriter
{
	private final Facilities facilities;
	private UnaryOperator<MStudioCoord> coordinateTransform;

	/**
	 * Installs a transform applied to every outgoing coordinate. Fluent: returns this writer.
	 */
	public FacilitiesWriter setCoordinateTransform(UnaryOperator<MStudioCoord> transform)
	{
		this.coordinateTransform = transform;
		return this;
	}

	private MStudioCoord out(MStudioCoord c)
	{
		return coordinateTransform != null && c != null ? coordinateTransform.apply(c) : c;
	}

	/**
	 * Creates a writer for the given set of facilities.
	 *
	 * @param facilities the facilities to serialise
	 */
	public FacilitiesWriter(Facilities facilities)
	{
		this.facilities = facilities;
	}

	/**
	 * Writes the facilities to the given XML file.
	 *
	 * @param filename the target file path
	 * @throws IOException if writing fails
	 */
	public void write(String filename) throws IOException
	{
		try (BufferedWriter writer = buildWriter(filename))
		{
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write("<!DOCTYPE facilities SYSTEM \"http://www.matsim.org/files/dtd/facilities_v2.dtd\">\n");
			writer.write("<facilities");

			// Only the keys listed as root XML attributes go into the opening tag; every other
			// root attribute is written below as an attributes block, and the exclusion list keeps
			// the two from overlapping.
			for (String key : FacilitiesReader.ROOT_XML_ATTRIBUTES)
			{
				Object value = facilities.getAttributes().getAttribute(key);
				if (value != null)
				{
					writer.write(" " + key + "=\"");
					writeXmlEscaped(writer, value.toString());
					writer.write("\"");
				}
			}
			writer.write(">\n");
			writeAttributesExcluding(writer, facilities.getAttributes(), "\t",
				FacilitiesReader.ROOT_XML_ATTRIBUTES);

			for (Facility facility : facilities.getFacilities().values())
			{
				writer.write("\t<facility id=\"");
				writeXmlEscaped(writer, facility.getId().toString());
				// The transform applies only on output, so the stored coordinates are never
				// changed. A null coordinate passes through untransformed, and then no x, y or z
				// is written.
				MStudioCoord coord = out(facility.getCoord());
				writer.write("\"");
				if (coord != null)
				{
					writer.write(" x=\"");
					writer.write(String.valueOf(coord.getX()));
					writer.write("\" y=\"");
					writer.write(String.valueOf(coord.getY()));
					writer.write("\"");
					if (coord.hasZ())
					{
						writer.write(" z=\"" + coord.getZ() + "\"");
					}
				}
				// The linkId goes into the facility tag as an XML attribute and is left out of the
				// attributes block below, so it is never written twice.
				Object linkId = facility.getLinkId() != null ? facility.getLinkId()
					: facility.hasAttributes() ? facility.getAttributes().getAttribute("linkId") : null;
				if (linkId != null)
				{
					writer.write(" linkId=\"");
					writeXmlEscaped(writer, linkId.toString());
					writer.write("\"");
				}
				// Like linkId, desc is on the exclusion list further down, so a facility with
				// desc writes it only as a tag attribute.
				if (facility.hasAttributes()
					&& facility.getAttributes().getAttribute("desc") != null)
				{
					writer.write(" desc=\"");
					writeXmlEscaped(writer, facility.getAttributes().getAttribute("desc").toString());
					writer.write("\"");
				}
				writer.write(">\n");

				if (facility.getFacilityActivityOptions() != null)
				{
					for (FacilityActivityOption option : facility.getFacilityActivityOptions())
					{
						writer.write("\t\t<activity type=\"");
						writeXmlEscaped(writer, option.getActivityType());
						writer.write("\">\n");

						// An infinite capacity means unbounded, so the capacity element is left
						// out entirely.
						if (option.getCapacity() != Double.POSITIVE_INFINITY)
						{
							writer.write("\t\t\t<capacity value=\"");
							// A whole-number capacity is written without a fractional part, so 5.0
							// comes out as "5" and 2.5 stays "2.5".
							if (option.getCapacity() == Math.floor(option.getCapacity()))
							{
								writer.write(String.valueOf((long) option.getCapacity()));
							}
							else
							{
								writer.write(String.valueOf(option.getCapacity()));
							}
							writer.write("\" />\n");
						}

						// When a facility has no open times, an empty list stands in, so no
						// opentime elements are written.
						for (FacilityActivityOption.OpenTime ot : option.hasOpenTimes() ? option.getOpenTimes() : List.<FacilityActivityOption.OpenTime>of())
						{
							writer.write("\t\t\t<opentime ");
							if (ot.getDay() != null)
							{
								// Day and times are written without escaping, which relies on
								// their string forms holding no XML-special characters.
								writer.write("day=\"" + ot.getDay() + "\" ");
							}
							if (ot.getStartTime() != null)
							{
								writer.write("start_time=\"" + ot.getStartTime() + "\" ");
							}
							if (ot.getEndTime() != null)
							{
								writer.write("end_time=\"" + ot.getEndTime() + "\" ");
							}
							writer.write("/>\n");
						}

						writer.write("\t\t</activity>\n");
					}
				}

				if (facility.hasAttributes())
				{
					writeAttributesExcluding(writer, facility.getAttributes(), "\t\t",
						"linkId", "desc");
				}

				writer.write("\t</facility>\n");
			}

			writer.write("</facilities>\n");
		}
	}

	/**
	 * Opens an attributes block only if at least one key is not excluded, so an element whose
	 * attributes are all excluded gets no empty block.
	 */
	private void writeAttributesExcluding(Writer writer, MStudioAttributes attributes, String indent, String... excludedKeys) throws IOException
	{
		if (attributes == null || attributes.getAsMap().isEmpty())
		{
			return;
		}
		List<String> excludedList = Arrays.asList(excludedKeys);
		boolean hasGenericElements = false;
		for (String key : attributes.getAsMap().keySet())
		{
			if (!excludedList.contains(key))
			{
				hasGenericElements = true;
				break;
			}
		}

		if (!hasGenericElements)
		{
			return;
		}

		writer.write(indent);
		writer.write("<attributes>\n");
		for (Map.Entry<String, MStudioAttributes.AttributeEntry> e : attributes.getEntries())
		{
			if (excludedList.contains(e.getKey()))
			{
				continue;
			}
			writer.write(indent);
			writer.write("\t<attribute name=\"");
			writeXmlEscaped(writer, e.getKey());
			writer.write("\" class=\"");
			writeXmlEscaped(writer, e.getValue().getClassName());
			writer.write("\">");
			// The value is written as element text through toString, so only its class name keeps
			// the type for a reader to restore.
			writeXmlContent(writer, e.getValue().getValue().toString());
			writer.write("</attribute>\n");
		}
		writer.write(indent);
		writer.write("</attributes>\n");
	}

	/**
	 * Opens the writer for the facilities file.
	 */
	private BufferedWriter buildWriter(String filename) throws IOException
	{
		return MStudioStreams.newXmlWriter(filename);
	}

	/**
	 * Writes an XML attribute value, escaped.
	 */
	private void writeXmlEscaped(Writer writer, String text) throws IOException
	{
		MStudioXmlEscape.writeAttributeValue(writer, text);
	}

	/**
	 * Writes the text content of an XML element, escaped.
	 */
	private void writeXmlContent(Writer writer, String text) throws IOException
	{
		MStudioXmlEscape.writeContent(writer, text);
	}
}
