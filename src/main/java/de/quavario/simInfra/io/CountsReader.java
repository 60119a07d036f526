package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.countstations.Counts;

import java.io.InputStream;
import java.util.Stack;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A MATSim data reader for loading traffic count data (volumes, speeds) from an XML file into a {@link Counts}
 * container, used for <strong>Demand Calibration and Validation</strong>.
 * <p>
 * This class implements a streaming SAX parser for the MATSim {@code counts_v2.xsd} format. The reader
 * automatically handles compressed files and rejects files that do not reference {@code counts_v2.xsd}.
 * </p>
 *
 * @see CountsWriter
 * @see Counts
 */
public class CountsReader {
	
	private final Counts counts;
	
	/**
	 * Constructs the reader.
	 *
	 * @param counts The {@link Counts} container to be populated.
	 */
	public CountsReader(Counts counts) {
		this.counts = counts;
	}

	/**
	 * Reads a traffic count file from the specified path, supporting GZIP compression.
	 *
	 * @param filename The path to the count file.
	 * @throws Exception If file access, format validation, or XML parsing fails.
	 */
	public void readFile(String filename) throws Exception {
		
		// Default callback using System.out
		readFile(filename, System.out::println);
	}
	
	/**
	 * Reads a traffic count file from the specified path, supporting GZIP compression.
	 *
	 * @param filename The path to the count file.
	 * @param statusConsumer Status callback; currently not used by this reader
	 * @throws Exception If file access, format validation, or XML parsing fails.
	 */
	public void readFile(String filename, Consumer<String> statusConsumer
			) throws Exception{
		
		 // try-with-resources closes the file stream even when the header check or parsing throws.
		 try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
		
			 InputStream bufferedIs = MStudioStreams.markForSniff(is);

			// Validate the file is a supported counts v2 file
			String header = MStudioStreams.readHeader(bufferedIs, "a MATSim counts file");
			// Only the opening header is checked, so a file that names counts_v2.xsd anywhere in
			// that text passes regardless of its structure.
			if (!header.contains("counts_v2.xsd")) {
	            // Rejecting here, before reset and parse, means nothing is added to counts for an
	            // unsupported file.
	            throw new SAXException("The provided file is not a supported MATSim counts file. Only files referencing counts_v2.xsd are supported.");
	        }
			// Reset stream for SAX parsing
			bufferedIs.reset();		
			
			// Parse the XML file
			SAXParser saxParser = MStudioXmlParsers.newSaxParser(true);
			// The same Counts instance is filled in place; reading a second file adds to what is
			// already there.
			saxParser.parse(bufferedIs, new CountsHandler(counts));

		}
							
	}
	
	/**
	 * SAX handler for parsing the Counts XML file.
	 */
	private static class CountsHandler extends DefaultHandler {
		
		private final Counts counts;
		private final Stack<Object> contextStack = new Stack<>();
		private CountStation currentCount = null;
		private CountMeasurement currentMeasurement = null;
		
		private String currentAttributeName = null;
        private String currentAttributeClass = null;
        private StringBuilder currentAttributeValue = null;

		public CountsHandler(Counts counts) {
			this.counts = counts;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Use local name if available, otherwise use qualified name
			String elementName = localName.isEmpty() ? qName : localName;
			
			switch (elementName) {
				case "counts":
					String year = attributes.getValue("year");
					// A non-numeric year throws NumberFormatException out of the parse instead of
					// being skipped.
					if (year != null) counts.setYear(Integer.parseInt(year));
					
					String description = attributes.getValue("description");
					if (description != null) counts.setDescription(description);
					
					String name = attributes.getValue("name");
					if (name != null) counts.setName(name);
					
					String source = attributes.getValue("source");
					if (source != null) counts.setSource(source);
					
					contextStack.push(counts);
					break;
					
				case "location":
					String refId = attributes.getValue("refId");
					String stationName = attributes.getValue("name");
					// refId is passed on even when absent; how a null link ID is handled depends
					// on Id.createIdForLink.
					currentCount = counts.createAndAddCount(Id.createIdForLink(refId), stationName);
					
					String refType = attributes.getValue("refType");
					if (refType != null) currentCount.setRefType(refType);
					
					String id = attributes.getValue("id");
					if (id != null) currentCount.setId(id);
					
					description = attributes.getValue("description");
					if (description != null) currentCount.setDescription(description);
					
					String x = attributes.getValue("x");
					if (x != null) currentCount.setX(Double.parseDouble(x));
					
					String y = attributes.getValue("y");
					if (y != null) currentCount.setY(Double.parseDouble(y));
					
					contextStack.push(currentCount);
					break;

				case "measurements":
					String networkMode = attributes.getValue("networkMode");
					String intervalStr = attributes.getValue("interval");
					// Missing interval defaults to 3600 seconds, i.e. hourly data; a malformed one
					// throws.
					int interval = intervalStr != null ? Integer.parseInt(intervalStr) : 3600;
					String type = attributes.getValue("type");
					if (type == null) type = "volumes";
					
					// Without an enclosing location or a networkMode the measurement is skipped,
					// and its values are then dropped by the null check in the value case.
					if (currentCount != null && networkMode != null) {
						currentMeasurement = currentCount.createMeasurement(networkMode, type, interval);
					}
					
					// null may be pushed here; the push still keeps the stack in step with the pop
					// in endElement.
					contextStack.push(currentMeasurement);
					break;

				case "value":
					if (currentMeasurement != null) {
						String t = attributes.getValue("t");
						String val = attributes.getValue("val");
						
						if (t != null && val != null) {
							// Values missing t or val are ignored silently, but a non-numeric one
							// throws and stops the parse.
							currentMeasurement.addValue(Double.parseDouble(t), Double.parseDouble(val));
						}
					}
					break;
					
				case "attributes":
					// Container element - no special handling needed
					break;
					
				case "attribute":
					currentAttributeName = attributes.getValue("name");
					currentAttributeClass = attributes.getValue("class");
					currentAttributeValue = new StringBuilder();
					break;	
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			if (currentAttributeValue != null) {
				// SAX may deliver one text node in several chunks, so text is appended, not
				// assigned.
				currentAttributeValue.append(ch, start, length);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			String elementName = localName.isEmpty() ? qName : localName;
			
			// Pop context when leaving major elements
			if ("counts".equals(elementName) || "location".equals(elementName) || "measurements".equals(elementName)) {
				if (!contextStack.isEmpty()) {
					contextStack.pop();
				}
				if ("measurements".equals(elementName)) {
					currentMeasurement = null;
				}
				if ("location".equals(elementName)) {
					currentCount = null;
				}
			} else if ("attribute".equals(elementName)) {
	            if (currentAttributeName != null && !contextStack.isEmpty()) {
	                // The top of the stack decides the owner: attributes under counts go to the
	                // container, those under location to the station; under measurements nothing
	                // is stored.
	                Object context = contextStack.peek();
	                Object value = parseAttributeValue(currentAttributeValue.toString(), currentAttributeClass);
	                if (context instanceof Counts) ((Counts) context).getAttributes().putAttribute(currentAttributeName, value);
	                else if (context instanceof CountStation) ((CountStation) context).getAttributes().putAttribute(currentAttributeName, value);
	            }
	            // Resetting here stops whitespace between later elements from being collected as
	            // attribute text.
	            currentAttributeName = null; currentAttributeClass = null; currentAttributeValue = null;
	        }
		}
		
		/**
		 * Parses the attribute value based on its class type. If the type is
		 * unknown or cannot be parsed, a plain String is returned.
		 */
		private Object parseAttributeValue(String valStr, String className) {
			if (valStr == null) return null;
	        if (className == null) return valStr;
	        try {
	            switch (className) {
	                // A value that fails to parse as its declared number type is kept as its raw
	                // String instead of failing the read.
	                case "java.lang.Integer": return Integer.parseInt(valStr);
	                case "java.lang.Double": return Double.parseDouble(valStr);
	                // Boolean.parseBoolean never throws; any text other than "true" in any case
	                // becomes false.
	                case "java.lang.Boolean": return Boolean.parseBoolean(valStr);
	                case "java.lang.Long": return Long.parseLong(valStr);
	                case "java.lang.Float": return Float.parseFloat(valStr);
	            }
	        } catch (NumberFormatException e) { return valStr; }
	        return valStr;
		}
	}
}
