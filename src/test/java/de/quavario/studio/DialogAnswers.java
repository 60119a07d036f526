package de.quavario.studio;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Lets a test go through a menu command that opens modal dialogs: a background thread waits for the
 * dialog with the given title and answers it on the event thread, which the modal dialog keeps
 * running.
 */
public final class DialogAnswers {

    private DialogAnswers() {
    }

    /**
     * Answers the next dialog whose title starts with this text once it shows; the future fails
     * after 60 seconds.
     */
    static CompletableFuture<Void> when(String title, Consumer<JDialog> answer) {
        CompletableFuture<Void> answered = new CompletableFuture<>();
        Thread watcher = new Thread(() -> {
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().startsWith(title)) {
                        SwingUtilities.invokeLater(() -> answer.accept(d));
                        answered.complete(null);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            answered.completeExceptionally(new AssertionError("no dialog titled '" + title + "' appeared"));
        }, "dialog answer: " + title);
        watcher.setDaemon(true);
        watcher.start();
        return answered;
    }

    /** Picks the file in a file chooser dialog and approves it. */
    static Consumer<JDialog> chooseFile(File file) {
        return dialog -> {
            JFileChooser chooser = find(dialog, JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        };
    }

    /** Answers an option pane dialog with the given value, e.g. {@code JOptionPane.YES_OPTION}. */
    static Consumer<JDialog> answer(int option) {
        return dialog -> find(dialog, JOptionPane.class).setValue(option);
    }

    /** Types the text into an input dialog and confirms it. */
    static Consumer<JDialog> input(String text) {
        return dialog -> {
            JOptionPane pane = find(dialog, JOptionPane.class);
            pane.setInputValue(text);
            pane.setValue(JOptionPane.OK_OPTION);
        };
    }

    /** Closes a message dialog. */
    static Consumer<JDialog> close() {
        return Window::dispose;
    }

    static void await(CompletableFuture<Void> answered) throws Exception {
        answered.get(90, TimeUnit.SECONDS);
    }

    /** The menu item reached by following the texts from the menu bar, e.g. "File", "Import", "Load Directory...". */
    static JMenuItem menuItem(QuavaRioGuiApp app, String... path) {
        JMenuBar bar = app.getJMenuBar();
        Component[] level = bar.getComponents();
        JMenuItem found = null;
        for (String text : path) {
            found = null;
            for (Component c : level) {
                if (c instanceof JMenuItem item && text.equals(item.getText())) {
                    found = item;
                    break;
                }
            }
            if (found == null) throw new AssertionError("no menu entry '" + text + "'");
            if (found instanceof JMenu menu) {
                // Menus that build their entries when they open do so now.
                menu.setSelected(true);
                menu.setSelected(false);
                level = menu.getMenuComponents();
            }
        }
        return found;
    }

    public static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Container child) {
                T inner = find(child, type);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
