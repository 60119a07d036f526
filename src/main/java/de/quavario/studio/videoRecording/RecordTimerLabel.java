/*
 * Shows the recording time on a tool bar, either as a fixed-width red label or, when the label
 * would make the bar taller, in a TimeBadgeIcon on the record button. begin decides which, by
 * comparing the tool bar's preferred height before and after showing the label. showSeconds then
 * updates the text, the badge and the button tool tip each second, and end hides the label and
 * drops both references.
 */
package de.quavario.studio.videoRecording;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Recording duration shown inside the tool bar while a video records.
 * <p>
 * Starts invisible. On {@link #begin} the label is made visible and the
 * enclosing toolbar is measured: if the toolbar gets taller, the label does
 * not fit, so it is hidden again and the button's icon is replaced by a
 * {@link TimeBadgeIcon} showing the time. Either way the button's tool tip
 * follows the running time.
 */
public class RecordTimerLabel extends JLabel {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Widest text, used to size the label. */
    private static final String WIDEST = "00:00:00";

    private AbstractButton button;
    private String buttonTooltip;
    private TimeBadgeIcon badge;

    public RecordTimerLabel() {
        super("");
        setForeground(Color.RED);
        setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
        setVisible(false);
    }

    /**
     * The size of the widest text, so the toolbar never resizes while the
     * recording runs.
     */
    @Override
    public Dimension getPreferredSize() {
        Font font = getFont();
        if (font == null) {
            return super.getPreferredSize();
        }
        FontMetrics fm = getFontMetrics(font);
        Insets in = getInsets();
        // One pixel wider than "00:00:00" in the current font. Minimum and maximum size return the
        // same value, so layouts cannot stretch or shrink the label.
        return new Dimension(fm.stringWidth(WIDEST) + in.left + in.right + 1,
                fm.getHeight() + in.top + in.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Shows the label and remembers {@code button}. When showing the label
     * makes the toolbar taller, the label is hidden and the button carries a
     * {@link TimeBadgeIcon} instead (if it has an icon).
     *
     * @return {@code true} when the time text is shown in the label,
     * {@code false} otherwise
     */
    public boolean begin(Container toolbar, AbstractButton button) {
        this.button = button;
        // The tool tip is captured before showSeconds changes it, so the running time is always
        // appended to the original text.
        this.buttonTooltip = button.getToolTipText();

        int before = heightOf(toolbar);
        setVisible(true);
        // heightOf invalidates first, so both readings reflect the current visibility rather than
        // a cached layout.
        if (heightOf(toolbar) > before) {
            // Did not fit: the label wraps into another row.
            setVisible(false);
            // Keep the normal icon when there is none to embed the clock into.
            if (button.getIcon() != null) {
                // The badge wraps the button's current icon and keeps its size, so the button does
                // not resize.
                badge = new TimeBadgeIcon(button.getIcon());
                button.setIcon(badge);
            }
        }
        showSeconds(0);
        toolbar.revalidate();
        toolbar.repaint();
        return isVisible();
    }

    /** Shows the elapsed time, e.g. {@code 01:23:45} — in the label or badge, with an up-to-date tool tip. */
    public void showSeconds(long seconds) {
        // Hours are not capped: 5025 s gives "01:23:45", and 360000 s gives "100:00:00".
        String time = String.format("%02d:%02d:%02d",
                seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        setText(time);
        if (button != null) {
            // With no original tool tip, only the time is shown.
            button.setToolTipText((buttonTooltip == null ? "" : buttonTooltip + " — ") + time);
        }
        if (badge != null) {
            badge.setSeconds(seconds);
            if (button != null) {
                button.repaint();
            }
        }
    }

    /** The badge icon, or {@code null} while the time text sits in the label. */
    TimeBadgeIcon getBadge() {
        return badge;
    }

    /** Hides the label and forgets the button and badge. */
    public void end() {
        setVisible(false);
        // After end, showSeconds only sets the label text and no longer touches any button.
        button = null;
        badge = null;
    }

    /** Preferred height of the toolbar after re-measuring, without it being painted. */
    private static int heightOf(Container toolbar) {
        // Invalidation makes getPreferredSize recompute the layout instead of returning a cached
        // size.
        toolbar.invalidate();
        return toolbar.getPreferredSize().height;
    }
}
