/*
 * Runs a modal dialog that edits the ordered list of link style rules held by a StylerLink. The
 * constructor first collects attribute names into a sorted set from fixed link fields, each link's
 * own attributes, dynamic attribute sources, events of the layer's run and the layer's change
 * timeline. That set feeds both the single-rule editor and the rule builder. All edits (buttons,
 * double-click, templates, builder) act on a working list model, and only onConfirm hands that
 * list to the styler with setRules.
 */
package de.quavario.studio.style;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkChangeTimeline;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StyleRule.ElementType;
import de.quavario.studio.style.StyleRuleGenerator.AnalysisSource;
import de.quavario.studio.style.StyleRuleGenerator.AttributeClassification;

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
 * Rules are shown in application order, top to bottom, and every reordering action here changes
 * that order directly.
 */
public class StylerDialogLink extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	private final QuavaRioPanel panel;
	private final StylerLink styler;
	private final Network network;
	/**
	 * Kept in a TreeSet so the names offered to editors are sorted and a name reported by several
	 * sources appears once.
	 */
	private final Set<String> knownAttributes;

	/**
	 * Working copy of the rules. The styler's list is not replaced until OK, so closing through
	 * Cancel leaves the styler's list as it was.
	 */
	private DefaultListModel<StyleRule> ruleListModel;
	private JList<StyleRule> ruleList;

	/**
	 * Shared by every instance of this dialog and keyed by styler, so reopening the builder for
	 * the same styler reuses its panel and settings. Being a WeakHashMap, an entry can vanish once
	 * its styler is no longer strongly reachable elsewhere.
	 */
	private static final WeakHashMap<StylerLink, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

	/**
	 * The styler must be non-null because its rules are read unconditionally. A null network or
	 * panel only skips the matching attribute sources.
	 */
	public StylerDialogLink(JFrame parent, StylerLink styler, Network network, QuavaRioPanel panel) {

		super(parent, "Link Styler", true);
		this.styler = styler;
		this.panel = panel;
		this.network = network;

		// The fixed link fields are added first so they are offered even when the network has no
		// links or carries no extra attributes.
		knownAttributes = new TreeSet<>();
		knownAttributes.add("id");
		knownAttributes.add("from");
		knownAttributes.add("to");
		knownAttributes.add("length");
		knownAttributes.add("freespeed");
		knownAttributes.add("capacity");
		knownAttributes.add("permlanes");
		knownAttributes.add("modes");
		// Every link contributes its attribute keys, so an attribute present on only one link
		// still becomes selectable.
		if (network != null && network.getLinks() != null) {
			for (Link link : network.getLinks().values()) {
				knownAttributes.addAll(link.getAttributes().getAsMap().keySet());
			}
		}
		if (panel != null && panel.getRailsimDynamicLinkAttributes() != null) {
			knownAttributes.addAll(panel.getRailsimDynamicLinkAttributes().getKnownDynamicAttributeNames());
		}

		// The event-derived names come from the run bound to the layer that holds this network.
		// Without a panel or such a run this source is skipped.
		EventsProcessing linkRun = panel == null ? null : panel.runFor(panel.networkLayerHolding(network));
		if (linkRun != null) {
			knownAttributes.addAll(linkRun.getKnownDynamicLinkAttributesFromEvents());
		}

		// The same layer lookup is repeated to reach its change timeline, whose attribute names
		// are merged in when a timeline exists.
		NetworkLayer styledLayer = panel == null ? null : panel.networkLayerHolding(network);
		NetworkChangeTimeline changeTimeline = styledLayer == null ? null : styledLayer.getChangeTimeline();
		if (changeTimeline != null) {
			knownAttributes.addAll(changeTimeline.getAttributeNames());
		}

		setSize(600, 450);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));
		
		ruleListModel = new DefaultListModel<>();
		// The list model is filled in the order the styler returns its rules, which is the order
		// they are displayed and later written back.
		styler.getRules().forEach(ruleListModel::addElement);
		ruleList = new JList<>(ruleListModel);
		ruleList.setCellRenderer(new StyleRule.Renderer());
		ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		ruleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns the nearest row even for a click in the empty area below
                // the last rule. The bounds check makes sure only a double-click on an actual row
                // opens the editor.
                if (e.getClickCount() == 2) {
                    int index = ruleList.locationToIndex(e.getPoint());
                    if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
                        ruleList.setSelectedIndex(index);
                        onEdit();
                    }
                }
            }
        });
		centerPanel.add(new JScrollPane(ruleList), BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		JButton buildButton = new ButtonUtils().createActionButtonWithIcon("Rule Builder", "add_multiple.svg", 24);
		JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Rule", "add.svg", 24);
		JButton editButton = new ButtonUtils().createActionButtonWithIcon("Edit Rule", "edit_attributes.svg", 24);
		JButton copyButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Rule", "copy.svg", 24);
		JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Rule", "delete.svg", 24);
		JButton upButton = new ButtonUtils().createActionButtonWithIcon("Up", "arrow_up.svg", 24);
		JButton downButton = new ButtonUtils().createActionButtonWithIcon("Down", "arrow_down.svg", 24);

		buttonPanel.add(buildButton);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(addButton);
		buttonPanel.add(editButton);
		buttonPanel.add(copyButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(Box.createVerticalStrut(5));
		buttonPanel.add(upButton);
		buttonPanel.add(downButton);
		centerPanel.add(buttonPanel, BorderLayout.EAST);
		
		JPanel southPanel = new JPanel(new BorderLayout());
		JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		loadDefaultsPanel.add(new JLabel("Load Template:"));

		// The template handler identifies entries purely by their position in this array.
		// Inserting or removing an entry shifts every later index, so the skip list and every case
		// of the switch must be renumbered with it.
		String[] items = new String[] {
				"Select Template...",
				"---",
				"By Attribute (Rule Builder)...",
				"---",
				"Default (All Blue)",
				"By Transport Mode",
				"--- Static Assignment Results ---",
				"By Assigned Hourly Volume (Max ~100)",
				"By Assigned Hourly Volume (Max ~1,000)",
				"By Assigned Hourly Volume (Max ~10,000)",
				"By Assigned Daily Volume (Max ~1,000)",
				"By Assigned Daily Volume (Max ~10,000)",
				"By Assigned Daily Volume (Max ~100,000)",
				"--- Simulation Events ---",
				"By 15-minute Volume (Max ~25)",
				"By 15-minute Volume (Max ~250)",
				"By 15-minute Volume (Max ~2,500)",
				"By Hourly Volume (Max ~100)",
				"By Hourly Volume (Max ~1,000)",
				"By Hourly Volume (Max ~10,000)",
				"By Daily Volume (Max ~1,000)",
				"By Daily Volume (Max ~10,000)",
				"By Daily Volume (Max ~100,000)",
				"By Daily Passengers (Max ~1,000)",
				"By Daily Passengers (Max ~10,000)",
				"By Daily Passengers (Max ~100,000)",
				"By Mode + Hourly Passengers (Max ~100)",
				"By Mode + Hourly Passengers (Max ~1,000)",
				"By Mode + Hourly Passengers (Max ~10,000)"};
		JPanel okCancelPanel = new JPanel();
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okCancelPanel.add(okButton);
		okCancelPanel.add(cancelButton);
		southPanel.add(okCancelPanel, BorderLayout.EAST);
		
		add(centerPanel, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
		
		// Up passes -1 and Down passes +1 as the offset added to the selected index in onMove.
		buildButton.addActionListener(e -> openRuleBuilder());
		addButton.addActionListener(e -> onAdd());
		editButton.addActionListener(e -> onEdit());
		copyButton.addActionListener(e -> onDuplicate());
		removeButton.addActionListener(e -> onRemove());
		upButton.addActionListener(e -> onMove(-1));
		downButton.addActionListener(e -> onMove(1));
		
		JComboBox<String> defaultsCombo = new JComboBox<>(items);
		loadDefaultsPanel.add(defaultsCombo);
		southPanel.add(loadDefaultsPanel, BorderLayout.WEST);

		// An anonymous class is used instead of a lambda so the listener can keep its own
		// isAdjusting flag across calls.
		defaultsCombo.addActionListener(new ActionListener() {
			// Suppresses the event fired when the combo is reset to the placeholder entry
			private boolean isAdjusting = false;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Setting the selection back to index 0 below fires this listener again. The flag
				// makes that nested call return at once.
				if (isAdjusting) return;

				// Indices 0, 1, 3, 6 and 13 are the placeholder, the separators and the section
				// headers, so picking one of them does nothing and leaves the combo as it is.
				int selectedIndex = defaultsCombo.getSelectedIndex();

				// Placeholder, separator and section header entries are not templates
				if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3 ||
						selectedIndex == 6 || selectedIndex == 13) {
					return;
				}

				defaultsCombo.setPopupVisible(false);

				// The combo is reset to the placeholder before any dialog opens, so it never shows
				// a template name and the same template can be chosen again later.
				isAdjusting = true;
				defaultsCombo.setSelectedIndex(0);
				isAdjusting = false;

				// The work is deferred to a later event so the popup closure and combo reset
				// finish before a modal dialog blocks. selectedIndex is captured beforehand
				// because the combo now reads 0.
				SwingUtilities.invokeLater(() -> {
					List<StyleRule> rulesToLoad = null;
					String message = "";

					// Index 2 opens the rule builder, which applies its own confirmation, so no
					// template message is shown for it.
					if (selectedIndex == 2) {
						openRuleBuilder();
						return;
					}

					final String widthAttrHour = "volume_hour";
					final String widthAttrDay = "volume_total";
					final String width15MinAttr = "volume_15min";
					final String widthPaxHourAttr = "passengers_hour";
					final String widthPaxDayAttr = "passengers_total";

					// Each case pairs a confirmation text with a generated rule set. For example,
					// index 8 calls getAssignmentVolumeRules(1_000, "assign_volume_hour"), and
					// index 27 combines mode colours with a passengers_hour width scale up to
					// 1,000. An index with no case leaves rulesToLoad null, and nothing is
					// applied.
					switch (selectedIndex) {
						case 4:
							message = "This will replace all current rules with a single default rule that colors all links blue.";
							rulesToLoad = StylerLink.getDefaultAllBlue();
							break;
						case 5:
							message = "This replaces rules with a set that colors links based on their allowed transport modes (e.g., rail, pt, car).";
							rulesToLoad = StylerLink.getTransportModeRules();
							break;
						case 7:
							message = "Width scale for static assigned hourly link volume (assign_volume_hour) up to ~100.";
							rulesToLoad = StylerLink.getAssignmentVolumeRules(100, "assign_volume_hour");
							break;
						case 8:
							message = "Width scale for static assigned hourly link volume (assign_volume_hour) up to ~1,000.";
							rulesToLoad = StylerLink.getAssignmentVolumeRules(1_000, "assign_volume_hour");
							break;
						case 9:
							message = "Width scale for static assigned hourly link volume (assign_volume_hour) up to ~10,000.";
							rulesToLoad = StylerLink.getAssignmentVolumeRules(10_000, "assign_volume_hour");
							break;
						case 10:
							message = "Width scale for static assigned daily link volume (assign_volume_total) up to ~1,000.";
							rulesToLoad = StylerLink.getAssignmentVolumeRules(1_000, "assign_volume_total");
							break;
						case 11:
							message = "Width scale for static assigned daily link volume (assign_volume_total) up to ~10,000.";
							rulesToLoad = StylerLink.getAssignmentVolumeRules(10_000, "assign_volume_total");
							break;
						case 12:
							message = "Width scale for static assigned daily link volume (assign_volume_total) up to ~100,000.";
							rulesToLoad = StylerLink.getAssignmentVolumeRules(100_000, "assign_volume_total");
							break;
						case 14:
							message = "This replaces rules with a blue width scale for 15-minutes link volumes up to ~25.\nThis assumes a dynamic attribute named 'volume_15min' exists.";
							rulesToLoad = StylerLink.getVolumeRules(25, width15MinAttr);
							break;
						case 15:
							message = "This replaces rules with a blue width scale for 15-minutes link volumes up to ~250.\nThis assumes a dynamic attribute named 'volume_15min' exists.";
							rulesToLoad = StylerLink.getVolumeRules(250, width15MinAttr);
							break;
						case 16:
							message = "This replaces rules with a blue width scale for 15-minutes link volumes up to ~2,500.\nThis assumes a dynamic attribute named 'volume_15min' exists.";
							rulesToLoad = StylerLink.getVolumeRules(2_500, width15MinAttr);
							break;
						case 17:
							message = "This replaces rules with a blue width scale for hourly link volumes up to ~100.\nThis assumes a dynamic attribute named 'volume_hour' exists.";
							rulesToLoad = StylerLink.getVolumeRules(100, widthAttrHour);
							break;
						case 18:
							message = "This replaces rules with a blue width scale for hourly link volumes up to ~1,000.\nThis assumes a dynamic attribute named 'volume_hour' exists.";
							rulesToLoad = StylerLink.getVolumeRules(1_000, widthAttrHour);
							break;
						case 19:
							message = "This replaces rules with a blue width scale for hourly link volumes up to ~10,000.\nThis assumes a dynamic attribute named 'volume_hour' exists.";
							rulesToLoad = StylerLink.getVolumeRules(10_000, widthAttrHour);
							break;
						case 20:
							message = "This replaces rules with a blue width scale for daily link volumes up to ~1,000.\nThis assumes a dynamic attribute named 'volume_total' exists.";
							rulesToLoad = StylerLink.getVolumeRules(1_000, widthAttrDay);
							break;
						case 21:
							message = "This replaces rules with a blue width scale for daily link volumes up to ~10,000.\nThis assumes a dynamic attribute named 'volume_total' exists.";
							rulesToLoad = StylerLink.getVolumeRules(10_000, widthAttrDay);
							break;
						case 22:
							message = "This replaces rules with a blue width scale for daily link volumes up to ~100,000.\nThis assumes a dynamic attribute named 'volume_total' exists.";
							rulesToLoad = StylerLink.getVolumeRules(100_000, widthAttrDay);
							break;
						case 23:
							message = "This replaces rules with a blue width scale for daily link passengers up to ~1,000.\nThis assumes a dynamic attribute named 'passengers_total' exists.";
							rulesToLoad = StylerLink.getVolumeRules(1_000, widthPaxDayAttr);
							break;
						case 24:
							message = "This replaces rules with a blue width scale for daily link passengers up to ~10,000.\nThis assumes a dynamic attribute named 'passengers_total' exists.";
							rulesToLoad = StylerLink.getVolumeRules(10_000, widthPaxDayAttr);
							break;
						case 25:
							message = "This replaces rules with a blue width scale for daily link passengers up to ~100,000.\nThis assumes a dynamic attribute named 'passengers_total' exists.";
							rulesToLoad = StylerLink.getVolumeRules(100_000, widthPaxDayAttr);
							break;
						case 26:
							message = "This replaces all rules with a combined set for advanced visualization:\n\n"
									+ " • COLOR is set by transport mode.\n"
									+ " • WIDTH is set by hourly passengers (up to ~100).";
							rulesToLoad = StylerLink.getCombinedModeAndVolumeRules(100, widthPaxHourAttr);
							break;
						case 27:
							message = "This replaces all rules with a combined set for advanced visualization:\n\n"
									+ " • COLOR is set by transport mode.\n"
									+ " • WIDTH is set by hourly passengers (up to ~1,000).";
							rulesToLoad = StylerLink.getCombinedModeAndVolumeRules(1_000, widthPaxHourAttr);
							break;
						case 28:
							message = "This replaces all rules with a combined set for advanced visualization:\n\n"
									+ " • COLOR is set by transport mode.\n"
									+ " • WIDTH is set by hourly passengers (up to ~10,000).";
							rulesToLoad = StylerLink.getCombinedModeAndVolumeRules(10_000, widthPaxHourAttr);
							break;
					}

					// A null or empty template result is ignored silently. Otherwise the user must
					// confirm, and Yes replaces the entire working list while No keeps it
					// untouched.
					if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
						int choice = JOptionPane.showConfirmDialog(
								StylerDialogLink.this,
								"Apply this template?\n\n" + message,
								"Confirm Template Replacement",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);

						if (choice == JOptionPane.YES_OPTION) {
							ruleListModel.clear();
							rulesToLoad.forEach(ruleListModel::addElement);
						}
					}
				});
			}
		});
		
		// OK is the only button that writes rules back. Cancel simply disposes, discarding every
		// change made in this dialog.
		okButton.addActionListener(e -> onConfirm());
		cancelButton.addActionListener(e -> dispose());
		
		UIUtils.addCloseOnWShortcut(this);

	}

	/**
	 * Replaces the working list with the given rules and clears the selection. A null list is
	 * ignored, and the styler itself is only updated later through onConfirm.
	 */
	public void showRules(java.util.List<StyleRule> rules) {
			if (rules == null) return;
			ruleListModel.clear();
			rules.forEach(ruleListModel::addElement);
			this.ruleList.clearSelection();
			this.ruleList.repaint();
	}

	/**
	 * Selects and scrolls to the rule only if that exact object is in the list. Any other rule, or
	 * null, leaves the selection unchanged.
	 */
	public void highlightRule(StyleRule rule) {
		if (rule == null) return;
		int idx = indexOfRule(rule);
		if (idx < 0) return;
		ruleList.setSelectedIndex(idx);
		ruleList.ensureIndexIsVisible(idx);
	}

	/**
	 * Writing an element back with set makes the model fire a contents-changed event, so the row
	 * is re-rendered with the rule's current values even though the object did not change.
	 */
	public void refreshRule(StyleRule rule) {
		if (rule == null) return;
		int idx = indexOfRule(rule);
		// When the rule is not found, each entry is set again so every row re-renders, and the
		// selection is left alone.
		if (idx < 0) {
			// Rule not in the list: re-set every entry so the renderer picks up changes
			for (int i = 0; i < ruleListModel.getSize(); i++) {
				ruleListModel.set(i, ruleListModel.getElementAt(i));
			}
			ruleList.repaint();
			return;
		}
		ruleListModel.set(idx, rule);
		ruleList.setSelectedIndex(idx);
		ruleList.ensureIndexIsVisible(idx);
		ruleList.repaint();
	}

	/**
	 * Matches by reference (==) rather than equals, so a duplicate made by onDuplicate is told
	 * apart from its source even when their contents are equal. Returns -1 when the rule is
	 * absent.
	 */
	private int indexOfRule(StyleRule rule) {
		for (int i = 0; i < ruleListModel.getSize(); i++) {
			if (ruleListModel.getElementAt(i) == rule) return i;
		}
		return -1;
	}
	
	/**
	 * A cached builder for this styler is reused and only refreshed with a new classification.
	 * Otherwise a new builder is created and cached, so the classification is recomputed on every
	 * opening.
	 */
	private void openRuleBuilder() {
		UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(styler);

		// The wait cursor covers attribute classification, which can take noticeable time before
		// the builder appears.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		AttributeClassification classification =
				StyleRuleGenerator.classifyAttributes(
						knownAttributes,
						ElementType.LINK,
						panel,
						AnalysisSource.forNetwork(network));

		setCursor(Cursor.getDefaultCursor());

		if (ruleDialog == null) {
			ruleDialog = new UnifiedRuleDialog(classification, ElementType.LINK, panel, AnalysisSource.forNetwork(network));
			ruleBuilderCache.put(styler, ruleDialog);
		} else {
			ruleDialog.updateAttributes(classification);
		}

		// The builder panel is shown as the message of a confirm dialog. OK with a non-empty
		// result replaces the whole working list, while Cancel or an empty result keeps the
		// current rules.
		int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			java.util.List<StyleRule> newRules = ruleDialog.generateRules();
			if (newRules != null && !newRules.isEmpty()) {
				ruleListModel.clear();
				newRules.forEach(ruleListModel::addElement);
			}
		}
	}

	/**
	 * Public so other code can open the rule editor configured for links with this dialog's
	 * attribute names. Passing null is how onAdd requests a new rule.
	 */
	public StylerDialogRule newRuleDialog(StyleRule rule) {
		return new StylerDialogRule(this, rule, knownAttributes, false, true, false, panel, ElementType.LINK, AnalysisSource.forNetwork(network));
	}
	
	/**
	 * A confirmed new rule is inserted at index 0, so it becomes the first rule in the
	 * top-to-bottom order. A cancelled editor adds nothing.
	 */
	private void onAdd() {
		StylerDialogRule dialog = newRuleDialog(null);
		dialog.setVisible(true);
		if (dialog.isConfirmed())
			ruleListModel.add(0, dialog.getRule());
	}

	/**
	 * JList's getSelectedIndex returns the smallest selected index, so with several rows selected
	 * only the topmost is copied. Selecting index 2, for example, puts the copy at 3 and selects
	 * it.
	 */
	private void onDuplicate() {
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

		StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
		// The copy constructor yields a distinct object, so identity lookups in indexOfRule treat
		// the copy and its source as separate rules.
		StyleRule newRule = new StyleRule(selectedRule);

		ruleListModel.add(selectedIndex + 1, newRule);

		ruleList.setSelectedIndex(selectedIndex + 1);
	}

	/**
	 * Edits the topmost selected rule. The result replaces it at the same position only when the
	 * editor reports confirmation, and cancelling leaves the list unchanged.
	 */
	private void onEdit() {
		int selectedIndex = ruleList.getSelectedIndex();
		if (selectedIndex == -1) {
			JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
		StylerDialogRule dialog = newRuleDialog(ruleToEdit);
		
		dialog.setVisible(true);
		
		if (dialog.isConfirmed()) {
			ruleListModel.set(selectedIndex, dialog.getRule());
		}
	}
	
	/**
	 * Indices are removed from the highest down, because removing a lower one first would shift
	 * the rest. With rows 1 and 3 selected, removing 1 first would make the second call delete the
	 * rule originally at 4. An empty selection silently does nothing.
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
	 * Moves a single selected rule one step; any other selection count gets a warning. A move past
	 * either end is ignored, for example index 0 with direction -1 gives newIndex -1, which fails
	 * the range check.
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
			// The rule is removed and reinserted at the new position, then reselected so repeated
			// clicks keep moving the same rule.
			StyleRule rule = ruleListModel.remove(selectedIndex);
			ruleListModel.add(newIndex, rule);
			ruleList.setSelectedIndex(newIndex);
		}
	}
	
	/**
	 * Copies the working list in display order into a new list, hands it to the styler and closes
	 * the dialog.
	 */
	private void onConfirm() {
		List<StyleRule> newRules = new ArrayList<>();
		for (int i = 0; i < ruleListModel.getSize(); i++) {
			newRules.add(ruleListModel.getElementAt(i));
		}
		styler.setRules(newRules);
		dispose();
	}

}
