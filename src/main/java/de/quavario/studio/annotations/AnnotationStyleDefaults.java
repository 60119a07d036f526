package de.quavario.studio.annotations;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Application-wide defaults for newly created annotations (comments and
 * free-hand drawings), persisted in the user's {@link Preferences} node so
 * they survive restarts. A context menu on a component lets the user pick
 * and store new defaults, or reset to the built-in ones.
 */
public final class AnnotationStyleDefaults {

	// Built-in (factory) defaults.
	public static final Color DEFAULT_COMMENT_COLOR = new Color(255, 255, 160);
	/**
	 * Factory values used whenever no preference is stored or a stored value cannot be read.
	 */
	public static final Color DEFAULT_PEN_COLOR = Color.RED;
	public static final float DEFAULT_PEN_WIDTH = 2f;
	/**
	 * This alpha is reapplied to every colour picked for the highlighter, so a chosen opaque
	 * colour stays translucent.
	 */
	public static final int HIGHLIGHT_ALPHA = 100;
	public static final Color DEFAULT_HIGHLIGHT_COLOR = new Color(255, 255, 0, HIGHLIGHT_ALPHA);
	public static final float DEFAULT_HIGHLIGHT_WIDTH = 15f;

	/** Presets offered by the width sub-menus, in pixels. */
	private static final float[] PEN_WIDTHS = { 1f, 2f, 3f, 5f, 8f, 12f };
	private static final float[] HIGHLIGHT_WIDTHS = { 5f, 10f, 15f, 20f, 30f, 40f };

	/** Which button a context menu is attached to. */
	public enum Kind { COMMENT, PEN, HIGHLIGHT }

	private static final Preferences PREFS = Preferences.userNodeForPackage(AnnotationStyleDefaults.class);

	private static final String KEY_COMMENT_COLOR = "annotationCommentColor";
	private static final String KEY_PEN_COLOR = "annotationPenColor";
	private static final String KEY_PEN_WIDTH = "annotationPenWidth";
	private static final String KEY_HIGHLIGHT_COLOR = "annotationHighlightColor";
	private static final String KEY_HIGHLIGHT_WIDTH = "annotationHighlightWidth";

	private AnnotationStyleDefaults() {
	}

	// ---- Getters ----

	public static Color getCommentColor() {
		return getColor(KEY_COMMENT_COLOR, DEFAULT_COMMENT_COLOR);
	}

	public static Color getPenColor() {
		return getColor(KEY_PEN_COLOR, DEFAULT_PEN_COLOR);
	}

	public static float getPenWidth() {
		return getWidth(KEY_PEN_WIDTH, DEFAULT_PEN_WIDTH);
	}

	public static Color getHighlightColor() {
		return getColor(KEY_HIGHLIGHT_COLOR, DEFAULT_HIGHLIGHT_COLOR);
	}

	public static float getHighlightWidth() {
		return getWidth(KEY_HIGHLIGHT_WIDTH, DEFAULT_HIGHLIGHT_WIDTH);
	}

	private static Color getColor(String key, Color fallback) {
		try {
			// Colours are stored as packed ARGB ints, so alpha survives a round trip through
			// preferences.
			int argb = PREFS.getInt(key, fallback.getRGB());
			return new Color(argb, true);
		} catch (Exception e) {
			return fallback;
		}
	}

	private static float getWidth(String key, float fallback) {
		try {
			float w = PREFS.getFloat(key, fallback);
			// Stored widths of zero or below fall back to the default.
			return w > 0 ? w : fallback;
		} catch (Exception e) {
			return fallback;
		}
	}

	private static void put(String key, Color c) {
		try {
			// Write failures are swallowed; the UI keeps working and the value simply does not
			// persist.
			PREFS.putInt(key, c.getRGB());
		} catch (Exception e) {
			/* best-effort: ignore */ }
	}

	private static void put(String key, float w) {
		try {
			PREFS.putFloat(key, w);
		} catch (Exception e) {
			/* best-effort: ignore */ }
	}

	private static void remove(String... keys) {
		for (String key : keys) {
			try {
				PREFS.remove(key);
			} catch (Exception e) {
				/* ignore */ }
		}
	}

	/**
	 * Attaches a right-click / popup-trigger context menu to {@code button} that
	 * edits the global defaults for {@code kind}.
	 */
	public static void installContextMenu(Component button, Kind kind) {
		MouseAdapter adapter = new MouseAdapter() {
			// The popup check runs on both press and release, because the platform decides on
			// which of the two isPopupTrigger is true.
			private void maybeShowPopup(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				// The popup is rebuilt on every open so the swatches and the checked width reflect
				// the current stored values.
				buildPopup(button, kind).show(e.getComponent(), e.getX(), e.getY());
			}

			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		};
		button.addMouseListener(adapter);
	}

	private static JPopupMenu buildPopup(Component owner, Kind kind) {
		JPopupMenu popup = new JPopupMenu();

		switch (kind) {
		case COMMENT:
			popup.add(colorItem(owner, "Comment Color...", getCommentColor(), false, c -> put(KEY_COMMENT_COLOR, c)));
			JMenuItem reset = new JMenuItem("Reset to Default");
			// Removing the key, rather than writing the factory value, makes the getters fall back
			// to the built-in default.
			reset.addActionListener(e -> remove(KEY_COMMENT_COLOR));
			popup.add(reset);
			break;

		case PEN:
			popup.add(colorItem(owner, "Pen Color...", getPenColor(), false, c -> put(KEY_PEN_COLOR, c)));
			popup.add(widthMenu(owner, "Pen Width", PEN_WIDTHS, getPenWidth(),
					w -> put(KEY_PEN_WIDTH, w.floatValue())));
			popup.addSeparator();
			JMenuItem penReset = new JMenuItem("Reset to Default");
			penReset.addActionListener(e -> remove(KEY_PEN_COLOR, KEY_PEN_WIDTH));
			popup.add(penReset);
			break;

		case HIGHLIGHT:
			popup.add(colorItem(owner, "Highlight Color...", getHighlightColor(), true,
					c -> put(KEY_HIGHLIGHT_COLOR, c)));
			popup.add(widthMenu(owner, "Highlight Width", HIGHLIGHT_WIDTHS, getHighlightWidth(),
					w -> put(KEY_HIGHLIGHT_WIDTH, w.floatValue())));
			popup.addSeparator();
			JMenuItem hlReset = new JMenuItem("Reset to Default");
			hlReset.addActionListener(e -> remove(KEY_HIGHLIGHT_COLOR, KEY_HIGHLIGHT_WIDTH));
			popup.add(hlReset);
			break;
		}

		return popup;
	}

	/**
	 * Builds a menu item that opens a colour chooser seeded with {@code current}
	 * and hands the picked colour (re-alphaed when {@code translucent}) to
	 * {@code setter}. The item carries a swatch of the current colour.
	 */
	private static JMenuItem colorItem(Component owner, String label, Color current, boolean translucent,
			Consumer<Color> setter) {
		JMenuItem item = new JMenuItem(label, new SwatchIcon(current));
		item.addActionListener(e -> {
			// The chooser is seeded with the alpha stripped so the user edits only RGB; alpha is
			// decided by the translucent flag.
			Color opaque = new Color(current.getRGB() & 0x00FFFFFF);
			Color chosen = JColorChooser.showDialog(owner, label.replace("...", ""), opaque);
			if (chosen == null) {
				return;
			}
			setter.accept(
					translucent ? new Color(chosen.getRed(), chosen.getGreen(), chosen.getBlue(), HIGHLIGHT_ALPHA)
							: new Color(chosen.getRed(), chosen.getGreen(), chosen.getBlue()));
		});
		return item;
	}

	/**
	 * Builds a submenu of preset line widths plus an "Other..." entry that asks for
	 * a custom value, handing the picked width to {@code setter}. The submenu title
	 * shows the current width.
	 */
	private static JMenu widthMenu(Component owner, String label, float[] presets, float current,
			Consumer<Float> setter) {
		JMenu menu = new JMenu(label + " (" + formatWidth(current) + " px)");
		ButtonGroup group = new ButtonGroup();
		boolean matched = false;

		for (float w : presets) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(formatWidth(w) + " px");
			// Floats are compared with a tolerance so a stored width like 2.0 still marks the
			// preset item.
			if (Math.abs(w - current) < 0.001) {
				item.setSelected(true);
				matched = true;
			}
			item.addActionListener(e -> setter.accept(w));
			group.add(item);
			menu.add(item);
		}

		menu.addSeparator();
		// If the current width matches no preset, "Other" is selected and shows the value, so the
		// active width is always visible.
		JRadioButtonMenuItem other = new JRadioButtonMenuItem(
				matched ? "Other..." : "Other (" + formatWidth(current) + " px)...");
		other.setSelected(!matched);
		group.add(other);
		other.addActionListener(e -> {
			// Custom widths are limited to 0.5 to 200 px in steps of 0.5, which keeps getWidth's
			// positive check satisfied.
			JSpinner spinner = new JSpinner(new SpinnerNumberModel((double) current, 0.5, 200.0, 0.5));
			int result = JOptionPane.showConfirmDialog(owner, spinner, label + " (px)", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			if (result == JOptionPane.OK_OPTION) {
				setter.accept(((Number) spinner.getValue()).floatValue());
			}
		});
		menu.add(other);

		return menu;
	}

	private static String formatWidth(float w) {
		// Whole widths print without a decimal, so 2.0 shows as "2" while 2.5 stays "2.5".
		return (w == Math.rint(w)) ? String.valueOf((int) w) : String.valueOf(w);
	}

	/** A small colour swatch drawn as a menu-item icon. */
	private record SwatchIcon(Color color) implements Icon {

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Draw over a white backing so a semi-transparent colour (e.g. the
			// highlighter colour) still reads as a colour instead of blending
			// into the menu background.
			g.setColor(Color.WHITE);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(color);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(Color.GRAY);
			g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
		}

		@Override
		public int getIconWidth() {
			return 14;
		}

		@Override
		public int getIconHeight() {
			return 14;
		}
	}
}
