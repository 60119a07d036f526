/*
 * Loads a facilities XML file into the scenario's Facilities collection. readFile reads the
 * header, picks a SAX handler by the DTD name it mentions, rewinds the stream and parses it with
 * that handler. Both handlers track the facility and activity option currently open, so nested
 * activity, capacity and opentime elements attach to them, and they clear that state when the
 * element closes. The version 2 handler also collects typed attribute elements and stores them on
 * the enclosing facility or on the collection itself.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;

import java.io.InputStream;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FacilitiesReader {

    /**
     * Supplies the Facilities object that both handlers fill.
     */
    private final MStudioScenarioContainer scenario;

    public FacilitiesReader(MStudioScenarioContainer scenario) {
        this.scenario = scenario;
    }

    /**
     * Same as the two-argument form, with status lines printed to standard output.
     */
    public void readFile(String filename) throws Exception {
        // Report status messages to the console
        readFile(filename, System.out::println);
    }

    /**
     * Throws SAXException unwrapped, both for unsupported files and for XML errors; any other
     * failure is wrapped with the file name.
     */
    public void readFile(String filename, Consumer<String> statusConsumer) throws Exception {
        try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
            DefaultHandler handler;
            InputStream bufferedIs = MStudioStreams.markForSniff(is);
            String header = MStudioStreams.readHeader(bufferedIs, "a MATSim facilities file");

            // The v2 check runs first, so a header that names both DTDs is read with the v2
            // handler.
            if (header.contains("facilities_v2.dtd")) {
                statusConsumer.accept("Detected facilities v2 format.");
                handler = new FacilitiesV2Handler(scenario.getFacilities());
            } else if (header.contains("facilities_v1.dtd")) {
                statusConsumer.accept("Detected facilities v1 format. Note: <capacity> and <opentime> will be ignored.");
                handler = new FacilitiesV1Handler(scenario.getFacilities());
            } else {
                // Detection happens before parsing, so nothing is added to the facilities for an
                // unsupported file.
                throw new SAXException("The provided file is not a supported MATSim facilities file. Only files with 'facilities_v1.dtd' or 'facilities_v2.dtd' are supported.");
            }

            // Rewinds to the mark set by markForSniff so the parser starts at the beginning,
            // including the header just read.
            bufferedIs.reset();
            SAXParser saxParser = MStudioXmlParsers.newSaxParser();
            saxParser.parse(bufferedIs, handler);

        } catch (SAXException e) {
            // Rethrown as it is so the caller gets the original SAX message rather than the
            // generic wrapper below.
            throw e;
        } catch (Exception e) {
            throw new Exception("Error reading facilities file: " + filename, e);
        }
    }

    /**
     * Opening times without a day attribute are filed under "wk".
     */
    private static String openTimeDay(Attributes attributes) {
        String day = attributes.getValue("day");
        return (day != null) ? day : "wk";
    }

    // Read the free-form root XML attributes of a <facilities> element (e.g. name="...")
    // into the Facilities' own attribute collection.
    static final String[] ROOT_XML_ATTRIBUTES = {"name", "aggregation_layer", "xml:lang"};

    /**
     * Only the keys listed in ROOT_XML_ATTRIBUTES are copied, each as a string and only when
     * present.
     */
    private static void readRootAttributes(Attributes attributes, Facilities facilities) {
        for (String key : ROOT_XML_ATTRIBUTES) {
            String value = attributes.getValue(key);
            if (value != null) {
                facilities.getAttributes().putAttribute(key, value);
            }
        }
    }

    /**
     * Version 1 handler: facility, activity, capacity and opentime elements build the facility
     * tree, and other elements are ignored.
     */
    private static class FacilitiesV1Handler extends DefaultHandler {

        /**
         * Supplied by the SAX parser and passed to requiredDouble along with the element and
         * attribute names.
         */
        private Locator locator;
        @Override public void setDocumentLocator(Locator locator) { this.locator = locator; }

        private final Facilities facilities;

        /**
         * Set while inside a facility element and nulled at its end, so activities outside any
         * facility are skipped.
         */
        private Facility currentFacility;
        private FacilityActivityOption currentActivityOption;

        private final MStudioParsePool pool = new MStudioParsePool(0x100000);

        FacilitiesV1Handler(Facilities facilities) {
            this.facilities = facilities;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            switch (qName) {
                case "facilities":
                    // Root-level attributes (name, aggregation_layer, xml:lang).
                    readRootAttributes(attributes, facilities);
                    break;

                case "facility":
                    Id<Facility> id = Id.createId(attributes.getValue("id"), Facility.class);
                    // x and y are required, while z is optional and only when present gives a
                    // three-dimensional coordinate.
                    double x = MStudioXmlAttributes.requiredDouble(attributes, "facility", "x", locator);
                    double y = MStudioXmlAttributes.requiredDouble(attributes, "facility", "y", locator);
                    MStudioCoord coord;
                    if (attributes.getValue("z") != null) {
                        double z = Double.parseDouble(attributes.getValue("z"));
                        coord = new MStudioCoord(x, y, z);
                    } else {
                        coord = new MStudioCoord(x, y);
                    }
                    // The coordinate is routed through the pool before it is stored, as are
                    // activity type strings.
                    currentFacility = new Facility(id, pool.coord(coord));
                    facilities.addFacility(currentFacility);
                    break;

                case "activity":
                    if (currentFacility != null) {
                        String type = pool.text(attributes.getValue("type"));
                        currentActivityOption = new FacilityActivityOption(type);
                        currentFacility.addFacilityActivityOption(currentActivityOption);
                    }
                    break;

                case "capacity":
                    // capacity and opentime take effect only inside an activity; outside one they
                    // are ignored.
                    if (currentActivityOption != null) {
                        double capacityValue = Double.parseDouble(attributes.getValue("value"));
                        currentActivityOption.setCapacity(capacityValue);
                    }
                    break;

                case "opentime":
                    if (currentActivityOption != null) {
                        currentActivityOption.addOpenTime(openTimeDay(attributes),
                                        attributes.getValue("start_time"),
                                         attributes.getValue("end_time"));
                    }
                    break;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            switch (qName) {
                case "facility":
                    // A facility's attributes are compacted once its element is complete, since
                    // the handler adds nothing to it after this point.
                    if (currentFacility != null && currentFacility.hasAttributes()) currentFacility.getAttributes().compact();
                    currentFacility = null;
                    break;
                case "activity":
                    currentActivityOption = null;
                    break;
            }
        }
    }

    /**
     * Version 2 handler: like the version 1 handler, but it also reads linkId and desc on facility
     * elements and nested attribute elements with typed values.
     */
    private static class FacilitiesV2Handler extends DefaultHandler {

        private Locator locator;
        @Override public void setDocumentLocator(Locator locator) { this.locator = locator; }

        private final Facilities facilities;

        private Facility currentFacility;
        private FacilityActivityOption currentActivityOption;

        /**
         * Non-null only between an attribute start tag and its end tag; it gates text collection
         * in characters.
         */
        private String currentAttributeName;
        private String currentAttributeClass;

        /**
         * Cleared at each start tag, so for an attribute element it holds just that element's
         * text, which may arrive in several characters calls.
         */
        private StringBuilder currentCharacters = new StringBuilder();

        private final MStudioParsePool pool = new MStudioParsePool(0x100000);

        FacilitiesV2Handler(Facilities facilities) {
            this.facilities = facilities;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentCharacters.setLength(0); // Reset character buffer for every new element

            switch (qName) {
                case "facilities":
                    // Root-level attributes (name, aggregation_layer, xml:lang).
                    readRootAttributes(attributes, facilities);
                    break;

                case "facility":
                    Id<Facility> id = Id.createId(attributes.getValue("id"), Facility.class);
                    // Unlike version 1, any z attribute is ignored and coordinates are always
                    // two-dimensional.
                    MStudioCoord coord = pool.coord(new MStudioCoord(
                            MStudioXmlAttributes.requiredDouble(attributes, "facility", "x", locator),
                            MStudioXmlAttributes.requiredDouble(attributes, "facility", "y", locator)));
                    currentFacility = new Facility(id, coord);

                    if(attributes.getValue("linkId") != null) {
                        // linkId is stored with an explicit String class, desc without a class.
                        currentFacility.getAttributes().putAttribute("linkId", attributes.getValue("linkId"), "java.lang.String");
                    }
                    if(attributes.getValue("desc") != null) {
                        currentFacility.getAttributes().putAttribute("desc", attributes.getValue("desc"));
                    }
                    facilities.addFacility(currentFacility);
                    break;

                case "activity":
                    if (currentFacility != null) {
                        String type = pool.text(attributes.getValue("type"));
                        FacilityActivityOption option = new FacilityActivityOption(type);
                        currentActivityOption = option;
                        currentFacility.addFacilityActivityOption(option);
                    }
                    break;

                case "capacity":
                    if (currentActivityOption != null) {
                        double capacityValue = Double.parseDouble(attributes.getValue("value"));
                        currentActivityOption.setCapacity(capacityValue);
                    }
                    break;

                case "opentime":
                    if (currentActivityOption != null) {
                        currentActivityOption.addOpenTime(openTimeDay(attributes),
                                attributes.getValue("start_time"),
                                attributes.getValue("end_time"));
                    }
                    break;

                case "attribute":
                    currentAttributeName = attributes.getValue("name");
                    currentAttributeClass = pool.text(attributes.getValue("class"));
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside attribute elements, such as whitespace between tags, is not buffered.
            if (currentAttributeName != null) {
                currentCharacters.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            switch (qName) {
                case "facility":
                    if (currentFacility != null && currentFacility.hasAttributes()) currentFacility.getAttributes().compact();
                    currentFacility = null;
                    break;
                case "activity":
                    currentActivityOption = null;
                    break;
                case "attribute":
                    if (currentAttributeName != null) {

                        // The trimmed text is converted by its class name and then passed through
                        // the pool; for example, class java.lang.Integer with text " 42 " stores
                        // 42.
                        Object value = pool.value(convertAttributeValue(
                                currentCharacters.toString().trim(), currentAttributeClass));

                        // Attributes inside an <activity> tag are not stored
                        if (currentActivityOption == null) {
                            // Outside an activity, an attribute goes to the facility if one is
                            // open, otherwise to the facilities root.
                            if (currentFacility != null) {
                                // This attribute belongs to the facility itself!
                                currentFacility.getAttributes().putAttribute(currentAttributeName, value, currentAttributeClass);
                            } else {
                                facilities.getAttributes().putAttribute(currentAttributeName, value, currentAttributeClass);
                            }
                        }
                    }
                    // Clean up
                    currentAttributeName = null;
                    // Resetting both fields stops characters from buffering text until the next
                    // attribute element.
                    currentAttributeClass = null;
                    break;
            }
        }

        private Object convertAttributeValue(String value, String className) {
            // A missing class or java.lang.String keeps the raw trimmed text.
            if (className == null || "java.lang.String".equals(className)) {
                return value;
            }
            try {
                // Unrecognised class names keep the text unchanged. Boolean.parseBoolean never
                // throws, so "yes" becomes false.
                switch (className) {
                    case "java.lang.Integer": return Integer.parseInt(value);
                    case "java.lang.Double":  return Double.parseDouble(value);
                    case "java.lang.Boolean": return Boolean.parseBoolean(value);
                    default:                  return value; // fallback for unknown classes
                }
            } catch (NumberFormatException e) {
                // A number that does not parse, such as "abc" for java.lang.Integer, is kept as
                // the original string rather than failing the file.
                return value; // fallback if parsing fails
            }
        }
    }
}
