/*
 * Edits the ordered list of train style rules held by a StylerTrain in a modal dialog. The
 * constructor copies the styler's rules into a list model once. The side buttons, a double-click,
 * the template combo and the rule builder then change only that model. Templates and the rule
 * builder replace the whole list rather than appending to it. Only OK writes the model back
 * through setRules; Cancel or closing the window drops all edits.
 */
package de.quavario.studio.style;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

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
 * Style manager dialog for train styling rules
 */
public class StylerDialogTrain extends JDialog {
	
	private static final long serialVersionUID = 1L;
	private final StylerTrain styler;
	/**
	 * Holds only "id"; the same set is passed to every rule dialog and to the attribute
	 * classification in openRuleBuilder.
	 */
	private final Set<String> knownAttributes;
	private final QuavaRioPanel panel;

	private DefaultListModel<StyleRule> ruleListModel;
	private JList<StyleRule> ruleList;


	/**
	 * Keeps one rule builder per panel across all instances of this dialog, so the attribute
	 * classification runs only on the first opening for a panel. Later openings reuse the same
	 * dialog object and whatever state it holds. Weak keys let an entry go once its panel is no
	 * longer referenced elsewhere.
	 */
	private static final WeakHashMap<QuavaRioPanel, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();


	public StylerDialogTrain(JFrame parent, StylerTrain styler, QuavaRioPanel panel) {
		super(parent, "Train Styler", true);
		
		this.styler = styler;
		this.panel = panel;
		
		// Get known attributes for the rule dialog
		this.knownAttributes = new TreeSet<String>();
		this.knownAttributes.add("id");
		
		setSize(600, 450);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));
		
		// === RULES PANEL ===
		JPanel rulesPanel = new JPanel(new BorderLayout());
		rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));
		
		ruleListModel = new DefaultListModel<StyleRule>();
		// The model is filled once here; nothing reaches the styler until onConfirm.
		styler.getRules().forEach(ruleListModel::addElement);
		ruleList = new JList<StyleRule>(ruleListModel);
		ruleList.setCellRenderer(new StyleRule.Renderer());
		// Multiple selection serves onRemove; edit, duplicate and move work on getSelectedIndex,
		// the lowest selected index.
		ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ruleList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int index = ruleList.locationToIndex(e.getPoint());
					// locationToIndex returns the nearest row even for a click in the empty area
					// below the last row, so the bounds check keeps such a double-click from
					// editing the last rule.
					if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
						ruleList.setSelectedIndex(index);
						onEdit();
					}
				}
			}
		});
		
		JScrollPane listScroll = new JScrollPane(ruleList);
		rulesPanel.add(listScroll, BorderLayout.CENTER);
		
		// Rule buttons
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
		
		// === MAIN BUTTON PANEL (BOTTOM) ===
		JPanel mainButtonPanel = new JPanel(new BorderLayout());
		
		// --- LEFT: Load Template ---
		JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		loadDefaultsPanel.add(new JLabel("Load Template:"));
		
		String[] defaultOptions = {
				"Select Template...", 
				"---", 
				"By Attribute (Rule Builder)...", 
				"---", 
				"Default (All Same)",
				"By Category Prefix (IC, RE, etc.)"
		};
		
		final JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
		loadDefaultsPanel.add(loadDefaultsCombo);
		mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);
		
		loadDefaultsCombo.addActionListener(new ActionListener() {
			// Resetting the combo to index 0 inside the deferred block fires this listener again;
			// the flag makes that nested call return at once.
			private boolean isAdjusting = false;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (isAdjusting) return;
				
				int selectedIndex = loadDefaultsCombo.getSelectedIndex();
				// Index 0 is the prompt and indices 1 and 3 are separators, so picking them does
				// nothing.
				if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3) return;
				
				loadDefaultsCombo.setPopupVisible(false);
				
				StylerDialogTrain.this.ruleList.requestFocusInWindow();
				
				// The reset and any modal dialog run after the current combo event has finished,
				// not inside it.
				SwingUtilities.invokeLater(() -> {
					isAdjusting = true;
					loadDefaultsCombo.setSelectedIndex(0);
					isAdjusting = false;
					
					if (selectedIndex == 2) {
						StylerDialogTrain.this.openRuleBuilder();					
					} else {
						String description = "";
						List<StyleRule> rulesToLoad = null;
						
						// Only indices 4 and 5 set rulesToLoad. Any other index leaves it null and
						// nothing is loaded.
						switch (selectedIndex) {
							case 4 -> {
								description = """
										Resets all trains to the default single style.""";
								rulesToLoad = new ArrayList<>();
								rulesToLoad.add(StylerTrain.createDefaultRule()); 
							}
							case 5 -> {
								description = """
										Styles trains based on ID prefix (IC/EC=Red, RE=Green, G=Brown).""";
								rulesToLoad = StylerTrain.getCategoryRules();
							}
						}
						
						// Answering No, or closing the confirmation, leaves the current list
						// untouched.
						if (rulesToLoad != null) {
							int choice = JOptionPane.showConfirmDialog(
									StylerDialogTrain.this,
									description,
									"Confirm Load Template",
									JOptionPane.YES_NO_OPTION);
							
							if (choice == JOptionPane.YES_OPTION) {
								// Clears before adding, so the template replaces the list rather
								// than extending it.
								ruleListModel.clear();
								rulesToLoad.forEach(ruleListModel::addElement);
							}
						}
					}
				});
			}
		});
		
		// --- RIGHT: OK / Cancel ---
		JPanel okCancelPanel = new JPanel();
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okCancelPanel.add(okButton);
		okCancelPanel.add(cancelButton);
		
		mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);
		
		
		add(rulesPanel, BorderLayout.CENTER);
		add(mainButtonPanel, BorderLayout.SOUTH);
		
		ruleBuilderButton.addActionListener(e -> {
			openRuleBuilder();
		});
		
		addButton.addActionListener(e -> onAdd());
		editButton.addActionListener(e -> onEdit());
		duplicateButton.addActionListener(e -> onDuplicate());
		removeButton.addActionListener(e -> onRemove());
		moveUpButton.addActionListener(e -> onMove(-1));
		moveDownButton.addActionListener(e -> onMove(1));
		
		okButton.addActionListener(e -> onConfirm());
		cancelButton.addActionListener(e -> dispose());
		
		UIUtils.addCloseOnWShortcut(this);
	}
	
	/**
	 * Fetches the cached builder for this panel, or classifies attributes and builds and caches
	 * one. It then shows the builder inside an OK/Cancel dialog. On OK the list is replaced by the
	 * generated rules.
	 */
	private void openRuleBuilder() {
	    UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(panel);

	    if (ruleDialog == null) {
			// Classification runs synchronously on the event thread, so the wait cursor shows
			// during it.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			StyleRuleGenerator.AttributeClassification classif =
					StyleRuleGenerator.classifyAttributes(
							knownAttributes, StyleRule.ElementType.TRAIN, panel);

	    	setCursor(Cursor.getDefaultCursor());
	    	ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.TRAIN, panel);
			ruleBuilderCache.put(panel, ruleDialog);
	    }

		int result = JOptionPane.showConfirmDialog(
				this,
				ruleDialog,
				"Create Rules By Attribute",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
	    	
    	if (result == JOptionPane.OK_OPTION) {
    		List<StyleRule> rulesToLoad = ruleDialog.generateRules();
    		// A null or empty result keeps the existing rules instead of clearing the list.
    		if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
    			ruleListModel.clear();
    			rulesToLoad.forEach(ruleListModel::addElement);
    		}
    	}
	}

	/**
	 * Inserts a copy made by the StyleRule copy constructor directly below the original and
	 * selects it. For example, with index 2 selected, the copy lands at 3 and the old rule at 3
	 * moves to 4.
	 */
	private void onDuplicate() {
		int selectedIndex = this.ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

		StyleRule selectedRule = this.ruleListModel.getElementAt(selectedIndex);
		StyleRule newRule = new StyleRule(selectedRule);

		this.ruleListModel.add(selectedIndex + 1, newRule);
		this.ruleList.setSelectedIndex(selectedIndex + 1);
	}
	
	/**
	 * A null rule opens the dialog for a new rule. A confirmed rule goes to index 0, so it is
	 * evaluated first in the top-to-bottom order.
	 */
	private void onAdd() {
		StylerDialogRule dialog = new StylerDialogRule(this, null, knownAttributes,
				false, true, false, panel, StyleRule.ElementType.TRAIN);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			ruleListModel.add(0, dialog.getRule());
		}
	}
	
	/**
	 * Replaces the rule at the same index, so its position is kept; cancelling keeps the original.
	 */
	private void onEdit() {
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
		StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes,
				false, true, false, panel, StyleRule.ElementType.TRAIN);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			ruleListModel.set(selectedIndex, dialog.getRule());
		}
	}
	
	/**
	 * Removes from the highest index down so earlier removals don't shift indices still to be
	 * removed. For example, with {1, 3} selected, ascending removal would delete 1 and then the
	 * rule that was at 4. An empty selection does nothing and shows no warning.
	 */
	private void onRemove() {
		int[] selectedIndices = ruleList.getSelectedIndices();
		if (selectedIndices.length > 0) {
			for (int i = selectedIndices.length - 1; i >= 0; i--) {
				ruleListModel.remove(selectedIndices[i]);
			}
		}
	}
	
	/**
	 * Moves exactly one selected rule by direction (-1 up, +1 down); other selection counts only
	 * show a warning. At an edge the move is a no-op: index 0 with -1 gives -1 and returns.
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
		if (selectedIndex == -1) return;
		
		int newIndex = selectedIndex + direction;
		
		// Check bounds
		if (newIndex < 0 || newIndex >= ruleListModel.getSize()) return;
		
		// Move the rule
		StyleRule rule = ruleListModel.remove(selectedIndex);
		ruleListModel.add(newIndex, rule);
		ruleList.setSelectedIndex(newIndex);
	}
	
	/**
	 * Copies the model in display order into a new list, so the styler receives the order the user
	 * sees.
	 */
	private void onConfirm() {
		// Update styler with new rules
		List<StyleRule> newRules = new ArrayList<>();
		for (int i = 0; i < ruleListModel.getSize(); i++) {
			newRules.add(ruleListModel.getElementAt(i));
		}
		styler.setRules(newRules);
		dispose();
	}
}
