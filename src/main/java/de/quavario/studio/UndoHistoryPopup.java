package de.quavario.studio;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Popup for the Undo/Redo toolbar buttons: the popup trigger shows the
 * history — one menu item per entry, next step first — and choosing an item
 * runs <em>that many steps at once</em>.
 *
 * <ul>
 *   <li>{@link #build} — the whole menu; returns {@code null} on an empty
 *       history;</li>
 *   <li>{@link #itemText} — number + escaped label, heavy entries marked;</li>
 *   <li>{@link #install} — popup trigger on a button.</li>
 * </ul>
 */
final class UndoHistoryPopup {

    /** Maximum visible length of one entry's label before "…". */
    private static final int MAX_LABEL_CHARS = 90;

    private UndoHistoryPopup() {}

    /**
     * Attaches the popup to {@code button}. {@code verb} is the action name
     * shown in the popup; {@code history} provides the entries, next step
     * first, and is re-evaluated each time the popup is shown;
     * {@code runner} performs the chosen number of steps —
     * {@code runner.run(steps, button)}.
     */
    static void install(AbstractButton button, String verb,
                        Supplier<List<UndoRedoManager.HistoryEntry>> history,
                        StepRunner runner) {
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShow(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The popup trigger fires on press on some platforms and on release on others, so
                // both are checked.
                maybeShow(e); // Windows: popup fires on release
            }

            private void maybeShow(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                // The history is read again each time, so the menu shows the current stack.
                JPopupMenu menu = build(verb, history.get(),
                        steps -> runner.run(steps, button));
                if (menu != null) {
                    menu.show(button, e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Builds the popup, or {@code null} for an empty history. Items are added
     * next step first; clicking item N calls {@code onChoose.accept(N)}. A
     * footer line states the action for the armed item ("Undo 3 steps");
     * heavy (snapshot-restoring) entries get an explaining tooltip.
     */
    static JPopupMenu build(String verb, List<UndoRedoManager.HistoryEntry> entries,
                            IntConsumer onChoose) {
        if (entries == null || entries.isEmpty()) return null;
        JPopupMenu menu = new JPopupMenu();

        Color muted = gray();

        JLabel header = new JLabel(verb + " history — the next step first");
        header.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        header.setForeground(muted);
        menu.add(header);
        menu.addSeparator();

        // Footer text follows the armed item via the items' change listeners.
        JLabel footer = new JLabel(" ");
        footer.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        footer.setForeground(muted);

        for (int i = 0; i < entries.size(); i++) {
            UndoRedoManager.HistoryEntry entry = entries.get(i);
            // Steps count from one: the first item runs one step, the third runs three.
            int steps = i + 1;
            JMenuItem item = new JMenuItem(itemText(steps, entry));
            if (entry.heavy()) {
                item.setToolTipText("Restores all loaded data from a snapshot " +
                        "— can take a while on a large scenario.");
            }
            item.addActionListener(e -> onChoose.accept(steps));
            // The footer follows the armed item as the mouse or keys move through the menu.
            item.addChangeListener(e -> {
                if (item.isArmed()) {
                    footer.setText(verb + " " + (steps == 1 ? "1 step" : steps + " steps"));
                }
            });
            menu.add(item);
        }
        menu.addSeparator();
        menu.add(footer);
        return menu;
    }

    /**
     * The item text: {@code "3.  <label>"}, label HTML-escaped and capped at
     * {@link #MAX_LABEL_CHARS}; heavy entries get a gray "(slow: restores all
     * data)" suffix. Returned wrapped in {@code <html>}, so the escaping is
     * load-bearing.
     */
    static String itemText(int position, UndoRedoManager.HistoryEntry entry) {
        String label = entry.label();
        if (label.length() > MAX_LABEL_CHARS) {
            // Cut to 89 characters plus the ellipsis, so the capped label is exactly 90 characters
            // long.
            label = label.substring(0, MAX_LABEL_CHARS - 1) + "…";
        }
        StringBuilder sb = new StringBuilder();
        // Escaped because the html wrapper would otherwise render markup found in labels.
        sb.append(position).append(".  ").append(UndoRedoManager.escapeHtml(label));
        if (entry.heavy()) {
            sb.append("&nbsp;&nbsp;<span style='color:gray'>(slow: restores all data)</span>");
        }
        return "<html>" + sb + "</html>";
    }

    private static Color gray() {
        Color c = UIManager.getColor("Label.disabledForeground");
        return c != null ? c : Color.GRAY;
    }

    /** Runs the chosen number of steps for the popup's button. */
    interface StepRunner {
        void run(int steps, Component origin);
    }
}
