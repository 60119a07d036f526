package de.quavario.studio;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Shared Swing helpers used across the UI layer.
 */
public final class UIUtils {

    private UIUtils() {}

    /**
     * Builds a {@link JSlider} whose initial value is clamped into
     * [{@code min}, {@code max}].
     */
    public static JSlider clampedSlider(int min, int max, int value) {
        // The value is clamped because the JSlider constructor throws when the initial value lies
        // outside min..max.
        return new JSlider(min, max, Math.max(min, Math.min(max, value)));
    }

    /**
     * Keeps a file chooser's typed file name in step with the selected file
     * filter.
     *
     * <p>Swing never renames what was typed when the "Files of type:" filter
     * changes. So after typing e.g. {@code export.tals} and switching the
     * dropdown to {@code XLSX Workbook (*.xlsx)}, the file would still save as
     * {@code .tals}; this listener renames it to {@code export.xlsx}.
     *
     * <p>The rename rule itself is {@link #replaceFilterExtension}.
     *
     * @param fc the file chooser being configured
     */
    public static void syncFileNameExtensionWithFilter(JFileChooser fc) {
        fc.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, e -> {
            Object newValue = e.getNewValue();
            // Only extension filters give a target; the All Files filter leaves the name alone.
            if (!(newValue instanceof FileNameExtensionFilter newFilter)) return;
            String name = typedFileName(fc);
            if (name == null || name.isBlank()) return;
            // The first extension of the filter is the one written.
            String target = newFilter.getExtensions()[0];
            String renamed = replaceFilterExtension(name, target, fc.getChoosableFileFilters());
            if (renamed.equals(name)) return;
            // Rename after the chooser has finished handling the filter change.
            SwingUtilities.invokeLater(() -> setTypedFileName(fc, renamed));
        });
    }

    /**
     * Pure rename rule: when {@code name} ends with an extension owned by one
     * of the supplied {@link FileNameExtensionFilter}s, that extension is
     * swapped for {@code targetExtension}; otherwise {@code "." + targetExtension}
     * is appended. A name that already carries the target comes back unchanged.
     * Matching is case-insensitive; the base keeps {@code name}'s own casing.
     */
    static String replaceFilterExtension(String name, String targetExtension,
                                         FileFilter[] filters) {
        String lower = name.toLowerCase();
        for (FileFilter f : filters) {
            if (!(f instanceof FileNameExtensionFilter ff)) continue;
            for (String ext : ff.getExtensions()) {
                if (lower.endsWith("." + ext.toLowerCase())) {
                    // Cuts only the extension and keeps the dot: Export.TALS with target xlsx
                    // gives Export.xlsx.
                    return name.substring(0, name.length() - ext.length()) + targetExtension;
                }
            }
        }
        // A name without a known extension keeps its text, so report.v2 becomes report.v2.xlsx.
        return name + "." + targetExtension;
    }

    /** The file name as typed in the dialog, falling back to the selection. */
    private static String typedFileName(JFileChooser fc) {
        // Only the basic UI exposes the typed text field; other UIs fall back to the selected
        // file.
        if (fc.getUI() instanceof BasicFileChooserUI ui) {
            String typed = ui.getFileName();
            if (typed != null && !typed.isBlank()) return typed;
        }
        File selected = fc.getSelectedFile();
        return selected != null ? selected.getName() : null;
    }

    /** Pre-fills the file-name field with {@code name} (resolved in the current directory). */
    private static void setTypedFileName(JFileChooser fc, String name) {
        // Setting the selected file alone may not update a field the user has typed into.
        fc.setSelectedFile(new File(fc.getCurrentDirectory(), name));
        // Mirror the name into the UI's own file-name field.
        if (fc.getUI() instanceof BasicFileChooserUI ui) {
            ui.setFileName(name);
        }
    }

    /**
     * Lets a window be closed from the keyboard with the platform's menu
     * shortcut plus W (Ctrl+W, or ⌘W on macOS) by dispatching a
     * {@link WindowEvent#WINDOW_CLOSING} to it. The window's existing close
     * behaviour then runs unchanged.
     *
     * <p>Installed on the window's root pane with
     * {@code WHEN_IN_FOCUSED_WINDOW}, so it works wherever focus sits inside
     * the window.
     *
     * @param window a {@link JFrame} or {@link JDialog}; other window types are
     *               ignored
     */
    public static void addCloseOnWShortcut(Window window) {
        final JComponent rootPane;
        if (window instanceof JFrame) {
            rootPane = ((JFrame) window).getRootPane();
        } else if (window instanceof JDialog) {
            rootPane = ((JDialog) window).getRootPane();
        } else {
            return;
        }
        if (rootPane == null) {
            return;
        }
        // Uses the menu shortcut mask, which is Command on macOS and Ctrl elsewhere.
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutMask);
        Action closeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sends a closing event instead of disposing, so the window's default close
                // operation and listeners decide.
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
        };
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(closeKeyStroke, "CLOSE_WINDOW");
        rootPane.getActionMap().put("CLOSE_WINDOW", closeAction);
    }
}
