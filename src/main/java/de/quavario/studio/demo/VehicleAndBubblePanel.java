/*
 * Animates a translucent guide dot along quadratic Bézier paths over a null-layout component and
 * shows a rounded text bubble joined to it by a line. A tour drives it by calling
 * startIntroAnimation first, then showing normal, busy or choice bubbles whose buttons run
 * caller-supplied listeners, and finally startOutroAnimation. startIntroAnimation is the only
 * place that creates guideVehicle, so it has to run before any other move or bubble placement. The
 * bubble's bounds are recomputed from the dot position, the panel size and an optional avoid area
 * on every show, resize and avoid-area change. The busy flag, the choice-button list and bubble
 * visibility together decide whether navigation is allowed.
 */
package de.quavario.studio.demo;

import de.quavario.studio.QuavaRioGuiApp;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.UIManager;

class VehicleAndBubblePanel extends JComponent {

    /**
     * Null until startIntroAnimation creates it. Each intro replaces it.
     */
    private AnimatedVehicle guideVehicle;
    private final JPanel bubblePanel = new JPanel();
    private final JLabel titleLabel = new JLabel();
    private final JTextPane messageArea = new JTextPane();
    private final JButton nextButton = new JButton("Next");
    private final JButton exitButton = new JButton("Exit Tour");
    private final JButton backButton = new JButton("« Back");
    private final JLabel footerLabel = new JLabel(" ");
    private final JCheckBox dontShowAgainCheckBox = new JCheckBox("Don't show at startup");
    /**
     * Buttons added by showChoiceBubble and removed by the next showBubble call. A non-empty list
     * means a choice is pending.
     */
    private final java.util.List<JButton> choiceButtons = new java.util.ArrayList<>();


    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    private final JPanel bottomContainer = new JPanel(new BorderLayout());

    /**
     * The current step's listeners are kept so the next showBubble can detach them before
     * attaching new ones. Without that, one click would also fire the actions of earlier steps.
     */
    private java.awt.event.ActionListener nextAction;
    private java.awt.event.ActionListener exitAction;
    private java.awt.event.ActionListener backAction;
    /**
     * Only one animation runs at a time. Starting a new one stops the running timer, and its
     * onFinished callback is then never called.
     */
    private Timer animationTimer;
    /**
     * Set by showBusyBubble and cleared by every showBubble call.
     */
    private boolean busyBubble = false;
    private Runnable resizeHandler;
    private Timer resizeDebounceTimer;
    /**
     * In this component's coordinates. If it is null or has zero width or height, it does not
     * restrict placement.
     */
    private java.awt.Rectangle avoidArea;

    /**
     * Used only when the look and feel has no Panel.background color. An alpha of 210 of 255 keeps
     * the bubble slightly translucent.
     */
    private static final Color BUBBLE_COLOR = new Color(255, 255, 240, 210);
    private static final int BUBBLE_MAX_WIDTH = 470; // maximum demo text bubble width
    private static final int BUBBLE_MIN_WIDTH = 240; // smallest still-readable width
    private static final int BUBBLE_MIN_HEIGHT = 150; // smallest still-readable height

    /**
     * The position is the circle's centre, size is its radius in pixels, and alpha (0 to 1) is
     * applied as a SRC_OVER composite when drawing.
     */
    private static class AnimatedVehicle {
        java.awt.geom.Point2D.Double position;
        double angle;
        Color color;
        int size;
        float alpha = 0.0F;

        AnimatedVehicle(final Color col, final int size) {
            this.color = col;
            this.size = size;
            this.position = new java.awt.geom.Point2D.Double(0, 0);
            // Minus pi/2 points up in screen coordinates, where y grows downward.
            this.angle = -Math.PI / 2;
        }
    }

    public boolean isBubbleVisible() {
        return bubblePanel.isVisible();
    }

    public boolean isChoiceActive() {
        return !choiceButtons.isEmpty();
    }

    public boolean isNavigationAllowed() {
        // Navigation is allowed only while a bubble shows, it is not a busy bubble, and no choice
        // buttons are waiting.
        return bubblePanel.isVisible() && !busyBubble && choiceButtons.isEmpty();

    }

    public boolean isAnimating() {
        return animationTimer != null && animationTimer.isRunning();
    }

    /** Notifies, debounced by 250 ms, after the panel has been resized. */
    public void setOnResize(final Runnable handler) {
        this.resizeHandler = handler;
    }

    /** Area the text bubble should not overlap; repositions a visible bubble. */
    public void setAvoidArea(final java.awt.Rectangle area) {
        this.avoidArea = area;
        if (bubblePanel.isVisible()) {
            positionAndShowBubble();
            repaint();
        }
    }

    public VehicleAndBubblePanel() {
        // With no layout manager, the bubble gets its bounds only from positionAndShowBubble.
        setLayout(null);
        setupBubblePanel();


        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                handleResize();
            }
        });
    }

    /**
     * Reacts to a panel resize: keeps guide vehicle and text bubble consistent
     * and schedules the (debounced) resize callback.
     */
    private void handleResize() {
        // Resize events can arrive with zero size before the component is shown, and clamping
        // against those bounds would pin the dot at 20,20.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // Skipped while animating, because every timer tick overwrites the position anyway. The
        // clamp keeps the centre 20 px inside the panel. The inner Math.max keeps the range valid
        // for narrow panels: at width 30 the upper bound is 20, so x becomes 20.
        if (guideVehicle != null && !isAnimating()) {
            double x = Math.min(Math.max(guideVehicle.position.x, 20),
                    Math.max(20, getWidth() - 20));
            double y = Math.min(Math.max(guideVehicle.position.y, 20),
                    Math.max(20, getHeight() - 20));
            guideVehicle.position = new java.awt.geom.Point2D.Double(x, y);
        }

        if (bubblePanel.isVisible()) {
            positionAndShowBubble();
        }
        repaint();

        if (resizeHandler != null) {
            // This is the debounce. Each resize within 250 ms restarts the timer, so the handler
            // runs once, 250 ms after the last resize.
            if (resizeDebounceTimer != null && resizeDebounceTimer.isRunning()) {
                resizeDebounceTimer.restart();
            } else {
                resizeDebounceTimer = new Timer(250, e -> {
                    ((Timer) e.getSource()).stop();
                    if (resizeHandler != null) {
                        resizeHandler.run();
                    }
                });
                resizeDebounceTimer.setRepeats(false);
                resizeDebounceTimer.start();
            }
        }
    }

    /** Recalculates the position of the visible text bubble and repaints. */
    public void refreshBubblePosition() {
        if (bubblePanel.isVisible()) {
            positionAndShowBubble();
        }
        repaint();
    }

    public void startIntroAnimation(final Runnable onIntroFinished) {
        java.awt.geom.Point2D.Double start = new java.awt.geom.Point2D.Double(-100, -100);
        // The dot flies in from off-screen at the top left to 50 px above the panel centre.
        java.awt.geom.Point2D.Double end = new java.awt.geom.Point2D.Double(getWidth() / 2.0, getHeight() / 2.0 - 50);
        // Starts with radius 0 and alpha 0, so the intro grows and fades the dot in to radius 12.
        guideVehicle = new AnimatedVehicle(new Color(255, 0, 0, 170), 0);
        guideVehicle.position = start;
        guideVehicle.alpha = 0.0F;
        animateVehicleTo(end, 2000, onIntroFinished, true, false, false);
    }

    public void startOutroAnimation(final java.awt.geom.Point2D.Double target, final Runnable onOutroFinished) {
        // The bubble is hidden first, so its connector line does not follow the shrinking dot.
        hideBubble();
        animateVehicleTo(target, 2000, onOutroFinished, false, true, false);
    }

    public void animateVehicleTo(final java.awt.geom.Point2D.Double target, final Runnable onFinished) {
        animateVehicleTo(target, 800, onFinished);
    }

    public void animateVehicleTo(final java.awt.geom.Point2D.Double target, final long duration, final Runnable onFinished) {
        animateVehicleTo(target, duration, onFinished, false, false, false);
    }

    public void animateVehicleStraightTo(final java.awt.geom.Point2D.Double target, final Runnable onFinished) {
        animateVehicleTo(target, 800, onFinished, false, false, true);
    }

    /**
     * Moves the dot from its current position to the target along a quadratic Bézier, with
     * quadratic ease-in-out. isIntro and isOutro control growing or shrinking. isStraight puts the
     * control point on the midpoint, which gives a straight line.
     */
    private void animateVehicleTo(final java.awt.geom.Point2D.Double target, final long duration,
            final Runnable onFinished, final boolean isIntro,
            final boolean isOutro, final boolean isStraight) {
        if (animationTimer != null && animationTimer.isRunning()) {
            animationTimer.stop();
        }

        // The start is captured once. Each tick assigns a new Point2D, so this object stays the
        // fixed starting point.
        final java.awt.geom.Point2D.Double startPos = guideVehicle.position;

        final java.awt.geom.Point2D.Double mid = new java.awt.geom.Point2D.Double(
                (startPos.x + target.x) / 2.0,
                (startPos.y + target.y) / 2.0);

        double dx = target.x - startPos.x;
        double dy = target.y - startPos.y;
        // The direction rotated by 90 degrees has the segment's own length, so curveMagnitude is a
        // fraction of the travel distance. For example, going from (0,0) to (100,0) with a
        // magnitude of 0.3 offsets the control point 30 px from the midpoint.
        double perpX = -dy;
        double perpY = dx;

        double curveMagnitude;
        if (isStraight) {
            curveMagnitude = 0.0;
        } else {
            curveMagnitude = 0.2 + Math.random() * 0.2;
            double centreX = getWidth() / 2.0;
            double centreY = getHeight() / 2.0;
            // The sign of this dot product tells whether the perpendicular points from the
            // midpoint toward the panel centre. The curve is flipped when it points away, so paths
            // bow inward. When the value is exactly zero, a coin toss picks the side.
            double towardsCentre = perpX * (centreX - mid.x) + perpY * (centreY - mid.y);
            if (towardsCentre < 0) {
                curveMagnitude *= -1.0;
            } else if (towardsCentre == 0) {
                if (Math.random() < 0.5) {
                    curveMagnitude *= -1.0;
                }
            }
        }

        final java.awt.geom.Point2D.Double controlPoint = new java.awt.geom.Point2D.Double(
                mid.x + perpX * curveMagnitude,
                mid.y + perpY * curveMagnitude);

        // A quadratic Bézier stays inside the triangle of its three points. Keeping the control
        // point 30 px inside the panel therefore keeps the curve on screen whenever both ends are
        // on screen.
        if (!isStraight && getWidth() > 0 && getHeight() > 0) {
            double margin = 30.0;
            controlPoint.x = Math.max(margin, Math.min(controlPoint.x, Math.max(margin, getWidth() - margin)));
            controlPoint.y = Math.max(margin, Math.min(controlPoint.y, Math.max(margin, getHeight() - margin)));
        }

        final long startTime = System.nanoTime();

        // A 16 ms period gives roughly 60 frames per second. A Swing Timer fires on the event
        // dispatch thread, so the listener may change the component directly.
        animationTimer = new Timer(16, e -> {
            long elapsed = (System.nanoTime() - startTime) / 1_000_000;
            // Progress comes from wall-clock time rather than a tick count, so late ticks do not
            // stretch the duration.
            double t = Math.min(1.0, (double) elapsed / duration);
            // Quadratic ease-in-out. For example, t=0.25 gives 0.125 and t=0.75 gives
            // 1-0.25/2=0.875. Both branches give 0.5 at t=0.5.
            double easedT = (t < 0.5) ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2;

            guideVehicle.position = getPointOnBezier(startPos, controlPoint, target, easedT);

            // The heading comes from a point slightly further along the curve. Near the end this
            // is capped at 1 and the distance drops to 0, so the 0.1 threshold keeps the last
            // heading instead of taking atan2 of a zero-length vector.
            java.awt.geom.Point2D.Double nextPos = getPointOnBezier(startPos, controlPoint, target, Math.min(1.0, easedT + 0.02));
            if (nextPos.distance(guideVehicle.position) > 0.1) {
                double angleDX = nextPos.x - guideVehicle.position.x;
                double angleDY = nextPos.y - guideVehicle.position.y;
                guideVehicle.angle = Math.atan2(angleDY, angleDX);
            }

            if (isOutro) {
                // The outro shrinks the radius from 12 to 0 and fades the dot out. The intro does
                // the reverse. Ordinary moves keep the full radius of 12 and full opacity.
                guideVehicle.size = (int) (12 * (1.0 - easedT));
                guideVehicle.alpha = (float) (1.0 - easedT);
            } else if (isIntro) {
                guideVehicle.size = (int) (12 * easedT);
                guideVehicle.alpha = (float) easedT;
            } else {
                guideVehicle.size = 12;
                guideVehicle.alpha = 1.0F;
            }

            repaint();
            // On the final frame easedT is 1, so the dot sits exactly on the target before
            // onFinished runs once.
            if (t >= 1.0) {
                ((Timer) e.getSource()).stop();
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        });
        animationTimer.start();
    }

    private void setupBubblePanel() {
        bubblePanel.setLayout(new BorderLayout(10, 10));
        bubblePanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        bubblePanel.setOpaque(false);
        bubblePanel.setVisible(false);

        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 16));
        // HTML content. showBubble wraps the text in html tags, so callers pass HTML fragments.
        messageArea.setContentType("text/html");
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        // Makes the HTML renderer use the component font set below instead of its own default
        // font.
        messageArea.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        messageArea.setFont(new Font("SansSerif", Font.PLAIN, 14));


        messageArea.setFocusable(false);

        dontShowAgainCheckBox.setOpaque(false);
        dontShowAgainCheckBox.setFocusable(false);
        dontShowAgainCheckBox.setFont(new Font("SansSerif", Font.PLAIN, 11));
        // The skip flag lives in the user preference node of QuavaRioGuiApp's package. The
        // checkbox reads it once here and writes it back on every click.
        final java.util.prefs.Preferences prefs = java.util.prefs.Preferences
                .userNodeForPackage(QuavaRioGuiApp.class);
        dontShowAgainCheckBox.setSelected(prefs.getBoolean("skipDemoTourAtStartup", false));
        dontShowAgainCheckBox.addActionListener(e -> prefs
                .putBoolean("skipDemoTourAtStartup", dontShowAgainCheckBox.isSelected()));
        footerLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        footerLabel.setForeground(new Color(120, 120, 120));
        footerLabel.setVisible(false);

        bottomContainer.setOpaque(false);

        bottomContainer.add(footerLabel, BorderLayout.NORTH);
        bottomContainer.add(dontShowAgainCheckBox, BorderLayout.WEST);

        buttonPanel.setOpaque(false);
        // Unfocusable, so clicking a tour button does not take the keyboard focus.
        for (JButton b : new JButton[]{exitButton, backButton, nextButton}) {
            b.setFocusable(false);
            b.setMargin(new java.awt.Insets(2, 6, 2, 6));
        }
        backButton.setFont(backButton.getFont().deriveFont(11f));
        exitButton.setFont(exitButton.getFont().deriveFont(11f));
        backButton.setVisible(false);
        // In the right-aligned row the order is Exit, Back, Next. Choice buttons are appended
        // after these.
        buttonPanel.add(exitButton);
        buttonPanel.add(backButton);
        buttonPanel.add(nextButton);

        bottomContainer.add(buttonPanel, BorderLayout.EAST);

        bubblePanel.add(titleLabel, BorderLayout.NORTH);
        bubblePanel.add(messageArea, BorderLayout.CENTER);
        bubblePanel.add(bottomContainer, BorderLayout.SOUTH);

        add(bubblePanel);
    }

    public void setGuideVehiclePosition(final Point p) {
        if (guideVehicle != null) {
            guideVehicle.position = new java.awt.geom.Point2D.Double(p.x, p.y);
        }
        repaint();
    }

    public java.awt.geom.Point2D.Double getGuideVehiclePosition() {
        return guideVehicle != null ? guideVehicle.position : new java.awt.geom.Point2D.Double(-50, -50);
    }

    /**
     * Same as the full form, but without a Back button and with no footer.
     */
    public void showBubble(final String title, final String text, final String buttonText, final java.awt.event.ActionListener onNext, final java.awt.event.ActionListener onExit) {
        showBubble(title, text, buttonText, onNext, onExit, null, null);
    }

    public void showBubble(final String title, final String text, final String buttonText, final java.awt.event.ActionListener onNext, final java.awt.event.ActionListener onExit, final java.awt.event.ActionListener onBack, final String footer) {
        // Removes choice buttons left from an earlier choice bubble and ends any busy state, so
        // every new step starts clean.
        clearChoiceButtons();
        busyBubble = false;

        titleLabel.setText(title);
        messageArea.setText("<html>" + text + "</html>");


        // Detaches the previous step's listeners before the new ones are stored and attached.
        if (nextAction != null) {
            nextButton.removeActionListener(nextAction);
        }
        if (exitAction != null) {
            exitButton.removeActionListener(exitAction);
        }
        if (backAction != null) {
            backButton.removeActionListener(backAction);
        }
        this.nextAction = onNext;
        this.exitAction = onExit;
        this.backAction = onBack;

        nextButton.setText(buttonText == null ? "" : buttonText);
        // Next shows only when it has a non-empty label and a listener.
        nextButton.setVisible(buttonText != null && !buttonText.isEmpty() && onNext != null);
        if (nextAction != null) {
            nextButton.addActionListener(nextAction);
        }
        exitButton.setVisible(onExit != null);
        if (exitAction != null) {
            exitButton.addActionListener(exitAction);
        }
        backButton.setVisible(onBack != null);
        if (backAction != null) {
            backButton.addActionListener(backAction);
        }
        footerLabel.setText(footer == null ? " " : footer);
        // The footer is hidden when it is null or empty.
        footerLabel.setVisible(footer != null && !footer.isEmpty());

        // Bounds are set before the bubble becomes visible, so it does not flash at a stale
        // position.
        positionAndShowBubble();
        bubblePanel.setVisible(true);
        repaint();
    }

    public void showBusyBubble(final String title, final String text) {
        showBubble(title, text, null, null, null, null, null);
        // Set after showBubble, because showBubble clears the flag. All buttons stay hidden
        // because every listener is null.
        busyBubble = true;
    }

    public void showChoiceBubble(final String title, final String text, final String[] labels, final java.awt.event.ActionListener[] actions) {
        showBubble(title, text, null, null, null, null, null);
        exitButton.setVisible(false);
        nextButton.setVisible(false);
        backButton.setVisible(false);

        // Labels or actions beyond the length of the shorter array are ignored.
        final int n = Math.min(labels.length, actions.length);
        for (int i = 0; i < n; i++) {
            final JButton b = new JButton(labels[i]);
            b.setFocusable(false);
            b.setMargin(new java.awt.Insets(2, 6, 2, 6));
            b.addActionListener(actions[i]);
            buttonPanel.add(b);
            choiceButtons.add(b);
        }
        buttonPanel.revalidate();

        // Placement is recomputed after the buttons are added, because computeBubbleHeight reads
        // the bottom container's preferred height, which now includes the choice buttons.
        positionAndShowBubble();
        bubblePanel.setVisible(true);
        repaint();
    }

    private void clearChoiceButtons() {
        if (choiceButtons.isEmpty()) {
            return;
        }
        for (final JButton b : choiceButtons) {
            buttonPanel.remove(b);
        }
        choiceButtons.clear();
        buttonPanel.revalidate();
    }

    public void hideBubble() {
        bubblePanel.setVisible(false);
        repaint();
    }

    /**
     * Only sets the bubble's bounds; callers make it visible. If no guide vehicle exists yet, it
     * does nothing.
     */
    private void positionAndShowBubble() {
        if (guideVehicle == null) {
            return;
        }

        int panelW = Math.max(getWidth(), 1);
        int panelH = Math.max(getHeight(), 1);

        // default placement: band over the full panel width
        int bubbleWidth = Math.max(BUBBLE_MIN_WIDTH, Math.min(BUBBLE_MAX_WIDTH, panelW - 40));
        int bubbleHeight = bubbleHeightFor(bubbleWidth, panelH);
        int bubbleY = bubbleYFor(bubbleHeight, panelH);
        int bandX = 10;
        // The band is the horizontal strip the bubble must stay within: the full width minus 10 px
        // on each side.
        int bandW = Math.max(BUBBLE_MIN_WIDTH, panelW - 20);

        // if the default row would overlap avoidArea, restrict the bubble to the
        // wider usable side (right of avoidArea, or left)
        if (blocksBubbleRow(bubbleY, bubbleHeight)) {
            // Measures the usable room on each side of the avoid area, with a 20 px margin. For
            // example, in a 1000 px panel with the avoid area at x=300, width 200: leftW is 280
            // and rightW is 480, so the band starts at 510 and is 480 wide. If neither side
            // reaches 240, the band stays at full width.
            int leftW = avoidArea.x - 20;
            int rightW = panelW - (avoidArea.x + avoidArea.width) - 20;
            if (rightW >= leftW && rightW >= BUBBLE_MIN_WIDTH) {
                bandX = avoidArea.x + avoidArea.width + 10;
                bandW = rightW;
            } else if (leftW >= BUBBLE_MIN_WIDTH) {
                bandW = leftW;
            }
            // The bubble size is recomputed only when the band actually got narrower.
            if (bandW < Math.max(BUBBLE_MIN_WIDTH, panelW - 20)) {
                bubbleWidth = Math.max(BUBBLE_MIN_WIDTH, Math.min(BUBBLE_MAX_WIDTH, bandW));
                bubbleHeight = bubbleHeightFor(bubbleWidth, panelH);
                bubbleY = bubbleYFor(bubbleHeight, panelH);
            }
        }

        // pick the horizontal side of the guide vehicle (within the band) that fits the bubble or has more room
        int guideRightEdge = (int) guideVehicle.position.x + guideVehicle.size + 15;
        int guideLeftEdge = (int) guideVehicle.position.x - guideVehicle.size - 15;
        int roomRight = Math.max(0, (bandX + bandW - guideRightEdge));
        int roomLeft = Math.max(0, (guideLeftEdge - bandX));

        // The right side wins when the bubble fits there or when it has at least as much room as
        // the left side.
        boolean toRight = roomRight >= bubbleWidth || roomRight >= roomLeft;
        int room = toRight ? roomRight : roomLeft;
        // Shrinks to the available room only when that still meets the readable minimum. Otherwise
        // the width stays and the clamp below may push the bubble over the dot.
        if (room < bubbleWidth && room >= BUBBLE_MIN_WIDTH) {
            bubbleWidth = room;
            bubbleHeight = bubbleHeightFor(bubbleWidth, panelH);
            bubbleY = bubbleYFor(bubbleHeight, panelH);
        }

        int bubbleX = toRight ? guideRightEdge : guideLeftEdge - bubbleWidth;
        // Clamps the bubble into the band. The inner Math.max keeps the range valid when the
        // bubble is wider than the band, pinning it to bandX.
        bubbleX = Math.max(bandX, Math.min(bubbleX, Math.max(bandX, bandX + bandW - bubbleWidth)));

        bubblePanel.setBounds(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
        bubblePanel.revalidate();
    }

    /**
     * Bubble height for a given width, clamped to a readable minimum and the panel height minus a
     * small margin.
     */
    private int bubbleHeightFor(final int bubbleWidth, final int panelH) {
        // For example, with content of 400 px in a 300 px panel, min(400, 280)=280. With content
        // of 100 px, the result is raised to 150.
        return Math.max(BUBBLE_MIN_HEIGHT, Math.min(computeBubbleHeight(bubbleWidth), panelH - 20));
    }

    /** Vertical bubble position: centered on the guide vehicle, clamped into the panel. */
    private int bubbleYFor(final int bubbleHeight, final int panelH) {
        int bubbleY = (int) guideVehicle.position.y - bubbleHeight / 2;
        // Keeps 10 px margins. A bubble taller than the panel minus 20 is pinned to y=10.
        return Math.max(10, Math.min(bubbleY, Math.max(10, panelH - bubbleHeight - 10)));
    }

    /** True if a bubble placed at {bubbleY..bubbleY+bubbleHeight} would overlap {@link #avoidArea}. */
    private boolean blocksBubbleRow(final int bubbleY, final int bubbleHeight) {
        // Checks only the vertical ranges, as half-open intervals. Horizontal overlap is not
        // tested, so any avoid area that shares rows with the bubble triggers the band logic.
        return avoidArea != null && avoidArea.width > 0 && avoidArea.height > 0
                && bubbleY < avoidArea.y + avoidArea.height
                && bubbleY + bubbleHeight > avoidArea.y;
    }

    private int computeBubbleHeight(final int bubbleWidth) {
        // 30 px is the bubble's left and right empty border of 15 each. The width never drops
        // below 80.
        final int innerWidth = Math.max(80, bubbleWidth - 30);
        int textHeight;
        try {
            // size the text pane to the inner width so its preferred height follows the wrapped text
            messageArea.setSize(new Dimension(innerWidth, Short.MAX_VALUE));
            textHeight = messageArea.getPreferredSize().height;
        } catch (final Exception ex) {
            // fallback height if the preferred size can't be computed
            textHeight = 120;
        }
        final int titleHeight = titleLabel.getPreferredSize().height;
        final int bottomHeight = bottomContainer.getPreferredSize().height;
        // The 50 px covers the 10 px top and bottom border and the two 10 px BorderLayout vertical
        // gaps (40 px in all), plus 10 px to spare.
        return textHeight + titleHeight + bottomHeight + 50;
    }


    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // Draws on a copy, so the rendering hint does not leak to the caller's Graphics. The copy
        // is disposed below.
        final Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (guideVehicle != null) {
            drawVehicle(g2d, guideVehicle);
        }

        if (bubblePanel.isVisible()) {
            // The bubble panel is non-opaque. JComponent paints children after paintComponent, so
            // this background shows behind the bubble's labels and buttons.
            paintBubbleWithPointer(g2d);
        }

        g2d.dispose();

        // Flushes pending drawing to the screen, which helps the animation frames appear promptly.
        Toolkit.getDefaultToolkit().sync();
    }

    private void paintBubbleWithPointer(final Graphics2D g2d) {
        final Rectangle bubbleBounds = bubblePanel.getBounds();

        final Color bg = UIManager.getColor("Panel.background");
        // Uses the look and feel's panel color with an alpha of 210, so the bubble matches the
        // theme.
        g2d.setColor(bg != null ? new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 210) : BUBBLE_COLOR);
        g2d.fillRoundRect(bubbleBounds.x, bubbleBounds.y, bubbleBounds.width, bubbleBounds.height, 20, 20);

        g2d.setColor(new Color(0, 0, 0, 50));
        g2d.drawRoundRect(bubbleBounds.x, bubbleBounds.y, bubbleBounds.width, bubbleBounds.height, 20, 20);

        final java.awt.geom.Point2D.Double vehiclePos = getGuideVehiclePosition();

        int bubbleCenterY = bubbleBounds.y + bubbleBounds.height / 2;
        int connectX;
        // The connector line attaches to the bubble's nearer vertical edge: the left edge when the
        // bubble starts right of the dot, otherwise the right edge.
        if (bubbleBounds.x > vehiclePos.x) {
            connectX = bubbleBounds.x;
        } else {
            connectX = bubbleBounds.x + bubbleBounds.width;
        }

        g2d.setColor(new Color(0, 0, 0, 50));
        g2d.setStroke(new BasicStroke(2.0F));

        g2d.drawLine((int) vehiclePos.x, (int) vehiclePos.y, connectX, bubbleCenterY);
    }

    private void drawVehicle(final Graphics2D g2d, final AnimatedVehicle v) {
        // Skips drawing when the dot is nearly invisible, for example at the start of the intro or
        // the end of the outro.
        if (v.alpha <= 0.01f) {
            return;
        }
        final Graphics2D g2 = (Graphics2D) g2d.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, v.alpha));
        // Translating puts the circle's centre at the origin. A radius of 0 draws only the white
        // outline stroke.
        g2.translate(v.position.x, v.position.y);

        final int r = v.size;
        final Ellipse2D circle = new Ellipse2D.Double(-r, -r, 2 * r, 2 * r);

        g2.setColor(v.color);
        g2.fill(circle);

        g2.setColor(Color.WHITE);
        g2.setStroke(new BasicStroke(2.0f));
        g2.draw(circle);

        g2.dispose();
    }

    /**
     * Evaluates B(t) = (1-t)^2*P0 + 2(1-t)t*P1 + t^2*P2. For example, start (0,0), control (50,30)
     * and end (100,0) at t=0.5 give (50,15).
     */
    private java.awt.geom.Point2D.Double getPointOnBezier(final java.awt.geom.Point2D.Double start, final java.awt.geom.Point2D.Double control, final java.awt.geom.Point2D.Double end, final double t) {
        double x = Math.pow(1 - t, 2) * start.x + 2 * (1 - t) * t * control.x + Math.pow(t, 2) * end.x;
        double y = Math.pow(1 - t, 2) * start.y + 2 * (1 - t) * t * control.y + Math.pow(t, 2) * end.y;
        return new java.awt.geom.Point2D.Double(x, y);
    }

}
