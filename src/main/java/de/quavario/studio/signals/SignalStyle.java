package de.quavario.studio.signals;

import java.io.Serializable;
import java.util.Objects;

/**
 * How one "Traffic Signals" row is painted: the design, the position on the approach link (before /
 * at the node), the sizing (one size for all systems, or per system by its own link length), the
 * opacity of the drawn symbols and whether the thin stop line is drawn.
 */
public class SignalStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The available signal designs. */
    public enum Design {
        CLASSIC("Upright Traffic Lights", "A small upright traffic light per direction beside the end of the link, with an arrow tile below it."),
        FACING_TRAFFIC("Facing the Traffic", "The traffic lights lie along the road and face the oncoming vehicles; the arrows show the turn as the driver sees it."),
        ARROW_LAMPS("Arrow Lamps", "One dark lamp per direction showing a lit arrow in the colour of its state, like an arrow signal."),
        DOTS("Dots", "Just a coloured dot per direction — red, yellow or green — beside the end of the link."),
        STOP_BARS("Stop Bars", "A coloured bar across the end of the link, one piece per direction (left turn on the left)."),
        ARROWS("Arrows", "A see-through coloured arrow per direction at the end of the link, pointing where the traffic goes."),
        LONG_ARROWS("Long Arrows", "Slim, long arrows like lane markings; the further out you zoom, the longer they get, so the directions stay readable."),
        CURVED_ARROWS("Curved Arrows", "Arrows that bend smoothly into their direction and end in a swept head, like on a navigation display."),
        CHEVRONS("Chevrons", "A row of chevrons per direction that follows the way the traffic goes — light on the map, clear at any zoom."),
        COUNTDOWN("Countdown Rings", "A ring per direction whose coloured arc runs down until the next switch, with the seconds left in its middle."),
        NEON_GLOW("Neon Glow", "Light pooling on the road at the stop line: a soft glow in the colour of the state per direction, with a white arrow."),
        APPROACH_BANDS("Coloured Approaches", "The end of every approach lights up in the colour of its state, fading out upstream — which approaches have green, at a glance.");

        private final String label;
        private final String description;

        Design(String label, String description) {
            this.label = label;
            this.description = description;
        }

        /** What the design looks like, for the design chooser's card tooltips. */
        public String getDescription() {
            return description;
        }

        /** Whether the design is drawn as a translucent overlay. */
        public boolean isOverlay() {
            // Every on-road design is also an overlay, so the dialog's first-overlay translucency
            // applies to all of them.
            return this == DOTS || isOnRoad();
        }

        /** Whether the design is painted on the road surface. */
        public boolean isOnRoad() {
            // isArrow() is included here, so each arrow design also counts as on-road and as an
            // overlay.
            return this == STOP_BARS || isArrow() || this == NEON_GLOW || this == APPROACH_BANDS;
        }

        /** Whether the design is symbolised along the link direction (follows the traffic). */
        public boolean isArrow() {
            return this == ARROWS || this == LONG_ARROWS || this == CURVED_ARROWS || this == CHEVRONS;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Where on the approach link the head is painted. */
    public enum Position {
        BEFORE_NODE("Before the Node", "A bit before the end of the link, clear of the intersection (the classic view)."),
        AT_NODE("At the Node", "At the very end of the link — where MATSim's vehicles actually wait. Use this when vehicles seem to pass a red light.");

        private final String label;
        private final String description;

        Position(String label, String description) {
            this.label = label;
            this.description = description;
        }

        /** What the position means, for the style dialog's tooltips. */
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The defaults are CLASSIC, BEFORE_NODE, full opacity, stop line shown and one size for all.
     */
    private Design design = Design.CLASSIC;
    private Position position = Position.BEFORE_NODE;
    private double opacity = 1.0;
    /**
     * The flag is stored negated so that the default false value means the stop line is shown.
     */
    private boolean stopLineHidden;
    private boolean sizeByLinkLength;

    public SignalStyle copy() {
        SignalStyle c = new SignalStyle();
        c.copyFrom(this);
        return c;
    }

    public void copyFrom(SignalStyle other) {
        // The getters are read here, so a null design or position on the source becomes the
        // default, and opacity is normalised.
        this.design = other.getDesign();
        this.position = other.getPosition();
        this.opacity = other.getOpacity();
        this.stopLineHidden = other.stopLineHidden;
        this.sizeByLinkLength = other.sizeByLinkLength;
    }

    public Design getDesign() {
        // A null field reads as the default, so callers never see null.
        return design == null ? Design.CLASSIC : design;
    }

    public void setDesign(Design design) {
        this.design = design == null ? Design.CLASSIC : design;
    }

    public Position getPosition() {
        return position == null ? Position.BEFORE_NODE : position;
    }

    public void setPosition(Position position) {
        this.position = position == null ? Position.BEFORE_NODE : position;
    }

    /** The opacity of the drawn symbols in [0.1..1]; an unset (zero) value reads as 1.0. */
    public double getOpacity() {
        // A zero or negative stored value reads as 1.0, and values above 1 are capped. A value
        // such as 0.05 set directly on the field is returned as it stands, since only the setter
        // enforces the 0.1 floor.
        return opacity <= 0.0 ? 1.0 : Math.min(1.0, opacity);
    }

    public void setOpacity(double opacity) {
        // The value is clamped to [0.1, 1], so 0 becomes 0.1 and 1.5 becomes 1.0.
        this.opacity = Math.max(0.1, Math.min(1.0, opacity));
    }

    /** Whether the thin stop line is drawn where traffic stops; on unless hidden explicitly. */
    public boolean getShowStopLine() {
        return !stopLineHidden;
    }

    public void setShowStopLine(boolean show) {
        this.stopLineHidden = !show;
    }

    /** The sizing rule: all systems equally, or each system by its own link length. */
    public boolean getSizeByLinkLength() {
        return sizeByLinkLength;
    }

    public void setSizeByLinkLength(boolean byLink) {
        this.sizeByLinkLength = byLink;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares normalised getter values, so a null design equals CLASSIC and a zero
        // opacity equals 1.0. hashCode uses the same getters to stay consistent with this.
        return o instanceof SignalStyle s
                && s.getDesign() == getDesign()
                && s.getPosition() == getPosition()
                && s.getOpacity() == getOpacity()
                && s.stopLineHidden == stopLineHidden
                && s.sizeByLinkLength == sizeByLinkLength;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDesign(), getPosition(), getOpacity(), stopLineHidden, sizeByLinkLength);
    }
}
