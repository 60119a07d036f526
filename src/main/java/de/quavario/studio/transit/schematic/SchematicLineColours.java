package de.quavario.studio.transit.schematic;

/**
 * Where lines get their colour on the schematic map.
 */
public enum SchematicLineColours {
    /**
     * The label is what toString returns, so it is what any list showing these values displays.
     */
    DEFAULT("One colour per line"),
    RULE_BASED("Rule-based (line/route styler)");

    private final String label;

    SchematicLineColours(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
