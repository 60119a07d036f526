package de.quavario.simInfra.io;

import de.quavario.simInfra.drt.DrtVehicle;
import de.quavario.simInfra.drt.DrtVehicles;

import java.io.InputStream;
import java.io.StringReader;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads DRT (Demand Responsive Transport) vehicle fleets from an XML file into a {@link DrtVehicles} container, for <strong>Multimodal Integration</strong>.
 * <p>
 * This class implements a streaming SAX parser for the MATSim DVRP/DRT vehicle definition format.
 * The XML format includes vehicle IDs, starting links, operational time windows (t_0 and t_1),
 * and maximum occupancy ({@code capacity}).
 * </p>
 * <p>
 * All successfully parsed vehicles are stored in the provided {@link DrtVehicles} container.
 * </p>
 *
 * @see DrtVehicles
 * @see DrtVehicle
 */
public class DrtVehicleReader {
	
	private final DrtVehicles vehicles;
	
	/**
	 * Constructs the reader.
	 *
	 * @param vehicles The {@link DrtVehicles} container to be populated.
	 */
	public DrtVehicleReader(DrtVehicles vehicles) {
		this.vehicles = vehicles;
	}
	
		/**
		 * Reads the fleet data from the specified path, supporting GZIP compression.
		 *
		 * @param filename The path to the DRT vehicle file.
		 * @throws Exception If file access, format validation, or XML parsing fails.
		 */
	    public void readFile(String filename) throws Exception {
	        // Default callback using System.out
	        readFile(filename, System.out::println);
	    }
	    
		/**
		 * Reads the fleet data from the specified path, supporting GZIP compression.
		 *
		 * @param filename The path to the DRT vehicle file.
		 * @param statusConsumer The logger to provide progress updates
		 * @throws Exception If file access, format validation, or XML parsing fails.
		 */
		public void readFile(String filename, Consumer<String> statusConsumer) throws Exception {
	        try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
	            InputStream bufferedIs = MStudioStreams.markForSniff(is);

	            // Validate the file is a supported DRT vehicles v1 file
	            String header = MStudioStreams.readHeader(bufferedIs, "a DVRP/DRT vehicles file");
	            // Only files naming dvrp_vehicles_v1.dtd in their header are accepted; others are
	            // rejected before any vehicle is added.
	            if (!header.contains("dvrp_vehicles_v1.dtd")) {
	                throw new SAXException("The provided file is not a valid DVRP/DRT vehicles file. Only files referencing 'dvrp_vehicles_v1.dtd' are supported.");
	            }

	            bufferedIs.reset();

	            // Parse the XML file
	            SAXParser saxParser = MStudioXmlParsers.newSaxParser();
	            saxParser.parse(bufferedIs, new DrtVehiclesHandler(vehicles));
	            statusConsumer.accept("Successfully loaded DRT vehicles from " + filename);
	        } catch (SAXException e) {
	            throw e;
	        } catch (Exception e) {
	            throw new Exception("Error parsing DRT vehicles file: " + filename, e);
	        }
	    }
	    
	 private static class DrtVehiclesHandler extends DefaultHandler {
		 private final DrtVehicles vehicles;

		 public DrtVehiclesHandler(DrtVehicles vehicles) {
	            this.vehicles = vehicles;
	     }

		 @Override
	     public void startElement(String uri, String localName, String qName, Attributes attributes) {
			 // Matching on qName means a namespace-prefixed vehicle element would not be
			 // recognised.
			 if ("vehicle".equals(qName)) {
				 String id = attributes.getValue("id");
				 String startLink = attributes.getValue("start_link");
				 
				 // Default operation time (0-to-24 hours)
				 double t_0 = 0;       // start operation time (seconds)
				 // 86400 seconds is 24 hours, so a vehicle without t_1 runs all day.
				 double t_1 = 86400;   // end operation time (seconds)
				 int capacity = 1;     // default capacity
				 
				 try {
					 // Each bad number is ignored on its own and keeps its default, so e.g. a
					 // malformed capacity still yields a vehicle with capacity 1.
					 if (attributes.getValue("t_0") != null) t_0 = Double.parseDouble(attributes.getValue("t_0"));    
				 } catch (NumberFormatException e) {}
				 
				 try {
					 if (attributes.getValue("t_1") != null) t_1 = Double.parseDouble(attributes.getValue("t_1"));
				 } catch (NumberFormatException e) {}
				 
				 try {
					 if (attributes.getValue("capacity") != null) capacity = Integer.parseInt(attributes.getValue("capacity"));
				 } catch (NumberFormatException e) {}
				 
				 DrtVehicle drtVehicle = new DrtVehicle(id,  startLink, t_0, t_1, capacity);
				 
				 vehicles.addVehicle(drtVehicle);
			 }
	     }
		 
		// Kein DTD laden
		 @Override
	     public InputSource resolveEntity(String publicId, String systemId) {
	         // Returning empty input for every external entity keeps the parser from fetching the
	         // referenced DTD.
	         return new InputSource(new StringReader(""));

	     }
	 }
}
