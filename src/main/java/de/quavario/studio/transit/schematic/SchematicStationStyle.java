package de.quavario.studio.transit.schematic;

/** How stops are drawn where several lines pass a node. */
public enum SchematicStationStyle {
    BARS("Bars across the lines"),
    CIRCLES("Circle around the lines");

    private final String label;

    SchematicStationStyle(String label) {
        this.label = label;
    }

    /**
     * Views that render with toString, such as combo boxes, show the description instead of the
     * constant name.
     */
    @Override
    public String toString() {
        return label;
    }
}
