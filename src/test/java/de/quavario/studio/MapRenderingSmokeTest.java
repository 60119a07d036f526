/*
 * Smoke-tests the map panel against the demo scenario, which is started once and shared by every
 * test through the static app and panel fields. Each test drives the panel on the event thread
 * through onEdt, renders through DemoScenarioTestSupport.render, and records each exception as a
 * text line instead of stopping. It then asserts that the list is empty, so one run reports every
 * failing case. Tests that change zoom or size restore a fitted view at the original viewport
 * before asserting, so the next test starts from a usable view.
 */
package de.quavario.studio;

import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.transit.EditorDialogTransit;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renders the full demo scenario through the real on-screen painter, and pokes at it from the
 * angles a user naturally would: extreme zoom, a panel shrunk to a sliver, every layer toggled
 * on and off, fit-to-view, clicking around the map, and building the editor dialogs.
 */
public class MapRenderingSmokeTest {

	/**
	 * Created once in startApplication and disposed once in disposeApplication, so state left by
	 * one test is seen by the next.
	 */
	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;

	@BeforeAll
	public static void startApplication( @TempDir Path workDir ) throws Exception {
		DemoScenarioTestSupport.allowInMemorySwing();
		app = DemoScenarioTestSupport.startWithDemoScenario( workDir );
		panel = app.getNetworkPanel();
	}

	@AfterAll
	public static void disposeApplication() {
		// The null check keeps teardown from failing again when startup itself threw.
		if ( app != null ) {
			DemoScenarioTestSupport.onEdt( app::dispose );
		}
	}

	@Test
	public void togglingAnyLayerNeverThrows() {
		// Each name is resolved at run time as a public method taking one boolean, so a renamed
		// setter surfaces as a failure here rather than as a compile error.
		String[] layerSetters = {
				"setDrawNodes", "setDrawLinks", "setDrawStops", "setDrawTransitLines",
				"setDrawVehicles", "setDrawActivities", "setDrawFacilities", "setDrawCounts",
				"setDrawLegend", "setDrawScaleBar", "setDrawNorthArrow",
				"setDrawPersonsFromEvents", "setDrawPlanActivities", "setDrawPlanLegs", "setDrawTrips",
				"setDrawLegs", "setDrawAnnotations", "setDrawDrtStops", "setDrawDrtArea", "setDrawXyTimeData"
		};
		List<String> failures = new ArrayList<>();
		for ( String setterName : layerSetters ) {
			Method setter;
			try {
				setter = QuavaRioPanel.class.getMethod( setterName, boolean.class );
			} catch ( NoSuchMethodException e ) {
				// A missing setter is recorded as a failure and the loop moves on to the remaining
				// names.
				failures.add( setterName + " no longer exists; update this test" );
				continue;
			}
			// False comes before true, so every layer that is found ends visible for the tests
			// that follow.
			for ( boolean visible : new boolean[]{false, true} ) {
				try {
					DemoScenarioTestSupport.onEdt( () -> {
						try {
							setter.invoke( panel, visible );
						} catch ( ReflectiveOperationException e ) {
							// Method.invoke wraps the setter's own exception, and getCause unwraps
							// it so the report names the setter's error.
							throw new IllegalStateException( e.getCause() );
						}
					} );
					DemoScenarioTestSupport.render( panel );
				} catch ( RuntimeException e ) {
					failures.add( setterName + "(" + visible + "): " + rootCauseOf( e ) );
				}
			}
		}
		Assertions.assertTrue( failures.isEmpty(), () -> "layer toggles failed: " + failures );
	}

	@Test
	public void extremeZoomLevelsNeverThrow() {
		ViewState viewState = panel.getViewState();
		// The scale is read once, so each factor applies to the original scale rather than
		// compounding: factor 1e6 yields baseScale times 1e6, not 1e9.
		double baseScale = viewState.getScale();
		List<String> failures = new ArrayList<>();
		// Both ends: far enough in that doubles lose their precision, far enough out that the
		// whole network folds to a pixel.
		for ( double factor : new double[]{ 1e-6, 1e-3, 1e3, 1e6, 1e9 } ) {
			try {
				// Only the scale changes; the current translation is passed back unchanged.
				DemoScenarioTestSupport.onEdt( () -> viewState.setTransform(
						viewState.getTranslateX(), viewState.getTranslateY(), baseScale * factor ) );
				DemoScenarioTestSupport.render( panel );
			} catch ( RuntimeException e ) {
				failures.add( "zoom factor " + factor + ": " + rootCauseOf( e ) );
			}
		}
		// This runs before the assertion, so a fitted view is restored even when some zoom levels
		// failed.
		DemoScenarioTestSupport.onEdt( panel::fitToView );
		Assertions.assertTrue( failures.isEmpty(), () -> "extreme zoom failed: " + failures );
	}

	@Test
	public void degeneratePanelSizesNeverThrow() {
		// Empty, single-pixel and hairline views; sizes without area are only laid out, not rendered.
		List<String> failures = new ArrayList<>();
		// VIEWPORT comes last so the loop ends at the normal size; 3000 by 5 is the hairline case.
		for ( Dimension size : new Dimension[]{ new Dimension( 1, 1 ), new Dimension( 0, 0 ),
				new Dimension( 3000, 5 ), DemoScenarioTestSupport.VIEWPORT } ) {
			try {
				DemoScenarioTestSupport.onEdt( () -> {
					panel.setSize( size );
					panel.fitToView();
				} );
				// A size with zero width or height is laid out and fitted, but never rendered.
				if ( size.width > 0 && size.height > 0 ) {
					DemoScenarioTestSupport.render( panel );
				}
			} catch ( RuntimeException e ) {
				failures.add( size.width + "x" + size.height + ": " + rootCauseOf( e ) );
			}
		}
		// The size is set again so the viewport is restored even if the VIEWPORT pass threw.
		DemoScenarioTestSupport.onEdt( () -> panel.setSize( DemoScenarioTestSupport.VIEWPORT ) );
		Assertions.assertTrue( failures.isEmpty(), () -> "degenerate sizes failed: " + failures );
	}

	@Test
	public void hitTestingAcrossTheViewportNeverThrows() {
		// Walk the whole viewport on a grid rather than trusting a couple of hand-picked points.
		DemoScenarioTestSupport.onEdt( panel::fitToView );
		ElementLocator locator = panel.getElementLocator();
		List<String> failures = new ArrayList<>();
		// The grid steps 150 pixels on each axis, so a width of 1000 gives x = 0, 150, …, 900,
		// seven columns.
		for ( int x = 0; x < DemoScenarioTestSupport.VIEWPORT.width; x += 150 ) {
			for ( int y = 0; y < DemoScenarioTestSupport.VIEWPORT.height; y += 150 ) {
				Point at = new Point( x, y );
				try {
					DemoScenarioTestSupport.onEdt( () -> {
						// The results are ignored; only an exception counts as a failure.
						locator.findLinkAtScreenPos( at, 5 );
						locator.findNodeAtScreenPos( at, 5 );
						locator.findStopFacilityAtScreenPos( at, 5 );
						locator.findElementAtScreenPos( at, 5 );
					} );
				} catch ( RuntimeException e ) {
					failures.add( at + ": " + rootCauseOf( e ) );
				}
			}
		}
		Assertions.assertTrue( failures.isEmpty(), () -> "hit testing failed: " + failures );
	}

	@Test
	public void editorDialogsCanBeBuilt() {
		// Each dialog is constructed, packed and disposed again.
		List<String> failures = new ArrayList<>();
		buildAndDispose( failures, "EditorDialogNetwork",
				() -> new EditorDialogNetwork( app, panel.getNetwork(), panel ) );
		buildAndDispose( failures, "EditorDialogPopulation",
				() -> new EditorDialogPopulation( app, panel.getPopulationManager(), panel ) );
		buildAndDispose( failures, "EditorDialogTransit",
				() -> new EditorDialogTransit( app, panel.getTransitManager(), panel.getNetwork(), panel ) );
		buildAndDispose( failures, "EditorDialogFacilities",
				() -> new EditorDialogFacilities( app, panel ) );
		Assertions.assertTrue( failures.isEmpty(), () -> "editor dialogs failed: " + failures );
	}

	/**
	 * Construction, pack and dispose all run in one EDT task, and pack forces layout of the
	 * dialog's contents. A failure at any step is recorded under the given name.
	 */
	private static void buildAndDispose( List<String> failures, String name, Supplier<Window> factory ) {
		try {
			DemoScenarioTestSupport.onEdt( () -> {
				Window dialog = factory.get();
				dialog.pack();
				dialog.dispose();
			} );
		} catch ( RuntimeException e ) {
			failures.add( name + ": " + rootCauseOf( e ) );
		}
	}

	/**
	 * Follows getCause until it returns null, so the message shows the innermost exception rather
	 * than the wrappers added by onEdt or reflection.
	 */
	private static String rootCauseOf( Throwable t ) {
		Throwable root = t;
		while ( root.getCause() != null ) {
			root = root.getCause();
		}
		return root.toString();
	}

}
