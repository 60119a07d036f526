package de.quavario.studio;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.simInfra.MStudioCoord;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Non-modal dialog for going to a coordinate. The dialog stays open
 * across multiple lookups. The X / Y field labels switch to Lat / Lon as
 * soon as the selected CRS is geographic, and a pasted pair is split into
 * the two fields — see {@link GoToCoordinate#fromFields}.
 */
public class GoToCoordinateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final QuavaRioPanel panel;

	private final JTextField xField = new JTextField(12);
	private final JTextField yField = new JTextField(12);
	private final JComboBox<String> crsBox = new JComboBox<>();
	private final JLabel messageLabel = new JLabel(" ");
	private final JButton removeMarkerButton = new JButton("Remove marker");
	private final JButton closeButton = new JButton("Close");
	private final JLabel firstLabel = new JLabel("X:");
	private final JLabel secondLabel = new JLabel("Y:");
	private final JLabel hint;
	private final JLabel iconLabel;

	static final String ICON_PATH = "logos/coordinate.svg";

	public GoToCoordinateDialog(Frame owner, QuavaRioPanel panel) {
		super(owner, "Go to Coordinate", false);
		this.panel = panel;
		// The CRS box is editable so a code not in the list can be typed; go() then reads the
		// editor text rather than the selected item.
		crsBox.setEditable(true);

		// Header strip: tool icon, short note about what the dialog does.
		JPanel header = new JPanel(new BorderLayout(12, 0));
		header.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
		// May be null when the SVG resource is absent; the header then carries only the note.
		iconLabel = toolIcon(ICON_PATH);
		if (iconLabel != null) {
			header.add(iconLabel, BorderLayout.WEST);
		}
		JLabel info = new JLabel("<html><div style='width:240px'><i>"
				+ "Centres the map on a coordinate and marks it there. "
				+ "The window stays open, so several places can be tried one after the other."
				+ "</i></div></html>");
		header.add(info, BorderLayout.CENTER);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 6);
		c.anchor = GridBagConstraints.WEST;

		JPanel coordinatePanel = new JPanel(new GridBagLayout());
		coordinatePanel.setBorder(BorderFactory.createTitledBorder("Coordinate"));
		addRow(coordinatePanel, c, 0, firstLabel, xField);
		addRow(coordinatePanel, c, 1, secondLabel, yField);

		// Hint under the coordinate fields, in a smaller, disabled-looking
		// font so it reads as explanation rather than as a control.
		hint = new JLabel(" ");
		// One point smaller than the default label font; getSize2D keeps fractional sizes intact.
		hint.setFont(hint.getFont().deriveFont(hint.getFont().getSize2D() - 1f));
		hint.setForeground(UIManager.getColor("Label.disabledForeground"));
		c.gridx = 0;
		c.gridy = 2;
		// The hint spans both the label and the field column; addRow resets gridwidth to 1 for
		// later rows.
		c.gridwidth = 2;
		c.fill = GridBagConstraints.NONE;
		coordinatePanel.add(hint, c);

		JPanel crsPanel = new JPanel(new GridBagLayout());
		crsPanel.setBorder(BorderFactory.createTitledBorder("Reference system"));
		// Reuses the same constraints object; addRow overwrites every field the hint changed, so
		// the shared state does not leak into this row.
		addRow(crsPanel, c, 0, new JLabel("CRS:"), crsBox);

		messageLabel.setForeground(new Color(200, 40, 40));

		// Sections stacked vertically, left-aligned.
		JPanel form = new JPanel();
		form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
		form.setBorder(BorderFactory.createEmptyBorder(0, 10, 4, 10));
		for (JPanel section : List.of(coordinatePanel, crsPanel)) {
			section.setAlignmentX(Component.LEFT_ALIGNMENT);
			form.add(section);
			form.add(Box.createVerticalStrut(6));
		}
		messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		form.add(messageLabel);

		JButton goButton = new JButton("Go");
		goButton.addActionListener(e -> go());
		removeMarkerButton.addActionListener(e -> {
			panel.clearGoToMarker();
			updateRemoveButton();
		});
		// Closing goes through the overridden setVisible, which also clears the marker.
		closeButton.addActionListener(e -> setVisible(false));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(removeMarkerButton);
		buttons.add(closeButton);
		buttons.add(goButton);

		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(form, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		// Enter in either field triggers Go.
		getRootPane().setDefaultButton(goButton);

		// Relabel the fields when a CRS is picked or typed into the editor.
		crsBox.addActionListener(e -> updateFieldLabels());
		// The action listener alone fires only on commit; the document listener relabels on every
		// keystroke typed into the editor.
		Component editor = crsBox.getEditor().getEditorComponent();
		if (editor instanceof JTextComponent text) {
			text.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { updateFieldLabels(); }
				@Override public void removeUpdate(DocumentEvent e) { updateFieldLabels(); }
				@Override public void changedUpdate(DocumentEvent e) { updateFieldLabels(); }
			});
		}

		// Follow the scenario CRS when it changes.
		PropertyChangeListener crsFollower = e -> resetCrsToScenario();
		// The listener is never removed here, so the panel keeps this dialog reachable for as long
		// as the panel lives.
		panel.addPropertyChangeListener("matsimDataCrsName", crsFollower);

		// Runs before pack() so the initial size already fits the labels and hint chosen for the
		// scenario CRS.
		resetCrsToScenario();
		updateRemoveButton();
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);
	}

	/**
	 * Icon for the dialog header, drawn from the project's SVG icons.
	 * Returns {@code null} if the resource is missing.
	 */
	static JLabel toolIcon(String path) {
		// Checked first so a missing resource yields null instead of an icon that cannot be drawn.
		java.net.URL url = GoToCoordinateDialog.class.getClassLoader().getResource(path);
		if (url == null) {
			return null;
		}
		JLabel label = new JLabel(new FlatSVGIcon(path, 48, 48));
		label.setVerticalAlignment(SwingConstants.TOP);
		return label;
	}

	/**
	 * Labels keep their natural width (weight 0); fields take all extra width and stretch
	 * horizontally.
	 */
	private static void addRow(JPanel form, GridBagConstraints c, int row, JLabel label, Component field) {
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		form.add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		form.add(field, c);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The null check covers calls made while the superclass constructor runs, before panel is
		// assigned.
		if (!visible && panel != null) {
			// The marker must not linger once the dialog that put it there is gone.
			panel.clearGoToMarker();
			updateRemoveButton();
		}
	}

	/** Show the dialog, reset to the scenario CRS and move focus to X. */
	public void showDialog() {
		resetCrsToScenario();
		messageLabel.setText(" ");
		updateRemoveButton();
		setVisible(true);
		toFront();
		xField.requestFocusInWindow();
	}

	/**
	 * Select the scenario CRS as the default in the CRS dropdown. Keeps the
	 * scenario CRS as the first entry; appends {@code EPSG:4326} only when
	 * it is not the scenario CRS.
	 */
	public void resetCrsToScenario() {
		String scenarioCrs = panel.getMatsimDataCrsName();
		// Removing and adding items fires the box's action listener, so the field labels are
		// recomputed as a side effect.
		crsBox.removeAllItems();
		crsBox.addItem(scenarioCrs);
		// Compared case-insensitively so a scenario CRS of "epsg:4326" is not listed twice.
		if (!"EPSG:4326".equalsIgnoreCase(scenarioCrs)) {
			crsBox.addItem("EPSG:4326");
		}
		crsBox.setSelectedItem(scenarioCrs);
	}

	// Field labels and hint follow the CRS: Lat / Lon for a geographic CRS,
	// X / Y otherwise.
	private void updateFieldLabels() {
		String crs = getCrsText();
		boolean degrees = crs != null && !crs.isBlank()
				&& GoToCoordinate.isGeographic(CoordinateSystemAliases.resolve(crs).toUpperCase());
		firstLabel.setText(degrees ? "Lat:" : "X:");
		secondLabel.setText(degrees ? "Lon:" : "Y:");

		String text = degrees
				? "Latitude first. A pasted pair is split."
				: "A pasted pair is split.";
		// Wrap the hint no wider than a label plus its field.
		int wrapWidth = Math.max(160, xField.getPreferredSize().width
				+ firstLabel.getPreferredSize().width + 8);
		hint.setText("<html><div style='width:" + wrapWidth + "px'>" + text + "</div></html>");

		// The hint line shortens and grows; without a re-pack the dialog
		// keeps the size of its longer predecessor.
		if (isDisplayable()) {
			pack();
		}
	}

	/** Field captions currently shown; exposed for tests. */
	List<String> getFieldLabels() {
		return List.of(firstLabel.getText(), secondLabel.getText());
	}

	/**
	 * Take over what is in the fields and move the map. Returns whether a
	 * lookup took place.
	 *
	 * <p>The window stays open; on bad input the error is shown in the
	 * dialog's message line.</p>
	 */
	public boolean go() {
		// Reads the typed text while the box is editable, since the selected item lags until the
		// editor commits.
		Object crs = crsBox.isEditable() ? crsBox.getEditor().getItem() : crsBox.getSelectedItem();
		try {
			MStudioCoord target = GoToCoordinate.fromFields(
					xField.getText(), yField.getText(),
					crs == null ? null : crs.toString(),
					panel.getMatsimDataCrsName());
			panel.goToCoordinate(target);
			// Clear any previous error text.
			messageLabel.setText(" ");
			updateRemoveButton();
			return true;
		} catch (IllegalArgumentException e) {
			// Fixed width so long messages wrap instead of widening the dialog.
			messageLabel.setText("<html><div style='width:260px'>" + e.getMessage() + "</div></html>");
			// Re-pack so the wrapped message fits.
			pack();
			return false;
		}
	}

	// Enabled only while a marker is shown.
	private void updateRemoveButton() {
		removeMarkerButton.setEnabled(panel.getGoToMarker() != null);
	}

	// Test access.
	void setInput(String x, String y, String crs) {
		xField.setText(x);
		yField.setText(y);
		// Sets both the editor text and the selection so getCrsText and go() see the same value.
		crsBox.getEditor().setItem(crs);
		crsBox.setSelectedItem(crs);
	}

	JLabel getIconLabel() { return iconLabel; }

	JLabel getHintLabel() { return hint; }

	String getCrsText() {
		Object item = crsBox.getEditor().getItem();
		return item == null ? null : item.toString();
	}

	String getMessage() { return messageLabel.getText(); }

	void clickRemoveMarker() { removeMarkerButton.doClick(); }

	void clickClose() { closeButton.doClick(); }
}
