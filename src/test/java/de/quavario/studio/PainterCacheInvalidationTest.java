/*
 * Checks that edits to the network, styling or layer visibility show up in the rendered map, which
 * fails if a painter keeps drawing from an outdated cache. The demo scenario is started and
 * rendered once, and every test shares the panel. Each test first reduces the map to one layer,
 * then calls assertRedrawn, which renders, runs the change on the event thread and renders again.
 * The two images must differ by at least MIN_CHANGED_PERCENT. A finally block then undoes the
 * change and calls onDataChanged, so the next test sees the original data.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerLink;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The painters may draw layers from caches, and a layer only redraws when it is told to. Editing
 * the data without telling the layer leaves the map showing what was drawn before.
 *
 * <p>These check it against the rendered panel: each test renders, applies a change, renders
 * again and requires that a minimum share of pixels changed.
 */
public class PainterCacheInvalidationTest {

	/**
	 * Compared with percentageOfPixelsChanged, so 0.01 asks that one pixel in ten thousand differ;
	 * on a 1000 by 800 image that is 80 pixels.
	 */
	private static final double MIN_CHANGED_PERCENT = 0.01;

	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;

	@BeforeAll
	public static void startApplication( @TempDir Path workDir ) throws Exception {
		DemoScenarioTestSupport.allowInMemorySwing();
		app = DemoScenarioTestSupport.startWithDemoScenario( workDir );
		panel = app.getNetworkPanel();
		DemoScenarioTestSupport.render( panel );
	}

	@AfterAll
	public static void disposeApplication() {
		if ( app != null ) {
			DemoScenarioTestSupport.onEdt( app::dispose );
		}
	}

	@Test
	public void restylingLinksReachesTheMap() {
		showOnlyLinks();
		// Kept so the finally block can put the original styler back, even if the assertion fails.
		StylerLink original = panel.getLinkStyler();
		try {
			assertRedrawn( "link styler swapped for a thick red one", () -> {
				StyleRule red = new StyleRule();
				red.setColor( Color.RED );
				red.setWidth( 6.0 );
				red.setVisible( Boolean.TRUE );
				StylerLink styler = new StylerLink();
				styler.setRules( List.of( red ) );
				panel.setLinkStyler( styler );
				// The new styler is followed by an explicit link-cache invalidation, while the
				// restore path relies on onDataChanged instead.
				panel.getPainter().invalidateLinkCache();
			} );
		} finally {
			DemoScenarioTestSupport.onEdt( () -> {
				panel.setLinkStyler( original );
				panel.onDataChanged();
			} );
		}
	}

	@Test
	public void deletingLinksReachesTheMap() {
		showOnlyLinks();
		Network network = panel.getNetwork();
		List<Id<Link>> removed = new ArrayList<>();
		List<Link> backup = new ArrayList<>();
		try {
			assertRedrawn( "400 links removed from the network", () -> {
				// The keys are copied so links can be removed while indexing ids, without
				// iterating the live map.
				List<Id<Link>> ids =
						new ArrayList<>( network.getLinks().keySet() );
				// At most 400 links are removed, or every link if the network has fewer.
				for ( int i = 0; i < 400 && i < ids.size(); i++ ) {
					Link link = network.getLinks().get( ids.get( i ) );
					backup.add( link );
					removed.add( ids.get( i ) );
					network.removeLink( ids.get( i ) );
				}
				panel.onDataChanged();
			} );
		} finally {
			DemoScenarioTestSupport.onEdt( () -> {
				// The links are added back from the backup, and the refresh redraws the full
				// network for later tests.
				backup.forEach( network::addLink );
				panel.onDataChanged();
			} );
		}
	}

	@Test
	public void movingNodesReachesTheMap() {
		showOnlyNodes();
		Network network = panel.getNetwork();
		List<Node> moved = new ArrayList<>();
		List<MStudioCoord> originalCoords = new ArrayList<>();
		try {
			assertRedrawn( "5000 nodes moved", () -> {
				int count = 0;
				for ( Node node : network.getNodes().values() ) {
					// The check comes before the increment takes effect, so counts 0 to 4999
					// proceed and exactly the first 5000 nodes move.
					if ( count++ >= 5000 ) {
						break;
					}
					MStudioCoord coord = node.getCoord();
					moved.add( node );
					originalCoords.add( coord );
					// Shifts each node by 3000 on both axes, so nodes leave their drawn positions.
					node.setCoord( new MStudioCoord( coord.getX() + 3000, coord.getY() + 3000 ) );
				}
				panel.onDataChanged();
			} );
		} finally {
			DemoScenarioTestSupport.onEdt( () -> {
				// The two lists were filled in step, so index i pairs each node with its own
				// original coordinate.
				for ( int i = 0; i < moved.size(); i++ ) {
					moved.get( i ).setCoord( originalCoords.get( i ) );
				}
				panel.onDataChanged();
			} );
		}
	}

	@Test
	public void hidingTheLinkLayerReachesTheMap() {
		showOnlyLinks();
		try {
			// No onDataChanged is called here, so the hide alone must reach the map.
			assertRedrawn( "link layer hidden", () -> panel.setDrawLinks( false ) );
		} finally {
			DemoScenarioTestSupport.onEdt( () -> panel.setDrawLinks( true ) );
		}
	}

	/** Shows the links on a quiet map, so a change to the links owns the pixels that move. */
	private static void showOnlyLinks() {
		DemoScenarioTestSupport.onEdt( () -> {
			panel.setDrawLinks( true );
			panel.setDrawNodes( false );
			panel.setDrawStops( false );
			panel.setDrawTransitLines( false );
			panel.onDataChanged();
		} );
		DemoScenarioTestSupport.render( panel );
	}

	/**
	 * Mirrors showOnlyLinks, leaving only nodes drawn so that moved nodes account for the changed
	 * pixels.
	 */
	private static void showOnlyNodes() {
		DemoScenarioTestSupport.onEdt( () -> {
			panel.setDrawLinks( false );
			panel.setDrawNodes( true );
			panel.setDrawStops( false );
			panel.setDrawTransitLines( false );
			panel.onDataChanged();
		} );
		DemoScenarioTestSupport.render( panel );
	}

	/** Renders, applies the change, renders again, and demands that the map actually moved. */
	private static void assertRedrawn( String what, Runnable mutation ) {
		// The map is rendered before the change, after the layer setup has already been rendered
		// once.
		BufferedImage before = DemoScenarioTestSupport.render( panel );
		DemoScenarioTestSupport.onEdt( mutation );
		BufferedImage after = DemoScenarioTestSupport.render( panel );
		double changed = DemoScenarioTestSupport.percentageOfPixelsChanged( before, after );
		Assertions.assertTrue( changed >= MIN_CHANGED_PERCENT, () -> String.format(
				"the map did not change after %s (%.4f%% of pixels differ). A layer cache was most likely not invalidated, "
						+ "so the map is showing stale data.", what, changed ) );
	}

}
