/*
 * Works on small hand-built networks and on the bundled demo files. twoLinks builds three nodes
 * and two alike car links, ab and bc, each with a toll attribute of 1.5; each of the first two
 * tests takes its own fresh copy. The change-events test writes an XML file, reads it into
 * NetworkChangeEvents, attaches it to a NetworkLayer and queries the layer's timeline before and
 * after an edit. The clipboard test copies both links and pastes them back into the same network.
 * The deletion test loads the demo network and schedule, adds a facility, builds a panel and asks
 * which lines, stops and facilities depend on given links.
 */
package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.io.NetworkChangeEventsReader;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.network.NetworkChangeEvents;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.transit.TransitManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Network jobs: change events over time, copy/paste of network geometry, and the link deletion check. */
class NetworkJobsTest {

	private static Network twoLinks() {
		Network network = new Network();
		Node a = new Node(Id.createIdForNode("a"), new MStudioCoord(0, 0));
		Node b = new Node(Id.createIdForNode("b"), new MStudioCoord(100, 0));
		Node c = new Node(Id.createIdForNode("c"), new MStudioCoord(200, 50));
		network.addNode(a);
		network.addNode(b);
		network.addNode(c);
		for (Node[] ends : List.of(new Node[] { a, b }, new Node[] { b, c })) {
			// Ids join the two node ids, giving "ab" and "bc", which the events file and the
			// assertions refer to.
			Link l = new Link(Id.createIdForLink(ends[0].getId() + "" + ends[1].getId()), ends[0], ends[1]);
			l.setLengthMeters(100);
			l.setFreespeed(20);
			l.setFlowCapacity(1800);
			l.setNumberOfLanes(2);
			l.setAllowedModes(Set.of("car"));
			// This base toll of 1.5 is what the toll_dynamic checks and the pasted copy's
			// attribute check build on.
			l.getAttributes().putAttribute("toll", 1.5);
			network.addLink(l);
		}
		return network;
	}

	@Test
	void changeEventsFileGivesTheLinkValuesOverTime(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("change_events.xml");
		// The events are written out of time order; the checks below expect a minimum time of
		// 08:00 and values in time order.
		Files.writeString(file, """
				<?xml version="1.0" encoding="UTF-8"?>
				<networkChangeEvents xmlns="http://www.matsim.org/files/dtd">
				  <networkChangeEvent startTime="09:00:00">
				    <link refId="ab"/>
				    <freespeed type="absolute" value="10.0"/>
				  </networkChangeEvent>
				  <networkChangeEvent startTime="08:00:00">
				    <link refId="ab"/>
				    <flowCapacity type="absolute" value="0.25"/>
				    <freespeed type="scaleFactor" value="0.5"/>
				  </networkChangeEvent>
				</networkChangeEvents>
				""");
		Network network = twoLinks();
		NetworkChangeEvents events = new NetworkChangeEvents();
		new NetworkChangeEventsReader(events).readFile(file.toString());
		NetworkLayer layer = new NetworkLayer(network, "net");
		layer.setChangeEventsFromFile(events, file.toFile(), NetworkChangeEventsSet.nameForFile(file.toFile()));

		NetworkChangeTimeline timeline = layer.getChangeTimeline();
		Link ab = network.getLinks().get(Id.createIdForLink("ab"));
		// The capacity period scales flow capacity, so the absolute value 0.25 from the file is
		// expected back as 0.25 times the period.
		double period = network.getCapacityPeriod();
		assertTrue(timeline.hasChanges(ab.getId()));
		assertFalse(timeline.hasChanges(Id.createIdForLink("bc")));
		assertEquals(8 * 3600, timeline.getMinTime(), 1e-9);
		// Before the first event the link's own freespeed of 20 is returned.
		assertEquals(20.0, timeline.valueAt(ab, period, NetworkChangeTimeline.FREESPEED, 7 * 3600), 1e-9);
		assertEquals(10.0, timeline.valueAt(ab, period, NetworkChangeTimeline.FREESPEED, 8.5 * 3600), 1e-9);
		assertEquals(0.25 * period, timeline.valueAt(ab, period, NetworkChangeTimeline.CAPACITY, 8.5 * 3600), 1e-9);
		// The ratio is the current freespeed over the base: 10 / 20 = 0.5.
		assertEquals(0.5, timeline.valueAt(ab, period, NetworkChangeTimeline.FREESPEED_RATIO, 10 * 3600), 1e-9);
		// Base 20, then 08:00 halves it by scale factor to 10, then 09:00 sets it absolutely to
		// 10.
		assertEquals(List.of(20.0, 10.0, 10.0), timeline.allValues(ab, period, NetworkChangeTimeline.FREESPEED));
		// 8.5 h lies after the 08:00 event and before the 09:00 one, which gives step 1.
		assertEquals(1, timeline.stepAt(8.5 * 3600));

		// An edit in the events editor marks the set changed; the map then gets a new timeline.
		NetworkChangeEvent tollRise = new NetworkChangeEvent(10 * 3600);
		tollRise.getLinkIds().add("bc");
		tollRise.getAttributeChanges().add(new NetworkChangeEvent.AttributeChange("toll",
				new NetworkChangeEvent.ChangeValue(NetworkChangeEvent.ChangeType.OFFSET, 1.0)));
		layer.getChangeEvents().getEvents().getEvents().add(tollRise);
		// After markChanged the layer hands out a new timeline object instead of the earlier one,
		// as assertNotSame checks.
		layer.getChangeEvents().markChanged();
		NetworkChangeTimeline edited = layer.getChangeTimeline();
		assertNotSame(timeline, edited);
		Link bc = network.getLinks().get(Id.createIdForLink("bc"));
		// The OFFSET of 1.0 from 10:00 adds to the base toll: 1.5 + 1.0 = 2.5 at 11:00, while
		// 09:00 still gives 1.5.
		assertEquals(2.5, edited.valueAt(bc, period, "toll_dynamic", 11 * 3600), 1e-9);
		assertEquals(1.5, edited.valueAt(bc, period, "toll_dynamic", 9 * 3600), 1e-9);
	}

	@Test
	void pastedGeometryIsACopyAtTheTargetPointWithFreeIds() {
		Network network = twoLinks();
		NetworkClipboard clipboard = new NetworkClipboard();
		// Copying nothing returns false.
		assertFalse(clipboard.copy(List.of(), List.of()));
		assertTrue(clipboard.copy(List.of(), List.copyOf(network.getLinks().values())));
		// Both links share node b, so three nodes are copied, not four.
		assertEquals(3, clipboard.nodeCount());

		// The copied nodes span x 0..200 and y 0..50, centred at (100, 25); the target (1100,
		// 1025) is that centre moved by (1000, 1000), which puts the copy of a at (1000, 1000).
		NetworkClipboard.Pasted pasted = clipboard.paste(network, new MStudioCoord(1100, 1025));
		// Three nodes and two links are added, and because "ab" is taken the pasted link is named
		// "ab_copy".
		assertEquals(6, network.getNodes().size());
		assertEquals(4, network.getLinks().size());
		Link copy = pasted.links().stream().filter(l -> l.getId().toString().equals("ab_copy")).findFirst().orElseThrow();
		assertEquals(1000.0, copy.getFromNode().getCoord().getX(), 1e-9);
		assertEquals(1000.0, copy.getFromNode().getCoord().getY(), 1e-9);
		assertEquals(1.5, copy.getAttributes().getAttribute("toll"));
		assertEquals(Set.of("car"), copy.getAllowedModes());
		// The copy has its own node objects; the original nodes are not shared with it.
		assertNotSame(network.getLinks().get(Id.createIdForLink("ab")).getFromNode(), copy.getFromNode());
	}

	@Test
	void deletingLinksListsTheLinesStopsAndFacilitiesThatUseThem(@TempDir Path dir) throws Exception {
		Network network = new Network();
		TransitManager transit = new TransitManager(network);
		Path[] files = new Path[2];
		String[] names = { "network.xml.gz", "schedule.xml.gz" };
		for (int i = 0; i < 2; i++) {
			files[i] = dir.resolve(names[i]);
			try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/" + names[i])) {
				Files.copy(in, files[i], StandardCopyOption.REPLACE_EXISTING);
			}
		}
		new NetworkReader(network).readFile(files[0].toString());
		transit.loadTransitSchedule(files[1].toFile(), s -> { }, false);
		FacilitiesManager facilities = new FacilitiesManager();
		Facility shop = new Facility(Id.createId("shop", Facility.class), new MStudioCoord(2683800, 1247800));
		// The shop sits on the same link whose deletion is analysed below.
		shop.setLinkId(Id.createIdForLink("n1_2-n2_2"));
		facilities.getFacilities().addFacility(shop);
		QuavaRioPanel panel = new QuavaRioPanel(network, transit, facilities, null, null);
		// loading binds the layers to the network they were loaded for
		transit.setNetworkLayerId(panel.getEditNetworkLayer().getLayerId());
		facilities.setNetworkLayerId(panel.getEditNetworkLayer().getLayerId());

		// Deleting n1_2-n2_2 reports line B, one transit stop and the shop.
		LinkDeletionDependencies onB = LinkDeletionDependencies.analyze(panel, Set.of(Id.createIdForLink("n1_2-n2_2")));
		assertEquals(Set.of("B"), onB.getAffectedLines().stream().map(l -> l.getId().toString())
				.collect(java.util.stream.Collectors.toSet()));
		assertEquals(1, onB.getTransitStops().size());
		assertEquals(Set.of(shop), onB.getFacilities());
		StringBuilder message = new StringBuilder();
		onB.describe(message);
		// describe appends a text to the builder; only the presence of the line id B is checked.
		assertTrue(message.toString().contains("B"), message.toString());

		// A link on the bottom row has no lines, stops or facilities that use it.
		assertTrue(LinkDeletionDependencies.analyze(panel, Set.of(Id.createIdForLink("n0_0-n0_1"))).isEmpty());
	}
}
