/*
 * Modal dialog for editing the ordered list of style rules of a StylerStop, for public-transit or
 * DRT stops. Edits go into a list model and reach the styler only through onConfirm; Cancel
 * disposes without calling setRules. The constructor collects the attribute names offered to rule
 * editors: fixed names, mode and stop-count attributes outside DRT, every attribute key of the
 * schedule's stop facilities, and dynamic stop attributes from the events of the run behind the
 * schedule's network. Buttons and a template combo add, edit, duplicate, remove or reorder rules,
 * or replace the whole list. Rule-builder dialogs are cached per styler in weak maps, one for each
 * context, so reopening the builder keeps its state.
 */
package de.quavario.studio.style;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.transit.TransitManager;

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

/**
 * A dialog for editing style rules for Public Transit Stops (or DRT stops).
 */
public class StylerDialogStop extends JDialog {

	private static final long serialVersionUID = 1L;

	private final StylerStop styler;
	/**
	 * A TreeSet, so the offered attribute names are sorted and each appears once however many
	 * stops carry it.
	 */
	private final Set<String> knownAttributes;
    private final StyleRuleGenerator.AnalysisSource analysisSource;
    private final QuavaRioPanel panel;
	/**
	 * Selects the title, leaves out the mode and stop-count attributes and the mode template, and
	 * picks which rule-builder cache is used.
	 */
	private final boolean isDrtContext;
	
	private DefaultListModel<StyleRule> ruleListModel;
	private JList<StyleRule> ruleList;
	
	/**
	 * Weak keys: a cached builder is dropped once its StylerStop is no longer strongly referenced
	 * elsewhere. DRT and standard use separate maps, so the same styler can hold one builder per
	 * context.
	 */
	private static final WeakHashMap<StylerStop, UnifiedRuleDialog> ruleBuilderCacheStandard = new WeakHashMap<>();
	private static final WeakHashMap<StylerStop, UnifiedRuleDialog> ruleBuilderCacheDrt = new WeakHashMap<>();

	public StylerDialogStop(JFrame parent, StylerStop styler, PtSchedule schedule, QuavaRioPanel panel, boolean isDrtContext) {
		super(parent, isDrtContext ? "DRT Stop Styler" : "Stop Styler", true);
		this.styler = styler;
        this.panel = panel;
        this.analysisSource = StyleRuleGenerator.AnalysisSource.forTransitSchedule(schedule);
		this.isDrtContext = isDrtContext;
		this.knownAttributes = new TreeSet<>();
		
		// 1. Discover all available attributes (static ones + dynamic from loaded schedule)
		knownAttributes.add("id");
		knownAttributes.add("name");
		knownAttributes.add("linkId");
		if (!isDrtContext) {
			knownAttributes.add("modes");
			knownAttributes.addAll(TransitManager.STOP_COUNT_ATTRIBUTES);
		}
		// Without a schedule, or without facilities, only the fixed names and the non-DRT extras
		// are offered.
		if (schedule != null && schedule.getFacilities() != null) {
			for (PtStopFacility stop : schedule.getFacilities().values()) {
				knownAttributes.addAll(stop.getAttributes().getAsMap().keySet());
			}
		}
		// Also add the dynamic stop attributes known from the run's events,
		// so these attributes are offered in the attribute pickers.
		TransitManager stopSchedule = panel.transitLayerHolding(schedule);
		// panel is used unconditionally here, so it must not be null. When no transit layer holds
		// the schedule, or no run exists for its network, no event attributes are added.
		EventsProcessing stopRun = stopSchedule == null ? null : panel.runFor(panel.networkFor(stopSchedule));
		if (stopRun != null) {
			knownAttributes.addAll(stopRun.getKnownDynamicStopAttributesFromEvents());
		}

		// UI Setup
		setSize(600, 450);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		// --- Center Panel (List + Buttons) ---
		JPanel rulesPanel = new JPanel(new BorderLayout());
		rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));

		// The model starts with the styler's current rules in order; the styler's own list is only
		// replaced in onConfirm.
		ruleListModel = new DefaultListModel<>();
		// Copy rules to avoid direct modification until confirmed
		styler.getRules().forEach(ruleListModel::addElement);
		
		ruleList = new JList<>(ruleListModel);
		ruleList.setCellRenderer(new StyleRule.Renderer());
		// Several rules can be selected for removal; edit and duplicate use getSelectedIndex,
		// which is the lowest selected index.
		ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// Add double-click listener to edit rules
		ruleList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// locationToIndex returns -1 on an empty list and otherwise the nearest cell,
					// so a double click below the last row is caught by the row bounds check.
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

		// --- Bottom Panel (OK / Cancel / Templates) ---
		JPanel mainButtonPanel = new JPanel(new BorderLayout());
		JPanel loadTemplatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		loadTemplatePanel.add(new JLabel("Load Template:"));
		
		List<String> templateOptionsList = new ArrayList<>();
		templateOptionsList.add("Select Template...");
		// The "---" separators are ordinary selectable items; the listener below ignores them and
		// the prompt entry.
		templateOptionsList.add("---"); // Visual separator
		templateOptionsList.add("By Attribute (Rule Builder)...");
		templateOptionsList.add("---"); // Visual separator
		templateOptionsList.add("All Unique (Default)");
		// The mode template is offered only outside the DRT context, matching the switch below.
		if (!isDrtContext) {
			templateOptionsList.add("By Transport Mode");
		}

		JComboBox<String> loadTemplateCombo = new JComboBox<>(templateOptionsList.toArray(new String[0]));
		loadTemplatePanel.add(loadTemplateCombo);
		mainButtonPanel.add(loadTemplatePanel, BorderLayout.WEST);

		JPanel okCancelPanel = new JPanel();
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okCancelPanel.add(okButton);
		okCancelPanel.add(cancelButton);
		mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

		// --- Final Assembly ---
		add(rulesPanel, BorderLayout.CENTER);
		add(mainButtonPanel, BorderLayout.SOUTH);

		// Action Listeners
		ruleBuilderButton.addActionListener(e -> openRuleBuilder());
		
		addButton.addActionListener(e -> onAdd());
		editButton.addActionListener(e -> onEdit());
		duplicateButton.addActionListener(e -> onDuplicate());
		removeButton.addActionListener(e -> onRemove());
		moveUpButton.addActionListener(e -> onMove(-1));
		moveDownButton.addActionListener(e -> onMove(1));
		
		loadTemplateCombo.addActionListener(new ActionListener() {
			// Resetting the combo to index 0 fires this listener again; the flag makes that nested
			// call return at once.
			private boolean isAdjusting = false;
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isAdjusting) return;

				String selected = (String) loadTemplateCombo.getSelectedItem();
				if (selected == null || selected.equals("Select Template...") || selected.equals("---")) {
					return;
				}
				
				loadTemplateCombo.setPopupVisible(false);
				ruleList.requestFocusInWindow();

				// Deferred until the current combo event is done, so the combo is reset and any
				// confirmation or builder dialog opens after the popup has closed.
				SwingUtilities.invokeLater(() -> {
					isAdjusting = true;
					// Resets the combo to "Select Template...", so it always shows the prompt
					// after a template was chosen.
					loadTemplateCombo.setSelectedIndex(0);
					isAdjusting = false;

					if (selected.equals("By Attribute (Rule Builder)...")) {
						openRuleBuilder();
					} else {
						List<StyleRule> rulesToLoad = null;
						String description = "";

						// There is no default case: an unmatched entry leaves rulesToLoad null and
						// nothing happens.
						switch (selected) {
							case "All Unique (Default)":
								description = "This will replace all rules with a single default rule that colors all stops magenta.";
								rulesToLoad = StylerStop.getDefaultUniqueRule();
								break;
							case "By Transport Mode":
								description = "This will replace all rules with a set that styles stops based on their transport mode.";
								rulesToLoad = StylerStop.getModeTemplateRules();
								break;
						}

						// After confirmation the template replaces the whole list rather than
						// being appended; choosing No leaves the list unchanged.
						if (rulesToLoad != null) {
							int choice = JOptionPane.showConfirmDialog(StylerDialogStop.this,
								description,
								"Confirm Load Template",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
							if (choice == JOptionPane.YES_OPTION) {
								ruleListModel.clear();
								rulesToLoad.forEach(ruleListModel::addElement);
							}
						}
					}
				});
			}
		});
		
		okButton.addActionListener(e -> onConfirm());
		// Cancel only disposes, so the styler keeps its previous rules.
		cancelButton.addActionListener(e -> dispose());

		UIUtils.addCloseOnWShortcut(this);
	}

	private void openRuleBuilder() {
		// Looks up the builder cached for this styler in the cache for the current context; null
		// on first use.
		UnifiedRuleDialog ruleDialog = isDrtContext ? ruleBuilderCacheDrt.get(styler) : ruleBuilderCacheStandard.get(styler);

		// Classifying the attributes may take a while, so show a wait cursor meanwhile
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The classification is recomputed on every open, even for a cached builder, because that
		// builder may have been created by an earlier dialog with other attributes;
		// updateAttributes passes it the fresh result.
		StyleRuleGenerator.AttributeClassification classif = StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.TRANSIT_STOP, panel, analysisSource);
		setCursor(Cursor.getDefaultCursor());
		
		if (ruleDialog == null) {
			ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.TRANSIT_STOP, panel, analysisSource);
			if (isDrtContext) {
				ruleBuilderCacheDrt.put(styler, ruleDialog);
			} else {
				ruleBuilderCacheStandard.put(styler, ruleDialog);
			}
		} else {
			ruleDialog.updateAttributes(classif);
		}
		// The builder panel is shown as the message of a blocking OK/Cancel dialog.
		int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			List<StyleRule> rulesToLoad = ruleDialog.generateRules();
			// A null or empty result leaves the current list untouched; otherwise it replaces
			// every rule.
			if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
				ruleListModel.clear();
				rulesToLoad.forEach(ruleListModel::addElement);
			}
		}
	}

	private void onDuplicate() {
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
		// The copy is inserted directly below the original and selected, e.g. duplicating index 2
		// puts the copy at index 3.
		StyleRule newRule = new StyleRule(selectedRule);
		ruleListModel.add(selectedIndex + 1, newRule);
		ruleList.setSelectedIndex(selectedIndex + 1);
	}

	private void onAdd() {
		StylerDialogRule dialog = new StylerDialogRule(this, null, knownAttributes, true, true, false, panel, StyleRule.ElementType.TRANSIT_STOP, analysisSource);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			// A new rule goes to index 0, which is the first rule applied.
			ruleListModel.add(0, dialog.getRule());
		}
	}

	private void onEdit() {
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
		StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, true, true, false, panel, StyleRule.ElementType.TRANSIT_STOP, analysisSource);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			// The edited rule takes the same position, so the order of application is kept.
			ruleListModel.set(selectedIndex, dialog.getRule());
		}
	}

	private void onRemove() {
		int[] selectedIndices = ruleList.getSelectedIndices();
		if (selectedIndices.length > 0) {
			// Iterate backwards to avoid index shifting issues
			for (int i = selectedIndices.length - 1; i >= 0; i--) {
				ruleListModel.remove(selectedIndices[i]);
			}
		}
	}

	private void onMove(int direction) {
		int[] selectedIndices = ruleList.getSelectedIndices();
		if (selectedIndices.length == 0) {
			JOptionPane.showMessageDialog(this, "Please select a rule to move.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (selectedIndices.length > 1) {
			JOptionPane.showMessageDialog(this, "Please select only one rule to move at a time.", "Multiple Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		int selectedIndex = ruleList.getSelectedIndex(); // Use getSelectedIndex for single selection operations
		if (selectedIndex == -1) return; // No single selection, though getSelectedIndices implies some selection

		// Moves outside the list are ignored, e.g. moving index 0 up gives -1 and nothing changes.
		int newIndex = selectedIndex + direction;
		if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
			// Remove, then insert at the new index: moving index 2 down in a list of 5 leaves 4
			// items, and inserting at 3 places the rule after its former successor.
			StyleRule rule = ruleListModel.remove(selectedIndex);
			ruleListModel.add(newIndex, rule);
			ruleList.setSelectedIndex(newIndex); // Keep the selected item selected
		}
	}

	private void onConfirm() {
		List<StyleRule> newRules = new ArrayList<>();
		// Copies the model into a new list in display order, which is the order in which the rules
		// are applied.
		for (int i = 0; i < ruleListModel.getSize(); i++) {
			newRules.add(ruleListModel.getElementAt(i));
		}
		styler.setRules(newRules);
		dispose();
	}

}
