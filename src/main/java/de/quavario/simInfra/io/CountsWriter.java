package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.countstations.Counts;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Writes a MATSim {@code counts} container into the MATSim counts XML format, for <strong>Demand Calibration and Validation</strong>.
 * <p>
 * This class ensures that all count locations, their metadata, and their internal time-series 
 * {@link CountMeasurement} data are correctly serialized to a MATSim {@code counts_v2.xsd} file. It also
 * supports CRS transformation for coordinate data stored at the station level.
 * </p>
 *
 * @see CountsReader
 * @see Counts
 */
public class CountsWriter {
	
	private final Counts counts;
	private UnaryOperator<MStudioCoord> coordinateTransform; 
	
	/**
	 * Sets the transformer used to convert internal coordinate system (MATSim default) to the target
	 * output system (external).
	 *
	 * @param transform The {@link UnaryOperator} defining the transformation.
	 * @return This instance for method chaining.
	 */
	public CountsWriter setCoordinateTransform(UnaryOperator<MStudioCoord> transform) {
		this.coordinateTransform = transform;
		return this;
	}
	
	private MStudioCoord out(MStudioCoord src) {
		// With no transform, or a null coordinate, the input is returned unchanged.
		return coordinateTransform != null && src != null ? coordinateTransform.apply(src) : src;
	}
	
	/**
	 * Constructs the writer.
	 *
	 * @param counts The {@link Counts} container with the data.
	 */
	public CountsWriter(Counts counts) {
		this.counts = counts;
	}
	
	/**
	 * Writes the count data to the specified file.
	 *
	 * @param filename The path of the desired output file.
	 * @throws IOException if an I/O error occurs.
	 */
	public void write(String filename) throws IOException {
		try (BufferedWriter writer = buildWriter(filename)) {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write("<counts xmlns=\"http://www.matsim.org/files/dtd\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/counts_v2.xsd\"");
			
			if (counts.getName() != null) writer.write(" name=\"" + escapeXml(counts.getName()) + "\"");
			if (counts.getDescription() != null) writer.write(" description=\"" + escapeXml(counts.getDescription()) + "\"");
			if (counts.getSource() != null) writer.write(" source=\"" + escapeXml(counts.getSource()) + "\"");
			// A year of 0 is treated as unset and left out of the header.
			if (counts.getYear() != 0) writer.write(" year=\"" + counts.getYear() + "\"");
			writer.write(">\n");
			
			// Write container attributes
			writeAttributes(writer, counts.getAttributes(), "\t");
			
			// Iterate through all count locations
			for (CountStation count : counts.getCounts().values()) {
				// Every location needs a link ID; a station with a null link ID fails here with a
				// NullPointerException.
				writer.write("\t<location refId=\"" + escapeXml(count.getLinkId().toString()) + "\"");
				
				// Write optional location metadata
				if (count.getRefType() != null) writer.write(" refType=\"" + escapeXml(count.getRefType()) + "\"");
				if (count.getId() != null) writer.write(" id=\"" + escapeXml(count.getId()) + "\"");
				if (count.getStationName() != null) writer.write(" name=\"" + escapeXml(count.getStationName()) + "\"");
				if (count.getDescription() != null) writer.write(" description=\"" + escapeXml(count.getDescription()) + "\"");
				
				Double x = count.getX();
				Double y = count.getY();
				
				// If a transform is set and both coordinates exist, transform them
				if (x != null && y != null && coordinateTransform != null) {
					MStudioCoord transformedCoord = out(new MStudioCoord(x, y));
					x = transformedCoord.getX();
			        y = transformedCoord.getY(); 
				}
				
				// Write the (possibly transformed) coordinate
				if (x != null) writer.write(" x=\"" + x + "\"");
				if (y != null) writer.write(" y=\"" + y + "\"");
				
				writer.write(">\n");
				
				// Write station attributes
				writeAttributes(writer, count.getAttributes(), "\t\t");
				
				// Iterate through all measurements for this location
				for (CountMeasurement measurements : count.getMeasurements().values()) {
					writer.write("\t\t<measurements type=\"" + escapeXml(measurements.getType()) + "\"");
					writer.write(" networkMode=\"" + escapeXml(measurements.getNetworkMode()) + "\"");
					writer.write(" interval=\"" + measurements.getInterval() + "\">\n");
					
					// Write all time-series values
					for (Map.Entry<Double, Double> entry : measurements.getValues().entrySet()) {
						double time = entry.getKey();
						double value = entry.getValue();
						
						writer.write("\t\t\t\t<value t=\"");
						// Whole-second times are written without a fraction, e.g. 3600.0 becomes
						// "3600", while 90.5 stays "90.5".
						if (time == (long) time) {
							writer.write(String.valueOf((long) time));
						} else {
							writer.write(String.valueOf(time));
						}
						writer.write("\" val=\"" + value + "\" />\n");
					}
					
					writer.write("\t\t</measurements>\n");
				}
				
				writer.write("\t</location>\n\n");
			}
			
			writer.write("</counts>\n");
			
		}
	}
	
	private void writeAttributes(BufferedWriter writer,
			MStudioAttributes attributes, String indentation) throws IOException {
		
		// No attributes element is written for an empty map, so the element appears only when it
		// has content.
		if (attributes == null || attributes.getAsMap().isEmpty()) {
			return;
		}
		
		writer.write(indentation + "<attributes>\n");
		
		for (Map.Entry<String, Object> entry : attributes.getAsMap().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			
			writer.write(indentation + "\t<attribute name=\"" + escapeXml(key) + "\"");
			
			// We always write the class attribute for consistency, defaulting to String.
			if (value != null) {
				// The runtime class name is written so CountsReader can restore Integer, Double,
				// Boolean, Long and Float; other classes are read back as String.
				writer.write(" class=\"" + value.getClass().getName() + "\">");
				writer.write(escapeXmlContent(value.toString()));
			} else {
				// If value is null, we explicitly treat it as a String
				writer.write(" class=\"java.lang.String\">");
				// A null value is written as the text "null" with class String, so it reads back
				// as the String "null", not as null.
				writer.write("null"); // Write "null" for clarity if the value was actually null
			}
			
			writer.write("</attribute>\n");
		}
		
		writer.write(indentation + "</attributes>\n");
	}

	private BufferedWriter buildWriter(String filename) throws IOException {
		return MStudioStreams.newXmlWriter(filename);
	}
	
	private String escapeXml(String s) {
		return MStudioXmlEscape.attributeValue(s);
	}

	private String escapeXmlContent(String s) {
		return MStudioXmlEscape.content(s);
	}
}
