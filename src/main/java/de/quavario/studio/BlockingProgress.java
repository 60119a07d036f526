package de.quavario.studio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Shows a modal "please wait" dialog around a blocking task.
 */
final class BlockingProgress {
    /** Work shorter than this shows no dialog at all. */
    static final int SHOW_AFTER_MS = 300;

    private BlockingProgress() {}

    /** A task that may take a while; reports status text via {@code progress.accept(...)}. */
    interface Work<T> {
        T run(Consumer<String> progress) throws Exception;
    }

    /**
     * Runs {@code work} off-EDT and keeps the UI responsive; a modal dialog with the latest
     * progress message is shown only if the work runs longer than {@link #SHOW_AFTER_MS}.
     */
    static <T> T run(Component owner, String title, Work<T> work) throws Exception {
        // Off the EDT, or when the app is not interactive, the work runs inline on the calling
        // thread with progress messages discarded, and no dialog is built.
        if (!QuavaRioGuiApp.isInteractive() || !SwingUtilities.isEventDispatchThread()) {
            return work.run(message -> {});
        }

        Window window = owner == null ? null
                : owner instanceof Window w ? w
                        : SwingUtilities.getWindowAncestor(owner);
        ProgressDialog dialog = new ProgressDialog(window, title);

        CompletableFuture<T> future = new CompletableFuture<>();
        // Any Throwable from the work, including Errors, completes the future, so the EDT wait
        // below always ends.
        Thread worker = new Thread(() -> {
            try {
                future.complete(work.run(dialog::setMessage));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            } finally {
                // Close the dialog whether the work succeeded or failed.
                SwingUtilities.invokeLater(dialog::close);
            }
        }, "QuavaRio-" + title);
        // A daemon worker does not keep the JVM alive if the application exits while the work is
        // still running.
        worker.setDaemon(true);
        worker.start();

        try {
            // Work that finishes within SHOW_AFTER_MS returns here without the dialog ever
            // becoming visible.
            future.get(SHOW_AFTER_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException slow) {
            // Still running after the threshold: block the EDT on a modal dialog that
            // pumps events itself, so the app stays responsive while we wait.
            dialog.show();
        } catch (ExecutionException | InterruptedException ignored) {
            // Re-thrown below from the single future.get().
        }

        try {
            // After the dialog closes the future is already complete, so this get() does not
            // block; it is also the single place that rethrows a failure.
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The cause is unwrapped so callers see the work's own exception rather than an
            // ExecutionException.
            if (cause instanceof Exception ex) {
                throw ex;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw e;
        } finally {
            dialog.close(); // idempotent; also covers the fast-work path
        }
    }

    /** Modal dialog body: a label with the current phase and an indeterminate progress bar. */
    private static final class ProgressDialog {
        private final JDialog dialog;
        private final Timer refresh;
        /**
         * Written by the worker thread and read by the Swing timer on the EDT, hence volatile.
         */
        private volatile String message = "Working…";

        ProgressDialog(Window owner, String title) {
            dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);

            JLabel label = new JLabel(message);
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            bar.setPreferredSize(new Dimension(380, bar.getPreferredSize().height));

            JLabel note = new JLabel("<html>Please wait. Do not close the application while the data is restored.</html>");
            Color gray = UIManager.getColor("Label.disabledForeground");
            if (gray != null) {
                note.setForeground(gray);
            }

            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            panel.add(label, BorderLayout.NORTH);
            panel.add(bar, BorderLayout.CENTER);
            panel.add(note, BorderLayout.SOUTH);

            dialog.setContentPane(panel);
            // The user cannot dismiss the dialog; only close() ends the modal wait.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);

            // The label is polled every 100 ms on the EDT instead of being updated from the worker
            // thread, since Swing components must only be touched on the EDT.
            refresh = new Timer(100, e -> label.setText(message));
        }

        void setMessage(String newMessage) {
            // A null message keeps the previous text.
            if (newMessage != null) {
                message = newMessage;
            }
        }

        void show() {
            refresh.start();
            dialog.setVisible(true); // returns once close() disposes the modal dialog
        }

        void close() {
            // close() can run twice, once from the worker's invokeLater and once from run()'s
            // finally block.
            refresh.stop();
            dialog.dispose();
        }
    }
}
