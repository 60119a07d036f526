/*
 * Serializes a Population as MATSim population XML, streaming text directly to a file rather than
 * building a document tree. write() walks each person, then that person's selected plan, then the
 * plan's activities and legs in order, and hands attribute blocks and routes to writeAttributes
 * and writeRoute. The warnings list and currentPersonContext are instance state that each write()
 * call resets and then fills, so getWarnings() reports only the most recent export. Any coordinate
 * transform must be set before write() is called, because it is looked up for each activity during
 * the export.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.population.Route;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Writes a {@link Population} to a MATSim XML file.
 * <p>
 * During export it also warns about {@code vehicles} attribute values that do not
 * look like a <code>PersonVehicles</code> JSON value, since MATSim would not read
 * them as vehicle assignments. Such cases are collected as warnings.
 */
public class PopulationWriter {
    /**
     * Held by reference and read only when write() runs, so changes made to the population between
     * calls show up in the next export.
     */
    private final Population population;
    /**
     * Filled only by writeAttributes while a vehicles attribute is checked; cleared at the start
     * of each write().
     */
    private final List<String> warnings = new ArrayList<>();

    /** Context about the element currently being exported (used for warning messages). */
    private String currentPersonContext = null;

    /** Optional coordinate transform applied on export; null = identity. */
    private UnaryOperator<MStudioCoord> coordinateTransform;

    /**
     * Sets a coordinate transform applied to all activity coordinates on export,
     * or null for the identity (no change).
     */
    public PopulationWriter setCoordinateTransform(UnaryOperator<MStudioCoord> transform) {
        // Returns this so the call can be chained after the constructor; the field is read per
        // activity, so the transform affects only later write() calls.
        this.coordinateTransform = transform;
        return this;
    }

    /**
     * A null coordinate passes through unchanged, so an activity without a coordinate still gets
     * no x/y. If the transform itself returns null, the x, y and z attributes are omitted as well.
     */
    private MStudioCoord out(MStudioCoord c) {
        if (coordinateTransform == null || c == null) return c;
        return coordinateTransform.apply(c);
    }

    public PopulationWriter(Population population) {
        this.population = population;
    }

    /** Warnings (non-fatal issues) collected during the last write() call. */
    public List<String> getWarnings() {
        // Returns a copy, so callers cannot change the writer's internal list, and a later write()
        // cannot clear a list the caller already holds.
        return new ArrayList<>(warnings);
    }

    /**
     * Writes the population to an XML file in MATSim population format.
     *
     * @param filename the output file name
     * @throws IOException if writing fails
     */
    public void write(String filename) throws IOException {
        // Both resets stop a second call from carrying over old warnings or naming the previous
        // run's last person in population-level warnings.
        this.warnings.clear();
        this.currentPersonContext = null;

        // try-with-resources closes the writer even when a write throws, but the file can then
        // remain partially written.
        try (BufferedWriter writer = buildWriter(filename)) {
            // XML declaration
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<!DOCTYPE population SYSTEM \"http://www.matsim.org/files/dtd/population_v6.dtd\">\n");

            // Population opening tag
            writer.write("<population");
            // The desc attribute is skipped only for null; an empty description is still written
            // as desc="".
            if (population.getDescription() != null) {
                writer.write(" desc=\"");
                writeXmlEscaped(writer, population.getDescription());
                writer.write("\"");
            }
            writer.write(">\n");

            // Population-level attributes
            writeAttributes(writer, population.getAttributes(), "\t");

            // Write persons
            if (population.getPersons() != null) {
                // Persons come out in the iteration order of the map's values view; if the map is
                // null, the result is an empty population element.
                for (Person person : population.getPersons().values()) {
                    // Set before the person's attributes and plan elements are written, so a
                    // vehicles warning from any of them names this person; a person with id 17
                    // yields "person '17'".
                    this.currentPersonContext = "person '" + person.getId() + "'";

                    writer.write("\t<person id=\"");
                    writeXmlEscaped(writer, person.getId().toString());
                    writer.write("\">\n");

                    // Person-level attributes
                    writeAttributes(writer, person.getAttributes(), "\t\t");

                    // Write only the selected plan
                    if (person.getSelectedPlan() != null) {
                        // Only the selected plan is exported, always marked selected="yes"; a
                        // person without one becomes a person element that holds just its
                        // attributes.
                        writer.write("\t\t<plan");
                        if (person.getSelectedPlan().getScore() != null) {
                            writer.write(" score=\"");
                            // The score is written with String.valueOf and without escaping; a
                            // score of 12.5 becomes score="12.5".
                            writer.write(String.valueOf(person.getSelectedPlan().getScore()));
                            writer.write("\"");
                        }
                        if (person.getSelectedPlan().getType() != null) {
                            writer.write(" type=\"");
                            writeXmlEscaped(writer, person.getSelectedPlan().getType());
                            writer.write("\"");
                        }
                        writer.write(" selected=\"yes\">\n");

                        // Write plan elements
                        for (PlanElement pe : person.getSelectedPlan().getPlanElements()) {
                            // Plan elements that are neither PlanActivity nor PlanLeg produce no
                            // output.
                            if (pe instanceof PlanActivity) {
                                PlanActivity activity = (PlanActivity) pe;
                                writer.write("\t\t\t<activity");
                                // Activity attributes appear in a fixed order: facility, link,
                                // max_dur, start_time, end_time, type, then x, y and z.
                                if (activity.getFacilityId() != null) {
                                    writer.write(" facility=\"");
                                    writeXmlEscaped(writer, activity.getFacilityId().toString());
                                    writer.write("\"");
                                }
                                if (activity.getLinkId() != null) {
                                    writer.write(" link=\"");
                                    writeXmlEscaped(writer, activity.getLinkId().toString());
                                    writer.write("\"");
                                }
                                // Each time attribute is written only when the time object exists
                                // and is defined; otherwise the attribute is left out entirely.
                                if (activity.getMaximumDuration() != null &&
                                    activity.getMaximumDuration().isDefined()) {
                                    writer.write(" max_dur=\"");
                                    writer.write(MStudioTimeFormatUtils.writeTime(
                                        activity.getMaximumDuration().inSeconds()));
                                    writer.write("\"");
                                }
                                if (activity.getActivityStartTime() != null && activity.getActivityStartTime().isDefined()) {
                                    writer.write(" start_time=\"");
                                    writer.write(MStudioTimeFormatUtils.writeTime(
                                        activity.getActivityStartTime().inSeconds()));
                                    writer.write("\"");
                                }
                                if (activity.getActivityEndTime() != null && activity.getActivityEndTime().isDefined()) {
                                    writer.write(" end_time=\"");
                                    writer.write(MStudioTimeFormatUtils.writeTime(
                                        activity.getActivityEndTime().inSeconds()));
                                    writer.write("\"");
                                }
                                // Unlike the optional attributes above, type is written for every
                                // activity.
                                writer.write(" type=\"");
                                writeXmlEscaped(writer, activity.getType());
                                writer.write("\"");
                                // The transform is applied once per activity, and the same result
                                // supplies x, y and z.
                                MStudioCoord actCoord = out(activity.getCoord());
                                if (actCoord != null) {
                                    writer.write(" x=\"");
                                    writer.write(String.valueOf(actCoord.getX()));
                                    writer.write("\" y=\"");
                                    writer.write(String.valueOf(actCoord.getY()));
                                    writer.write("\"");
                                }
                                // z is emitted only for coordinates that report a z value, so 2D
                                // coordinates yield x and y only.
                                if (actCoord != null && actCoord.hasZ()) {
                                    writer.write(" z=\"");
                                    writer.write(String.valueOf(actCoord.getZ()));
                                    writer.write("\"");
                                }

                                // activity-level attributes
                                if (activity.hasAttributes()) {
                                    // With attributes present, the activity becomes an open/close
                                    // element pair with the attributes nested inside; otherwise it
                                    // is self-closing.
                                    writer.write(">\n");
                                    writeAttributes(writer, activity.getAttributes(), "\t\t\t\t");
                                    writer.write("\t\t\t</activity>\n");
                                } else {
                                    writer.write("/>\n");
                                }
                            } else if (pe instanceof PlanLeg) {
                                PlanLeg leg = (PlanLeg) pe;
                                // Legs may carry a route description (<route>) and attributes;
                                // self-closing only if neither is present
                                boolean legHasAttrs = leg.hasAttributes();
                                // Route presence is tested only for null, so a route with a blank
                                // description still produces a self-closing route element.
                                boolean legHasRoute = leg.getRoute() != null;

                                writer.write("\t\t\t<leg");
                                // dep_time and trav_time are written only when defined; mode is
                                // always written between them.
                                if (leg.getDepartureTime().isDefined()) {
                                    writer.write(" dep_time=\"");
                                    writer.write(MStudioTimeFormatUtils.writeTime(leg.getDepartureTime().inSeconds()));
                                    writer.write("\"");
                                }
                                writer.write(" mode=\"");
                                writeXmlEscaped(writer, leg.getTransportMode());
                                writer.write("\"");
                                if (leg.getTravelTime().isDefined()) {
                                    writer.write(" trav_time=\"");
                                    writer.write(MStudioTimeFormatUtils.writeTime(leg.getTravelTime().inSeconds()));
                                    writer.write("\"");
                                }

                                // The leg is self-closing only when it has neither attributes nor
                                // a route; otherwise any attributes come before the route inside
                                // the leg.
                                if (!legHasAttrs && !legHasRoute) {
                                    writer.write("/>\n");
                                } else {
                                    writer.write(">\n");
                                    if (legHasAttrs) {
                                        writeAttributes(writer, leg.getAttributes(), "\t\t\t\t");
                                    }
                                    if (legHasRoute) {
                                        writeRoute(writer, leg.getRoute(), "\t\t\t\t");
                                    }
                                    writer.write("\t\t\t</leg>\n");
                                }
                            }
                        }

                        writer.write("\t\t</plan>\n");
                    }

                    writer.write("\t</person>\n");
                }
            }

            writer.write("</population>\n");
        }
    }

    /**
     * Writes a leg's {@code <route>} element: the trimmed route description as element
     * content plus attributes such as {@code distance}, {@code start_link}, {@code end_link},
     * {@code vehicleRefId} and {@code trav_time}.
     */
    private void writeRoute(Writer writer, Route route, String indent) throws IOException {
        writer.write(indent);
        writer.write("<route");
        // distance is always written, even when it is 0; a value of 1234.5 becomes
        // distance="1234.5".
        double distance = route.getDistance();
        writer.write(" distance=\"");
        writer.write(String.valueOf(distance));
        writer.write("\"");
        if (route.getEndLinkId() != null) {
            writer.write(" end_link=\"");
            writeXmlEscaped(writer, route.getEndLinkId().toString());
            writer.write("\"");
        }
        if (route.getStartLinkId() != null) {
            writer.write(" start_link=\"");
            writeXmlEscaped(writer, route.getStartLinkId().toString());
            writer.write("\"");
        }
        // A null travel time omits the attribute, but a present yet undefined one is written as
        // the literal "undefined", which differs from how leg times are handled.
        MStudioTime tt = route.getTravelTime();
        if (tt != null) {
            writer.write(" trav_time=\"");
            writer.write(tt.isDefined()
                ? MStudioTimeFormatUtils.writeTime(tt.inSeconds()) : "undefined");
            writer.write("\"");
        }
        if (route.getType() != null) {
            writer.write(" type=\"");
            writeXmlEscaped(writer, route.getType());
            writer.write("\"");
        }
        if (route.getVehicleId() != null) {
            writer.write(" vehicleRefId=\"");
            writeXmlEscaped(writer, route.getVehicleId().toString());
            writer.write("\"");
        }
        String content = route.getRouteDescription();
        // A null or blank description gives a self-closing route; otherwise the trimmed text
        // becomes the content, so "  1 2 3 " is written as "1 2 3".
        if (content == null || content.trim().isEmpty()) {
            writer.write("/>\n");
        } else {
            writer.write(">");
            writeXmlContent(writer, content.trim());
            writer.write("</route>\n");
        }
    }

    /**
     * Writes an &lt;attributes&gt; block for the given Attributes container (no-op if empty).
     * Each attribute is written with its declared class.
     *
     * <p>For the {@code vehicles} attribute a value that looks like a JSON map is written
     * with class {@code org.matsim.vehicles.PersonVehicles}. Otherwise the declared class
     * is kept and a warning is collected.
     */
    private void writeAttributes(Writer writer, MStudioAttributes attributes, String indent)
            throws IOException {
        // An empty or null container produces no attributes element at all, not an empty one.
        if (attributes == null || attributes.getAsMap().isEmpty()) return;
        writer.write(indent);
        writer.write("<attributes>\n");
        for (Map.Entry<String, MStudioAttributes.AttributeEntry> e : attributes.getEntries()) {
            String name = e.getKey();
            String declaredClass = e.getValue().getClassName();
            // The stored value is written as its toString() text under the class name recorded in
            // the entry.
            String value = e.getValue().getValue().toString();

            // Warn about vehicles attributes that MATSim cannot read as vehicle assignments
            if ("vehicles".equals(name)) {
                String trimmed = value.trim();
                // The check looks only at the first and last characters after trimming:
                // {"car":"v1"} passes, [v1] does not, and the JSON contents are never validated.
                boolean looksLikeJson = trimmed.startsWith("{") && trimmed.endsWith("}");
                if (!looksLikeJson) {
                    // ctx is " on person '17'" inside a person and empty for population-level
                    // attributes.
                    String ctx = (currentPersonContext != null) ?
                        " on " + currentPersonContext : "";
                    warnings.add("Vehicles attribute" + ctx +
                        " contains an unparseable value and was written as plain text" +
                        " (MATSim will NOT read it as vehicle assignments): " + value);
                } else {
                    // JSON value: use the class MATSim reads vehicle assignments from
                    declaredClass = "org.matsim.vehicles.PersonVehicles";
                }
            }

            // Each attribute line is indented one tab deeper than its enclosing attributes tag.
            writer.write(indent);
            writer.write("\t<attribute name=\"");
            writeXmlEscaped(writer, name);
            writer.write("\" class=\"");
            writeXmlEscaped(writer, declaredClass);
            writer.write("\">");
            // The original untrimmed value is written, because the trimmed copy serves only the
            // JSON check, and it uses content escaping rather than attribute escaping.
            writeXmlContent(writer, value);
            writer.write("</attribute>\n");
        }
        writer.write(indent);
        writer.write("</attributes>\n");
    }

    // helper methods for file I/O and XML escaping

    /** Opens an XML writer via the shared MStudioStreams helper. */
    private BufferedWriter buildWriter(String filename) throws IOException {
        // Every export goes through MStudioStreams.newXmlWriter, which opens the file and decides
        // how the output is encoded.
        return MStudioStreams.newXmlWriter(filename);
    }

    /** XML-attribute escaping delegated to MStudioXmlEscape. */
    private void writeXmlEscaped(Writer writer, String text) throws IOException {
        // Used for every value placed inside double-quoted XML attributes, such as ids, types and
        // modes.
        MStudioXmlEscape.writeAttributeValue(writer, text);
    }

    /** XML element-content escaping delegated to MStudioXmlEscape. */
    private void writeXmlContent(Writer writer, String text) throws IOException {
        // Used for text between tags, namely attribute values and route descriptions.
        MStudioXmlEscape.writeContent(writer, text);
    }
}
