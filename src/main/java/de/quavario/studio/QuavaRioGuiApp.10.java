/*
 * Builds the layer-panel rows for polygon layers and for the two parts of a flow comparison (zone
 * differences and OD flow differences), and manages the comparison setup and table dialogs. Each
 * row builder looks up its layer by the key's sub-id and returns null when the layer is gone. It
 * then wires sliders and buttons directly to that layer's fields or setters and invalidates the
 * painter's matching cache or repaints. Structural changes such as rename, remove, switching the
 * active layer or a newly computed comparison go through rebuildLayerControls, notifyDataChanged
 * and repaint, so the rows and the map follow the model. The app keeps at most one flow comparison
 * table, one transit setup dialog and one transit table in fields, and recreates each once it is
 * disposed.
 */
package de.quavario.studio;

import de.quavario.studio.diffMapTransit.EditorDialogTransitComparisonTable;
import de.quavario.studio.diffMapTransit.TransitComparisonDialog;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDialogPolygon;
import de.quavario.studio.style.StylerDialogTripLegCSV;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.EditorDialogFlowComparison;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonDialog;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	/**
	 * The flow & zone comparison table owned by the app. At most one exists; a further
	 * request refreshes and refocuses it.
	 */
	private EditorDialogFlowComparison flowComparisonTableDialog = null;

	/** The schedule comparison setup dialog, reused while it is displayable. */
	private TransitComparisonDialog transitComparisonSetupDialog = null;

	/**
	 * The schedule comparison table. Lazily created, and checked against the manager's
	 * result version so a stale table is replaced.
	 */
	private EditorDialogTransitComparisonTable transitComparisonTableDialog = null;

	/**
	 * Source of the polygon manager, the flow and transit comparison managers, the painter and the
	 * layer lookups that every method below relies on.
	 */
	private QuavaRioPanel networkPanel;
	/**
	 * Log area; onFlowComparisonComputed appends a one-line summary per computed comparison.
	 */
	private JTextArea infoTextArea;
	/**
	 * The "active editing target" toggle for polygon layers: when the active layer is this one, newly drawn
	 * polygons go into it.
	 */
	private ImageIcon editTargetIcon;

	/** Greyed-out variant shown while off; see {@link #editTargetIcon}. */
	private ImageIcon editTargetInactiveIcon;

	/**
	 * Builds the two-row control for one polygon layer. It returns null when no polygon manager
	 * exists or the key's sub-id no longer resolves to a layer, so callers must skip null rows.
	 * Every listener captures this layer object itself, so the row keeps acting on it even after
	 * other layers are added.
	 */
	private JPanel createPolygonControlsPanel(Layer.LayerKey layerKey) {
			PolygonLayerManager polygonMgr = networkPanel.getPolygonManager();
			if (polygonMgr == null) {
				return null;
			}

			PolygonLayerManager.PolygonLayer layer = networkPanel.getPolygonLayerById(layerKey.subId());
			if (layer == null) {
				return null; // polygon layer was removed
			}

			// transparency of THIS polygon layer
			JSlider opacSlider = UIUtils.clampedSlider( 0, 100, (int) (layer.transparency * 100) );
			opacSlider.addChangeListener( e -> {
				// Slider position 60 is stored back as 0.6f.
				layer.transparency = opacSlider.getValue() / 100.0f;
				// Needed so the painter rebuilds its polygon cache with the new transparency on
				// the next paint.
				networkPanel.getPainter().invalidatePolygonCache();
			} );
			// Scale factor 1.0 means the slider value is shown and edited as the percentage
			// itself.
			SliderValueEditor.installScaled( opacSlider, "Opacity (%)", 1.0 );
			// A hidden layer starts with its opacity slider disabled; the visibility callback
			// below toggles it together with the layer.
			opacSlider.setEnabled(layer.visible);

			// visibility button for THIS polygon layer
			JButton visBtn = createLayerVisibilityButton( "Toggle " + layer.name, layer.visible, v -> {
				layer.visible = v;
				opacSlider.setEnabled(v);
				networkPanel.getPainter().invalidatePolygonCache();
				// Showing or hiding a layer can change what editNetworkHasData reports, so the
				// shared controls' enabled state is recomputed.
				setControlsEnabled(editNetworkHasData());
			} );

			// style button for THIS polygon layer
			JComponent styleBtn = createStyleButton( e -> {
				// The cache is invalidated once setVisible returns, so style changes made by then
				// reach the next paint.
				new StylerDialogPolygon(this, layer.styler, layer.availableAttributes, networkPanel).setVisible(true);
				networkPanel.getPainter().invalidatePolygonCache();
			} );

			// The "active editing target" toggle: shown only when there are several polygon layers. When this
			// layer is the active one, newly drawn polygons go into it. Click again to switch off.
			JButton editTargetBtn = null;
			// With a single polygon layer there is nothing to choose between, so no toggle is
			// built and editTargetBtn stays null.
			if (polygonMgr.getLayers().size() > 1) {
				// This flag is fixed when the row is built; the listener relies on it, which is
				// why the rows are rebuilt after every click.
				boolean isEditTarget = (polygonMgr.getActiveLayer() == layer);
				editTargetBtn = createLayerIconToggleButton(
						isEditTarget ? "Newly drawn polygons are added to this layer. Click to switch off — the next polygon then starts a new layer." : "Add newly drawn polygons to this layer",
						isEditTarget ? editTargetIcon : editTargetInactiveIcon);
				editTargetBtn.addActionListener( e -> {
					// Clicking the active layer clears the active layer (null); clicking any other
					// layer makes it active.
					polygonMgr.setActiveLayer(isEditTarget ? null : layer);
					rebuildLayerControls(); // the toggled state lives in the button's icon, so the rows must be rebuilt
					setControlsEnabled(editNetworkHasData());
				} );
			}

			// Row 1: visibility (+ the edit-target toggle) on the left, the style button on the right
			JPanel topRow = new JPanel( new BorderLayout() );
			// Zero gaps keep the visibility and edit-target buttons flush against each other.
			JPanel leftSide = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
			leftSide.setOpaque( false ); // show the layer row's background through the gaps between buttons
			leftSide.add( visBtn );
			if (editTargetBtn != null) {
				leftSide.add( editTargetBtn );
			}
			topRow.add( leftSide, BorderLayout.WEST );
			// right-aligned style button
			JPanel rightSide = new JPanel( new FlowLayout( FlowLayout.RIGHT, 2, 0 ) );
			rightSide.add( styleBtn );
			topRow.add( rightSide, BorderLayout.EAST );

			// Row 2: Opacity slider
			JPanel sliderPanel = new JPanel( new BorderLayout() );
			sliderPanel.add( new JLabel( "Opacity:" ), BorderLayout.WEST);
			sliderPanel.add( opacSlider, BorderLayout.CENTER);

			// The last argument is true when at most one polygon layer exists, so rowLabel can
			// tell a lone layer from one of several.
			JPanel layerPanel = createReorderableLayerPanel( layerKey, Layer.rowLabel( Layer.LayerType.POLYGONS.toString(), layer.name, polygonMgr.getLayers().size() <= 1 ), topRow, sliderPanel);

			// right-click / double-click layer menu
			installPolygonLayerContextMenu( layerPanel, layer );

			return layerPanel;
		}

	/**
		 * Installs the layer menu on a polygon layer's row: right-click opens a context menu
		 * (rename, polygons table, export, new/remove layer, style copy/paste, CRS items);
		 * double-click is a shortcut for the rename.
		 */
		private void installPolygonLayerContextMenu( JPanel layerPanel, PolygonLayerManager.PolygonLayer layer ) {
			// The source file name is added only when the layer was loaded from a file (sourceFile
			// not null).
			layerPanel.setToolTipText( "Polygon layer \"" + layer.name + "\""
				+ (layer.sourceFile != null ? " — " + layer.sourceFile.getName() : "")
				+ " (double-click to rename, right-click for layer options)" );
			MouseAdapter adapter = new MouseAdapter() {
				// Called from both mousePressed and mouseReleased because Swing reports the popup
				// trigger on press on some platforms and on release on others; isPopupTrigger
				// filters out the non-trigger call.
				private void maybeShowPopup( MouseEvent e ) {
					if (!e.isPopupTrigger()) return;
					// The menu is built fresh on each trigger, so the enabled state of the table
					// and export items follows the layer's current features.
					JPopupMenu popup = new JPopupMenu();
					JMenuItem renameItem = new JMenuItem( "Rename Layer..." );
					renameItem.addActionListener( ev -> renamePolygonLayer( layer ) );
					popup.add( renameItem );
					JMenuItem tableItem = new JMenuItem( "View/Edit Polygons Table..." );
					tableItem.setEnabled( !layer.features.isEmpty() );
					// The table gets a new ArrayList holding the layer's current features, keyed
					// by the layer, rather than the layer's own list.
					tableItem.addActionListener( ev -> showPolygonsEditorDialog( Map.of( layer, new ArrayList<>( layer.features ) ) ) );
					popup.add( tableItem );
					JMenuItem exportItem = new JMenuItem( "Export this Layer..." );
					exportItem.setEnabled( !layer.features.isEmpty() );
					exportItem.addActionListener( ev -> exportPolygonLayer( layer ) );
					popup.add( exportItem );
					popup.addSeparator();
					JMenuItem newLayerItem = new JMenuItem( "New Polygon Layer" );
					newLayerItem.addActionListener( ev -> createNewPolygonLayer() );
					popup.add( newLayerItem );
					JMenuItem removeItem = new JMenuItem( "Remove this Layer" );
					removeItem.addActionListener( ev -> removePolygonLayer( layer ) );
					popup.add( removeItem );
					popup.addSeparator();
					addStyleCopyPasteItems( popup, polygonStyleKind(), layer ); // copy/paste this layer's style
					addCrsMenuItems( popup, layer );
					showLayerPopup( popup, e );
				}

				@Override
				public void mousePressed( MouseEvent e ) {
					maybeShowPopup( e );
				}

				@Override
				public void mouseReleased( MouseEvent e ) {
					maybeShowPopup( e );
				}

				@Override
				public void mouseClicked( MouseEvent e ) {
					// Only an exact count of 2 with the left button renames; a triple click
					// reports count 3 and does nothing.
					if (SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2) {
						renamePolygonLayer( layer );
					}
				}
			};
			layerPanel.putClientProperty( "quavario.layerRow.hasMenu", Boolean.TRUE );
			layerPanel.addMouseListener( adapter );
		}


		/** Control row for a comparison's zone differences — the slider
					edits the opacity of the zone layer only. */
		private JPanel createFlowDiffZoneControlPanel(Layer.LayerKey layerKey) {
			// The zone row and the OD flow row of one comparison resolve to the same
			// FlowComparisonManager, so both rows edit the same object.
			FlowComparisonManager layer = networkPanel.getFlowComparisonLayerById(layerKey.subId());
			if (layer == null) return null; // flow comparison layer was removed
			// Visibility only flips drawZones and repaints; the opacity and style changes below
			// also invalidate the comparison cache.
			JButton visBtn = createLayerVisibilityButton( "Toggle Zone Differences", layer.getDrawZones(), v -> { layer.setDrawZones(v); networkPanel.repaint(); } );
			// Same fraction-to-percent mapping as the polygon opacity slider: 0.5 becomes 50.
			JSlider opacitySlider = UIUtils.clampedSlider( 0, 100, (int) (layer.getZoneTransparency() * 100));
			// Preferred size 80×20 keeps this slider compact inside its row.
			opacitySlider.setPreferredSize(new Dimension(80, 20));
			opacitySlider.addChangeListener( e -> {
				layer.setZoneTransparency(opacitySlider.getValue() / 100.0f);
				networkPanel.getPainter().invalidateFlowComparisonCache();
			} );
			SliderValueEditor.installScaled( opacitySlider, "Opacity (%)", 1.0 );
			JPanel sliderPanel = new JPanel(new BorderLayout());
			sliderPanel.add(new JLabel("Opacity:"), BorderLayout.WEST);
			sliderPanel.add(opacitySlider, BorderLayout.CENTER);
			// style button for THIS comparison's zones: the dialog edits the manager's zone styler
			JComponent styleBtn = createStyleButton( e -> {
				new StylerDialogTripLegCSV( this, layer.getZoneStyler(), networkPanel, StyleRule.ElementType.FLOW_DIFF_ZONE ).setVisible( true );
				networkPanel.getPainter().invalidateFlowComparisonCache();
			} );
			JPanel right = new JPanel( new FlowLayout( FlowLayout.RIGHT, 2, 0 ) );
			// Each row gets its own configure button, but both buttons open the dialog on the same
			// manager.
			right.add( flowComparisonConfigButton( layer ) );
			right.add( styleBtn );
			JPanel top = new JPanel( new BorderLayout() );
			top.add( visBtn, BorderLayout.WEST );
			top.add( right, BorderLayout.EAST );
			// The last argument is true when at most one flow comparison exists.
			JPanel row = createReorderableLayerPanel( layerKey, Layer.rowLabel( Layer.LayerType.FLOW_DIFF_ZONES.toString(), layer.getName(), networkPanel.getFlowComparisonLayers().size() <= 1 ), top, sliderPanel );
			installFlowComparisonContextMenu( row, layer );
			return row;
		}

		/** Control row for a comparison's OD flow differences — the sliders edit the line width and
			 * the minimum-difference filter of the OD flow layer only. */
		private JPanel createFlowDiffFlowControlPanel(Layer.LayerKey layerKey) {
			FlowComparisonManager layer = networkPanel.getFlowComparisonLayerById(layerKey.subId());
			if (layer == null) return null; // flow comparison layer was removed
			JButton visBtn = createLayerVisibilityButton( "Toggle OD Flow Differences", layer.getDrawFlows(), v -> { layer.setDrawFlows(v); networkPanel.repaint(); } );
			// style button for THIS comparison's OD flow lines: the dialog edits the manager's flow styler
			JComponent styleBtn = createStyleButton( e -> {
				new StylerDialogTripLegCSV( this, layer.getFlowStyler(), networkPanel, StyleRule.ElementType.FLOW_DIFF_FLOW ).setVisible( true );
				networkPanel.getPainter().invalidateFlowComparisonCache();
			} );
			// line width scale, in tenths
			JSlider widthSlider = UIUtils.clampedSlider( 1, 50, (int) (layer.getFlowWidthScale() * 10) );
			widthSlider.setBorder( BorderFactory.createTitledBorder( "Width" ) );
			widthSlider.setToolTipText( "Scales the thickness of the difference lines" );
			widthSlider.addChangeListener( e -> {
				// Position 7 stores a scale of 0.7f. Only a repaint follows, with no cache
				// invalidation, unlike the threshold slider.
				layer.setFlowWidthScale( widthSlider.getValue() / 10.0f );
				networkPanel.repaint();
			} );
			SliderValueEditor.installScaled( widthSlider, "Width", 10.0 );
			// power-scaled minimum |Diff| filter
			JSlider thresholdSlider = createPowerSlider(
				"Minimum |Diff|: " + layer.getMinAbsDiff(), 0.0, 100000.0, Math.max( 0.0, layer.getMinAbsDiff() ), 3.0,
				e -> {
					JSlider source = (JSlider) e.getSource();
					// The range and exponent here must match the ones given to createPowerSlider,
					// or the position would map back to a different value than the one shown.
					double val = powerSliderValue( source.getValue(), 0.0, 100000.0, 3.0 );
					// The int cast truncates, so 1234.9 is stored as 1234, and the border title
					// shows the same truncated number.
					layer.setMinAbsDiff( (int) val );
					((TitledBorder) source.getBorder()).setTitle( "Minimum |Diff|: " + (int) val );
					// Repaints the slider so its titled border shows the new text.
					source.repaint();
					// The minimum |Diff| changes which flows pass the filter, so the comparison
					// cache has to be rebuilt.
					networkPanel.getPainter().invalidateFlowComparisonCache();
				} );
			JPanel right = new JPanel( new FlowLayout( FlowLayout.RIGHT, 2, 0 ) );
			right.add( flowComparisonConfigButton( layer ) );
			right.add( styleBtn );
			JPanel top = new JPanel( new BorderLayout() );
			top.add( visBtn, BorderLayout.WEST );
			top.add( right, BorderLayout.EAST );
			// Stacks the width and threshold sliders vertically with a 5-pixel gap.
			JPanel sliders = new JPanel();
			sliders.setLayout( new BoxLayout( sliders, BoxLayout.Y_AXIS ) );
			sliders.add( widthSlider );
			sliders.add( Box.createVerticalStrut( 5 ) );
			sliders.add( thresholdSlider );
			JPanel row = createReorderableLayerPanel( layerKey, Layer.rowLabel( Layer.LayerType.FLOW_DIFF_FLOWS.toString(), layer.getName(), networkPanel.getFlowComparisonLayers().size() <= 1 ), top, sliders );
			installFlowComparisonContextMenu( row, layer );
			return row;
		}

		/** Small configure button shared by both flow comparison control rows: opens the FlowComparisonDialog on THIS
		 *  comparison so its layers can be changed or it can be recalculated. */
		private JButton flowComparisonConfigButton( FlowComparisonManager layer ) {
			// Icon-only button with no text, using the configure.svg icon at size 15.
			JButton configBtn = new ButtonUtils().createActionButtonWithIcon( null, "configure.svg", 15 );
			configBtn.setToolTipText( "Change the compared layers, or recalculate this comparison" );
			// Zero margins keep the button as small as its icon.
			configBtn.setMargin( new Insets( 0, 0, 0, 0 ) );
			// Only on macOS does the button get the "square" buttonType client property; other
			// platforms keep the default button look.
			if (System.getProperty("os.name").toLowerCase().contains( "mac" )) {
				configBtn.putClientProperty( "JButton.buttonType", "square" );
			}
			// Each click creates a new FlowComparisonDialog bound to this manager; unlike the
			// transit setup dialog, nothing is reused.
			configBtn.addActionListener( e -> new FlowComparisonDialog( this, layer ).setVisible( true ) );
			return configBtn;
		}

		/**
		 * Right-click / double-click menu on a flow comparison layer row:
		 * rename, recalculate/setup, show the table, remove, style copy/paste.
		 */
		private void installFlowComparisonContextMenu( JPanel layerPanel, FlowComparisonManager layer ) {
			// The tooltip names the comparison and both of its sides, taken from getLabelA and
			// getLabelB.
			layerPanel.setToolTipText( "Comparison \"" + layer.getName() + "\" — " + layer.getLabelA() + " vs " + layer.getLabelB()
				+ " (double-click to rename, right-click for options)" );
			MouseAdapter adapter = new MouseAdapter() {
				private void maybeShowPopup( MouseEvent e ) {
					if (!e.isPopupTrigger()) return;
					JPopupMenu popup = new JPopupMenu();
					JMenuItem renameItem = new JMenuItem( "Rename Layer..." );
					renameItem.addActionListener( ev -> renameFlowComparisonLayer( layer ) );
					popup.add( renameItem );
					JMenuItem setupItem = new JMenuItem( "Recalculate / Change Layers..." );
					// Inside the anonymous MouseAdapter, plain this would be the adapter, so the
					// qualified outer instance is passed as the dialog's owner.
					setupItem.addActionListener( ev -> new FlowComparisonDialog( QuavaRioGuiApp.this, layer ).setVisible( true ) );
					popup.add( setupItem );
					JMenuItem tableItem = new JMenuItem( "Show Table..." );
					tableItem.addActionListener( ev -> showFlowComparisonTableDialog( layer ) );
					popup.add( tableItem );
					popup.addSeparator();
					JMenuItem removeItem = new JMenuItem( "Remove this Layer" );
					removeItem.addActionListener( ev -> removeFlowComparisonLayer( layer ) );
					popup.add( removeItem );
					popup.addSeparator();
					// Uses the flow comparison style kind, so copy and paste stay within
					// comparisons rather than mixing with polygon styles.
					addStyleCopyPasteItems( popup, flowComparisonStyleKind(), layer ); // copy/paste this comparison's style
					showLayerPopup( popup, e );
				}

				@Override
				public void mousePressed( MouseEvent e ) {
					maybeShowPopup( e );
				}

				@Override
				public void mouseReleased( MouseEvent e ) {
					maybeShowPopup( e );
				}

				@Override
				public void mouseClicked( MouseEvent e ) {
					if (SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2) {
						renameFlowComparisonLayer( layer );
					}
				}
			};
			layerPanel.putClientProperty( "quavario.layerRow.hasMenu", Boolean.TRUE );
			layerPanel.addMouseListener( adapter );
		}

		/**
		 * Opens a new {@link FlowComparisonDialog} for a fresh calculation.
		 */
		public void showFlowComparisonSetupDialog() {
			// Always a new dialog without a manager, for a comparison that does not exist yet.
			new FlowComparisonDialog( this ).setVisible( true );
		}

		/**
		 * Deletes one of the network's flow & zone comparisons, or all of them after a
		 * confirmation. The compared layers are not touched.
		 */
		private void deleteFlowComparisonAction() {
			// Copies the collection because the bulk removal below removes entries from the
			// network panel while looping over them.
			List<FlowComparisonManager> comparisons = new ArrayList<>( networkPanel.getFlowComparisonLayers() );
			if (comparisons.isEmpty()) {
				JOptionPane.showMessageDialog( this,
					"No flow & zone comparison has been calculated yet.", "Nothing to delete",
					JOptionPane.INFORMATION_MESSAGE );
				return;
			}
			// A single comparison needs no choice; removeFlowComparisonLayer still asks for its
			// own confirmation when interactive.
			if (comparisons.size() == 1) {
				removeFlowComparisonLayer( comparisons.get( 0 ) );
				return;
			}

			// The "All of them" entry is appended after the comparison names, and the first name
			// is preselected.
			String allOfThem = "All of them";
			List<String> choices = new ArrayList<>();
			for (FlowComparisonManager comparison : comparisons) {
				choices.add( comparison.getName() );
			}
			choices.add( allOfThem );
			Object choice = JOptionPane.showInputDialog( this,
				"Delete which comparison?",
				"Delete Comparison Data", JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get( 0 ) );
			// null means the user cancelled or closed the chooser.
			if (choice == null) {
				return;
			}

			if (allOfThem.equals( choice )) {
				int confirm = JOptionPane.showConfirmDialog( this,
					"Remove all " + comparisons.size() + " comparisons?\n"
					+ "The layers they were computed from are not touched.",
					"Remove Comparisons", JOptionPane.YES_NO_OPTION );
				if (confirm != JOptionPane.YES_OPTION) {
					return;
				}
				// Calls the network panel directly instead of removeFlowComparisonLayer, which
				// avoids one confirmation dialog per comparison after the single bulk
				// confirmation.
				for (FlowComparisonManager comparison : comparisons) {
					networkPanel.removeFlowComparisonLayer( comparison );
				}
				// one invalidation and one control rebuild for all of them
				networkPanel.getPainter().invalidateFlowComparisonCache();
				rebuildLayerControls();
				if (flowComparisonTableDialog != null) {
					// the comparisons it was showing are gone — the next open picks a fresh one
					flowComparisonTableDialog.dispose();
					flowComparisonTableDialog = null;
				}
				notifyDataChanged();
				networkPanel.repaint();
				return;
			}

			// Matches the chosen name against the snapshot and removes the first comparison with
			// that exact name.
			for (FlowComparisonManager comparison : comparisons) {
				if (comparison.getName().equals( choice )) {
					removeFlowComparisonLayer( comparison );
					break;
				}
			}
		}

		/**
		 * Renames a flow comparison layer through the same one-field dialog as the other layer kinds; Cancel,
		 * an empty result and a name already taken by another comparison (ignoring case) are rejected.
		 */
		private void renameFlowComparisonLayer( FlowComparisonManager layer ) {
			String input = askForLayerName( "Comparison", layer.getName() );
			// null (Cancel) and blank input both leave the name unchanged; otherwise surrounding
			// spaces are trimmed, so "  Scenario B " becomes "Scenario B".
			if (input == null || input.trim().isEmpty()) return;
			String name = input.trim();
			for (FlowComparisonManager other : networkPanel.getFlowComparisonLayers()) { // reject a name collision
				// The layer itself is skipped, so changing only the case of its own name (base to
				// Base) is allowed.
				if (other != layer && other.getName().equalsIgnoreCase( name )) {
					JOptionPane.showMessageDialog( this, "A comparison named '" + name + "' already exists.",
						"Duplicate Name", JOptionPane.WARNING_MESSAGE );
					return;
				}
			}
			// The callback receives the name to apply and refreshes the rows, the open table, the
			// data listeners and the map each time it runs.
			renameUndoably( layer.getName(), name, n -> { // undoable, like the other layer renames
				layer.setName( n );
				rebuildLayerControls();
				if (flowComparisonTableDialog != null) flowComparisonTableDialog.refreshFromModel();
				notifyDataChanged();
				networkPanel.repaint();
			} );
		}

		/**
		 * Removes one flow comparison layer and its rows — after a confirmation when interactive.
		 * Only the comparison goes away; the compared layers are not touched.
		 */
		private void removeFlowComparisonLayer( FlowComparisonManager layer ) {
			if (layer == null) return;
			// When not interactive, the removal goes ahead without asking.
			if (isInteractive()) {
				int confirm = JOptionPane.showConfirmDialog( this,
					"Remove the comparison \"" + layer.getName() + "\"?\n"
					+ "The layers it was computed from are not touched.",
					"Remove Comparison", JOptionPane.YES_NO_OPTION );
				if (confirm != JOptionPane.YES_OPTION) return;
			}
			// The model is removed first, so the cache invalidation, row rebuild and data check
			// below all see the state without this comparison.
			networkPanel.removeFlowComparisonLayer( layer );
			networkPanel.getPainter().invalidateFlowComparisonCache();
			rebuildLayerControls();
			if (flowComparisonTableDialog != null) {
				// refresh while comparison data is left, or close once none is left
				if (networkPanel.hasAnyFlowComparisonData()) {
					flowComparisonTableDialog.refreshFromModel();
				} else {
					flowComparisonTableDialog.dispose();
					flowComparisonTableDialog = null;
				}
			}
			notifyDataChanged();
			networkPanel.repaint();
		}

		/**
		 * Opens the "Flow & Zone Comparison" table. Only one table window exists; a second
		 * request refreshes and re-raises it. Shows a message when none has been calculated yet.
		 *
		 * @param flowComparison the comparison to show, or {@code null} for the first comparison
		 *                       that has data.
		 */
		public void showFlowComparisonTableDialog(FlowComparisonManager flowComparison) {
			// Checked before anything else; with no data at all, no table is created.
			if (!networkPanel.hasAnyFlowComparisonData()) {
				JOptionPane.showMessageDialog(this,
					"No comparison has been calculated yet.\nOpen \"Flow & Zone Comparison...\" and calculate one first.",
					"Nothing to show", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// A null argument selects the first comparison in panel order whose hasData is true.
			if (flowComparison == null) {
				for (FlowComparisonManager candidate : networkPanel.getFlowComparisonLayers()) {
					if (candidate.hasData()) {
						flowComparison = candidate;
						break;
					}
				}
			}
			// A new table is built only when none exists or the old one was disposed; an existing
			// table is just refreshed, and the requested comparison is used only for a new table.
			if (flowComparisonTableDialog == null || !flowComparisonTableDialog.isDisplayable()) {
				flowComparisonTableDialog = new EditorDialogFlowComparison(this, networkPanel, flowComparison);
			} else {
				flowComparisonTableDialog.refreshFromModel();
			}
			// setVisible is called only on a hidden dialog; toFront and requestFocus run in both
			// cases to raise an already open table.
			if (!flowComparisonTableDialog.isVisible()) {
				flowComparisonTableDialog.setVisible(true);
			}
			flowComparisonTableDialog.toFront();
			flowComparisonTableDialog.requestFocus();
		}

		/**
		 * Called once a comparison has been calculated: syncs the layer keys, rebuilds the layer
		 * panel, refreshes an open comparison table and logs a summary.
		 */
		public void onFlowComparisonComputed(FlowComparisonManager flowComparison) {
			// Layer keys are synced before the rebuild, so the new comparison's zone and flow rows
			// are present when the controls are rebuilt.
			networkPanel.syncFlowComparisonLayerKeys();
			networkPanel.getPainter().invalidateFlowComparisonCache();
			rebuildLayerControls();
			setControlsEnabled(editNetworkHasData());
			// Only a table that is still displayable is refreshed; a disposed one is left alone.
			if (flowComparisonTableDialog != null && flowComparisonTableDialog.isDisplayable()) {
				flowComparisonTableDialog.refreshFromModel();
			}
			notifyDataChanged();
			networkPanel.repaint();
			// With a null argument the refresh still happens, but no summary line is written.
			if (flowComparison != null) {
				infoTextArea.append("\nFlow & zone comparison \"" + flowComparison.getName()
					+ "\": " + flowComparison.getFlows().size() + " OD relations, "
					+ flowComparison.getZones().size() + " zones.");
			}
		}

		/**
		 * Opens (or focuses) the schedule comparison setup dialog, creating it when none is
		 * displayable.
		 */
		public void showTransitComparisonSetupDialog() {
			// Reused while displayable; once disposed, isDisplayable returns false and a new
			// dialog replaces it.
			if (transitComparisonSetupDialog == null || !transitComparisonSetupDialog.isDisplayable()) {
				transitComparisonSetupDialog = new TransitComparisonDialog(this);
			}
			transitComparisonSetupDialog.setVisible(true);
			transitComparisonSetupDialog.toFront();
			transitComparisonSetupDialog.requestFocus();
		}

		/**
		 * Opens the schedule comparison table. Reuses the single table instance, replacing it when
		 * the manager's result has changed. Shows a message when nothing is compared.
		 *
		 * @param elements optional transit elements to pre-select; null/empty
		 *                 leaves the selection untouched.
		 */
		public void showTransitComparisonTableDialog(Collection<?> elements) {
			TransitComparisonManager manager = networkPanel.getTransitComparisonManager();
			if (manager == null || !manager.hasData()) {
				JOptionPane.showMessageDialog(this, "No schedule comparison available.\nCapture A and B and calculate first.", "Nothing to show", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// The stale check and the replacement of the table field happen together inside this
			// block.
			synchronized (this) {
				// the table caches its rows: discard it if the manager's result has changed since it was built
				boolean stale = transitComparisonTableDialog != null && transitComparisonTableDialog.getResultVersion() != manager.getResultVersion();
				if (stale) {
					transitComparisonTableDialog.dispose();
					transitComparisonTableDialog = null;
				}
				if (transitComparisonTableDialog == null || !transitComparisonTableDialog.isDisplayable()) {
					transitComparisonTableDialog = new EditorDialogTransitComparisonTable(this, networkPanel);
				}
			}
			// As with the flow table, only a hidden table is made visible; it is always raised and
			// focused.
			if (!transitComparisonTableDialog.isVisible()) {
				transitComparisonTableDialog.setVisible(true);
			}
			transitComparisonTableDialog.toFront();
			transitComparisonTableDialog.requestFocus();
			// The selection is applied after the table is shown and focused; a null or empty
			// collection keeps the current selection.
			if (elements != null && !elements.isEmpty()) { // select the given elements
				transitComparisonTableDialog.setSelectedElements(elements);
			}
		}
		
		/** The schedule comparison table, or {@code null} if none has been created. */
		public EditorDialogTransitComparisonTable getTransitComparisonTableDialog() {
			return transitComparisonTableDialog;
		}

}
