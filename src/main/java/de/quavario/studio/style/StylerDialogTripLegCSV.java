package de.quavario.studio.style;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.style.StyleRule.ElementType;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A dialog for viewing, adding, editing, and removing the style rules of a trip, leg,
 * DRT or flow comparison styler.
 * It collects the attributes available for rules from the element type and the owning layer,
 * and offers a "Load Template" dropdown for aggregated types to quickly apply predefined rule sets.
 */
public class StylerDialogTripLegCSV extends JDialog {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Finds the DrtLegsLayerManager whose DRT mode owns the given styler,
	 * falling back to the active DRT legs layer.
	 */
	private static DrtLegsLayerManager drtLayerOfStyler(QuavaRioPanel panel, Object styler) {
		if (panel == null || panel.getDrtDataRegistry() == null) return null;
		for (DrtDataRegistry.DrtMode m : panel.getDrtDataRegistry().getModes()) {
			if (m.getLegStyler() == styler || m.getZoneStyler() == styler
					|| m.getFlowStyler() == styler) return m.getLegs();
		}
		return panel.getActiveDrtLegs();
	}

	private final QuavaRioPanel panel;
	private final Object styler;
	private final ElementType type;
	private final Set<String> knownAttributes;
	private DefaultListModel<StyleRule> ruleListModel;
	private JList<StyleRule> ruleList;

	/**
	 * Per-styler cache of the rule builder dialog, so that settings made in the builder
	 * are kept when it is opened again for the same styler.
	 *
	 * <p>
	 * The {@link WeakHashMap} is keyed on the styler itself, so an entry can go
	 * once its styler is no longer referenced.
	 */
	private static final WeakHashMap<Object, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

	/**
	 * Resolves the {@link StyleRuleGenerator.AnalysisSource} for the styler currently being
	 * edited by looking up the layer that owns it, or {@code null} if no layer matches.
	 */
	private StyleRuleGenerator.AnalysisSource analysisSource() {
		if (panel == null)
			return null;
		if (type == ElementType.DRT_LEG || type == ElementType.DRT_ZONE
				|| type == ElementType.DRT_FLOW) {
			DrtLegsLayerManager lm = drtLayerOfStyler(panel, styler);
			return lm == null ? null : StyleRuleGenerator.AnalysisSource.forDrtLegs(lm);
		}
		if (type == ElementType.FLOW_DIFF_ZONE || type == ElementType.FLOW_DIFF_FLOW) {
			FlowComparisonManager fcm = flowComparisonOfStyler();
			return fcm == null ? null : StyleRuleGenerator.AnalysisSource.forFlowComparison(fcm);
		}
		// Find the trip or leg layer that owns the styler being edited
		for (TripsLayerManager lm : panel.getTripsLayers()) {
			if (lm.getRawStyler() == styler || lm.getZoneStyler() == styler
					|| lm.getFlowStyler() == styler)
				return StyleRuleGenerator.AnalysisSource.forTrips(lm);
		}
		for (LegsLayerManager lm : panel.getLegsLayers()) {
			if (lm.getRawStyler() == styler || lm.getZoneStyler() == styler
					|| lm.getFlowStyler() == styler)
				return StyleRuleGenerator.AnalysisSource.forLegs(lm);
		}
		return null;
	}

	/** Returns the {@link FlowComparisonManager} whose stylers include the styler currently being
	 * edited, or {@code null} if none match. */
	private FlowComparisonManager flowComparisonOfStyler() {
		if (panel == null) {
			return null;
		}
		for (FlowComparisonManager fcm : panel.getFlowComparisonLayers()) {
			if (fcm.getZoneStyler() == styler || fcm.getFlowStyler() == styler) {
				return fcm;
			}
		}
		return null;
	}

	/** Returns the {@link TripsLayerManager} whose {@code getRawStyler()/getZoneStyler()/getFlowStyler()} is
	 * the styler currently being edited. Falls back to the active layer if no match is found. */
	private TripsLayerManager tripsLayerOfStyler() {
		if (panel == null) {
			return null;
		}
		for (TripsLayerManager lm : panel.getTripsLayers()) {
			if (lm.getRawStyler() == styler || lm.getZoneStyler() == styler
					|| lm.getFlowStyler() == styler) {
				return lm;
			}
		}
		return panel.getTripsLayerManager();
	}

	/** Returns the {@link LegsLayerManager} whose {@code getRawStyler()/getZoneStyler()/getFlowStyler()} is
	 * the styler currently being edited. Falls back to the active layer if no match is found. */
	private LegsLayerManager legsLayerOfStyler() {
		if (panel == null) {
			return null;
		}
		for (LegsLayerManager lm : panel.getLegsLayers()) {
			if (lm.getRawStyler() == styler || lm.getZoneStyler() == styler
					|| lm.getFlowStyler() == styler) {
				return lm;
			}
		}
		return panel.getLegsLayerManager();
	}

	/**
	 * Creates a new dialog for editing the style rules of a styler.
	 *
	 * @param owner  The parent window.
	 * @param styler The styler object containing the rules to be managed.
	 * @param panel  The main application panel, used to look up available attributes.
	 * @param type   type of element (trip leg, zone, ...) being edited
	 */
	public StylerDialogTripLegCSV(Window owner, Object styler, QuavaRioPanel panel, ElementType type) {
		super(owner, "Style Editor", Dialog.ModalityType.APPLICATION_MODAL);
		this.styler = styler;
		this.panel = panel;
		this.type = type;

		// A TreeSet keeps the attribute names sorted and drops duplicates, for example when a CSV
		// header is also a standard attribute name.
		this.knownAttributes = new TreeSet<>();

		// Each type counts as either raw or aggregated. A type in neither group gets only the
		// aggregated base attributes and no template dropdown.
		boolean isRawData = type == ElementType.TRIP || type == ElementType.LEG
				|| type == ElementType.DRT_LEG;
		boolean isAggregated = type == ElementType.TRIP_ZONE || type == ElementType.TRIP_FLOW
				|| type == ElementType.LEG_ZONE || type == ElementType.LEG_FLOW
				|| type == ElementType.DRT_ZONE || type == ElementType.DRT_FLOW
				|| type == ElementType.FLOW_DIFF_ZONE || type == ElementType.FLOW_DIFF_FLOW;

		// 1. Populate Known Attributes based on Type

		if (isRawData) {
			// Standard trip/leg-level attributes
			knownAttributes.add("mode");
			knownAttributes.add("dep_time");
			knownAttributes.add("trav_time");
			knownAttributes.add("distance");
			knownAttributes.add("start_x");
			knownAttributes.add("start_y");
			knownAttributes.add("end_x");
			knownAttributes.add("end_y");
			if (type == ElementType.TRIP || type == ElementType.LEG || type == ElementType.DRT_LEG) {
				knownAttributes.add("start_zone");
				knownAttributes.add("end_zone");
				knownAttributes.add("from_to_zone");
			}
		} else {
			knownAttributes.add("count");
			knownAttributes.add("id");
			if (type == ElementType.TRIP_FLOW || type == ElementType.LEG_FLOW
					|| type == ElementType.DRT_FLOW) {
				knownAttributes.add("start_zone");
				knownAttributes.add("end_zone");
				knownAttributes.add("from_to_zone");
			}
		}
		// 2. Zone-specific attributes
		if (type == ElementType.TRIP_ZONE || type == ElementType.LEG_ZONE
				|| type == ElementType.DRT_ZONE) {
			knownAttributes.add("incoming");
			knownAttributes.add("outgoing");
			knownAttributes.add("total");
		}

		// 3. Flow-comparison-specific attributes 

		if (type == ElementType.FLOW_DIFF_ZONE || type == ElementType.FLOW_DIFF_FLOW) {
			// Flow comparisons use their own attribute set; replaces whatever was added above.
			knownAttributes.clear();
			knownAttributes.add("diff");
			knownAttributes.add("abs_diff");
			knownAttributes.add("rel_diff");
			knownAttributes.add("count_a");
			knownAttributes.add("count_b");
			knownAttributes.add("status");
			knownAttributes.add("id");
			if (type == ElementType.FLOW_DIFF_FLOW) {
				knownAttributes.add("start_zone");
				knownAttributes.add("end_zone");
				knownAttributes.add("from_to_zone");
			} else {
				knownAttributes.add("diff_incoming");
				knownAttributes.add("diff_outgoing");
				knownAttributes.add("incoming_a");
				knownAttributes.add("incoming_b");
				knownAttributes.add("outgoing_a");
				knownAttributes.add("outgoing_b");
			}
			// diff:<groupKey> for each group in the comparison.
			FlowComparisonManager fcm = flowComparisonOfStyler();
			if (fcm != null) {
				for (String group : fcm.getGroupKeys()) {
					// The "all" group is left out because the plain "diff" attribute already
					// covers it.
					if (!"all".equals(group))
						knownAttributes.add("diff:" + group);
				}
			}
		}

		// 4. Layer-specific attributes

		// TRIP ATTRIBUTES
		if (type == ElementType.TRIP || type == ElementType.TRIP_ZONE
				|| type == ElementType.TRIP_FLOW) {
			TripsLayerManager tlm = tripsLayerOfStyler();
			if (tlm != null) {
				if (isRawData) {
					// Raw layers also offer every CSV column header as an attribute; a null header
					// array adds nothing.
					String[] headers = tlm.getHeaders();
					if (headers != null) {
						for (String h : headers)
							knownAttributes.add(h);
					}
				} else if (isAggregated) {
					Set<String> groups = tlm
							.getActiveGroupKeys();
					// Extra per-group attributes are added only when there is at least one group
					// besides "all". A set holding just "all" adds nothing, while {"all", "car"}
					// adds e.g. "count:car" for a flow styler.
					if (groups != null && (!groups.contains("all") || groups.size() > 1)) {
						for (String g : groups) {
							if (g.equals("all"))
								continue; // Handled by base attributes
							if (type == ElementType.TRIP_FLOW) {
								knownAttributes.add("count:" + g);
							} else if (type == ElementType.TRIP_ZONE) {
								knownAttributes.add("incoming:" + g);
								knownAttributes.add("outgoing:" + g);
								knownAttributes.add("total:" + g);
							}
						}
					}
				}
			}
		}
		// LEG ATTRIBUTES
		if (type == ElementType.LEG || type == ElementType.LEG_ZONE
				|| type == ElementType.LEG_FLOW) {
			LegsLayerManager llm = legsLayerOfStyler();
			if (llm != null) {
				if (isRawData) {
					String[] headers = llm.getHeaders();
					if (headers != null) {
						for (String h : headers)
							knownAttributes.add(h);
					}
				} else if (isAggregated) {
					Set<String> groups = llm
							.getActiveGroupKeys();
					if (groups != null && (!groups.contains("all") || groups.size() > 1)) {
						for (String g : groups) {
							if (g.equals("all"))
								continue; // Handled by base attributes
							if (type == ElementType.LEG_FLOW) {
								knownAttributes.add("count:" + g);
							} else if (type == ElementType.LEG_ZONE) {
								knownAttributes.add("incoming:" + g);
								knownAttributes.add("outgoing:" + g);
								knownAttributes.add("total:" + g);
							}
						}
					}
				}
			}
		}
		// DRT ATTRIBUTES
		if (type == ElementType.DRT_LEG || type == ElementType.DRT_ZONE
				|| type == ElementType.DRT_FLOW) {
			DrtLegsLayerManager dlm = drtLayerOfStyler(panel, styler);
			if (dlm != null) {
				if (isRawData) {
					String[] headers = dlm.getHeaders();
					if (headers != null) {
						for (String h : headers)
							knownAttributes.add(h);
					}
				} else if (isAggregated) {
					Set<String> groups = dlm.getActiveGroupKeys();
					if (groups != null && (!groups.contains("all") || groups.size() > 1)) {
						for (String g : groups) {
							if (g.equals("all"))
								continue; // Handled by base attributes
							if (type == ElementType.DRT_FLOW) {
								knownAttributes.add("count:" + g);
							} else if (type == ElementType.DRT_ZONE) {
								knownAttributes.add("incoming:" + g);
								knownAttributes.add("outgoing:" + g);
								knownAttributes.add("total:" + g);
							}
						}
					}
				}
			}
		}

		setSize(600, 450);
		setLocationRelativeTo(owner);
		setLayout(new BorderLayout(10, 10));

		// -- Middle: Rules Management Panel Setup --
		JPanel middlePanel = new JPanel(new BorderLayout());
		middlePanel.setBorder(BorderFactory.createTitledBorder(
				"Style Rules (applied from top to bottom)"));
		ruleListModel = new DefaultListModel<>();
		// Load existing rules based on the styler type
		List<StyleRule> currentRules = new ArrayList<>();
		// The type decides which concrete styler class the object is cast to. A type not listed
		// here leaves the list empty.
		if (type == ElementType.TRIP_ZONE)
			currentRules = ((StylerTripZone) styler).getRules();
		else if (type == ElementType.TRIP_FLOW)
			currentRules = ((StylerTripFlow) styler).getRules();
		else if (type == ElementType.TRIP)
			currentRules = ((StylerTrip) styler).getRules();
		else if (type == ElementType.LEG_ZONE)
			currentRules = ((StylerLegZone) styler).getRules();
		else if (type == ElementType.LEG_FLOW)
			currentRules = ((StylerLegFlow) styler).getRules();
		else if (type == ElementType.LEG)
			currentRules = ((StylerLeg) styler).getRules();
		else if (type == ElementType.DRT_ZONE)
			currentRules = ((StylerDrtZone) styler).getRules();
		else if (type == ElementType.DRT_FLOW)
			currentRules = ((StylerDrtFlow) styler).getRules();
		else if (type == ElementType.DRT_LEG)
			currentRules = ((StylerDrtLeg) styler).getRules();
		else if (type == ElementType.FLOW_DIFF_ZONE)
			currentRules = ((StylerFlowDiffZone) styler).getRules();
		else if (type == ElementType.FLOW_DIFF_FLOW)
			currentRules = ((StylerFlowDiffFlow) styler).getRules();

		// A styler may return null rules; in that case the dialog starts with an empty list.
		if (currentRules != null) {
			currentRules.forEach(ruleListModel::addElement);
		}
		ruleList = new JList<>(ruleListModel);
		ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ruleList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click first selects the row under the pointer so that onEdit edits that
				// rule. A click below the last row is ignored.
				if (e.getClickCount() == 2) { // Check for double-click
					int index = ruleList.locationToIndex(e.getPoint());
					if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
						ruleList.setSelectedIndex(index);
						onEdit(); // Trigger the edit action
					}
				}
			}
		});
		ruleList.setCellRenderer(new StyleRule.Renderer());
		middlePanel.add(new JScrollPane(ruleList), BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

		JButton ruleBuilderButton = new ButtonUtils()
				.createActionButtonWithIcon("Rule Builder", "add_multiple.svg", 24);
		
		JButton addButton = new ButtonUtils()
				.createActionButtonWithIcon("Add Rule", "add.svg", 24);
		addButton.addActionListener(e -> onAdd());
		
		JButton duplicateButton = new ButtonUtils()
				.createActionButtonWithIcon("Duplicate Rule", "copy.svg", 24);
		duplicateButton.addActionListener(e -> onDuplicate());

		JButton editButton = new ButtonUtils()
				.createActionButtonWithIcon("Edit Rule", "edit_attributes.svg", 24);
		editButton.addActionListener(e -> onEdit());

		JButton removeButton = new ButtonUtils()
				.createActionButtonWithIcon("Remove Rule", "delete.svg", 24);
		removeButton.addActionListener(e -> onRemove());

		JButton moveUpButton = new ButtonUtils()
				.createActionButtonWithIcon("Up", "arrow_up.svg", 24);
		moveUpButton.addActionListener(e -> onMove(-1));

		JButton moveDownButton = new ButtonUtils()
				.createActionButtonWithIcon("Down", "arrow_down.svg", 24);
		moveDownButton.addActionListener(e -> onMove(1));

		buttonPanel.add(ruleBuilderButton);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(addButton);
		buttonPanel.add(editButton);
		buttonPanel.add(duplicateButton);
		buttonPanel.add(removeButton);		
		buttonPanel.add(Box.createVerticalStrut(5));
		buttonPanel.add(moveUpButton);
		buttonPanel.add(moveDownButton);
		middlePanel.add(buttonPanel, BorderLayout.EAST);

		// -- Bottom Panel with Templates and OK/Cancel --
		JPanel bottomPanel = new JPanel(new BorderLayout());

		JPanel templateButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// Show the template dropdown only for aggregated types (Zone and Flow)
		if (isAggregated) {
			templateButtonPanel.add(new JLabel("Load Template:"));

			String[] options = { "Select Template...", "Max Value: 10", "Max Value: 100", "Max Value: 1,000",
					"Max Value: 10,000", "Max Value: 100,000", "Max Value: 1,000,000" };
			JComboBox<String> templateCombo = new JComboBox<>(options);

			templateCombo.addActionListener(new ActionListener() {
				private boolean isAdjusting = false;

				@Override
				public void actionPerformed(ActionEvent e) {
					if (isAdjusting)
						return; // Prevent re-entrant events

					int idx = templateCombo.getSelectedIndex();
					if (idx == 0)
						return; // Ignore placeholder

					// Close the popup and move focus away before handling the selection
					templateCombo.setPopupVisible(false);
					ruleList.requestFocusInWindow();

					// The reset and the rule replacement are deferred to the next event so they
					// run after the combo box has finished handling the current selection and the
					// popup has closed.
					SwingUtilities.invokeLater(() -> {
						// Safely revert dropdown to placeholder without retriggering this listener
						isAdjusting = true;
						templateCombo.setSelectedIndex(0);
						isAdjusting = false;

						// The default is never used for a real choice because indices 1 to 6 are
						// all covered and index 0 has already returned. For example, index 3
						// selects a maximum of 1000.
						double maxVal = 100;
						switch (idx) {
							case 1 -> maxVal = 10;
							case 2 -> maxVal = 100;
							case 3 -> maxVal = 1000;
							case 4 -> maxVal = 10000;
							case 5 -> maxVal = 100000;
							case 6 -> maxVal = 1000000;
						}

						String msg = "This will replace all current rules with a template scaled to max value "
								+ (int) maxVal + ".\nContinue?";
						int confirm = JOptionPane.showConfirmDialog(StylerDialogTripLegCSV.this, msg,
								"Load Template", JOptionPane.YES_NO_OPTION);

						// Declining the prompt keeps the current rules; the combo box has already
						// been reset.
						if (confirm != JOptionPane.YES_OPTION)
							return;

						// Generate Rules
						List<StyleRule> newRules = null;
						String attr = "count";
						if (type == ElementType.FLOW_DIFF_ZONE) {
							newRules = StylerFlowDiffZone.getDiffRules(maxVal, "diff");
						} else if (type == ElementType.FLOW_DIFF_FLOW) {
							newRules = StylerFlowDiffFlow.getDiffRules(maxVal, "diff");
						} else if (type == ElementType.TRIP_ZONE || type == ElementType.LEG_ZONE
								|| type == ElementType.DRT_ZONE) {
							newRules = StylerTripZone.getDensityRules(maxVal, attr);
						} else if (type == ElementType.TRIP_FLOW || type == ElementType.LEG_FLOW
								|| type == ElementType.DRT_FLOW) {
							newRules = StylerTripFlow.getFlowRules(maxVal, attr);
						}

						// A type with no matching template leaves the rules unchanged.
						if (newRules != null) {
							ruleListModel.clear();
							newRules.forEach(ruleListModel::addElement);
						}
					});
				}
			});
			templateButtonPanel.add(templateCombo);
		}

		JPanel buttonPanelOkCancel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		ruleBuilderButton.addActionListener(e -> openRuleBuilder());
		okButton.addActionListener(e -> onConfirm());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		buttonPanelOkCancel.add(okButton);
		buttonPanelOkCancel.add(cancelButton);

		bottomPanel.add(templateButtonPanel, BorderLayout.WEST);
		bottomPanel.add(buttonPanelOkCancel, BorderLayout.EAST);

		add(middlePanel, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);

		// Add Ctrl+W / ⌘+W shortcuts to close the dialog
		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * Opens the rule builder dialog, allowing users to create multiple rules at once based on the available attributes.
	 * The builder is cached per styler and its attributes are refreshed from the current classification on each opening.
	 */
	private void openRuleBuilder() {
		// Classifying attributes can take a while, so a wait cursor is shown during it. It is
		// restored only when classification returns normally; an exception would leave the wait
		// cursor in place.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		StyleRuleGenerator.AttributeClassification classif = StyleRuleGenerator
				.classifyAttributes(knownAttributes, type, panel, analysisSource());
		this.setCursor(Cursor.getDefaultCursor());
		// The cache is keyed by styler identity, so each styler gets its own builder and keeps its
		// settings across openings, while a new classification is pushed in every time because
		// layer data may have changed since the last opening.
		UnifiedRuleDialog dlg = ruleBuilderCache.get(styler);
		if (dlg == null) {
			dlg = new UnifiedRuleDialog(classif, type, panel, analysisSource());
			ruleBuilderCache.put(styler, dlg);
		} else {
			dlg.updateAttributes(classif);
		}
		// Like the other actions, the builder's output only replaces the list model; the styler
		// itself changes only on OK.
		int result = JOptionPane.showConfirmDialog(this, dlg,
				"Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			List<StyleRule> newRules = dlg.generateRules();
			// A null or empty result leaves the current rules untouched rather than clearing the
			// list.
			if (newRules != null && !newRules.isEmpty()) {
				ruleListModel.clear();
				newRules.forEach(ruleListModel::addElement);
			}
		}
	}

	private void onMove(int direction) {
		int[] indicies = ruleList.getSelectedIndices();
		if (indicies.length == 0) {
			JOptionPane.showMessageDialog(this, "Please select a rule to move.", "No Selection",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Moving is allowed only with a single selection, because shifting several separate rows
		// at once would be ambiguous.
		if (indicies.length > 1) {
			JOptionPane.showMessageDialog(this, "Please select only one rule to move at a time.",
					"Multiple Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1)
			return;
		int newIndex = selectedIndex + direction;
		if (newIndex < 0 || newIndex >= ruleListModel.getSize())
			return;
		// The rule is removed and re-inserted at the neighbouring index, which swaps it with the
		// rule above (direction -1) or below (direction +1). A move past either end is ignored.
		StyleRule rule = ruleListModel.remove(selectedIndex);
		ruleListModel.add(newIndex, rule);
		ruleList.setSelectedIndex(newIndex);
	}

	private void onDuplicate() {
		int idx = ruleList.getSelectedIndex();
		if (idx == -1)
			return;

		StyleRule original = ruleListModel.get(idx);
		StyleRule copy = new StyleRule(original);
		// The copy is placed directly below the original and selected, so it keeps nearly the same
		// position in the evaluation order.
		ruleListModel.add(idx + 1, copy);
		ruleList.setSelectedIndex(idx + 1);
	}

	/**
	 * Helper method to create a new rule dialog configured for the current element type
	 * (zone or non-zone).
	 * @param ruleToEdit the rule to edit, or null for a new rule
	 * @return a configured StylerDialogRule for the given rule and context
	 */
	public StylerDialogRule newRuleDialog(StyleRule ruleToEdit) {
		// Zone types, including flow-difference zones, open the rule dialog in zone mode; all
		// other types use the non-zone mode.
		boolean isZone = type == ElementType.TRIP_ZONE || type == ElementType.LEG_ZONE
				|| type == ElementType.DRT_ZONE || type == ElementType.FLOW_DIFF_ZONE;
		return new StylerDialogRule(this, ruleToEdit, knownAttributes,
				false, !isZone, isZone, panel, type, analysisSource());
	}

	/**
	 * Callers get a read-only view, so they cannot add attributes to the set this dialog uses.
	 */
	public Set<String> getKnownAttributes() {
		return Collections.unmodifiableSet(knownAttributes);
	}

	// --- Action Methods ---

	private void onAdd() {
		StylerDialogRule dialog = newRuleDialog(null);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			// New rules go to the top of the list, so they take precedence in the top-to-bottom
			// order in which rules are applied.
			ruleListModel.add(0, dialog.getRule());
		}
	}

	private void onEdit() {
		int idx = ruleList.getSelectedIndex();
		if (idx == -1)
			return;
		// The rule dialog receives the existing rule, and the list entry is replaced only when the
		// dialog is confirmed.
		StyleRule rule = ruleListModel.get(idx);
		StylerDialogRule dialog = newRuleDialog(rule);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			ruleListModel.set(idx, dialog.getRule());
		}
	}

	private void onRemove() {
		int[] selectedIndices = ruleList.getSelectedIndices();
		if (selectedIndices.length > 0) {
			// Removing from the highest selected index down keeps the lower indices valid; going
			// upward would shift later rows left and remove the wrong rules.
			for (int i = selectedIndices.length - 1; i >= 0; i--) {
				ruleListModel.remove(selectedIndices[i]);
			}
		}
	}

	/**
	 * Rules are written back only here; every edit made earlier changes only the list model, so
	 * Cancel or closing the window leaves the styler untouched.
	 */
	private void onConfirm() {
		List<StyleRule> newRules = new ArrayList<>();
		for (int i = 0; i < ruleListModel.getSize(); i++) {
			newRules.add(ruleListModel.getElementAt(i));
		}
		// The type must match the styler's concrete class, otherwise the cast throws
		// ClassCastException. Any type not listed leaves the styler unchanged but still closes the
		// dialog.
		if (type == ElementType.TRIP_ZONE)
			((StylerTripZone) styler).setRules(newRules);
		else if (type == ElementType.TRIP_FLOW)
			((StylerTripFlow) styler).setRules(newRules);
		else if (type == ElementType.TRIP)
			((StylerTrip) styler).setRules(newRules);
		else if (type == ElementType.LEG_ZONE)
			((StylerLegZone) styler).setRules(newRules);
		else if (type == ElementType.LEG_FLOW)
			((StylerLegFlow) styler).setRules(newRules);
		else if (type == ElementType.LEG)
			((StylerLeg) styler).setRules(newRules);
		// DRT types — write back to the DRT-specific styler classes
		else if (type == ElementType.DRT_ZONE)
			((StylerDrtZone) styler).setRules(newRules);
		else if (type == ElementType.DRT_FLOW)
			((StylerDrtFlow) styler).setRules(newRules);
		else if (type == ElementType.DRT_LEG)
			((StylerDrtLeg) styler).setRules(newRules);
		// FLOW_DIFF types — write back to the comparison-specific styler classes
		else if (type == ElementType.FLOW_DIFF_ZONE)
			((StylerFlowDiffZone) styler).setRules(newRules);
		else if (type == ElementType.FLOW_DIFF_FLOW)
			((StylerFlowDiffFlow) styler).setRules(newRules);
		dispose();
	}
}
