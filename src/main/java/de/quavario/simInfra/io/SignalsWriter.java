/*
 * Serializes a SignalsData object into five separate XML documents: signal systems, signal groups,
 * signal control plans, amber times and intergreen times. Each public writer opens its own file
 * through MStudioStreams.newXmlWriter in a try-with-resources block. It emits the declaration and
 * namespaced root element via open, walks the matching maps of the shared data object, and writes
 * the closing root tag itself. The write dispatcher picks a writer from a SignalsReader.FileType
 * value, so a caller produces all five files by calling it once per type. Identifiers go through
 * esc, numbers are concatenated as their string form, and element order follows the iteration
 * order of the maps that SignalsData returns.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.signals.AmberTimes;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalController;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalGroupSettings;
import de.quavario.simInfra.signals.SignalPlan;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

/**
 * SignalsWriter: Writes SignalsData to MATSim-compatible XML files.
 *
 * Provides methods to write the different parts of a MATSim signals file
 * (signal systems, signal groups, controllers and timing files).
 */
public class SignalsWriter {

    /**
     * Used by open as the default namespace and twice inside xsi:schemaLocation, where a slash and
     * the schema file name are appended to it, for example signalSystems_v2.0.xsd.
     */
    private static final String NS = "http://www.matsim.org/files/dtd";

    // ----------------------------------------------------------------------
    // FIELDS
    // ----------------------------------------------------------------------
    private final SignalsData data;

    // ----------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------

    /**
     * CONSTRUCTOR
     */
    public SignalsWriter(SignalsData data) {
        // Only this reference is kept and it is read again on every write call, so changes to the
        // data made between calls show up in files written later.
        this.data = data;
    }

    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------
    /**
     * Dispatch method to write the corresponding XML according to the FileType.
     *
     * @param type the FileType (reused from SignalsReader)
     * @param filename output file path
     */
    public void write(SignalsReader.FileType type, String filename) throws IOException {
        // Arrow cases do not fall through, so one call writes at most one file, and a constant
        // with no case here writes nothing.
        switch (type) {
            case SIGNAL_SYSTEMS -> writeSignalSystems(filename);
            case SIGNAL_GROUPS -> writeSignalGroups(filename);
            case SIGNAL_CONTROL -> writeSignalControl(filename);
            case AMBER_TIMES -> writeAmberTimes(filename);
            case INTERGREEN_TIMES -> writeIntergreenTimes(filename);
        }
    }

    /**
     * Writes a &lt;signalSystems&gt; XML file compatible with MATSim signals v2.0.
     * Each &lt;signal&gt; may contain &lt;lane&gt; references and, if turning move restrictions exist, a
     * &lt;turningMoveRestrictions&gt; block with &lt;toLink&gt; children.
     *
     * @param filename target XML path
     */
    public void writeSignalSystems(String filename) throws IOException {
        // The writer is closed even when a write throws, so a failed run can leave a file cut off
        // before its closing root tag.
        try (BufferedWriter w = MStudioStreams.newXmlWriter(filename)) {
            open(w, "signalSystems", "signalSystems_v2.0.xsd");

            // One signalSystem element is written per system, and its signals element is opened
            // even when the system has no signals.
            for (SignalSystem system : data.getSystems().values()) {
                w.write("\t<signalSystem id=\"" + esc(system.getId()) + "\">\n");
                w.write("\t\t<signals>\n");

                for (Signal s : system.getSignals().values()) {
                    // If the signal has neither lanes nor turning move restrictions -> self-closing tag
                    boolean empty = s.getLaneIds().isEmpty() && !s.hasTurningMoveRestrictions();
                    // The empty flag chooses between a self-closing signal element and an opening
                    // tag; a signal with no lanes and no restrictions becomes a single line
                    // carrying only id and linkIdRef.
                    w.write("\t\t\t<signal id=\"" + esc(s.getId()) + "\" linkIdRef=\""
                            + esc(s.getLinkId()) + "\"" + (empty ? " />\n" : ">\n"));
                    // Skipping here avoids both child loops and the closing signal tag, which
                    // would otherwise close an element that is already self-closed.
                    if (empty) continue;

                    // Lanes (if any)
                    for (String lane : s.getLaneIds()) {
                        w.write("\t\t\t\t<lane refId=\"" + esc(lane) + "\" />\n");
                    }

                    // Optional <turningMoveRestrictions>
                    if (s.hasTurningMoveRestrictions()) {
                        // A signal flagged with restrictions but with no target links still gets
                        // an empty turningMoveRestrictions element, which keeps "restricted to
                        // nothing" apart from "no restriction".
                        if (s.getToLinkIds().isEmpty()) {
                            w.write("\t\t\t\t<turningMoveRestrictions />\n");
                        } else {
                            w.write("\t\t\t\t<turningMoveRestrictions>\n");
                            for (Id<Link> to : s.getToLinkIds()) {
                                w.write("\t\t\t\t\t<toLink refId=\"" + esc(to) + "\" />\n");
                            }
                            w.write("\t\t\t\t</turningMoveRestrictions>\n");
                        }
                    }

                    w.write("\t\t\t</signal>\n");
                }

                w.write("\t\t</signals>\n");
                w.write("\t</signalSystem>\n");
            }

            w.write("</signalSystems>\n");
        }
    }

    /**
     * Writes the &lt;signalGroups&gt; XML file (grouping of signals per system).
     *
     * @param filename target XML path
     */
    public void writeSignalGroups(String filename) throws IOException {
        try (BufferedWriter w = MStudioStreams.newXmlWriter(filename)) {
            open(w, "signalGroups", "signalGroups_v2.0.xsd");

            // The outer key is the system id and the inner map holds the groups of that system; a
            // group with no signal ids is written as an opening and closing tag with nothing
            // between.
            for (Map.Entry<Id<SignalSystem>, Map<Id<SignalGroup>, SignalGroup>> e : data.getGroups().entrySet()) {
                w.write("\t<signalSystem refId=\"" + esc(e.getKey()) + "\">\n");
                for (SignalGroup g : e.getValue().values()) {
                    w.write("\t\t<signalGroup id=\"" + esc(g.getId()) + "\">\n");
                    for (Id<Signal> s : g.getSignalIds())
                        w.write("\t\t\t<signal refId=\"" + esc(s) + "\" />\n");
                    w.write("\t\t</signalGroup>\n");
                }
                w.write("\t</signalSystem>\n");
            }

            w.write("</signalGroups>\n");
        }
    }

    /**
     * Writes the &lt;signalControl&gt; XML file including plans and timings.
     *
     * @param filename target XML path
     */
    public void writeSignalControl(String filename) throws IOException {
        try (BufferedWriter w = MStudioStreams.newXmlWriter(filename)) {
            open(w, "signalControl", "signalControl_v2.0.xsd");

            for (Map.Entry<Id<SignalSystem>, SignalController> e : data.getControllers().entrySet()) {
                SignalController c = e.getValue();
                w.write("\t<signalSystem refId=\"" + esc(e.getKey()) + "\">\n");
                w.write("\t\t<signalSystemController>\n");
                // A null identifier becomes empty element content, and content escaping is used
                // instead of esc because the value sits between tags rather than in an attribute.
                w.write("\t\t\t<controllerIdentifier>" + MStudioXmlEscape.content(
                        c.getIdentifier() == null ? "" : c.getIdentifier())
                        + "</controllerIdentifier>\n");

                // Within each plan, start and stop are formatted by
                // MStudioTimeFormatUtils.writeTime as daytime attributes, while cycle time and
                // offset are written as their plain string form. Each of the four is left out when
                // null.
                for (SignalPlan p : c.getPlans()) {
                    w.write("\t\t\t<signalPlan id=\"" + esc(p.getId()) + "\">\n");

                    // OPTIONAL
                    if (p.getStartTime() != null)
                        w.write("\t\t\t\t<start daytime=\"" + MStudioTimeFormatUtils.writeTime(p.getStartTime()) + "\" />\n");
                    if (p.getStopTime() != null)
                        w.write("\t\t\t\t<stop daytime=\"" + MStudioTimeFormatUtils.writeTime(p.getStopTime()) + "\" />\n");
                    if (p.getCycleTime() != null)
                        w.write("\t\t\t\t<cycleTime sec=\"" + p.getCycleTime() + "\" />\n");
                    if (p.getOffset() != null)
                        w.write("\t\t\t\t<offset sec=\"" + p.getOffset() + "\" />\n");

                    // Group settings
                    for (SignalGroupSettings s : p.getGroupSettings().values()) {
                        // Onset and dropping have no null check, unlike the plan fields above, so
                        // both children are written for every settings entry.
                        w.write("\t\t\t\t<signalGroupSettings refId=\"" + esc(s.getSignalGroupId()) + "\">\n");
                        w.write("\t\t\t\t\t<onset sec=\"" + s.getOnset() + "\" />\n");
                        w.write("\t\t\t\t\t<dropping sec=\"" + s.getDropping() + "\" />\n");
                        w.write("\t\t\t\t</signalGroupSettings>\n");
                    }

                    w.write("\t\t\t</signalPlan>\n");
                }

                w.write("\t\t</signalSystemController>\n");
                w.write("\t</signalSystem>\n");
            }

            w.write("</signalControl>\n");
        }
    }

    /**
     * Writes the &lt;amberTimes&gt; XML file.
     *
     * @param filename target XML path
     */
    public void writeAmberTimes(String filename) throws IOException {
        // The amber data is read before the file is opened, so a null value still yields a file
        // holding the header and an empty root element.
        AmberTimes amberTimes = data.getAmberTimes();

        try (BufferedWriter w = MStudioStreams.newXmlWriter(filename)) {
            open(w, "amberTimes", "amberTimes_v1.0.xsd");

            if (amberTimes != null) {
                // The globalDefaults block appears when either default times or a green proportion
                // exist. For example, only a proportion of 0.5 gives a block with just
                // amberTimeGreen, because writeTimes returns early on null defaults.
                if (amberTimes.getGlobalDefaults() != null || amberTimes.getAmberTimeGreen() != null) {
                    w.write("\t<globalDefaults>\n");
                    writeTimes(w, amberTimes.getGlobalDefaults(), "\t\t");
                    if (amberTimes.getAmberTimeGreen() != null)
                        w.write("\t\t<amberTimeGreen proportion=\"" + amberTimes.getAmberTimeGreen() + "\" />\n");
                    w.write("\t</globalDefaults>\n");
                }
                // Per system, optional system defaults come first, followed by one signal element
                // per entry in the signal-specific times map.
                for (Map.Entry<Id<SignalSystem>, AmberTimes.SystemTimes> e : amberTimes.getSystems().entrySet()) {
                    w.write("\t<signalSystem refId=\"" + esc(e.getKey()) + "\">\n");
                    AmberTimes.SystemTimes st = e.getValue();
                    if (st.getSystemDefaults() != null) {
                        w.write("\t\t<systemDefaults>\n");
                        writeTimes(w, st.getSystemDefaults(), "\t\t\t");
                        w.write("\t\t</systemDefaults>\n");
                    }
                    for (Map.Entry<Id<Signal>, AmberTimes.Times> s : st.getSignalTimes().entrySet()) {
                        w.write("\t\t<signal refId=\"" + esc(s.getKey()) + "\">\n");
                        writeTimes(w, s.getValue(), "\t\t\t");
                        w.write("\t\t</signal>\n");
                    }
                    w.write("\t</signalSystem>\n");
                }
            }

            w.write("</amberTimes>\n");
        }
    }

    /**
     * Writes redAmber before amber, each only when non-null; a null Times, or one with both values
     * null, writes nothing and leaves the enclosing element empty.
     */
    private static void writeTimes(BufferedWriter w, AmberTimes.Times t, String indent) throws IOException {
        if (t == null) return;
        if (t.getRedAmber() != null)
            w.write(indent + "<redAmber seconds=\"" + t.getRedAmber() + "\" />\n");
        if (t.getAmber() != null)
            w.write(indent + "<amber seconds=\"" + t.getAmber() + "\" />\n");
    }

    /**
     * Writes the &lt;intergreenTimes&gt; XML file.
     *
     * Format:
     * <pre>{@code
     * <intergreenTimes>
     *   <signalSystem refId="...">
     *     <endingSignalGroup refId="G2">
     *       <beginningSignalGroup refId="G3" timeSeconds="..." />
     *       <beginningSignalGroup refId="G4" />
     *     </endingSignalGroup>
     *   </signalSystem>
     * </intergreenTimes>
     * }</pre>
     *
     * @param filename target XML path
     */
    public void writeIntergreenTimes(String filename) throws IOException {
        try (BufferedWriter w = MStudioStreams.newXmlWriter(filename)) {
            open(w, "intergreenTimes", "intergreenTimes_v1.0.xsd");

            // When no intergreen data exists, the file still contains the header and an empty root
            // element.
            if (data.getIntergreenTimes() != null) {
                for (Map.Entry<Id<SignalSystem>, Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>>> sys
                        : data.getIntergreenTimes().getSystems().entrySet()) {
                    w.write("\t<signalSystem refId=\"" + esc(sys.getKey()) + "\">\n");
                    // The nesting is system, then ending group, then beginning group mapped to its
                    // intergreen seconds, which mirrors the three map levels.
                    for (Map.Entry<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> end : sys.getValue().entrySet()) {
                        w.write("\t\t<endingSignalGroup refId=\"" + esc(end.getKey()) + "\">\n");
                        for (Map.Entry<Id<SignalGroup>, Integer> beg : end.getValue().entrySet()) {
                            // A null time drops the timeSeconds attribute. For example, G3 mapped
                            // to 5 writes timeSeconds="5", while G4 mapped to null writes only
                            // refId.
                            w.write("\t\t\t<beginningSignalGroup refId=\"" + esc(beg.getKey()) + "\""
                                    + (beg.getValue() != null ? " timeSeconds=\"" + beg.getValue() + "\"" : "") + " />\n");
                        }
                        w.write("\t\t</endingSignalGroup>\n");
                    }
                    w.write("\t</signalSystem>\n");
                }
            }

            w.write("</intergreenTimes>\n");
        }
    }

    // ----------------------------------------------------------------------
    // HELPER METHODS
    // ----------------------------------------------------------------------

    /**
     * Writes the XML document header and the opening root tag with MATSim namespace.
     *
     * @param w BufferedWriter used for output
     * @param root Root element name (eg. "signalSystems")
     * @param xsd Corresponding XSD schema name to include in schemaLocation
     */
    private static void open(BufferedWriter w, String root, String xsd) throws IOException {
        // The declaration claims UTF-8, so the writer returned by newXmlWriter has to encode to
        // match it.
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        w.write("<" + root + " xmlns=\"" + NS + "\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:schemaLocation=\"" + NS + " " + NS + "/" + xsd + "\">\n");
    }

    /**
     * Escapes the string form of the given value for use as an XML attribute value.
     */
    private static String esc(Object value) {
        // String.valueOf turns a null value into the text "null" rather than throwing, so a
        // missing id is written literally instead of stopping the write.
        return MStudioXmlEscape.attributeValue(String.valueOf(value));
    }
}
