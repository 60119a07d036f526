/*
 * Shows a modal editor for a vehicle styler's ordered rule list and writes the edited list back to
 * the styler only when OK is pressed. The constructor collects attribute names from the vehicles
 * and from event data, builds the rule list with its side buttons and a template combo box, and
 * connects each control to a handler. Every handler works on the list model as a working list;
 * templates and the Rule Builder replace it whole, while add, duplicate, remove and move change
 * single entries. Rule Builder panels are cached per styler in a static map, so opening the
 * builder again reuses the same panel and its settings.
 */
package de.quavario.studio.style;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.Vehicles;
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
 * Dialog for advanced styling of vehicles with style rules.
 */
public class StylerDialogVehicle extends JDialog {
    private static final long serialVersionUID = 1L;
    
	private final StylerVehicle styler;
    /**
     * Sorted, duplicate-free attribute names offered to the rule dialogs and the Rule Builder;
     * filled only in the constructor.
     */
    private final Set<String> knownAttributes;
    private final QuavaRioPanel panel;
    /**
     * Null when the deprecated constructor is used; attribute discovery then falls back to the
     * panel's events manager, but the Rule Builder gets a plain analysis source.
     */
    private final EventsProcessing eventsLayer; // Stored for openRuleBuilder()
	/**
	 * Working list shown in the dialog; the styler sees these rules only after onConfirm, so
	 * Cancel or closing discards all list changes.
	 */
	private DefaultListModel<StyleRule> ruleListModel;
	private JList<StyleRule> ruleList;
	private final Vehicles vehicles;
    
	/**
	 * Keyed weakly by styler, so entries may be cleared once the styler is no longer strongly
	 * reachable; the static map lets later dialogs for the same styler reuse the builder panel.
	 */
	private static final WeakHashMap<StylerVehicle, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

	@Deprecated
    public StylerDialogVehicle(JFrame parent, StylerVehicle styler, Vehicles vehicles, QuavaRioPanel panel) {
        this(parent, styler, vehicles, panel, null);
    }
	
    public StylerDialogVehicle(JFrame parent, StylerVehicle styler, Vehicles vehicles, QuavaRioPanel panel, EventsProcessing eventsLayer) {
        super(parent, "Advanced Vehicle Styler", true);
        this.styler = styler;
        this.panel = panel;
        this.eventsLayer = eventsLayer;
        this.vehicles = vehicles;
        // The three base names are always offered, even with no vehicles or events; the TreeSet
        // merges them with any identical attribute keys found below.
        this.knownAttributes = new TreeSet<>();
        this.knownAttributes.add("id"); 
        this.knownAttributes.add("type");
        this.knownAttributes.add("mode");
              
        // Takes the union of attribute keys over every vehicle that has attributes, so a key
        // present on a single vehicle is still offered.
        if (vehicles != null && vehicles.getVehicles() != null) {
            for (Vehicle v : vehicles.getVehicles().values()) {
                if (v.hasAttributes()) {
                    this.knownAttributes.addAll(v.getAttributes().getAsMap().keySet());
                }
            }
        }
        
        // Prefers the explicitly passed events layer and otherwise asks the panel; attributes that
        // only appear in events are added here.
        EventsProcessing eventsSource = (eventsLayer != null) ? eventsLayer : panel.getEventsManager();
        if (eventsSource != null) {
            this.knownAttributes.addAll(eventsSource.getKnownDynamicVehicleAttributesFromEvents());
        }

        this.setSize(600, 450);
        this.setLocationRelativeTo(parent);        
        
        // --- UI Setup ---
        this.setLayout(new BorderLayout(10, 10)); 
        
        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));
        
        ruleListModel = new DefaultListModel<>();
        // Copies the styler's rules in their current order, so the top row is the first rule
        // applied.
        styler.getRules().forEach(ruleListModel::addElement);
        
        ruleList = new JList<>(ruleListModel);
        ruleList.setCellRenderer(new StyleRule.Renderer());
        // Multiple selection serves onRemove; onEdit and onDuplicate use only the lowest selected
        // row, and onMove rejects more than one.
        ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        ruleList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click on empty space below the last row still maps to the nearest row,
				// so that row's bounds are checked too. Only an empty list yields -1.
				if (e.getClickCount() == 2) {
					int index = ruleList.locationToIndex(e.getPoint());
					if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
						ruleList.setSelectedIndex(index);
						onEdit(); 
					}
				}
			}
		});
        
        JScrollPane scrollPane = new JScrollPane(ruleList);
        rulesPanel.add(scrollPane, BorderLayout.CENTER);
        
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
        
        // Indices 0, 1 and 3 are a prompt and separators, and the listener's index checks and
        // switch cases depend on this exact order, so inserting an entry means renumbering them.
        String[] defaultOptions = new String[]{
            "Select Template...", "---", 
            "By Attribute (Rule Builder)...", "---",
            "By Mode (Color & Symbol)",
            "By Passengers (Size)",        
            "By Speed (Color Scale)",      
            "By Congestion (Color Scale)"  
        };
        
        JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
        loadDefaultsPanel.add(loadDefaultsCombo);
        mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);
        
        loadDefaultsCombo.addActionListener(new ActionListener() {
            // Set while the combo is reset to the prompt, so the action event fired by that reset
            // returns at once.
            private boolean isAdjusting = false; 

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isAdjusting) {
                    return; 
                }

                int selectedIndex = loadDefaultsCombo.getSelectedIndex();

                // Choosing the prompt or a separator does nothing and leaves the selection as it
                // is.
                if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3) {
                    return;
                }
                
                // Closes the popup and moves focus away before any dialog opens.
                loadDefaultsCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();

                // Deferring lets the combo finish handling the current selection before it is
                // reset to the prompt and a modal dialog opens.
                SwingUtilities.invokeLater(() -> {
                    isAdjusting = true;
                    loadDefaultsCombo.setSelectedIndex(0);
                    isAdjusting = false;

                    // The Rule Builder uses its own OK/Cancel dialog, so no template confirmation
                    // is shown for it.
                    if (selectedIndex == 2) { // "By Attribute (Rule Builder)..."
                        openRuleBuilder();
                        return;
                    }
                    
                    String message = "";
                    List<StyleRule> rulesToLoad = null;

                    switch (selectedIndex) {
                        case 4: // By Mode
                            message = "Styles vehicles based on transport mode (Rail, Car, Bike, etc.).";
                            rulesToLoad = StylerVehicle.getModeRules();
                            break;
                        case 5: // By Passengers
                            message = "Scales vehicle size based on the number of passengers.";
                            rulesToLoad = StylerVehicle.getPassengerCountRules();
                            break;
                        case 6: // By Speed
                            message = "Colors vehicles based on absolute speed (Green=Fast, Red=Slow).";
                            rulesToLoad = StylerVehicle.getSpeedRules();
                            break;
                        case 7: // By Congestion
                            message = "Colors vehicles based on relative speed difference (Red=Congested, Green=Free Flow).";
                            rulesToLoad = StylerVehicle.getCongestionRules();
                            break;
                    }
                    
                    // Confirming with Yes replaces the whole list with the template; No leaves the
                    // current rules unchanged.
                    if (rulesToLoad != null) {
                        int choice = JOptionPane.showConfirmDialog(
                            StylerDialogVehicle.this,
                            message, 
                            "Confirm Load Template",
                            JOptionPane.YES_NO_OPTION
                        );
                        
                        if (choice == JOptionPane.YES_OPTION) {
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
        
        this.add(rulesPanel, BorderLayout.CENTER);
        this.add(mainButtonPanel, BorderLayout.SOUTH);
        
        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        addButton.addActionListener(e -> onAdd());
        editButton.addActionListener(e -> onEdit());
        duplicateButton.addActionListener(e -> onDuplicate()); 
        removeButton.addActionListener(e -> onRemove());
        // Up passes -1 and moves a rule toward the top, where it is applied earlier; Down passes
        // +1.
        moveUpButton.addActionListener(e -> onMove(-1));
        moveDownButton.addActionListener(e -> onMove(1));
        okButton.addActionListener(e -> onConfirm());
        // Cancel only disposes, so the styler keeps the rules it had before the dialog opened.
        cancelButton.addActionListener(e -> dispose());
        
        UIUtils.addCloseOnWShortcut(this);
    }

	/**
	 * The first call for a styler classifies the known attributes and builds and caches a builder
	 * panel; later calls, even from a new dialog, reuse that panel with the classification made
	 * the first time.
	 */
	private void openRuleBuilder() {
		UnifiedRuleDialog ruleBuilderDialog = ruleBuilderCache.get(this.styler);
		if (ruleBuilderDialog == null) {			
			// Classification runs on the event thread, so the wait cursor shows while it blocks
			// the UI.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			StyleRuleGenerator.AttributeClassification classification = StyleRuleGenerator.classifyAttributes(this.knownAttributes, StyleRule.ElementType.VEHICLE, this.panel);
			this.setCursor(Cursor.getDefaultCursor());
			
			// With an events layer the builder analyses event data, otherwise it starts from an
			// empty source; either way the vehicles are attached.
			StyleRuleGenerator.AnalysisSource source = (this.eventsLayer != null ? StyleRuleGenerator.AnalysisSource.forEvents(this.eventsLayer) : new StyleRuleGenerator.AnalysisSource());
			source = source.withVehicles(this.vehicles);			
			
			ruleBuilderDialog = new UnifiedRuleDialog(classification, StyleRule.ElementType.VEHICLE, this.panel, source);
			
			ruleBuilderCache.put(this.styler, ruleBuilderDialog);	
		}
															
		// The builder panel is embedded as the message of a standard confirm dialog, and rules are
		// generated only on OK.
		int result = JOptionPane.showConfirmDialog(this, ruleBuilderDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			List<StyleRule> rulesToLoad = ruleBuilderDialog.generateRules();
			// A null or empty result leaves the list untouched, so an empty generation cannot wipe
			// the existing rules.
			if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
				ruleListModel.clear();
				rulesToLoad.forEach(ruleListModel::addElement);
			} 
		}
	}    
    
    private void onAdd() {
        // A null rule opens the dialog for a new rule; a confirmed rule is inserted at index 0, so
        // it becomes the first rule applied.
        StylerDialogRule ruleDialog = new StylerDialogRule(this, null, this.knownAttributes, true, true, false, this.panel, StyleRule.ElementType.VEHICLE, null, this.vehicles);
        ruleDialog.setVisible(true);
        if (ruleDialog.isConfirmed()) {
            ruleListModel.add(0, ruleDialog.getRule());
        }
    }

    /**
     * Inserts a copy made with the copy constructor directly below the lowest selected rule and
     * selects it, e.g. with row 2 selected the copy becomes row 3.
     */
    private void onDuplicate() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }

        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        
        StyleRule newRule = new StyleRule(selectedRule);
        
        ruleListModel.add(selectedIndex + 1, newRule);
        ruleList.setSelectedIndex(selectedIndex + 1);
    }

    /**
     * Edits the lowest selected rule; the model entry is replaced only when the rule dialog was
     * confirmed, so cancelling keeps the old rule.
     */
    private void onEdit() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        StylerDialogRule ruleDialog = new StylerDialogRule(this, ruleToEdit, this.knownAttributes, true, true, false, this.panel, StyleRule.ElementType.VEHICLE, null, this.vehicles);
        ruleDialog.setVisible(true);
        if (ruleDialog.isConfirmed()) {
            ruleListModel.set(selectedIndex, ruleDialog.getRule());
        }
    }

    /**
     * Removes all selected rows from highest to lowest index so earlier removals do not shift
     * later ones, e.g. selection {1, 3} removes 3 and then 1. Unlike the other actions, an empty
     * selection shows no warning.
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
     * Moves exactly one rule by removing it and reinserting it one place away, then reselects it.
     * With three rules, moving row 1 down gives index 2; moving row 0 up gives -1, which fails the
     * bounds check and changes nothing.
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
        if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
            StyleRule rule = ruleListModel.remove(selectedIndex);
            ruleListModel.add(newIndex, rule);
            ruleList.setSelectedIndex(newIndex); 
        }
    }

    /**
     * Copies the model into a new list in display order, passes it to the styler and closes the
     * dialog; this is the only place the styler's rules are replaced.
     */
    private void onConfirm() {
        List<StyleRule> newRules = new ArrayList<>();
        for (int i = 0; i < ruleListModel.getSize(); i++) {
            newRules.add(ruleListModel.getElementAt(i));
        }
        this.styler.setRules(newRules);
        dispose();
    }
}
