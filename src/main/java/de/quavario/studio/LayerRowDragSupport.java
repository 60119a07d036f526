package de.quavario.studio;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves layer rows by drag-and-drop. Owns the drag state, the drop target
 * and the painting of the insertion line.
 */
final class LayerRowDragSupport {

    private static final String KEY_PROPERTY = "quavario.layerRow.key";
    private static final String LOCKED_PROPERTY = "quavario.layerRow.locked";
    private static final int DRAG_THRESHOLD = 5;
    private static final Color FALLBACK_ACCENT = new Color(0x2675BF);

    private final JPanel container;
    private final BiConsumer<Layer.LayerKey, Layer.LayerKey> moveBefore;

    private JComponent draggedRow;
    private Point pressPoint;
    private boolean dragging;
    private int indicatorY = -1;
    private Layer.LayerKey dropBefore;
    private static final Logger LOG = LogManager.getLogger(LayerRowDragSupport.class);
    private final AWTEventListener strayMouse = this::onStrayMouseEvent;

    private boolean watching;

    /**
     * {@code moveBefore(layer, anchor)} moves the layer in front of the anchor
     * layer; a null anchor means the end of the movable rows.
     */
    LayerRowDragSupport(JPanel container, BiConsumer<Layer.LayerKey, Layer.LayerKey> moveBefore) {
        this.container = container;
        this.moveBefore = moveBefore;
    }

    /**
     * Registers a row; unless it is locked, the whole row becomes a drag zone.
     */
    void install(JComponent row, Layer.LayerKey key, boolean locked) {
        row.putClientProperty(KEY_PROPERTY, key);
        row.putClientProperty(LOCKED_PROPERTY, locked);
        if (locked) {
            return;
        }
        addHandle(row, new RowMouseHandler(row));
    }

    /**
     * Panels and labels of the row start a drag; controls are skipped and keep
     * their own clicks.
     */
    private static void addHandle(Component c, RowMouseHandler handler) {
        // Controls and everything inside them get no handler, so their clicks stay their own.
        if (isControl(c)) {
            return;
        }
        c.addMouseListener(handler);
        c.addMouseMotionListener(handler);
        if (c instanceof JPanel p) {
            for (Component child : p.getComponents()) {
                addHandle(child, handler);
            }
        }
    }

    private static boolean isControl(Component c) {
        return !(c instanceof JPanel) && !(c instanceof JLabel);
    }

    /**
     * Paints the insertion line over the container.
     */
    void paintIndicator(Graphics g) {
        if (indicatorY < 0) {
            return;
        }
        Color accent = UIManager.getColor("Component.accentColor");
        g.setColor(accent != null ? accent : FALLBACK_ACCENT);
        g.fillRect(0, indicatorY - 1, container.getWidth(), 3);
    }

    /**
     * Abandons a running drag: no move, line away.
     */
    void cancel() {
        if (draggedRow == null && indicatorY < 0) {
            return;
        }
        endDrag(false);
    }

    boolean isIndicatorShown() {
        return indicatorY >= 0;
    }

    static Layer.LayerKey keyOf(Component row) {
        return row instanceof JComponent jc ? (Layer.LayerKey) jc.getClientProperty(KEY_PROPERTY) : null;
    }

    /**
     * Watches mouse events outside the dragged row: a press or release
     * elsewhere, or a plain move (the release got lost), ends the drag and
     * drops where the line shows.
     */
    private void onStrayMouseEvent(AWTEvent event) {
        // Runs for every mouse event in the application while watching, so it returns early when
        // no row is pressed.
        if (!(event instanceof MouseEvent e) || draggedRow == null) {
            return;
        }
        Component source = e.getComponent();
        boolean onRow = source != null && SwingUtilities.isDescendingFrom(source, draggedRow);
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED:
                if (onRow) {
                    return; // the row handles it itself
                }
                if (dragging) {
                    LOG.info("Layer row drag: the mouse " + (e.getID() == MouseEvent.MOUSE_RELEASED
                            ? "release" : "press") + " went to " + describe(source)
                            + " instead of the dragged row; dropping there.");
                }
                // Ending also releases a row that was pressed but never dragged, then endDrag
                // moves nothing.
                endDrag(true);
                break;
            // A plain move only arrives with no button held, so the release must have gone
            // missing.
            case MouseEvent.MOUSE_MOVED:
                if (dragging) {
                    LOG.info("Layer row drag: the mouse release was lost (next move over "
                            + describe(source) + "); dropping where the line shows.");
                }
                endDrag(true);
                break;
            default:
                break;
        }
    }

    private static String describe(Component c) {
        if (c == null) {
            return "nothing";
        }
        String name = c.getClass().getName();
        return c.getName() != null ? name + " '" + c.getName() + "'" : name;
    }

    private void startWatching() {
        if (watching) {
            return;
        }
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(strayMouse,
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            watching = true;
        } catch (SecurityException ignored) {
            // No access to the global event listeners: the row's own listeners still work.
        }
    }

    private void stopWatching() {
        if (!watching) {
            return;
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener(strayMouse);
        watching = false;
    }

    private void updateDropTarget(Point inContainer) {
        // Locked rows stay at the end: nothing is dropped at or after the
        // first locked row, the line stops at its top edge.
        JComponent lastRow = null;
        JComponent firstLocked = null;
        JComponent target = null;
        for (Component c : container.getComponents()) {
            // Hidden rows and components without a registered key take no part in the drop.
            if (!c.isVisible() || !(c instanceof JComponent row) || keyOf(row) == null) {
                continue;
            }
            // A row registered as locked has Boolean.TRUE here; rows without the property count as
            // movable.
            boolean locked = Boolean.TRUE.equals(row.getClientProperty(LOCKED_PROPERTY));
            if (locked && firstLocked == null) {
                firstLocked = row;
            }
            // The target is the first row whose vertical middle lies below the pointer, so the
            // drop goes in front of it.
            if (target == null && inContainer.y < row.getY() + row.getHeight() / 2) {
                target = row;
            }
            lastRow = row;
        }
        if (lastRow == null) {
            indicatorY = -1;
            dropBefore = null;
        } else if (firstLocked != null && (target == null || isAtOrAfter(target, firstLocked))) {
            indicatorY = firstLocked.getY();
            dropBefore = null;
        } else if (target != null) {
            indicatorY = target.getY();
            dropBefore = keyOf(target);
        } else {
            // Below all rows the line sits under the last row and the drop goes to the end.
            indicatorY = lastRow.getY() + lastRow.getHeight();
            dropBefore = null;
        }
        container.repaint();
    }

    private static boolean isAtOrAfter(JComponent row, JComponent reference) {
        return row.getY() >= reference.getY();
    }

    /**
     * Resets the drag state and, if asked and a drag was running, moves the
     * row to the drop target.
     */
    private void endDrag(boolean drop) {
        // The state is read before it is reset, because the move callback runs after the reset and
        // must see the old target.
        JComponent row = draggedRow;
        Layer.LayerKey before = dropBefore;
        boolean wasDragging = dragging;

        if (row != null) {
            row.setCursor(null);
        }
        stopWatching();
        draggedRow = null;
        pressPoint = null;
        dragging = false;
        indicatorY = -1;
        dropBefore = null;
        // The state is cleared and the line repainted before the move, so a failing move cannot
        // leave a drag running.
        container.repaint();

        // A press and release without passing the threshold is a click and moves nothing.
        if (!drop || !wasDragging || row == null) {
            return;
        }
        Layer.LayerKey key = keyOf(row);
        // Dropping a row in front of itself is no move.
        if (key != null && !key.equals(before)) {
            moveBefore.accept(key, before);
        }
    }

    /**
     * Press, drag and release on a row; events from child components are
     * also passed on to the row itself.
     */
    private final class RowMouseHandler extends MouseAdapter {

        private final JComponent row;

        RowMouseHandler(JComponent row) {
            this.row = row;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Only a left press that is no popup trigger can start a drag.
            if (!SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger()) {
                passToRow(e);
                return;
            }
            // A leftover drag whose release was lost ends without a move.
            if (dragging) {
                endDrag(false);
            }
            draggedRow = row;
            // Watching starts at the press, before any drag, so a release outside the row still
            // ends it.
            startWatching();
            pressPoint = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), container);
            dragging = false;
            passToRow(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            passToRow(e);
        }

        /**
         * Forwards an event from a child component to the row.
         */
        private void passToRow(MouseEvent e) {
            // Events on the row itself and consumed events are not forwarded, which avoids
            // handling the same event twice.
            if (e.getComponent() == row || e.isConsumed()) {
                return;
            }
            row.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, row));
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Only the row that took the press reacts to drags.
            if (draggedRow != row || pressPoint == null) {
                return;
            }
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), container);
            if (!dragging) {
                // The drag begins once the pointer has moved at least 5 px on either axis from the
                // press point.
                if (Math.abs(p.y - pressPoint.y) < DRAG_THRESHOLD
                        && Math.abs(p.x - pressPoint.x) < DRAG_THRESHOLD) {
                    return;
                }
                dragging = true;
                row.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
            // Keep the area around the pointer visible in a long list.
            container.scrollRectToVisible(new Rectangle(0, p.y - 20, 1, 40));
            updateDropTarget(p);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (draggedRow == row) {
                // Only a left-button release drops.
                endDrag(SwingUtilities.isLeftMouseButton(e));
            }
            passToRow(e);
        }
    }
}
