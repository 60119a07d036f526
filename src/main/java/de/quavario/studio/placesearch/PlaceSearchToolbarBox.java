/*
 * Shows either a search button or a PlaceSearchField in the same slot of a zero-gap panel. The
 * button's action calls expand, which hides the button, shows and focuses the field and selects
 * its text. collapse reverses this, closes the field's popup and clears its text. Three triggers
 * call collapse: the field's escape callback, the document becoming empty after a removal, and a
 * permanent focus loss while the text is blank. Every visibility change revalidates and repaints
 * the parent as well, so the surrounding toolbar lays itself out again.
 */
package de.quavario.studio.placesearch;

import de.quavario.studio.ButtonUtils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The search toolbar's collapsed/expanded search box.
 *
 * <p>Collapsed it is just the magnifier button; clicking it reveals a field
 * right where the button sat. Escape and an emptied text field (lose
 * focus or clear it with the backspace key) collapse it back.
 */
public class PlaceSearchToolbarBox extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JButton button;
	private final PlaceSearchField field;

	/**
	 * @param client place geocoder behind the search field
	 * @param goTo   called with the chosen place
	 */
	public PlaceSearchToolbarBox(NominatimClient client, Consumer<Place> goTo) {
		// Zero horizontal and vertical gaps let the field occupy exactly the space the button had.
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);

		// The shortcut hint says Cmd when the os.name property contains "mac" (compared in lower
		// case), otherwise Ctrl.
		button = new ButtonUtils().createActionButtonWithIcon(
			"Search Place (city, region, address) — " + (System.getProperty("os.name").toLowerCase().contains("mac") ? "Cmd" : "Ctrl") + "+F", "find.svg", 24);
		button.addActionListener(e -> expand());

		field = new PlaceSearchField(client, goTo);
		// The field takes the button's preferred height and keeps its own width, so the toolbar
		// height does not change when the two swap.
		int height = button.getPreferredSize().height;
		field.setPreferredSize(new Dimension(field.getPreferredSize().width, height));
		field.setVisible(false);
		field.setOnEscape(this::collapse);
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void removeUpdate(DocumentEvent e) {
				// a cleared field collapses back to the button; checked once the edit is done, as typing over a selection empties it first
				SwingUtilities.invokeLater(() -> { if (field.getDocument().getLength() == 0) collapse(); });
			}
			@Override public void insertUpdate(DocumentEvent e) {}
			@Override public void changedUpdate(DocumentEvent e) {}
		});
		field.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent e) {
				// an emptied field collapses; temporary focus loss (popup, window switch) must not collapse an in-progress search
				if (field.getText().isBlank() && !e.isTemporary()) collapse();
			}
		});

		add(button);
		add(field);
	}

	/** reveals the field, in keyboard focus, selecting any previous text */
	public void expand() {
		// Only the first call lays anything out; focus and selection below run on every call, so
		// calling expand while already expanded reselects the current text.
		if (!field.isVisible()) {
			button.setVisible(false);
			field.setVisible(true);
			revalidateToolbar();
		}
		field.requestFocusInWindow();
		field.selectAll();
	}

	/** hides the field back into the button; no-op while collapsed */
	public void collapse() {
		// Returning early keeps repeated calls harmless; the cleared text below fires
		// removeUpdate, which queues another collapse that ends here.
		if (!field.isVisible()) return;
		field.closePopup();
		field.setVisible(false);
		button.setVisible(true);
		// The text is only reset when it is non-empty, which avoids a document event when there is
		// nothing to clear.
		if (!field.getText().isEmpty()) field.setText("");
		revalidateToolbar();
	}

	public boolean isExpanded() {
		return field.isVisible();
	}

	public PlaceSearchField getField() {
		return field;
	}

	public JButton getButton() {
		return button;
	}

	/**
	 * Revalidating the parent as well as this panel makes the toolbar recompute its layout after
	 * the button and field swap.
	 */
	private void revalidateToolbar() {
		revalidate();
		if (getParent() != null) {
			getParent().revalidate();
			getParent().repaint();
		}
	}
}
