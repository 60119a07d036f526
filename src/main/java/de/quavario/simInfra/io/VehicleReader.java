/*
 * Loads vehicle types and vehicles from an XML file into the Vehicles container given to the
 * constructor. readFile opens the possibly compressed file, peeks at its header to pick one of two
 * SAX handlers by the schema name it mentions, then rewinds the stream and parses it with that
 * handler. Both handlers track the currently open element in mutable fields: startElement creates
 * objects and adds them to the container at once, characters buffers text, and endElement stores
 * buffered text and clears the tracking state. A vehicle looks up its type among types already
 * added, so types have to appear before the vehicles that use them.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioVehicleUtils;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;

import java.io.InputStream;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * VehicleReader: Reads MATSim vehicle definition files (v1.0 and v2.0)
 * and populates a Vehicles object. Supports both the old and the new format.
 * The input file may be compressed.
 */
public class VehicleReader {

    // ----------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------
    private final Vehicles vehicles;

    // ----------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------
    /**
     * CONSTRUCTOR
     */
    public VehicleReader(Vehicles vehicles) {
        // Every parse adds into this container, so reading two files with the same reader gathers
        // the contents of both.
        this.vehicles = vehicles;
    }

    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------
    public void readFile(String filename) throws Exception {
        // With this overload, format detection messages go to standard output.
        readFile(filename, System.out::println);
    }

    public void readFile(String filename, Consumer<String> statusConsumer) throws Exception {
        // Closing the raw stream here also ends the marked stream built on it.
        try (InputStream raw = MStudioStreams.openMaybeCompressed(filename)) {
            // Mark the stream so we can sneak-peek and then reset
            InputStream in = MStudioStreams.markForSniff(raw);
            // Sneak-peek the root element to verify this is a vehicles definition file.
            String head = MStudioStreams.readHeader(in, "a MATSim vehicle definitions file");
            // The v2.0 name is checked first, so a header that mentions both schema names is
            // parsed with the v2.0 handler.
            DefaultHandler handler;
            if (head.contains("vehicleDefinitions_v2.0.xsd")) {
                statusConsumer.accept("Detected vehicle definitions v2.0 format.");
                handler = new VehiclesV2Handler(vehicles);
            } else if (head.contains("vehicleDefinitions_v1.0.xsd")) {
                statusConsumer.accept("Detected vehicle definitions v1.0 format.");
                handler = new VehiclesV1Handler(vehicles);
            } else {
                // This SAXException is caught by the first catch below and rethrown unchanged, not
                // wrapped with the file name.
                throw new SAXException("The provided file is not a supported MATSim vehicle definitions file." + " Only files referencing 'vehicleDefinitions_v1.0.xsd' or 'v2.0.xsd' are supported.");
            }
            // Reset and parse
            in.reset();
            SAXParser saxParser = MStudioXmlParsers.newSaxParser();
            saxParser.parse(in, handler);
        } catch (SAXException se) {
            // Rethrow SAX validation or configuration issues directly
            throw se;
        } catch (Exception e) {
            // Failures other than SAXException, such as I/O errors, are wrapped with the file name
            // while the original cause is kept.
            throw new Exception("Error parsing vehicles file: " + filename, e);
        }
    }

    // ----------------------------------------------------------------------
    // INNER CLASS: SAX Handlers for parsing
    // ----------------------------------------------------------------------

    // Handler for the old format - VehiclesV1Handler
    private static class VehiclesV1Handler extends DefaultHandler {
        /**
         * The parser position is handed to the MStudioXmlAttributes helpers when they read
         * required attributes.
         */
        private Locator locator;
        private final Vehicles vehicles;
        /**
         * Non-null only between the start and end of a vehicleType element, so seats, length and
         * similar elements found outside a type are ignored.
         */
        private VehicleType currentVehicleType;
        private MStudioAttributes currentEngineAttributes = null;
        private String currentAttributeName = null;
        private String currentAttributeClass = null;
        /**
         * Cleared at every start tag, so at an end tag it holds only the text after the most
         * recent start tag, which for a leaf element such as attribute is its whole content.
         */
        private StringBuilder currentCharacters = new StringBuilder();

        public VehiclesV1Handler(Vehicles vehicles) {
            this.vehicles = vehicles;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentCharacters.setLength(0);
            switch (qName) {
                case "vehicleType":
                    // The type is registered before its children are read, so the child cases
                    // below change the object already stored in the container.
                    currentVehicleType = new VehicleType(Id.createId(attributes.getValue("id"), VehicleType.class));
                    vehicles.addVehicleType(currentVehicleType);
                    break;
                case "seats":
                    if (currentVehicleType != null) {
                        currentVehicleType.getVehicleCapacity().setSeats(MStudioXmlAttributes.requiredInt(attributes, qName, "persons", locator));
                    }
                    break;
                case "standingRoom":
                    if (currentVehicleType != null) {
                        currentVehicleType.getVehicleCapacity().setStandingRoom(MStudioXmlAttributes.requiredInt(attributes, qName, "persons", locator));
                    }
                    break;
                case "length":
                    if (currentVehicleType != null) {
                        currentVehicleType.setLength(MStudioXmlAttributes.requiredDouble(attributes, qName, "meter", locator));
                    }
                    break;
                case "accessTime":
                    if (currentVehicleType != null) {
                        MStudioVehicleUtils.setAccessTime(currentVehicleType, MStudioXmlAttributes.requiredDouble(attributes, qName, "secondsPerPerson", locator));
                    }
                    break;
                case "egressTime":
                    if (currentVehicleType != null) {
                        MStudioVehicleUtils.setEgressTime(currentVehicleType, MStudioXmlAttributes.requiredDouble(attributes, qName, "secondsPerPerson", locator));
                    }
                    break;
                case "engineInformation":
                    if (currentVehicleType != null) {
                        // Attribute values are written straight into the engine information of the
                        // current type; this is the only attribute container in the v1.0 format.
                        currentEngineAttributes = currentVehicleType.getEngineInformation().getAttributes();
                    }
                    break;
                case "attribute":
                    // An attribute element outside engineInformation leaves the name null, so
                    // endElement stores nothing for it.
                    if (currentEngineAttributes != null) {
                        currentAttributeName = attributes.getValue("name");
                        currentAttributeClass = attributes.getValue("class");
                    }
                    break;
                case "vehicle":
                    // The lookup only finds types whose elements came earlier in the file.
                    VehicleType veType = vehicles.getVehicleTypes().get(Id.createId(attributes.getValue("type"), VehicleType.class));
                    Vehicle vehicle = new Vehicle(Id.createIdForVehicle(attributes.getValue("id")), veType);
                    // A v1.0 vehicle keeps no handler state, so nothing nested in it is attached
                    // to the vehicle.
                    vehicles.addVehicle(vehicle);
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            currentCharacters.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            switch (qName) {
                case "vehicleType":
                    currentVehicleType = null;
                    break;
                case "engineInformation":
                    currentEngineAttributes = null;
                    break;
                case "attribute":
                    // The trimmed text is converted according to the class attribute and stored
                    // without the class name, unlike the v2.0 handler.
                    if (currentEngineAttributes != null && currentAttributeName != null) {
                        String value = currentCharacters.toString().trim();
                        Object typedValue = convertAttributeValue(value, currentAttributeClass);
                        currentEngineAttributes.putAttribute(currentAttributeName, typedValue);
                    }
                    // Reset even when nothing was stored, so a later attribute element cannot
                    // inherit this name or class.
                    currentAttributeName = null;
                    currentAttributeClass = null;
                    break;
            }
        }

        /**
         * Conversion order: a null or String class keeps the text. Integer and Double are parsed,
         * and Boolean uses parseBoolean, which gives false for anything but "true" in any case. An
         * unknown class name or an unparsable number falls back to the raw text; for example,
         * "3.5" with class Integer stays the string "3.5".
         */
        private Object convertAttributeValue(String value, String className) {
            if (className == null || "java.lang.String".equals(className)) {
                return value;
            }
            try {
                switch (className) {
                    case "java.lang.Integer":
                        return Integer.parseInt(value);
                    case "java.lang.Double":
                        return Double.parseDouble(value);
                    case "java.lang.Boolean":
                        return Boolean.parseBoolean(value);
                    default:
                        return value;
                }
            } catch (NumberFormatException e) {
                return value;
            }
        }
    }

    // Handler for the new format - VehiclesV2Handler
    private static class VehiclesV2Handler extends DefaultHandler {
        private Locator locator;
        private final Vehicles vehicles;
        private VehicleType currentVehicleType;
        /**
         * Set between the start and end of a vehicle element so that nested attributes are stored
         * on that vehicle.
         */
        private Vehicle currentVehicle;
        /**
         * Points at the attribute store of the vehicle, vehicle type, engine information or cost
         * information, depending on which element encloses the current attribute.
         */
        private MStudioAttributes currentAttributesContainer;
        /**
         * These two flags stop a nested attributes element from redirecting the container away
         * from engine or cost information.
         */
        private boolean inEngineInformation = false;
        private boolean inCostInformation = false;
        private String currentAttributeName = null;
        private String currentAttributeClass = null;
        private StringBuilder currentCharacters = new StringBuilder();

        public VehiclesV2Handler(Vehicles vehicles) {
            this.vehicles = vehicles;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            currentCharacters.setLength(0);
            switch (qName) {
                case "vehicleType":
                    currentVehicleType = new VehicleType(Id.createId(attributes.getValue("id"), VehicleType.class));
                    vehicles.addVehicleType(currentVehicleType);
                    break;
                case "attributes":
                    // Vehicle-level attributes take priority. Type-level attributes are chosen
                    // only outside engine and cost information, whose start tags already set the
                    // container, so an attribute under engineInformation then attributes lands in
                    // the engine information store.
                    if (currentVehicle != null) {
                        // Vehicle-level attributes
                        currentAttributesContainer = currentVehicle.getAttributes();
                    } else if (currentVehicleType != null && !inEngineInformation && !inCostInformation) {
                        // VehicleType-level attributes
                        currentAttributesContainer = currentVehicleType.getAttributes();
                    }
                    break;
                case "capacity":
                    // Every capacity attribute is optional and set only when present. A
                    // non-integer seats value such as "2.0" makes Integer.parseInt throw, and this
                    // handler does not catch that.
                    if (currentVehicleType != null) {
                        String seatsAttr = attributes.getValue("seats");
                        if (seatsAttr != null) currentVehicleType.getVehicleCapacity().setSeats(Integer.parseInt(seatsAttr));
                        String standingAttr = attributes.getValue("standingRoomInPersons");
                        if (standingAttr != null) currentVehicleType.getVehicleCapacity().setStandingRoom(Integer.parseInt(standingAttr));
                        String volumeAttr = attributes.getValue("volumeInCubicMeters");
                        if (volumeAttr != null) currentVehicleType.getVehicleCapacity().setVolumeInCubicMeters(Double.parseDouble(volumeAttr));
                        String weightAttr = attributes.getValue("weightInTons");
                        if (weightAttr != null) currentVehicleType.getVehicleCapacity().setWeightInTons(Double.parseDouble(weightAttr));
                        String otherAttr = attributes.getValue("other");
                        if (otherAttr != null) currentVehicleType.getVehicleCapacity().setOther(Double.parseDouble(otherAttr));
                    }
                    break;
                case "length":
                    if (currentVehicleType != null) {
                        currentVehicleType.setLength(MStudioXmlAttributes.requiredDouble(attributes, qName, "meter", locator));
                    }
                    break;
                case "width":
                    if (currentVehicleType != null) {
                        currentVehicleType.setWidth(MStudioXmlAttributes.requiredDouble(attributes, qName, "meter", locator));
                    }
                    break;
                case "maximumVelocity":
                    if (currentVehicleType != null) {
                        currentVehicleType.setMaxVelocity(MStudioXmlAttributes.requiredDouble(attributes, qName, "meterPerSecond", locator));
                    }
                    break;
                case "engineInformation":
                    if (currentVehicleType != null) {
                        inEngineInformation = true;
                        // Engine information attributes
                        currentAttributesContainer = currentVehicleType.getEngineInformation().getAttributes();
                    }
                    break;
                case "costInformation":
                    if (currentVehicleType != null) {
                        inCostInformation = true;
                        // A new cost object replaces any earlier one on the type before the
                        // optional costs are parsed into it.
                        VehicleType.CostInformation costInfo = new VehicleType.CostInformation();
                        currentVehicleType.setCostInformation(costInfo);
                        String fixedCosts = attributes.getValue("fixedCostsPerDay");
                        if (fixedCosts != null) costInfo.setFixedCostsPerDay(Double.parseDouble(fixedCosts));
                        String costsPerMeter = attributes.getValue("costsPerMeter");
                        if (costsPerMeter != null) costInfo.setCostsPerMeter(Double.parseDouble(costsPerMeter));
                        String costsPerSecond = attributes.getValue("costsPerSecond");
                        if (costsPerSecond != null) costInfo.setCostsPerSecond(Double.parseDouble(costsPerSecond));
                        // Cost information attributes
                        currentAttributesContainer = costInfo.getAttributes();
                    }
                    break;
                case "flowEfficiencyFactor":
                    if (currentVehicleType != null) {
                        currentVehicleType.setFlowEfficiencyFactor(
                            MStudioXmlAttributes.requiredDouble(attributes, qName, "factor", locator));
                    }
                    break;
                case "passengerCarEquivalents":
                    if (currentVehicleType != null) {
                        currentVehicleType.setPCE(MStudioXmlAttributes.requiredDouble(attributes, qName, "pce", locator));
                    }
                    break;
                case "networkMode":
                    if (currentVehicleType != null) {
                        // The value comes from an attribute also named networkMode; when it is
                        // absent, Attributes.getValue gives null, and that null is set on the
                        // type.
                        currentVehicleType.setNetworkMode(attributes.getValue("networkMode"));
                    }
                    break;
                case "attribute":
                    if (currentAttributesContainer != null) {
                        currentAttributeName = attributes.getValue("name");
                        currentAttributeClass = attributes.getValue("class");
                    }
                    break;
                case "vehicle":
                    VehicleType veType = vehicles.getVehicleTypes().get(Id.createId(attributes.getValue("type"), VehicleType.class));
                    // The vehicle is kept as current so that an attributes element nested in it
                    // can find its attribute store.
                    currentVehicle = new Vehicle(Id.createIdForVehicle(attributes.getValue("id")), veType);
                    vehicles.addVehicle(currentVehicle);
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            currentCharacters.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            switch (qName) {
                case "vehicleType":
                    currentVehicleType = null;
                    break;
                case "vehicle":
                    currentVehicle = null;
                    break;
                case "attributes":
                    // Inside engine or cost information, the container survives the end of a
                    // nested attributes element and is cleared only when the enclosing element
                    // ends.
                    if (!inEngineInformation && !inCostInformation) {
                        currentAttributesContainer = null;
                    }
                    break;
                case "engineInformation":
                    currentAttributesContainer = null;
                    inEngineInformation = false;
                    break;
                case "costInformation":
                    currentAttributesContainer = null;
                    inCostInformation = false;
                    break;
                case "description":
                    if (currentVehicleType != null) {
                        // Only text after the last start tag is kept, so a description with nested
                        // elements loses the text before them.
                        currentVehicleType.setDescription(currentCharacters.toString().trim());
                    }
                    break;
                case "attribute":
                    if (currentAttributesContainer != null && currentAttributeName != null) {
                        String value = currentCharacters.toString().trim();
                        Object typedValue = convertAttributeValue(value, currentAttributeClass);
                        // Unlike the v1.0 handler, the class name is passed along with the
                        // converted value.
                        currentAttributesContainer.putAttribute(currentAttributeName, typedValue, currentAttributeClass);
                    }
                    currentAttributeName = null;
                    currentAttributeClass = null;
                    break;
            }
        }

        /**
         * Same conversion rules as the v1.0 handler: unknown classes and unparsable numbers keep
         * the raw text.
         */
        private Object convertAttributeValue(String value, String className) {
            if (className == null || "java.lang.String".equals(className)) {
                return value;
            }
            try {
                switch (className) {
                    case "java.lang.Integer":
                        return Integer.parseInt(value);
                    case "java.lang.Double":
                        return Double.parseDouble(value);
                    case "java.lang.Boolean":
                        return Boolean.parseBoolean(value);
                    default:
                        return value;
                }
            } catch (NumberFormatException e) {
                return value;
            }
        }
    }
}
