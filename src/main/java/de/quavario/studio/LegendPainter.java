/*
 * Draws a click-editable legend box in the bottom-left corner of the map panel and keeps the
 * settings that shape it. buildLegendItems walks the panel's layer order and turns each shown
 * layer's style rules into a flat list of rows: a header, sub-headers, and colour, size and symbol
 * rows. drawLegendItems measures those rows, paints them, and records each painted text's
 * rectangle in clickableTexts. The mouse listener set up in the constructor matches clicks against
 * those rectangles and stores renamed labels in customTextOverrides. Per-type LayerConfig flags,
 * the theme and the font size are edited in showConfigDialog and carried through exportConfig and
 * importConfig.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerPolygon;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * LegendPainter with editable text and per-layer legend configuration.
 *
 * Features:
 * - Color theme and font size configuration
 * - Per-layer configuration (which layers appear in legend)
 * - Per-layer legend sections:
 * - Color (Fill)
 * - Sizes / Line Widths
 * - Shapes / Symbols
 * - Editable text labels for any legend row
 */
public class LegendPainter {

    /**
     * The panel supplies the layer order, the layer objects, stylers, sizes and the view scale. It
     * is also the component that receives the click listener and is repainted after every change.
     */
    private final QuavaRioPanel panel;

    // --- Theme & Font Settings ---
    public enum LegendBackgroundTheme {
        /**
         * An alpha of 220 out of 255 lets the map show faintly through the translucent themes,
         * while the opaque variants use 255. The sub-text colour is used for the box border, the
         * group separators, the sub-header rows and the colour swatch outlines.
         */
        LIGHT_TRANSLUCENT("Light (Translucent)", new Color(255, 255, 255, 220), Color.BLACK, Color.DARK_GRAY),
        LIGHT_OPAQUE("Light (Opaque)", new Color(255, 255, 255, 255), Color.BLACK, Color.DARK_GRAY),
        DARK_TRANSLUCENT("Dark (Translucent)", new Color(43, 45, 48, 220), new Color(230, 230, 230), new Color(170, 170, 170)),
        DARK_OPAQUE("Dark (Opaque)", new Color(43, 45, 48, 255), new Color(230, 230, 230), new Color(170, 170, 170));

        /**
         * The display name is returned by toString, so the theme combo box in the configuration
         * dialog lists these labels.
         */
        private final String name;
        private final Color bgColor;
        private final Color textColor;
        private final Color subTextColor;

        LegendBackgroundTheme(String name, Color bgColor, Color textColor, Color subTextColor) {
            this.name = name;
            this.bgColor = bgColor;
            this.textColor = textColor;
            this.subTextColor = subTextColor;
        }

        public Color getBgColor() { return bgColor; }
        public Color getTextColor() { return textColor; }
        public Color getSubTextColor() { return subTextColor; }
        @Override public String toString() { return name; }
    }

    /**
     * Defaults used until the dialog or importConfig changes them. The font size also sets the
     * base row height through max(18, fontSize + 6): size 11 gives 18 pixels and size 16 gives 22.
     */
    private LegendBackgroundTheme currentTheme = LegendBackgroundTheme.LIGHT_TRANSLUCENT;
    private int fontSize = 11;

    // Map to store custom renamed labels. Key must include layer type to prevent collisions.
    private final Map<String, String> customTextOverrides = new HashMap<>();
    /**
     * Refilled on every drawLegend call that paints, so it always holds the screen rectangles of
     * the most recent paint. The click listener searches only this list.
     */
    private final List<ClickableText> clickableTexts = new ArrayList<>();

    /**
     * Stores the original text rather than the displayed one, so a row that has already been
     * renamed still maps to the same override key when it is clicked again.
     */
    private static class ClickableText {
        Rectangle bounds;
        String originalText;
        Layer.LayerType layerType;

        ClickableText(Rectangle bounds, String originalText, Layer.LayerType layerType) {
            this.bounds = bounds;
            this.originalText = originalText;
            this.layerType = layerType;
        }
    }

    /**
     * Builds the key from the layer type and the original text. For example, "Default" under LINKS
     * becomes "LINKS::Default", so the same text under NODES gets its own override. A null type,
     * used only by the "... (more)" row, falls under the "GLOBAL::" prefix.
     */
    private String getOverrideKey(Layer.LayerType layerType, String originalText) {
        String prefix = (layerType != null) ? layerType.name() + "::" : "GLOBAL::";
        return prefix + originalText;
    }

    /**
     * Returns the renamed text when an override exists for this type and text, and otherwise the
     * original text. It is used both when measuring and when painting, so both passes see the same
     * string.
     */
    private String getDisplayText(Layer.LayerType layerType, String originalText) {
        String key = getOverrideKey(layerType, originalText);
        return customTextOverrides.getOrDefault(key, originalText);
    }

    // --- Per-layer configuration ---
    public static class LayerConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        public boolean showInLegend = true;
        public boolean showColors = true;
        public boolean showSizes = true;
        public boolean showSymbols = true;
    }

    /**
     * Filled lazily by getConfig. importConfig replaces its whole contents.
     */
    private final Map<Layer.LayerType, LayerConfig> configs = new HashMap<>();

    /**
     * Registers the rename listener once, for the lifetime of the painter. The listener works only
     * on the rectangles left by the last paint.
     */
    public LegendPainter(QuavaRioPanel panel) {
        this.panel = panel;

        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // While the legend is hidden, clickableTexts still holds rectangles from the last
                // paint. This guard keeps clicks on the bare map from opening the rename prompt.
                if (!panel.getDrawLegend()) return;

                // Only the first rectangle that contains the click is handled, and the loop then
                // stops, so overlapping rectangles never open two prompts.
                for (ClickableText ct : clickableTexts) {
                    if (ct.bounds.contains(e.getPoint())) {
                        String currentText = getDisplayText(ct.layerType, ct.originalText);
                        // The prompt is prefilled with the text currently shown, which may already
                        // be an override.
                        String newText = JOptionPane.showInputDialog(panel, "Rename legend item:", currentText);

                        // A null result means the dialog was cancelled and nothing changes. A
                        // blank or all-space answer removes the override, so the row falls back to
                        // its original text. Any other answer is stored trimmed.
                        if (newText != null) {
                            String key = getOverrideKey(ct.layerType, ct.originalText);
                            if (newText.trim().isEmpty()) {
                                customTextOverrides.remove(key);
                            } else {
                                customTextOverrides.put(key, newText.trim());
                            }
                            // The repaint makes drawLegend measure again, so the box width follows
                            // the new text length.
                            panel.repaint();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * computeIfAbsent stores the default it creates. Later changes made through the dialog's apply
     * actions therefore change the instance held in configs, not a throwaway copy.
     */
    private LayerConfig getConfig(Layer.LayerType type) {
        return configs.computeIfAbsent(type, k -> new LayerConfig());
    }

    // --- Legend Item Classes ---
    private enum ItemType { LAYER_HEADER, SUB_HEADER, COLOR, SIZE, SHAPE }

    /**
     * The builders set only the type, the text, the rule and the layer type. displaySize,
     * rowHeight and iconWidth are filled in later by the first pass of drawLegendItems. The text
     * is the original label, and overrides are applied only when measuring and painting.
     */
    private static class LegendItem {
        ItemType type;
        String text;
        StyleRule rule;
        Layer.LayerType layerType;

        double displaySize;
        int rowHeight;
        int iconWidth;

        LegendItem(ItemType type, String text, StyleRule rule, Layer.LayerType layerType) {
            this.type = type;
            this.text = text;
            this.rule = rule;
            this.layerType = layerType;
        }
    }

    /**
     * Turns a rule's match into the row label. DEFAULT rules read "Default". EQUAL rules read
     * "attribute = value". Any other match type places its own toString between the attribute name
     * and the value.
     */
    private String formatCondition(StyleRule rule) {
        if (rule.getMatchType() == StyleRule.MatchType.DEFAULT) return "Default";

        String attr = rule.getAttributeName();
        String val = rule.getMatchValue();
        if (rule.getMatchType() == StyleRule.MatchType.EQUAL) {
            return attr + " = " + val;
        }
        return attr + " " + rule.getMatchType().toString() + " " + val;
    }

    /**
     * Works out how large a size row's icon should be in pixels. It takes the panel's base size
     * for the type and multiplies it by the rule's width, which counts as 1.0 when unset. Types
     * that end with viewScale are converted by the current zoom; the others ignore zoom. For
     * example, STOPS with a base size of 10, a width of 2 and a scale of 0.5 gives 10. The caller
     * clamps the result to the range 1 to 80.
     */
    private double getExactScreenSize(Layer.LayerType type, StyleRule rule) {
        double viewScale = panel.getViewState().getScale();
        double ruleWidth = (rule.getWidth() != null) ? rule.getWidth().doubleValue() : 1.0;

        switch (type) {
            // The node radius is doubled so the legend circle's diameter matches the drawn node.
            case NODES: return panel.getNodeRadius() * 2.0 * ruleWidth;
            case LINKS: return panel.getLinkStrokeWidth() * ruleWidth;
            case STOPS: return panel.getStopFacilitySize() * ruleWidth * viewScale;
            case DRT_STOPS: return panel.getDrtStopSize() * ruleWidth * viewScale;
            case TRANSIT_LINES: return panel.getTransitLineBaseWorldStrokeWidth() * ruleWidth * viewScale;
            case VEHICLES: return panel.getVehicleSize() * ruleWidth * viewScale;
            case TRAIN_STATES: return panel.getTrainWidth() * ruleWidth * viewScale;
            case ACTIVITIES: return panel.getActivitySize() * ruleWidth;
            case PERSONS: return panel.getPersonSize() * ruleWidth * viewScale;
            case ACTIVITIES_FROM_PLANS: return panel.getPlanActivitySize() * ruleWidth * viewScale;
            case LEGS_FROM_PLANS: return panel.getPlanLegWidth() * ruleWidth * viewScale;
            case FACILITIES: return panel.getFacilitySize() * ruleWidth * viewScale;

            case TRIPS: return panel.getTripWidthScale() * ruleWidth;
            case LEGS: return panel.getLegWidthScale() * ruleWidth;
            // Flow widths are multiplied by an extra 5.0 here, so a flow scale of 0.4 with a width
            // of 1 shows as a 2-pixel line.
            case TRIP_FLOWS: return panel.getTripFlowWidthScale() * ruleWidth * 5.0;
            case LEG_FLOWS: return panel.getLegFlowWidthScale() * ruleWidth * 5.0;
            case FLOW_DIFF_FLOWS:
                // Only the first flow-comparison layer's scale is used. When no comparison layer
                // exists, the scale falls back to 1.0.
                double diffScale = panel.getFlowComparisonLayers().isEmpty() ? 1.0 : panel.getFlowComparisonLayers().get(0).getFlowWidthScale();
                return diffScale * ruleWidth * 5.0;
            case TRIP_ZONES:
            case LEG_ZONES:
            case FLOW_DIFF_ZONES:
            case POLYGONS:
            case DRT_AREA:
                // Polygon-like types show their border, so the rule's stroke width is used and the
                // width is ignored. A stroke width of zero or less is shown as 1 pixel.
                return rule.getStrokeWidth() > 0 ? rule.getStrokeWidth() : 1.0;

            case COUNTS:
                // When no counts manager exists, the scale falls back to 20.0.
                double countsScale = panel.getCountsManager() != null ? panel.getCountsManager().getScale() : 20.0;
                double countWorld = countsScale * ruleWidth;
                // The result is floored at 4 pixels so the icon stays visible when zoomed out. For
                // example, a scale of 20, a width of 1 and a view scale of 0.1 gives 2, which is
                // raised to 4.
                return Math.max(4.0, countWorld * viewScale);
            case XY_TIME_DATA:
                // When no xy-time manager exists, the scale falls back to 10.0.
                double xyScale = panel.getXyTimeManager() != null ? panel.getXyTimeManager().getScale() : 10.0;
                return xyScale * ruleWidth * viewScale;
            case NETWORK_COMPARISON: return panel.getNetworkComparisonManager().getWidthScale() * ruleWidth;
            case TRANSIT_STOP_COMPARISON: return panel.getTransitComparisonManager().getStopSize() * ruleWidth * viewScale;
            case TRANSIT_ROUTE_COMPARISON: return panel.getTransitComparisonManager().getLineWidth() * ruleWidth * viewScale;

            // Any type not listed above gets a fixed 5-pixel icon.
            default: return 5.0;
        }
    }

    /**
     * Called during panel painting. When the legend is switched off it returns before touching
     * clickableTexts, which leaves the old rectangles in place; the click listener's own check
     * covers that case.
     */
    public void drawLegend(Graphics2D g2d) {
        if (!panel.getDrawLegend()) return;
        // The list is cleared before the build, so when there are no rows the list stays empty and
        // old rectangles cannot be clicked.
        clickableTexts.clear();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // --- Build the legend rows ---
        List<LegendItem> allItems = buildLegendItems();

        // With no rows, no box is drawn at all, not even an empty frame.
        if (allItems.isEmpty()) return;

        // --- Draw the Legend Box and Items ---
        drawLegendItems(g2d, allItems);
    }

    /** Header rows of the legend, in the order they are drawn. */
    List<String> legendHeaderTexts() {
        // Builds the rows again without painting, so it works while the legend is hidden and
        // leaves clickableTexts alone. The strings returned are the original header texts, with no
        // renamed labels applied.
        List<String> headers = new ArrayList<>();
        for (LegendItem item : buildLegendItems()) {
            if (item.type == ItemType.LAYER_HEADER) {
                headers.add(item.text);
            }
        }
        return headers;
    }

    private List<LegendItem> buildLegendItems() {
        // The layer keys give both the type and the sub-id used to find the matching layer object.
        List<Layer.LayerKey> layerOrder = panel.getLayerOrder();
        List<LegendItem> allItems = new ArrayList<>();

        // Translate the layer order into legend groups, walking it from the end.
        for (int i = layerOrder.size() - 1; i >= 0; i--) {
            // Because the walk runs from the end, the last layer in the order gets the topmost
            // group in the legend.
            Layer.LayerKey layerKey = layerOrder.get(i);
            Layer.LayerType layerType = layerKey.type();
            // For DRT stops, facilities, counts, events, polygons, DRT areas and xy-time data, the
            // showInLegend flag is checked here. The matching helper then looks only at the layer
            // object found by its sub-id.
            if (layerType == Layer.LayerType.DRT_STOPS) {
                LayerConfig drtStopsConfig = getConfig(layerType);
                if (drtStopsConfig.showInLegend) {
                    addDrtStopsLayerItems(allItems, drtStopsConfig, panel.getDrtStopsLayerById(layerKey.subId()));
                }
            } else if (layerType == Layer.LayerType.FACILITIES) {
                LayerConfig facilitiesConfig = getConfig(layerType);
                if (facilitiesConfig.showInLegend) {
                    addFacilitiesLayerItems(allItems, facilitiesConfig, panel.getFacilitiesLayerById(layerKey.subId()));
                }
            } else if (layerType == Layer.LayerType.COUNTS) {
                LayerConfig countsConfig = getConfig(layerType);
                if (countsConfig.showInLegend) {
                    addCountsLayerItems(allItems, countsConfig, panel.getCountsLayerById(layerKey.subId()));
                }
            } else if (layerType == Layer.LayerType.VEHICLES
                    || layerType == Layer.LayerType.PERSONS
                    || layerType == Layer.LayerType.ACTIVITIES) {
                LayerConfig eventsConfig = getConfig(layerType);
                if (eventsConfig.showInLegend) {
                    addEventsLayerItems(allItems, eventsConfig, layerType,
                            panel.getEventsLayerById(layerKey.subId()));
                }
            } else if (layerType == Layer.LayerType.POLYGONS) {
                LayerConfig polygonConfig = getConfig(layerType);
                if (polygonConfig.showInLegend) {
                    addPolygonLayerItems(allItems, polygonConfig, panel.getPolygonLayerById(layerKey.subId()));
                }
            } else if (layerType == Layer.LayerType.DRT_AREA) {
                LayerConfig drtAreaConfig = getConfig(layerType);
                if (drtAreaConfig.showInLegend) {
                    addDrtAreaLayerItems(allItems, drtAreaConfig, panel.getDrtAreaLayerById(layerKey.subId()));
                }
            } else if (layerType == Layer.LayerType.XY_TIME_DATA) {
                LayerConfig xyTimeConfig = getConfig(layerType);
                if (xyTimeConfig.showInLegend) {
                    addXyTimeLayerItems(allItems, xyTimeConfig, panel.getXyTimeLayerById(layerKey.subId()));
                }
            } else if (!addPerLayerSection(allItems, layerType, layerKey.subId())) {
                // Reached only for types that addPerLayerSection returns false for, such as train
                // states and the network and transit comparisons. Such a type is listed only when
                // some data of that type is loaded and the panel-level toggle for it is on.
                if (hasData(layerType) && isLayerVisibleToggleOn(layerType)) {
                    LayerConfig config = getConfig(layerType);
                    if (config.showInLegend) {
                        // Fall back to the panel-level styler for any structural layer that
                        // did not register a per-object section above.
                        List<StyleRule> rules = getRulesForLayer(layerType);
                        // These are the rules of every layer of this type merged together. The
                        // header is the bare type name, because there is no single layer object to
                        // name.
                        if (!rules.isEmpty()) {
                            List<StyleRule> colorRules = new ArrayList<>(), sizeRules = new ArrayList<>(), shapeRules = new ArrayList<>();
                            for (StyleRule r : rules) {
                                // One rule can land in several categories. For example, a rule
                                // with both a colour and a shape gives both a colour row and a
                                // symbol row.
                                if (config.showColors && r.getColor() != null) colorRules.add(r);
                                if (config.showSizes) {
                                    // For polygon types, a rule counts as a size row when it sets
                                    // a stroke colour. For other types it counts when it sets a
                                    // width.
                                    if (isPolygonLayer(layerType) && r.getStrokeColor() != null) sizeRules.add(r);
                                    else if (!isPolygonLayer(layerType) && r.getWidth() != null) sizeRules.add(r);
                                }
                                if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
                            }

                            // The header is added only when at least one category has rows, so a
                            // header never appears on its own.
                            if (!colorRules.isEmpty() || !sizeRules.isEmpty() || !shapeRules.isEmpty()) {
                                allItems.add(new LegendItem(ItemType.LAYER_HEADER, layerType.toString(), null, layerType));
                            }
                            if (!colorRules.isEmpty()) {
                                allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, layerType));
                                for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, layerType));
                            }
                            if (!sizeRules.isEmpty()) {
                                // Polygon types label their size rows "Borders:" because those
                                // rows show outline strokes.
                                String sizeLabel = isPolygonLayer(layerType) ? "Borders:" : "Sizes / Line Widths:";
                                allItems.add(new LegendItem(ItemType.SUB_HEADER, sizeLabel, null, layerType));
                                for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, layerType));
                            }
                            if (!shapeRules.isEmpty()) {
                                allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, layerType));
                                for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, layerType));
                            }
                        }
                    }
                }
            }
        }
        return allItems;
    }

    /**
     * Works in two passes. The first gives each row its icon size, icon width and row height,
     * measures its text, and keeps rows while they fit the panel height. The second paints the box
     * and the rows and records the click rectangles.
     */
    private void drawLegendItems(Graphics2D g2d, List<LegendItem> allItems) {
        // This initial font is replaced for each row in the loops below, and the loops' own fonts
        // decide all measurements.
        g2d.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        FontMetrics fm = g2d.getFontMetrics();
        // Padding is the inner margin on each side. The box is never narrower than 150 pixels, and
        // it widens to fit the widest row.
        int padding = 10;
        int maxWidth = 150;
        int totalHeight = 0;

        // Every row is at least 18 pixels high and grows with the font size.
        int baseRowHeight = Math.max(18, fontSize + 6);

        List<LegendItem> visibleItems = new ArrayList<>();

        for (LegendItem item : allItems) {
            if (item.type == ItemType.SIZE) {
                // The size is clamped to the range 1 to 80 pixels. The icon slot and the row grow
                // to fit it: a display size of 30 gives an icon width of 40 and a row height of
                // max(18, 38) = 38, while the cap of 80 gives 90 and 88.
                item.displaySize = Math.max(1.0, Math.min(80.0, getExactScreenSize(item.layerType, item.rule)));
                item.iconWidth = Math.max(24, (int)item.displaySize + 10);
                item.rowHeight = Math.max(baseRowHeight, (int)item.displaySize + 8);
            } else if (item.type == ItemType.SHAPE) {
                // Symbols are drawn at a fixed 14 pixels whatever the rule's width, so they use
                // the base row height.
                item.displaySize = 14.0;
                item.iconWidth = 24;
                item.rowHeight = baseRowHeight;
            } else if (item.type == ItemType.COLOR) {
                item.displaySize = 10.0;
                item.iconWidth = 20;
                item.rowHeight = baseRowHeight;
            } else if (item.type == ItemType.LAYER_HEADER) {
                // Headers have no icon and get 6 extra pixels of height for the separator line and
                // the larger bold font.
                item.iconWidth = 0;
                item.rowHeight = baseRowHeight + 6;
            } else {
                item.iconWidth = 0;
                item.rowHeight = baseRowHeight;
            }

            Font measureFont;
            // The measuring font matches the one the painting pass uses for this row type, so the
            // measured width fits the drawn text.
            if (item.type == ItemType.LAYER_HEADER) measureFont = new Font("SansSerif", Font.BOLD, fontSize + 1);
            else if (item.type == ItemType.SUB_HEADER) measureFont = new Font("SansSerif", Font.ITALIC, fontSize);
            else measureFont = new Font("SansSerif", Font.PLAIN, fontSize);

            g2d.setFont(measureFont);
            // The override is applied before measuring, so a renamed label widens the box to fit.
            int textW = g2d.getFontMetrics().stringWidth(getDisplayText(item.layerType, item.text));
            // The row width is the text, the icon slot, padding on both sides and a 5-pixel gap.
            // It is measured before the fit check below.
            int totalW = textW + item.iconWidth + (padding * 2) + 5;
            maxWidth = Math.max(maxWidth, totalW);

            // Rows are kept while their total stays within the panel height minus 60. For example,
            // a 400-pixel panel allows 340 pixels of rows. The first row that does not fit is
            // replaced by a "... (more)" row, and no further rows are considered.
            if (totalHeight + item.rowHeight <= panel.getHeight() - 60) {
                visibleItems.add(item);
                totalHeight += item.rowHeight;
            } else {
                // The overflow row has a null layer type, so renaming it uses the "GLOBAL::" key.
                LegendItem more = new LegendItem(ItemType.SUB_HEADER, "... (more)", null, null);
                more.rowHeight = baseRowHeight;
                visibleItems.add(more);
                totalHeight += more.rowHeight;
                break;
            }
        }

        int x = 10;
        // The box sits 10 pixels from the left and is anchored to the bottom: with a panel height
        // of 600 and 200 pixels of rows, y is 360 and the 220-pixel-high box ends 20 pixels above
        // the bottom edge. When the box is taller than the panel, it is pinned at y = 10.
        int y = Math.max(10, panel.getHeight() - totalHeight - 40);

        g2d.setColor(currentTheme.getBgColor());
        // The frame height adds top and bottom padding to the rows' height, and both corners are
        // rounded by 10 pixels.
        g2d.fillRoundRect(x, y, maxWidth, totalHeight + (padding * 2), 10, 10);
        g2d.setColor(currentTheme.getSubTextColor());
        g2d.setStroke(new BasicStroke(1));
        g2d.drawRoundRect(x, y, maxWidth, totalHeight + (padding * 2), 10, 10);

        int currentY = y + padding;
        // Ensures the separator line appears only between groups and never above the first header.
        boolean isFirstHeader = true;

        for (LegendItem item : visibleItems) {
            int textX = x + padding;

            if (item.type == ItemType.LAYER_HEADER) {
                if (!isFirstHeader) {
                    // The separator uses the sub-text colour with its alpha lowered to 100, so it
                    // shows faintly on every theme.
                    g2d.setColor(new Color(currentTheme.getSubTextColor().getRed(),
                            currentTheme.getSubTextColor().getGreen(),
                            currentTheme.getSubTextColor().getBlue(), 100));
                    g2d.setStroke(new BasicStroke(1));
                    g2d.drawLine(x + padding, currentY + 2, x + maxWidth - padding, currentY + 2);
                }
                isFirstHeader = false;

                g2d.setFont(new Font("SansSerif", Font.BOLD, fontSize + 1));
                fm = g2d.getFontMetrics();
                g2d.setColor(currentTheme.getTextColor());
                String dispTextHeader = getDisplayText(item.layerType, item.text);
                // The baseline sits 4 pixels below the font ascent, using part of the header's 6
                // extra pixels.
                int drawYHeader = currentY + fm.getAscent() + 4;
                g2d.drawString(dispTextHeader, textX, drawYHeader);

                // The click area is the drawn text's box widened by 2 pixels on every side. It
                // stores the original text and layer type, so the rename key does not depend on
                // what is currently shown.
                clickableTexts.add(new ClickableText(
                        new Rectangle(textX - 2, drawYHeader - fm.getAscent() - 2, fm.stringWidth(dispTextHeader) + 4, fm.getHeight() + 4),
                        item.text, item.layerType
                ));

            } else if (item.type == ItemType.SUB_HEADER) {
                g2d.setFont(new Font("SansSerif", Font.ITALIC, fontSize));
                fm = g2d.getFontMetrics();
                g2d.setColor(currentTheme.getSubTextColor());
                String dispTextSub = getDisplayText(item.layerType, item.text);
                // Sub-headers are indented 5 pixels past the left padding so they read as part of
                // the group above.
                int drawXSub = textX + 5;
                int drawYSub = currentY + fm.getAscent() + 2;
                g2d.drawString(dispTextSub, drawXSub, drawYSub);

                clickableTexts.add(new ClickableText(
                        new Rectangle(drawXSub - 2, drawYSub - fm.getAscent() - 2, fm.stringWidth(dispTextSub) + 4, fm.getHeight() + 4),
                        item.text, item.layerType
                ));

            } else {
                g2d.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
                fm = g2d.getFontMetrics();

                // The icon is centred in its slot, horizontally across iconWidth and vertically
                // across the row height.
                int iconCenterX = textX + (item.iconWidth / 2);
                int iconCenterY = currentY + (item.rowHeight / 2);

                if (item.type == ItemType.COLOR) {
                    // The swatch falls back to gray when the rule has no colour. The 10-by-10
                    // square is outlined in the theme's sub-text colour so pale fills still stand
                    // out on the light themes.
                    g2d.setColor(item.rule.getColor() != null ? item.rule.getColor() : Color.GRAY);
                    g2d.fillRect(iconCenterX - 5, iconCenterY - 5, 10, 10);
                    g2d.setColor(currentTheme.getSubTextColor());
                    g2d.setStroke(new BasicStroke(1));
                    g2d.drawRect(iconCenterX - 5, iconCenterY - 5, 10, 10);

                } else if (item.type == ItemType.SIZE) {
                    // Polygon border rows draw a 16-by-8 outline with a stroke as wide as the
                    // display size, in the rule's stroke colour or, without one, in the theme's
                    // text colour. The polygon check comes first, so it wins over the line check.
                    if (isPolygonLayer(item.layerType)) {
                        Color strokeColor = item.rule.getStrokeColor();
                        g2d.setColor(strokeColor != null ? strokeColor : currentTheme.getTextColor());
                        float strokeW = (float) item.displaySize;
                        g2d.setStroke(new BasicStroke(strokeW, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
                        g2d.drawRect(iconCenterX - 8, iconCenterY - 4, 16, 8);
                    } else if (isLineLayer(item.layerType)) {
                        // Line-type rows draw a horizontal line across the icon slot, inset 2
                        // pixels at each end, in the theme's text colour with round caps.
                        g2d.setColor(currentTheme.getTextColor());
                        float strokeW = (float) item.displaySize;
                        g2d.setStroke(new BasicStroke(strokeW, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                        g2d.draw(new Line2D.Double(textX + 2, iconCenterY, textX + item.iconWidth - 2, iconCenterY));
                    } else {
                        g2d.setColor(currentTheme.getTextColor());
                        // Every other type draws a filled circle whose diameter is the display
                        // size, centred on the icon centre.
                        double r = item.displaySize / 2.0;
                        g2d.fillOval((int)(iconCenterX - r), (int)(iconCenterY - r), (int)item.displaySize, (int)item.displaySize);
                    }

                } else if (item.type == ItemType.SHAPE) {
                    // The transform is saved so that the translation and the possible flip below
                    // do not carry over to the text or to later rows.
                    AffineTransform oldTx = g2d.getTransform();
                    g2d.translate(iconCenterX, iconCenterY);

                    // Every shape except CAR and WALK is mirrored vertically before drawing.
                    if (item.rule.getShape() != StyleRule.ShapeType.CAR && item.rule.getShape() != StyleRule.ShapeType.WALK) {
                        g2d.scale(1.0, -1.0);
                    }

                    StyleRule dummyRule = new StyleRule();
                    dummyRule.setShape(item.rule.getShape());
                    dummyRule.setColor(currentTheme.getTextColor());

                    // Any exception from the shape painter is caught and a 10-by-10 square is
                    // drawn instead. The saved transform is restored in both cases.
                    try {
                        panel.getPainter().drawShape(g2d, dummyRule, (float)item.displaySize);
                    } catch (Exception e) {
                        g2d.fillRect(-5, -5, 10, 10);
                    }
                    g2d.setTransform(oldTx);
                }

                // Row text always uses the theme's text colour, whatever colour the icon was drawn
                // in.
                g2d.setColor(currentTheme.getTextColor());
                String dispTextItem = getDisplayText(item.layerType, item.text);
                int drawXItem = textX + item.iconWidth + 5;
                // The baseline is placed at the row's middle plus half the ascent, less 2 pixels,
                // so the text sits level with the icon centre even in tall size rows.
                int drawYItem = currentY + (item.rowHeight / 2) + (fm.getAscent() / 2) - 2;
                g2d.drawString(dispTextItem, drawXItem, drawYItem);

                clickableTexts.add(new ClickableText(
                        new Rectangle(drawXItem - 2, drawYItem - fm.getAscent() - 2, fm.stringWidth(dispTextItem) + 4, fm.getHeight() + 4),
                        item.text, item.layerType
                ));
            }

            // The next row starts at the height worked out in the first pass, so tall size rows
            // push later rows down.
            currentY += item.rowHeight;
        }
    }

    /**
     * Handles the structural types that can have several layer objects, adding one group for the
     * object named by the sub-id. It returns true whenever it recognises the type, even if it adds
     * nothing, so the caller skips its merged-rules fallback. It returns false only for the types
     * in the default branch.
     */
    private boolean addPerLayerSection(List<LegendItem> allItems, Layer.LayerType layerType, String subId) {
        LayerConfig config = getConfig(layerType);
        switch (layerType) {
            case NODES:
            case LINKS: {
                if (!config.showInLegend) return true;
                // Without a sub-id, the network being edited is used.
                NetworkLayer layer = subId != null ? panel.getNetworkLayerById(subId)
                        : panel.getEditNetworkLayer();
                if (layer == null || !layer.hasData()) return true;

                // Whether this is the only network layer is passed to Layer.rowLabel together with
                // the type and the layer's name, to form the header.
                boolean onlyOne = panel.getNetworkLayerObjects().size() <= 1;
                String header = Layer.rowLabel(layerType.toString(), layer.getName(), onlyOne);
                if (layerType == Layer.LayerType.NODES) {
                    if (!layer.getDrawNodes() || layer.getNodeStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getNodeStyler().getRules());
                } else {
                    if (!layer.getDrawLinks() || layer.getLinkStyler() == null) return true;
                    // A network with no links gets no link section, even when it has link rules.
                    if (layer.getNetwork().getLinks().isEmpty()) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getLinkStyler().getRules());
                }
                return true;
            }
            case STOPS:
            case TRANSIT_LINES: {
                if (!config.showInLegend) return true;
                // Without a sub-id, the transit layer being edited is used.
                TransitManager layer = subId != null ? panel.getTransitLayerById(subId)
                        : panel.getEditTransitLayer();
                if (layer == null || !layer.isTransitScheduleLoaded()) return true;

                boolean onlyOne = panel.getTransitLayers().size() <= 1;
                String header = Layer.rowLabel(layerType.toString(), layer.getName(), onlyOne);
                if (layerType == Layer.LayerType.STOPS) {
                    if (!layer.getDrawStops() || layer.getStopStyler() == null) return true;
                    // A transit schedule with no stop facilities or no lines gets no stop or line
                    // section.
                    if (layer.getTransitSchedule().getFacilities().isEmpty()) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getStopStyler().getRules());
                } else {
                    if (!layer.getDrawTransitLines() || layer.getLineStyler() == null) return true;
                    if (layer.getTransitSchedule().getPtLines().isEmpty()) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getLineStyler().getRules());
                }
                return true;
            }
            case ACTIVITIES_FROM_PLANS:
            case LEGS_FROM_PLANS: {
                if (!config.showInLegend) return true;
                // Without a sub-id, the population being edited is used. Neither a missing
                // population nor one with no persons gets a section.
                PopulationManager layer = subId != null ? panel.getPopulationLayerById(subId)
                        : panel.getEditPopulationLayer();
                if (layer == null || layer.getPopulation() == null) return true;
                if (layer.getPopulation().getPersons().isEmpty()) return true;

                boolean onlyOne = panel.getPopulationLayers().size() <= 1;
                String header = Layer.rowLabel(layerType.toString(), layer.getName(), onlyOne);
                if (layerType == Layer.LayerType.ACTIVITIES_FROM_PLANS) {
                    if (!layer.getDrawActivities() || layer.getActivityStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getActivityStyler().getRules());
                } else {
                    if (!layer.getDrawLegs() || layer.getLegStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getLegStyler().getRules());
                }
                return true;
            }
            case TRIPS:
            case TRIP_FLOWS:
            case TRIP_ZONES: {
                if (!config.showInLegend) return true;
                // Without a sub-id, the panel's own trips manager is used. One trips layer gives
                // three types: raw trips, zones and flows.
                TripsLayerManager layer = subId != null ? panel.getTripsLayerById(subId)
                        : panel.getTripsLayerManager();
                if (layer == null || !layer.hasData()) return true;

                boolean onlyOne = panel.getTripsLayers().size() <= 1;
                String header = Layer.rowLabel(layerType.toString(), layer.getName(), onlyOne);
                if (layerType == Layer.LayerType.TRIPS) {
                    if (!layer.getDrawRaw() || layer.getRawStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getRawStyler().getRules());
                } else if (layerType == Layer.LayerType.TRIP_ZONES) {
                    if (!layer.getDrawZones() || layer.getZoneStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getZoneStyler().getRules());
                } else {
                    if (!layer.getDrawFlows() || layer.getFlowStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getFlowStyler().getRules());
                }
                return true;
            }
            case LEGS:
            case LEG_FLOWS:
            case LEG_ZONES: {
                if (!config.showInLegend) return true;
                // Legs mirror trips: raw legs, zones and flows come from the same layer object.
                // Without a sub-id, the panel's own legs manager is used.
                LegsLayerManager layer = subId != null ? panel.getLegsLayerById(subId)
                        : panel.getLegsLayerManager();
                if (layer == null || !layer.hasData()) return true;

                boolean onlyOne = panel.getLegsLayers().size() <= 1;
                String header = Layer.rowLabel(layerType.toString(), layer.getName(), onlyOne);
                if (layerType == Layer.LayerType.LEGS) {
                    if (!layer.getDrawRaw() || layer.getRawStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getRawStyler().getRules());
                } else if (layerType == Layer.LayerType.LEG_ZONES) {
                    if (!layer.getDrawZones() || layer.getZoneStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getZoneStyler().getRules());
                } else {
                    if (!layer.getDrawFlows() || layer.getFlowStyler() == null) return true;
                    addStyledSection(allItems, config, layerType, header, layer.getFlowStyler().getRules());
                }
                return true;
            }
            case FLOW_DIFF_FLOWS:
            case FLOW_DIFF_ZONES: {
                if (!config.showInLegend) return true;
                // Flow comparisons have no fallback object, so the sub-id is passed to the lookup
                // as it is.
                FlowComparisonManager comparison = panel.getFlowComparisonLayerById(subId);
                if (comparison == null || !comparison.hasData()) return true;

                boolean onlyOne = panel.getFlowComparisonLayers().size() <= 1;
                String header = Layer.rowLabel(layerType.toString(), comparison.getName(), onlyOne);
                if (layerType == Layer.LayerType.FLOW_DIFF_ZONES) {
                    if (!comparison.getDrawZones()) return true;
                    addStyledSection(allItems, config, layerType, header, comparison.getZoneStyler().getRules());
                } else {
                    if (!comparison.getDrawFlows()) return true;
                    addStyledSection(allItems, config, layerType, header, comparison.getFlowStyler().getRules());
                }
                return true;
            }
            // Types without a per-object section go back to buildLegendItems, which may use its
            // merged-rules fallback.
            default:
                return false;
        }
    }

    /**
     * Shared by addPerLayerSection. It sorts the rules into colour, size and symbol rows under the
     * given header, filters them through the type's flags, and uses stroke colour rather than
     * width as the size test for polygon types.
     */
    private void addStyledSection(List<LegendItem> allItems, LayerConfig config, Layer.LayerType layerType,
                                  String header, List<StyleRule> rules) {
        // A missing or empty rule list adds nothing, not even the header.
        if (rules == null || rules.isEmpty()) return;

        List<StyleRule> colorRules = new ArrayList<>();
        List<StyleRule> sizeRules = new ArrayList<>();
        List<StyleRule> shapeRules = new ArrayList<>();
        for (StyleRule r : rules) {
            if (config.showColors && r.getColor() != null) colorRules.add(r);
            if (config.showSizes) {
                if (isPolygonLayer(layerType) && r.getStrokeColor() != null) sizeRules.add(r);
                else if (!isPolygonLayer(layerType) && r.getWidth() != null) sizeRules.add(r);
            }
            if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
        }

        if (colorRules.isEmpty() && sizeRules.isEmpty() && shapeRules.isEmpty()) return;

        // The header row keeps the layer type, so renaming it is tied to this type and its header
        // text.
        allItems.add(new LegendItem(ItemType.LAYER_HEADER, header, null, layerType));
        if (!colorRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, layerType));
            for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, layerType));
        }
        if (!sizeRules.isEmpty()) {
            String sizeLabel = isPolygonLayer(layerType) ? "Borders:" : "Sizes / Line Widths:";
            allItems.add(new LegendItem(ItemType.SUB_HEADER, sizeLabel, null, layerType));
            for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, layerType));
        }
        if (!shapeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, layerType));
            for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, layerType));
        }
    }

    /**
     * Adds the group for one DRT stops layer. It needs the layer to exist, be visible, have stops
     * and have a styler. The header is the layer's name alone, and size rows are chosen by width.
     */
    private void addDrtStopsLayerItems(List<LegendItem> allItems, LayerConfig config, DrtStopsManager drtStopsLayer) {
        if (drtStopsLayer == null || !drtStopsLayer.isVisible() || !drtStopsLayer.hasStops()) return;
        if (drtStopsLayer.getStyler() == null) return;

        List<StyleRule> rules = drtStopsLayer.getStyler().getRules();
        if (rules.isEmpty()) return;

        List<StyleRule> colorRules = new ArrayList<>(), sizeRules = new ArrayList<>(), shapeRules = new ArrayList<>();
        for (StyleRule r : rules) {
            if (config.showColors && r.getColor() != null) colorRules.add(r);
            if (config.showSizes && r.getWidth() != null) sizeRules.add(r);
            if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
        }

        if (colorRules.isEmpty() && sizeRules.isEmpty() && shapeRules.isEmpty()) return;

        allItems.add(new LegendItem(ItemType.LAYER_HEADER, drtStopsLayer.getName(), null, Layer.LayerType.DRT_STOPS));
        if (!colorRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, Layer.LayerType.DRT_STOPS));
            for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, Layer.LayerType.DRT_STOPS));
        }
        if (!sizeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Sizes / Line Widths:", null, Layer.LayerType.DRT_STOPS));
            for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, Layer.LayerType.DRT_STOPS));
        }
        if (!shapeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, Layer.LayerType.DRT_STOPS));
            for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, Layer.LayerType.DRT_STOPS));
        }
    }

    /**
     * Same grouping for one facilities layer. It needs the facilities to be loaded and the layer
     * visible, and the header is the layer's name alone.
     */
    private void addFacilitiesLayerItems(List<LegendItem> allItems, LayerConfig config, FacilitiesManager facilitiesLayer) {
        if (facilitiesLayer == null || !facilitiesLayer.isVisible() || !facilitiesLayer.isFacilitiesLoaded()) return;
        if (facilitiesLayer.getStyler() == null) return;

        List<StyleRule> rules = facilitiesLayer.getStyler().getRules();
        if (rules.isEmpty()) return;

        List<StyleRule> colorRules = new ArrayList<>(), sizeRules = new ArrayList<>(), shapeRules = new ArrayList<>();
        for (StyleRule r : rules) {
            if (config.showColors && r.getColor() != null) colorRules.add(r);
            if (config.showSizes && r.getWidth() != null) sizeRules.add(r);
            if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
        }

        if (colorRules.isEmpty() && sizeRules.isEmpty() && shapeRules.isEmpty()) return;

        allItems.add(new LegendItem(ItemType.LAYER_HEADER, facilitiesLayer.getName(), null, Layer.LayerType.FACILITIES));
        if (!colorRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, Layer.LayerType.FACILITIES));
            for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, Layer.LayerType.FACILITIES));
        }
        if (!sizeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Sizes / Line Widths:", null, Layer.LayerType.FACILITIES));
            for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, Layer.LayerType.FACILITIES));
        }
        if (!shapeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, Layer.LayerType.FACILITIES));
            for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, Layer.LayerType.FACILITIES));
        }
    }

    /**
     * Same grouping for one counts layer. It needs visible data and a styler, and the header is
     * the layer's name alone.
     */
    private void addCountsLayerItems(List<LegendItem> allItems, LayerConfig config, CountsManager countsLayer) {
        if (countsLayer == null || !countsLayer.isVisible() || !countsLayer.hasData()) return;
        if (countsLayer.getStyler() == null) return;

        List<StyleRule> rules = countsLayer.getStyler().getRules();
        if (rules.isEmpty()) return;

        List<StyleRule> colorRules = new ArrayList<>(), sizeRules = new ArrayList<>(), shapeRules = new ArrayList<>();
        for (StyleRule r : rules) {
            if (config.showColors && r.getColor() != null) colorRules.add(r);
            if (config.showSizes && r.getWidth() != null) sizeRules.add(r);
            if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
        }

        if (colorRules.isEmpty() && sizeRules.isEmpty() && shapeRules.isEmpty()) return;

        allItems.add(new LegendItem(ItemType.LAYER_HEADER, countsLayer.getName(), null, Layer.LayerType.COUNTS));
        if (!colorRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, Layer.LayerType.COUNTS));
            for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, Layer.LayerType.COUNTS));
        }
        if (!sizeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Sizes / Line Widths:", null, Layer.LayerType.COUNTS));
            for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, Layer.LayerType.COUNTS));
        }
        if (!shapeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, Layer.LayerType.COUNTS));
            for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, Layer.LayerType.COUNTS));
        }
    }

    /**
     * Same grouping for one xy-time layer. It needs visible data and a styler, and the header is
     * the layer's name alone.
     */
    private void addXyTimeLayerItems(List<LegendItem> allItems, LayerConfig config, XyTimeManager xyTimeLayer) {
        if (xyTimeLayer == null || !xyTimeLayer.isVisible() || !xyTimeLayer.hasData()) return;
        if (xyTimeLayer.getStyler() == null) return;

        List<StyleRule> rules = xyTimeLayer.getStyler().getRules();
        if (rules.isEmpty()) return;

        List<StyleRule> colorRules = new ArrayList<>(), sizeRules = new ArrayList<>(), shapeRules = new ArrayList<>();
        for (StyleRule r : rules) {
            if (config.showColors && r.getColor() != null) colorRules.add(r);
            if (config.showSizes && r.getWidth() != null) sizeRules.add(r);
            if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
        }

        if (colorRules.isEmpty() && sizeRules.isEmpty() && shapeRules.isEmpty()) return;

        allItems.add(new LegendItem(ItemType.LAYER_HEADER, xyTimeLayer.getName(), null, Layer.LayerType.XY_TIME_DATA));
        if (!colorRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, Layer.LayerType.XY_TIME_DATA));
            for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, Layer.LayerType.XY_TIME_DATA));
        }
        if (!sizeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Sizes / Line Widths:", null, Layer.LayerType.XY_TIME_DATA));
            for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, Layer.LayerType.XY_TIME_DATA));
        }
        if (!shapeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, Layer.LayerType.XY_TIME_DATA));
            for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, Layer.LayerType.XY_TIME_DATA));
        }
    }

    /**
     * Adds the vehicles, activities or persons group from one events layer. The layer type picks
     * which styler is used, and the group is added only when that layer both draws this kind of
     * item and has analysed data for it.
     */
    private void addEventsLayerItems(List<LegendItem> allItems, LayerConfig config, Layer.LayerType layerType,
                                     EventsProcessing eventsLayer) {
        if (eventsLayer == null) return;

        List<StyleRule> rules;
        switch (layerType) {
            case VEHICLES:
                if (!eventsLayer.getDrawVehicles() || !eventsLayer.isVehicleMovementsAnalyzed()) return;
                rules = eventsLayer.getVehicleStyler().getRules();
                break;
            case ACTIVITIES:
                if (!eventsLayer.getDrawActivities() || !eventsLayer.isActivityEventsAnalyzed()) return;
                rules = eventsLayer.getActivityStyler().getRules();
                break;
            case PERSONS:
                if (!eventsLayer.getDrawPersonsFromEvents() || !eventsLayer.hasPersonData()) return;
                rules = eventsLayer.getPersonStyler().getRules();
                break;
            default:
                // Any other type passed in adds nothing.
                return;
        }
        if (rules.isEmpty()) return;

        List<StyleRule> colorRules = new ArrayList<>(), sizeRules = new ArrayList<>(), shapeRules = new ArrayList<>();
        for (StyleRule r : rules) {
            if (config.showColors && r.getColor() != null) colorRules.add(r);
            if (config.showSizes && r.getWidth() != null) sizeRules.add(r);
            if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
        }

        if (colorRules.isEmpty() && sizeRules.isEmpty() && shapeRules.isEmpty()) return;

        // The header comes from Layer.rowLabel with the type, the events layer's name, and whether
        // it is the only events layer.
        boolean onlyOneRun = panel.getEventsLayers().size() <= 1;
        allItems.add(new LegendItem(ItemType.LAYER_HEADER,
                Layer.rowLabel(layerType.toString(), eventsLayer.getName(), onlyOneRun), null, layerType));
        if (!colorRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, layerType));
            for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, layerType));
        }
        if (!sizeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Sizes / Line Widths:", null, layerType));
            for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, layerType));
        }
        if (!shapeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, layerType));
            for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, layerType));
        }
    }

    /**
     * Adds one polygon layer. It reads the layer's visible, styler and name fields directly, and
     * the name is the header as it is.
     */
    private void addPolygonLayerItems(List<LegendItem> allItems, LayerConfig config, PolygonLayerManager.PolygonLayer layer) {
        if (layer == null || !layer.visible || layer.styler == null) return;
        addPolygonStyleItems(allItems, config, layer.name, layer.styler, Layer.LayerType.POLYGONS);
    }

    /**
     * Adds one DRT area layer, which needs to be visible and to have polygons. The header comes
     * from Layer.rowLabel, with a flag for whether it is the only DRT area layer.
     */
    private void addDrtAreaLayerItems(List<LegendItem> allItems, LayerConfig config, DrtAreaManager layer) {
        if (layer == null || !layer.isVisible() || !layer.hasPolygons()) return;
        String header = Layer.rowLabel(Layer.LayerType.DRT_AREA.toString(), layer.getName(),
                panel.getDrtAreaLayers().size() <= 1);
        addPolygonStyleItems(allItems, config, header, layer.getStyler(), Layer.LayerType.DRT_AREA);
    }

    /**
     * Polygon variant of the grouping. Size rows are the rules that set a stroke colour, listed
     * under "Borders:", and they are painted as outlined rectangles in drawLegendItems.
     */
    private void addPolygonStyleItems(List<LegendItem> allItems, LayerConfig config, String header,
                                      StylerPolygon styler, Layer.LayerType layerType) {
        // Without a styler, no group is added.
        if (styler == null) return;
        List<StyleRule> rules = styler.getRules();
        if (rules.isEmpty()) return;

        List<StyleRule> colorRules = new ArrayList<>(), sizeRules = new ArrayList<>(), shapeRules = new ArrayList<>();
        for (StyleRule r : rules) {
            if (config.showColors && r.getColor() != null) colorRules.add(r);
            if (config.showSizes && r.getStrokeColor() != null) sizeRules.add(r);
            if (config.showSymbols && r.getShape() != null) shapeRules.add(r);
        }

        if (colorRules.isEmpty() && sizeRules.isEmpty() && shapeRules.isEmpty()) return;

        allItems.add(new LegendItem(ItemType.LAYER_HEADER, header, null, layerType));
        if (!colorRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Colors (Fill):", null, layerType));
            for (StyleRule r : colorRules) allItems.add(new LegendItem(ItemType.COLOR, formatCondition(r), r, layerType));
        }
        if (!sizeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Borders:", null, layerType));
            for (StyleRule r : sizeRules) allItems.add(new LegendItem(ItemType.SIZE, formatCondition(r), r, layerType));
        }
        if (!shapeRules.isEmpty()) {
            allItems.add(new LegendItem(ItemType.SUB_HEADER, "Symbols:", null, layerType));
            for (StyleRule r : shapeRules) allItems.add(new LegendItem(ItemType.SHAPE, formatCondition(r), r, layerType));
        }
    }

    /**
     * Decides whether a size row's icon is drawn as a horizontal line or a circle. Polygon types
     * are checked before this in the painter.
     */
    private boolean isLineLayer(Layer.LayerType type) {
        return switch (type) {
            case LINKS, TRANSIT_LINES, TRIPS, LEGS, TRIP_FLOWS, LEG_FLOWS, FLOW_DIFF_FLOWS, NETWORK_COMPARISON, TRANSIT_ROUTE_COMPARISON -> true;
            default -> false;
        };
    }

    /**
     * Polygon types show borders: the stroke colour picks their size rows, the stroke width sets
     * the icon, and the label reads "Borders" in both the legend and the dialog.
     */
    private boolean isPolygonLayer(Layer.LayerType type) {
        return switch (type) {
            case TRIP_ZONES, LEG_ZONES, FLOW_DIFF_ZONES, POLYGONS, DRT_AREA -> true;
            default -> false;
        };
    }

    /**
     * Reports whether any loaded layer of the type has content. It is used by the merged-rules
     * fallback and by the dialog to decide which types get a row. Types not listed report false.
     */
    private boolean hasData(Layer.LayerType type) {
        return switch (type) {
            case NODES -> panel.getNetworkLayerObjects().stream().anyMatch(l -> l.hasData());
            case LINKS -> panel.getNetworkLayerObjects().stream().anyMatch(l -> l.hasData() && !l.getNetwork().getLinks().isEmpty());
            case STOPS -> panel.getTransitLayers().stream().anyMatch(t ->
                    t.isTransitScheduleLoaded() && !t.getTransitSchedule().getFacilities().isEmpty());
            case DRT_STOPS -> panel.hasAnyDrtStopsData();
            case TRANSIT_LINES -> panel.getTransitLayers().stream().anyMatch(t ->
                    t.isTransitScheduleLoaded() && !t.getTransitSchedule().getPtLines().isEmpty());
            case VEHICLES -> panel.getEventsLayers().stream().anyMatch(EventsProcessing::isVehicleMovementsAnalyzed);
            // Train states count as loaded only when their manager exists and reports a positive
            // maximum time.
            case TRAIN_STATES -> panel.getTrainStatesManager() != null && panel.getTrainStatesManager().getMaxTime() > 0;
            case ACTIVITIES -> panel.getEventsLayers().stream().anyMatch(EventsProcessing::isActivityEventsAnalyzed);
            // Persons need a movement handler with a positive maximum time on at least one events
            // layer.
            case PERSONS -> panel.getEventsLayers().stream().anyMatch(l -> l.getPersonMovementHandler() != null && l.getPersonMovementHandler().getMaxTime() > 0);
            case ACTIVITIES_FROM_PLANS, LEGS_FROM_PLANS -> panel.getPopulationLayers().stream().anyMatch(p ->
                    p.getPopulation() != null && !p.getPopulation().getPersons().isEmpty());
            case FACILITIES -> panel.hasAnyFacilitiesData();
            case TRIPS, TRIP_FLOWS, TRIP_ZONES -> panel.getTripsLayers().stream().anyMatch(t -> t.hasData());
            case LEGS, LEG_FLOWS, LEG_ZONES -> panel.getLegsLayers().stream().anyMatch(l -> l.hasData());
            case FLOW_DIFF_FLOWS, FLOW_DIFF_ZONES -> panel.hasAnyFlowComparisonData();
            case POLYGONS -> panel.getPolygonManager() != null && panel.getPolygonManager().hasData();
            case DRT_AREA -> panel.hasAnyDrtAreaData();
            case COUNTS -> panel.hasAnyCountsData();
            case XY_TIME_DATA -> panel.hasAnyXyTimeData();
            case NETWORK_COMPARISON -> panel.getNetworkComparisonManager() != null && panel.getNetworkComparisonManager().hasData();
            case TRANSIT_STOP_COMPARISON, TRANSIT_ROUTE_COMPARISON -> panel.getTransitComparisonManager() != null && panel.getTransitComparisonManager().hasData();
            default -> false;
        };
    }

    /**
     * The panel-level drawing toggle for each type. Only the merged-rules fallback in
     * buildLegendItems checks it; the per-object helpers check each layer's own flags. Types not
     * listed count as off.
     */
    private boolean isLayerVisibleToggleOn(Layer.LayerType type) {
        return switch (type) {
            case NODES -> panel.getDrawNodes();
            case LINKS -> panel.getDrawLinks();
            case STOPS -> panel.getDrawStops();
            case DRT_STOPS -> panel.getDrawDrtStops();
            case TRANSIT_LINES -> panel.getDrawTransitLines();
            case VEHICLES -> panel.getDrawVehicles();
            case TRAIN_STATES -> panel.getDrawTrainStates();
            case ACTIVITIES -> panel.getDrawActivities();
            case PERSONS -> panel.getDrawPersonsFromEvents();
            case ACTIVITIES_FROM_PLANS -> panel.getDrawPlanActivities();
            case LEGS_FROM_PLANS -> panel.getDrawPlanLegs();
            case FACILITIES -> panel.getDrawFacilities();
            case TRIPS -> panel.getDrawTrips();
            case LEGS -> panel.getDrawLegs();
            case TRIP_FLOWS -> panel.getDrawTripFlows();
            case LEG_FLOWS -> panel.getDrawLegFlows();
            case FLOW_DIFF_FLOWS -> panel.getDrawFlowDiffFlows();
            case TRIP_ZONES -> panel.getDrawTripZones();
            case LEG_ZONES -> panel.getDrawLegZones();
            case FLOW_DIFF_ZONES -> panel.getDrawFlowDiffZones();
            case POLYGONS -> panel.getPolygonManager() != null && panel.getPolygonManager().isVisible();
            case DRT_AREA -> panel.getDrawDrtArea();
            case COUNTS -> panel.getDrawCounts();
            case XY_TIME_DATA -> panel.getDrawXyTimeData();
            case NETWORK_COMPARISON -> panel.getNetworkComparisonManager() != null && panel.getNetworkComparisonManager().isVisible();
            case TRANSIT_STOP_COMPARISON -> panel.getDrawTransitStopComparison();
            case TRANSIT_ROUTE_COMPARISON -> panel.getDrawTransitRouteComparison();
            default -> false;
        };
    }

    /**
     * Opens a modal dialog, so the call blocks until the dialog closes. The theme, font size and
     * per-type flag edits are held in the widgets and copied over only by Apply or OK, so Cancel
     * throws them away. Reset Names takes effect at once.
     */
    public void showConfigDialog() {
        Window parent = SwingUtilities.getWindowAncestor(panel);
        // APPLICATION_MODAL blocks input to every other window of the application while the dialog
        // is open.
        JDialog dialog = new JDialog(parent, "Configure Legend", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setLayout(new BorderLayout(10, 10));

        // --- Main Content ---
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // --- Appearance Panel ---
        JPanel appearancePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        appearancePanel.setBorder(BorderFactory.createTitledBorder("Appearance"));
        appearancePanel.add(new JLabel("Theme: "));
        // The combo box lists every theme by its display name and starts on the current one.
        JComboBox<LegendBackgroundTheme> themeCombo = new JComboBox<>(LegendBackgroundTheme.values());
        themeCombo.setSelectedItem(currentTheme);
        appearancePanel.add(themeCombo);

        appearancePanel.add(Box.createHorizontalStrut(10));

        appearancePanel.add(new JLabel("Font Size: "));
        // The spinner allows sizes from 8 to 36 in steps of 1 and starts at the current size.
        JSpinner fontSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 8, 36, 1));
        appearancePanel.add(fontSpinner);
        mainPanel.add(appearancePanel);
        mainPanel.add(Box.createVerticalStrut(10));

        // --- Layer Section ---
        List<Runnable> applyActions = new ArrayList<>();
        JPanel layersPanel = new JPanel();
        layersPanel.setLayout(new BoxLayout(layersPanel, BoxLayout.Y_AXIS));

        // There is one row per layer type, not per layer object, in DEFAULT_LAYER_ORDER.
        // Background types, types with no loaded data, and types whose merged rules fill none of
        // the three categories are skipped.
        for (Layer.LayerType type : Layer.DEFAULT_LAYER_ORDER) {
            if (type == Layer.LayerType.BACKGROUND_COLOR || type == Layer.LayerType.OSM_BACKGROUND) continue;
            if (!hasData(type)) continue;

            List<StyleRule> rules = getRulesForLayer(type);
            boolean hasColor = rules.stream().anyMatch(r -> r.getColor() != null);
            // Uses the same size test as the legend builders: stroke colour for polygon types,
            // width for the others.
            boolean hasSize = isPolygonLayer(type) ? rules.stream().anyMatch(r -> r.getStrokeColor() != null) : rules.stream().anyMatch(r -> r.getWidth() != null);
            boolean hasShape = rules.stream().anyMatch(r -> r.getShape() != null);

            if (!hasColor && !hasSize && !hasShape) continue;

            // This LayerConfig is the stored instance, and the apply action below writes into it
            // directly.
            LayerConfig config = getConfig(type);

            JPanel rowPanel = new JPanel(new BorderLayout());
            rowPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

            JCheckBox layerCheck = new JCheckBox(type.toString(), config.showInLegend);
            layerCheck.setFont(layerCheck.getFont().deriveFont(Font.BOLD));
            rowPanel.add(layerCheck, BorderLayout.NORTH);

            JPanel subPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));
            subPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 5, 0));

            // All three checkboxes are created even if only some are shown. Hidden ones keep their
            // starting value, so applying writes that flag back unchanged.
            JCheckBox colorCheck = new JCheckBox("Colors", config.showColors);
            JCheckBox sizeCheck = new JCheckBox(isPolygonLayer(type) ? "Borders" : "Sizes/Widths", config.showSizes);
            JCheckBox shapeCheck = new JCheckBox("Symbols", config.showSymbols);

            // Only show relevant checkboxes for this layer
            if (hasColor) subPanel.add(colorCheck);
            if (hasSize) subPanel.add(sizeCheck);
            if (hasShape) subPanel.add(shapeCheck);

            // Unticking a layer greys out its category boxes. Their ticks are kept and still saved
            // on apply, so ticking the layer again brings back the earlier choice.
            layerCheck.addActionListener(e -> {
                boolean sel = layerCheck.isSelected();
                colorCheck.setEnabled(sel); sizeCheck.setEnabled(sel); shapeCheck.setEnabled(sel);
            });

            // The starting enabled state follows the stored showInLegend, the same way the
            // listener does after a click.
            colorCheck.setEnabled(config.showInLegend);
            sizeCheck.setEnabled(config.showInLegend);
            shapeCheck.setEnabled(config.showInLegend);

            rowPanel.add(subPanel, BorderLayout.CENTER);
            layersPanel.add(rowPanel);

            // Runs only through applyLogic and copies every checkbox's selection into the shared
            // config.
            applyActions.add(() -> {
                config.showInLegend = layerCheck.isSelected();
                config.showColors = colorCheck.isSelected();
                config.showSizes = sizeCheck.isSelected();
                config.showSymbols = shapeCheck.isSelected();
            });
        }

        // With no rows added, a note is shown in their place.
        if (layersPanel.getComponentCount() == 0) {
            layersPanel.add(new JLabel("No data layers with style rules are currently loaded."));
        }

        JScrollPane scrollPane = new JScrollPane(layersPanel);
        scrollPane.setBorder(BorderFactory.createTitledBorder("Visible Legend Items"));
        // The scroll pane's preferred size fixes the dialog's size after pack. Long lists scroll
        // in 16-pixel steps.
        scrollPane.setPreferredSize(new Dimension(420, 400));
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        mainPanel.add(scrollPane);

        // --- Button Panel ---
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Shared by Apply and OK. It sets the theme and font size, runs every row's action, and
        // repaints so the legend redraws with the new settings.
        Runnable applyLogic = () -> {
            currentTheme = (LegendBackgroundTheme) themeCombo.getSelectedItem();
            fontSize = (Integer) fontSpinner.getValue();
            for (Runnable r : applyActions) r.run();
            panel.repaint();
        };

        JButton resetTextsBtn = new JButton("Reset Names");
        // Clears every renamed label at once. Cancel does not bring them back.
        resetTextsBtn.addActionListener(e -> { customTextOverrides.clear(); panel.repaint(); });
        btnPanel.add(resetTextsBtn);

        // OK applies and then closes. Apply leaves the dialog open, and Cancel only closes it.
        JButton okBtn = new JButton("OK"); okBtn.addActionListener(e -> { applyLogic.run(); dialog.dispose(); });
        JButton applyBtn = new JButton("Apply"); applyBtn.addActionListener(e -> applyLogic.run());
        JButton cancelBtn = new JButton("Cancel"); cancelBtn.addActionListener(e -> dialog.dispose());

        btnPanel.add(okBtn); btnPanel.add(cancelBtn); btnPanel.add(applyBtn);
        dialog.add(mainPanel, BorderLayout.CENTER);
        dialog.add(btnPanel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Gathers the style rules for a type. For types that can have several layer objects it merges
     * the rules of every layer into a new list, skipping missing stylers. Single-styler types
     * return that styler's own rule list, or an empty list. Unlisted types give an empty list.
     */
    private List<StyleRule> getRulesForLayer(Layer.LayerType type) {
        switch (type) {
            case NODES: {
                List<StyleRule> all = new ArrayList<>();
                for (NetworkLayer layer : panel.getNetworkLayerObjects()) {
                    if (layer.getNodeStyler() != null) {
                        all.addAll(layer.getNodeStyler().getRules());
                    }
                }
                return all;
            }
            case LINKS: {
                List<StyleRule> all = new ArrayList<>();
                for (NetworkLayer layer : panel.getNetworkLayerObjects()) {
                    if (layer.getLinkStyler() != null) {
                        all.addAll(layer.getLinkStyler().getRules());
                    }
                }
                return all;
            }
            case STOPS: {
                List<StyleRule> all = new ArrayList<>();
                for (TransitManager layer : panel.getTransitLayers()) {
                    if (layer.getStopStyler() != null) all.addAll(layer.getStopStyler().getRules());
                }
                return all;
            }
            case DRT_STOPS:
                // DRT stops are read from the panel-level styler here, while the legend builder
                // reads each DRT stops layer's own styler.
                return panel.getDrtStopStyler() != null ? panel.getDrtStopStyler().getRules() : Collections.emptyList();
            case TRANSIT_LINES: {
                List<StyleRule> all = new ArrayList<>();
                for (TransitManager layer : panel.getTransitLayers()) {
                    if (layer.getLineStyler() != null) all.addAll(layer.getLineStyler().getRules());
                }
                return all;
            }
            case VEHICLES: {
                List<StyleRule> all = new ArrayList<>();
                for (EventsProcessing layer : panel.getEventsLayers()) all.addAll(layer.getVehicleStyler().getRules());
                return all;
            }
            case TRAIN_STATES: return panel.getTrainStyler() != null ? panel.getTrainStyler().getRules() : Collections.emptyList();
            case ACTIVITIES: {
                List<StyleRule> all = new ArrayList<>();
                for (EventsProcessing layer : panel.getEventsLayers()) all.addAll(layer.getActivityStyler().getRules());
                return all;
            }
            case PERSONS: {
                List<StyleRule> all = new ArrayList<>();
                for (EventsProcessing layer : panel.getEventsLayers()) all.addAll(layer.getPersonStyler().getRules());
                return all;
            }
            case ACTIVITIES_FROM_PLANS: {
                List<StyleRule> all = new ArrayList<>();
                for (PopulationManager layer : panel.getPopulationLayers()) {
                    if (layer.getActivityStyler() != null) {
                        all.addAll(layer.getActivityStyler().getRules());
                    }
                }
                return all;
            }
            case LEGS_FROM_PLANS: {
                List<StyleRule> all = new ArrayList<>();
                for (PopulationManager layer : panel.getPopulationLayers()) {
                    if (layer.getLegStyler() != null) {
                        all.addAll(layer.getLegStyler().getRules());
                    }
                }
                return all;
            }
            // Facilities are read from the panel-level styler here, while the legend builder reads
            // each facilities layer's own styler.
            case FACILITIES: return panel.getFacilityStyler() != null ? panel.getFacilityStyler().getRules() : Collections.emptyList();
            case TRIPS: {
                List<StyleRule> all = new ArrayList<>();
                for (TripsLayerManager layer : panel.getTripsLayers()) {
                    if (layer.getRawStyler() != null) all.addAll(layer.getRawStyler().getRules());
                }
                return all;
            }
            case LEGS: {
                List<StyleRule> all = new ArrayList<>();
                for (LegsLayerManager layer : panel.getLegsLayers()) {
                    if (layer.getRawStyler() != null) all.addAll(layer.getRawStyler().getRules());
                }
                return all;
            }
            case TRIP_FLOWS: {
                List<StyleRule> all = new ArrayList<>();
                for (TripsLayerManager layer : panel.getTripsLayers()) {
                    if (layer.getFlowStyler() != null) all.addAll(layer.getFlowStyler().getRules());
                }
                return all;
            }
            case LEG_FLOWS: {
                List<StyleRule> all = new ArrayList<>();
                for (LegsLayerManager layer : panel.getLegsLayers()) {
                    if (layer.getFlowStyler() != null) all.addAll(layer.getFlowStyler().getRules());
                }
                return all;
            }
            case FLOW_DIFF_FLOWS: {
                List<StyleRule> all = new ArrayList<>();
                for (FlowComparisonManager comparison : panel.getFlowComparisonLayers()) {
                    all.addAll(comparison.getFlowStyler().getRules());
                }
                return all;
            }
            case TRIP_ZONES: {
                List<StyleRule> all = new ArrayList<>();
                for (TripsLayerManager layer : panel.getTripsLayers()) {
                    if (layer.getZoneStyler() != null) all.addAll(layer.getZoneStyler().getRules());
                }
                return all;
            }
            case LEG_ZONES: {
                List<StyleRule> all = new ArrayList<>();
                for (LegsLayerManager layer : panel.getLegsLayers()) {
                    if (layer.getZoneStyler() != null) all.addAll(layer.getZoneStyler().getRules());
                }
                return all;
            }
            case FLOW_DIFF_ZONES: {
                List<StyleRule> all = new ArrayList<>();
                for (FlowComparisonManager comparison : panel.getFlowComparisonLayers()) {
                    all.addAll(comparison.getZoneStyler().getRules());
                }
                return all;
            }
            case POLYGONS: {
                // Without a polygon manager, an empty list is returned.
                if (panel.getPolygonManager() == null) return Collections.emptyList();
                List<StyleRule> all = new ArrayList<>();
                for (PolygonLayerManager.PolygonLayer pl : panel.getPolygonManager().getLayers()) {
                    if (pl.styler != null) all.addAll(pl.styler.getRules());
                }
                return all;
            }
            case DRT_AREA: {
                List<StyleRule> all = new ArrayList<>();
                for (DrtAreaManager layer : panel.getDrtAreaLayers()) all.addAll(layer.getStyler().getRules());
                return all;
            }
            case COUNTS:
                // Counts use the single counts manager's styler, or an empty list when the manager
                // or its styler is missing.
                return panel.getCountsManager() != null && panel.getCountsManager().getStyler() != null ? panel.getCountsManager().getStyler().getRules() : Collections.emptyList();
            case XY_TIME_DATA: {
                List<StyleRule> all = new ArrayList<>();
                for (XyTimeManager layer : panel.getXyTimeLayers()) {
                    if (layer.getStyler() != null) all.addAll(layer.getStyler().getRules());
                }
                return all;
            }
            case NETWORK_COMPARISON:
                return panel.getNetworkComparisonManager() != null && panel.getNetworkComparisonManager().getStyler() != null ? panel.getNetworkComparisonManager().getStyler().getRules() : Collections.emptyList();
            case TRANSIT_STOP_COMPARISON: return panel.getTransitComparisonManager() != null ? panel.getTransitComparisonManager().getStopStyler().getRules() : Collections.emptyList();
            case TRANSIT_ROUTE_COMPARISON: return panel.getTransitComparisonManager() != null ? panel.getTransitComparisonManager().getRouteStyler().getRules() : Collections.emptyList();
            default: return Collections.emptyList();
        }
    }

    /**
     * Serializable snapshot of the legend settings: the theme, the font size, the renamed labels
     * keyed as in getOverrideKey, and the per-type flags.
     */
    public static class LegendConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        public LegendBackgroundTheme currentTheme;
        public int fontSize;
        public java.util.Map<String, String> customTextOverrides;
        public java.util.Map<Layer.LayerType, LayerConfig> configs;
    }

    /**
     * Both maps are copied into new HashMaps. Those copies still hold the same LayerConfig
     * instances, so later dialog edits also show up in an exported snapshot.
     */
    public LegendConfig exportConfig() {
        LegendConfig cfg = new LegendConfig();
        cfg.currentTheme = this.currentTheme;
        cfg.fontSize = this.fontSize;
        cfg.customTextOverrides = new java.util.HashMap<>(this.customTextOverrides);
        cfg.configs = new java.util.HashMap<>(this.configs);
        return cfg;
    }

    /**
     * A null snapshot changes nothing. The theme is replaced only when it is present, and the font
     * size only when it is positive. Each map that is present replaces the current contents
     * entirely, so keys missing from the snapshot are dropped. Imported LayerConfig objects become
     * the live ones that the dialog edits.
     */
    public void importConfig(LegendConfig cfg) {
        if (cfg == null) return;
        if (cfg.currentTheme != null) this.currentTheme = cfg.currentTheme;
        if (cfg.fontSize > 0) this.fontSize = cfg.fontSize;
        if (cfg.customTextOverrides != null) {
            this.customTextOverrides.clear();
            this.customTextOverrides.putAll(cfg.customTextOverrides);
        }
        if (cfg.configs != null) {
            this.configs.clear();
            this.configs.putAll(cfg.configs);
        }
    }
}
