/*
 * Provides a modal Swing dialog that sets one value on every element of a mixed selection in a
 * single step. The constructor first records the custom attribute keys that all elements share. It
 * then builds one checkbox-and-text-field row per editable attribute, under "standard" and "common
 * custom" headers. The attributeComponents map and standardAttributeNames together decide how each
 * row is written. Standard names go through applyStandardAttribute to typed setters, and other
 * names go through setAttribute into each element's attribute map. On OK, applyChanges writes
 * every checked row to each element and deletes any initially shared key whose row was removed.
 * For link selections it can also create reverse-direction links.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class DialogBatchAttribute extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Category label matched by exact string; it picks the standard rows and decides which bottom
	 * buttons are shown.
	 */
	private final String elementType;
	/**
	 * Elements may be of any runtime type; every helper dispatches with instanceof and silently
	 * ignores types it does not know.
	 */
	private final Set<?> elements;
	/**
	 * Becomes true after a successful apply or after at least one inverse link is created, and
	 * stays true even if the dialog is then cancelled.
	 */
	private boolean applied = false;
	private final QuavaRioPanel networkPanel;

	/**
	 * Maps an attribute name to its row: index 0 is the checkbox and index 1 the text field, and
	 * the casts in applyChanges rely on that order. The key set also keeps a name from getting two
	 * rows.
	 */
	private final Map<String, JComponent[]> attributeComponents = new HashMap<>();
	private final JPanel attributesPanel;
	/**
	 * Names in this set are routed to applyStandardAttribute rather than the generic attribute
	 * map, and cannot be re-added or removed as custom rows.
	 */
	private final Set<String> standardAttributeNames = new HashSet<>();

	/**
	 * Snapshot taken once at construction; applyChanges compares the final rows against it to find
	 * keys the user removed, so it must not be recomputed later.
	 */
	private final Set<String> initialCommonCustomAttributes;

	public DialogBatchAttribute(JFrame parent, String elementType, Set<?> elements, QuavaRioPanel networkPanel) {
		super(parent, "Batch Edit " + elements.size() + " " + elementType, true);
		this.elementType = elementType;
		this.elements = elements;
		this.networkPanel = networkPanel;

		setLayout(new BorderLayout(10, 10));
		setSize(500, 400);
		setLocationRelativeTo(parent);

		this.attributesPanel = new JPanel();
		attributesPanel.setLayout(new GridBagLayout());
		attributesPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Must run before populateUiForType, which reads this field through
		// showCommonCustomAttributes.
		this.initialCommonCustomAttributes = discoverCommonCustomAttributes();

		populateUiForType();

		JPanel contentPanel = new JPanel(new BorderLayout());
		// Placing the grid in NORTH keeps the rows packed at the top instead of stretched over the
		// scroll area.
		contentPanel.add(attributesPanel, BorderLayout.NORTH);
		add(new JScrollPane(contentPanel), BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		JPanel customAttrPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton addAttrButton = new ButtonUtils().createActionButtonWithIcon("Add Attriute", "add.svg", 24);
		addAttrButton.addActionListener(e -> addCustomAttributeToView());
		JButton removeAttrButton = new ButtonUtils().createActionButtonWithIcon("Remove Attriute", "delete.svg", 24);
		removeAttrButton.addActionListener(e -> removeCustomAttributeFromView());

		// setAttribute and removeAttribute ignore annotations and count stations, so custom rows
		// would have no effect for them.
		if (!"Annotations".equals(elementType) && !"Counts".equals(elementType)) { // Hide for simple object types
			customAttrPanel.add(addAttrButton);
			customAttrPanel.add(removeAttrButton);
		}
		if ("Links".equals(elementType)) {
			JButton addInverseLinksBtn = new ButtonUtils().createActionButtonWithIcon("Add Inverse Links",
					"add_inverse_link.svg", 24);
			addInverseLinksBtn.addActionListener(e -> addInverseLinksAction());
			customAttrPanel.add(addInverseLinksBtn);
		}
		// The button calls back into the main window, so it only exists when that is the parent.
		// The modal dialog is disposed before switching to the table view.
		if (parent instanceof QuavaRioGuiApp) {
			JButton tableViewBtn = new ButtonUtils().createActionButtonWithIcon("Open in Table View", "table_view.svg",
					24);
			tableViewBtn.setToolTipText("Open in Table View");
			tableViewBtn.addActionListener(e -> {
				dispose();
				((QuavaRioGuiApp) parent).showSelectionInTableView();
			});
			customAttrPanel.add(tableViewBtn);
			JLabel infoLabel = new JLabel(
					"<html><i style='font-size:9px; color:#888888;'>More editing features<br>in the table view</i></html>");
			customAttrPanel.add(infoLabel);
		}
		bottomPanel.add(customAttrPanel, BorderLayout.WEST);

		JPanel applyCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton applyButton = new JButton("OK");
		// applyChanges disposes the dialog only on success, so a failed apply leaves it open for
		// correction.
		applyButton.addActionListener(e -> applyChanges());
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		applyCancelPanel.add(applyButton);
		applyCancelPanel.add(cancelButton);

		bottomPanel.add(applyCancelPanel, BorderLayout.EAST);
		add(bottomPanel, BorderLayout.SOUTH);

		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * Grid rows 0 and 1 hold the separator and the header; addEditableAttribute places each later
	 * row below the lowest occupied one. An empty selection leaves the panel blank.
	 */
	private void populateUiForType() {
		if (elements.isEmpty())
			return;

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 5, 0);
		gbc.gridy = 0;
		attributesPanel.add(new JSeparator(), gbc);
		gbc.gridy = 1;
		JLabel standardLabel = new JLabel("Standard Attributes");
		standardLabel.setFont(standardLabel.getFont().deriveFont(Font.BOLD));
		attributesPanel.add(standardLabel, gbc);

		switch (elementType) {
		case "Nodes":
			addEditableAttribute("Z", "Set Z coordinate for all", true, false);
			break;
		case "Links":
			addEditableAttribute("Freespeed", "Set value for all", true, false);
			addEditableAttribute("Capacity", "Set value for all", true, false);
			addEditableAttribute("Lanes", "Set value for all", true, false);
			addEditableAttribute("Allowed Modes", "e.g., car,bus", true, false);
			break;
		case "Transit Stops":
			addEditableAttribute("Is Blocking", "true or false", true, false);
			break;
		case "DRT Stops":
			addEditableAttribute("Is Blocking", "true or false", true, false);
			break;
		case "Transit Routes":
			addEditableAttribute("Transport Mode", "Set value for all", true, false);
			break;
		case "Plan Activities":
			addEditableAttribute("Type", "Set value for all", true, false);
			addEditableAttribute("End Time (HH:MM:SS)", "leave blank for undef", true, false);
			break;
		case "Plan Legs":
			addEditableAttribute("Mode", "Set value for all", true, false);
			break;
		case "Annotations":
			// An annotation selection may mix comments and drawings. Text is offered only if a
			// comment is present, stroke width only if a drawing is present, and colour in either
			// case.
			boolean hasComments = elements.stream().anyMatch(e -> e instanceof AnnotationManager.Comment);
			boolean hasDrawings = elements.stream().anyMatch(e -> e instanceof AnnotationManager.Drawing);

			if (hasComments) {
				addEditableAttribute("Text", "Set text for all comments", true, false);
			}
			// Color works for both
			addEditableAttribute("Color (Hex)", "e.g., FF0000 or red/blue", true, false);

			if (hasDrawings) {
				addEditableAttribute("Stroke Width", "Set stroke width for drawings", true, false);
			}
			break;
		case "Counts":
			addEditableAttribute("Station Name", "Set name for all selected count stations", true, false);
			break;
		// Facilities get no standard rows, only their shared custom attributes.
		case "Facilities":
		default:
			break;
		}
		showCommonCustomAttributes();
	}

	/**
	 * Creates, for each selected link, a link running back from its to-node to its from-node,
	 * unless one already exists. Each new link copies the original's values and attributes, and
	 * its numeric id is one above the highest in the same network.
	 */
	private void addInverseLinksAction() {
		if (!"Links".equals(elementType))
			return;
		if (networkPanel == null) {
			JOptionPane.showMessageDialog(this,
					"Network panel reference is missing. Please instantiate DialogBatchAttribute with the panel reference to create inverse links.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		int confirm = JOptionPane.showConfirmDialog(this,
				"Create inverse links for all selected links (if they don't already exist)?\nThis will mirror their current attributes.",
				"Confirm Create Inverse Links", JOptionPane.YES_NO_OPTION);
		if (confirm != JOptionPane.YES_OPTION)
			return;

		int createdCount = 0;
		int existedCount = 0;
		int foreignCount = 0;

		Map<Network, Long> nextIdPerNetwork = new HashMap<>();

		for (Object element : elements) {
			Link currentLink = (Link)element;
			// Links the panel cannot place in any loaded network are only counted for the summary.
			Network net = networkPanel.networkHolding(currentLink);
			if (net == null) {
				foreignCount++;
				continue;
			}

			// Computed once per network. Non-digits are stripped from each existing id, the rest
			// is parsed, and the maximum is taken; digit strings too large for a long count as 0.
			// Example: ids "12", "link_40", "a" give 12, 40 and nothing, so the maximum is 40.
			// Note that "l3_7" would read as 37.
			long maxLinkId = nextIdPerNetwork.computeIfAbsent(net, n ->
				n.getLinks().keySet().stream()
					.map(id -> id.toString().replaceAll("[^0-9]", ""))
					.filter(str -> !str.isEmpty())
					.mapToLong(str -> {
						try {
							return Long.parseLong(str);
						} catch (NumberFormatException e) {
							return 0;
						}
					})
					.max()
					.orElse(0L)
			);

			Node fromNode = currentLink.getFromNode();
			Node toNode = currentLink.getToNode();

			// Any outgoing link of the to-node that ends at the from-node counts as an inverse,
			// whatever its modes or attributes.
			boolean inverseExists = toNode.getOutgoingLinks().values().stream()
					.anyMatch(outLink -> outLink.getToNode().equals(fromNode));

			if (inverseExists) {
				existedCount++;
				continue;
			}

			// The incremented id is stored back so that the next link created in the same network
			// gets 42, 43 and so on instead of reusing 41.
			maxLinkId++;
			nextIdPerNetwork.put(net, maxLinkId);
			Id<Link> newLinkId = Id.createIdForLink(String.valueOf(maxLinkId));

			Link newInverseLink = new Link(newLinkId, toNode, fromNode);
			newInverseLink.setLengthMeters(currentLink.getLengthMeters());
			newInverseLink.setFreespeed(currentLink.getFreespeed());
			newInverseLink.setFlowCapacity(currentLink.getFlowCapacity());
			newInverseLink.setNumberOfLanes(currentLink.getNumberOfLanes());
			// A fresh HashSet is passed, so the new link is not handed the same set object that
			// the original returned.
			newInverseLink.setAllowedModes(new HashSet<>(currentLink.getAllowedModes()));
			currentLink.getAttributes()
				.getAsMap()
				.forEach((k, v) -> newInverseLink.getAttributes().putAttribute(k, v));

			net.addLink(newInverseLink);
			createdCount++;
		}

		// The refresh and the applied flag happen only if something was created. paintImmediately
		// redraws synchronously while the modal dialog is still showing.
		if (createdCount > 0) {
			networkPanel.onDataChanged();
			networkPanel.paintImmediately(networkPanel.getBounds());
			applied = true;
		}

		// The skipped-link line appears only when at least one link had no network.
		JOptionPane.showMessageDialog(this,
				"Created " + createdCount + " new inverse links.\n" +
						existedCount + " links already had an inverse." +
						(foreignCount > 0 ? "\n" + foreignCount + " link(s) belong to no loaded network layer and were skipped." : ""),
				"Inverse Links Created",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Each row is placed one grid row below the lowest row already on the panel, so rows stay in
	 * order below the headers. Adding a name that already has a row does nothing.
	 */
	private void addEditableAttribute(String name, String toolTip, boolean isStandard, boolean startChecked) {
		if (attributeComponents.containsKey(name))
			return;

		// Recording the flag makes applyChanges and the remove dialog treat this row as built-in.
		if (isStandard)
			standardAttributeNames.add(name);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 5);
		// Removed rows leave gaps in grid indices; GridBagLayout collapses empty rows, so the
		// layout still looks continuous.
		GridBagLayout layout = (GridBagLayout)attributesPanel.getLayout();
		// Example: after the separator (row 0) and header (row 1), the first attribute row goes to
		// row 2, then 3, and so on.
		int nextRow = 0;
		for (Component existing : attributesPanel.getComponents()) {
			nextRow = Math.max(nextRow, layout.getConstraints(existing).gridy + 1);
		}
		gbc.gridy = nextRow;

		JCheckBox checkBox = new JCheckBox(name);
		checkBox.setToolTipText("Check this box to apply the value on the right to all selected elements.");
		// Rows the user adds by hand start checked, so their value is applied without an extra
		// click. Discovered rows start unchecked, so nothing changes unless the user opts in.
		checkBox.setSelected(startChecked);

		gbc.gridx = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		attributesPanel.add(checkBox, gbc);

		JTextField textField = new JTextField(15);
		textField.setToolTipText(toolTip);

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		attributesPanel.add(textField, gbc);

		attributeComponents.put(name, new JComponent[]{checkBox, textField});

		// Revalidation is needed because rows can be added while the dialog is already visible.
		attributesPanel.revalidate();
		attributesPanel.repaint();
	}

	/**
	 * Intersects the custom keys of all elements: it starts from the first element's keys and
	 * applies retainAll for each later one. It stops early once nothing is left. Example: {a,b}
	 * and {b,c} give {b}.
	 */
	private Set<String> discoverCommonCustomAttributes() {
		if (elements.isEmpty()) {
			return Collections.emptySet();
		}

		Set<String> commonKeys = null;
		for (Object element : elements) {
			if (commonKeys == null) {
				commonKeys = new HashSet<>(getCustomAttributeKeys(element));
			} else {
				commonKeys.retainAll(getCustomAttributeKeys(element));
			}
			// An element type without custom keys, such as an annotation, empties the set here and
			// ends the loop.
			if (commonKeys.isEmpty()) {
				break;
			}
		}
		return commonKeys != null ? commonKeys : Collections.emptySet();
	}

	private void showCommonCustomAttributes() {
		if (!initialCommonCustomAttributes.isEmpty()) {
			GridBagConstraints gbc = new GridBagConstraints();
			// The component count is never below the next free row, because each attribute row
			// adds two components on one grid row. For Links, the separator, the header and four
			// rows make 10, so the header lands below row 5 with empty rows in between.
			gbc.gridy = attributesPanel.getComponentCount();
			gbc.gridwidth = 2;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(10, 0, 5, 0);
			attributesPanel.add(new JSeparator(), gbc);

			gbc.gridy = attributesPanel.getComponentCount();
			JLabel customLabel = new JLabel("Common Custom Attributes");
			customLabel.setFont(customLabel.getFont().deriveFont(Font.BOLD));
			attributesPanel.add(customLabel, gbc);
		}

		// Sorted because the set has no stable order; discovered rows start unchecked.
		for (String key : initialCommonCustomAttributes.stream().sorted().collect(Collectors.toList())) {
			addEditableAttribute(key, "Set custom value for all", false, false);
		}
	}

	/**
	 * A cancelled prompt returns null and does nothing. Re-adding a shared key that was removed
	 * earlier restores its row, so applyChanges no longer deletes that key.
	 */
	private void addCustomAttributeToView() {
		String key = JOptionPane.showInputDialog(this, "Enter name for new or existing attribute:");
		if (key != null && !key.trim().isEmpty()) {
			key = key.trim();
			if (standardAttributeNames.contains(key)) {
				JOptionPane.showMessageDialog(this, "This is a standard attribute and cannot be added again.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (attributeComponents.containsKey(key)) {
				JOptionPane.showMessageDialog(this, "This attribute is already in the edit view.", "Info",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			addEditableAttribute(key, "Set custom value for all", false, true);
		}
	}

	/**
	 * Only custom rows are offered. Removing a row for a key in initialCommonCustomAttributes
	 * marks that key for deletion from every element on OK, while removing a hand-added row just
	 * drops it.
	 */
	private void removeCustomAttributeFromView() {
		List<String> removableKeys = attributeComponents.keySet().stream()
				.filter(key -> !standardAttributeNames.contains(key)).sorted().collect(Collectors.toList());
		if (removableKeys.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No custom attributes to remove from the view.", "Info",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String keyToRemove = (String)JOptionPane.showInputDialog(this, "Select attribute to remove from this edit view:",
				"Remove Attribute View", JOptionPane.PLAIN_MESSAGE, null, removableKeys.toArray(),
				removableKeys.get(0));
		if (keyToRemove != null) {
			JComponent[] components = attributeComponents.remove(keyToRemove);
			if (components != null) {
				attributesPanel.remove(components[0]);
				attributesPanel.remove(components[1]);
				attributesPanel.revalidate();
				attributesPanel.repaint();
			}
		}
	}

	private void applyChanges() {
		try {
			// Keys that were shared at the start but no longer have a row are deleted. Example:
			// shared {zone, note} with the zone row removed gives {zone}.
			Set<String> finalCustomKeysInView = attributeComponents.keySet().stream()
					.filter(key -> !standardAttributeNames.contains(key)).collect(Collectors.toSet());
			Set<String> keysForPhysicalRemoval = new HashSet<>(initialCommonCustomAttributes);
			keysForPhysicalRemoval.removeAll(finalCustomKeysInView);

			boolean performRemoval = false;
			// If the user declines, the checked values are still written and only the deletion is
			// skipped.
			if (!keysForPhysicalRemoval.isEmpty()) {
				int confirm = JOptionPane.showConfirmDialog(this,
						"The following attributes will be REMOVED from all " + elements.size() + " elements:\n"
								+ String.join(", ", keysForPhysicalRemoval) + "\n\nThis action cannot be undone. Continue?",
						"Confirm Attribute Removal", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (confirm == JOptionPane.YES_OPTION) {
					performRemoval = true;
				}
			}

			for (Object element : elements) {
				// Unchecked rows are ignored even if their text field holds a value.
				for (Map.Entry<String, JComponent[]> entry : attributeComponents.entrySet()) {
					JCheckBox checkBox = (JCheckBox)entry.getValue()[0];
					if (checkBox.isSelected()) {
						JTextField textField = (JTextField)entry.getValue()[1];
						String valueStr = textField.getText();
						String attrName = entry.getKey();

						if (standardAttributeNames.contains(attrName)) {
							applyStandardAttribute(element, attrName, valueStr);
						} else {
							setAttribute(element, attrName, parseAttributeValue(valueStr));
						}
					}
				}
				// Deletion runs after the writes for the same element. A key cannot be both
				// written and deleted, because deleted keys have no row.
				if (performRemoval) {
					for (String keyToRemove : keysForPhysicalRemoval) {
						removeAttribute(element, keyToRemove);
					}
				}
			}
			applied = true;
			dispose();
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error applying changes: " + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Dispatches on the element's runtime type, then on the row name. Pairs that match no branch
	 * are ignored.
	 */
	private void applyStandardAttribute(Object element, String attributeName, String value) {
		if (element instanceof Node) {
			if ("Z".equals(attributeName)) {
				try {
					Node node = (Node)element;
					// An unparsable Z is skipped and keeps the old coordinate, unlike the link
					// fields, whose parse errors reach applyChanges.
					double z = Double.parseDouble(value);
					node.setCoord(new MStudioCoord(node.getCoord().getX(), node.getCoord().getY(), z));
				} catch (NumberFormatException e) {
					/* ignore */ }
			}
		} else if (element instanceof Link link) {
			switch (attributeName) {
			case "Freespeed" -> link.setFreespeed(Double.parseDouble(value));
			case "Capacity" -> link.setFlowCapacity(Double.parseDouble(value));
			case "Lanes" -> link.setNumberOfLanes(Double.parseDouble(value));
			case "Allowed Modes" -> {
				// Splits on any run of commas and whitespace, so "car, bus pt" gives {car, bus,
				// pt}. An empty field gives an empty mode set.
				Set<String> modes = Arrays.stream(value.split("[,\\s]+")).map(String::trim).filter(s -> !s.isEmpty())
						.collect(Collectors.toSet());
				link.setAllowedModes(modes);
			}
				default -> {
				}
			}
		} else if (element instanceof PtStopFacility) {
			// Stored as the isBlockingLane attribute. parseBoolean turns anything but "true" (any
			// case) into false.
			if ("Is Blocking".equals(attributeName)) {
				((PtStopFacility)element).getAttributes().putAttribute("isBlockingLane",
						Boolean.parseBoolean(value));
			}
		} else if (element instanceof PtRoute) {
			if ("Transport Mode".equals(attributeName)) {
				((PtRoute)element).setTransportMode(value);
			}
		} else if (element instanceof PlanActivity act) {
			switch (attributeName) {
			case "Type" -> act.setActivityType(value);
			case "End Time (HH:MM:SS)" -> {
				// A blank or whitespace-only field clears the end time instead of being parsed.
				if (value.trim().isEmpty()) {
					act.setEndTimeUndefined();
				} else
					act.setActivityEndTime(MStudioTimeFormatUtils.parseTime(value));
			}
				default -> {
				}
			}
		} else if (element instanceof PlanLeg) {
			if ("Mode".equals(attributeName)) {
				((PlanLeg)element).setTransportMode(value);
			}
		} else if (element instanceof Facility) {
			// No standard editable attributes for simple Facility marker
		} else if (element instanceof AnnotationManager.Comment c) {
			switch (attributeName) {
			// An empty field sets the comment text to an empty string.
			case "Text" -> c.text = value;
			case "Color (Hex)" -> c.color = parseColorLeniently(value, c.color);
			}
		} else if (element instanceof AnnotationManager.Drawing d) {
			switch (attributeName) {
			case "Color (Hex)" -> d.color = parseColorLeniently(value, d.color);
			case "Stroke Width" -> {
				try {
					// An invalid width is printed and leaves the old width in place.
					d.strokeWidth = Float.parseFloat(value);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			}
		} else if (element instanceof CountStation count) {
			if ("Station Name".equals(attributeName)) {
				count.setStationName(value);
			}
		}
	}

	/**
	 * A blank value keeps the fallback. A few colour names match regardless of case, and anything
	 * else gets a "#" prefix if it lacks one and is decoded as hex. Example: "ff0000" becomes
	 * "#ff0000", which is red. A failed decode returns the fallback.
	 */
	private Color parseColorLeniently(String hex, Color fallback) {
		if (hex == null || hex.trim().isEmpty()) {
			return fallback;
		}
		String val = hex.trim().toLowerCase();
		if (val.equals("red")) {
			return Color.RED;
		}
		if (val.equals("green")) {
			return Color.GREEN;
		}
		if (val.equals("blue")) {
			return Color.BLUE;
		}
		if (val.equals("black")) {
			return Color.BLACK;
		}
		if (val.equals("white")) {
			return Color.WHITE;
		}
		if (val.equals("yellow")) {
			return Color.YELLOW;
		}
		if (val.equals("orange")) {
			return Color.ORANGE;
		}
		if (!val.startsWith("#")) {
			val = "#" + val;
		}
		try {
			return Color.decode(val);
		} catch (NumberFormatException e) {
			System.err.println("Could not parse color: " + hex);
			return fallback;
		}
	}

	/**
	 * Each type excludes the keys it exposes as built-in fields, written in lowercase. Types not
	 * listed contribute no keys, which empties the shared set in discoverCommonCustomAttributes.
	 */
	private Set<String> getCustomAttributeKeys(Object element) {
		if (element instanceof Node) {
			return getCustomKeys(((Node)element).getAttributes().getAsMap(), Set.of("x", "y", "z"));
		}
		if (element instanceof Link) {
			return getCustomKeys(((Link)element).getAttributes().getAsMap(),
					Set.of("length", "freespeed", "capacity", "permlanes", "modes"));
		}
		if (element instanceof Person) {
			return getCustomKeys(((Person)element).getAttributes().getAsMap(), Collections.emptySet());
		}
		if (element instanceof PtStopFacility) {
			return getCustomKeys(((PtStopFacility)element).getAttributes().getAsMap(),
					Set.of("x", "y", "linkid", "name", "isblockinglane"));
		}
		if (element instanceof PtRoute) {
			return getCustomKeys(((PtRoute)element).getAttributes().getAsMap(), Collections.emptySet());
		}
		if (element instanceof PlanActivity) {
			return getCustomKeys(((PlanActivity)element).getAttributes().getAsMap(), Collections.emptySet());
		}
		if (element instanceof PlanLeg) {
			return getCustomKeys(((PlanLeg)element).getAttributes().getAsMap(), Collections.emptySet());
		}
		if (element instanceof Facility) {
			return getCustomKeys(((Facility)element).getAttributes().getAsMap(), Set.of("x", "y"));
		}
		if (element instanceof AnnotationManager.Comment) {
			return Collections.emptySet(); // Only show standard attributes
		}
		if (element instanceof AnnotationManager.Drawing) {
			return Collections.emptySet(); // Only show standard attributes
		}
		if (element instanceof CountStation) {
			return Collections.emptySet(); // No custom attributes for counts
		}
		return Collections.emptySet();
	}

	private Set<String> getCustomKeys(Map<String, Object> allAttrs, Set<String> standardKeys) {
		// Only the comparison is lower-cased, so "Capacity" and "capacity" are both excluded while
		// the returned keys keep their original case.
		return allAttrs.keySet().stream().filter(key -> !standardKeys.contains(key.toLowerCase()))
				.collect(Collectors.toSet());
	}

	private void setAttribute(Object element, String key, Object value) {
		// Writes into the element's attribute map. The type list matches removeAttribute and
		// getCustomAttributeKeys, so a type added to one of them should be added to the others.
		if (element instanceof Node) {
			((Node)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof Link) {
			((Link)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof Person) {
			((Person)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof PtStopFacility) {
			((PtStopFacility)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof PtRoute) {
			((PtRoute)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof PlanActivity) {
			((PlanActivity)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof PlanLeg) {
			((PlanLeg)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof Facility) {
			((Facility)element).getAttributes().putAttribute(key, value);
		} else if (element instanceof AnnotationManager.Comment) {
			// No custom attributes
		} else if (element instanceof AnnotationManager.Drawing) {
			// No custom attributes
		} else if (element instanceof CountStation) {
			// No custom attributes
		}
	}

	private void removeAttribute(Object element, String key) {
		// Types without an attribute map are skipped, matching setAttribute.
		if (element instanceof Node) {
			((Node)element).getAttributes().removeAttribute(key);
		} else if (element instanceof Link) {
			((Link)element).getAttributes().removeAttribute(key);
		} else if (element instanceof Person) {
			((Person)element).getAttributes().removeAttribute(key);
		} else if (element instanceof PtStopFacility) {
			((PtStopFacility)element).getAttributes().removeAttribute(key);
		} else if (element instanceof PtRoute) {
			((PtRoute)element).getAttributes().removeAttribute(key);
		} else if (element instanceof PlanActivity) {
			((PlanActivity)element).getAttributes().removeAttribute(key);
		} else if (element instanceof PlanLeg) {
			((PlanLeg)element).getAttributes().removeAttribute(key);
		} else if (element instanceof Facility) {
			((Facility)element).getAttributes().removeAttribute(key);
		} else if (element instanceof AnnotationManager.Comment) {
			// No custom attributes
		} else if (element instanceof AnnotationManager.Drawing) {
			// No custom attributes
		} else if (element instanceof CountStation) {
			// No custom attributes
		}
	}

	/**
	 * Tries int, then double, then boolean, then keeps the text. Examples: "42" gives Integer 42,
	 * "42.0" gives Double, and "3000000000" overflows int and becomes Double 3.0E9. "TRUE" gives
	 * Boolean true, and "NaN" gives a Double. A blank field stores an empty string.
	 */
	private Object parseAttributeValue(String text) {
		if (text == null || text.trim().isEmpty())
			return "";
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e1) {
			try {
				// Double.parseDouble tolerates surrounding spaces where Integer.parseInt does not,
				// so " 5" is stored as Double 5.0.
				return Double.parseDouble(text);
			} catch (NumberFormatException e2) {
				if (text.equalsIgnoreCase("true"))
					return true;
				if (text.equalsIgnoreCase("false"))
					return false;
				return text;
			}
		}
	}

	/**
	 * True once a batch apply succeeded or at least one inverse link was added; false if the
	 * dialog was closed with neither.
	 */
	public boolean isApplied() {
		return applied;
	}

}
