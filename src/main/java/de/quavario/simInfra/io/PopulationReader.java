/*
 * Reads a MATSim population file into the scenario: it checks the DOCTYPE header for a supported
 * population or plans DTD, rewinds the stream and parses it with PopulationStreamReader's handler,
 * which fills the scenario's population and facilities.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioScenarioContainer;

import java.io.InputStream;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

public class PopulationReader {

	private final MStudioScenarioContainer scenario;

	public PopulationReader(MStudioScenarioContainer scenario) {
		this.scenario = scenario;
	}

	public void readFile(String filename) throws Exception {
		readFile(filename, System.out::println);
	}

	public void readFile(String filename, Consumer<String> statusConsumer) throws Exception {
		try {
			// Open → decompress if needed → buffer for sniff
			try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
				InputStream bufferedIs = MStudioStreams.markForSniff(is);

				String header = MStudioStreams.readHeader(bufferedIs, "a MATSim population file");
				// Six DTD names pass: population or plans for each of v4, v5 and v6.
				if (!header.contains("population_v6.dtd") && !header.contains("plans_v6.dtd") &&
				    !header.contains("population_v5.dtd") && !header.contains("plans_v5.dtd") &&
				    !header.contains("population_v4.dtd") && !header.contains("plans_v4.dtd")) {
					throw new SAXException("The provided file is not a supported MATSim population file. Only files referencing v4, v5, or v6 DTDs are supported.");
				}

				// Rewinds past the header bytes readHeader consumed so the parser sees the whole
				// document.
				bufferedIs.reset();

				SAXParser saxParser = MStudioXmlParsers.newSaxParser();
				PopulationStreamReader.PopulationReaderHandler handler = new PopulationStreamReader.PopulationReaderHandler(
						scenario.getPopulation(), scenario.getFacilities());
				saxParser.parse(bufferedIs, handler);
			}
		} catch (SAXException se) {
			// SAX errors, including the unsupported-header error above, propagate unchanged; any
			// other failure is wrapped with the file name.
			throw se;
		} catch (Exception e) {
			throw new Exception("Error parsing population file: " + filename, e);
		}
	}
}
