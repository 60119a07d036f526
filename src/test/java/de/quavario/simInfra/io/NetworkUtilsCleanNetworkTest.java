package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Each test builds its own graph and runs cleanNetwork on it, then checks which nodes, links and
 * link modes remain.
 */
class NetworkUtilsCleanNetworkTest {

    private Network network;
    /**
     * Most tests clean only this one mode, so connectivity is judged over car links alone.
     */
    private final String CAR_MODE = "car";
    private final Set<String> CAR_MODE_SET = Set.of(CAR_MODE);

    // Standard Test IDs
    private final Id<Node> n1 = Id.createIdForNode("1");
    private final Id<Node> n2 = Id.createIdForNode("2");
    private final Id<Node> n3 = Id.createIdForNode("3");
    private final Id<Node> n4 = Id.createIdForNode("4");
    private final Id<Node> n5 = Id.createIdForNode("5");
    
    private final Id<Link> l12 = Id.createIdForLink("1-2");
    private final Id<Link> l23 = Id.createIdForLink("2-3");
    private final Id<Link> l34 = Id.createIdForLink("3-4");
    private final Id<Link> l41 = Id.createIdForLink("4-1");
    private final Id<Link> l35 = Id.createIdForLink("3-5");
    private final Id<Link> l53 = Id.createIdForLink("5-3");
    private final Id<Link> l45 = Id.createIdForLink("4-5");

    @BeforeEach
    void setUp() {
        // A new empty network before every test keeps nodes and links from one test out of the
        // next.
        network = MStudioNetworkUtils.createNetwork();
    }

    /**
     * Creates a standard closed loop network: 1 -> 2 -> 3 -> 4 -> 1
     * This represents the "Main Car Network" where all nodes are strongly connected.
     */
    private void createBaseLoopNetwork() {
        // Coordinates only place the nodes; the expected results in these tests depend on link
        // direction and modes, not on distance.
        Node node1 = new Node(n1, new MStudioCoord(0, 0));
        Node node2 = new Node(n2, new MStudioCoord(100, 0));
        Node node3 = new Node(n3, new MStudioCoord(100, 100));
        Node node4 = new Node(n4, new MStudioCoord(0, 100));
        
        network.addNode(node1);
        network.addNode(node2);
        network.addNode(node3);
        network.addNode(node4);

        // Closed loop ensures all nodes have In-Degree > 0 AND Out-Degree > 0
        addLink(l12, node1, node2, CAR_MODE_SET);
        addLink(l23, node2, node3, CAR_MODE_SET);
        addLink(l34, node3, node4, CAR_MODE_SET);
        addLink(l41, node4, node1, CAR_MODE_SET);
    }

    // Helper to reduce boilerplate in tests
    private Link addLink(Id<Link> id, Node from, Node to, Set<String> modes) {
        // Every link gets the same length, speed, capacity and lane count, so only direction and
        // allowed modes differ between them.
        Link link = new Link(id, from, to);
        link.setLengthMeters(100);
        link.setFreespeed(10);
        link.setFlowCapacity(1000);
        link.setNumberOfLanes(1);
        link.setAllowedModes(modes);
        network.addLink(link);
        return link;
    }

    @Test
    @DisplayName("Should remove a single dead-end link (sink)")
    void testSinkRemoval() {
        // The loop 1 -> 2 -> 3 -> 4 -> 1 survives cleaning whole, so every count change below
        // comes from what is added to it.
        createBaseLoopNetwork();
        Node node3 = network.getNodes().get(n3);
        
        // Add node 5 connected from 3 (Out-degree 0 for node 5)
        Node node5 = new Node(n5, new MStudioCoord(200, 100));
        network.addNode(node5);
        addLink(l35, node3, node5, CAR_MODE_SET);

        // Four loop nodes plus node 5, and four loop links plus link 3-5.
        assertEquals(5, network.getNodes().size(), "Initial node count should be 5.");
        assertEquals(5, network.getLinks().size(), "Initial link count should be 5.");

        MStudioNetworkUtils.cleanNetwork(network, CAR_MODE_SET);

        // Link 3-5 and node 5 go, and the loop comes back unchanged at 4 nodes and 4 links.
        assertEquals(4, network.getNodes().size(), "Node count should be 4 after cleaning.");
        assertEquals(4, network.getLinks().size(), "Link count should be 4 after cleaning.");
        assertNull(network.getNodes().get(n5), "Node 5 should have been removed.");
        assertNull(network.getLinks().get(l35), "Link 3-5 should have been removed.");
    }

    @Test
    @DisplayName("Should remove an unreachable starting link (source)")
    void testSourceRemoval() {
        createBaseLoopNetwork();
        Node node3 = network.getNodes().get(n3);

        // Add node 5 connected to 3 (In-degree 0 for node 5)
        Node node5 = new Node(n5, new MStudioCoord(200, 100));
        network.addNode(node5);
        // The reverse of testSinkRemoval: node 5 can reach the loop but nothing reaches node 5.
        addLink(l53, node5, node3, CAR_MODE_SET);

        assertEquals(5, network.getNodes().size(), "Initial node count should be 5.");
        assertEquals(5, network.getLinks().size(), "Initial link count should be 5.");

        MStudioNetworkUtils.cleanNetwork(network, CAR_MODE_SET);

        assertEquals(4, network.getNodes().size(), "Node count should be 4 after cleaning.");
        assertEquals(4, network.getLinks().size(), "Link count should be 4 after cleaning.");
        assertNull(network.getNodes().get(n5), "Node 5 should have been removed.");
        assertNull(network.getLinks().get(l53), "Link 5-3 should have been removed.");
    }

    @Test
    @DisplayName("Should perform cascading removal of a dangling chain")
    void testCascadingRemoval() {
        // Setup a Main Cluster (closed loop so no link deletion occurs there)
        Node node1 = new Node(n1, new MStudioCoord(0, 0));
        Node node2 = new Node(n2, new MStudioCoord(100, 0));
        Node node3 = new Node(n3, new MStudioCoord(200, 0));
        
        network.addNode(node1);
        network.addNode(node2);
        network.addNode(node3);

        addLink(l12, node1, node2, CAR_MODE_SET);
        addLink(l23, node2, node3, CAR_MODE_SET);
        // Without this link back to node 1 the cycle would not close, and nodes 1 to 3 would be
        // removed along with the chain.
        addLink(Id.createIdForLink("3-1"), node3, node1, CAR_MODE_SET); // Cycle to keep roots clean
        
        // Setup a Dangling Chain coming off Node 3 (starts at 4)
        Node node4 = new Node(n4, new MStudioCoord(300, 0));
        Node node5 = new Node(n5, new MStudioCoord(400, 0));
        network.addNode(node4);
        network.addNode(node5);

        // Node 4 still has an outgoing link to 5, so only node 5 is a dead end at first; node 4
        // becomes one once 4-5 is gone, so the cleaning has to repeat until nothing changes.
        addLink(l34, node3, node4, CAR_MODE_SET);
        addLink(l45, node4, node5, CAR_MODE_SET);

        assertEquals(5, network.getNodes().size(), "Initial node count should be 5.");
        assertEquals(5, network.getLinks().size(), "Initial link count should be 5.");

        // Execute cleanup
        MStudioNetworkUtils.cleanNetwork(network, CAR_MODE_SET);

        // Cycle 1-2-3-1 survives, the dangling chain {4, 5} is removed
        Assertions.assertEquals(3, network.getNodes().size(),"Node count should be 3 after iterative cleaning.");
        Assertions.assertEquals(3, network.getLinks().size(),"Link count should be 3 after iterative cleaning.");
        
        // Assert that nodes 4 and 5 were removed as they have no more links
        assertNull(network.getNodes().get(n4), "Node 4 should have been removed.");
        assertNull(network.getNodes().get(n5), "Node 5 should have been removed.");
        
        // Assert that links are also gone
        assertNull(network.getLinks().get(l34), "Link 3-4 should have been removed.");
        assertNull(network.getLinks().get(l45), "Link 4-5 should have been removed.");
    }

    @Test
    @DisplayName("Should remove invalid turn restrictions")
    void testInvalidTurnRestrictionCleaning() {
        Node node1 = new Node(n1, new MStudioCoord(0, 0));
        Node node2 = new Node(n2, new MStudioCoord(100, 0));
        Node node3 = new Node(n3, new MStudioCoord(200, 0));
        network.addNode(node1);
        network.addNode(node2);
        network.addNode(node3);

        Link link12 = addLink(l12, node1, node2, CAR_MODE_SET);
        // Links 1-2 and 2-3 are one-way with no way back, so the cleaning may remove them too;
        // only the restriction registry of link12 is checked.
        addLink(l23, node2, node3, CAR_MODE_SET);

        // Set invalid turn restriction pointing to non-existent link 99
        Id<Link> nonExistentLinkId = Id.createIdForLink("99");
        // Link 99 is never added to the network, so this restriction refers to a link that is not
        // there.
        MStudioNetworkUtils.addRestrictedNextLinks(link12, CAR_MODE, List.of(nonExistentLinkId));

        MStudioNetworkUtils.cleanNetwork(network, CAR_MODE_SET);

        // The invalid restriction should be removed from the registry
        assertNull(MStudioNetworkUtils.getTurnRestrictionsRegistry(link12));
    }

    /**
     * Verifies Strong Connectivity behavior.
     * Scenario:
     * Main Cluster: 1 -> 2 -> 3 -> 1 (Strongly connected)
     * Downstream Island: 4 <-> 5
     * Link: 3 -> 4
     * 
     * Problem: Link 3->4 is a valid outgoing link for 3, but it does not provide a path back to 1.
     * Requirement: All nodes must allow reaching every node (Strong Connectivity).
     * Resolution: The smaller Downstream Island (4,5) must be deleted.
     */
    @Test
    @DisplayName("Should remove a smaller downstream cluster connected only by a one-way link (Strong Connectivity)")
    void testOneWayConnectionRemovesSmallerDownstreamCluster() {
        // 1. Create Main Component (Strongly connected 1, 2, 3)
        Node node1 = new Node(n1, new MStudioCoord(0, 0));
        Node node2 = new Node(n2, new MStudioCoord(100, 0));
        Node node3 = new Node(n3, new MStudioCoord(0, 100)); // Positioned to allow connection to 4 logically
        
        Node node4 = new Node(n4, new MStudioCoord(200, 0));
        Node node5 = new Node(n5, new MStudioCoord(200, 100));

        network.addNode(node1);
        network.addNode(node2);
        network.addNode(node3);
        network.addNode(node4);
        network.addNode(node5);

        // Path 1: 1 -> 2 -> 3 -> 1
        addLink(l12, node1, node2, CAR_MODE_SET);
        addLink(l23, node2, node3, CAR_MODE_SET);
        addLink(Id.createIdForLink("3-1"), node3, node1, CAR_MODE_SET);

        // Path 2 (Downstream Island): 4 <-> 5
        addLink(l45, node4, node5, CAR_MODE_SET);
        addLink(Id.createIdForLink("5-4"), node5, node4, CAR_MODE_SET);

        // Connector: 3 -> 4
        // Node 3 has Out-Degree 2 (to 1 and 4). This is fine for "Dead-End Removal".
        // But Node 4 (and 5) cannot reach back to the main component.
        addLink(l34, node3, node4, CAR_MODE_SET);

        // Only the node count is checked beforehand; there are 6 links.
        assertEquals(5, network.getNodes().size());

        MStudioNetworkUtils.cleanNetwork(network, CAR_MODE_SET);

        // Main component survives
        assertNotNull(network.getNodes().get(n1));
        assertNotNull(network.getNodes().get(n2));
        assertNotNull(network.getNodes().get(n3));

        // Downstream component is removed
        assertNull(network.getNodes().get(n4), "Downstream cluster node 4 should be removed.");
        assertNull(network.getNodes().get(n5), "Downstream cluster node 5 should be removed.");
        // The connector is removed with the island even though its start node 3 stays.
        assertNull(network.getLinks().get(l34), "Connector link 3-4 should be removed.");
    }

    /**
     * Reproduces a specific network structure to ensure:
     * 1. Node 12 is REMOVED (Orphaned from everything).
     * 2. Node 11 is KEPT (Connected to Bicycle network).
     * 3. Link 7 and Link 20 have 'bike' REMOVED from permlinks.
     */
    @Test
    @DisplayName("Should match the specific XML output: Remove Node 12, Strip Bike from 7/20, Keep 11")
    void testIndependentModeCleaningMatchesXmlOutput() {
        // --- 1. Build the Network ---
        
        // Nodes
        Node n1  = new Node(Id.createIdForNode("1"), new MStudioCoord(-111.5, 290.5));
        Node n2  = new Node(Id.createIdForNode("2"), new MStudioCoord(-215.5, 267.5));
        Node n3  = new Node(Id.createIdForNode("3"), new MStudioCoord(-219.5, 169.5));
        Node n4  = new Node(Id.createIdForNode("4"), new MStudioCoord(-118.5, 148.5)); // Conflict 1 (Car+Bike)
        Node n5  = new Node(Id.createIdForNode("5"), new MStudioCoord(-207.5, 151.5));
        Node n6  = new Node(Id.createIdForNode("6"), new MStudioCoord(-295.5, 165.5));
        Node n7  = new Node(Id.createIdForNode("7"), new MStudioCoord(-236.5, 225.5)); // Conflict 2
        Node n8  = new Node(Id.createIdForNode("8"), new MStudioCoord(-123.5, 223.5)); // Conflict 3
        Node n9  = new Node(Id.createIdForNode("9"), new MStudioCoord(-80.5, 224.5));
        Node n10 = new Node(Id.createIdForNode("10"), new MStudioCoord(-65.5, 194.5));
        Node n11 = new Node(Id.createIdForNode("11"), new MStudioCoord(-73.5, 94.5));  // NON-Conflict (reachable via Bike)
        Node n12 = new Node(Id.createIdForNode("12"), new MStudioCoord(-125.09, 65.2)); // Should be REMOVED (Orphaned)

        network.addNode(n1); network.addNode(n2); network.addNode(n3); network.addNode(n4);
        network.addNode(n5); network.addNode(n6); network.addNode(n7); network.addNode(n8);
        network.addNode(n9); network.addNode(n10); network.addNode(n11); network.addNode(n12);

        // Helpers
        Set<String> car = Set.of("car");
        Set<String> bike = Set.of("bike");
        Set<String> carBike = Set.of("car", "bike");

        // Links
        addLink(Id.createIdForLink("1"), n1, n2, car);
        addLink(Id.createIdForLink("2"), n2, n3, car);
        // CONFLICT 1: 3 -> 4 (Car, Bike) -> 4 -> 5 (Car)
        addLink(Id.createIdForLink("3"), n3, n4, carBike); 
        addLink(Id.createIdForLink("4"), n4, n5, car);
        addLink(Id.createIdForLink("5"), n5, n6, car);
        addLink(Id.createIdForLink("6"), n6, n7, car);
        // CONFLICT 2: 7 -> 8 (Car, Bike)
        addLink(Id.createIdForLink("7"), n7, n8, carBike);
        // CONFLICT 3: 8 -> 9 (Car)
        addLink(Id.createIdForLink("8"), n8, n9, car);   
        // NON-Conflict : 4 -> 10 (Car, Bike) -> 10 -> 11 (Bike)
        addLink(Id.createIdForLink("11"), n4, n10, carBike);
        addLink(Id.createIdForLink("9"), n10, n11, bike);
        // Node 12 is attached to 11 only via Car, while 11 is reachable only via Bike.
        addLink(Id.createIdForLink("10"), n11, n12, car);

        // Return path
        addLink(Id.createIdForLink("12"), n2, n1, car);
        addLink(Id.createIdForLink("15"), n3, n2, car);
        addLink(Id.createIdForLink("16"), n4, n3, carBike); 
        addLink(Id.createIdForLink("17"), n5, n4, car);
        addLink(Id.createIdForLink("18"), n6, n5, car);
        addLink(Id.createIdForLink("19"), n7, n6, car);
        addLink(Id.createIdForLink("20"), n8, n7, carBike); // CONFLICT 2 Return: 8 -> 7 (Car, Bike)
        addLink(Id.createIdForLink("21"), n9, n8, car);     // CONFLICT 3 Return: 9 -> 8

        addLink(Id.createIdForLink("14"), n10, n4, carBike); // CONFLICT 1 Return: 10 -> 4
        addLink(Id.createIdForLink("22"), n11, n10, bike);
        addLink(Id.createIdForLink("13"), n12, n11, car);
        // -----------------------------------------------------------

        // --- 2. Execute Cleaning ---
        MStudioNetworkUtils.cleanNetwork(network, carBike);

        // --- 3. Assertions ---

        // A. Node 12 must be gone (Orphaned dead-end Car)
        assertNull(network.getNodes().get(n12.getId()), "Node 12 should be removed (Orphaned from Car network).");

        // B. Node 11 must be kept (It is reachable via Bike from 10, and can reach 10 via Bike)
        assertNotNull(network.getNodes().get(n11.getId()), "Node 11 should remain (Connected via Bike).");

        // C. Count should be 11
        assertEquals(11, network.getNodes().size(), "There should be exactly 11 nodes remaining.");

        // D. Links attached to Node 12 are removed
        assertNull(network.getLinks().get(Id.createIdForLink("10")), "Link 10 should be removed.");
        assertNull(network.getLinks().get(Id.createIdForLink("13")), "Link 13 should be removed.");
        // 22 links were added; removing links 10 and 13 (the only links touching node 12) leaves
        // 20.
        assertEquals(20, network.getLinks().size(), "There should be exactly 20 links remaining.");

        // E. Check 'permlinks' modifications (The "Independent Mode" requirement)
        
        // Link 7 (Node 7 -> Node 8): Originally {car, bike}. Now must be {car}.
        Link link7 = network.getLinks().get(Id.createIdForLink("7"));
        Link link20 = network.getLinks().get(Id.createIdForLink("20"));
        // Links 7 and 20 lie between node 7 and node 8, where no other bike link arrives or
        // leaves, so bike cannot continue in either direction; only car is expected to stay on
        // them.
        assertEquals(car, link7.getAllowedModes(), "Link 7 should strictly allow only 'car' now.");
        assertEquals(car, link20.getAllowedModes(), "Link 20 should strictly allow only 'car' now.");

        // Verify other links preserved
        // Link 9 (Node 10 -> Node 11): Was {bike}. Remains {bike}.
        assertEquals(bike, network.getLinks().get(Id.createIdForLink("9")).getAllowedModes());
        assertEquals(bike, network.getLinks().get(Id.createIdForLink("22")).getAllowedModes());
        
        // Link 3 (Node 3 -> Node 4): Originally {car, bike}. Remains {car, bike}.
        assertEquals(carBike, network.getLinks().get(Id.createIdForLink("3")).getAllowedModes());
    }

    @Test
    void testAddDirtyLinkstoLargerNetwork() throws Exception {
        // Define input file path
        Path inputFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_ch.xml.gz");

        Assertions.assertTrue(Files.exists(inputFile),
                "Input file not found: " + inputFile.toAbsolutePath());
        
        System.out.println("Processing network file: " + inputFile.getFileName());
        Network network = MStudioNetworkUtils.createNetwork();
        
        // Read existing network
        new NetworkReader(network).readFile(inputFile.toString());
        
        // Basic validation that network was read
        Assertions.assertNotNull(network.getNodes(), "Nodes map should not be null");
        Assertions.assertFalse(network.getNodes().isEmpty(), "Network should contain nodes");

        // =========================================================================
        // 1. Create Dangling Structure to remain reachable from network
        // =========================================================================
        
        // Select any existing node to anchor our new structure
        Node anchorNode = network.getNodes().values().iterator().next();

        // Create a dead-end node
        Id<Node> sinkNodeId = Id.createIdForNode("test_dead_end_node_9999");
        // Offset 50 on the x axis from the anchor; the position is not checked afterwards.
        Node sinkNode = new Node(sinkNodeId, new MStudioCoord(anchorNode.getCoord().getX() + 50, anchorNode.getCoord().getY()));
        network.addNode(sinkNode);

        // Connect Anchor -> Sink (Dead End)
        // Role: Source exists (Anchor), Sink is removed, this link connecting them is removed.
        Id<Link> deadEndLinkId = Id.createIdForLink("test_dead_end_link_9999");
        // Only a link into the new node and none out of it, so the node is a dead end and the link
        // leading to it is expected to be removed as well.
        Link deadEndLink = new Link(deadEndLinkId, anchorNode, sinkNode);
        deadEndLink.setLengthMeters(100);
        deadEndLink.setFreespeed(13.8);
        deadEndLink.setFlowCapacity(2000);
        deadEndLink.setNumberOfLanes(1);
        deadEndLink.setAllowedModes(Set.of(CAR_MODE));
        network.addLink(deadEndLink);

        // =========================================================================
        // 2. Create Disconnected Island
        // =========================================================================
        
        Id<Node> iso1Id = Id.createIdForNode("test_iso_1");
        Id<Node> iso2Id = Id.createIdForNode("test_iso_2");

        // Both island nodes are placed near the origin and linked only to each other.
        Node iso1 = new Node(iso1Id, new MStudioCoord(0, 0));
        Node iso2 = new Node(iso2Id, new MStudioCoord(100, 0));

        network.addNode(iso1);
        network.addNode(iso2);

        // The two island links form a cycle, so both nodes have incoming and outgoing links, yet
        // nothing joins them to the main network; removing them needs more than the dead-end rule.
        Link isoLink1 = new Link(Id.createIdForLink("test_iso_link_1"), iso1, iso2);
        isoLink1.setLengthMeters(100);
        isoLink1.setFreespeed(10);
        isoLink1.setFlowCapacity(1000);
        isoLink1.setNumberOfLanes(1);
        isoLink1.setAllowedModes(Set.of(CAR_MODE));
        network.addLink(isoLink1);

        Link isoLink2 = new Link(Id.createIdForLink("test_iso_link_2"), iso2, iso1);
        isoLink2.setLengthMeters(100);
        isoLink2.setFreespeed(10);
        isoLink2.setFlowCapacity(1000);
        isoLink2.setNumberOfLanes(1);
        isoLink2.setAllowedModes(Set.of(CAR_MODE));
        network.addLink(isoLink2);

        // =========================================================================
        // 3. Run Cleaning Method
        // =========================================================================
        MStudioNetworkUtils.cleanNetwork(network, Set.of(CAR_MODE));

        // =========================================================================
        // 4. Assertions
        // =========================================================================
        
        // 1. Dead-end link (Anchor -> Sink) should be gone (Sink lost Start)
        Assertions.assertNull(network.getLinks().get(deadEndLinkId), "Dead-end link should be removed.");
        Assertions.assertNull(network.getNodes().get(sinkNodeId), "Dead-end node should be removed.");

        // 2. Isolated link (Iso1 -> Iso2) should be gone
        Assertions.assertNull(network.getLinks().get(isoLink1.getId()), "Isolated island link 1 should be removed.");
        Assertions.assertNull(network.getNodes().get(iso1Id), "Isolated island node 1 should be removed.");

        // 3. The original network should remain intact
        Assertions.assertNotNull(network.getNodes().get(anchorNode.getId()), "Original network anchor node should remain.");
    }
}
