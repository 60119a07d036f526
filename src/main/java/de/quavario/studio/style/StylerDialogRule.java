/*
 * Builds a modal Swing form that edits one StyleRule: a match condition (type, attribute, value)
 * plus optional overrides for visibility, fill colour, size, border, symbol and label. The
 * constructor lays out rows on a shared GridBagConstraints, copies the incoming rule's values into
 * the widgets through populateFields, and only then wires the colour and OK/Cancel listeners. Each
 * optional override pairs a checkbox with its editor; on OK, onConfirm writes every ticked
 * override into the working rule and sets the others to null. Callers read isConfirmed and getRule
 * after the dialog closes. The "View Values" button asks StyleRuleGenerator for statistics over
 * whichever analysis source is current.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * The optional sections (width, border, symbol) exist only when their show flag was passed in, so
 * their fields stay null otherwise; populateFields and onConfirm null-check those widgets before
 * touching them.
 */
public class StylerDialogRule extends JDialog {

	private static final long serialVersionUID = 1L;
	private JComboBox<String> attributeCombo;
	private JComboBox<StyleRule.MatchType> conditionCombo;
	private JTextField valueField;
	private JButton colorButton;

	private JComboBox<StyleRule.ShapeType> shapeCombo;
	private JCheckBox setShapeCheckBox;
	private JCheckBox setVisibilityCheckBox; 
	private JComboBox<String> visibilityCombo; 
	private JSpinner widthSpinner;
	private JCheckBox setWidthCheckBox;
	/**
	 * Colour chosen for the fill, kept apart from the button background so unticking "Set Color"
	 * can grey the button without losing the choice; populateFields seeds it with ORANGE when the
	 * rule has no colour.
	 */
	private Color selectedColor;
	private JCheckBox setColorCheckBox;
	/**
	 * Working rule that onConfirm writes into and getRule returns; it is built in the constructor
	 * and never replaced afterwards.
	 */
	private StyleRule rule;
	/**
	 * Becomes true only when onConfirm passes every check; Cancel and window close leave it false.
	 */
	private boolean confirmed = false;
	private QuavaRioPanel panel;
	/**
	 * Element type passed to StyleRuleGenerator.analyzeAttribute when gathering value statistics
	 * for the "View Values" popup.
	 */
	private final StyleRule.ElementType targetElementType;
	private JCheckBox showLabelCheckBox;
	private JComboBox<String> labelAttributeCombo;
	private JButton labelColorButton;
	private JTextField labelSizeField;
	private Color selectedLabelColor;
	private JButton labelBackgroundColorButton;
	private JTextField labelVerticalOffsetField;
	private JTextField labelValueScaleField; // multiplier for numeric label values
	private JComboBox<String> labelDecimalsCombo; // rounding / decimal places
	/**
	 * Null means the label has no background; the "None" button and populateFields both reset it
	 * to null and show "None" on the button.
	 */
	private Color selectedLabelBackgroundColor;
	private JButton strokeColorButton;
	private JCheckBox setStrokeCheckBox;
	/**
	 * Seeded with DARK_GRAY by populateFields when the rule has no border, so ticking "Set Border"
	 * later saves that colour unless another is picked.
	 */
	private Color selectedStrokeColor;
	private JTextField strokeWidthField;
	private Network overrideNetwork;
	private Vehicles contextVehicles;
	private List<PolygonLayerManager.PolygonFeature> overridePolygonFeatures;
	/**
	 * Source of data for value statistics; valueStatsFor prefers it over overridePolygonFeatures,
	 * and it may stay null when neither a network nor vehicles were given.
	 */
	private StyleRuleGenerator.AnalysisSource analysisSource;

	public StylerDialogRule(JDialog parent, StyleRule existingRule, Set<String> knownAttributes, boolean showShapeSelector, boolean showWidthSelector, boolean showStrokeSelector, QuavaRioPanel panel, StyleRule.ElementType targetElementType) {
		// Convenience overload with no network and no vehicles, so analysisSource starts as null.
		this(parent, existingRule, knownAttributes, showShapeSelector, showWidthSelector, showStrokeSelector, panel, targetElementType, null, null);
	}

	public StylerDialogRule(JDialog parent, StyleRule existingRule, Set<String> knownAttributes, boolean showShapeSelector, boolean showWidthSelector, boolean showStrokeSelector, QuavaRioPanel panel, StyleRule.ElementType targetElementType, Network overrideNetwork) {
		this(parent, existingRule, knownAttributes, showShapeSelector, showWidthSelector, showStrokeSelector, panel, targetElementType, overrideNetwork, null);
	}

	public StylerDialogRule(JDialog parent, StyleRule existingRule, Set<String> knownAttributes, boolean showShapeSelector, boolean showWidthSelector, boolean showStrokeSelector, QuavaRioPanel panel, StyleRule.ElementType targetElementType, StyleRuleGenerator.AnalysisSource analysisSource) {
		// Delegates with no network or vehicles, which leaves analysisSource null, and then
		// replaces it with the given source; the assignment must come after the delegate call or
		// it would be overwritten.
		this(parent, existingRule, knownAttributes, showShapeSelector, showWidthSelector, showStrokeSelector, panel, targetElementType, null, null);
		this.analysisSource = analysisSource;
	}

	public StylerDialogRule(JDialog parent, StyleRule existingRule, Set<String> knownAttributes, boolean showShapeSelector, boolean showWidthSelector, boolean showStrokeSelector, QuavaRioPanel panel, StyleRule.ElementType targetElementType, Network overrideNetwork, Vehicles contextVehicles) {
		// The third argument makes the dialog modal, so setVisible(true) blocks the caller until
		// OK or Cancel disposes it; the title given here is replaced a few lines below.
		super(parent, "Edit Style Rule", true);
		this.panel = panel;
		this.targetElementType = targetElementType;
		this.overrideNetwork = overrideNetwork;
		this.contextVehicles = contextVehicles;
		// Build the analysis source from the network and/or vehicles, if any were given.
		this.analysisSource = (overrideNetwork != null)
				? StyleRuleGenerator.AnalysisSource.forNetwork(overrideNetwork).withVehicles(contextVehicles)
				: (contextVehicles != null ? new StyleRuleGenerator.AnalysisSource().withVehicles(contextVehicles) : null);

		// The dialog edits a separate StyleRule object built from existingRule, so the caller's
		// rule object is not the one onConfirm writes to; with no rule a new StyleRule is used.
		this.rule = (existingRule != null) ? new StyleRule(existingRule) : new StyleRule();
		boolean isDefaultRule = existingRule != null && existingRule.getMatchType() == StyleRule.MatchType.DEFAULT;
		// Drops names starting with "ts_A_" or "ts_B_" and sorts the rest ignoring case; for
		// example {"speed", "Capacity", "ts_A_flow"} becomes ["Capacity", "speed"]. The same array
		// feeds both the match attribute and the label attribute boxes.
		String[] filteredAttributes = knownAttributes.stream()
				.filter(attr -> !attr.startsWith("ts_A_") && !attr.startsWith("ts_B_"))
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toArray(String[]::new);


		setTitle(isDefaultRule ? "Edit Default Style" : "Edit Style Rule");
		setSize(400, 500);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));


		// Every row puts a label or checkbox in column 0 with weight 0 and the editor in column 1
		// with weight 1, and y counts rows; all rows share one constraints object, so each row
		// sets gridx, gridy and weightx again.
		JPanel formPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		int y = 0;

		// 1. Condition / Value
		gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0; formPanel.add(new JLabel("Condition:"), gbc);
		conditionCombo = new JComboBox<>(StyleRule.MatchType.values());
		gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(conditionCombo, gbc); y++;

		gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0; formPanel.add(new JLabel("Attribute:"), gbc);
		attributeCombo = new JComboBox<>(filteredAttributes);
		// Being editable means the selected item may be text typed by the user rather than one of
		// the listed names, which is why onConfirm trims it and checks it for emptiness.
		attributeCombo.setEditable(true); // Allow custom attribute names
		gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(attributeCombo, gbc); y++;

		gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0; formPanel.add(new JLabel("Value:"), gbc);
		valueField = new JTextField();
		ButtonUtils buttonUtils = new ButtonUtils();
		JButton viewValuesButton = buttonUtils.createActionButtonWithIcon("View Values", "find.svg", 20);
		JPanel valuePanel = new JPanel(new BorderLayout(5, 0));
		valuePanel.setOpaque(false);
		valuePanel.add(valueField, BorderLayout.CENTER);
		valuePanel.add(viewValuesButton, BorderLayout.EAST);
		gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(valuePanel, gbc); y++;

		// --- Enable/disable logic for Default ---
		ActionListener toggleFieldsListener = e -> {
			// A DEFAULT rule matches without an attribute, so its attribute, value and "View
			// Values" controls are greyed out while DEFAULT is selected.
			boolean isDefault = conditionCombo.getSelectedItem() == StyleRule.MatchType.DEFAULT;
			attributeCombo.setEnabled(!isDefault);
			valueField.setEnabled(!isDefault);
			viewValuesButton.setEnabled(!isDefault);
		};
		conditionCombo.addActionListener(toggleFieldsListener);

		addSeparator(formPanel, gbc, y); y++;

		gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
		this.setVisibilityCheckBox = new JCheckBox("Set Visibility:");
		formPanel.add(setVisibilityCheckBox, gbc);
		this.visibilityCombo = new JComboBox<>(new String[]{"Show Element", "Hide Element"});
		gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(visibilityCombo, gbc);
		// The combo's enabled state tracks the checkbox from here on; populateFields sets the
		// state it starts in.
		this.setVisibilityCheckBox.addActionListener(e -> this.visibilityCombo.setEnabled(this.setVisibilityCheckBox.isSelected()));
		y++;

		addSeparator(formPanel, gbc, y); y++;

		// 2. Color
		gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
		this.setColorCheckBox = new JCheckBox("Set Color:");
		formPanel.add(setColorCheckBox, gbc);
		this.colorButton = new JButton(" ");
		colorButton.setOpaque(true); colorButton.setBorderPainted(false); colorButton.setPreferredSize(new Dimension(80, 25));
		gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(colorButton, gbc); y++;


		// When ticked, the button shows the kept selectedColor; when unticked it takes the dialog
		// background, while selectedColor itself is kept so ticking again restores it.
		this.setColorCheckBox.addActionListener(e -> { boolean sel = setColorCheckBox.isSelected(); colorButton.setEnabled(sel); if(sel) colorButton.setBackground(selectedColor); else colorButton.setBackground(getBackground()); });

		// 3. Width
		if (showWidthSelector) {
			addSeparator(formPanel, gbc, y); y++;
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			this.setWidthCheckBox = new JCheckBox("Set Size/Width:"); formPanel.add(setWidthCheckBox, gbc);
			// Size multiplier starting at 1.0, allowed from 0.0 to 100.0 in steps of 0.1;
			// onConfirm reads the value back as a Double.
			this.widthSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 100.0, 0.1));
			widthSpinner.setToolTipText("Multiplier (e.g. 2.0 = double size)");
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(widthSpinner, gbc); y++;
			this.setWidthCheckBox.addActionListener(e -> widthSpinner.setEnabled(setWidthCheckBox.isSelected()));
		}
		// 4. Border
		if (showStrokeSelector) {
			addSeparator(formPanel, gbc, y); y++;
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			this.setStrokeCheckBox = new JCheckBox("Set Border:"); formPanel.add(setStrokeCheckBox, gbc);
			this.strokeColorButton = new JButton(" ");
			strokeColorButton.setOpaque(true);
			strokeColorButton.setBorderPainted(false);
			strokeColorButton.setPreferredSize(new Dimension(80, 25));
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(strokeColorButton, gbc);
			y++;

			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0; formPanel.add(new JLabel("Border Width:"), gbc);
			this.strokeWidthField = new JTextField();
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(strokeWidthField, gbc); y++;

			this.setStrokeCheckBox.addActionListener(e -> {
				boolean sel = setStrokeCheckBox.isSelected();
				strokeColorButton.setEnabled(sel);
				strokeWidthField.setEnabled(sel);
				if(sel) {
					// Falls back to DARK_GRAY for display if no border colour has been chosen yet.
					Color c = selectedStrokeColor != null ? selectedStrokeColor : Color.DARK_GRAY;
					strokeColorButton.setBackground(c);
				} else {
					strokeColorButton.setBackground(getBackground());
				}
			});
		}

		// 5. Shape
		if (showShapeSelector) {
			addSeparator(formPanel, gbc, y); y++;
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			this.setShapeCheckBox = new JCheckBox("Set Symbol:"); formPanel.add(setShapeCheckBox, gbc);
			this.shapeCombo = new JComboBox<>(StyleRule.ShapeType.values());
			// Custom renderer to show shape icons
			this.shapeCombo.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					// Shape entries show only an icon, with the enum name as tooltip; any other
					// value keeps the default text rendering.
					JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof StyleRule.ShapeType) {
						label.setText("");
						label.setIcon(new ShapeIcon((StyleRule.ShapeType) value, panel));
						label.setToolTipText(((StyleRule.ShapeType) value).name());
						label.setHorizontalAlignment(SwingConstants.CENTER);
					}
					return label;
				}
			});
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(shapeCombo, gbc); y++;
			this.setShapeCheckBox.addActionListener(e -> shapeCombo.setEnabled(setShapeCheckBox.isSelected()));
		}

		// 6. Labeling
		boolean isLabelSupported = true;
		// Label rows are always built here, so the label widgets are non-null for the rest of the
		// dialog's life.
		if (isLabelSupported) {
			addSeparator(formPanel, gbc, y); y++;
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			this.showLabelCheckBox = new JCheckBox("Set Label:");
			formPanel.add(this.showLabelCheckBox, gbc);
			this.labelAttributeCombo = new JComboBox<>(filteredAttributes);
			this.labelAttributeCombo.setEditable(true); // Also editable
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(this.labelAttributeCombo, gbc);
			y++;

			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			formPanel.add(new JLabel("Label Color:"), gbc);
			this.labelColorButton = new JButton(" ");
			labelColorButton.setOpaque(true); labelColorButton.setBorderPainted(false); labelColorButton.setPreferredSize(new Dimension(80, 25));
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(this.labelColorButton, gbc);
			y++;

			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			formPanel.add(new JLabel("Label Font Size:"), gbc);
			this.labelSizeField = new JTextField();
			this.labelSizeField.setToolTipText("Multiplier (e.g. 0.5)");
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(this.labelSizeField, gbc);
			y++;

			// Label Background
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			formPanel.add(new JLabel("Label Background:"), gbc);
			this.labelBackgroundColorButton = new JButton(" ");
			labelBackgroundColorButton.setOpaque(true);
			labelBackgroundColorButton.setBorderPainted(false);
			labelBackgroundColorButton.setPreferredSize(new Dimension(80, 25));

			// 'None' button clears the background color
			JPanel bgColorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
			// The background button must be the first child and the "None" button the second,
			// because updateLabelControlsState finds the "None" button as component 1 of this
			// panel.
			bgColorPanel.add(labelBackgroundColorButton);
			JButton clearBgButton = new JButton("None");
			clearBgButton.setMargin(new Insets(2, 5, 2, 5));
			bgColorPanel.add(clearBgButton);

			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(bgColorPanel, gbc);
			y++;

			// Label Vertical Offset
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			formPanel.add(new JLabel("Label Offset:"), gbc);
			this.labelVerticalOffsetField = new JTextField();
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(this.labelVerticalOffsetField, gbc);
			y++;

			// Multiplier for numeric label values
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			formPanel.add(new JLabel("Value Scale Factor:"), gbc);
			this.labelValueScaleField = new JTextField("1.0");
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(this.labelValueScaleField, gbc);
			y++;

			// Decimals for numeric label values (rounding)
			gbc.gridx = 0; gbc.gridy = y; gbc.weightx = 0;
			formPanel.add(new JLabel("Decimals (Rounding):"), gbc);
			// The index maps to the decimal count minus one: "No rounding" at index 0 means null,
			// "0" at index 1 means 0 decimals, "0.xx" at index 3 means 2 decimals, and so on up to
			// 4.
			this.labelDecimalsCombo = new JComboBox<>(new String[]{"No rounding", "0", "0.x", "0.xx", "0.xxx", "0.xxxx"});
			gbc.gridx = 1; gbc.weightx = 1.0; formPanel.add(this.labelDecimalsCombo, gbc);

			clearBgButton.addActionListener(e -> {
				// Clearing sets the stored colour to null, which onConfirm then writes as "no
				// label background".
				selectedLabelBackgroundColor = null;
				labelBackgroundColorButton.setBackground(getBackground());
				labelBackgroundColorButton.setText("None");
			});


			this.showLabelCheckBox.addActionListener(e -> updateLabelControlsState());
			this.labelColorButton.addActionListener(e -> {
				// A cancelled chooser returns null, so the previous colour is kept unchanged.
				Color newColor = JColorChooser.showDialog(StylerDialogRule.this, "Choose Label Color", this.selectedLabelColor);
				if (newColor != null) {
					this.selectedLabelColor = newColor;
					this.labelColorButton.setBackground(this.selectedLabelColor);
				}
			});
			// Action for label background color button
			this.labelBackgroundColorButton.addActionListener(e -> {
				Color newColor = JColorChooser.showDialog(StylerDialogRule.this, "Choose Label Background Color", this.selectedLabelBackgroundColor);
				if (newColor != null) {
					this.selectedLabelBackgroundColor = newColor;
					this.labelBackgroundColorButton.setBackground(this.selectedLabelBackgroundColor);
					this.labelBackgroundColorButton.setText(""); // Clear 'None' text
				}
			});

		}

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK"); JButton cancelButton = new JButton("Cancel");
		buttonPanel.add(okButton); buttonPanel.add(cancelButton);
		// Runs after every widget exists, because it writes into all of them, including the
		// optional sections when they were built.
		populateFields();
		// Applies the DEFAULT greying directly from the loaded rule, so the first view is right
		// without relying on combo events.
		boolean isDefault = this.rule.getMatchType() == StyleRule.MatchType.DEFAULT;
		attributeCombo.setEnabled(!isDefault);
		valueField.setEnabled(!isDefault);

		// Brings the label editors' enabled state and swatches in line with the loaded checkbox.
		if (isLabelSupported) updateLabelControlsState();

		// --- Listeners ---
		colorButton.addActionListener(e -> {
			// Passing selectedColor makes the chooser open on the current colour; Cancel returns
			// null and leaves it unchanged.
			Color newColor = JColorChooser.showDialog(StylerDialogRule.this, "Choose Rule Color", selectedColor);
			if (newColor != null) { selectedColor = newColor; colorButton.setBackground(selectedColor); }
		});

		// Stroke color listener
		if (showStrokeSelector) {
			strokeColorButton.addActionListener(e -> {
				Color newColor = JColorChooser.showDialog(StylerDialogRule.this, "Choose Border Color", selectedStrokeColor);
				if (newColor != null) { selectedStrokeColor = newColor; strokeColorButton.setBackground(selectedStrokeColor); }
			});
		}

		okButton.addActionListener(e -> onConfirm());
		// Closes without writing anything into the working rule; confirmed stays false.
		cancelButton.addActionListener(e -> dispose());
		viewValuesButton.addActionListener(e -> onViewValues());

		// The form scrolls because, with every optional section shown, it can be taller than the
		// fixed 400x500 size.
		JScrollPane scrollPane = new JScrollPane(formPanel);
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER); add(buttonPanel, BorderLayout.SOUTH);
		UIUtils.addCloseOnWShortcut(this);
	}

	/** Enables/disables the label controls based on whether labels should be shown. */
	private void updateLabelControlsState() {
		// Everything follows the "Set Label" checkbox, including the "None" button reached through
		// the background button's parent panel.
		boolean enabled = showLabelCheckBox.isSelected();
		labelAttributeCombo.setEnabled(enabled);
		labelColorButton.setEnabled(enabled);
		labelSizeField.setEnabled(enabled);
		labelBackgroundColorButton.setEnabled(enabled);
		if (labelBackgroundColorButton.getParent() != null
				&& labelBackgroundColorButton.getParent().getComponentCount() > 1) {
			labelBackgroundColorButton.getParent().getComponent(1).setEnabled(enabled); // also 'None' button
		}
		labelVerticalOffsetField.setEnabled(enabled);
		labelValueScaleField.setEnabled(enabled);
		labelDecimalsCombo.setEnabled(enabled);
		if (enabled) {
			// A null label colour is shown as black, which happens when the loaded rule showed
			// labels but had no label colour.
			labelColorButton.setBackground(selectedLabelColor != null ? selectedLabelColor : Color.BLACK);
			if (selectedLabelBackgroundColor != null) {
				labelBackgroundColorButton.setBackground(selectedLabelBackgroundColor);
			} else {
				labelBackgroundColorButton.setBackground(getBackground());
			}
		} else {
			labelColorButton.setBackground(getBackground());
			labelBackgroundColorButton.setBackground(getBackground());
		}
	}


	private void populateFields() {
		// Copies the working rule into the widgets; each optional section goes through the same
		// pattern of ticking the checkbox and showing the stored value, or unticking it and
		// loading a fallback that becomes the starting choice if the user ticks it later.
		attributeCombo.setSelectedItem(rule.getAttributeName());
		conditionCombo.setSelectedItem(rule.getMatchType());
		valueField.setText(rule.getMatchValue());

		if (this.setVisibilityCheckBox != null) {
			if (rule.getVisible() != null) {
				this.setVisibilityCheckBox.setSelected(true);
				this.visibilityCombo.setEnabled(true);
				// True maps to index 0 ("Show Element") and false to index 1 ("Hide Element"), the
				// same mapping onConfirm reads back.
				this.visibilityCombo.setSelectedIndex(rule.getVisible() ? 0 : 1); // 0 = Show, 1 = Hide
			} else {
				this.setVisibilityCheckBox.setSelected(false);
				this.visibilityCombo.setEnabled(false);
				this.visibilityCombo.setSelectedIndex(0); // Default to "Show"
			}
		}

		// Without a border colour the width field is disabled but still filled from the rule's
		// stroke width on a later line.
		if (strokeColorButton != null) { if (rule.getStrokeColor() != null) { setStrokeCheckBox.setSelected(true); strokeColorButton.setEnabled(true); strokeWidthField.setEnabled(true); selectedStrokeColor = rule.getStrokeColor(); strokeColorButton.setBackground(selectedStrokeColor); } else { setStrokeCheckBox.setSelected(false); strokeColorButton.setEnabled(false); strokeWidthField.setEnabled(false); selectedStrokeColor = Color.DARK_GRAY; strokeColorButton.setBackground(getBackground()); } }
		if (rule.getColor() != null) { setColorCheckBox.setSelected(true); colorButton.setEnabled(true); selectedColor = rule.getColor(); colorButton.setBackground(selectedColor); }
		else { setColorCheckBox.setSelected(false); colorButton.setEnabled(false); selectedColor = Color.ORANGE; colorButton.setBackground(getBackground()); }
		if (strokeWidthField != null) strokeWidthField.setText(String.valueOf(rule.getStrokeWidth()));
		// Without a shape, CIRCLE is preselected so ticking "Set Symbol" starts from it.
		if (shapeCombo != null) { if (rule.getShape() != null) { setShapeCheckBox.setSelected(true); shapeCombo.setEnabled(true); shapeCombo.setSelectedItem(rule.getShape()); } else { setShapeCheckBox.setSelected(false); shapeCombo.setEnabled(false); shapeCombo.setSelectedItem(StyleRule.ShapeType.CIRCLE); } }
		if (widthSpinner != null) { if (rule.getWidth() != null) { setWidthCheckBox.setSelected(true); widthSpinner.setEnabled(true); widthSpinner.setValue(rule.getWidth()); } else { setWidthCheckBox.setSelected(false); widthSpinner.setEnabled(false); widthSpinner.setValue(1.0); } }

		if (showLabelCheckBox != null) {
			// A null showLabel counts as not shown, and then the label editors get fixed defaults
			// (size 12.0, offset 0.5, scale 1.0, black text, no background) instead of the rule's
			// values.
			boolean isLabelSetToShow = Boolean.TRUE.equals(rule.getShowLabel());
			showLabelCheckBox.setSelected(isLabelSetToShow);
			labelAttributeCombo.setSelectedItem(isLabelSetToShow ? rule.getLabelAttributeName() : "");
			selectedLabelColor = isLabelSetToShow ? rule.getLabelColor() : Color.BLACK;
			labelColorButton.setBackground(isLabelSetToShow ? selectedLabelColor : getBackground());
			labelSizeField.setText(String.valueOf(isLabelSetToShow ? rule.getLabelSize() : 12.0));
			labelVerticalOffsetField.setText(String.valueOf(isLabelSetToShow ? rule.getLabelVerticalOffset() : 0.5));
			labelValueScaleField.setText(String.valueOf(isLabelSetToShow ? rule.getLabelScaleFactor() : 1.0));
			Integer dec = isLabelSetToShow ? rule.getLabelDecimals() : null;
			// Decimals 0 to 4 select index dec+1; for example 2 selects index 3 ("0.xx"). Null or
			// any other number such as 7 selects "No rounding".
			if (dec == null) labelDecimalsCombo.setSelectedIndex(0);
			else if (dec >= 0 && dec <= 4) labelDecimalsCombo.setSelectedIndex(dec + 1);
			else labelDecimalsCombo.setSelectedIndex(0); // out of range → no rounding
			selectedLabelBackgroundColor = isLabelSetToShow ? rule.getLabelBackgroundColor() : null;
			if (selectedLabelBackgroundColor != null) {
				labelBackgroundColorButton.setBackground(selectedLabelBackgroundColor);
				labelBackgroundColorButton.setText("");
			} else {
				labelBackgroundColorButton.setBackground(getBackground());
				labelBackgroundColorButton.setText("None");
			}
			updateLabelControlsState();
		}
	}
	private void addSeparator(JPanel panel, GridBagConstraints gbc, int y) {
		// The separator spans both columns with a larger top gap; gridwidth and insets are
		// restored afterwards because the constraints are shared, and without the reset every
		// later row would span two columns.
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL); gbc.gridx = 0; gbc.gridy = y; gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(10, 0, 5, 0); panel.add(sep, gbc);
		gbc.gridwidth = 1; gbc.insets = new Insets(5, 5, 5, 5);
	}

	private void onConfirm() {
		// The attribute combo is disabled exactly when DEFAULT was chosen, so attribute and value
		// are checked and saved only for non-default rules.
		if (attributeCombo.isEnabled()) {
			String attribute = (String) attributeCombo.getSelectedItem();
			if ((attribute == null || attribute.trim().isEmpty()) && conditionCombo.getSelectedItem() != StyleRule.MatchType.DEFAULT) {
				JOptionPane.showMessageDialog(this, "Attribute cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE); return;
			}
			// StyleRule.invalidMatchValueReason returns null when the value suits the chosen match
			// type, otherwise the message that is shown before the method returns.
			String invalidValue = StyleRule.invalidMatchValueReason(
					(StyleRule.MatchType) conditionCombo.getSelectedItem(), valueField.getText());
			if (invalidValue != null) {
				JOptionPane.showMessageDialog(this, invalidValue, "Input Error", JOptionPane.ERROR_MESSAGE); return;
			}
			rule.setAttributeName(attribute.trim());
			rule.setMatchValue(valueField.getText());
		}
		// The setters below write into the working rule one after another, so a later validation
		// failure returns with earlier fields already changed; confirmed then stays false and the
		// dialog stays open.
		rule.setMatchType((StyleRule.MatchType) conditionCombo.getSelectedItem());

		if (this.setVisibilityCheckBox != null) {
			if (this.setVisibilityCheckBox.isSelected()) {
				// Set explicitly: 0 = "Show Element", 1 = "Hide Element"
				rule.setVisible(this.visibilityCombo.getSelectedIndex() == 0);
			} else {
				// Set to null if "Set Visibility" is unchecked
				rule.setVisible(null);
			}
		}

		// An unticked override is written as null, so the rule no longer sets that property.
		if (setColorCheckBox.isSelected()) rule.setColor(selectedColor); else rule.setColor(null);
		if (shapeCombo != null) { if (setShapeCheckBox.isSelected()) rule.setShape((StyleRule.ShapeType) shapeCombo.getSelectedItem()); else rule.setShape(null); }
		if (widthSpinner != null) { if (setWidthCheckBox.isSelected()) rule.setWidth((Double) widthSpinner.getValue()); else rule.setWidth(null); }

		// A border width that does not parse is saved as 1.0 with no message, unlike the label
		// fields below, which stop with an error.
		if (strokeColorButton != null) { if (setStrokeCheckBox.isSelected()) { rule.setStrokeColor(selectedStrokeColor); if (strokeWidthField != null) { try { rule.setStrokeWidth(Double.parseDouble(strokeWidthField.getText())); } catch (NumberFormatException e) { rule.setStrokeWidth(1.0); } } } else { rule.setStrokeColor(null); } }

		if (showLabelCheckBox != null) {
			if (showLabelCheckBox.isSelected()) {
				// Each label field is parsed in turn, and the first bad one shows an error and
				// returns before confirmed is set.
				rule.setShowLabel(true);
				String labelAttr = (String) labelAttributeCombo.getSelectedItem();
				if (labelAttr == null || labelAttr.trim().isEmpty()) {
					JOptionPane.showMessageDialog(this, "Label attribute cannot be empty when 'Show Label' is checked.", "Input Error", JOptionPane.ERROR_MESSAGE); return;
				}
				rule.setLabelAttributeName(labelAttr.trim());
				rule.setLabelColor(selectedLabelColor);
				try { rule.setLabelSize(Double.parseDouble(labelSizeField.getText())); }
				catch (NumberFormatException e) { JOptionPane.showMessageDialog(this, "Label Font Size must be a valid number.", "Input Error", JOptionPane.ERROR_MESSAGE); return; }

				// Save label background color
				rule.setLabelBackgroundColor(selectedLabelBackgroundColor);

				// Save label vertical offset
				try { rule.setLabelVerticalOffset(Double.parseDouble(labelVerticalOffsetField.getText())); }
				catch (NumberFormatException e) { JOptionPane.showMessageDialog(this, "Label Vertical Offset must be a valid number.", "Input Error", JOptionPane.ERROR_MESSAGE); return; }

				// Save value scale factor
				try { rule.setLabelScaleFactor(Double.parseDouble(labelValueScaleField.getText())); }
				catch (NumberFormatException e) { JOptionPane.showMessageDialog(this, "Value Scale Factor must be a valid number.", "Input Error", JOptionPane.ERROR_MESSAGE); return; }

				// Save decimals (rounding)
				int decIdx = labelDecimalsCombo.getSelectedIndex();
				// Reverses the combo mapping: index 0 stores null, and index k stores k-1
				// decimals, so "0.xxx" at index 4 stores 3.
				rule.setLabelDecimals(decIdx <= 0 ? null : (decIdx - 1)); // 0=none, 1=0 decimals, 2=1, ...

			} else {
				// Unchecked: leave the label setting unset
				rule.setShowLabel(null);
			}
		}

		// Marks success before dispose so a caller that was blocked on the modal dialog sees
		// isConfirmed true.
		confirmed = true; dispose();
	}

    /** Value statistics for the given {@code attribute} in the current analysis source. */
    public StyleRuleGenerator.DataStats valueStatsFor(String attribute) {
        // Uses analysisSource when set; otherwise builds a source from the polygon features, if
        // any, and otherwise passes null to the analyser.
        StyleRuleGenerator.AnalysisSource effective = analysisSource != null
                ? analysisSource
                : (overridePolygonFeatures != null
                        ? new StyleRuleGenerator.AnalysisSource().withPolygonFeatures(overridePolygonFeatures)
                        : null);
        return StyleRuleGenerator.analyzeAttribute(attribute, targetElementType, panel, effective);
    }

    private void onViewValues() {
        // Value statistics need the panel as their data context, so without it the popup is
        // refused.
        if (panel == null) {
            JOptionPane.showMessageDialog(this, "Data panel context is not available.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Reads the combo's current item, which may be typed text that is not in the list.
        String selectedAttribute = (String) attributeCombo.getSelectedItem();
        if (selectedAttribute == null || selectedAttribute.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select an attribute first.", "No Attribute Selected", JOptionPane.WARNING_MESSAGE);
            return;
        }

        StyleRuleGenerator.DataStats stats = valueStatsFor(selectedAttribute);

        StringBuilder resultText = new StringBuilder();
        // Numeric range and category lists can both appear; min and max are printed with four
        // decimals, and categories one per line.
        if (stats.hasValues) {
            resultText.append("Numeric values found:\n")
                    .append("Min: ").append(String.format("%.4f", stats.min)).append("\n")
                    .append("Max: ").append(String.format("%.4f", stats.max)).append("\n\n");
        }
        if (!stats.categoricalValues.isEmpty()) {
            resultText.append("Categorical values found:\n");
            resultText.append(String.join("\n", stats.categoricalValues));
        }

        // An empty text means the statistics had neither numbers nor categories, so a short notice
        // is shown instead of an empty list.
        if (resultText.length() == 0) {
            JOptionPane.showMessageDialog(this, "No values found for attribute '" + selectedAttribute + "' in the current data.", "No Values", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JTextArea textArea = new JTextArea(resultText.toString());
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // The text area sits in a fixed 350x400 scroll pane so long category lists stay inside the
        // message dialog.
        scrollPane.setPreferredSize(new Dimension(350, 400));
        JOptionPane.showMessageDialog(this, scrollPane, "Unique Values for '" + selectedAttribute + "'", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Uses the given polygon features as the source for value analysis. */
    public void setOverridePolygonFeatures(List<PolygonLayerManager.PolygonFeature> features) {
        this.overridePolygonFeatures = features;
        // Also replaces analysisSource, so these features take effect at once even if a network or
        // vehicle source was set before.
        this.analysisSource = new StyleRuleGenerator.AnalysisSource().withPolygonFeatures(features);
    }

    /** Replaces the analysis source used for value analysis. */
    public void setAnalysisSource(StyleRuleGenerator.AnalysisSource analysisSource) {
        // Passing null makes valueStatsFor fall back to the polygon features, if any were set.
        this.analysisSource = analysisSource;
    }

	/** Snapshot of the attribute combo box options, in display order. */
	public List<String> attributeOptions() {
		// Holds the filtered, sorted names given at construction; text typed into the editable box
		// is not a list item and is not included.
		List<String> options = new ArrayList<>();
		for (int i = 0; i < attributeCombo.getItemCount(); i++) {
			options.add(attributeCombo.getItemAt(i));
		}
		return options;
	}

	private static class MinMaxTracker {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		boolean hasValues = false;

		void track(double value) {
			if (!Double.isFinite(value)) return;
			min = Math.min(min, value);
			max = Math.max(max, value);
			hasValues = true;
		}
	}

	/**
	 * Read after the modal dialog returns; getRule returns the working rule even after Cancel, so
	 * callers check isConfirmed first.
	 */
	public boolean isConfirmed() { return confirmed; }
	public StyleRule getRule() { return rule; }

	/**
	 * Draws a 16x16 preview of one shape through the panel's painter for the symbol combo; it
	 * draws nothing when the shape, the panel or its painter is null.
	 */
	private static class ShapeIcon implements Icon {
		private final StyleRule.ShapeType shape;
		private final QuavaRioPanel panel;
		private final int width = 16;
		private final int height = 16;

		public ShapeIcon(StyleRule.ShapeType shape, QuavaRioPanel panel) {
			this.shape = shape; this.panel = panel;
		}

		@Override public int getIconWidth() { return width; }
		@Override public int getIconHeight() { return height; }

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (shape == null || panel == null || panel.getPainter() == null) return;
			// Draws on a copy of the Graphics so the translation, scaling and hints do not leak
			// back to the list renderer; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.DARK_GRAY);
			// Moves the origin to the icon centre and mirrors the vertical axis for every shape
			// except CAR and WALK, which are drawn unmirrored.
			g2.translate(x + width / 2.0, y + height / 2.0);
			if (shape != StyleRule.ShapeType.CAR && shape != StyleRule.ShapeType.WALK) {
				g2.scale(1, -1);
			}
			float iconSize = 12.0f;
			// A throwaway rule that carries only the shape, since the painter's drawShape takes a
			// StyleRule; it is drawn at size 12 inside the 16-pixel icon.
			StyleRule dummyRule = new StyleRule();
			dummyRule.setShape(shape);
			panel.getPainter().drawShape(g2, dummyRule, iconSize);
			g2.dispose();
		}
	}

}
