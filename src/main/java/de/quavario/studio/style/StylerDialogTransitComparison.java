/*
 * Edits the rules of a StylerTransitComparison in a modal dialog whose title, attribute set,
 * element type and named templates come from the caller. The constructor fills a list model from
 * the styler once, and the side buttons and a double-click change only that model. Picking a
 * template replaces the model with the rules its supplier returns. OK writes the model back with
 * setRules, while Cancel or closing discards edits. Each add or edit goes through newRuleDialog,
 * so every rule dialog gets the same attributes, element type and shape setting.
 */
package de.quavario.studio.style;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class StylerDialogTransitComparison extends JDialog {

	private static final long serialVersionUID = 1L;

	private final StylerTransitComparison<?> styler;
	private final Set<String> knownAttributes;
	private final QuavaRioPanel panel;
	private final StyleRule.ElementType elementType;

	/**
	 * Copied into a LinkedHashMap, which keeps the caller's iteration order for the combo entries;
	 * later changes to the caller's map don't reach the dialog.
	 */
	private final Map<String, Supplier<List<StyleRule>>> templates;

	/**
	 * Initialized at field declaration, so the list exists before the constructor body and the
	 * button builders use it.
	 */
	private final DefaultListModel<StyleRule> ruleListModel = new DefaultListModel<>();
	private final JList<StyleRule> ruleList = new JList<>(ruleListModel);


	public StylerDialogTransitComparison(JFrame parent, String title,
										 StylerTransitComparison<?> styler,
										 Set<String> knownAttributes,
										 StyleRule.ElementType elementType,
										 Map<String, Supplier<List<StyleRule>>> templates,
										 QuavaRioPanel panel) {
		super(parent, title, true);

		this.styler = styler;
		this.knownAttributes = knownAttributes;
		this.elementType = elementType;
		this.templates = new LinkedHashMap<>(templates);
		this.panel = panel;

		setSize(620, 460);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		styler.getRules().forEach(ruleListModel::addElement);
		ruleList.setCellRenderer(new StyleRule.Renderer());
		ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ruleList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int index = ruleList.locationToIndex(e.getPoint());
					// The bounds check keeps a double-click in the empty area below the last row
					// from editing the last rule.
					if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
						ruleList.setSelectedIndex(index);
						onEdit();
					}
				}
			}
		});

		JPanel rulesPanel = new JPanel(new BorderLayout());
		rulesPanel.setBorder(BorderFactory.createTitledBorder("Rules (applied from top to bottom)"));
		rulesPanel.add(new JScrollPane(ruleList), BorderLayout.CENTER);
		rulesPanel.add(ruleButtons(), BorderLayout.EAST);

		add(rulesPanel, BorderLayout.CENTER);
		add(bottomPanel(), BorderLayout.SOUTH);

		UIUtils.addCloseOnWShortcut(this);
	}

	private JPanel ruleButtons() {
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));

		JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Rule", "add.svg", 24);
		JButton editButton = new ButtonUtils().createActionButtonWithIcon("Edit Rule", "edit_attributes.svg", 24);
		JButton duplicateButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Rule", "copy.svg", 24);
		JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Rule", "delete.svg", 24);
		JButton upButton = new ButtonUtils().createActionButtonWithIcon("Up", "arrow_up.svg", 24);
		JButton downButton = new ButtonUtils().createActionButtonWithIcon("Down", "arrow_down.svg", 24);

		addButton.addActionListener(e -> onAdd());
		editButton.addActionListener(e -> onEdit());
		duplicateButton.addActionListener(e -> onDuplicate());
		removeButton.addActionListener(e -> onRemove());
		upButton.addActionListener(e -> onMove(-1));
		downButton.addActionListener(e -> onMove(1));

		buttons.add(addButton);
		buttons.add(editButton);
		buttons.add(duplicateButton);
		buttons.add(removeButton);
		buttons.add(Box.createVerticalStrut(5));
		buttons.add(upButton);
		buttons.add(downButton);

		return buttons;
	}

	private JPanel bottomPanel() {
		JPanel templatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		templatePanel.add(new JLabel("Load Template:"));

		List<String> options = new ArrayList<>();
		options.add("Select Template...");
		// Combo index i maps to options.get(i); index 0 is the placeholder prompt.
		options.addAll(templates.keySet());

		JComboBox<String> combo = new JComboBox<>(options.toArray(new String[0]));
		combo.addActionListener(e -> {
			int index = combo.getSelectedIndex();
			// Covers the placeholder at 0 and -1, which means nothing is selected.
			if (index <= 0) return;

			Supplier<List<StyleRule>> template = templates.get(options.get(index));
			if (template == null) return;

			ruleListModel.clear();
			// The supplier is called on each load, and its rules replace the list without a
			// confirmation step.
			template.get().forEach(ruleListModel::addElement);
			// The reset fires this listener again, but that call stops at the index <= 0 check.
			combo.setSelectedIndex(0);
		});
		templatePanel.add(combo);

		JPanel okCancel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");

		okButton.addActionListener(e -> {
			List<StyleRule> rules = new ArrayList<>();
			for (int i = 0; i < ruleListModel.size(); i++) {
				rules.add(ruleListModel.get(i));
			}
			styler.setRules(rules);
			dispose();
		});
		cancelButton.addActionListener(e -> dispose());

		okCancel.add(okButton);
		okCancel.add(cancelButton);

		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(templatePanel, BorderLayout.WEST);
		bottom.add(okCancel, BorderLayout.EAST);
		return bottom;
	}

	private void onAdd() {
		StylerDialogRule dialog = newRuleDialog(null);
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			// New rules are appended at the bottom, so they are evaluated last.
			ruleListModel.addElement(dialog.getRule());
		}
	}

	private void onEdit() {
		int index = ruleList.getSelectedIndex();
		// No selection is ignored silently.
		if (index < 0) return;

		StylerDialogRule dialog = newRuleDialog(ruleListModel.get(index));
		dialog.setVisible(true);
		if (dialog.isConfirmed()) {
			ruleListModel.set(index, dialog.getRule());
		}
	}

	private void onDuplicate() {
		int index = ruleList.getSelectedIndex();
		if (index < 0) return;
		// The copy goes directly below the original; the selection stays on the original.
		ruleListModel.add(index + 1, new StyleRule(ruleListModel.get(index)));
	}

	private void onRemove() {
		int[] indices = ruleList.getSelectedIndices();
		// Descending order keeps the remaining selected indices valid while removing.
		for (int i = indices.length - 1; i >= 0; i--) {
			ruleListModel.remove(indices[i]);
		}
	}

	/**
	 * With several rules selected, only the lowest selected one moves. A move past either end, or
	 * with no selection, returns without change.
	 */
	private void onMove(int delta) {
		int index = ruleList.getSelectedIndex();
		int target = index + delta;
		if (index < 0 || target < 0 || target >= ruleListModel.size()) return;

		StyleRule rule = ruleListModel.remove(index);
		ruleListModel.add(target, rule);
		ruleList.setSelectedIndex(target);
	}

	/**
	 * A null existing value creates a new rule. Shape options follow styler.supportsShapes().
	 */
	private StylerDialogRule newRuleDialog(StyleRule existing) {
		return new StylerDialogRule(this, existing, knownAttributes,
				styler.supportsShapes(), true, false, panel, elementType);
	}
}
