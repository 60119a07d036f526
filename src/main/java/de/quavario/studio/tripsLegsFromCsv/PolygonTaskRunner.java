package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.studio.QuavaRioGuiApp;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the long polygon operations off the EDT and shows a progress window with
 * a progress bar and a Cancel button.
 *
 * <p>The progress window appears only when the work is still running after
 * {@link #SHOW_AFTER_MS}.
 *
 * <p>{@code work} runs on the {@link SwingWorker} background thread;
 * {@code apply} runs on the EDT and only when {@code work} succeeded.
 */
public final class PolygonTaskRunner {
    private static final Logger log = LogManager.getLogger(PolygonTaskRunner.class);

    /** Delay in milliseconds before the progress window is shown. */
    static final int SHOW_AFTER_MS = 300;

    private PolygonTaskRunner() {
    }

    /**
     * Runs {@code work} on a background thread, then hands the result to
     * {@code apply} on the EDT.
     *
     * @param owner the component whose root gets the wait cursor and owns the
     *              window
     * @param title the window title (also reused as the error dialog title)
     * @param work  the computation; receives the progress sink
     * @param apply the EDT continuation -- not called on failure or cancellation
     */
    public static <T> void run(final java.awt.Component owner, final String title,
                                final Function<PolygonProgress, T> work,
                                final Consumer<T> apply) {
        // A null owner is allowed; then no cursor is changed and the window has no owner.
        final java.awt.Component root = owner == null ? null
                : javax.swing.SwingUtilities.getRoot(owner);
        if (root != null) {
            root.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        }

        final Status status = new Status();
        // The progress window is only used interactively and when called on the EDT.
        final boolean interactive = QuavaRioGuiApp.isInteractive()
                && SwingUtilities.isEventDispatchThread();
        final ProgressDialog dialog = interactive
                ? new ProgressDialog(root instanceof java.awt.Window
                        ? (java.awt.Window) root : null, title, status)
                : null;

        SwingWorker<T, Void> worker = new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() {
                return work.apply(status);
            }

            @Override
            protected void done() {
                // done() runs on the EDT, so closing here is ordered after any show() that is
                // still blocked.
                if (dialog != null) {
                    dialog.close();
                }
                if (root != null) {
                    root.setCursor(java.awt.Cursor
                            .getDefaultCursor());
                }
                T result;
                try {
                    result = get();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (java.util.concurrent.ExecutionException
                        | java.util.concurrent.CancellationException e) {
                    // A CancellationException thrown inside work arrives wrapped in an
                    // ExecutionException and is unwrapped here, so it is logged as a cancellation
                    // instead of an error.
                    Throwable cause = (e instanceof
                            java.util.concurrent.ExecutionException
                            && e.getCause() != null)
                            ? e.getCause() : e;
                    if (cause instanceof java.util.concurrent.CancellationException) {
                        log.info(title + " cancelled — nothing was changed.");
                        return;
                    }
                    log.warn(title + " failed", cause);
                    if (QuavaRioGuiApp.isInteractive()) {
                        javax.swing.JOptionPane.showMessageDialog(owner,
                                title + " failed: " + cause.getMessage(), title,
                                javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                    return;
                }
                apply.accept(result);
            }
        };
        worker.execute();

        if (dialog == null) {
            return;
        }
        try {
            // Blocks the EDT for up to 300 ms so that quick tasks never flash a window.
            worker.get(SHOW_AFTER_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Finished quickly: no window needed.
        } catch (java.util.concurrent.TimeoutException stillWorking) {
            // setVisible on a modal dialog blocks here until done() disposes it, while other
            // events keep being handled.
            dialog.show();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException
                | java.util.concurrent.CancellationException ignored) {
            // done() reports it.
        }
    }

    /** The sink handed to the worker: the geometry side writes, the window reads. */
    private static final class Status implements PolygonProgress {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Written by the worker thread and read by the timer on the EDT, so the fields are
         * volatile.
         */
        private volatile int done;
        private volatile int total;
        /**
         * The window's label starts with this text until the first report arrives.
         */
        private volatile String message = "Working…";

        @Override
        public void report(int d, int t, String m) {
            done = d;
            total = t;
            if (m != null) {
                message = m;
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }
    }

    /** A document-modal window with a progress bar and a Cancel button. */
    private static final class ProgressDialog {
        private final javax.swing.JDialog dialog;
        private final javax.swing.Timer refresh;

        ProgressDialog(java.awt.Window owner, String title, Status status) {
            // Document-modal blocks input to the owner's window during the work without freezing
            // other top-level windows.
            dialog = new javax.swing.JDialog(owner, title,
                    java.awt.Dialog.ModalityType.DOCUMENT_MODAL);

            final javax.swing.JLabel label = new javax.swing.JLabel(status.message);
            final javax.swing.JLabel count = new javax.swing.JLabel(" ");
            final javax.swing.JProgressBar bar = new javax.swing.JProgressBar();
            bar.setIndeterminate(true);
            bar.setPreferredSize(new java.awt.Dimension(340,
                    bar.getPreferredSize().height));

            final javax.swing.JButton cancel = new javax.swing.JButton("Cancel");
            Runnable cancelAction = () -> {
                // Only sets the flag; the worker stops at its next checkCancelled, which is why
                // the label says the step must finish.
                status.cancelled.set(true);
                cancel.setEnabled(false);
            };
            cancel.addActionListener(a -> cancelAction.run());

            javax.swing.JPanel panel = new javax.swing.JPanel(
                    new java.awt.BorderLayout(10, 10));
            panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 15, 15, 15));
            javax.swing.JPanel top = new javax.swing.JPanel(
                    new java.awt.BorderLayout(10, 0));
            top.add(label, java.awt.BorderLayout.CENTER);
            top.add(count, java.awt.BorderLayout.EAST);
            panel.add(top, java.awt.BorderLayout.NORTH);
            panel.add(bar, java.awt.BorderLayout.CENTER);
            javax.swing.JPanel buttons = new javax.swing.JPanel(
                    new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));
            buttons.add(cancel);
            panel.add(buttons, java.awt.BorderLayout.SOUTH);
            dialog.setContentPane(panel);
            dialog.setDefaultCloseOperation(
                    javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            // Closing the window cancels like the button.
            dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent e) {
                    cancelAction.run();
                }
            });
            dialog.pack();
            dialog.setLocationRelativeTo(owner);

            // Polls every 100 ms instead of having the worker push updates, so report stays cheap
            // and thread-agnostic.
            refresh = new javax.swing.Timer(100, a -> {
                label.setText(status.isCancelled()
                        ? "Cancelling — the current step still has to finish…"
                        : status.message);
                int t = status.total;
                if (t > 0) {
                    bar.setIndeterminate(false);
                    bar.setMaximum(t);
                    // Clamped because a caller may report done greater than total.
                    bar.setValue(Math.min(status.done, t));
                    count.setText(Math.min(status.done, t) + " / " + t);
                } else {
                    bar.setIndeterminate(true);
                    count.setText(" ");
                }
            });
        }

        void show() {
            refresh.start();
            dialog.setVisible(true);
        }

        void close() {
            refresh.stop();
            dialog.dispose();
        }
    }
}
