package de.quavario.studio.style;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.ViewState;
import de.quavario.studio.crs.DemoStudio;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Style rules as the map resolves them: the rules the link style dialog hands to the link styler,
 * composed per link of the loaded demo network (14 fast "car,bus" links at 13.89 m/s, the rest
 * 8.33 m/s "car"); and a saved style file loaded back onto the map.
 */
class StyleRulesTest {

    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        app = DemoStudio.start(dir, false);
        panel = app.getNetworkPanel();
    }

    @AfterAll
    static void stop() {
        DemoStudio.dispose(app);
    }

    private static StyleRule rule(String attribute, StyleRule.MatchType type, String value) {
        StyleRule r = new StyleRule();
        r.setAttributeName(attribute);
        r.setMatchType(type);
        r.setMatchValue(value);
        r.setColor(null);
        r.setWidth(null);
        r.setVisible(null);
        return r;
    }

    private static Link link(String id) {
        return panel.getNetwork().getLinks().get(Id.createIdForLink(id));
    }

    @Test
    void rulesComposeTopToBottomAndAHidingRuleEndsComposition() {
        StyleRule fastHidden = rule("freespeed", StyleRule.MatchType.GREATER_THAN, "10");
        fastHidden.setVisible(false);
        StyleRule busRed = rule("modes", StyleRule.MatchType.CONTAINS, "bus");
        busRed.setColor(Color.RED);
        StyleRule oneLinkWide = rule("id", StyleRule.MatchType.EQUAL, "N0_0-n0_1");
        oneLinkWide.setWidth(4.0);
        StyleRule otherBlue = rule("", StyleRule.MatchType.DEFAULT, "");
        otherBlue.setColor(Color.BLUE);
        otherBlue.setWidth(2.0);

        StylerLink styler = new StylerLink();
        styler.setRules(List.of(oneLinkWide, fastHidden, busRed, otherBlue));

        // Ids compare ignoring case; the width comes from the first rule, the colour from the default.
        StyleRule plain = styler.getRuleForLink(link("n0_0-n0_1"), panel);
        assertEquals(4.0, plain.getWidth());
        assertEquals(Color.BLUE, plain.getColor());
        assertTrue(plain.getVisible());

        // A fast bus link is hidden and takes nothing from the rules below the hiding one.
        StyleRule fast = styler.getRuleForLink(link("n0_2-n1_2"), panel);
        assertFalse(fast.getVisible());
        assertEquals(Color.GRAY, fast.getColor());
        assertEquals(1.0, fast.getWidth());

        // With the hiding rule gone the bus rule wins the colour, the default the width.
        styler.setRules(List.of(busRed, otherBlue));
        StyleRule bus = styler.getRuleForLink(link("n0_2-n1_2"), panel);
        assertEquals(Color.RED, bus.getColor());
        assertEquals(2.0, bus.getWidth());
    }

    @Test
    void numericRulesNeverMatchTextAndMissingAttributesNeverMatch() {
        Link l = link("n0_0-n0_1");
        assertFalse(rule("modes", StyleRule.MatchType.GREATER_THAN, "1").matches(l, panel));
        assertFalse(rule("noSuchAttribute", StyleRule.MatchType.NOT_EQUAL, "x").matches(l, panel));
        assertTrue(rule("length", StyleRule.MatchType.LESS_THAN, "400.5").matches(l, panel));
        assertTrue(rule("from", StyleRule.MatchType.PREFIX, "n0_0").matches(l, panel));
        assertEquals(null, StyleRule.invalidMatchValueReason(StyleRule.MatchType.GREATER_THAN, " 20 "));
        assertTrue(StyleRule.invalidMatchValueReason(StyleRule.MatchType.LESS_THAN, "auto").contains("'auto'"));
    }

    /** A trip zone rule on "incoming:", a group name left empty, reads 0 trips instead of failing. */
    @Test
    void zoneRuleWithAnEmptyGroupReadsZero() {
        TripsLayerManager.TripZone zone = new TripsLayerManager.TripZone("z1", new MStudioCoord(2683000, 1247000), null,
                Map.of("car", 3), Map.of("car", 2));
        assertTrue(rule("incoming:", StyleRule.MatchType.EQUAL, "0").matches(zone, panel));
    }

    /** A style file as "Save Styles to File..." writes it: one property per styler getter. */
    @Test
    void savedStyleFileLoadsLinkAndPersonRulesBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("my-styles.mgs").toFile();
        String rule = "{\"attributeName\":\"%s\",\"matchType\":\"EQUAL\",\"matchValue\":\"%s\","
                + "\"color\":\"#ff0000\",\"width\":3.0,\"visible\":true}";
        Files.writeString(file.toPath(), "{\"linkStyler\":{\"rules\":[" + String.format(rule, "id", "n0_0-n0_1") + "]},"
                + "\"personStyler\":{\"rules\":[" + String.format(rule, "mode", "pt") + "]}}");
        StylerLink linkBefore = panel.getLinkStyler();
        StylerPersonFromEvents personBefore = panel.getPersonStyler();
        try {
            DemoStudio.onEdt(() -> app.loadGraphicSettingsFromFile(file));
            StyleRule loaded = panel.getLinkStyler().getRuleForLink(link("n0_0-n0_1"), panel);
            assertEquals(Color.RED, loaded.getColor());
            assertEquals(3.0, loaded.getWidth());
            // The persons-from-events rules are written under "personStyler" and must come back.
            List<StyleRule> person = panel.getPersonStyler().getRules();
            assertEquals(1, person.size());
            assertEquals("pt", person.get(0).getMatchValue());
        } finally {
            DemoStudio.onEdt(() -> {
                panel.setLinkStyler(linkBefore);
                panel.setPersonStyler(personBefore);
            });
        }
    }

    /** An activity rule with its symbol unticked (no shape) draws zoomed in, as the circle drawShape makes of it. */
    @Test
    void activityRuleWithoutAShapeDrawsZoomedIn(@TempDir Path dir) throws Exception {
        Path events = dir.resolve("events.xml.gz");
        try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/events.xml.gz")) {
            Files.copy(in, events);
        }
        EventsProcessing[] layer = new EventsProcessing[1];
        DemoStudio.onEdt(() -> layer[0] = panel.addEventsLayer("activities"));
        layer[0].parseEventsFile(events.toFile(), Set.of(EventsProcessing.AnalysisOption.ACTIVITIES), null,
                panel.getNetwork(), p -> { }, null, null);
        // With every rule deleted the styler hands out its default rule, which the rule dialog edits in place.
        layer[0].getActivityStyler().setRules(List.of());
        ViewState view = panel.getViewState();
        BufferedImage image = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        DemoStudio.onEdt(() -> {
            layer[0].setDrawActivities(true);
            panel.setCurrentTime(27000);
            view.setTransform(2683800, 1247100, 0.8);
            panel.paint(g);
            layer[0].getActivityStyler().getRules().get(0).setShape(null);
            view.pan(10, 0);
            panel.paint(g);
        });
        g.dispose();
    }
}
