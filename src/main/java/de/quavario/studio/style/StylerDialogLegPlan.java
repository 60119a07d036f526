/*
 * Modal Swing dialog for editing the ordered list of leg style rules held by a StylerLegPlan. The
 * constructor gathers attribute names from the population, fills a list model from the styler's
 * rules and wires buttons, a template combo box and a double-click handler to the edit, add,
 * duplicate, remove and move methods. Those methods change only the list model; onConfirm writes
 * the model's order and contents back to the styler, clears the painter's plan leg cache and
 * repaints. Cancel disposes without writing. The attribute rule builder is created once per styler
 * and kept in a static weak map, so it is reused on later openings.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.population.PopulationManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class StylerDialogLegPlan extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Target of the edit; its rule list is replaced only in onConfirm, never by the other
	 * handlers.
	 */
	private final StylerLegPlan styler;

	/**
	 * Attribute names offered to the rule dialogs and the rule builder; the case-insensitive
	 * ordering keeps one entry when names differ only in case, e.g. "Mode" and "mode".
	 */
	private final Set<String> knownAttributes;

	private final StyleRuleGenerator.AnalysisSource analysisSource;

	private final QuavaRioPanel panel;


	/**
	 * Working copy of the rule order shown in the list; the top entry is index 0.
	 */
	private DefaultListModel<StyleRule> ruleListModel;
	private JList<StyleRule> ruleList;

	/**
	 * One rule builder per styler, shared by every instance of this dialog; weak keys let an entry
	 * go once its styler is no longer reachable elsewhere.
	 */
	private static final WeakHashMap<StylerLegPlan, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

	public StylerDialogLegPlan(JFrame parent, StylerLegPlan styler, PopulationManager popManager,
							   QuavaRioPanel panel) {
		super(parent, "Leg Styler", true);
		this.styler = styler;
		this.panel = panel;

		this.analysisSource = StyleRuleGenerator.AnalysisSource.forPopulation(popManager);

		this.knownAttributes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		// These four names are present even with no population loaded.
		knownAttributes.add("mode");
		knownAttributes.add("personId");
		knownAttributes.add("departureTime");
		knownAttributes.add("travelTime");
		// Every person, every plan and every leg is scanned on each construction, so the cost
		// grows with population size; person attributes are added as well as leg attributes.
		if (popManager != null && popManager.getPopulation() != null) {
			for (Person person : popManager.getPopulation().getPersons().values()) {
				knownAttributes.addAll(person.getAttributes().getAsMap().keySet());
				for (Plan plan : person.getPlans()) {
					for (PlanElement pe : plan.getPlanElements()) {
						if (pe instanceof PlanLeg leg && leg.hasAttributes()) {
							knownAttributes.addAll(leg.getAttributes().getAsMap().keySet());
						}
					}
				}
			}
		}

		setSize(600, 450);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		JPanel rulesPanel = new JPanel(new BorderLayout());
		rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));

		ruleListModel = new DefaultListModel<>();
		styler.getRules().forEach(ruleListModel::addElement);
		ruleList = new JList<>(ruleListModel);
		ruleList.setCellRenderer(new StyleRule.Renderer());
		// Multiple selection serves onRemove; onEdit and onDuplicate act on the lowest selected
		// index, and onMove refuses more than one.
		ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ruleList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click selects the rule under the pointer before editing, since onEdit
				// works on the current selection; clicks below the last row do nothing.
				if (e.getClickCount() == 2) {
					int index = ruleList.locationToIndex(e.getPoint());
					if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
						ruleList.setSelectedIndex(index);
						onEdit();
					}
				}
			}
		});
		rulesPanel.add(new JScrollPane(ruleList), BorderLayout.CENTER);

		JPanel ruleButtonsPanel = new JPanel();
		ruleButtonsPanel.setLayout(new BoxLayout(ruleButtonsPanel, BoxLayout.Y_AXIS));
		// Use ButtonUtils for icons
		JButton ruleBuilderButton = new ButtonUtils().createActionButtonWithIcon("Rule Builder", "add_multiple.svg", 24);
		JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Rule", "add.svg", 24);
		JButton editButton = new ButtonUtils().createActionButtonWithIcon("Edit Rule", "edit_attributes.svg", 24);
		JButton duplicateButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Rule", "copy.svg", 24);
		JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Rule", "delete.svg", 24);
		JButton moveUpButton = new ButtonUtils().createActionButtonWithIcon("Up", "arrow_up.svg", 24);
		JButton moveDownButton = new ButtonUtils().createActionButtonWithIcon("Down", "arrow_down.svg", 24);

		ruleButtonsPanel.add(ruleBuilderButton);
		ruleButtonsPanel.add(Box.createVerticalStrut(10));
		ruleButtonsPanel.add(addButton);
		ruleButtonsPanel.add(editButton);
		ruleButtonsPanel.add(duplicateButton);
		ruleButtonsPanel.add(removeButton);
		ruleButtonsPanel.add(Box.createVerticalStrut(5));
		ruleButtonsPanel.add(moveUpButton);
		ruleButtonsPanel.add(moveDownButton);
		rulesPanel.add(ruleButtonsPanel, BorderLayout.EAST);

		JPanel mainButtonPanel = new JPanel(new BorderLayout());
		JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		loadDefaultsPanel.add(new JLabel("Load Template:"));
		String[] defaultOptions = {
				"Select Template...",
				"---",
				"By Attribute (Rule Builder)...",
				"---",
				"Default (All Same)",
				"By Mode (Color & Size)"
		};
		// The listener below tests positions, not text: 0, 1 and 3 are placeholders, 2 opens the
		// builder, and 4 and 5 load templates, so reordering this array means changing those index
		// checks.
		JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
		loadDefaultsPanel.add(loadDefaultsCombo);
		mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);

		// The flag suppresses the event fired when the selection is reset programmatically
		loadDefaultsCombo.addActionListener(new ActionListener() {
			private boolean isAdjusting = false;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (isAdjusting) return;

				// Read before the deferred reset to 0, and captured by the lambda, so the later
				// code still sees the user's choice.
				int selectedIndex = loadDefaultsCombo.getSelectedIndex();

				// Ignore the placeholder ("Select..." and "---")
				if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3) {
					return;
				}

				// Close the popup immediately to prevent visual glitches
				loadDefaultsCombo.setPopupVisible(false);
				// Force the focus away.
				ruleList.requestFocusInWindow();

				// Use invokeLater to perform the reset action safely after the current event is complete
				SwingUtilities.invokeLater(() -> {

					// Returning the combo to the placeholder makes it act like a menu, so the same
					// template can be picked again later.
					isAdjusting = true;
					loadDefaultsCombo.setSelectedIndex(0);
					isAdjusting = false;

					// Handle "By Attribute (Rule Builder)..."
					if (selectedIndex == 2) {
						openRuleBuilder();
						return;
					}

					String description = "";
					List<StyleRule> rulesToLoad = null;

					// Index 4 yields a one-element list with the default rule, index 5 the mode
					// rules; any other index leaves rulesToLoad null and nothing is loaded.
					switch (selectedIndex) {
						case 4:
							description = "Resets all legs to the default single style.";
							rulesToLoad = new ArrayList<>();
							rulesToLoad.add(StylerLegPlan.createDefaultRule());
							break;
						case 5:
							description = "Styles legs based on transport mode (Car, PT, Walk, Bike, etc.).";
							rulesToLoad = StylerLegPlan.getModeRules();
							break;
					}

					if (rulesToLoad != null) {
						int choice = JOptionPane.showConfirmDialog(StylerDialogLegPlan.this,
								description,
								"Confirm Load Template",
								JOptionPane.YES_NO_OPTION);

						if (choice == JOptionPane.YES_OPTION) {
							// A template replaces the whole list rather than appending; answering
							// No leaves the list untouched.
							ruleListModel.clear();
							rulesToLoad.forEach(ruleListModel::addElement);
						}
					}
				});
			}
		});

		JPanel okCancelPanel = new JPanel();
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okCancelPanel.add(okButton);
		okCancelPanel.add(cancelButton);
		mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

		add(rulesPanel, BorderLayout.CENTER);
		add(mainButtonPanel, BorderLayout.SOUTH);

		ruleBuilderButton.addActionListener(e -> openRuleBuilder());
		addButton.addActionListener(e -> onAdd());
		editButton.addActionListener(e -> onEdit());
		duplicateButton.addActionListener(e -> onDuplicate());
		removeButton.addActionListener(e -> onRemove());
		moveUpButton.addActionListener(e -> onMove(-1));
		moveDownButton.addActionListener(e -> onMove(1));
		okButton.addActionListener(e -> onConfirm());
		// Cancel discards all list changes, since the styler is written only by onConfirm.
		cancelButton.addActionListener(e -> dispose());

		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * Inserts a copy made by StyleRule's copy constructor directly below the selected rule and
	 * selects it; e.g. with row 2 selected, the copy lands at 3 and the original stays at 2.
	 */
	private void onDuplicate() {
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

		StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
		StyleRule newRule = new StyleRule(selectedRule);

		// Add the new rule right below the original one
		ruleListModel.add(selectedIndex + 1, newRule);
		ruleList.setSelectedIndex(selectedIndex + 1);
	}

	/**
	 * A confirmed new rule is inserted at the top, index 0, not appended at the end.
	 */
	private void onAdd() {
		StylerDialogRule dialog = new StylerDialogRule(this, null, knownAttributes, false, true, false,
                panel, StyleRule.ElementType.PLAN_LEG, analysisSource);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			ruleListModel.add(0, dialog.getRule());
		}
	}

	/**
	 * The first call for a styler classifies the known attributes under a wait cursor; later calls
	 * reuse that builder and its classification without rescanning, even from a new dialog
	 * instance.
	 */
	private void openRuleBuilder() {
		UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(styler);
		if (ruleDialog == null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			StyleRuleGenerator.AttributeClassification classif =
					StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.PLAN_LEG, panel, analysisSource);
			setCursor(Cursor.getDefaultCursor());
			ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.PLAN_LEG, panel, analysisSource);
			ruleBuilderCache.put(styler, ruleDialog);
		}

		// The builder panel is shown as the message of a standard OK/Cancel dialog.
		int result = JOptionPane.showConfirmDialog(
				this,
				ruleDialog,
				"Create Rules By Attribute",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

		if (result == JOptionPane.OK_OPTION) {
			List<StyleRule> rulesToLoad = ruleDialog.generateRules();
			// A null or empty result leaves the current rules in place; otherwise the generated
			// rules replace the whole list.
			if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
				ruleListModel.clear();
				rulesToLoad.forEach(ruleListModel::addElement);
			}
		}
	}

	/**
	 * Replaces the selected entry in place with the rule returned by the edit dialog, keeping its
	 * position; cancelling leaves the entry as it was.
	 */
	private void onEdit() {
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
		StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, false, true, false,
                panel, StyleRule.ElementType.PLAN_LEG, analysisSource);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			ruleListModel.set(selectedIndex, dialog.getRule());
		}
	}

	/**
	 * Without a selection nothing happens and no warning is shown, unlike the other actions.
	 */
	private void onRemove() {
		int[] selectedIndices = ruleList.getSelectedIndices();
		if (selectedIndices.length > 0) {
			// Iterate backwards to avoid shifting indices issues
			for (int i = selectedIndices.length - 1; i >= 0; i--) {
				ruleListModel.remove(selectedIndices[i]);
			}
		}
	}

	/**
	 * direction is -1 for up and +1 for down.
	 */
	private void onMove(int direction) {
		int[] selectedIndices = ruleList.getSelectedIndices();

		// 1. Check if anything is selected at all
		if (selectedIndices.length == 0) {
			JOptionPane.showMessageDialog(this, "Please select a rule to move.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// 2. Check if MORE than one is selected
		if (selectedIndices.length > 1) {
			JOptionPane.showMessageDialog(this, "Please select only one rule to move at a time.", "Multiple Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// 3. Proceed with the move for the single selected item
		int selectedIndex = ruleList.getSelectedIndex(); // .getSelectedIndex() is now the same as index[0]

		if (selectedIndex == -1) {
			return;
		}

		int newIndex = selectedIndex + direction;

		// Moves past either end are ignored; e.g. the top row with direction -1 gives newIndex -1
		// and nothing changes.
		if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
			// Remove-then-insert works for both directions: moving row 2 down removes it, shifting
			// the old row 3 to index 2, then inserts at 3, so the two rows swap.
			StyleRule rule = ruleListModel.remove(selectedIndex);
			ruleListModel.add(newIndex, rule);
			ruleList.setSelectedIndex(newIndex);
		}
	}

	/**
	 * Copies the model in display order into a new list for the styler.
	 */
	private void onConfirm() {
		List<StyleRule> newRules = new ArrayList<>();
		for (int i = 0; i < ruleListModel.getSize(); i++) {
			newRules.add(ruleListModel.getElementAt(i));
		}
		styler.setRules(newRules);
		// Clearing the plan leg cache makes the painter restyle legs with the new rules; a null
		// panel or painter just skips this.
		if (panel != null && panel.getPainter() != null) {
			panel.getPainter().invalidatePlanLegCache();
		}
		if (panel != null) {
			panel.repaint();
		}
		dispose();
	}

}
