/*
 * Checks that the network, transit schedule and facilities readers fill in the attribute values
 * the referenced DTDs declare as defaults when an input file leaves them out. Each test writes a
 * minimal XML file into a JUnit temporary directory and reads it through the matching reader with
 * a no-op message callback. It then asserts on the resulting model objects. The network checks run
 * against both the v1 and v2 DOCTYPE, and one test pins down where the two versions are expected
 * to differ on allowed link modes.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The MATSim DTDs declare defaults for omitted attributes; the readers must
 * apply every declared default.
 */
public class XmlReaderDefaultsTest {

    /**
     * Runs once per DTD name. The name changes only the DOCTYPE system identifier and the document
     * body stays identical, so any difference in the result comes from how the reader treats that
     * version.
     */
    @ParameterizedTest
    @ValueSource(strings = {"network_v1.dtd", "network_v2.dtd"})
    public void networkDefaultsMatchTheDtd(String dtd, @TempDir Path dir) throws Exception {
        Path file = dir.resolve("network.xml");
        // The links element carries no capperiod, effectivecellsize or effectivelanewidth, and the
        // link carries no oneway or modes, so every asserted value must come from a default rather
        // than from the file.
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE network SYSTEM "http://www.matsim.org/files/dtd/%s">
            <network name="defaults">
              <nodes>
                <node id="1" x="0" y="0"/>
                <node id="2" x="100" y="0"/>
              </nodes>
              <links>
                <link id="a" from="1" to="2" length="100" freespeed="10" capacity="1000" permlanes="1"/>
              </links>
            </network>
            """.formatted(dtd), StandardCharsets.UTF_8);

        Network network = new Network();
        new NetworkReader(network).readFile(file.toString(), msg -> {});

        // identical DTD defaults in v1 and v2
        assertEquals(3600.0, network.getCapacityPeriod(), "DTD default capperiod=01:00:00");
        assertEquals(7.5, network.getEffectiveCellSize(), "DTD default effectivecellsize=7.5");
        assertEquals(3.75, network.getEffectiveLaneWidth(), "DTD default effectivelanewidth=3.75");
        // the DTD declares oneway #FIXED "1"
        Link link = network.getLinks().get(Id.createIdForLink("a"));
        assertTrue(link.isOneway(), "DTD declares oneway as #FIXED \"1\"");
    }

    @Test
    public void modesDefaultDiffersBetweenV1AndV2(@TempDir Path dir) throws Exception {
        // Each call writes to its own file name derived from the DTD name, so the v2 and v1 files
        // coexist in the shared temp dir. Set.of() requires an exactly empty set, and the v1 check
        // requires exactly the single mode car.
        assertEquals(Set.of(), readSingleLinkModes(dir, "network_v2.dtd"),
            "v2 deliberately keeps an empty mode set");
        assertEquals(Set.of("car"), readSingleLinkModes(dir, "network_v1.dtd"),
            "v1 follows the DTD default modes=\"car\"");
    }

    /**
     * Writes a one-link network under the given DOCTYPE, reads it and returns the allowed modes of
     * link a. The link omits modes, so the result shows which default, if any, the reader applied
     * for that DTD version.
     */
    private static Set<String> readSingleLinkModes(Path dir, String dtd) throws Exception {
        Path file = dir.resolve("modes-" + dtd + ".xml");
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE network SYSTEM "http://www.matsim.org/files/dtd/%s">
            <network name="modes">
              <nodes>
                <node id="1" x="0" y="0"/>
                <node id="2" x="100" y="0"/>
              </nodes>
              <links>
                <link id="a" from="1" to="2" length="100" freespeed="10" capacity="1000" permlanes="1"/>
              </links>
            </network>
            """.formatted(dtd), StandardCharsets.UTF_8);
        Network network = new Network();
        new NetworkReader(network).readFile(file.toString(), msg -> {});
        return network.getLinks().get(Id.createIdForLink("a")).getAllowedModes();
    }

    @Test
    public void transitScheduleDefaultsMatchTheDtd(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("schedule.xml");
        // Stop s1 omits isBlocking, and the first route stop gives only a departureOffset, with no
        // boarding, alighting or awaitDeparture flags.
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE transitSchedule SYSTEM "http://www.matsim.org/files/dtd/transitSchedule_v2.dtd">
            <transitSchedule>
              <transitStops>
                <stopFacility id="s1" x="0" y="0"/>
                <stopFacility id="s2" x="100" y="0"/>
              </transitStops>
              <transitLine id="line1">
                <transitRoute id="route1">
                  <transportMode>bus</transportMode>
                  <routeProfile>
                    <stop refId="s1" departureOffset="00:00:00"/>
                    <stop refId="s2" arrivalOffset="00:05:00"/>
                  </routeProfile>
                  <departures>
                    <departure id="d1" departureTime="08:00:00"/>
                  </departures>
                </transitRoute>
              </transitLine>
            </transitSchedule>
            """, StandardCharsets.UTF_8);

        MStudioScenarioContainer scenario = new MStudioScenarioContainer();
        new PtScheduleReader(scenario).readFile(file.toString(), msg -> {});
        PtSchedule schedule = scenario.getPtSchedule();

        PtStopFacility stop = schedule.getFacilities().get(Id.createId("s1", PtStopFacility.class));
        // Checked before the default assertions, so a parse failure shows up as a missing stop
        // rather than a NullPointerException.
        assertNotNull(stop, "the schedule must parse at all");
        assertEquals(false, stop.isBlocking(), "DTD default isBlocking=false");

        // The schedule holds one line with one route, so iterator().next() over the route map is
        // deterministic here. Index 0 is the route stop for s1.
        PtRouteStop routeStop = schedule.getPtLines().get(Id.createId("line1", PtLine.class))
            .getRoutes().values().iterator().next().getPtRouteStops().get(0);
        assertTrue(routeStop.isAllowBoarding(), "DTD default allowBoarding=true");
        assertTrue(routeStop.isAllowAlighting(), "DTD default allowAlighting=true");
        assertEquals(false, routeStop.isAwaitPtDeparture(), "DTD default awaitDeparture=false");
    }

    @Test
    public void openTimeDayDefaultsToWholeWeek(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("facilities.xml");
        // The opentime element omits day, so the only source for a day value is the DTD default.
        Files.writeString(file, """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v2.dtd">
            <facilities name="defaults">
              <facility id="f1" x="0" y="0">
                <activity type="shop">
                  <opentime start_time="08:00:00" end_time="20:00:00"/>
                </activity>
              </facility>
            </facilities>
            """, StandardCharsets.UTF_8);

        MStudioScenarioContainer scenario = new MStudioScenarioContainer();
        new FacilitiesReader(scenario).readFile(file.toString(), msg -> {});

        Facilities facilities = scenario.getFacilities();
        // The file holds one facility with one activity, so taking the first element of each
        // collection selects them.
        Facility facility = facilities.getFacilities().values().iterator().next();
        FacilityActivityOption option = facility.getFacilityActivityOptions().iterator().next();
        // anyMatch tolerates further open-time entries. The failure message lists every day seen,
        // and String.valueOf turns a missing day into the text null.
        assertTrue(option.getOpenTimes().stream().anyMatch(t -> "wk".equals(t.getDay())),
            "DTD default day=\"wk\" must be applied, got days: "
                + option.getOpenTimes().stream().map(t -> String.valueOf(t.getDay())).toList());
    }
}
