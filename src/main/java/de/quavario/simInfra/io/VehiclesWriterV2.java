/*
 * Writes a Vehicles container as an XML vehicle-definitions document: an XML header and root
 * element, one vehicleType element per type, one vehicle element per vehicle, then the closing
 * root tag. write drives the whole pass through a single buffered writer from MStudioStreams, and
 * try-with-resources closes it even when a write throws. Ids, names, the network mode and
 * descriptions pass through MStudioXmlEscape, while capacity, size, speed and cost values are
 * appended by string concatenation. writeAttributes serves types, engine information, cost
 * information and vehicles alike, differing only in indentation.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class VehiclesWriterV2 {

	/**
	 * Held by reference, so changes made to the container before write is called appear in the
	 * output.
	 */
	private final Vehicles vehicles;

	public VehiclesWriterV2(Vehicles vehicles) {
		this.vehicles = vehicles;
	}

	/**
	 * Element order follows the iteration order of the two maps Vehicles returns, and every type
	 * is written before any vehicle.
	 */
	public void write(String filename) throws IOException {
		try (BufferedWriter writer = buildWriter(filename)) {

			writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write( "<vehicleDefinitions xmlns=\"http://www.matsim.org/files/dtd\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"http://www.matsim.org/files/dtd " +
					"http://www.matsim.org/files/dtd/vehicleDefinitions_v2.0.xsd\">\n");

			// A null type map skips the whole section, while the root element is still opened and
			// closed, so the result stays well formed.
			if (vehicles.getVehicleTypes() != null) {
				for (VehicleType type : vehicles.getVehicleTypes().values()) {
					writer.write( "\t<vehicleType id=\"");
					writeXmlEscaped(writer, type.getId().toString());
					writer.write("\">\n");

					// Type attributes
					if (type.getAttributes() != null && !type.getAttributes().getAsMap().isEmpty()) {
						// An empty attribute map writes no attributes block at all, not an empty
						// one.
						writeAttributes(writer, type.getAttributes(), "\t\t");
					}

					// Type description
					if (type.getDescription() != null && !type.getDescription().isEmpty()) {
						writer.write( "\t\t<description>");
						writeXmlContent(writer, type.getDescription());
						writer.write("</description>\n");
					}

					// Type capacity
					if (type.getVehicleCapacity().isDefined()) {
						// Written only when isDefined is true; each of the five fields becomes an
						// XML attribute only when non-null, so a capacity holding just 4 seats
						// yields <capacity seats="4" />.
						writer.write("\t\t<capacity");
						if (type.getVehicleCapacity().getNumberOfSeats() != null)
							writer.write(" seats=\"" + type.getVehicleCapacity().getNumberOfSeats() + "\"");
						if (type.getVehicleCapacity().getStandingRoom() != null)
							writer.write(" standingRoomInPersons=\"" + type.getVehicleCapacity().getStandingRoom() + "\"");
						if (type.getVehicleCapacity().getVolumeInCubicMeters() != null)
							writer.write(" volumeInCubicMeters=\"" + type.getVehicleCapacity().getVolumeInCubicMeters() + "\"");
						if (type.getVehicleCapacity().getWeightInTons() != null)
							writer.write(" weightInTons=\"" + type.getVehicleCapacity().getWeightInTons() + "\"");
						if (type.getVehicleCapacity().getOther() != null)
							writer.write(" other=\"" + type.getVehicleCapacity().getOther() + "\"");
						writer.write(" />\n");
					}

					// Type vehicle length
					if (type.getVehicleLength() != null)
						writer.write("\t\t<length meter=\"" + type.getVehicleLength() + "\" />\n");

					// Type vehicle width
					if (type.getWidth() != null)
						writer.write("\t\t<width meter=\"" + type.getWidth() + "\" />\n");

					// Type maximum velocity
					if (type.getMaxVelocity() != null)
						writer.write("\t\t<maximumVelocity meterPerSecond=\"" + type.getMaxVelocity() + "\" />\n");

					// Type engine information
					if (type.getEngineInformation() != null && !type.getEngineInformation().getAttributes().getAsMap().isEmpty()) {
						// Engine information is expressed only through its attributes, so a
						// non-null engine object with an empty attribute map produces no element.
						writer.write( "\t\t<engineInformation>\n");
						writeAttributes(writer, type.getEngineInformation().getAttributes(), "\t\t\t");
						writer.write("\t\t</engineInformation>\n");
					}

					// Type cost information
					VehicleType.CostInformation costs = type.getCostInformation();
					// Self-closes after the cost attributes when there are no extra attributes;
					// otherwise it opens, nests the attributes block and writes an explicit end
					// tag.
					if (costs != null) {
						writer.write( "\t\t<costInformation");
						if (costs.getFixedCostsPerDay() != null)
							writer.write(" fixedCostsPerDay=\"" + costs.getFixedCostsPerDay() + "\"");
						if (costs.getCostsPerMeter() != null)
							writer.write(" costsPerMeter=\"" + costs.getCostsPerMeter() + "\"");
						if (costs.getCostsPerSecond() != null)
							writer.write(" costsPerSecond=\"" + costs.getCostsPerSecond() + "\"");
						if (costs.getAttributes() != null && !costs.getAttributes().getAsMap().isEmpty()) {
							writer.write( ">\n");
							writeAttributes(writer, costs.getAttributes(), "\t\t\t");
							writer.write("\t\t</costInformation>\n");
						} else {
							writer.write(" />\n");
						}
					}

					// Type passenger car equivalents
					if (type.getPCE() != null)
						writer.write("\t\t<passengerCarEquivalents pce=\"" + type.getPCE() + "\" />\n");

					// Type network mode
					if (type.getNetworkMode() != null) {
						// Besides the id, the network mode is the only type-level string escaped
						// as an attribute value.
						writer.write( "\t\t<networkMode networkMode=\"");
						writeXmlEscaped(writer, type.getNetworkMode());
						writer.write("\" />\n");
					}

					// Type flow efficiency factor
					if (type.getFlowEfficiencyFactor() != null)
						writer.write("\t\t<flowEfficiencyFactor factor=\"" + type.getFlowEfficiencyFactor() + "\" />\n");

					writer.write("\t</vehicleType>\n");
				}
			}

			if (vehicles.getVehicles() != null) {
				for (Vehicle vehicle : vehicles.getVehicles().values()) {
					String vehicleId = vehicle.getId().toString();
					writer.write( "\t<vehicle id=\"");
					writeXmlEscaped(writer, vehicleId);
					writer.write("\" type=\"");
					// The type reference is the type's id, so a vehicle whose getVehicleType
					// returns null throws a NullPointerException here and ends the write.
					writeXmlEscaped(writer, vehicle.getVehicleType().getId().toString());
					// With attributes the tag gets a body and an end tag; otherwise the open quote
					// and a self-closing tag are written together.
					if (vehicle.hasAttributes()) {
						writer.write( "\">\n");
						writeAttributes(writer, vehicle.getAttributes(), "\t\t");
						writer.write("\t</vehicle>\n");
					} else {
						writer.write("\" />\n");
					}
				}
			}
			writer.write( "</vehicleDefinitions>\n");
		}
	}

	/**
	 * Each entry becomes an attribute element whose class and name are escaped as attribute values
	 * and whose value, converted with toString, is escaped as element content; entry order follows
	 * getEntries.
	 */
	private void writeAttributes(BufferedWriter writer, MStudioAttributes attributes, String indent) throws IOException {
		writer.write(indent + "<attributes>\n");
		for (Map.Entry<String, MStudioAttributes.AttributeEntry> entry : attributes.getEntries()) {
			MStudioAttributes.AttributeEntry attr = entry.getValue();
			writer.write(indent + "\t<attribute class=\"");
			writeXmlEscaped(writer, attr.getClassName());
			writer.write("\" name=\"");
			writeXmlEscaped(writer, entry.getKey());
			writer.write("\">");
			writeXmlContent(writer, attr.getValue().toString());
			writer.write("</attribute>\n");
		}
		writer.write(indent + "</attributes>\n");
	}

	/**
	 * write owns the returned writer and closes it when done.
	 */
	private BufferedWriter buildWriter(String filename) throws IOException {
        return MStudioStreams.newXmlWriter(filename);
	}

    /**
     * Used for text placed inside quotes, such as ids and attribute names.
     */
    private void writeXmlEscaped(Writer writer, String text) throws IOException {
        MStudioXmlEscape.writeAttributeValue(writer, text);
    }

    /**
     * Used for text placed between tags: descriptions and attribute values.
     */
    private void writeXmlContent(Writer writer, String text) throws IOException {
        MStudioXmlEscape.writeContent(writer, text);
    }
}
