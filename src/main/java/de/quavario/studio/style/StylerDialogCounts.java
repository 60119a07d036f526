/*
 * A modal Swing dialog for editing the ordered style rules of one counts layer. The constructor
 * gathers attribute names from the layer's count measurements. When the bound simulation run has
 * analyzed link volumes, it also adds that run's sim-minus-count difference attributes. These
 * names feed the single-rule editor and the attribute-based rule builder. Adding, removing,
 * reordering and loading templates change only the dialog's list model; the styler receives the
 * list only when OK is pressed, so Cancel leaves its rules as they were. Rule builder dialogs are
 * cached per layer in a static weak map, shared by every instance of this dialog.
 */
package de.quavario.studio.style;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.counts.CountsManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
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

public class StylerDialogCounts extends JDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Working list of rules in display order, which is also the order they are applied (top to
	 * bottom).
	 */
	private DefaultListModel<StyleRule> ruleListModel;
	private JList<StyleRule> ruleList;
	/**
	 * Insertion order is base attributes, then count attributes, then sim attributes, each group
	 * sorted on its own; passed to the rule editor and to attribute classification.
	 */
	private final Set<String> knownAttributes;
	private final QuavaRioPanel panel;
	private final CountsManager countsLayer;
	
	// Cache für den Rule Builder, um Neu-Klassifizierung zu vermeiden
	private static final WeakHashMap<CountsManager, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();
	
	public StylerDialogCounts(JFrame parent, CountsManager countsLayer, QuavaRioPanel panel)
	{
		// The third argument makes the dialog modal, so setVisible blocks the caller until one of
		// the dispose calls below runs.
		super(parent, "Counts Styler — " + countsLayer.getName(), true);
		this.panel = panel;
		this.countsLayer = countsLayer;
		StylerCounts styler = countsLayer.getStyler();
		
		setSize(600, 450);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));
		
		List<String> baseAttributes = new ArrayList<>();
		List<String> countAttributes = new ArrayList<>();
		List<String> simAttributes = new ArrayList<>();
		
		baseAttributes.add("linkId");
		baseAttributes.add("stationName");
		countAttributes.add("count");
		
		// Keys have the form "count:<mode>:<type>". The TreeSet drops duplicates across stations,
		// so many stations measuring the same mode and type yield a single entry.
		if (countsLayer.hasData()) {
			Set<String> keys = new TreeSet<>();
			for (CountStation c : countsLayer.getCounts().getCounts().values()) {
				for (CountMeasurement m : c.getMeasurements().values()) {
					keys.add("count:" + m.getNetworkMode() + ":" + m.getType());
				}
			}
			countAttributes.addAll(keys);
		}
		
		// Without a panel no run can be found, so no sim attributes are offered and the configure
		// button below is disabled.
		EventsProcessing countsRun = (panel != null) ? panel.runForBoundLayer(countsLayer) : null;
	    if (countsRun != null && countsRun.isLinkVolumesAnalyzed()) {
	        simAttributes.add("abs_diff_sim_minus_count");
	        simAttributes.add("rel_diff_sim_minus_count");

	        Set<String> dynamicLinkAttrs = countsRun.getKnownDynamicLinkAttributesFromEvents();
	        if (dynamicLinkAttrs != null) {
	            List<String> sortedDynamicAttrs = new ArrayList<>(dynamicLinkAttrs);
	            Collections.sort(sortedDynamicAttrs);
	            for (String attr : sortedDynamicAttrs) {
	                // Only dynamic attributes with the "volume_" prefix get difference variants.
	                // For example, "volume_hour_car" adds
	                // "abs_diff_sim_minus_count:volume_hour_car" and
	                // "rel_diff_sim_minus_count:volume_hour_car".
	                if (attr.startsWith("volume_")) {
	                    simAttributes.add("abs_diff_sim_minus_count:" + attr);
	                    simAttributes.add("rel_diff_sim_minus_count:" + attr);
	                }
	            }
	        }
	    }
	    
	    // Each group is sorted separately, and the LinkedHashSet below keeps group order. Base
	    // names therefore stay ahead of count names even where a global alphabetical sort would
	    // mix them.
	    Collections.sort(baseAttributes);
	    Collections.sort(countAttributes);
	    Collections.sort(simAttributes);
	    
	    knownAttributes = new LinkedHashSet<>();
	    knownAttributes.addAll(baseAttributes);
	    knownAttributes.addAll(countAttributes);
	    knownAttributes.addAll(simAttributes);
	    
	    JPanel rulesPanel = new JPanel(new BorderLayout());
	    rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));
	    ruleListModel = new DefaultListModel<>();
	    // Fills the working model from the styler's current rules; structural edits to the model
	    // do not reach the styler until OK.
	    styler.getRules().forEach(ruleListModel::addElement);
	    
	    ruleList = new JList<>(ruleListModel);
	    ruleList.setCellRenderer(new StyleRule.Renderer());
	    ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	
	    ruleList.addMouseListener(new MouseAdapter() {
	        @Override
	        public void mouseClicked(MouseEvent e) {
	            if (e.getClickCount() == 2) {
	                int index = ruleList.locationToIndex(e.getPoint());
	                // locationToIndex returns the nearest cell even for a click below the last
	                // row, so the bounds check makes only double-clicks on an actual cell open the
	                // editor.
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

	    JPanel mainButtonPanel = new JPanel(new BorderLayout());
	    
	    JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    loadDefaultsPanel.add(new JLabel("Load Template:"));
	    // Listener logic depends on these positions: 0, 1 and 3 are inert, 2 opens the rule
	    // builder, and 4 to 6 map to templates. Reordering this array requires updating the switch
	    // below.
	    String[] defaultOptions = {
	        "Select Template...", 
	        "---",
	        "By Attribute (Rule Builder)...",
	        "---",
	        "Absolute Counts", 
	        "Sim vs Count (Absolute Diff)", 
	        "Sim vs Count (Relative Diff)"
	    };
	    JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
	    loadDefaultsPanel.add(loadDefaultsCombo);
	    mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);
	    
	    // 1. Configuration Button (Icon)
	    JButton configButton = new JButton(new FlatSVGIcon("logos/configure.svg", 16, 16));
	    configButton.setToolTipText("Open Counts Editor & Analysis");
	    configButton.setEnabled(panel != null);
	    // This handler can only fire when panel is non-null, because the button is disabled
	    // otherwise.
	    configButton.addActionListener(e -> {
	        if (countsLayer.hasData()) {
	            panel.getAppReference().openCountsEditor();
	            dispose();
	        } else {
	            JOptionPane.showMessageDialog(this, "No Counts Loaded.");
	        }
	    });
	    
	    // We add Config button to the West panel, after the Combo box
	    // getting the panel we just created in 'loadDefaultsPanel' variable
	    JPanel leftPanel = (JPanel)((BorderLayout)mainButtonPanel.getLayout()).getLayoutComponent(BorderLayout.WEST);
	    // The WEST slot already holds loadDefaultsPanel, so the config button normally lands after
	    // the combo box. The null branch only covers an empty slot.
	    if (leftPanel == null) {
	        leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	        mainButtonPanel.add(leftPanel, BorderLayout.WEST);
	    }
	    leftPanel.add(configButton);

	    JPanel okCancelPanel = new JPanel();
	    JButton okButton = new JButton("OK");
	    JButton cancelButton = new JButton("Cancel");
	    okCancelPanel.add(okButton);
	    okCancelPanel.add(cancelButton);
	    mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

	    add(rulesPanel, BorderLayout.CENTER);
	    add(mainButtonPanel, BorderLayout.SOUTH);

	    ruleBuilderButton.addActionListener(e -> openRuleBuilder());

	    addButton.addActionListener(e -> {
	        StylerDialogRule dialog = new StylerDialogRule(this, null, knownAttributes, true, true, false, panel, StyleRule.ElementType.COUNTS, analysisSource());
	        dialog.setVisible(true);
	        // New rules are inserted at index 0, the top of the list, and so come first in
	        // application order.
	        if(dialog.isConfirmed()) ruleListModel.add(0, dialog.getRule());
	    });
	    
	    editButton.addActionListener(e -> onEdit());
	    duplicateButton.addActionListener(e -> onDuplicate());
	    removeButton.addActionListener(e -> onRemove());

	    loadDefaultsCombo.addActionListener(new ActionListener() {
           // Resetting the combo to index 0 fires this listener again; the flag makes that
           // re-entrant call return at once.
           private boolean isAdjusting = false;
           @Override
           public void actionPerformed(ActionEvent e) {
                if (isAdjusting) return;
                int selectedIndex = loadDefaultsCombo.getSelectedIndex();
                // The prompt entry and both separators do nothing when chosen.
                if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3) return;

                loadDefaultsCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();
                // Deferred so that the popup closes and focus moves before any modal dialog opens.
                // selectedIndex is captured first, so the choice survives the reset to index 0.
                SwingUtilities.invokeLater(() -> {
                    isAdjusting = true;
                    loadDefaultsCombo.setSelectedIndex(0);
                    isAdjusting = false;
                    if (selectedIndex == 2) {
	                	openRuleBuilder();
	                	return;
                    }
                    String description = "";
                    List<StyleRule> rulesToLoad = null;
                    switch (selectedIndex) {
                        case 4:
                            description = "This will replace all current rules with defaults for absolute counts.\nDefault assumption: Mode='car', Type='volumes'.";
                            rulesToLoad = StylerCounts.getAbsoluteCountsDefaultRules();
                            break;
                        case 5:
                            description = "This replaces rules with Count vs. Simulation absolute difference comparisons.\nDefault assumption: Sim 'volume_hour_car' vs Count 'car:volumes'.\n\nContinue?";
                            rulesToLoad = StylerCounts.getCountSimComparisonDefaultRules();
                            break;
                        case 6:
                            description = "This replaces rules with Count vs. Simulation relative difference comparisons.\nDefault assumption: Sim 'volume_hour_car' vs Count 'car:volumes'.\n\nContinue?";
                            rulesToLoad = StylerCounts.getCountSimComparisonRelativeDefaultRules();
                            break;
                    }

                    // rulesToLoad stays null only for indices the switch does not handle; in that
                    // case nothing is shown or changed.
                    if (rulesToLoad != null) {
                        int choice = JOptionPane.showConfirmDialog(StylerDialogCounts.this, description, "Confirm Load Template", JOptionPane.YES_NO_OPTION);
                        if (choice == JOptionPane.YES_OPTION) {
                            // A confirmed template replaces the whole list rather than appending
                            // to it.
                            ruleListModel.clear();
                            rulesToLoad.forEach(ruleListModel::addElement);
                        }
                    }
                });
           }
        });

	    moveUpButton.addActionListener(e -> onMove(-1));
	    moveDownButton.addActionListener(e -> onMove(1));
	    // Copies the model in display order into a new list, which becomes the styler's rules.
	    okButton.addActionListener(e -> {
	        List<StyleRule> newRules = new ArrayList<>();
	        for (int i = 0; i < ruleListModel.getSize(); i++) newRules.add(ruleListModel.getElementAt(i));
	        styler.setRules(newRules);
	        dispose();
	    });
	    cancelButton.addActionListener(e -> dispose());
	    UIUtils.addCloseOnWShortcut(this);
	}
	
	/**
	 * Builds a new AnalysisSource for this layer on each call.
	 */
	private StyleRuleGenerator.AnalysisSource analysisSource() {
		return StyleRuleGenerator.AnalysisSource.forCounts(countsLayer);
	}	
	
	private void openRuleBuilder() {
    	// A cached builder is reused with its earlier state, and the classification is skipped.
    	// Its attribute set is therefore the one from the dialog instance that first built it for
    	// this layer.
    	UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(countsLayer);
        if (ruleDialog == null) {
        	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            final StyleRuleGenerator.AttributeClassification classif = StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.COUNTS, panel, analysisSource());
            setCursor(Cursor.getDefaultCursor()); 
        	ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.COUNTS, panel, analysisSource());
        	ruleBuilderCache.put(countsLayer, ruleDialog);
        }
        
        // The builder panel is embedded as the message component of a standard OK/Cancel pane.
        int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
        	List<StyleRule> rulesToLoad = ruleDialog.generateRules();
	        // An empty or null result leaves the current rules untouched; otherwise the generated
	        // rules replace all of them.
	        if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
	            ruleListModel.clear();
	            rulesToLoad.forEach(ruleListModel::addElement);
	        }
        }
	}
		/**
		 * With several rules selected, getSelectedIndex gives the lowest one, so only that rule is
		 * edited. On confirm, the result replaces the rule at the same position.
		 */
		private void onEdit() {
	    int selectedIndex = ruleList.getSelectedIndex();
	    if (selectedIndex == -1) {
	        JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
	        return;
	    }
	    StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
	    StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, true, true, false, panel, StyleRule.ElementType.COUNTS, analysisSource());
	    dialog.setVisible(true);
	    if (dialog.isConfirmed()) ruleListModel.set(selectedIndex, dialog.getRule());
	}

	private void onRemove() {
	    int[] selectedIndices = ruleList.getSelectedIndices();
	    if (selectedIndices.length > 0) {
	        // Removal goes from the highest index down so earlier removals do not shift indices
	        // still pending. For a selection {1, 3}, index 3 is removed first, then 1.
	        for (int i = selectedIndices.length - 1; i >= 0; i--) ruleListModel.remove(selectedIndices[i]);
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
	    int selectedIndex = ruleList.getSelectedIndex();
	    if (selectedIndex == -1) return;
	    // The direction is -1 for up and +1 for down. At the ends the new index falls outside
	    // 0..size-1, as with index 0 moving up to -1, and nothing changes.
	    int newIndex = selectedIndex + direction;
	    if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
	        // Removing first shrinks the list by one, so inserting at newIndex swaps the rule with
	        // its neighbour. With 5 rules, moving index 2 down removes it and inserts it at 3,
	        // after the former index-3 rule.
	        StyleRule rule = ruleListModel.remove(selectedIndex);
	        ruleListModel.add(newIndex, rule);
	        ruleList.setSelectedIndex(newIndex);
	    }
	}

	/**
	 * With no selection this does nothing and shows no message. With several selected, only the
	 * lowest-index rule is duplicated.
	 */
	private void onDuplicate() {
	    int selectedIndex = ruleList.getSelectedIndex();
	    if (selectedIndex == -1) return;
	    StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
	    StyleRule newRule = new StyleRule(selectedRule);
	    // The copy goes directly below the original and becomes the selection, so it is applied
	    // right after its source.
	    ruleListModel.add(selectedIndex + 1, newRule);
	    ruleList.setSelectedIndex(selectedIndex + 1);
	}
}
