/*
 * Modal Swing dialog for editing the ordered list of StyleRule objects of a
 * StylerNetworkComparison and its aggregate-both-directions flag. The constructor gathers every
 * attribute key found on the network's links and copies the styler's rules into a list model. It
 * then wires the buttons, a template combo box and a double click to handlers that change only
 * that model. onConfirm, run by OK, is the only place that calls the styler's setters; Cancel just
 * disposes. A static weak map caches the rule builder dialog per panel, so attribute
 * classification runs once per panel.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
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
import javax.swing.JCheckBox;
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

public class StylerDialogNetworkComparison extends JDialog {

    private static final long serialVersionUID = 1L;
    private final QuavaRioPanel panel;
    private final StylerNetworkComparison styler;
    /**
     * Sorted union of the attribute keys over all links. The TreeSet merges keys shared by many
     * links and yields them in natural order. It stays empty when the network or its link map is
     * null.
     */
    private final Set<String> knownAttributes;

    /**
     * Working copy of the rule order, applied top to bottom. Add, edit, duplicate, remove, move
     * and template loading all change only this model until onConfirm copies it out.
     */
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;
    private JCheckBox aggregateCheckBox;
    private final Network network;
    /**
     * Static, so every instance of this dialog shares it. The key is the panel, so a later dialog
     * for the same panel reuses the builder with the classification and state from its first
     * opening, even if that dialog was built from a different network's attributes.
     */
    private static final WeakHashMap<QuavaRioPanel, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    /**
     * Constructs the dialog for configuring the StylerNetworkComparison.
     *
     * @param parent The parent JFrame.
     * @param styler The styler instance to be configured.
     * @param network The network whose link attributes are offered in the rules.
     * @param panel The owning studio panel.
     */
    public StylerDialogNetworkComparison(JFrame parent, StylerNetworkComparison styler, Network network, QuavaRioPanel panel) {
        // Set the dialog to be modal to prevent interaction with the main window.
        super(parent, "Network Comparison Styler", true);
        this.styler = styler;
        this.panel = panel;
        this.network = network;
        this.knownAttributes = new TreeSet<>();
        // Without links no keys are collected; the rule dialogs still open, just with an empty
        // attribute set.
        if (network != null && network.getLinks() != null) {
			for(Link link:network.getLinks().values()) {
				// Only the keys of each link's attribute map are used; the values are ignored
				// here.
				this.knownAttributes.addAll(link.getAttributes().getAsMap().keySet());
			}
        }

        // 1. Window Properties
        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // 2. Central panel for the list of rules
        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Comparison Rules (applied from top to bottom)"));

        ruleListModel = new DefaultListModel<>();
        // Populate the list model with the rules from the styler
        styler.getRules().forEach(ruleListModel::addElement);

        ruleList = new JList<>(ruleListModel);
        ruleList.setCellRenderer(new StyleRule.Renderer());
        // Multiple selection lets onRemove delete several rules at once; onMove and the
        // single-rule actions handle it themselves.
        ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        ruleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int index = ruleList.locationToIndex(e.getPoint());
						// locationToIndex returns the nearest cell even for a click in empty space
						// below the last rule, so the bounds check makes only a double click on an
						// actual cell open the editor.
						if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
						// Selecting first is required because onEdit reads the selection rather
						// than the clicked index.
						ruleList.setSelectedIndex(index);
						onEdit();
						}
				}
			}
		});
        rulesPanel.add(new JScrollPane(ruleList), BorderLayout.CENTER);

        // Panel for the rule management buttons (Add, Edit, etc.)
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

        // 3. Bottom panel for the main OK/Cancel buttons and global settings
        JPanel mainButtonPanel = new JPanel(new BorderLayout());
        
        JPanel leftControlsPanel = new JPanel();
        leftControlsPanel.setLayout(new BoxLayout(leftControlsPanel, BoxLayout.Y_AXIS));
        
        JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		aggregateCheckBox = new JCheckBox("Aggregated both directions");
		aggregateCheckBox.setSelected(styler.isAggregateBothDirections());
		checkboxPanel.add(aggregateCheckBox);
		leftControlsPanel.add(checkboxPanel);

        JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		loadDefaultsPanel.add(new JLabel("Load Template:"));
		// The listener below hard-wires these positions: 0 is the placeholder, 1 and 3 are
		// separators, 2 opens the rule builder and 4 to 30 map to templates in the switch.
		// Inserting or reordering entries means updating those indices too.
		String[] defaultOptions = {
		 "Select Template...",           // Index 0
		 "---",                          // Index 1
		 "By Attribute (Rule Builder)...",// Index 2
		 "---",                          // Index 3
		 "Diff: Geometry and Attributes", // Index 4
		 "Diff: Total Volume (Max ~10)", // Index 5
		 "Diff: Total Volume (Max ~100)", // Index 6
		 "Diff: Total Volume (Max ~1,000)", // Index 7
		 "Diff: Total Volume (Max ~10,000)", // Index 8
		 "Diff: Total Volume (Max ~100,000)", // Index 9
		 "Diff: Hourly Volume (Max ~10)", // Index 10
		 "Diff: Hourly Volume (Max ~100)", // Index 11
		 "Diff: Hourly Volume (Max ~1,000)", // Index 12
		 "Diff: Hourly Volume (Max ~10,000)", // Index 13
		 "Diff: 15-minutes bin Volume (Max ~5)", // Index 14
		 "Diff: 15-minutes bin Volume (Max ~10)", // Index 15
		 "Diff: 15-minutes bin Volume (Max ~100)", // Index 16
		 "Diff: 15-minutes bin Volume (Max ~1000)", // Index 17
		 "Diff: Total Passengers (Max ~10)", // Index 18
		 "Diff: Total Passengers (Max ~100)", // Index 19
		 "Diff: Total Passengers (Max ~1,000)", // Index 20
		 "Diff: Total Passengers (Max ~10,000)", // Index 21
		 "Diff: Total Passengers (Max ~100,000)", // Index 22
		 "Diff: Hourly Passengers (Max ~10)", // Index 23
		 "Diff: Hourly Passengers (Max ~100)", // Index 24
		 "Diff: Hourly Passengers (Max ~1,000)", // Index 25
		 "Diff: Hourly Passengers (Max ~10,000)", // Index 26
		 "Diff: 15-minutes bin Passengers (Max ~5)", // Index 27
		 "Diff: 15-minutes bin Passengers (Max ~10)", // Index 28
		 "Diff: 15-minutes bin Passengers (Max ~100)", // Index 29
		 "Diff: 15-minutes bin Passengers (Max ~1000)" // Index 30
		};
		JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
		loadDefaultsPanel.add(loadDefaultsCombo);
		leftControlsPanel.add(loadDefaultsPanel);
		mainButtonPanel.add(leftControlsPanel, BorderLayout.WEST);


        JPanel okCancelPanel = new JPanel();
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);
        
        // Add main panels to the dialog
        add(rulesPanel, BorderLayout.CENTER);
        add(mainButtonPanel, BorderLayout.SOUTH);

        // 4. Action Listeners
        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        addButton.addActionListener(e -> onAdd());
        editButton.addActionListener(e -> onEdit());
        duplicateButton.addActionListener(e -> onDuplicate());
        removeButton.addActionListener(e -> onRemove());
        moveUpButton.addActionListener(e -> onMove(-1));
		moveDownButton.addActionListener(e -> onMove(1));

        loadDefaultsCombo.addActionListener(new ActionListener() {
			// JComboBox fires actionPerformed for programmatic setSelectedIndex calls as well, so
			// this flag suppresses the event caused by resetting the combo to the placeholder.
			private boolean isAdjusting = false;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Ignore events that are fired during the reset process.
				if (isAdjusting) return;

				int selectedIndex = loadDefaultsCombo.getSelectedIndex();
				// The placeholder and separators do nothing and are left selected as they are.
				if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3) {
					return;
				}

				// Hide the popup and defer the reset to a later event
				loadDefaultsCombo.setPopupVisible(false);
				ruleList.requestFocusInWindow();

				// The reset and any dialog run after the current event finishes. selectedIndex was
				// captured beforehand, so resetting the combo to 0 does not change which template
				// is loaded.
				SwingUtilities.invokeLater(() -> {
					isAdjusting = true;
					loadDefaultsCombo.setSelectedIndex(0);
					isAdjusting = false;

					if (selectedIndex == 2) {
						openRuleBuilder();
						return;
					}

					String title = "Confirm Load Template";
					String descriptionDiffPlot = "This will replace all current rules with a new set.\n\n " +
							"\u2022 Red: Volume in B is higher than in A.\n \u2022 Green: Volume in B is lower than in A.\n " +
							"\u2022 Gray: No significant change.\n\nWidth is scaled by the magnitude of the difference.";
					String descriptionDiffPlotPassengers = "This will replace all current rules with a new set.\n\n " +
							"\u2022 Red: Passengers in B is higher than in A.\n \u2022 Green: Passengers in B is lower than in A.\n " +
							"\u2022 Gray: No significant change.\n\nWidth is scaled by the magnitude of the difference.";
					String descriptionGeometry = "This will replace all current rules with a new set: " +
							"Highlights links which only exist in one of the two networks, " +
							"and also highlights geometry and attribute changes\n";

					String description = "This will replace all current rules with a new set.\n";
					List<StyleRule> rulesToLoad = null;

					// Cases 5 to 17 use the volume description and 18 to 30 the passenger one. The
					// first argument matches the "Max ~" figure in the label. Example: index 7
					// resets the combo, then calls getDiffVolumeRules(1000.0,
					// "diff_volume_total").
					switch (selectedIndex) {
						case 4:
							rulesToLoad = StylerNetworkComparison.getGeometryAndAttributeComparison();
							description=descriptionGeometry;
							break;
						case 5:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10.0, "diff_volume_total");
							description=descriptionDiffPlot;
							break;
						case 6:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100.0, "diff_volume_total");
							description=descriptionDiffPlot;
							break;
						case 7:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(1000.0, "diff_volume_total");
							description=descriptionDiffPlot;
							break;
						case 8:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10000.0, "diff_volume_total");
							description=descriptionDiffPlot;
							break;
						case 9:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100000.0, "diff_volume_total");
							description=descriptionDiffPlot;
							break;
						case 10:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10.0, "diff_volume_hour");
							description=descriptionDiffPlot;
							break;
						case 11:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100.0, "diff_volume_hour");
							description=descriptionDiffPlot;
							break;
						case 12:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(1000.0, "diff_volume_hour");
							description=descriptionDiffPlot;
							break;
						case 13:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10000.0, "diff_volume_hour");
							description=descriptionDiffPlot;
							break;
						case 14:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(5.0, "diff_volume_15min");
							description=descriptionDiffPlot;
							break;
						case 15:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10.0, "diff_volume_15min");
							description=descriptionDiffPlot;
							break;
						case 16:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100.0, "diff_volume_15min");
							description=descriptionDiffPlot;
							break;
						case 17:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(1000.0, "diff_volume_15min");
							description=descriptionDiffPlot;
							break;
						case 18:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10.0, "diff_passengers_total");
							description=descriptionDiffPlotPassengers;
							break;
						case 19:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100.0, "diff_passengers_total");
							description=descriptionDiffPlotPassengers;
							break;
						case 20:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(1000.0, "diff_passengers_total");
							description=descriptionDiffPlotPassengers;
							break;
						case 21:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10000.0, "diff_passengers_total");
							description=descriptionDiffPlotPassengers;
							break;
						case 22:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100000.0, "diff_passengers_total");
							description=descriptionDiffPlotPassengers;
							break;
						case 23:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10.0, "diff_passengers_hour");
							description=descriptionDiffPlotPassengers;
							break;
						case 24:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100.0, "diff_passengers_hour");
							description=descriptionDiffPlotPassengers;
							break;
						case 25:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(1000.0, "diff_passengers_hour");
							description=descriptionDiffPlotPassengers;
							break;
						case 26:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10000.0, "diff_passengers_hour");
							description=descriptionDiffPlotPassengers;
							break;
						case 27:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(5.0, "diff_passengers_15min");
							description=descriptionDiffPlotPassengers;
							break;
						case 28:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(10.0, "diff_passengers_15min");
							description=descriptionDiffPlotPassengers;
							break;
						case 29:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(100.0, "diff_passengers_15min");
							description=descriptionDiffPlotPassengers;
							break;
						case 30:
							rulesToLoad = StylerNetworkComparison.getDiffVolumeRules(1000.0, "diff_passengers_15min");
							description=descriptionDiffPlotPassengers;
							break;
					}

					// An index without a case leaves rulesToLoad null and does nothing. Otherwise
					// the current rules are cleared and replaced only after YES; NO keeps them
					// all.
					if (rulesToLoad != null) {
						// The enclosing window, not the combo, is the parent, so the confirmation
						// is placed relative to the dialog.
						Component parentComp = SwingUtilities.getWindowAncestor(loadDefaultsCombo);
						int choice = JOptionPane.showConfirmDialog(parentComp, description, title, JOptionPane.YES_NO_OPTION);
						if (choice == JOptionPane.YES_OPTION) {
							ruleListModel.clear();
							rulesToLoad.forEach(ruleListModel::addElement);
						}
					}
				});
			}
		});

        okButton.addActionListener(e -> onConfirm());
        cancelButton.addActionListener(e -> dispose());
        
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Opens the rule builder dialog (cached per panel) to generate rules from attributes.
     */
    private void openRuleBuilder() {
        // A cache hit skips classification entirely and shows the previously built dialog again.
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(panel);

        if (ruleDialog == null) {
            // The wait cursor is visible only while classifyAttributes runs over knownAttributes
            // for link elements.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            StyleRuleGenerator.AttributeClassification classif = 
                    StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.LINK, this.panel);
            setCursor(Cursor.getDefaultCursor());

            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.LINK, this.panel, this.network);
            ruleBuilderCache.put(panel, ruleDialog);
        }
        
        // The UnifiedRuleDialog component is embedded as the message of a modal option pane, which
        // supplies its OK and Cancel buttons.
        int result = JOptionPane.showConfirmDialog(
            this, 
            ruleDialog, 
            "Create Rules By Attribute", 
            JOptionPane.OK_CANCEL_OPTION, 
            JOptionPane.PLAIN_MESSAGE
        );

        if (result == JOptionPane.OK_OPTION) {
            // generateRules is called only after OK, so cancelling leaves the builder's state and
            // the rule list unchanged.
            List<StyleRule> rulesToLoad = ruleDialog.generateRules();
            
            // A null or empty result keeps the existing rules; any non-empty result replaces the
            // whole list.
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear();
                rulesToLoad.forEach(ruleListModel::addElement);
            }
        }
    }

    /**
     * Opens the StylerDialogRule to add a new rule.
     */
    private void onAdd() {
        // Pass 'null' for an existing rule to indicate a new rule should be created.
    	StylerDialogRule dialog = new StylerDialogRule(this, null, knownAttributes, false, true, false, this.panel, StyleRule.ElementType.LINK, network);
        // isConfirmed and getRule are read once setVisible returns; the list changes only when the
        // rule dialog reports confirmation.
        dialog.setVisible(true);

        if (dialog.isConfirmed()) {
            // Add the newly created rule to the top of the list for higher priority.
            ruleListModel.add(0, dialog.getRule());
        }
    }

    /**
     * Opens the StylerDialogRule to edit the selected rule.
     */
    private void onEdit() {
        // With several rules selected, getSelectedIndex returns the lowest index, so the topmost
        // selected rule is edited.
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, false, true, false, this.panel, StyleRule.ElementType.LINK, network);
        dialog.setVisible(true);

        if (dialog.isConfirmed()) {
            // Replace the old rule with the modified one.
            ruleListModel.set(selectedIndex, dialog.getRule());
        }
    }

    /**
     * Duplicates the selected rule and inserts the copy directly below the original.
     */
    private void onDuplicate() {
        // As in onEdit, only the topmost selected rule is duplicated when several are selected.
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        // The copy constructor makes a separate StyleRule, so the list holds two entries rather
        // than one object twice.
        StyleRule newRule = new StyleRule(selectedRule);
        ruleListModel.add(selectedIndex + 1, newRule);
        // Selection moves to the copy, so a following Edit or Move acts on the copy.
        ruleList.setSelectedIndex(selectedIndex + 1);
    }


    /**
     * Removes all selected rules from the list.
     */
    private void onRemove() {
        // getSelectedIndices returns indices in ascending order.
        int[] selectedIndices = ruleList.getSelectedIndices();
        // With nothing selected this returns silently, unlike the other actions, which warn.
        if (selectedIndices.length > 0) {
            // Remove rules from the last to the first to avoid index shifting issues.
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                // Removing from the end keeps the remaining indices valid. Example: with [1, 3]
                // selected, 3 is removed, then 1. Going the other way would remove 1 first,
                // shifting the rule at 3 to 2 and deleting the wrong one at 3.
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    /**
     * Moves the selected rule up or down in the list.
     * @param direction -1 for up, +1 for down.
     */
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

		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) { // Just in case
			return;
		}

        // Moves past either end are ignored. Example: index 0 with -1 gives -1, and the last index
        // with +1 gives getSize(); both fail the bounds check.
        int newIndex = selectedIndex + direction;
        if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
            // Removing first shrinks the list. Example: moving c down in [a, b, c, d] gives [a, b,
            // d] after removal, then adding at 3 gives [a, b, d, c].
            StyleRule rule = ruleListModel.remove(selectedIndex);
            ruleListModel.add(newIndex, rule);
            // Selection follows the rule, so repeated clicks keep moving the same rule.
            ruleList.setSelectedIndex(newIndex);
        }
    }

    /**
     * Applies all changes to the styler and closes the dialog.
     */
    private void onConfirm() {
        // The rules are copied into a new ArrayList, so the styler receives a list independent of
        // this dialog's model.
        List<StyleRule> newRules = new ArrayList<>();
        for (int i = 0; i < ruleListModel.getSize(); i++) {
            newRules.add(ruleListModel.getElementAt(i));
        }
        
        // Apply the new rules and global settings back to the styler instance.
        styler.setRules(newRules);
        // The checkbox state is read only here; toggling it has no effect before OK.
        styler.setAggregateBothDirections(aggregateCheckBox.isSelected());
        
        // Disposing also ends the modal wait of whoever showed this dialog.
        dispose();
    }
}
