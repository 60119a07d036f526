/*
 * Reads a MATSim-style XML population stream and builds persons with their plans, activities,
 * legs, routes and typed attributes. readFile and parse(URL) only open a stream and delegate to
 * parse(InputStream), which peeks at the header for a supported DTD, rewinds, and hands the stream
 * to a SAX parser driven by one PopulationReaderHandler. The handler keeps "current" person, plan,
 * activity, leg and route state between its startElement, characters and endElement callbacks, and
 * finishes each person at its closing tag. A finished person is either added to the population or,
 * once any algorithm is registered, passed to those algorithms instead. A cancellation raised by
 * an algorithm travels out wrapped in a SAXException and is unwrapped again in parse(InputStream).
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.population.Route;
import de.quavario.simInfra.pt.Vehicle;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A reader for MATSim xml population files.
 */
public class PopulationStreamReader {

    /**
     * Receives finished persons only when no algorithm is registered; its own attributes also take
     * attribute elements that appear outside any person.
     */
    private final Population population;
    /**
     * Created once in the constructor and reused, so its string pool and per-element state live
     * across every parse call on this reader.
     */
    private final PopulationReaderHandler handler;
    /**
     * Used only to look up a coordinate for activities that carry a facility id but no x/y; may be
     * null, in which case such activities simply get no coordinate.
     */
    private Facilities facilities;

    public PopulationStreamReader(final Population population, final Facilities facilities) {
        this.population = population;
        this.facilities = facilities;
        this.handler = new PopulationReaderHandler(this.population, this.facilities);
    }

    /**
     * Registering even one algorithm changes the flow: each finished person then goes through all
     * algorithms in registration order and is no longer added to the population by the handler.
     */
    public void addAlgorithm(PersonAlgorithm algorithm) {
        this.handler.addAlgorithm(algorithm);
    }

    /**
     * file parser to parse a MATSim xml population file.
     *
     * @param filename   The name/path of the file to parse. Compressed files are opened transparently.
     */
    public void readFile(final String filename, final Consumer<String> onProgress) throws Exception {
        // try-with-resources closes the stream whether parsing succeeds, fails or is cancelled.
        try (InputStream is = MStudioStreams.openMaybeCompressed(filename)) {
            parse(is, onProgress);
        } catch (SAXException | CancellationException se) {
            // SAX errors, including the unsupported-header rejection, and cancellations pass
            // through unchanged so callers can tell them apart; anything else is wrapped with the
            // file name below.
            throw se;
        } catch (Exception ex) {
            throw new Exception("Error reading population file: " + filename, ex);
        }
    }

    /**
     * Parses the population file at the given URL, reporting status to standard output.
     *
     * @param url The URL of the file to parse.
     */
    public void parse(final URL url) throws Exception {
        // Supplies a consumer that prints each message to standard output.
        parse(url, System.out::println);
    }

    public void parse(final URL url, final Consumer<String> onProgress) throws Exception {
        // Unlike readFile, every failure here, SAXException and CancellationException included,
        // reaches the caller wrapped with the URL.
        try (InputStream is = url.openStream()) {
            parse(is, onProgress);
        } catch (Exception e) {
            throw new Exception("Error parsing URL: " + url, e);
        }
    }

    /**
     * Parses a population stream. The header must reference a v4, v5 or v6
     * population or plans DTD, otherwise the stream is rejected.
     *
     * @param is The InputStream to parse.
     */
    public void parse(final InputStream is, final Consumer<String> onProgress) throws Exception {
        try {
            // extra safety for supported files.  Peek at the header...
            InputStream bufferedIs = MStudioStreams.markForSniff(is);
            // The header is read from the marked stream so it can be rewound after the check.
            String header = MStudioStreams.readHeader(bufferedIs, "a MATSim population file");

            // A plain substring test on the header: one mentioning "population_v6.dtd" or
            // "plans_v4.dtd" passes, while a header that names none of the six DTDs is rejected.
            boolean supportedFile = header.contains("population_v6.dtd")
                    || header.contains("plans_v6.dtd")
                    || header.contains("population_v5.dtd")
                    || header.contains("plans_v5.dtd")
                    || header.contains("population_v4.dtd")
                    || header.contains("plans_v4.dtd");
            if (!supportedFile) {
                // Thrown as a SAXException, so the SAX catch below rethrows it as is and readFile
                // passes it on unwrapped.
                throw new SAXException("The provided file is not a supported MATSim population file. "
                        + "Only files referencing v4, v5, or v6 DTDs are supported.");
            }

            // Rewinds to the mark set for sniffing; without this the parser would start after the
            // header bytes and see a broken document.
            bufferedIs.reset(); // put the stream back

            SAXParser saxParser = MStudioXmlParsers.newSaxParser();
            // Parsing runs the handler callbacks synchronously, so person algorithms execute
            // inside this call and any exception they raise surfaces here.
            saxParser.parse(bufferedIs, handler);
        } catch (SAXException se) {
            // a cancellation raised by a person algorithm arrives wrapped; unwrap it
            if (se.getException() instanceof CancellationException) {
                // Restores the CancellationException the handler wrapped in endElement; because it
                // is thrown from a catch block, the generic catch below does not wrap it again.
                throw (CancellationException) se.getException();
            } else {
                throw se;
            }
        } catch (Exception ex) {
            // Only non-SAX failures reach this point, for example I/O errors while reading the
            // header or stream.
            throw new Exception("A parsing error occurred.", ex);
        }
    }

    /**
     * SAX handler that builds persons, plans, activities, legs and routes from the xml content.
     */
    public static class PopulationReaderHandler extends DefaultHandler {

        /**
         * Same population instance the reader was built with.
         */
        private final Population population;
        /**
         * Run in list order on each finished person; an empty list means persons are added to the
         * population instead.
         */
        private final List<PersonAlgorithm> personAlgorithms = new ArrayList<>();

        /**
         * Set at each person start and cleared, together with currentPlan, at each person end.
         */
        private Person currentPerson;
        private Plan currentPlan;
        /**
         * Cleared at each activity and leg end, so while non-null they mark which element an
         * attribute belongs to.
         */
        private PlanActivity currentActivity;
        private PlanLeg currentLeg;
        /**
         * Non-null only between a route start inside a leg and that route's end; it also gates
         * which text goes to the route description.
         */
        private Route currentRoute;

        /**
         * Non-null while inside an attribute element, which makes characters collect text into
         * currentCharacters instead of the route buffer.
         */
        private String currentAttributeName = null;
        private String currentAttributeClass = null;
        /**
         * Cleared at every start tag, so when an attribute ends it holds only that attribute's
         * text.
         */
        private StringBuilder currentCharacters = new StringBuilder();
        private final Facilities facilities;
        /**
         * One pool for the whole read; activity types, modes, route types and descriptions,
         * attribute classes and values, and coordinates all go through it.
         */
        private final MStudioParsePool pool = new MStudioParsePool(1024 * 1024);
        /**
         * Collects the non-blank text of the current route; cleared at each route start and turned
         * into the description at the route end.
         */
        private final StringBuilder currentRouteDescription = new StringBuilder();

        public PopulationReaderHandler(Population population, Facilities facilities) {
            this.population = population;
            this.facilities = facilities;
        }

        public void addAlgorithm(PersonAlgorithm algorithm) {
            this.personAlgorithms.add(algorithm);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentCharacters.setLength(0);
            switch (qName) {
                case "population":
                    // The population description is overwritten only when the attribute is
                    // present.
                    String desc = attributes.getValue("desc");
                    if (desc != null) {
                        population.setDescription(desc);
                    }
                    break;
                case "person":
                    currentPerson = new Person(Id.createIdForPerson(attributes.getValue("id")));
                    break;
                case "plan":
                    // The selected flag is compared case-insensitively, so "YES" also selects; the
                    // plan is attached to the person only when the plan ends.
                    currentPlan = new Plan(null);

                    String selectedAtt = attributes.getValue("selected");
                    if ("yes".equalsIgnoreCase(selectedAtt)) {
                        currentPerson.setSelectedPlan(currentPlan);
                    }

                    String score = attributes.getValue("score");
                    if (score != null) {
                        currentPlan.setScore(Double.parseDouble(score));
                    }
                    String type = attributes.getValue("type");
                    if (type != null) {
                        currentPlan.setType(pool.text(type));
                    }
                    break;
                case "activity":
                case "act": {
                    // An activity outside a plan is skipped without creating anything, so
                    // attributes nested in it fall to whatever element is still current.
                    if (currentPlan == null) {
                        return;
                    }

                    MStudioCoord coord = null;

                    String xStr = attributes.getValue("x");
                    String yStr = attributes.getValue("y");
                    String zStr = attributes.getValue("z");
                    String facilityIdStr = attributes.getValue("facility");

                    // Coordinate precedence: explicit x and y win (z optional), a facility lookup
                    // happens only when x or y is missing, and an activity with only a link keeps
                    // a null coordinate.
                    if (xStr != null && yStr != null) {
                        double x = Double.parseDouble(xStr);
                        double y = Double.parseDouble(yStr);
                        if (zStr != null) {
                            double z = Double.parseDouble(zStr);
                            coord = new MStudioCoord(x, y, z);
                        } else {
                            coord = new MStudioCoord(x, y);
                        }
                    } else if (facilityIdStr != null) {
                        Id<Facility> facilityId = Id.createId(facilityIdStr, Facility.class);
                        // If no facilities were given or the id is unknown, the coordinate stays
                        // null without an error.
                        Facility facility = this.facilities != null
                                ? this.facilities.getFacilities().get(facilityId) : null;
                        if (facility != null) {
                            coord = facility.getCoord();
                        }
                    } else if (attributes.getValue("link") == null) {
                        // Thrown only when x or y is missing and both facility and link are
                        // absent.
                        throw new SAXException("Person '" + currentPerson.getId()
                                + "' has an activity with neither coordinates, a facility ID nor a link ID.");
                    }

                    // The coordinate passed to the pool may be null for link-only activities or
                    // unresolved facilities.
                    currentActivity = new PlanActivity(pool.text(attributes.getValue("type")), pool.coord(coord));

                    String endTimeStr = attributes.getValue("end_time");
                    if (endTimeStr != null) {
                        currentActivity.setActivityEndTime(MStudioTimeFormatUtils.parseTime(endTimeStr));
                    }

                    String startTimeStr = attributes.getValue("start_time");
                    if (startTimeStr != null) {
                        currentActivity.setActivityStartTime(MStudioTimeFormatUtils.parseTime(startTimeStr));
                    }

                    // "dur" is read only when "max_dur" is absent; if both are present, "max_dur"
                    // wins.
                    String maxDurStr = attributes.getValue("max_dur");
                    if (maxDurStr == null) {
                        maxDurStr = attributes.getValue("dur");
                    }
                    if (maxDurStr != null) {
                        currentActivity.setMaximumDuration(MStudioTimeFormatUtils.parseTime(maxDurStr));
                    }

                    String linkIdStr = attributes.getValue("link");
                    if (linkIdStr != null) {
                        // The link id is stored however the coordinate was chosen; it later fills
                        // missing route start and end links at the end of the plan.
                        currentActivity.setLinkId(Id.createIdForLink(linkIdStr));
                    }

                    if (facilityIdStr != null) {
                        // Stored even when x/y supplied the coordinate, so an activity may carry
                        // both a coordinate and a facility id.
                        currentActivity.setFacilityId(Id.createId(facilityIdStr, Facility.class));
                    }

                    // add PlanActivity to Plan
                    currentPlan.addPlanActivity(currentActivity);
                    break;
                }
                case "leg":
                    // The leg joins the plan immediately; its route is attached only when the
                    // route element ends.
                    currentLeg = new PlanLeg(pool.text(attributes.getValue("mode")));

                    String depTime = attributes.getValue("dep_time");
                    if (depTime != null) {
                        currentLeg.setDepartureTime(MStudioTimeFormatUtils.parseTime(depTime));
                    }

                    String travTime = attributes.getValue("trav_time");
                    if (travTime != null) {
                        currentLeg.setTravelTime(MStudioTimeFormatUtils.parseTime(travTime));
                    }

                    currentPlan.addPlanLeg(currentLeg);
                    break;
                case "route":
                    // A route outside a leg is ignored: currentRoute stays null, so its text and
                    // end tag have no effect.
                    if (currentLeg != null) {
                        currentRoute = new Route();
                        currentRouteDescription.setLength(0);

                        String routeType = attributes.getValue("type");
                        // Defaulting to "links" also opts the route into description normalization
                        // at the end of the plan.
                        if (routeType == null) {
                            routeType = "links";
                        }
                        currentRoute.setType(pool.text(routeType));

                        String startLink = attributes.getValue("start_link");
                        if (startLink != null) {
                            currentRoute.setStartLinkId(Id.createIdForLink(startLink));
                        }

                        String endLink = attributes.getValue("end_link");
                        if (endLink != null) {
                            currentRoute.setEndLinkId(Id.createIdForLink(endLink));
                        }

                        String dist = attributes.getValue("distance");
                        if (dist != null) {
                            currentRoute.setDistance(Double.parseDouble(dist));
                        }

                        String tt = attributes.getValue("trav_time");
                        if (tt != null) {
                            currentRoute.setTravelTime(MStudioTimeFormatUtils.parseTime(tt));
                        }

                        String vehRef = attributes.getValue("vehicleRefId");
                        if (vehRef != null) {
                            currentRoute.setVehicleId(Id.createId(vehRef, Vehicle.class));
                        }
                    }
                    break;
                case "attribute":
                    currentAttributeName = attributes.getValue("name");
                    // Only the class name goes through the pool; the name is kept as read and
                    // decides at the end tag whether a value is stored at all.
                    currentAttributeClass = pool.text(attributes.getValue("class"));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Attribute text is collected whole, whitespace included, and trimmed at the end tag;
            // for routes, chunks that are entirely blank such as indentation are dropped, while
            // whitespace inside a non-blank chunk is kept.
            if (currentAttributeName != null) {
                currentCharacters.append(ch, start, length);
            } else if (currentRoute != null && !isBlank(ch, start, length)) {
                currentRouteDescription.append(ch, start, length);
            }
        }

        /**
         * Any char at or below ' ' counts as blank, covering spaces, tabs, line breaks and other
         * control characters; "\n    " is blank, " 12 " is not.
         */
        private static boolean isBlank(char[] ch, int start, int length) {
            final int end = start + length;

            for (int i = start; i < end; ++i) {
                if (ch[i] > ' ') {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (qName) {
                case "plan":
                    if (currentPlan != null) {
                        // normalize route start and end link ids with neighbouring activities
                        List<PlanElement> elements = currentPlan.getPlanElements();
                        // Routes end before their plan does, so each route's description is
                        // already set when this loop runs.
                        for (int i = 0; i < elements.size(); i++) {
                            if (elements.get(i) instanceof PlanLeg) {
                                PlanLeg leg = (PlanLeg) elements.get(i);
                                Route route = leg.getRoute();
                                if (route != null) {
                                    boolean derivedLink = false;
                                    // A missing start link is taken from the activity just before
                                    // the leg and a missing end link from the one just after; the
                                    // flag is raised even if that activity has no link, which the
                                    // null check below then catches.
                                    if (route.getStartLinkId() == null && i > 0) {
                                        PlanElement prev = elements.get(i - 1);
                                        if (prev instanceof PlanActivity) {
                                            route.setStartLinkId(((PlanActivity) prev).getLinkId());
                                            derivedLink = true;
                                        }
                                    }
                                    if (route.getEndLinkId() == null && i < elements.size() - 1) {
                                        PlanElement next = elements.get(i + 1);
                                        if (next instanceof PlanActivity) {
                                            route.setEndLinkId(((PlanActivity) next).getLinkId());
                                            derivedLink = true;
                                        }
                                    }

                                    // Only "links" routes with a derived link and both ends known
                                    // are rewritten, so the description starts with the start link
                                    // and ends with the end link.
                                    if (derivedLink && "links".equals(route.getType())) {
                                        String desc = route.getRouteDescription();
                                        if (desc == null) {
                                            desc = "";
                                        }
                                        desc = desc.trim();

                                        Id<Link> start = route.getStartLinkId();
                                        Id<Link> end = route.getEndLinkId();

                                        if (start != null && end != null) {
                                            // With no description, start 7 and end 7 give "7",
                                            // while start 1 and end 5 give "1 5".
                                            if (desc.isEmpty()) {
                                                if (start.equals(end)) {
                                                    route.setRouteDescription(start.toString());
                                                } else {
                                                    route.setRouteDescription(start.toString() + " " + end.toString());
                                                }
                                            } else {
                                                // The trimmed description splits on runs of
                                                // whitespace, so parts[0] is never empty; start 1,
                                                // end 5 and "2 3 4" give "1 2 3 4 5", while "1 2 3"
                                                // gives "1 2 3 5".
                                                String[] parts = desc.split("\\s+");
                                                StringBuilder newDesc = new StringBuilder();
                                                if (!parts[0].equals(start.toString())) {
                                                    newDesc.append(start.toString()).append(" ");
                                                }
                                                newDesc.append(desc);
                                                if (!parts[parts.length - 1].equals(end.toString())) {
                                                    newDesc.append(" ").append(end.toString());
                                                }
                                                route.setRouteDescription(newDesc.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (currentPerson != null) {
                        // The plan joins its person only after normalization, so algorithms and
                        // the population see the adjusted routes.
                        currentPerson.addPlanToPerson(currentPlan);
                    }
                    break;
                case "person":
                    if (currentPerson != null) {
                        // Compacts the person's attributes once they are all read, before the
                        // person is handed on.
                        currentPerson.getAttributes().compact();

                        if (personAlgorithms.isEmpty()) {
                            population.addPerson(currentPerson);
                        } else {
                            try {
                                for (PersonAlgorithm algo : personAlgorithms) {
                                    algo.run(currentPerson);
                                }
                            } catch (CancellationException e) {
                                // endElement may throw only SAXException, so the cancellation is
                                // wrapped here and unwrapped in parse(InputStream).
                                throw new SAXException(e);
                            }
                        }
                    }
                    // Clearing the plan too means attributes between persons go to the population,
                    // and a stray plan tag cannot reuse the old plan.
                    currentPerson = null;
                    currentPlan = null;
                    break;
                case "activity":
                case "act":
                    // Compacts only when some attributes were stored on the activity.
                    if (currentActivity != null && currentActivity.hasAttributes()) {
                        currentActivity.getAttributes().compact();
                    }
                    currentActivity = null;
                    break;
                case "leg":
                    if (currentLeg != null && currentLeg.hasAttributes()) {
                        currentLeg.getAttributes().compact();
                    }
                    currentLeg = null;
                    break;
                case "route":
                    if (currentRoute != null) {
                        // Always set, even to an empty string when the route had no text;
                        // normalization at plan end treats that as empty.
                        currentRoute.setRouteDescription(pool.text(currentRouteDescription.toString()));
                    }
                    if (currentLeg != null && currentRoute != null) {
                        // The route is attached only if it was started inside this leg.
                        currentLeg.setRoute(currentRoute);
                    }
                    currentRoute = null;
                    break;
                case "attribute": {
                    // The value is converted by its declared class before pooling; it goes to the
                    // innermost open activity, else leg, else person, else the population, so
                    // attributes inside a plan but outside any activity or leg land on the person.
                    Object value = pool.value(convertAttributeValue(currentCharacters.toString().trim(), currentAttributeClass));
                    if (currentAttributeName != null) {
                        if (currentActivity != null) {
                            currentActivity.getAttributes().putAttribute(currentAttributeName, value, currentAttributeClass);
                        } else if (currentLeg != null) {
                            currentLeg.getAttributes().putAttribute(currentAttributeName, value, currentAttributeClass);
                        } else if (currentPerson != null) {
                            currentPerson.getAttributes().putAttribute(currentAttributeName, value, currentAttributeClass);
                        } else {
                            population.getAttributes().putAttribute(currentAttributeName, value, currentAttributeClass);
                        }
                    }
                    // Resetting the name sends later text back to the route buffer, or nowhere,
                    // instead of currentCharacters.
                    currentAttributeName = null;
                    currentAttributeClass = null;
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Known boxed types are parsed and anything else stays a string: class "java.lang.Integer"
         * with "42" gives 42, with "abc" the string "abc" is kept; Boolean never fails and gives
         * true only for "true" in any case.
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
                    case "java.lang.Long":
                        return Long.parseLong(value);
                    default:
                        return value;
                }
            } catch (NumberFormatException ignore) {
                return value;
            }
        }
    }
}
