/*
 * Builds a bare panel over an empty network on the event dispatch thread, sets the scale bar's
 * theme through an export, change and import of the decorations config, draws the scale bar once
 * into an offscreen image, and checks the exported theme is still the imported one.
 */
package de.quavario.studio;

import de.quavario.simInfra.network.Network;
import de.quavario.studio.MapDecorationsPainter.DecorationTheme;
import de.quavario.studio.MapDecorationsPainter.MapDecorationsConfig;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/** Map decorations: a theme imported with a project before the first paint. */
public class MapDecorationsPainterTest {

	/** The scale bar keeps its imported theme when it is first drawn. */
	@Test
	public void importedThemeSurvivesTheFirstPaint() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				// FactoryException is checked, so it is wrapped to get out of the Runnable.
				QuavaRioPanel panel = new QuavaRioPanel(new Network(), null, null, null, null);
				panel.setSize(800, 600);
				MapDecorationsPainter painter = panel.getPainter().getDecorationsPainter();
				MapDecorationsConfig cfg = painter.exportConfig();
				cfg.scaleBarTheme = DecorationTheme.BLUEPRINT;
				painter.importConfig(cfg);
				panel.setDrawScaleBar(true);
				// An offscreen image the panel's size serves as the drawing target, so no screen
				// is needed.
				Graphics2D g = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();
				painter.drawScaleBar(g);
				g.dispose();
				Assertions.assertEquals(DecorationTheme.BLUEPRINT, painter.exportConfig().scaleBarTheme);
			} catch (org.geotools.api.referencing.FactoryException e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
