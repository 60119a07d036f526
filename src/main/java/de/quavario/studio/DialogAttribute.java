/*
 * Shows one model object (a network node or link, a person, facility, transit stop or route, a
 * plan activity or leg, or an annotation comment or drawing) as label and text-field rows in a
 * modal dialog, and writes edits back on OK. Each constructor stores the object, builds the frame
 * with initUI, then fills the rows through a type-specific populate method. Rows live in
 * componentMap under their label text, and applyChanges picks an apply method by the object's type
 * that reads the same keys back. Rows with a remove button are custom attributes and are synced to
 * the object's attribute map.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Route;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.network.DialogNodeView;
import de.quavario.studio.population.PlanElementId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The dialog is created modal, so setVisible(true) blocks the caller until dispose runs. The
 * caller can then read isApplied to learn whether OK succeeded or the nested node viewer applied
 * changes.
 */
public class DialogAttribute extends JDialog {

	private static final long serialVersionUID = 1L;

	private Object element; // the edited object (network, population, transit or annotation element)
	private JPanel attributePanel;
	/**
	 * Stays false on Cancel or on a failed apply. applyChanges sets it to true after the apply
	 * method returns without throwing, and showNodeViewAction sets it when the nested viewer
	 * reports its own changes.
	 */
	private boolean applied = false; 

	/**
	 * Grid row for the next added row. It only grows, so removing a row leaves its index empty,
	 * and later rows still go below all existing ones.
	 */
	private int gridY = 0; 

	
	/**
	 * Only the link constructor sets it, from the panel's networkHolding lookup, so it stays null
	 * for every other element type. addOrShowInverseLinkAction warns the user when it is null.
	 */
	private Network network;
	/**
	 * Set only by the node and link constructors. showNodeViewAction and
	 * addOrShowInverseLinkAction do nothing while it is null.
	 */
	private QuavaRioPanel networkPanel;
	
	
	
	/**
	 * Keeps the widgets of one row together, so removeCustomAttributeUI can take them all off the
	 * panel and the apply methods can read the field.
	 */
	private static class AttributeRowComponents {
		final JLabel label;
		final JTextField textField;
		JButton removeButton; // Is only set for custom attributes


		AttributeRowComponents(JLabel label, JTextField textField) {
			this.label = label;
			this.textField = textField;
		}
	}
	
	/**
	 * Keyed by the row label without its colon, e.g. "X" or "Allowed Modes". The apply methods
	 * fetch values by these literal keys, so a renamed label must be renamed in both places.
	 * Adding a row under an existing key replaces its map entry.
	 */
	private Map<String, AttributeRowComponents> componentMap = new HashMap<>();


	// Konstruktoren
	public DialogAttribute(JFrame parent, Node node, QuavaRioPanel networkPanel) {
		super(parent, "Edit Node Attributes: " + node.getId(), true);
		this.element = node;
		this.networkPanel = networkPanel;
		// initUI must run after element is assigned, because it picks which buttons to show from
		// the element's type. The populate call must follow initUI, because it adds rows to the
		// attributePanel that initUI creates.
		initUI(parent);
		populateNodeAttributes(node);

	}

	public DialogAttribute(JFrame parent, Person person) {
		super(parent, "Edit Person Attributes: " + person.getId(), true);
		this.element = person;
		initUI(parent);
		populatePersonAttributes(person);
	}

	public DialogAttribute(JFrame parent, Facility facility) {
		super(parent, "Edit Facility Attributes: " + facility.getId(), true);
		this.element = facility;
		initUI(parent);
		populateFacilityAttributes(facility);		
		UIUtils.addCloseOnWShortcut(this);
	}

	public DialogAttribute(JFrame parent, Link link, QuavaRioPanel networkPanel) {
		super(parent, "Edit Link Attributes: " + link.getId(), true);
		this.element = link;
		this.networkPanel = networkPanel;
		// Resolved before initUI and kept for the inverse-link action, which needs a network to
		// add a new link to.
		this.network = networkPanel.networkHolding(link);
		initUI(parent);
		populateLinkAttributes(link);
	}

	/**
	 * Package-private accessor; it returns null for every dialog not built from a link.
	 */
	Network resolvedNetwork() {
		return network;
	}

	public DialogAttribute(JFrame parent, PtStopFacility stop) { 
		super(parent, "Edit Stop Facility Attributes: " + stop.getId(), true);
		this.element = stop;
		initUI(parent);
		populateStopFacilityAttributes(stop);
	}

	public DialogAttribute(JFrame parent, PtRoute route) { 
		super(parent, "Edit Transit Route Attributes: " + route.getId(), true);
		this.element = route;
		initUI(parent);
		populateTransitRouteAttributes(route);
	}

	public DialogAttribute(JFrame parent, PlanActivity activity, PlanElementId id) {
		super(parent, "Edit Activity: Person " + id.personId() + " (Element " + id.elementIndex() + ")", true);
		this.element = activity;
		initUI(parent);
		populateActivityAttributes(activity, id);
	}

	public DialogAttribute(JFrame parent, PlanLeg leg, PlanElementId id) {
		super(parent, "Edit Leg: Person " + id.personId() + " (Element " + id.elementIndex() + ")", true);
		this.element = leg;
		initUI(parent);
		populateLegAttributes(leg, id);
	}

	public DialogAttribute(JFrame parent, AnnotationManager.Comment comment) {
		super(parent, "Edit Comment: " + comment.id, true);
		this.element = comment;
		initUI(parent);
		populateCommentAttributes(comment);
	}

	public DialogAttribute(JFrame parent, AnnotationManager.Drawing drawing) {
		super(parent, "Edit Drawing: " + drawing.id, true);
		this.element = drawing;
		initUI(parent);
		populateDrawingAttributes(drawing);
	}

	private void populateCommentAttributes(AnnotationManager.Comment comment) {
		// Comment and drawing rows are all marked non-custom, so no remove buttons appear and no
		// attribute map is synced. The ID row is read-only.
		addAttributeFieldUI("ID", comment.id.toString(), false, false);
		addAttributeFieldUI("Text", comment.text, true, false);
		// Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits. Opaque red
		// (getRGB 0xFFFF0000) is shown as #FF0000, the form Color.decode reads back in
		// applyCommentChanges.
		addAttributeFieldUI("Color (Hex)", String.format("#%06X", (0xFFFFFF & comment.color.getRGB())), true, false);
		addAttributeFieldUI("X", comment.position.getX(), true, false);
		addAttributeFieldUI("Y", comment.position.getY(), true, false);
		revalidateAndRepaintAttributePanel();
	}

	private void populateDrawingAttributes(AnnotationManager.Drawing drawing) {
		addAttributeFieldUI("ID", drawing.id.toString(), false, false);
		addAttributeFieldUI("Tool", drawing.tool.name(), false, false);
		addAttributeFieldUI("Color (Hex)", String.format("#%06X", (0xFFFFFF & drawing.color.getRGB())), true, false);
		// The stroke width is editable. The point count is shown read-only as a number and is
		// never written back.
		addAttributeFieldUI("Stroke Width", drawing.strokeWidth, true, false);
		addAttributeFieldUI("Points", drawing.points.size(), false, false);
		revalidateAndRepaintAttributePanel();
	}
	

	private void populateFacilityAttributes(Facility facility) {
		// Facility rows are ID, X and Y. Every entry of the facility's attribute map is then shown
		// as a custom row, with no keys filtered out.
		addAttributeFieldUI("ID", facility.getId().toString(), false, false);
		addAttributeFieldUI("X", facility.getCoord().getX(), true, false);
		addAttributeFieldUI("Y", facility.getCoord().getY(), true, false);

		facility.getAttributes().getAsMap().forEach((key, value) -> addAttributeFieldUI(key, value, true, true));
		revalidateAndRepaintAttributePanel();
	}
	
	private void applyFacilityChanges(Facility facility) {
		// Both coordinates are parsed before setCoord, so a non-numeric X or Y throws to
		// applyChanges before the facility is touched.
		MStudioCoord newCoord = new MStudioCoord(
				Double.parseDouble(getFieldValue("X")),
				Double.parseDouble(getFieldValue("Y"))
				);
		facility.setCoord(newCoord);
		
		// Only custom rows carry a remove button. Standard rows such as X and Y never have one, so
		// they stay out of the attribute sync.
		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());
		// The current keys are gathered into a separate set first. Any key the user removed from
		// the dialog is then dropped from the facility.
		Set<String> oldCustomKeys = new HashSet<>(facility.getAttributes().getAsMap().keySet());
		oldCustomKeys.stream()
		.filter(oldKey -> !customKeysInDialog.contains(oldKey))
		.forEach(facility.getAttributes()::removeAttribute);

		// Every remaining custom row is written back, new or unchanged, with its type re-derived
		// from the text. For example, a stored string "5" is shown as 5 and is saved again as
		// Integer 5.
		for (String key : customKeysInDialog) {
			facility.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	private void populatePersonAttributes(Person person) {
		// A person shows only its read-only ID plus its custom attributes, and applyPersonChanges
		// syncs just those attributes.
		addAttributeFieldUI("ID", person.getId().toString(), false, false);

		person.getAttributes().getAsMap().forEach((key, value) -> addAttributeFieldUI(key, value, true, true));
		revalidateAndRepaintAttributePanel();
	}

	private void populateActivityAttributes(PlanActivity activity, PlanElementId id) {
		// Person ID, plan index and element index come from the PlanElementId and are read-only.
		// They identify the element rather than store an attribute.
		addAttributeFieldUI("Person ID", id.personId().toString(), false, false);
		addAttributeFieldUI("Plan Index", id.planIndex(), false, false);
		addAttributeFieldUI("Element Index", id.elementIndex(), false, false);
		addAttributeFieldUI("Type", activity.getType(), true, false);
		addAttributeFieldUI("X", activity.getCoord().getX(), true, false);
		addAttributeFieldUI("Y", activity.getCoord().getY(), true, false);

		// An end time that is null or undefined is shown as an empty field. applyActivityChanges
		// maps an empty field back to undefined, so the round trip keeps the time unset.
		String endTimeStr = "";
		if (activity.getActivityEndTime() != null && activity.getActivityEndTime().isDefined()) {
			endTimeStr = MStudioTimeFormatUtils.writeTime(activity.getActivityEndTime().inSeconds(), "HH:MM:SS");
		}
		addAttributeFieldUI("End Time (HH:MM:SS)", endTimeStr, true, false);

		String maxDurStr = "";
		// Same empty-field convention as the end time: nothing shown when null or undefined.
		if (activity.getMaximumDuration() != null && activity.getMaximumDuration().isDefined()) {
			maxDurStr = MStudioTimeFormatUtils.writeTime(activity.getMaximumDuration().inSeconds(), "HH:MM:SS");
		}
		addAttributeFieldUI("Max Duration (HH:MM:SS)", maxDurStr, true, false);

		activity.getAttributes().getAsMap().forEach((k,v) -> addAttributeFieldUI(k, v, true, true));
		revalidateAndRepaintAttributePanel();
	}

	private void populateLegAttributes(PlanLeg leg, PlanElementId id) {
		addAttributeFieldUI("Person ID", id.personId().toString(), false, false);
		addAttributeFieldUI("Plan Index", id.planIndex(), false, false);
		addAttributeFieldUI("Element Index", id.elementIndex(), false, false);
		// Mode is the only editable standard field of a leg. The route row from addRouteFieldUI is
		// a read-only summary.
		addAttributeFieldUI("Mode", leg.getTransportMode(), true, false);
		
		addRouteFieldUI(leg.getRoute());

		leg.getAttributes().getAsMap().forEach((k,v) -> addAttributeFieldUI(k, v, true, true));
		revalidateAndRepaintAttributePanel();
	}
	
	/**
	 * Builds a one-line summary from type, distance and link count. Type "network", distance
	 * 1234.56 and description "1 2 3" give "Network (1234.6 m) - 3 links", with the decimal sign
	 * following the default locale. A negative distance is left out, and a null route gives
	 * "None".
	 */
	private String getRouteSummary(Route route) {
		if (route == null) return "None";
		StringBuilder sb = new StringBuilder();
		if (route.getType() != null) {
			// Upper-cases only the first character, so "network" becomes "Network".
			sb.append(route.getType().substring(0, 1).toUpperCase() + route.getType().substring(1));
		} else {
			sb.append("Route");
		}
		if (route.getDistance() >= 0) {
			sb.append(" (").append(String.format("%.1f", route.getDistance())).append(" m)");
		}
		String desc = route.getRouteDescription();
		if (desc != null && !desc.isBlank()) {
			// The count is the number of whitespace-separated tokens after trimming, so " 10  11
			// 12 " counts 3.
			int linkCount = desc.trim().split("\\s+").length;
			sb.append(" - ").append(linkCount).append(" links");
		}
		return sb.toString();
	}

	/**
	 * Shows the full route in a modal message box: a read-only, word-wrapping monospaced text area
	 * inside a 400 by 300 scroll pane. A null route shows nothing.
	 */
	private void showRouteDetails(Route route) {
		if (route == null) return;
		StringBuilder sb = new StringBuilder();
		sb.append("Type: ").append(route.getType()).append("\n");
		sb.append("Start Link: ").append(route.getStartLinkId()).append("\n");
		sb.append("End Link: ").append(route.getEndLinkId()).append("\n");
		sb.append("Distance: ").append(route.getDistance()).append(" m\n");
		// Travel time is listed only when it is defined.
		if (route.getTravelTime().isDefined()) {
			sb.append("Travel Time: ").append(MStudioTimeFormatUtils.writeTime(route.getTravelTime().inSeconds())).append("\n");
		}
		sb.append("Vehicle Ref: ").append(route.getVehicleId()).append("\n");
		sb.append("\n--- Route Sequence (Link IDs) ---\n");
		String desc = route.getRouteDescription();
		if (desc != null && !desc.isBlank()) {
			sb.append(desc);
		} else {
			sb.append("(No link sequence provided)");
		}

		JTextArea textArea = new JTextArea(sb.toString());
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
		JScrollPane scroll = new JScrollPane(textArea);
		scroll.setPreferredSize(new Dimension(400, 300));

		JOptionPane.showMessageDialog(this, scroll, "Route Details", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Adds the route row by hand instead of through addAttributeFieldUI, so it can place a view
	 * button in the third column. The row is stored under "Route" with no remove button, so no
	 * apply method treats it as a custom attribute.
	 */
	private void addRouteFieldUI(Route route) {
		GridBagConstraints gbc = new GridBagConstraints();
		JLabel label = new JLabel("Route:");
		gbc.gridx = 0; gbc.gridy = gridY; gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 2, 2, 10);
		attributePanel.add(label, gbc);

		JTextField textField = new JTextField(getRouteSummary(route));
		textField.setEditable(false); // view-only
		gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 2, 2, 2);
		attributePanel.add(textField, gbc);
		
		if (route != null) {
			// The view button is added only for a non-null route, since showRouteDetails has
			// nothing to show otherwise.
			JButton viewBtn = new ButtonUtils().createActionButtonWithIcon(null, "find.svg", 16);
			// When the button comes back without an icon, a text label is used instead.
			if (viewBtn.getIcon() == null) viewBtn.setText("View"); 
			viewBtn.setToolTipText("View full route details");
			viewBtn.addActionListener(e -> showRouteDetails(route));
			gbc.gridx = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(2, 5, 2, 2);
			attributePanel.add(viewBtn, gbc);
		}
		
		componentMap.put("Route", new AttributeRowComponents(label, textField));
		gridY++;
	}

	private void applyCommentChanges(AnnotationManager.Comment comment) {
		comment.text = getFieldValue("Text");
		// A color string that Color.decode cannot parse is ignored and the old color is kept. A
		// bad X or Y, however, throws to applyChanges, which keeps the dialog open.
		try { comment.color = Color.decode(getFieldValue("Color (Hex)")); } catch (NumberFormatException e) {}
		comment.position = new MStudioCoord(Double.parseDouble(getFieldValue("X")), Double.parseDouble(getFieldValue("Y")));
	}

	private void applyDrawingChanges(AnnotationManager.Drawing drawing) {
		// Both rows fail softly: an unparsable color or stroke width leaves the old value. So
		// these rows never make a drawing apply report an input error.
		try { drawing.color = Color.decode(getFieldValue("Color (Hex)")); } catch (NumberFormatException e) {}
		try { drawing.strokeWidth = Float.parseFloat(getFieldValue("Stroke Width")); } catch (NumberFormatException e) {}
	}

	private void applyActivityChanges(PlanActivity activity) {
		activity.setActivityType(getFieldValue("Type"));
		activity.setCoord(new MStudioCoord(
				Double.parseDouble(getFieldValue("X")),
				Double.parseDouble(getFieldValue("Y"))
				));

		// An empty field clears the end time through setEndTimeUndefined. Otherwise parseTime's
		// NumberFormatException is rethrown with a message naming the field and the text, which
		// applyChanges shows to the user.
		String endTimeStr = getFieldValue("End Time (HH:MM:SS)").trim();
		if (!endTimeStr.isEmpty()) {
			try {
				activity.setActivityEndTime(MStudioTimeFormatUtils.parseTime(endTimeStr));
			} catch (NumberFormatException e) {
				throw new NumberFormatException("Invalid end time format: " + endTimeStr);
			}
		} else {
			activity.setEndTimeUndefined();
		}

		// Same handling as the end time: empty means undefined, and a parse error is rethrown with
		// the text.
		String maxDurStr = getFieldValue("Max Duration (HH:MM:SS)").trim();
		if (!maxDurStr.isEmpty()) {
			try {
				activity.setMaximumDuration(MStudioTimeFormatUtils.parseTime(maxDurStr));
			} catch (NumberFormatException e) {
				throw new NumberFormatException("Invalid maximum duration format: " + maxDurStr);
			}
		} else {
			activity.setMaximumDurationUndefined();
		}

		// Custom attributes are synced as in applyFacilityChanges. Activity keys missing from the
		// dialog are removed, then every dialog custom key is written.
		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());
		Set<String> oldCustomKeys = activity.getAttributes().getAsMap().keySet();
		oldCustomKeys.stream().filter(oldKey -> !customKeysInDialog.contains(oldKey)).forEach(activity.getAttributes()::removeAttribute);
		for (String key : customKeysInDialog) {
			activity.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	private void applyLegChanges(PlanLeg leg) {
		leg.setTransportMode(getFieldValue("Mode"));
		
		// Only the mode and the custom attributes are editable here; the route is view-only.
		
		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());
		Set<String> oldCustomKeys = leg.getAttributes().getAsMap().keySet();
		oldCustomKeys.stream().filter(oldKey -> !customKeysInDialog.contains(oldKey)).forEach(leg.getAttributes()::removeAttribute);
		for (String key : customKeysInDialog) {
			leg.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	/**
	 * Creates the frame shared by all element types: a scrollable attribute grid in the centre and
	 * a button bar at the bottom. Only the button bar depends on element and parent.
	 */
	private void initUI(JFrame parent) {
		setLayout(new BorderLayout());
		setSize(450, 600);
		setLocationRelativeTo(parent);

		attributePanel = new JPanel(new GridBagLayout());
		attributePanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel contentPanel = new JPanel(new BorderLayout());
		// Placing the grid at NORTH keeps it at its preferred height, so rows stay packed at the
		// top instead of spreading over the 600-pixel-high dialog.
		contentPanel.add(attributePanel, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		add(scrollPane, BorderLayout.CENTER);

		// buttonpanel
		JPanel buttonPanelOuter = new JPanel(new BorderLayout());
		JPanel addAttPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Comments and drawings have a fixed set of fields, so they get no add-attribute button.
		if (!(element instanceof AnnotationManager.Comment) && !(element instanceof AnnotationManager.Drawing)) {
			JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add Custom Attribute", "add.svg", 24);		
				addAttributeButton.addActionListener(e -> addCustomAttributeInput());
				addAttPanel.add(addAttributeButton);
		}
		
		// Add inverse Link button
		if (element instanceof Link) {
			// A link gets both the inverse-link action and a node-viewer button for its to-node. A
			// node gets only the node viewer.
			final JButton inverseLinkButton = new ButtonUtils().createActionButtonWithIcon("Add/Show Inverse Link", "add_inverse_link.svg", 24);		
			inverseLinkButton.addActionListener(e -> addOrShowInverseLinkAction());
			addAttPanel.add(inverseLinkButton);
		}
		

		if (element instanceof Node) {
			final JButton nodeViewButton = new ButtonUtils().createActionButtonWithIcon("Open Detailed Node Viewer", "node_view.svg", 24);		
			nodeViewButton.addActionListener(e -> showNodeViewAction());
			addAttPanel.add(nodeViewButton);
		}

		if (element instanceof Link) {
			final JButton nodeViewButton = new ButtonUtils().createActionButtonWithIcon("Open Detailed Node Viewer for Link's To-Node", "node_view.svg", 24);		
			nodeViewButton.addActionListener(e -> showNodeViewAction());
			addAttPanel.add(nodeViewButton);
		}
		
		// The table-view shortcut appears only when the owner is the main application frame. The
		// dialog disposes itself first and then asks the frame to show the current selection in
		// the table view.
		if (parent instanceof QuavaRioGuiApp) {
			JButton tableViewBtn = new ButtonUtils().createActionButtonWithIcon("Open in Table View", "table_view.svg", 24);
			tableViewBtn.setToolTipText("Open in Table View");
			tableViewBtn.addActionListener(e -> {
				dispose();
				((QuavaRioGuiApp)parent).showSelectionInTableView();
			});
			addAttPanel.add(tableViewBtn);

			JLabel infoLabel = new JLabel("<html><i style='font-size:9px; color:#888888;'>More editing features<br>in the table view</i></html>");
			addAttPanel.add(infoLabel);
		}
		buttonPanelOuter.add(addAttPanel, BorderLayout.WEST);

		JPanel applyCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton applyButton = new JButton("OK");
		// OK runs applyChanges, which disposes the dialog only on success. Cancel disposes without
		// touching the element, so applied stays false.
		applyButton.addActionListener(e -> applyChanges());
		applyCancelPanel.add(applyButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		applyCancelPanel.add(cancelButton);
		buttonPanelOuter.add(applyCancelPanel, BorderLayout.EAST);

		add(buttonPanelOuter, BorderLayout.SOUTH);

		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * Opens the node viewer for the node itself or, in a link dialog, for the link's to-node.
	 * applied is read as soon as setVisible returns, so a change applied in the viewer is passed
	 * on to this dialog's caller. This dialog then closes either way, and unapplied edits in its
	 * own fields are discarded.
	 */
	private void showNodeViewAction() {
		if (networkPanel == null) return;

		Node node = null;
		if (element instanceof Node) {
			node = (Node)element;
		} else if (element instanceof Link) {
			Link link = (Link)element;
			node = link.getToNode();
		} else {
			return;
		}

		QuavaRioPanel panel = networkPanel;

		DialogNodeView nodeViewDialog = new DialogNodeView(this, node, panel);
		nodeViewDialog.setVisible(true);
		if (nodeViewDialog.isApplied()) {
			this.applied = true; // Mark that changes were applied from the nested dialog
		}		
		dispose();
	}
	
	/**
	 * Appends one label and field row at gridY and registers it in componentMap under key. A null
	 * value shows as an empty field; other values go through String.valueOf, so Double 12.5
	 * becomes "12.5". Only rows that are both custom and editable get a remove button, and every
	 * apply method uses that button to tell custom attributes from standard fields.
	 */
	private void addAttributeFieldUI(String key, Object value, boolean editable, boolean isCustom) {
		GridBagConstraints gbc = new GridBagConstraints();

		JLabel label = new JLabel(key + ":");
		gbc.gridx = 0; gbc.gridy = gridY; gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 2, 2, 10);
		attributePanel.add(label, gbc);

		JTextField textField = new JTextField(String.valueOf(value == null ? "" : value));
		textField.setEditable(editable);
		gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 2, 2, 2);
		attributePanel.add(textField, gbc);

		AttributeRowComponents row = new AttributeRowComponents(label, textField);

		if (isCustom && editable) {
			JButton removeButton = new JButton("X");
			removeButton.setToolTipText("Remove custom attribute: " + key);
			removeButton.setMargin(new Insets(2, 4, 2, 4));
			removeButton.addActionListener(e -> removeCustomAttributeUI(key));
			gbc.gridx = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(2, 5, 2, 2);
			attributePanel.add(removeButton, gbc);
			row.removeButton = removeButton;
		}

		componentMap.put(key, row);
		gridY++;
	}

	// --- Population Methods ---
	private void populateNodeAttributes(Node node) {
		// The node's standard rows are a read-only ID plus editable X, Y and Z.
		addAttributeFieldUI("ID", node.getId().toString(), false, false);
		addAttributeFieldUI("X", node.getCoord().getX(), true, false);
		addAttributeFieldUI("Y", node.getCoord().getY(), true, false);
		addAttributeFieldUI("Z", node.getCoord().getZ(), true, false);

		node.getAttributes().getAsMap().forEach((key, value) -> {
			// Hides coordinate keys, ts_A_ and ts_B_ keys, and assign_transition_ keys other than
			// assign_transition_total, so "assign_transition_3" is hidden. applyNodeChanges uses
			// the same filter to decide which stored keys may be dropped, so the two filters must
			// stay identical or hidden attributes would be deleted on OK.
			if (!key.equalsIgnoreCase("x") && !key.equalsIgnoreCase("y") && !key.equalsIgnoreCase("z") &&
					!key.startsWith("ts_A_") && !key.startsWith("ts_B_") &&
					(!key.startsWith("assign_transition_") || key.equals("assign_transition_total"))) {
				addAttributeFieldUI(key, value, true, true);
			}
		});
		revalidateAndRepaintAttributePanel();
	}

	private void populateLinkAttributes(Link link) {
		addAttributeFieldUI("ID", link.getId().toString(), false, false);
		// From and to nodes are read-only, so the link's endpoints cannot be changed here.
		addAttributeFieldUI("From Node", link.getFromNode().getId().toString(), false, false);
		addAttributeFieldUI("To Node", link.getToNode().getId().toString(), false, false);
		addAttributeFieldUI("Length", link.getLengthMeters(), true, false);
		addAttributeFieldUI("Freespeed", link.getFreespeed(), true, false);
		addAttributeFieldUI("Capacity", link.getFlowCapacity(), true, false);
		addAttributeFieldUI("Lanes", link.getNumberOfLanes(), true, false);
		// Modes are joined with ", ". applyLinkChanges splits on commas and whitespace, so the
		// joined text parses back to the same set.
		addAttributeFieldUI("Allowed Modes", link.getAllowedModes().stream().collect(Collectors.joining(", ")), true, false);

		link.getAttributes().getAsMap().forEach((key, value) -> {
			// Hides keys that repeat standard fields (length, freespeed, capacity, permlanes,
			// modes; case-insensitive), plus ts_A_ and ts_B_ keys. assign_volume_ keys are hidden
			// unless they contain "total": "assign_volume_car" is hidden,
			// "assign_volume_car_total" is shown. The filter in applyLinkChanges must match this
			// one.
			if (!key.equalsIgnoreCase("length") && !key.equalsIgnoreCase("freespeed") && !key.equalsIgnoreCase("capacity") &&
					!key.equalsIgnoreCase("permlanes") && !key.equalsIgnoreCase("modes") &&
					!key.startsWith("ts_A_") && !key.startsWith("ts_B_") &&
					(!key.startsWith("assign_volume_") || key.contains("total"))) {
				addAttributeFieldUI(key, value, true, true);
			}
		});
		revalidateAndRepaintAttributePanel();
	}

	private void populateStopFacilityAttributes(PtStopFacility stop) {
		addAttributeFieldUI("ID", stop.getId().toString(), false, false);
		// A null name or link ID is shown as an empty field, and applyStopFacilityChanges turns an
		// empty name back into null. X, Y and link ID are read-only.
		addAttributeFieldUI("Name", stop.getPtStopName() == null ? "" : stop.getPtStopName(), true, false);
		addAttributeFieldUI("Link ID", stop.getLinkId() == null ? "" : stop.getLinkId().toString(), false, false);
		addAttributeFieldUI("X", stop.getCoord().getX(), false, false);
		addAttributeFieldUI("Y", stop.getCoord().getY(), false, false);
		addAttributeFieldUI("Is Blocking", String.valueOf(stop.isBlocking()), true, false);

		stop.getAttributes().getAsMap().forEach((key, value) -> {
			// Keys that repeat standard stop fields are hidden here. applyStopFacilityChanges
			// keeps them out of its removal set in the same way.
			if (!key.equalsIgnoreCase("x") && !key.equalsIgnoreCase("y") && !key.equalsIgnoreCase("linkId")
					&& !key.equalsIgnoreCase("name") && !key.equalsIgnoreCase("isBlockingLane")) {
				addAttributeFieldUI(key, value, true, true);
			}
		});
		revalidateAndRepaintAttributePanel();
	}

	private void populateTransitRouteAttributes(PtRoute route) {
		addAttributeFieldUI("ID", route.getId().toString(), false, false);
		// Transport mode must not be empty when applied. An empty description is stored back as
		// null.
		addAttributeFieldUI("Transport Mode", route.getTransportMode(), true, false);
		addAttributeFieldUI("Description", route.getDescription() == null ? "" : route.getDescription(), true, false);

		route.getAttributes().getAsMap().forEach((key, value) -> addAttributeFieldUI(key, value, true, true));
		revalidateAndRepaintAttributePanel();
	}

	/**
	 * Asks for a name; a cancelled or blank input does nothing. The trimmed name is rejected when
	 * any row already uses it, which also covers standard labels such as "X" or "ID". A new row
	 * starts empty and is stored as "" on OK if left so.
	 */
	private void addCustomAttributeInput() {
		String key = JOptionPane.showInputDialog(this, "Enter new attribute name:", "Add Custom Attribute", JOptionPane.PLAIN_MESSAGE);
		if (key != null && !key.trim().isEmpty()) {
			key = key.trim();
			if (componentMap.containsKey(key)) {

				JOptionPane.showMessageDialog(this, "Attribute '" + key + "' already exists or is a standard attribute.", "Warning", JOptionPane.WARNING_MESSAGE);
				return;
			}

			addAttributeFieldUI(key, "", true, true); 
			revalidateAndRepaintAttributePanel();
		}
	}

	/**
	 * Removes the row only from the dialog. The attribute leaves the element on OK, when the apply
	 * method no longer finds its key among the dialog's custom rows; Cancel keeps it.
	 */
	private void removeCustomAttributeUI(String key) {
		AttributeRowComponents row = componentMap.get(key);
		if (row != null) {
			attributePanel.remove(row.label);
			attributePanel.remove(row.textField);
			if (row.removeButton != null) {
				attributePanel.remove(row.removeButton);
			}
			componentMap.remove(key);
			revalidateAndRepaintAttributePanel();
		}
	}

	private void revalidateAndRepaintAttributePanel() {
		attributePanel.revalidate();
		attributePanel.repaint();
	}

	/**
	 * Dispatches to the apply method for the element's runtime type, and the first matching
	 * instanceof wins. Any exception keeps the dialog open with applied unchanged, so the user can
	 * correct the input.
	 */
	private void applyChanges() {
		try {
			if (element instanceof Node) {
				applyNodeChanges((Node) element);
			} else if (element instanceof Link) {
				applyLinkChanges((Link) element);
			} else if (element instanceof PtStopFacility) {
				applyStopFacilityChanges((PtStopFacility) element);
			} else if (element instanceof PtRoute) {
				applyTransitRouteChanges((PtRoute) element);
			} else if (element instanceof PlanActivity) {
				applyActivityChanges((PlanActivity) element);
			} else if (element instanceof PlanLeg) {
				applyLegChanges((PlanLeg) element);
			} else if (element instanceof Facility) {
				applyFacilityChanges((Facility) element);
			} else if (element instanceof AnnotationManager.Comment) {
				applyCommentChanges((AnnotationManager.Comment) element);
			} else if (element instanceof AnnotationManager.Drawing) {
				applyDrawingChanges((AnnotationManager.Drawing) element);
			} else if (element instanceof Person) {
				applyPersonChanges((Person) element);
			}
			this.applied = true;
			dispose();
		} catch (NumberFormatException e) {
			// A NumberFormatException comes from standard numeric or time fields. Custom values
			// never throw it, because parseAttributeValue falls back to text.
			JOptionPane.showMessageDialog(this,
					"Invalid number format for a standard attribute: " + e.getMessage() +
					"\nCustom attributes are stored as text if not parsable as numbers.",
					"Input Error",
					JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			// Other failures, including the IllegalArgumentException from an empty transit mode,
			// are reported here and their stack trace is printed.
			JOptionPane.showMessageDialog(this, "Error applying changes: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace(); 
		}
	}

	/**
	 * Persons have no editable standard fields, so only custom attributes are synced. Old keys
	 * absent from the dialog are removed, then every dialog custom key is written.
	 */
	private void applyPersonChanges(Person person) {
		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());
		Set<String> oldCustomKeys = person.getAttributes().getAsMap().keySet();
		oldCustomKeys.stream()
		.filter(oldKey -> !customKeysInDialog.contains(oldKey))
		.forEach(person.getAttributes()::removeAttribute);

		for (String key : customKeysInDialog) {
			person.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	/**
	 * Precondition: key must belong to a row still in componentMap. Standard rows always qualify,
	 * since they have no remove button and cannot be taken out.
	 */
	private String getFieldValue(String key) {
		return componentMap.get(key).textField.getText();
	}

	private void applyNodeChanges(Node node) {
		// All three coordinates are parsed before setCoord, so a bad Z leaves the node's position
		// unchanged.
		double x = Double.parseDouble(getFieldValue("X"));
		double y = Double.parseDouble(getFieldValue("Y"));
		double z = Double.parseDouble(getFieldValue("Z"));
		node.setCoord(new MStudioCoord(x, y, z)); 

		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());

		// Only stored keys that populateNodeAttributes displayed can be removed. Hidden ts_ and
		// assign_transition_ attributes therefore survive the sync.
		Set<String> oldNodeCustomKeys = node.getAttributes().getAsMap().keySet().stream()
				.filter(k-> !k.equalsIgnoreCase("x") && !k.equalsIgnoreCase("y") && !k.equalsIgnoreCase("z") &&
				!k.startsWith("ts_A_") && !k.startsWith("ts_B_") &&
				(!k.startsWith("assign_transition_") || k.equals("assign_transition_total")))
				.collect(Collectors.toSet());

		oldNodeCustomKeys.stream()
		.filter(oldKey -> !customKeysInDialog.contains(oldKey))
		.forEach(node.getAttributes()::removeAttribute);

		for (String key : customKeysInDialog) {
			node.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	private void applyLinkChanges(Link link) {
		// All four numbers are parsed before any is set, so a bad one leaves the link unchanged.
		double length = Double.parseDouble(getFieldValue("Length"));
		double freespeed = Double.parseDouble(getFieldValue("Freespeed"));
		double capacity = Double.parseDouble(getFieldValue("Capacity"));
		double lanes = Double.parseDouble(getFieldValue("Lanes"));
		link.setLengthMeters(length);
		link.setFreespeed(freespeed);
		link.setFlowCapacity(capacity);
		link.setNumberOfLanes(lanes); 

		String modesString = getFieldValue("Allowed Modes");
		// Splits on runs of commas and whitespace and drops empty pieces. " car, bus  pt" gives
		// {car, bus, pt}, and a blank field gives an empty set.
		Set<String> modes = java.util.Arrays.stream(modesString.split("[,\\s]+"))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toSet());
		link.setAllowedModes(modes);

		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());

		// As in applyNodeChanges, hidden keys are left out, so only attributes the dialog showed
		// can be removed.
		Set<String> oldLinkCustomKeys = link.getAttributes().getAsMap().keySet().stream()
				.filter(k -> !k.equalsIgnoreCase("length") && !k.equalsIgnoreCase("freespeed") &&
				!k.equalsIgnoreCase("capacity") && !k.equalsIgnoreCase("permlanes") &&
				!k.equalsIgnoreCase("modes") && !k.startsWith("ts_A_") &&
				!k.startsWith("ts_B_") && (!k.startsWith("assign_volume_") || k.contains("total")))
				.collect(Collectors.toSet());

		oldLinkCustomKeys.stream()
		.filter(oldKey -> !customKeysInDialog.contains(oldKey))
		.forEach(link.getAttributes()::removeAttribute);

		for (String key : customKeysInDialog) {
			link.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	private void applyStopFacilityChanges(PtStopFacility stop) {
		String name = getFieldValue("Name");
		// An empty name is stored as null, matching how populateStopFacilityAttributes shows a
		// null name.
		stop.setPtStopName(name.isEmpty() ? null : name);		
		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());
		// Standard stop keys are excluded with the same names populateStopFacilityAttributes
		// hides.
		Set<String> oldStopCustomKeys = stop.getAttributes().getAsMap().keySet().stream()
				.filter(k -> !k.equalsIgnoreCase("x") && !k.equalsIgnoreCase("y") &&
				!k.equalsIgnoreCase("linkId") && !k.equalsIgnoreCase("name") && !k.equalsIgnoreCase("isBlockingLane"))
				.collect(Collectors.toSet());
		oldStopCustomKeys.stream()
		.filter(oldKey -> !customKeysInDialog.contains(oldKey))
		.forEach(stop.getAttributes()::removeAttribute);
		for (String key : customKeysInDialog) {
			stop.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	private void applyTransitRouteChanges(PtRoute route) {
		String transportMode = getFieldValue("Transport Mode");
		// A blank mode is refused: the user sees a message, and the exception stops applyChanges
		// before the route is changed and before dispose.
		if (transportMode == null || transportMode.trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Transport Mode cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
			throw new IllegalArgumentException("Transport Mode cannot be empty."); 
		}
		// The stored mode is trimmed, while the description is kept exactly as typed.
		route.setTransportMode(transportMode.trim());

		String description = getFieldValue("Description");
		route.setDescription(description.isEmpty() ? null : description);

		Set<String> customKeysInDialog = componentMap.keySet().stream()
				.filter(k -> componentMap.get(k).removeButton != null)
				.collect(Collectors.toSet());
		Set<String> existingRouteCustomKeys = route.getAttributes().getAsMap().keySet();
		existingRouteCustomKeys.stream()
		.filter(oldKey -> !customKeysInDialog.contains(oldKey))
		.forEach(route.getAttributes()::removeAttribute);
		for (String key : customKeysInDialog) {
			route.getAttributes().putAttribute(key, parseAttributeValue(getFieldValue(key)));
		}
	}

	/**
	 * Converts custom field text by trying Integer, then Double, then a case-insensitive boolean,
	 * and finally keeping the text. "42" gives Integer 42. "3000000000" overflows int and gives
	 * Double 3.0E9. " 42" fails parseInt but parses as Double 42.0, since parseDouble trims.
	 * "TRUE" gives Boolean true, "abc" stays a String, and blank text gives "".
	 */
	private Object parseAttributeValue(String text) {
		if (text == null || text.trim().isEmpty()) {
			return ""; 
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e1) {
			try {
				return Double.parseDouble(text);
			} catch (NumberFormatException e2) {
				if (text.equalsIgnoreCase("true")) return true;
				if (text.equalsIgnoreCase("false")) return false;
				return text; 
			}
		}
	}

	/**
	 * True only after a successful OK or an applied nested node viewer. Read it once the modal
	 * setVisible has returned.
	 */
	public boolean isApplied() {
		return applied;
	}

	/**
	 * Finds or creates the link running from this link's to-node back to its from-node, then opens
	 * a new dialog for it. Everything needed later is captured in finals, and the work is queued
	 * with invokeLater. So it runs after the dispose below has closed this dialog and the current
	 * event has finished.
	 */
	private void addOrShowInverseLinkAction() {
		if (!(element instanceof Link) || networkPanel == null) {
			return;
		}

		final Link currentLink = (Link) element;
		final QuavaRioPanel panel = networkPanel;
		final Network net = this.network;
		// getOwner returns the JFrame passed to the constructor. It is cast back to serve as
		// parent for the prompts and the new dialog.
		final JFrame owner = (JFrame)getOwner(); 
		final Point currentLocation = getLocation();

		SwingUtilities.invokeLater(() -> {
			if (net == null) {
				JOptionPane.showMessageDialog(owner, "This link does not belong to any loaded network layer, so there is no network to add an inverse link to.", "No Network", JOptionPane.WARNING_MESSAGE);
				return;
			}

			Node fromNode = currentLink.getFromNode();
			Node toNode = currentLink.getToNode();
			// The first outgoing link of the to-node that ends at the from-node counts as the
			// inverse. If several exist, the one chosen follows the map's iteration order.
			Link inverseLink = toNode.getOutgoingLinks().values().stream()
					.filter(outLink -> outLink.getToNode().equals(fromNode))
					.findFirst()
					.orElse(null);

			Link linkToShow;

			if (inverseLink != null) {
				linkToShow = inverseLink;
			} else {
				int choice = JOptionPane.showConfirmDialog(
						owner,
						"No inverse link found. Create one with mirrored attributes?",
						"Create Inverse Link",
						JOptionPane.YES_NO_OPTION);

				if (choice != JOptionPane.YES_OPTION) {
					return; // User cancelled creation
				}

				// The new ID is one more than the largest number found by stripping non-digits
				// from every link ID. "12", "a7" and "x30b" give 12, 7 and 30, so the new ID is
				// "31". IDs without digits are skipped, digit runs too long for a long count as 0,
				// and a network with no digits in any ID yields "1".
				long maxLinkId = net.getLinks().keySet().stream()
						.map(id -> id.toString().replaceAll("[^0-9]", ""))
						.filter(s -> !s.isEmpty())
						.mapToLong(s -> {
							try {
								return Long.parseLong(s);
							} catch (NumberFormatException e) {
								return 0L;
							}
						})
						.max()
						.orElse(0L);
				Id<Link> newLinkId = Id.createIdForLink(String.valueOf(maxLinkId + 1));

				// The new link mirrors only length, freespeed, capacity, lanes and allowed modes.
				// The modes go into a new HashSet, so later edits to one link's set leave the
				// other's alone.
				Link newInverseLink = new Link(newLinkId, toNode, fromNode);
				newInverseLink.setLengthMeters(currentLink.getLengthMeters());
				newInverseLink.setFreespeed(currentLink.getFreespeed());
				newInverseLink.setFlowCapacity(currentLink.getFlowCapacity());
				newInverseLink.setNumberOfLanes(currentLink.getNumberOfLanes());
				newInverseLink.setAllowedModes(new HashSet<>(currentLink.getAllowedModes()));

				net.addLink(newInverseLink);
				linkToShow = newInverseLink;
			}

			// 1. Refresh main panel
			panel.onDataChanged();
			// The selection is replaced by the target link and painted at once, so the link is
			// highlighted before the modal dialog below opens and blocks.
			panel.getSelectionModel().clearSelection();
			panel.getSelectionModel().addLinkToSelection(linkToShow);
			panel.paintImmediately(panel.getBounds());

			// 2. Open a new dialog for the target link with owner as its parent
			DialogAttribute newDialog = new DialogAttribute(owner, linkToShow, panel);
			newDialog.setLocation(currentLocation); // Position it where the current one is
			newDialog.setVisible(true);
		});

		// Runs before the queued task, so this dialog is already gone when the task shows its
		// prompts or the new dialog.
		dispose(); // Close current dialog
	}
	
}
