/*
 * Lets the user choose an area (the visible map or the extent of all loaded data) and a zone kind:
 * a square or hexagon grid of a given size, or catchment areas around the stops of one loaded
 * transit schedule. Every input change re-runs updateEstimate, which writes a count or a problem
 * into the label and is the main place that enables the Create button. Grids and plain-shape
 * catchment areas are built directly on the event thread. Isochrone catchment areas are built by a
 * SwingWorker kept in running, and that field also drives Cancel, window closing, the progress bar
 * and the Create button. Successful zones get unique ids and a description, go to the app's
 * polygon layer, and the dialog closes.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.isochrone.IsochroneAreaBuilder;
import de.quavario.studio.isochrone.IsochroneSettings;
import de.quavario.studio.isochrone.IsochroneSettingsPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.SpatialIndex;

/**
 * Dialog that creates zones over the selected area: a square or hexagon grid, or
 * catchment areas around transit stops (fixed outlines or travel-time isochrones).
 */
public class PolygonZoneBuilderDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Receives the finished zones through addCreatedZonesToPolygonLayer.
	 */
	private final QuavaRioGuiApp app;

	private final QuavaRioPanel panel;

	/**
	 * Passed unchanged to the app when zones are added; null also picks the "new Polygon Layer"
	 * title and skips the warning about existing polygons.
	 */
	private final PolygonLayerManager.PolygonLayer target;

	/**
	 * Which stop attribute becomes the zone id.
	 */
	public enum StopIdSource {
		/** the stop id */
		ID("Id"),
		/** the stop name */
		NAME("Name"),
		/** the stop area id */
		STOP_AREA("Stop area id"),
		/** the network link id */
		LINK("Link id");
		private final String label;
		StopIdSource(String label) { this.label = label; }
		/**
		 * The combo box renders items with toString, so the label is the text the user sees.
		 */
		@Override public String toString() { return label; }
	}

	/**
	 * Default area; selectedExtent reads this button, and the other button in its group means
	 * "loaded data".
	 */
	private final JRadioButton mapViewArea = new JRadioButton("Current map view", true);

	private final JRadioButton loadedDataArea = new JRadioButton("Whole area where data is loaded");
	
	private final JRadioButton squareGrid = new JRadioButton("Square grid", true);

	private final JRadioButton hexagonGrid = new JRadioButton("Hexagon grid");

	private final JRadioButton stopCircles = new JRadioButton("Catchment areas around transit stops");
	
	/**
	 * Grid cell size, parsed by parsePositive, so "1,5" is read as 1.5 and anything not above zero
	 * blocks Create.
	 */
	private final JTextField sizeField = new JTextField("1000", 7);
	
	/**
	 * Holds only transit layers that report data; when it is empty the stop-based zone type is
	 * disabled.
	 */
	private final JComboBox<TransitManager> scheduleBox = new JComboBox<>();
	
	/**
	 * Case-insensitive substring filter on each stop's mode text; blank keeps every stop.
	 */
	private final JTextField modesField = new JTextField("", 10);
	
	/**
	 * Used only for the circle, hexagon and square outlines; the isochrone outline ignores it.
	 */
	private final JTextField radiusField = new JTextField("2000", 7);

	/** The four outlines a stop zone can get — three plain shapes and the isochrone. */
	enum Outline {
		CIRCLE(PolygonZoneBuilder.CatchmentShape.CIRCLE),
		HEXAGON(PolygonZoneBuilder.CatchmentShape.HEXAGON),
		SQUARE(PolygonZoneBuilder.CatchmentShape.SQUARE),
		/**
		 * A null shape marks the isochrone; createZones reads shape only after the isochrone case
		 * has returned, so the null never reaches the plain-shape builder.
		 */
		ISOCHRONE(null);
		
		final PolygonZoneBuilder.CatchmentShape shape;

		Outline(PolygonZoneBuilder.CatchmentShape shape) { this.shape = shape; }
		
		@Override
		public String toString() {
			return shape == null ? "Isochrone (travel time)" : shape.toString();
		}
	}

	private final JComboBox<Outline> shapeBox = new JComboBox<>(Outline.values());
	
	private final JComboBox<StopIdSource> idSourceBox = new JComboBox<>(StopIdSource.values());
	
	/**
	 * Applies to both plain outlines and isochrones; each path reads it when Create is pressed.
	 */
	private final JCheckBox nonOverlapping = new JCheckBox("Non-overlapping (Voronoi)");
	
	/**
	 * Greyed out as a whole by setEnabledDeep whenever a stop-based zone type is selected.
	 */
	private final JPanel gridSizeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

	private final JPanel circlePanel = new JPanel(new GridBagLayout());
	
	private final JPanel radiusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	
	private final JPanel isochronePanel = new JPanel(new BorderLayout());
	
	private final IsochroneSettingsPanel isochroneSettings = new IsochroneSettingsPanel(true);
	
	/**
	 * Assigned in buildIsochronePanel, so it is null until the constructor reaches that step;
	 * isochroneProblem and setControlsEnabled read it.
	 */
	private AnalysisScopePanel isochroneScope;

	private final JProgressBar progressBar = new JProgressBar();
	
	/**
	 * Non-null only while an isochrone run is in flight; done() resets it, and say keeps Create
	 * disabled while it is set.
	 */
	private SwingWorker<List<PolygonZoneBuilder.Zone>, Integer> running;

	private final JLabel estimateLabel = new JLabel(" ");
	
	private final JButton createButton = new JButton("Create");

	/**
	 * @param target the polygon layer the zones are added to, or null to create a
	 *               new one.
	 */
	public static void open(QuavaRioGuiApp app, QuavaRioPanel panel,
			PolygonLayerManager.PolygonLayer target) {
		// The app is handed in as the owner window as well.
		PolygonZoneBuilderDialog dialog = new PolygonZoneBuilderDialog(app, panel, target, app);
		dialog.setVisible(true);
	}
	
	/**
	 * @param owner the window the dialog belongs to.
	 */
	public static void open(QuavaRioGuiApp app, QuavaRioPanel panel,
			PolygonLayerManager.PolygonLayer target, Window owner) {
		PolygonZoneBuilderDialog dialog = new PolygonZoneBuilderDialog(app, panel, target, owner);
		dialog.setVisible(true);
	}

	public PolygonZoneBuilderDialog(QuavaRioGuiApp app, QuavaRioPanel panel,
			PolygonLayerManager.PolygonLayer target, Window owner) {
		// Application-modal, so setVisible in open blocks until the dialog is disposed or hidden.
		super(owner, target == null ? "Create Zones as new Polygon Layer" : "Create Zones",
				Dialog.ModalityType.APPLICATION_MODAL);
		this.app = app;
		this.panel = panel;
		this.target = target;

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Null when there is nothing to warn about; then neither the label nor its spacing is
		// added.
		JLabel warning = buildWarning();
		if (warning != null) {
			content.add(warning);
			content.add(Box.createVerticalStrut(8));
		}
		
		content.add(buildAreaPanel());
		content.add(Box.createVerticalStrut(8));
		content.add(buildZonePanel());
		content.add(Box.createVerticalStrut(8));
		content.add(buildIsochronePanel());
		content.add(Box.createVerticalStrut(8));
		// BoxLayout aligns children by their alignmentX, so each added component is set to
		// LEFT_ALIGNMENT to line up with the titled panels.
		estimateLabel.setAlignmentX(LEFT_ALIGNMENT);
		content.add(estimateLabel);
		progressBar.setAlignmentX(LEFT_ALIGNMENT);
		progressBar.setStringPainted(true);
		// Hidden until createIsochroneZones starts a run; done() hides it again.
		progressBar.setVisible(false);
		content.add(progressBar);

		// No horizontal scrolling, so the HTML labels fixed at 380px wrap instead of widening the
		// view; vertical scrolling takes over when fitToScreen caps the height.
		JScrollPane scroll = new JScrollPane(content, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
		add(buildButtonBar(), BorderLayout.SOUTH);

		// Listeners are wired before the schedule box is filled, and the explicit calls after it
		// set the initial grey-out, label text and Create state whatever events did or did not
		// fire.
		wireListeners();
		fillSchedules();
		updateEnabledState();
		updateEstimate();

		// Closing the window cancels a running travel-time computation.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// cancel(true) interrupts the worker and makes its isCancelled check true; done()
				// then restores the controls and adds nothing.
				if (running != null) {
					running.cancel(true);
				}
			}
		});
		UIUtils.addCloseOnWShortcut(this);
		// Enter in any field presses Create.
		getRootPane().setDefaultButton(createButton);
		// Runs before setLocationRelativeTo while the dialog is not yet showing, so fitToScreen
		// only sizes it and the centring uses the final size.
		fitToScreen();
		setLocationRelativeTo(owner);
	}

	// --- construction ------------------------------------------------------

	private JLabel buildWarning() {
		List<String> lines = new ArrayList<>();
		// Existing polygons are kept; the warning only tells the user that the new zones are added
		// next to them.
		if (target != null && !target.features.isEmpty()) {
			lines.add("Layer '" + target.name + "' already holds " + target.features.size()
					+ " polygon(s). They stay — the new zones are added beside them.");
		}
		String crs = panel.getCoordinateTransformer() == null ? null
				: panel.getCoordinateTransformer().getCurrentMatsimCrsName();
		// A CRS name such as "EPSG:4326" contains "4326" and triggers the note that entered sizes
		// are taken in map units.
		if (crs != null && (crs.contains("4326") || crs.contains("WGS84"))) {
			lines.add("The scenario CRS is " + crs + ", whose unit is the degree,"
					+ " not the metre — sizes below are taken as map units.");
		}
		if (lines.isEmpty()) {
			return null;
		}
		// The fixed body width makes the HTML label wrap; lines are joined with <br>.
		JLabel label = new JLabel("<html><body style='width:380px'>"
				+ String.join("<br>", lines) + "</body></html>");
		label.setOpaque(true);
		label.setBackground(new Color(0xFFF3CD));
		label.setForeground(new Color(0x7A5B00));
		label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(0xE0B000)),
				BorderFactory.createEmptyBorder(6, 8, 6, 8)));
		label.setAlignmentX(LEFT_ALIGNMENT);
		return label;
	}

	private JPanel buildAreaPanel() {
		JPanel area = new JPanel();
		area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
		area.setBorder(BorderFactory.createTitledBorder("Area"));
		area.setAlignmentX(LEFT_ALIGNMENT);
		
		// The group makes the two area buttons mutually exclusive; the area itself is read only
		// through selectedExtent.
		ButtonGroup group = new ButtonGroup();
		group.add(mapViewArea);
		group.add(loadedDataArea);
		mapViewArea.setToolTipText("The part of the world that is on screen right now.");
		loadedDataArea.setToolTipText("Everything that is loaded — nodes, links, stops, activities,"
				+ " facilities, trips, legs, polygons.");
		area.add(mapViewArea);
		area.add(loadedDataArea);
		
		return area;
	}

	private JPanel buildZonePanel() {
		JPanel zones = new JPanel();
		zones.setLayout(new BoxLayout(zones, BoxLayout.Y_AXIS));
		zones.setBorder(BorderFactory.createTitledBorder("Zones"));
		zones.setAlignmentX(LEFT_ALIGNMENT);
		
		ButtonGroup group = new ButtonGroup();
		group.add(squareGrid);
		group.add(hexagonGrid);
		group.add(stopCircles);
		
		zones.add(squareGrid);
		
		zones.add(hexagonGrid);
		
		gridSizeRow.setAlignmentX(LEFT_ALIGNMENT);
		// The strut indents the size row under the grid buttons it belongs to.
		gridSizeRow.add(Box.createHorizontalStrut(20));
		gridSizeRow.add(new JLabel("Size (m):"));
		gridSizeRow.add(sizeField);
		zones.add(gridSizeRow);

		zones.add(Box.createVerticalStrut(6));
		
		zones.add(stopCircles);

		circlePanel.setAlignmentX(LEFT_ALIGNMENT);
		circlePanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		// One constraints object is mutated by addRow for every row, so anything set here (insets,
		// anchor, fill) carries through to all rows.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 0, 2, 6);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		int row = 0;
		row = addRow(circlePanel, c, row, "Schedule:", scheduleBox);
		modesField.setToolTipText("Only stops served by a mode whose name contains this text."
				+ " Empty means every stop of the schedule.");
		row = addRow(circlePanel, c, row, "Modes contain:", modesField);
		shapeBox.setToolTipText("The outline each catchment area gets. Circle, hexagon and square reach"
				+ " the radius in every direction; only the corners differ. Isochrone is the area"
				+ " reachable within a travel time.");
		row = addRow(circlePanel, c, row, "Outline:", shapeBox);
		radiusField.setToolTipText("The shape encloses the circle of this radius around the stop.");
		radiusRow.add(radiusField);
		radiusRow.add(new JLabel("m"));
		row = addRow(circlePanel, c, row, "Radius:", radiusRow);
		idSourceBox.setToolTipText("Which attribute of the stop becomes the zone id.");
		row = addRow(circlePanel, c, row, "Zone id from:", idSourceBox);
		// row now points past the last labelled row, so the checkbox sits alone in the value
		// column beneath them.
		c.gridx = 1;
		c.gridy = row;
		c.weightx = 1.0;
		nonOverlapping.setToolTipText("Cut every catchment area back at the straight-line half-way line"
				+ " to its neighbouring stops, so no two areas overlap.");
		circlePanel.add(nonOverlapping, c);
		zones.add(circlePanel);
		
		return zones;
	}

	private JPanel buildIsochronePanel() {
		isochronePanel.setBorder(BorderFactory.createTitledBorder("Travel time"));
		isochronePanel.setAlignmentX(LEFT_ALIGNMENT);
		isochroneScope = new AnalysisScopePanel(panel, EnumSet.of(AnalysisScopePanel.Part.NETWORK,
				AnalysisScopePanel.Part.EVENTS), this::onIsochroneScopeChanged);
		isochronePanel.add(isochroneScope, BorderLayout.NORTH);
		isochronePanel.add(isochroneSettings, BorderLayout.CENTER);
		// Seeds the mode list from whatever network the scope starts with; onIsochroneScopeChanged
		// repeats this on later changes.
		isochroneSettings.setModes(isochroneScope.getNetwork());
		// Shown only while the isochrone outline is picked.
		isochronePanel.setVisible(false);
		return isochronePanel;
	}

	/**
	 * Refreshes the modes offered by the newly selected network and the estimate.
	 */
	private void onIsochroneScopeChanged() {
		isochroneSettings.setModes(isochroneScope.getNetwork());
		updateEstimate();
	}

	/**
	 * Puts the label in column 0 with no extra width and the field in column 1 with weight 1, so
	 * fields stretch; returns the next free row index.
	 */
	private int addRow(JPanel host, GridBagConstraints c, int row, String label, java.awt.Component field) {
		c.gridx = 0;
		c.gridy = row;
		c.weightx = 0;
		host.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1.0;
		host.add(field, c);
		return row + 1;
	}

	private JPanel buildButtonBar() {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancel = new JButton("Cancel");
		// While a run is active Cancel only stops it and the dialog stays open; otherwise it
		// closes the dialog.
		cancel.addActionListener(e -> {
			if (running != null) {
				running.cancel(true);
			} else {
				dispose();
			}
		});
		
		createButton.addActionListener(e -> createZones());
		
		bar.add(createButton);
		bar.add(cancel);
		
		return bar;
	}

	// --- behaviour ---------------------------------------------------------

	private void wireListeners() {
		// One listener is shared by all text fields, so each keystroke in them re-runs
		// updateEstimate.
		javax.swing.event.DocumentListener refresh = new javax.swing.event.DocumentListener() {
			
			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				updateEstimate();
			}
			
			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				updateEstimate();
			}
			
			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e) {
				updateEstimate();
			}
		};
		sizeField.getDocument().addDocumentListener(refresh);
		radiusField.getDocument().addDocumentListener(refresh);
		modesField.getDocument().addDocumentListener(refresh);
		// Area and zone-type buttons change both which controls apply and the estimate.
		for (JRadioButton button : List.of(mapViewArea, loadedDataArea, squareGrid, hexagonGrid, stopCircles)) {
			button.addActionListener(e -> {
				updateEnabledState();
				updateEstimate();
			});
		}
		scheduleBox.addActionListener(e -> updateEstimate());
		shapeBox.addActionListener(e -> {
			updateEnabledState();
			updateEstimate();
		});
		// Returns early while isochroneSettings reports isUpdatingModes, so events raised in that
		// state neither change the enabled state nor re-run the estimate.
		isochroneSettings.modeBox.addActionListener(e -> {
			if (isochroneSettings.isUpdatingModes()) {
				return;
			}
			isochroneSettings.updateEnabledState();
			updateEstimate();
		});
		isochroneSettings.speedTypeBox.addActionListener(e -> updateEstimate());
		// The departure time is parsed in isochroneProblem, so edits there must refresh the
		// estimate too.
		isochroneSettings.departureTimeField.getDocument().addDocumentListener(refresh);
		idSourceBox.addActionListener(e -> updateEstimate());
		nonOverlapping.addActionListener(e -> updateEstimate());
	}

	private void fillSchedules() {
		for (TransitManager layer : panel.getTransitLayers()) {
			if (layer.hasData()) {
				scheduleBox.addItem(layer);
			}
		}
		if (scheduleBox.getItemCount() > 0) {
			// Preselect the transit layer that is being edited.
			TransitManager edit = panel.getEditTransitLayer();
			for (int i = 0; i < scheduleBox.getItemCount(); i++) {
				if (scheduleBox.getItemAt(i) == edit) {
					scheduleBox.setSelectedIndex(i);
					break;
				}
			}
		} else {
			// setControlsEnabled rechecks the item count, so this stays disabled after a run ends.
			stopCircles.setEnabled(false);
			stopCircles.setToolTipText("No transit schedule is loaded.");
		}
	}

	/** Greys out the controls that do not apply to the selected zone type. */
	private void updateEnabledState() {
		// Square and hexagon grids both count as grid.
		boolean grid = !stopCircles.isSelected();
		boolean isochrone = !grid && isIsochroneOutline();
		setEnabledDeep(gridSizeRow, grid);
		setEnabledDeep(circlePanel, !grid);
		// The radius row is nested inside circlePanel and is set after it, so the isochrone
		// outline can grey out the radius alone.
		setEnabledDeep(radiusRow, !grid && !isochrone);
		// Visibility and refit change only when the isochrone state flips; the refit is skipped
		// during construction because the constructor fits once at the end.
		if (isochronePanel.isVisible() != isochrone) {
			isochronePanel.setVisible(isochrone);
			if (isShowing()) {
				fitToScreen();
			}
		}
		isochroneSettings.updateEnabledState();
	}

	/**
	 * Packs the dialog and caps its height at 90% of the usable screen, keeping it
	 * on the screen it is on.
	 */
	private void fitToScreen() {
		// Drop the last fit's cap first, or pack() could never reshape the dialog smaller.
		setMinimumSize(null);
		pack();
		java.awt.GraphicsConfiguration gc = getGraphicsConfiguration();
		// Falls back to the full default screen when no graphics configuration is known.
		Rectangle screen = gc != null ? gc.getBounds() : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		// Example: a 1080 px screen with a 40 px taskbar gives (1080 - 40) * 0.9 = 936 px maximum
		// height.
		int maxHeight = (int) ((screen.height - insets.top - insets.bottom) * 0.9);
		// At least 430 px wide, plus 20 px for the vertical scrollbar when the height will be cut;
		// a packed 400 x 1000 dialog on that screen becomes 430 x 936.
		int width = Math.max(430, getWidth() + (getHeight() > maxHeight ? 20 : 0));
		int height = Math.min(getHeight(), maxHeight);
		setSize(width, height);
		// The content scrolls, so the window can be squeezed far below its preferred size —
		// but not below something usable.
		setMinimumSize(new java.awt.Dimension(430, Math.min(height, 300)));
		if (isShowing()) {
			// Clamps y so the window bottom stays above the bottom inset and its top below the top
			// inset; the x position is kept.
			int y = Math.max(screen.y + insets.top,
					Math.min(getY(), screen.y + screen.height - insets.bottom - height));
			setLocation(getX(), y);
		}
	}

	private boolean isIsochroneOutline() {
		return shapeBox.getSelectedItem() == Outline.ISOCHRONE;
	}

	/**
	 * Recurses into nested containers so labels and fields inside rows such as radiusRow follow
	 * the same state.
	 */
	private static void setEnabledDeep(Container container, boolean enabled) {
		for (java.awt.Component child : container.getComponents()) {
			child.setEnabled(enabled);
			if (child instanceof Container inner) {
				setEnabledDeep(inner, enabled);
			}
		}
	}

	// --- values ------------------------------------------------------------

	private PolygonZoneBuilder.ZoneType selectedType() {
		if (stopCircles.isSelected()) {
			return PolygonZoneBuilder.ZoneType.STOP_CIRCLES;
		}
		return hexagonGrid.isSelected() ? PolygonZoneBuilder.ZoneType.HEXAGON_GRID
				: PolygonZoneBuilder.ZoneType.SQUARE_GRID;
	}

	/**
	 * Null or empty when nothing is available; callers check both before use.
	 */
	Envelope selectedExtent() {
		return mapViewArea.isSelected() ? panel.visibleMapExtent() : panel.loadedDataExtent();
	}

	private double parsePositive(JTextField field) {
		try {
			// A comma is read as a decimal point, and every non-positive or unparsable input
			// yields the sentinel -1, which callers test with <= 0.
			double value = Double.parseDouble(field.getText().trim().replace(',', '.'));
			return value > 0 ? value : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void updateEstimate() {
		Envelope extent = selectedExtent();
		if (extent == null || extent.isNull()) {
			say("Nothing is loaded, so there is no area to build over.", false);
			return;
		}
		// Sizes are rounded and labelled as metres even when the CRS warning says they are map
		// units.
		String area = "Area: " + Math.round(extent.getWidth()) + " × "
				+ Math.round(extent.getHeight()) + " m. ";

		if (selectedType() == PolygonZoneBuilder.ZoneType.STOP_CIRCLES) {
			boolean isochrone = isIsochroneOutline();
			double radius = parsePositive(radiusField);
			// Only plain outlines need a radius, so an invalid radius does not block the isochrone
			// estimate.
			if (!isochrone && radius <= 0) {
				say(area + "Enter a radius in metres.", false);
				return;
			}
			// The whole stop list is rebuilt on every refresh, including each keystroke.
			List<PolygonZoneBuilder.StopSite> sites = collectStopSites(extent);
			if (sites.isEmpty()) {
				say(area + "No stop in this area is served by a matching mode.", false);
				return;
			}
			if (isochrone) {
				String problem = isochroneProblem();
				if (problem != null) {
					say(area + problem, false);
					return;
				}
				// Shows one zone per stop; every search must still succeed when the run happens.
				say(area + sites.size() + " stop(s) → " + sites.size()
						+ " zone(s), one travel-time search each — large runs take a while.", true);
				return;
			}
			say(area + sites.size() + " stop(s) → " + sites.size() + " zone(s).", true);
			return;
		}

		double size = parsePositive(sizeField);
		if (size <= 0) {
			say(area + "Enter a size in metres.", false);
			return;
		}
		long count = PolygonZoneBuilder.estimateZoneCount(selectedType(), size, extent);
		// Above 100000 estimated zones this disables Create.
		if (count > 100000L) {
			say(area + "About " + count + " zones — more than the limit of 100000. Use a larger size.", false);
			return;
		}
		say(area + "About " + count + " zone(s).", true);
	}

	private void say(String message, boolean canCreate) {
		estimateLabel.setText("<html><body style='width:380px'>" + message + "</body></html>");
		// Create is enabled only when the estimate allows it and no isochrone run is active.
		createButton.setEnabled(canCreate && running == null);
	}

	/** Why an isochrone area cannot compute, or null when it can. */
	private String isochroneProblem() {
		// Transit isochrones need only a schedule; other modes need a network, and event-based
		// speeds also need an events layer with the link-volume analysis.
		if (isochroneSettings.isTransitSelected()) {
			TransitManager schedule = (TransitManager) scheduleBox.getSelectedItem();
			if (schedule == null || schedule.getTransitSchedule() == null) {
				return "Pick a transit schedule.";
			}
		} else {
			if (isochroneScope.getNetworkLayer() == null
					|| isochroneScope.getNetwork() == null) {
				return "Load a network for the travel-time search.";
			}
			if (isochroneSettings.isEventSpeedsSelected()) {
				EventsProcessing events = isochroneScope.getEventsLayer();
				if (events == null || !events.isLinkVolumesAnalyzed()) {
					return "Event speeds need an events file loaded with the Link Volumes analysis.";
				}
			}
		}
		// A NaN departure time means the text field could not be parsed.
		if (Double.isNaN(isochroneSettings.departureTime())) {
			return "Enter the departure time as hh:mm:ss.";
		}
		return null;
	}

	/**
	 * The stops the currently selected schedule offers inside the extent, after the
	 * mode filter. An empty mode text keeps every stop.
	 */
	List<PolygonZoneBuilder.StopSite> collectStopSites(Envelope extent) {
		TransitManager schedule = (TransitManager) scheduleBox.getSelectedItem();
		if (schedule == null) {
			return new ArrayList<>();
		}
		// The panel supplies each stop's mode text; the other inputs come from the current
		// selections.
		return collectStopSites(schedule.getTransitSchedule(), panel::getStopModes,
				modesField.getText(), (StopIdSource) idSourceBox.getSelectedItem(), extent);
	}

	/**
	 * Schedule-only core of {@link #collectStopSites(Envelope)}, free of dialog state.
	 *
	 * @param modesOf          looks up a stop's modes, or null for "no modes known"
	 * @param modeFilter       text the stop's modes must contain; empty passes every stop
	 * @param idSource         which stop attribute is the zone id; an empty/blank value
	 *                         falls back to the stop id
	 * @param extent           the area; null keeps every stop
	 */
	public static List<PolygonZoneBuilder.StopSite> collectStopSites(PtSchedule schedule,
			Function<PtStopFacility, String> modesOf, String modeFilter, StopIdSource idSource,
			Envelope extent) {
		List<PolygonZoneBuilder.StopSite> sites = new ArrayList<>();
		if (schedule == null) {
			return sites;
		}
		// Example: a filter of " Bus " becomes "bus" and matches a stop whose modes read
		// "Bus,Tram".
		String needle = modeFilter == null ? "" : modeFilter.trim().toLowerCase();
		for (PtStopFacility stop : schedule.getFacilities().values()) {
			if (stop.getCoord() == null) {
				continue;
			}
			// Envelope.contains(x, y) includes the boundary, so stops lying exactly on the extent
			// edge are kept.
			if (extent != null && !extent.contains(stop.getCoord().getX(), stop.getCoord().getY())) {
				continue;
			}
			// Without a lookup the modes are empty, so any non-empty filter then drops every stop.
			String modes = modesOf == null ? "" : modesOf.apply(stop);
			if (!needle.isEmpty() && (modes == null || !modes.toLowerCase().contains(needle))) {
				continue;
			}
			// LinkedHashMap keeps the attribute order stop_id, stop_name, modes in the zone
			// attributes.
			Map<String, Object> attributes = new LinkedHashMap<>();
			attributes.put("stop_id", stop.getId().toString());
			if (stop.getPtStopName() != null) {
				attributes.put("stop_name", stop.getPtStopName());
			}
			if (modes != null && !modes.isEmpty()) {
				attributes.put("modes", modes);
			}
			// Several stops can yield the same zone id; createZones and done() pass the zones
			// through withUniqueIds before adding them.
			sites.add(new PolygonZoneBuilder.StopSite(zoneIdOf(stop, idSource),
					stop.getCoord().getX(), stop.getCoord().getY(), attributes));
		}
		return sites;
	}

	/** The chosen stop attribute, or the stop id when that attribute is empty or unknown. */
	private static String zoneIdOf(PtStopFacility stop, StopIdSource source) {
		String value = null;
		// ID and a null source take no branch and end at the stop id below.
		if (source == StopIdSource.NAME) {
			value = stop.getPtStopName();
		} else if (source == StopIdSource.STOP_AREA) {
			value = stop.getPtStopAreaId() == null ? null : stop.getPtStopAreaId().toString();
		} else if (source == StopIdSource.LINK) {
			value = stop.getLinkId() == null ? null : stop.getLinkId().toString();
		}
		// Example: a stop whose name is "  " with NAME selected falls back to its stop id.
		if (value == null || value.isBlank()) {
			value = stop.getId().toString();
		}
		return value;
	}

	// --- action ------------------------------------------------------------

	private void createZones() {
		// Returns silently because the estimate has already disabled Create in this case.
		Envelope extent = selectedExtent();
		if (extent == null || extent.isNull()) {
			return;
		}
		List<PolygonZoneBuilder.Zone> zones;
		String description;
		try {
			if (selectedType() == PolygonZoneBuilder.ZoneType.STOP_CIRCLES) {
				double radius = parsePositive(radiusField);
				List<PolygonZoneBuilder.StopSite> sites = collectStopSites(extent);
				// No stop left after filtering; the estimate already shows that message.
				if (sites.isEmpty()) {
					return;
				}
				// The isochrone path hands over to the background worker and returns; the dialog
				// stays open until that run finishes.
				if (isIsochroneOutline()) {
					createIsochroneZones(sites);
					return;
				}
				// Not null here, because the isochrone outline returned above.
				PolygonZoneBuilder.CatchmentShape shape = ((Outline) shapeBox.getSelectedItem()).shape;
				zones = PolygonZoneBuilder.buildStopCircles(sites, radius, shape,
						nonOverlapping.isSelected(), extent);
				// Example: "non-overlapping <shape> catchment areas of 2000 m around 12 stop(s)",
				// with the shape text lower-cased.
				description = (nonOverlapping.isSelected() ? "non-overlapping " : "")
						+ shape.toString().toLowerCase() + " catchment areas of "
						+ Math.round(radius) + " m around " + sites.size() + " stop(s)";
			} else {
				double size = parsePositive(sizeField);
				zones = PolygonZoneBuilder.buildGrid(selectedType(), size, extent);
				description = (selectedType() == PolygonZoneBuilder.ZoneType.HEXAGON_GRID ? "hexagon"
						: "square") + " grid of " + Math.round(size) + " m";
			}
		} catch (RuntimeException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot create zones",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (zones.isEmpty()) {
			JOptionPane.showMessageDialog(this, "These settings produce no zones.", "Info",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Ids are made unique before handing the zones over; the dialog closes only after a
		// successful add.
		app.addCreatedZonesToPolygonLayer(target, PolygonZoneBuilder.withUniqueIds(zones), description);
		dispose();
	}

	/**
	 * Builds the travel-time catchment areas in the background, one travel-time
	 * search per stop, with a progress bar.
	 */
	private void createIsochroneZones(List<PolygonZoneBuilder.StopSite> sites) {
		// Checked again, because the inputs may have changed since the last estimate.
		String problem = isochroneProblem();
		if (problem != null) {
			JOptionPane.showMessageDialog(this, problem, "Cannot create zones",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The settings are captured on the event thread before the worker starts, so the
		// background run uses these values even if the fields are edited later.
		IsochroneSettings settings = isochroneSettings.read(isochroneSettings.departureTime());
		TransitManager scheduleLayer = (TransitManager) scheduleBox.getSelectedItem();
		NetworkLayer networkLayer = isochroneScope.getNetworkLayer();
		IsochroneAreaBuilder builder;
		try {
			// Only the pieces the chosen mode needs are present; an IllegalArgumentException from
			// the builder is shown as a warning instead of starting a run.
			builder = new IsochroneAreaBuilder(settings,
					networkLayer == null ? null : networkLayer.getNetwork(),
					networkLayer == null ? null : (SpatialIndex) networkLayer.getNodeSpatialIndex(),
					scheduleLayer == null ? null : scheduleLayer.getTransitSchedule(),
					isochroneScope.getEventsLayer());
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Cannot create zones",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		boolean voronoi = nonOverlapping.isSelected();
		// Example: transit with a maxTimeSec of 900 gives "travel-time catchment areas (pt, 15
		// min) around 40 stop(s)".
		String description = (voronoi ? "non-overlapping " : "") + "travel-time catchment areas ("
				+ (settings.isTransit() ? "pt" : settings.mode()) + ", "
				+ Math.round(settings.maxTimeSec() / 60.0) + " min) around " + sites.size()
				+ " stop(s)";

		progressBar.setMinimum(0);
		progressBar.setMaximum(sites.size());
		progressBar.setValue(0);
		progressBar.setString("0 / " + sites.size());
		progressBar.setVisible(true);
		// Refits because the progress bar has just become visible.
		fitToScreen();

		running = new SwingWorker<List<PolygonZoneBuilder.Zone>, Integer>() {
			@Override
			protected List<PolygonZoneBuilder.Zone> doInBackground() {
				// Runs off the event thread; each reported count is published for the progress
				// bar, and isCancelled lets a Cancel stop the loop.
				return PolygonZoneBuilder.buildStopIsochrones(sites, builder::areaAround,
						settings.asAttributes(), voronoi,
						done -> publish(done), this::isCancelled);
			}

			@Override
			protected void process(java.util.List<Integer> chunks) {
				// publish may combine several counts into one chunk; only the newest value is
				// shown.
				int done = chunks.get(chunks.size() - 1);
				progressBar.setValue(done);
				progressBar.setString(done + " / " + sites.size());
			}

			@Override
			protected void done() {
				// done() runs on the event thread; running is cleared first so the updateEstimate
				// call can enable Create again.
				running = null;
				progressBar.setVisible(false);
				setControlsEnabled(true);
				updateEstimate();
				// A cancelled run keeps the dialog open and adds nothing.
				if (isCancelled()) {
					return;
				}
				List<PolygonZoneBuilder.Zone> zones;
				try {
					zones = get();
				} catch (java.util.concurrent.CancellationException e) {
					return;
				} catch (InterruptedException e) {
					// Restores the interrupt flag that the exception cleared.
					Thread.currentThread().interrupt();
					return;
				} catch (ExecutionException e) {
					// The real failure is the wrapped cause; a cancellation raised inside the run
					// is treated as a quiet stop.
					Throwable cause = e.getCause() == null ? e : e.getCause();
					if (cause instanceof java.util.concurrent.CancellationException) {
						return;
					}
					JOptionPane.showMessageDialog(PolygonZoneBuilderDialog.this,
							String.valueOf(cause.getMessage()), "Cannot create zones",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (zones.isEmpty()) {
					JOptionPane.showMessageDialog(PolygonZoneBuilderDialog.this,
							"These settings produce no zones.", "Info",
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				app.addCreatedZonesToPolygonLayer(target, PolygonZoneBuilder.withUniqueIds(zones),
						description);
				dispose();
			}
		};
		// Inputs are locked before the worker starts so a second run cannot begin.
		setControlsEnabled(false);
		// Stays shown during the run; done() replaces it through updateEstimate.
		estimateLabel.setText("Computing " + sites.size()
				+ " travel-time area(s)… Cancel stops the run.");
		running.execute();
	}

	/** Enables or disables the inputs while a computation runs. */
	private void setControlsEnabled(boolean enabled) {
		for (JRadioButton button : List.of(mapViewArea, loadedDataArea, squareGrid, hexagonGrid, stopCircles)) {
			// The stop-based button comes back only when the schedule box has entries.
			button.setEnabled(enabled && (button != stopCircles || scheduleBox.getItemCount() > 0));
		}
		if (enabled) {
			// Everything in the isochrone settings is enabled first, the scope is refreshed, and
			// updateEnabledState then greys out again whatever does not apply.
			setEnabledDeep(isochroneSettings, true);
			isochroneScope.refresh();
			updateEnabledState();
		} else {
			setEnabledDeep(gridSizeRow, false);
			setEnabledDeep(circlePanel, false);
			setEnabledDeep(isochronePanel, false);
		}
		// When enabling, the updateEstimate in done() may still disable Create again if the inputs
		// are not valid.
		createButton.setEnabled(enabled);
	}
}
