/*
 * Reads a semicolon-separated, section-based network export and turns it into a simulation network
 * and, optionally, transit stops, lines, routes and departures. It can also join extra columns
 * from a second file of the same format onto an existing network. Both public methods share one
 * parsing pattern. A line starting with "$" opens a section, and the part after its first colon
 * becomes a column-name-to-index map. Each following data line is split on ";" and padded to the
 * header width. Links and stop points look up nodes, and links look up link types, as each row is
 * read, so those sections must come earlier in the file. Transit tables are only buffered in the
 * small holder classes and are assembled into routes after the whole file is read.
 */
package de.quavario.studio.visum;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.transit.TransitManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Holds only static methods; all working state lives in the local variables of each call, so
 * separate calls share nothing.
 */
public class VisumConverter {

    /**
     * Per-type defaults from the link-type section, keyed by its NO; NaN marks a column left
     * blank, so a link of this type falls back to the config default for that value.
     */
    static class VLinkType {
        String no;
        double cap = Double.NaN;
        /**
         * Kept in metres per second: the V0PRT value is divided by 3.6 when read, so 50 becomes
         * about 13.89.
         */
        double speed = Double.NaN;
        double lanes = Double.NaN;
    }
    
    /**
     * The transport system code later becomes the route's mode, with "pt" used when the column is
     * absent or blank.
     */
    static class VLine { String name; String tsysCode; }
    /**
     * Keyed by line name, route name and direction joined with "_"; its items come from a later
     * section and are attached by rebuilding that same key.
     */
    static class VLineRoute { String lineName, routeName, dir; List<VLineRouteItem> items = new ArrayList<>(); }
    /**
     * index orders the points of the route, nodeNo places the point on the network, and a
     * non-empty stopNo lets it become a stop.
     */
    static class VLineRouteItem { int index; String nodeNo, stopNo; }
    /**
     * Keyed like its route plus its own name; that four-part key also becomes the id of the
     * resulting transit route and the key for grouping journeys.
     */
    static class VTimeProfile { String lineName, routeName, dir, name; List<VTimeProfileItem> items = new ArrayList<>(); }
    /**
     * Times are seconds since midnight or NaN when blank or absent; lrItemIndex refers to the
     * index of an item of the same line route.
     */
    static class VTimeProfileItem { int lrItemIndex; double arr, dep; }
    /**
     * depTime is in seconds; a journey whose time did not parse (NaN) gets no departure.
     */
    static class VJourney { String no, lineName, routeName, dir, timeProfileName; double depTime; }

    /**
     * Converts "hh:mm:ss" to seconds, e.g. "07:30:15" gives 7*3600 + 30*60 + 15 = 27015, and hours
     * past 23 pass through, so "25:00:00" gives 90000. Null, blank or any other shape gives NaN,
     * while non-numeric parts throw NumberFormatException.
     */
    private static double parseVisumTime(String t) {
        if (t == null || t.trim().isEmpty()) return Double.NaN;
        String[] p = t.split(":");
        if (p.length == 3) return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
        return Double.NaN;
    }

    /**
     * Returns the first outgoing link of {@code from} that ends at {@code to}, or null if there is none.
     */
    private static Link findLinkBetween(Network network, Node from, Node to) {
        // A node without an outgoing-link map yields null instead of failing; when parallel links
        // join the same pair, the map's iteration order decides which one is returned.
        if (from.getOutgoingLinks() != null) {
            for (Link link : from.getOutgoingLinks().values()) {
                if (link.getToNode().getId().equals(to.getId())) {
                    return link;
                }
            }
        }
        return null;
    }

    /**
     * Joins the columns of a VISUM attribute file onto the matching links and nodes of the network.
     */
    public static void applyAttributes(Network network, File attFile, Consumer<String> logger) throws Exception {
        // A null network makes the call a no-op: the file is not opened and nothing is logged.
        if (network == null) return;
        
        // These count matched rows, not distinct targets, and are only reported in the closing log
        // line.
        int linksMatched = 0;
        int nodesMatched = 0;

        try (BufferedReader br = new BufferedReader(new FileReader(attFile))) {
            String line;
            String currentSection = "";
            Map<String, Integer> headerMap = new HashMap<>();

            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Comment lines and the two file-header markers are dropped before the "$" test,
                // so those markers never reset the current section.
                if (line.isEmpty() || line.startsWith("*") || line.startsWith("$VISION") || line.startsWith("$VERSION")) continue;

                // A header like "$LINK:NO;FROMNODENO;TONODENO;CAPPRT" sets the section to "$LINK"
                // and maps NO to 0, FROMNODENO to 1, TONODENO to 2 and CAPPRT to 3; names are
                // upper-cased, so column lookups below ignore case.
                if (line.startsWith("$")) {
                    String[] parts = line.split(":", 2);
                    currentSection = parts[0].toUpperCase();
                    // Cleared per section so columns of an earlier table never leak into the next;
                    // a header without a colon leaves the map empty.
                    headerMap.clear();
                    
                    if (parts.length > 1) {
                        String[] cols = parts[1].split(";");
                        for (int i = 0; i < cols.length; i++) headerMap.put(cols[i].trim().toUpperCase(), i);
                    }
                    continue;
                }

                // String.split drops trailing empty strings, so "7;12;;" yields only two values;
                // padding with "" up to the header width keeps every header index valid for short
                // rows, while longer rows are kept as they are.
                String[] values = line.split(";");
                if (values.length < headerMap.size()) {
                    String[] padded = new String[headerMap.size()];
                    System.arraycopy(values, 0, padded, 0, values.length);
                    for (int i = values.length; i < padded.length; i++) padded[i] = "";
                    values = padded;
                }

                // The English and German section names are handled identically.
                if (currentSection.equals("$LINK") || currentSection.equals("$STRECKEN")) {
                    Link link = null;
                    
                    // Id columns are tried in a fixed priority: LINK_ID_SIM, LINK_ID, ID, then NO.
                    // Only a NO match turns on the direction check below.
                    String linkIdToMatch = null;
                    boolean byNo = false;
                    if (headerMap.containsKey("LINK_ID_SIM")) {
                        linkIdToMatch = values[headerMap.get("LINK_ID_SIM")].trim();
                    } else if (headerMap.containsKey("LINK_ID")) {
                        linkIdToMatch = values[headerMap.get("LINK_ID")].trim();
                    } else if (headerMap.containsKey("ID")) {
                        linkIdToMatch = values[headerMap.get("ID")].trim();
                    } else if (headerMap.containsKey("NO")) {
                        linkIdToMatch = values[headerMap.get("NO")].trim();
                        byNo = true;
                    }
                    
                    // A blank or unknown id leaves link null and falls through to the end-node
                    // search.
                    if (linkIdToMatch != null && !linkIdToMatch.isEmpty()) {
                        link = network.getLinks().get(Id.createIdForLink(linkIdToMatch));
                    }
                    // Both directions of a road share one NO, so a NO match from the other
                    // direction is left to the end-node search below.
                    if (byNo && link != null && headerMap.containsKey("FROMNODENO")
                            && !link.getFromNode().getId().toString().equals(values[headerMap.get("FROMNODENO")].trim())) {
                        link = null;
                    }

                    // The end-node fallback runs when no id column exists, the id was blank or
                    // unknown, or a NO match was rejected. E.g. NO=5, FROMNODENO=20, TONODENO=10
                    // first finds link "5" running 10 to 20 and drops it, then takes the first
                    // link from node 20 to node 10, which convertNetwork names "5_20_10".
                    if (link == null && headerMap.containsKey("FROMNODENO") && headerMap.containsKey("TONODENO")) {
                        String fromNo = values[headerMap.get("FROMNODENO")].trim();
                        String toNo = values[headerMap.get("TONODENO")].trim();
                        if (!fromNo.isEmpty() && !toNo.isEmpty()) {
                            Node fromNode = network.getNodes().get(Id.createIdForNode(fromNo));
                            Node toNode = network.getNodes().get(Id.createIdForNode(toNo));
                            if (fromNode != null && toNode != null) {
                                link = findLinkBetween(network, fromNode, toNode);
                            }
                        }
                    }

                    if (link != null) {
                        for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
                            String colName = entry.getKey();
                            // Key columns are not copied; every other non-blank column becomes an
                            // attribute named by its lower-cased header.
                            if (colName.equals("NO") || colName.equals("FROMNODENO") || colName.equals("TONODENO") || 
                                colName.equals("LINK_ID_SIM") || colName.equals("LINK_ID") || colName.equals("ID")) continue;
                            
                            String val = values[entry.getValue()].trim();
                            if (val.isEmpty()) continue;
                            try {
                                double dVal = Double.parseDouble(val);
                                // Whole numbers are stored as int and others as double, so "3" and
                                // "3.0" both become 3 while "2.5" stays 2.5; text that does not
                                // parse is stored as the trimmed string.
                                if (dVal == Math.floor(dVal) && !Double.isInfinite(dVal)) {
                                    link.getAttributes().putAttribute(colName.toLowerCase(), (int) dVal);
                                } else {
                                    link.getAttributes().putAttribute(colName.toLowerCase(), dVal);
                                }
                            } catch (NumberFormatException e) {
                                link.getAttributes().putAttribute(colName.toLowerCase(), val);
                            }
                        }
                        // Counted once per matched row, even when every column was blank or
                        // skipped.
                        linksMatched++;
                    }
                } else if (currentSection.equals("$NODE") || currentSection.equals("$KNOTEN")) {
                    Node node = null;
                    
                    String nodeIdToMatch = null;
                    // Id columns are tried as NODE_ID_SIM, NODE_ID, ID, then NO.
                    if (headerMap.containsKey("NODE_ID_SIM")) {
                        nodeIdToMatch = values[headerMap.get("NODE_ID_SIM")].trim();
                    } else if (headerMap.containsKey("NODE_ID")) {
                        nodeIdToMatch = values[headerMap.get("NODE_ID")].trim();
                    } else if (headerMap.containsKey("ID")) {
                        nodeIdToMatch = values[headerMap.get("ID")].trim();
                    } else if (headerMap.containsKey("NO")) {
                        nodeIdToMatch = values[headerMap.get("NO")].trim();
                    }

                    if (nodeIdToMatch != null && !nodeIdToMatch.isEmpty()) {
                        node = network.getNodes().get(Id.createIdForNode(nodeIdToMatch));
                    }

                    if (node != null) {
                        for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
                            String colName = entry.getKey();
                            // Coordinates are skipped as well, so they never become attributes.
                            if (colName.equals("NO") || colName.equals("XCOORD") || colName.equals("YCOORD") || 
                                colName.equals("NODE_ID_SIM") || colName.equals("NODE_ID") || colName.equals("ID")) continue;
                            
                            String val = values[entry.getValue()].trim();
                            if (val.isEmpty()) continue;
                            try {
                                double dVal = Double.parseDouble(val);
                                if (dVal == Math.floor(dVal) && !Double.isInfinite(dVal)) {
                                    node.getAttributes().putAttribute(colName.toLowerCase(), (int) dVal);
                                } else {
                                    node.getAttributes().putAttribute(colName.toLowerCase(), dVal);
                                }
                            } catch (NumberFormatException e) {
                                node.getAttributes().putAttribute(colName.toLowerCase(), val);
                            }
                        }
                        nodesMatched++;
                    }
                }
            }
        }
        // Reported after the file closes; an exception while reading skips this line.
        logger.accept("Successfully joined VISUM attributes to " + linksMatched + " links and " + nodesMatched + " nodes.\n");
    }

    /**
     * Builds a new network from the file in one pass and adds stop facilities to the transit
     * manager's schedule as stop points are read. Then, if schedule import is on and a manager is
     * given, it turns the buffered line, route, profile and journey records into transit routes
     * with departures. Number parse errors propagate and abort the whole conversion.
     */
    public static Network convertNetwork(File netFile, VisumConfig config, TransitManager transitManager, Consumer<String> logger) throws Exception {
        Network network = MStudioNetworkUtils.createNetwork();
        // A link only finds link types whose section appeared earlier in the file.
        Map<String, VLinkType> linkTypes = new HashMap<>();
        
        // Keyed by the same "_"-joined strings used to join them in the assembly step, so a later
        // row with the same key replaces the earlier record.
        Map<String, VLine> vLines = new HashMap<>();
        Map<String, VLineRoute> vRoutes = new HashMap<>();
        Map<String, VTimeProfile> vProfiles = new HashMap<>();
        List<VJourney> vJourneys = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(netFile))) {
            String line;
            String currentSection = "";
            Map<String, Integer> headerMap = new HashMap<>();

            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Unlike applyAttributes, "$VISION" and "$VERSION" lines are not skipped; they
                // open sections that no branch below handles, so their rows are ignored.
                if (line.isEmpty() || line.startsWith("*")) continue;

                if (line.startsWith("$")) {
                    String[] parts = line.split(":", 2);
                    currentSection = parts[0].toUpperCase();
                    headerMap.clear();
                    if (parts.length > 1) {
                        String[] cols = parts[1].split(";");
                        for (int i = 0; i < cols.length; i++) headerMap.put(cols[i].trim().toUpperCase(), i);
                    }
                    continue;
                }

                // Same padding as in applyAttributes, because split drops trailing blank columns.
                String[] values = line.split(";");
                if (values.length < headerMap.size()) {
                    String[] padded = new String[headerMap.size()];
                    System.arraycopy(values, 0, padded, 0, values.length);
                    for (int i = values.length; i < padded.length; i++) padded[i] = "";
                    values = padded;
                }

                if (currentSection.equals("$LINKTYPE")) {
                    // A blank CAPPRT, V0PRT or NUMLANES leaves NaN in the type; text that is not a
                    // number throws instead.
                    if (!headerMap.containsKey("NO")) continue;
                    String no = values[headerMap.get("NO")].trim();
                    VLinkType lt = new VLinkType();
                    lt.no = no;
                    if (headerMap.containsKey("CAPPRT") && !values[headerMap.get("CAPPRT")].trim().isEmpty()) 
                        lt.cap = Double.parseDouble(values[headerMap.get("CAPPRT")].trim());
                    if (headerMap.containsKey("V0PRT") && !values[headerMap.get("V0PRT")].trim().isEmpty()) 
                        lt.speed = Double.parseDouble(values[headerMap.get("V0PRT")].trim()) / 3.6;
                    if (headerMap.containsKey("NUMLANES") && !values[headerMap.get("NUMLANES")].trim().isEmpty()) 
                        lt.lanes = Double.parseDouble(values[headerMap.get("NUMLANES")].trim());
                    linkTypes.put(no, lt);

                } else if (currentSection.equals("$NODE")) {
                    // Coordinates are taken as given, without conversion, and they also feed the
                    // fallback link length.
                    if (!headerMap.containsKey("NO") || !headerMap.containsKey("XCOORD")) continue;
                    String no = values[headerMap.get("NO")].trim();
                    double x = Double.parseDouble(values[headerMap.get("XCOORD")].trim());
                    double y = Double.parseDouble(values[headerMap.get("YCOORD")].trim());
                    network.addNode(new Node(Id.createIdForNode(no), new MStudioCoord(x, y)));

                } else if (currentSection.equals("$LINK")) {
                    if (!headerMap.containsKey("NO") || !headerMap.containsKey("FROMNODENO") || !headerMap.containsKey("TONODENO")) continue;
                    
                    String no = values[headerMap.get("NO")].trim();
                    String fromId = values[headerMap.get("FROMNODENO")].trim();
                    String toId = values[headerMap.get("TONODENO")].trim();
                    
                    // The type column is tried as TYPENO, TYPE, then TYPNR; an empty result means
                    // no type attribute and no type defaults.
                    String typeNo = "";
                    if (headerMap.containsKey("TYPENO")) typeNo = values[headerMap.get("TYPENO")].trim();
                    else if (headerMap.containsKey("TYPE")) typeNo = values[headerMap.get("TYPE")].trim();
                    else if (headerMap.containsKey("TYPNR")) typeNo = values[headerMap.get("TYPNR")].trim();
                    
                    Node from = network.getNodes().get(Id.createIdForNode(fromId));
                    Node to = network.getNodes().get(Id.createIdForNode(toId));
                    
                    // Nodes must already exist, so a link whose nodes come from a later node
                    // section is dropped with this warning.
                    if (from == null || to == null) {
                        logger.accept("Warning: Skipped link " + no + " because nodes " + fromId + " or " + toId + " were missing.\n");
                        continue;
                    }

                    Id<Link> linkId = Id.createIdForLink(no);
                    // Both directions of a road share one NO, so the second direction gets an id
                    // that also names its end nodes.
                    if (network.getLinks().containsKey(linkId)) linkId = Id.createIdForLink(no + "_" + fromId + "_" + toId);
                    // E.g. a first row NO=5 from 10 to 20 gets id "5", and the reverse row NO=5
                    // from 20 to 10 gets "5_20_10".
                    Link link = new Link(linkId, from, to);
                    VLinkType lt = linkTypes.get(typeNo);
                    
                    // Straight-line distance between the node coordinates is the fallback; LENGTH
                    // is read in kilometres, so 0.35 gives 350 metres.
                    double length = MStudioNetworkUtils.getEuclideanDistance(from.getCoord(), to.getCoord());
                    if (headerMap.containsKey("LENGTH") && !values[headerMap.get("LENGTH")].trim().isEmpty()) 
                        length = Double.parseDouble(values[headerMap.get("LENGTH")].trim()) * 1000.0;

                    // Capacity, speed and lanes each take the link's own column first, then its
                    // type's value unless NaN, then the config default. E.g. a link with blank
                    // V0PRT whose type had V0PRT 50 gets 50/3.6, about 13.89.
                    double cap = config.defaultCapacity;
                    if (headerMap.containsKey("CAPPRT") && !values[headerMap.get("CAPPRT")].trim().isEmpty()) cap = Double.parseDouble(values[headerMap.get("CAPPRT")].trim());
                    else if (lt != null && !Double.isNaN(lt.cap)) cap = lt.cap;

                    double speed = config.defaultFreespeed;
                    if (headerMap.containsKey("V0PRT") && !values[headerMap.get("V0PRT")].trim().isEmpty()) speed = Double.parseDouble(values[headerMap.get("V0PRT")].trim()) / 3.6;
                    else if (lt != null && !Double.isNaN(lt.speed)) speed = lt.speed;

                    double lanes = config.defaultLanes;
                    if (headerMap.containsKey("NUMLANES") && !values[headerMap.get("NUMLANES")].trim().isEmpty()) lanes = Double.parseDouble(values[headerMap.get("NUMLANES")].trim());
                    else if (lt != null && !Double.isNaN(lt.lanes)) lanes = lt.lanes;

                    link.setLengthMeters(length); 
                    link.setFlowCapacity(cap); 
                    link.setFreespeed(speed); 
                    link.setNumberOfLanes(lanes);
                    
                    // Road links get car as their only mode whatever TSYSSET says; that column is
                    // only kept as the visum_modes attribute below.
                    link.setAllowedModes(Collections.singleton("car"));

                    if (!typeNo.isEmpty()) {
                        link.getAttributes().putAttribute("type", typeNo);
                        // TSYSSET is copied only for links whose type number was found among the
                        // link types.
                        if (lt != null && headerMap.containsKey("TSYSSET") && !values[headerMap.get("TSYSSET")].trim().isEmpty()) {
                             link.getAttributes().putAttribute("visum_modes", values[headerMap.get("TSYSSET")].trim());
                        }
                    }
                    
                    network.addLink(link);

                } else if (config.importTransitStops && currentSection.equals("$STOPPOINT")) {
                    if (!headerMap.containsKey("NO") || !headerMap.containsKey("NODENO")) continue;
                    String no = values[headerMap.get("NO")].trim();
                    String nodeNo = values[headerMap.get("NODENO")].trim();
                    
                    Node stopNode = network.getNodes().get(Id.createIdForNode(nodeNo));
                    if (stopNode != null && transitManager != null) {
                        Id<PtStopFacility> facilityId = Id.createId("visum_stop_" + no, PtStopFacility.class);
                        
                        // All stop points at one node share one loop link, so a second stop at
                        // node 12 reuses "stop_loop_12" instead of adding another.
                        Id<Link> stopLoopLinkId = Id.createIdForLink("stop_loop_" + stopNode.getId().toString());
                        Link stopLoopLink = network.getLinks().get(stopLoopLinkId);
                        if (stopLoopLink == null) {
                            stopLoopLink = new Link(stopLoopLinkId, stopNode, stopNode);
                            stopLoopLink.setLengthMeters(1.0);
                            // 27.78 m/s is 100 km/h.
                            stopLoopLink.setFreespeed(27.78);
                            stopLoopLink.setFlowCapacity(100000.0);
                            stopLoopLink.setNumberOfLanes(1.0);
                            // A mutable HashSet is used because a later stop at the same node
                            // calls add on this set in the else branch.
                            stopLoopLink.setAllowedModes(new HashSet<>(Collections.singletonList("pt")));
                            network.addLink(stopLoopLink);
                        } else {
                            stopLoopLink.getAllowedModes().add("pt");
                        }

                        PtStopFacility stopFacility = new PtStopFacility(facilityId, stopNode.getCoord(), false);
                        stopFacility.setLinkId(stopLoopLinkId);
                        
                        // Without a NAME column, the facility id string doubles as its name.
                        String name = headerMap.containsKey("NAME") ? values[headerMap.get("NAME")].trim() : "visum_stop_" + no;
                        stopFacility.setPtStopName(name);
                        
                        transitManager.getTransitSchedule().addStopFacility(stopFacility);
                    }

                } else if (config.importTransitSchedule && currentSection.equals("$LINE")) {
                    if (!headerMap.containsKey("NAME")) continue;
                    VLine vl = new VLine();
                    vl.name = values[headerMap.get("NAME")].trim();
                    vl.tsysCode = headerMap.containsKey("TSYSCODE") ? values[headerMap.get("TSYSCODE")].trim() : "pt";
                    vLines.put(vl.name, vl);

                } else if (config.importTransitSchedule && currentSection.equals("$LINEROUTE")) {
                    // All three key columns are required because items, profiles and journeys find
                    // their route by this joined key.
                    if (!headerMap.containsKey("LINENAME") || !headerMap.containsKey("NAME") || !headerMap.containsKey("DIRECTIONCODE")) continue;
                    VLineRoute vr = new VLineRoute();
                    vr.lineName = values[headerMap.get("LINENAME")].trim();
                    vr.routeName = values[headerMap.get("NAME")].trim();
                    vr.dir = values[headerMap.get("DIRECTIONCODE")].trim();
                    vRoutes.put(vr.lineName + "_" + vr.routeName + "_" + vr.dir, vr);

                } else if (config.importTransitSchedule && currentSection.equals("$LINEROUTEITEM")) {
                    // Items whose route has not been read yet are dropped, so the route section
                    // must precede its items; a non-numeric INDEX throws.
                    if (!headerMap.containsKey("LINENAME") || !headerMap.containsKey("LINEROUTENAME") || 
                        !headerMap.containsKey("DIRECTIONCODE") || !headerMap.containsKey("INDEX")) continue;
                    
                    String lineName = values[headerMap.get("LINENAME")].trim();
                    String routeName = values[headerMap.get("LINEROUTENAME")].trim();
                    String dir = values[headerMap.get("DIRECTIONCODE")].trim();
                    
                    VLineRoute vr = vRoutes.get(lineName + "_" + routeName + "_" + dir);
                    if (vr != null) {
                        VLineRouteItem item = new VLineRouteItem();
                        item.index = Integer.parseInt(values[headerMap.get("INDEX")].trim());
                        // An absent NODENO or STOPPOINTNO column becomes "", and an empty stopNo
                        // never becomes a stop.
                        item.nodeNo = headerMap.containsKey("NODENO") ? values[headerMap.get("NODENO")].trim() : "";
                        item.stopNo = headerMap.containsKey("STOPPOINTNO") ? values[headerMap.get("STOPPOINTNO")].trim() : "";
                        vr.items.add(item);
                    }

                } else if (config.importTransitSchedule && currentSection.equals("$TIMEPROFILE")) {
                    if (!headerMap.containsKey("LINENAME") || !headerMap.containsKey("LINEROUTENAME") || 
                        !headerMap.containsKey("DIRECTIONCODE") || !headerMap.containsKey("NAME")) continue;

                    // Profiles keyed as line_route_direction_name; e.g. line "L1", route "R1",
                    // direction "1" and profile "P1" give "L1_R1_1_P1".
                    VTimeProfile vp = new VTimeProfile();
                    vp.lineName = values[headerMap.get("LINENAME")].trim();
                    vp.routeName = values[headerMap.get("LINEROUTENAME")].trim();
                    vp.dir = values[headerMap.get("DIRECTIONCODE")].trim();
                    vp.name = values[headerMap.get("NAME")].trim();
                    vProfiles.put(vp.lineName + "_" + vp.routeName + "_" + vp.dir + "_" + vp.name, vp);

                } else if (config.importTransitSchedule && currentSection.equals("$TIMEPROFILEITEM")) {
                    if (!headerMap.containsKey("LINENAME") || !headerMap.containsKey("LINEROUTENAME") || 
                        !headerMap.containsKey("DIRECTIONCODE") || !headerMap.containsKey("TIMEPROFILENAME") || 
                        !headerMap.containsKey("LRITEMINDEX")) continue;

                    String lineName = values[headerMap.get("LINENAME")].trim();
                    String routeName = values[headerMap.get("LINEROUTENAME")].trim();
                    String dir = values[headerMap.get("DIRECTIONCODE")].trim();
                    String profName = values[headerMap.get("TIMEPROFILENAME")].trim();

                    // Profile items whose profile has not been read yet are dropped.
                    VTimeProfile vp = vProfiles.get(lineName + "_" + routeName + "_" + dir + "_" + profName);
                    if (vp != null) {
                        VTimeProfileItem item = new VTimeProfileItem();
                        item.lrItemIndex = Integer.parseInt(values[headerMap.get("LRITEMINDEX")].trim());
                        item.arr = headerMap.containsKey("ARR") ? parseVisumTime(values[headerMap.get("ARR")].trim()) : Double.NaN;
                        item.dep = headerMap.containsKey("DEP") ? parseVisumTime(values[headerMap.get("DEP")].trim()) : Double.NaN;
                        vp.items.add(item);
                    }

                } else if (config.importTransitSchedule && currentSection.equals("$VEHJOURNEY")) {
                    // DIRECTIONCODE is optional here; without it dir is "", so the key becomes
                    // "L1_R1__P1" and only matches a profile with a blank direction.
                    if (!headerMap.containsKey("NO") || !headerMap.containsKey("DEP") || !headerMap.containsKey("LINENAME") || 
                        !headerMap.containsKey("LINEROUTENAME") || !headerMap.containsKey("TIMEPROFILENAME")) continue;

                    VJourney vj = new VJourney();
                    vj.no = values[headerMap.get("NO")].trim();
                    vj.depTime = parseVisumTime(values[headerMap.get("DEP")].trim());
                    vj.lineName = values[headerMap.get("LINENAME")].trim();
                    vj.routeName = values[headerMap.get("LINEROUTENAME")].trim();
                    vj.dir = headerMap.containsKey("DIRECTIONCODE") ? values[headerMap.get("DIRECTIONCODE")].trim() : "";
                    vj.timeProfileName = values[headerMap.get("TIMEPROFILENAME")].trim();
                    vJourneys.add(vj);
                }
            }
        }

        // Assembly step, run only after the whole file is read, so section order among transit
        // tables matters only for the item lookups above.
        if (config.importTransitSchedule && transitManager != null) {
            logger.accept("Building MATSim Transit Schedule from VISUM data...\n");
            
            // Lines already in the schedule are kept; only missing ids are added.
            for (VLine vl : vLines.values()) {
                Id<PtLine> lineId = Id.createId(vl.name, PtLine.class);
                if (!transitManager.getTransitSchedule().getPtLines().containsKey(lineId)) {
                    transitManager.addTransitLine(lineId);
                }
            }

            // Journeys are grouped by the same four-part key that names a profile and its route,
            // so each route later finds its journeys in one lookup.
            Map<String, List<VJourney>> journeysByProfile = new HashMap<>();
            for (VJourney j : vJourneys) {
                String key = j.lineName + "_" + j.routeName + "_" + j.dir + "_" + j.timeProfileName;
                journeysByProfile.computeIfAbsent(key, k -> new ArrayList<>()).add(j);
            }

            int routesAdded = 0;
            int departuresAdded = 0;

            // Profiles are visited in HashMap order, not file order; a profile whose line route
            // was never read produces nothing.
            for (VTimeProfile vp : vProfiles.values()) {
                String routeKey = vp.lineName + "_" + vp.routeName + "_" + vp.dir;
                VLineRoute vr = vRoutes.get(routeKey);
                if (vr == null) continue;

                VLine vl = vLines.get(vp.lineName);
                // Falls back to "pt" when the line is unknown or its code is blank.
                String transportMode = (vl != null && vl.tsysCode != null && !vl.tsysCode.isEmpty()) ? vl.tsysCode : "pt";

                List<PtRouteStop> transitRouteStops = new ArrayList<>();
                List<Id<Link>> fullLinkPath = new ArrayList<>();
                
                // Sorts the shared route item list in place, so every profile of the route sees
                // the same index order.
                vr.items.sort(Comparator.comparingInt(i -> i.index));

                // prevNode holds the last item whose node was found; items with unknown nodes are
                // skipped, and the next link spans across them.
                Node prevNode = null;
                
                for (VLineRouteItem lri : vr.items) {
                    Node currNode = network.getNodes().get(Id.createIdForNode(lri.nodeNo));
                    if (currNode == null) continue;

                    // Connect consecutive route nodes along the network
                    if (prevNode != null) {
                        Link connectingLink = findLinkBetween(network, prevNode, currNode);
                        if (connectingLink != null) {
                            fullLinkPath.add(connectingLink.getId());
                        } else {
                            // No network link between the nodes: create a synthetic transit link
                            Id<Link> gapLinkId = Id.createIdForLink("pt_gap_" + prevNode.getId() + "_" + currNode.getId());
                            // Gap links are keyed by their end nodes, so another route crossing
                            // the same gap reuses the link created first, with that first route's
                            // mode.
                            Link gapLink = network.getLinks().get(gapLinkId);
                            if (gapLink == null) {
                                gapLink = new Link(gapLinkId, prevNode, currNode);
                                double dist = MStudioNetworkUtils.getEuclideanDistance(prevNode.getCoord(), currNode.getCoord());
                                gapLink.setLengthMeters(Math.max(1.0, dist)); // avoid 0 length
                                gapLink.setFreespeed(13.89); // ~50kmh transit speed
                                gapLink.setFlowCapacity(1000.0);
                                gapLink.setAllowedModes(new HashSet<>(Collections.singletonList(transportMode)));
                                network.addLink(gapLink);
                            }
                            fullLinkPath.add(gapLinkId);
                        }
                    }
                    
                    // A linear scan finds the first time profile item whose lrItemIndex equals
                    // this item's index.
                    VTimeProfileItem tpi = vp.items.stream().filter(t -> t.lrItemIndex == lri.index).findFirst().orElse(null);
                    
                    // Only items with both a time entry and a stop number can become stops; the
                    // others only add path links.
                    if (tpi != null && lri.stopNo != null && !lri.stopNo.isEmpty()) {
                        Id<PtStopFacility> stopFacId = Id.createId("visum_stop_" + lri.stopNo, PtStopFacility.class);
                        
                        PtStopFacility fac = transitManager.getTransitSchedule().getFacilities().get(stopFacId);
                        // A stop not imported as a facility, e.g. with stop import off or its node
                        // missing, turns this item into a plain path point.
                        if (fac != null) {
                            // Include the stop's loop link in the route path
                            fullLinkPath.add(fac.getLinkId());

                            // NaN times become undefined times rather than zero.
                            PtRouteStop rs = new PtRouteStop(
                                fac, 
                                Double.isNaN(tpi.arr) ? MStudioTime.undefined() : MStudioTime.defined(tpi.arr), 
                                Double.isNaN(tpi.dep) ? MStudioTime.undefined() : MStudioTime.defined(tpi.dep)
                            );
                            rs.setAwaitPtDeparture(true);
                            transitRouteStops.add(rs);
                        }
                    }
                    // Updated even for non-stop items so the next link starts at this node.
                    prevNode = currNode;
                }

                // A route needs at least two stops and one path link; otherwise the profile
                // produces no route and its journeys get no departures.
                if (transitRouteStops.size() >= 2 && !fullLinkPath.isEmpty()) {
                    NetworkRoute netRoute;
                    // A single link serves as both start and end with an empty middle.
                    if (fullLinkPath.size() == 1) {
                        netRoute = MStudioRouteUtils.createLinkNetworkRouteImpl(fullLinkPath.get(0), Collections.emptyList(), fullLinkPath.get(0));
                    } else {
                        // E.g. path [a, b, c, d] gives start a, inner [b, c] and end d; two links
                        // give an empty inner list.
                        Id<Link> startLink = fullLinkPath.get(0);
                        Id<Link> endLink = fullLinkPath.get(fullLinkPath.size() - 1);
                        List<Id<Link>> inter = new ArrayList<>(fullLinkPath);
                        inter.remove(0); 
                        inter.remove(inter.size() - 1); 
                        netRoute = MStudioRouteUtils.createLinkNetworkRouteImpl(startLink, inter, endLink);
                    }

                    // Same four-part string as the profile key, which is why the journey lookup
                    // below uses it.
                    String matsimRouteIdStr = vp.lineName + "_" + vp.routeName + "_" + vp.dir + "_" + vp.name;
                    Id<PtLine> lineId = Id.createId(vp.lineName, PtLine.class);
                    Id<PtRoute> routeId = Id.createId(matsimRouteIdStr, PtRoute.class);
                    
                    PtRoute matsimRoute = new PtRoute(routeId, netRoute, transitRouteStops, transportMode);

                    List<VJourney> journeys = journeysByProfile.getOrDefault(matsimRouteIdStr, Collections.emptyList());
                    for (VJourney j : journeys) {
                        if (Double.isNaN(j.depTime)) continue;
                        
                        // E.g. route "L1_R1_1_P1" and journey 42 give departure
                        // "L1_R1_1_P1_dep_42" and vehicle "visum_veh_42".
                        Id<PtDeparture> depId = Id.createId(matsimRouteIdStr + "_dep_" + j.no, PtDeparture.class);
                        PtDeparture dep = new PtDeparture(depId, j.depTime);
                        Id<Vehicle> vehId = Id.createIdForVehicle("visum_veh_" + j.no);
                        dep.setVehicleId(vehId);
                        matsimRoute.addPtDeparture(dep);
                        departuresAdded++;
                    }

                    // Lines were created above for every line record, so null only occurs when the
                    // profile names a line that is neither in the line section nor already in the
                    // schedule.
                    PtLine parentLine = transitManager.getTransitSchedule().getPtLines().get(lineId);
                    if (parentLine != null) {
                        parentLine.addPtRoute(matsimRoute);
                        routesAdded++;
                    }
                }
            }
            
            // Called once after every route is attached rather than per route.
            transitManager.rebuildRouteToLineMap();
            logger.accept("Successfully generated " + routesAdded + " MATSim Routes containing " + departuresAdded + " Departures.\n");
        }
        // Returned whether or not a schedule was built, including any stop loop and gap links
        // added to it.
        return network;
    }
}
