/*
 * Builds a tabbed Swing panel where the user sets up the styling of one map element type and turns
 * those settings into a list of StyleRule objects. The outer panel creates one AttributeTab per
 * applicable style property (color, width, border, symbol) plus a label tab. generateRules later
 * reads each tab's mode and controls and calls StyleRuleGenerator with them. Each tab moves
 * between a disabled, a uniform and a by-attribute state. In by-attribute mode it analyzes the
 * chosen attribute off the event thread, then back on it shows numeric or categorical controls and
 * a GraphicHistogram preview. ColorPaletteRenderer and ShapeIcon draw palette and symbol previews
 * inside combo boxes and checkbox rows, and the AnalysisSource given at construction is shared by
 * all tabs and by rule generation.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.style.StyleRule.ElementType;
import de.quavario.studio.style.StyleRule.ShapeType;
import de.quavario.studio.style.StyleRuleGenerator.CategoricalStyleProperty;
import de.quavario.studio.style.StyleRuleGenerator.CategoryGrouping;
import de.quavario.studio.style.StyleRuleGenerator.ColorPalette;
import de.quavario.studio.style.StyleRuleGenerator.GroupingMode;
import de.quavario.studio.style.StyleRuleGenerator.ScaleType;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Container for the per-property tabs. widthTab, borderTab and symbolTab are null when the element
 * type does not support that property, so callers outside this class must null-check them before
 * use.
 */
public class UnifiedRuleDialog extends JPanel 
{
    @java.io.Serial
	private static final long serialVersionUID = 1L;
    /**
     * colorTab and labelTab are created for every element type; the other three tab fields depend
     * on the element type.
     */
    public final AttributeTab colorTab;
    public final AttributeTab widthTab;
    public final AttributeTab symbolTab;
    public final AttributeTab labelTab;
    public final AttributeTab borderTab;
    
    /**
     * Analysis source the generated categorical rules are based on; null when no override
     * was given. Captured once on construction.
     */
    private final StyleRuleGenerator.AnalysisSource analysisSource;

    /** Default ctor — no analysis source override. */
    public UnifiedRuleDialog(StyleRuleGenerator.AttributeClassification classif, StyleRule.ElementType elementType, QuavaRioPanel panel) 
    {
        // Passes a null source, which every tab hands on unchanged to the analysis and categorical
        // generation calls.
        this(classif, elementType, panel, (StyleRuleGenerator.AnalysisSource) null);
    }

    /**
     * Compatibility ctor — analyse against an explicit Network; a null network means no override.
     */
    public UnifiedRuleDialog(StyleRuleGenerator.AttributeClassification classif, StyleRule.ElementType elementType, 
                             QuavaRioPanel panel, Network overrideNetwork) 
    {
        // A null network maps to a null source rather than an empty one, the same as the default
        // constructor.
        this(classif, elementType, panel,
             overrideNetwork != null ? StyleRuleGenerator.AnalysisSource.forNetwork(overrideNetwork) : null);
    }

    /**
     * Compatibility ctor — Network + Vehicles overrides.
     */
    public UnifiedRuleDialog(StyleRuleGenerator.AttributeClassification classif, StyleRule.ElementType elementType,
                             QuavaRioPanel panel, Network overrideNetwork, Vehicles overrideVehicles)
    {
        // Unlike the network-only constructor, a null network here yields a fresh empty
        // AnalysisSource, so the vehicles override still has a source to be attached to.
        this(classif, elementType, panel,
             (overrideNetwork != null ? StyleRuleGenerator.AnalysisSource.forNetwork(overrideNetwork)
                                      : new StyleRuleGenerator.AnalysisSource())
                 .withVehicles(overrideVehicles));
    }

    /** Compatibility ctor — same as above plus polygon-features override. */
    public UnifiedRuleDialog(StyleRuleGenerator.AttributeClassification classif, StyleRule.ElementType elementType,
                             QuavaRioPanel panel,
                             Network overrideNetwork, Vehicles overrideVehicles,
                             List<PolygonLayerManager.PolygonFeature> overridePolygonFeatures)
    {
        // Same chain as the vehicles constructor with the polygon feature list applied last; each
        // with call works on the result of the previous one.
        this(classif, elementType, panel,
             (overrideNetwork != null ? StyleRuleGenerator.AnalysisSource.forNetwork(overrideNetwork)
                                      : new StyleRuleGenerator.AnalysisSource())
                 .withVehicles(overrideVehicles)
                 .withPolygonFeatures(overridePolygonFeatures));
    }

    /**
     * Canonical ctor — takes a full {@link StyleRuleGenerator.AnalysisSource}. Every other ctor
     * funnels here.
     */
    public UnifiedRuleDialog(StyleRuleGenerator.AttributeClassification classif, StyleRule.ElementType elementType,
                             QuavaRioPanel panel, StyleRuleGenerator.AnalysisSource analysisSource)
    {
        // Stored before the tabs are built. The same reference goes to every tab and later to
        // generateCategoricalRules, so tab previews and generated rules analyze the same data.
        this.analysisSource = analysisSource;
        setLayout(new BorderLayout());
        JTabbedPane tabs = new JTabbedPane();

        // Instantiate only the tabs applicable to the element type
        colorTab = new AttributeTab("Color", classif, elementType, panel, StyleRuleGenerator.CategoricalStyleProperty.COLOR, analysisSource);
        tabs.addTab("Color", colorTab);

        // Zone and polygon types get no width tab. The border tab below covers exactly these three
        // types, so width and border tabs never appear together.
        if (elementType != StyleRule.ElementType.TRIP_ZONE && elementType != StyleRule.ElementType.LEG_ZONE && elementType != StyleRule.ElementType.POLYGON) {
            widthTab = new AttributeTab("Width / Size", classif, elementType, panel, StyleRuleGenerator.CategoricalStyleProperty.WIDTH, analysisSource);
            tabs.addTab("Size/Width", widthTab);
        } else {
            widthTab = null; // Not applicable
        }

        if (elementType == StyleRule.ElementType.POLYGON || elementType == StyleRule.ElementType.TRIP_ZONE || elementType == StyleRule.ElementType.LEG_ZONE) {
            borderTab = new AttributeTab("Border", classif, elementType, panel, StyleRuleGenerator.CategoricalStyleProperty.BORDER, analysisSource);
            tabs.addTab("Border", borderTab);
        } else {
            borderTab = null;
        }

        // Only the listed point-like element types get a symbol tab. For all others symbolTab is
        // null and generateRules skips the symbol branch.
        if (elementType == StyleRule.ElementType.NODE || elementType == StyleRule.ElementType.FACILITY || elementType == StyleRule.ElementType.PERSON_FROM_EVENTS || elementType == StyleRule.ElementType.ACTIVITY_FROM_EVENTS || elementType == StyleRule.ElementType.COUNTS || elementType == StyleRule.ElementType.TRANSIT_STOP || elementType == StyleRule.ElementType.VEHICLE || elementType == StyleRule.ElementType.XY_TIME_DATA || elementType == StyleRule.ElementType.PLAN_ACTIVITY) {
            symbolTab = new AttributeTab("Symbol / Shape", classif, elementType, panel, StyleRuleGenerator.CategoricalStyleProperty.SHAPE, analysisSource);
            tabs.addTab("Symbol", symbolTab);
        } else {
            symbolTab = null;
        }

        // A null style property makes this a label tab: a two-entry mode combo, the LABEL card, a
        // hidden histogram and no grouping controls.
        labelTab = new AttributeTab("Label", classif, elementType, panel, null, analysisSource);
        tabs.addTab("Label", labelTab);

        // Defaults: enable the style tabs in uniform mode
        colorTab.modeCombo.setSelectedIndex(1); // Enabled / Uniform
        colorTab.updateState();
        if (widthTab != null) { widthTab.modeCombo.setSelectedIndex(1); widthTab.updateState(); }
        if (symbolTab != null) { symbolTab.modeCombo.setSelectedIndex(1); symbolTab.updateState(); }
        if (borderTab != null) { borderTab.modeCombo.setSelectedIndex(1); borderTab.updateState(); }
        
        add(tabs, BorderLayout.CENTER);
        setPreferredSize(new Dimension(550, 600));
    }

    /**
     * Refreshes the attribute lists of all present tabs. Each tab keeps its current selection when
     * the new classification still contains it.
     */
    public void updateAttributes(StyleRuleGenerator.AttributeClassification classif) 
    {
        if (colorTab != null) colorTab.updateAttributes(classif);
        if (widthTab != null) widthTab.updateAttributes(classif);
        if (borderTab != null) borderTab.updateAttributes(classif);
        if (symbolTab != null) symbolTab.updateAttributes(classif);
        if (labelTab != null) labelTab.updateAttributes(classif);
    }

    /**
     * Walks the tabs in the fixed order color, width, border, symbol, label, so earlier tabs'
     * rules come first in the list. Mode 0 adds nothing, mode 1 adds one uniform default rule, and
     * mode 2 adds generated attribute rules, but only once an attribute is selected. The choice
     * between numeric and categorical generation comes from the tab's most recently completed
     * attribute analysis.
     */
    public List<StyleRule> generateRules() 
    {
        List<StyleRule> rules = new ArrayList<>();

        if (colorTab != null && colorTab.getMode() > 0) 
        {
            if (colorTab.getMode() == 1) 
            {
                rules.add(colorTab.getUniformRule());
            } 
            else if (colorTab.getSelectedAttribute() != null) 
            {
                if (colorTab.isNumeric()) 
                {
                    // Min and max are parsed straight from the text fields, so text that is not a
                    // number throws NumberFormatException out of generateRules. The color tab
                    // passes a fixed 1.0 to 10.0 size range and no shapes.
                    rules.addAll(StyleRuleGenerator.generateNumericRules(
                        colorTab.getSelectedAttribute(), 
                        Double.parseDouble(colorTab.minField.getText()), 
                        Double.parseDouble(colorTab.maxField.getText()), 
                        (StyleRuleGenerator.ScaleType) colorTab.scaleTypeCombo.getSelectedItem(), 
                        (Integer) colorTab.classesSpinner.getValue(), 
                        StyleRuleGenerator.CategoricalStyleProperty.COLOR, 
                        colorTab.getSelectedPalette(), 1.0, 10.0, null));
                } 
                else 
                {
                    // Categorical generation analyzes the attribute through the shared analysis
                    // source and applies the tab's grouping, so rules follow value groups rather
                    // than raw values.
                    rules.addAll(StyleRuleGenerator.generateCategoricalRules(
                        colorTab.getSelectedAttribute(), colorTab.elementType, colorTab.panel,
                        StyleRuleGenerator.CategoricalStyleProperty.COLOR, 
                        colorTab.getSelectedPalette(), 1.0, 10.0, null,
                        analysisSource, colorTab.getGrouping()));
                }
            }
        }

        if (widthTab != null && widthTab.getMode() > 0) 
        {
            if (widthTab.getMode() == 1) 
            {
                rules.add(widthTab.getUniformRule());
            } 
            else if (widthTab.getSelectedAttribute() != null) 
            {
                if (widthTab.isNumeric()) 
                {
                    // Width tabs have no palette combo, so a fixed YELLOW_RED palette fills that
                    // argument; the values come from the tab's min and max size fields.
                    rules.addAll(StyleRuleGenerator.generateNumericRules(
                        widthTab.getSelectedAttribute(), 
                        Double.parseDouble(widthTab.minField.getText()), 
                        Double.parseDouble(widthTab.maxField.getText()), 
                        (StyleRuleGenerator.ScaleType) widthTab.scaleTypeCombo.getSelectedItem(), 
                        (Integer) widthTab.classesSpinner.getValue(), 
                        StyleRuleGenerator.CategoricalStyleProperty.WIDTH, 
                        StyleRuleGenerator.ColorPalette.YELLOW_RED, 
                        widthTab.getMinSize(), widthTab.getMaxSize(), null));
                } 
                else 
                {
                    // Categorical width rules get a null palette and the tab's min and max size.
                    rules.addAll(StyleRuleGenerator.generateCategoricalRules(
                        widthTab.getSelectedAttribute(), widthTab.elementType, widthTab.panel,
                        StyleRuleGenerator.CategoricalStyleProperty.WIDTH, 
                        null, 
                        widthTab.getMinSize(), widthTab.getMaxSize(), null,
                        analysisSource, widthTab.getGrouping()));
                }
            }
        }

        if (borderTab != null && borderTab.getMode() > 0) 
        {
            if (borderTab.getMode() == 1) 
            {
                rules.add(borderTab.getUniformRule());
            } 
            else if (borderTab.getSelectedAttribute() != null) 
            {
                if (borderTab.isNumeric()) 
                {
                    // Border is the only property that passes both a chosen palette and the tab's
                    // own stroke width range.
                    rules.addAll(StyleRuleGenerator.generateNumericRules(
                        borderTab.getSelectedAttribute(), 
                        Double.parseDouble(borderTab.minField.getText()), 
                        Double.parseDouble(borderTab.maxField.getText()), 
                        (StyleRuleGenerator.ScaleType) borderTab.scaleTypeCombo.getSelectedItem(), 
                        (Integer) borderTab.classesSpinner.getValue(), 
                        StyleRuleGenerator.CategoricalStyleProperty.BORDER, 
                        borderTab.getSelectedPalette(), borderTab.getMinSize(), borderTab.getMaxSize(), null));
                } 
                else 
                {
                    rules.addAll(StyleRuleGenerator.generateCategoricalRules(
                        borderTab.getSelectedAttribute(), borderTab.elementType, borderTab.panel,
                        StyleRuleGenerator.CategoricalStyleProperty.BORDER, 
                        borderTab.getSelectedPalette(), borderTab.getMinSize(), borderTab.getMaxSize(), null,
                        analysisSource, borderTab.getGrouping()));
                }
            }
        }
        
        if (symbolTab != null && symbolTab.getMode() > 0) 
        {
            if (symbolTab.getMode() == 1) 
            {
                rules.add(symbolTab.getUniformRule());
            } 
            else if (symbolTab.getSelectedAttribute() != null) 
            {
                if (symbolTab.isNumeric()) 
                {
                    // Numeric symbol rules pass no palette, plus the checked shapes, which
                    // getSelectedShapes never returns empty for a symbol tab.
                    rules.addAll(StyleRuleGenerator.generateNumericRules(
                        symbolTab.getSelectedAttribute(), 
                        Double.parseDouble(symbolTab.minField.getText()), 
                        Double.parseDouble(symbolTab.maxField.getText()), 
                        (StyleRuleGenerator.ScaleType) symbolTab.scaleTypeCombo.getSelectedItem(), 
                        (Integer) symbolTab.classesSpinner.getValue(), 
                        StyleRuleGenerator.CategoricalStyleProperty.SHAPE, 
                        null, 1.0, 10.0, symbolTab.getSelectedShapes()));
                } 
                else 
                {
                    rules.addAll(StyleRuleGenerator.generateCategoricalRules(
                        symbolTab.getSelectedAttribute(), symbolTab.elementType, symbolTab.panel,
                        StyleRuleGenerator.CategoricalStyleProperty.SHAPE, 
                        symbolTab.getSelectedPalette(), 1.0, 10.0, symbolTab.getSelectedShapes(),
                        analysisSource, symbolTab.getGrouping()));
                }
            }
        }

        // The label tab has only Disabled and Enabled, so mode 1 here means enabled; with no
        // attribute selected it adds nothing.
        if (labelTab != null && labelTab.getMode() == 1 && labelTab.getSelectedAttribute() != null) 
        {
            rules.addAll(StyleRuleGenerator.generateLabelRules(
                labelTab.getSelectedAttribute(), labelTab.getLabelColor(), labelTab.getLabelBackgroundColor(), 
                labelTab.getLabelSize(), labelTab.getLabelOffset(), labelTab.getLabelValueScale(), labelTab.getLabelDecimals()
            ));
        }

        return rules;
    }

    /**
     * One tab of the dialog, shaped by catProperty. COLOR, WIDTH, SHAPE or BORDER give a style tab
     * with Disabled, Uniform and By Attribute modes, while null gives a label tab with Disabled
     * and Enabled. A CardLayout center area shows one of four cards, INFO, NUMERIC, LABEL or
     * UNIFORM, chosen by updateState and loadAttributeData. A GraphicHistogram below it previews
     * the attribute's distribution. Controls for properties other than catProperty are never
     * created, so several fields stay null.
     */
    public static class AttributeTab extends JPanel 
    {
        @java.io.Serial
		private static final long serialVersionUID = 1L;
        
        /**
         * Created only for SHAPE tabs. Each checkbox's action command holds a ShapeType name that
         * getSelectedShapes turns back into the enum value.
         */
        private List<JCheckBox> shapeCheckboxes;
        private JPanel shapePanel;
        
        /**
         * The selected index is the tab's mode, read by the outer dialog through getMode.
         */
        public final JComboBox<String> modeCombo;
        /**
         * Index 0 is a placeholder entry, which getSelectedAttribute reports as null.
         */
        public final JComboBox<String> attributeCombo;
        
        // --- UNIFORM PANEL ---
        private final JPanel uniformPanel;
        /**
         * Uniform controls exist only for the matching property. For example, a WIDTH tab has just
         * uniformWidthField, and the color, shape and border fields stay null.
         */
        private JButton uniformColorBtn;
        /**
         * Kept in sync with the button background by the chooser action; getUniformRule reads this
         * field, not the button.
         */
        private Color uniformColor = Color.BLUE;
        private JTextField uniformWidthField;
        private JComboBox<ShapeType> uniformShapeCombo;
        private JButton uniformBorderColorBtn;
        private Color uniformBorderColor = Color.DARK_GRAY;
        private JTextField uniformBorderWidthField;

        // --- NUMERIC PANEL ---
        private final JPanel numericPanel;
        /**
         * Public because generateRules reads these controls directly. They are built on every tab,
         * including label tabs, where the NUMERIC card is never shown.
         */
        public final JComboBox<ScaleType> scaleTypeCombo;
        public final JTextField minField;
        public final JTextField maxField;
        public final JSpinner classesSpinner;
        private JTextField minSizeField;
        private JTextField maxSizeField;
        private JTextField catMinSizeField;
        private JTextField catMaxSizeField;
        /**
         * Present only on COLOR and BORDER tabs, like categoricalPaletteCombo; getSelectedPalette
         * chooses between the two by the kind of the current attribute.
         */
        private JComboBox<ColorPalette> numericPaletteCombo;

        // --- CATEGORICAL PANEL ---
        private JComboBox<ColorPalette> categoricalPaletteCombo;

        // --- LABEL PANEL ---
        private final JPanel labelPanel;
        private final JButton labelColorButton;
        private final JButton labelBgColorButton;
        private final JTextField labelSizeField;
        private final JTextField labelOffsetField;
        private final JTextField labelValueScaleField;
        private final JComboBox<String> labelDecimalsCombo;
        
        private Color selectedLabelColor = Color.BLACK;
        /**
         * Null means no label background; the Clear button resets it to null.
         */
        private Color selectedLabelBgColor = null;

        private final JPanel infoPanel;
        private final JLabel infoLabel;
        
        // Grouping Controls
        private final JPanel categoricalOptionsPanel;
        /**
         * Grouping controls exist only on style tabs; getGrouping returns CategoryGrouping.FULL
         * when they are absent.
         */
        private JComboBox<GroupingMode> groupingCombo;
        private JSpinner groupingCharsSpinner;
        private JTextField groupingDelimiterField;
        private JLabel groupingCharsLabel;
        private JLabel groupingDelimiterLabel;

        private final GraphicHistogram histogram;

        private final ElementType elementType;
        private final StyleRuleGenerator.AnalysisSource analysisSource;
        private final QuavaRioPanel panel;
        private final CategoricalStyleProperty catProperty;
        /**
         * Result of the last completed analysis. It is true only when the data had values and no
         * categorical values, and it is always false on label tabs.
         */
        private boolean isCurrentAttrNumeric = false;

        /**
         * Null until the first analysis completes; the reset buttons, the grouping preview and
         * updateHistogram all check for null before using it.
         */
        private StyleRuleGenerator.DataStats currentStats;

        public AttributeTab(String title, StyleRuleGenerator.AttributeClassification classif, ElementType elementType, QuavaRioPanel panel, CategoricalStyleProperty catProperty, StyleRuleGenerator.AnalysisSource analysisSource) 
        {
            this.elementType = elementType;
            this.panel = panel;
            this.catProperty = catProperty;
            this.analysisSource = analysisSource;
            setLayout(new BorderLayout(5, 5));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Mode option order matters: index 1 is Enabled for labels but Uniform for style tabs,
            // and index 2 exists only on style tabs.
            if (catProperty == null) modeCombo = new JComboBox<>(new String[] { "Disabled", "Enabled" });
            else modeCombo = new JComboBox<>(new String[] { "Disabled", "Uniform (All Same)", "By Attribute" });
            
            attributeCombo = new JComboBox<>();
            attributeCombo.addItem("--- Select Attribute ---");
            for (String attr : classif.allAttributes) 
            {
                attributeCombo.addItem(attr);
            }

            JPanel topPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0; gbc.gridy = 0; topPanel.add(new JLabel("Mode:"), gbc);
            gbc.gridx = 1; gbc.gridy = 0; topPanel.add(modeCombo, gbc);
            gbc.gridx = 0; gbc.gridy = 1; topPanel.add(new JLabel("Attribute:"), gbc);
            gbc.gridx = 1; gbc.gridy = 1; topPanel.add(attributeCombo, gbc);

            numericPanel = new JPanel(new GridBagLayout());
            scaleTypeCombo = new JComboBox<>(ScaleType.values());
            minField = new JTextField("0.0", 8);
            maxField = new JTextField("100.0", 8);
            // The class count defaults to 5 and is limited to 2 through 20.
            classesSpinner = new JSpinner(new SpinnerNumberModel(5, 2, 20, 1));
            
            JButton minResetBtn = new JButton("↺");
            minResetBtn.setToolTipText("Reset to data minimum");
            minResetBtn.setMargin(new Insets(0, 2, 0, 2));
            // Restores the field to the analyzed data minimum, for example after the user narrowed
            // the range, and redraws the histogram. Before an analysis with values it does
            // nothing.
            minResetBtn.addActionListener(e -> {
                if (currentStats != null && currentStats.hasValues) {
                    minField.setText(StyleRuleGenerator.formatNumber(currentStats.min));
                    updateHistogram();
                }
            });
            JPanel minWrap = new JPanel(new BorderLayout(2, 0));
            minWrap.add(minField, BorderLayout.CENTER);
            minWrap.add(minResetBtn, BorderLayout.EAST);

            JButton maxResetBtn = new JButton("↺");
            maxResetBtn.setToolTipText("Reset to data maximum");
            maxResetBtn.setMargin(new Insets(0, 2, 0, 2));
            maxResetBtn.addActionListener(e -> {
                if (currentStats != null && currentStats.hasValues) {
                    maxField.setText(StyleRuleGenerator.formatNumber(currentStats.max));
                    updateHistogram();
                }
            });
            JPanel maxWrap = new JPanel(new BorderLayout(2, 0));
            maxWrap.add(maxField, BorderLayout.CENTER);
            maxWrap.add(maxResetBtn, BorderLayout.EAST);

            int gridy = 0;
            gbc.gridx = 0; gbc.gridy = gridy; numericPanel.add(new JLabel("Scale Strategy:"), gbc);
            gbc.gridx = 1; gbc.gridy = gridy++; numericPanel.add(scaleTypeCombo, gbc);
            gbc.gridx = 0; gbc.gridy = gridy; numericPanel.add(new JLabel("Data Min Value:"), gbc);
            gbc.gridx = 1; gbc.gridy = gridy++; numericPanel.add(minWrap, gbc);
            gbc.gridx = 0; gbc.gridy = gridy; numericPanel.add(new JLabel("Data Max Value:"), gbc);
            gbc.gridx = 1; gbc.gridy = gridy++; numericPanel.add(maxWrap, gbc);
            gbc.gridx = 0; gbc.gridy = gridy; numericPanel.add(new JLabel("Classes (Linear/Natural):"), gbc);
            gbc.gridx = 1; gbc.gridy = gridy++; numericPanel.add(classesSpinner, gbc);
            
            // The numeric palette choice is offered only where the property is drawn in color.
            if (catProperty == CategoricalStyleProperty.COLOR || catProperty == CategoricalStyleProperty.BORDER) 
            {
                this.numericPaletteCombo = new JComboBox<>(ColorPalette.values());
                this.numericPaletteCombo.setRenderer(new ColorPaletteRenderer());
                gbc.gridx = 0; gbc.gridy = gridy; numericPanel.add(new JLabel("Color Palette:"), gbc);
                gbc.gridx = 1; gbc.gridy = gridy++; numericPanel.add(this.numericPaletteCombo, gbc);
            }

            // Target size range for WIDTH and BORDER tabs: border defaults to 1 to 3, width to 1
            // to 10.
            if (catProperty == CategoricalStyleProperty.WIDTH || catProperty == CategoricalStyleProperty.BORDER) 
            {
                minSizeField = new JTextField("1.0", 5);
                maxSizeField = new JTextField(catProperty == CategoricalStyleProperty.BORDER ? "3.0" : "10.0", 5);
                gbc.gridx = 0; gbc.gridy = gridy; 
                numericPanel.add(new JLabel(catProperty == CategoricalStyleProperty.BORDER ? "Min Stroke Width:" : "Target Min Width:"), gbc);
                gbc.gridx = 1; gbc.gridy = gridy++; numericPanel.add(minSizeField, gbc);
                gbc.gridx = 0; gbc.gridy = gridy; 
                numericPanel.add(new JLabel(catProperty == CategoricalStyleProperty.BORDER ? "Max Stroke Width:" : "Target Max Width:"), gbc);
                gbc.gridx = 1; gbc.gridy = gridy++; numericPanel.add(maxSizeField, gbc);
            }

            labelPanel = new JPanel(new GridBagLayout());
            labelColorButton = new JButton(" ");
            labelColorButton.setBackground(selectedLabelColor);
            // Cancelling the chooser returns null and keeps the previous color.
            labelColorButton.addActionListener(e -> { Color c = JColorChooser.showDialog(this, "Choose Text Color", selectedLabelColor); if (c != null) { selectedLabelColor = c; labelColorButton.setBackground(c); } });
            
            labelBgColorButton = new JButton("None");
            labelBgColorButton.setBackground(UIManager.getColor("Button.background"));
            // Picking a background clears the None caption so the button shows only the chosen
            // color.
            labelBgColorButton.addActionListener(e -> { Color c = JColorChooser.showDialog(this, "Choose Background Color", selectedLabelBgColor); if (c != null) { selectedLabelBgColor = c; labelBgColorButton.setBackground(c); labelBgColorButton.setText(""); } });
            
            JButton clearBgBtn = new JButton("Clear");
            clearBgBtn.setMargin(new Insets(2, 5, 2, 5));
            clearBgBtn.addActionListener(e -> { selectedLabelBgColor = null; labelBgColorButton.setBackground(UIManager.getColor("Button.background")); labelBgColorButton.setText("None"); });
            
            JPanel bgWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            bgWrap.add(labelBgColorButton); bgWrap.add(clearBgBtn);

            labelSizeField = new JTextField("12", 5);
            labelOffsetField = new JTextField("0.5", 5);
            labelValueScaleField = new JTextField("1.0", 5);
            // Entry order maps to decimal counts in getLabelDecimals: index 0 means no rounding,
            // and index n means n minus 1 decimals.
            labelDecimalsCombo = new JComboBox<>(new String[] { "No rounding", "0", "0.x", "0.xx", "0.xxx", "0.xxxx" });

            // gridy restarts at 0 because labelPanel is a separate grid; the shared gbc still
            // carries the insets and horizontal fill set above.
            gbc.gridx = 0; gbc.gridy = 0; labelPanel.add(new JLabel("Text Color:"), gbc);
            gbc.gridx = 1; gbc.gridy = 0; labelPanel.add(labelColorButton, gbc);
            gbc.gridx = 0; gbc.gridy = 1; labelPanel.add(new JLabel("Background Color:"), gbc);
            gbc.gridx = 1; gbc.gridy = 1; labelPanel.add(bgWrap, gbc);
            gbc.gridx = 0; gbc.gridy = 2; labelPanel.add(new JLabel("Font Size Mult.:"), gbc);
            gbc.gridx = 1; gbc.gridy = 2; labelPanel.add(labelSizeField, gbc);
            gbc.gridx = 0; gbc.gridy = 3; labelPanel.add(new JLabel("Vertical Offset:"), gbc);
            gbc.gridx = 1; gbc.gridy = 3; labelPanel.add(labelOffsetField, gbc);
            gbc.gridx = 0; gbc.gridy = 4; labelPanel.add(new JLabel("Value Scale Factor:"), gbc);
            gbc.gridx = 1; gbc.gridy = 4; labelPanel.add(labelValueScaleField, gbc);
            gbc.gridx = 0; gbc.gridy = 5; labelPanel.add(new JLabel("Decimals (Rounding):"), gbc);
            gbc.gridx = 1; gbc.gridy = 5; labelPanel.add(labelDecimalsCombo, gbc);

            uniformPanel = new JPanel(new GridBagLayout());
            GridBagConstraints ugc = new GridBagConstraints();
            ugc.insets = new Insets(5, 5, 5, 5);
            ugc.anchor = GridBagConstraints.WEST;

            if (catProperty == CategoricalStyleProperty.COLOR) 
            {
                this.uniformColorBtn = new JButton(" ");
                this.uniformColorBtn.setBackground(uniformColor);
                this.uniformColorBtn.setPreferredSize(new Dimension(80, 25));
                this.uniformColorBtn.addActionListener(e -> { Color c = JColorChooser.showDialog(this, "Choose Color", uniformColor); if (c != null) { uniformColor = c; uniformColorBtn.setBackground(c); } });
                ugc.gridx = 0; ugc.gridy = 0; uniformPanel.add(new JLabel("Color:"), ugc);
                ugc.gridx = 1; uniformPanel.add(this.uniformColorBtn, ugc);
            } 
            else if (catProperty == CategoricalStyleProperty.WIDTH) 
            {
                this.uniformWidthField = new JTextField("2.0", 5);
                ugc.gridx = 0; ugc.gridy = 0; uniformPanel.add(new JLabel("Width / Size:"), ugc);
                ugc.gridx = 1;  uniformPanel.add(this.uniformWidthField, ugc);
            } 
            else if (catProperty == CategoricalStyleProperty.SHAPE) 
            {
                this.uniformShapeCombo = new JComboBox<>(ShapeType.values());
                // Shows each ShapeType entry as a drawn icon with the enum name as tooltip,
                // instead of as text.
                this.uniformShapeCombo.setRenderer(new DefaultListCellRenderer() {
	                @Override
	                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	                    
	                    if (value instanceof ShapeType) {
	                        label.setText(""); 
							label.setIcon(new ShapeIcon((ShapeType)value, panel));
							label.setToolTipText(((ShapeType)value).name());
	                        label.setHorizontalAlignment(SwingConstants.CENTER);
	                    }
	                    return label;
	                }
	            });
                
                ugc.gridx = 0; ugc.gridy = 0; uniformPanel.add(new JLabel("Symbol:"), ugc);
                ugc.gridx = 1; uniformPanel.add(this.uniformShapeCombo, ugc);
            } 
            else if (catProperty == CategoricalStyleProperty.BORDER) 
            {
                this.uniformBorderColorBtn = new JButton(" ");
                this.uniformBorderColorBtn.setBackground(uniformBorderColor);
                this.uniformBorderColorBtn.setPreferredSize(new Dimension(80, 25));
                this.uniformBorderColorBtn.addActionListener(e -> { Color c = JColorChooser.showDialog(this, "Choose Border Color", uniformBorderColor); if (c != null) { uniformBorderColor = c; uniformBorderColorBtn.setBackground(c); } });
                this.uniformBorderWidthField = new JTextField("1.0", 5);
                ugc.gridx = 0; ugc.gridy = 0; uniformPanel.add(new JLabel("Border Color:"), ugc);
                ugc.gridx = 1; uniformPanel.add(this.uniformBorderColorBtn, ugc);
                ugc.gridx = 0; ugc.gridy = 1; uniformPanel.add(new JLabel("Border Width:"), ugc);
                ugc.gridx = 1; uniformPanel.add(this.uniformBorderWidthField, ugc);
            }

            infoPanel = new JPanel(new BorderLayout());
            infoLabel = new JLabel("Please select an attribute.", SwingConstants.CENTER);
            infoPanel.add(infoLabel, BorderLayout.NORTH);
            
            // Grouping Panel + Categorical Options
            categoricalOptionsPanel = new JPanel(new GridBagLayout());
            // Hidden until loadAttributeData has a real attribute, and hidden again when the
            // selection goes back to the placeholder.
            categoricalOptionsPanel.setVisible(false);
            
            if (catProperty == CategoricalStyleProperty.COLOR || catProperty == CategoricalStyleProperty.BORDER) 
            {
                this.categoricalPaletteCombo = new JComboBox<>(ColorPalette.values());
                this.categoricalPaletteCombo.setRenderer(new ColorPaletteRenderer());
                GridBagConstraints gc = new GridBagConstraints(); gc.insets = new Insets(5, 5, 5, 5);
                gc.gridx = 0; gc.gridy = 0; categoricalOptionsPanel.add(new JLabel("Color Palette:"), gc);
                gc.gridx = 1; categoricalOptionsPanel.add(this.categoricalPaletteCombo, gc);
            }
            
            if (catProperty == CategoricalStyleProperty.WIDTH || catProperty == CategoricalStyleProperty.BORDER) 
            {
                catMinSizeField = new JTextField(minSizeField.getDocument(), null, 5); catMaxSizeField = new JTextField(maxSizeField.getDocument(), null, 5);
                GridBagConstraints gc = new GridBagConstraints(); gc.insets = new Insets(5, 5, 5, 5);
                // Border tabs put the palette in row 0, so their size rows move to 1 and 2; width
                // tabs have no palette and start at row 0.
                gc.gridx = 0; gc.gridy = (catProperty == CategoricalStyleProperty.BORDER ? 1 : 0); categoricalOptionsPanel.add(new JLabel(catProperty == CategoricalStyleProperty.BORDER ? "Min Stroke Width:" : "Target Min Width:"), gc);
                gc.gridx = 1; categoricalOptionsPanel.add(catMinSizeField, gc);
                gc.gridx = 0; gc.gridy = (catProperty == CategoricalStyleProperty.BORDER ? 2 : 1); categoricalOptionsPanel.add(new JLabel(catProperty == CategoricalStyleProperty.BORDER ? "Max Stroke Width:" : "Target Max Width:"), gc);
                gc.gridx = 1; categoricalOptionsPanel.add(catMaxSizeField, gc);
            }
            
            if (catProperty != null) 
            {
                groupingCombo = new JComboBox<>(GroupingMode.values());
                groupingCharsSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 100, 1));
                groupingDelimiterField = new JTextField("_", 5);
                groupingCharsLabel = new JLabel("Number of Characters:");
                groupingDelimiterLabel = new JLabel("Delimiter:");
                GridBagConstraints gc = new GridBagConstraints();
                gc.insets = new Insets(5, 5, 5, 5);
                gc.fill = GridBagConstraints.HORIZONTAL;

                gc.gridx = 0;
                // Rows 10 to 12 keep the grouping controls below whatever palette and size rows
                // were used; GridBagLayout gives the empty rows in between no height.
                gc.gridy = 10;
                categoricalOptionsPanel.add(new JLabel("Group Values By:"), gc);
                gc.gridx = 1;
                categoricalOptionsPanel.add(groupingCombo, gc);
                gc.gridx = 0;
                gc.gridy = 11;
                categoricalOptionsPanel.add(groupingCharsLabel, gc);
                gc.gridx = 1;
                categoricalOptionsPanel.add(groupingCharsSpinner, gc);
                gc.gridx = 0;
                gc.gridy = 12;
                categoricalOptionsPanel.add(groupingDelimiterLabel, gc);
                gc.gridx = 1;
                categoricalOptionsPanel.add(groupingDelimiterField, gc);

                // The mode combo toggles which extra field is visible. Any edit to the character
                // count or delimiter refreshes the group count and the categorical histogram at
                // once.
                groupingCombo.addActionListener(e -> updateGroupingControls());
                groupingCharsSpinner.addChangeListener(e -> updateGroupingPreview());
                groupingDelimiterField.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
					public void insertUpdate(DocumentEvent e) { updateGroupingPreview(); }
                    @Override
					public void removeUpdate(DocumentEvent e) { updateGroupingPreview(); }
                    @Override
					public void changedUpdate(DocumentEvent e) { updateGroupingPreview(); }
                });
                // Sets the initial visibility for the default grouping mode; the preview step
                // returns early because no stats are loaded yet.
                updateGroupingControls();
            }
            infoPanel.add(categoricalOptionsPanel, BorderLayout.CENTER);

            // Card names are the keys used by updateState and loadAttributeData. Both reach this
            // panel as numericPanel's parent, so numericPanel must stay a direct child of it.
            JPanel centerPanel = new JPanel(new CardLayout());
            centerPanel.add(infoPanel, "INFO");
            centerPanel.add(numericPanel, "NUMERIC");
            centerPanel.add(labelPanel, "LABEL");
            centerPanel.add(uniformPanel, "UNIFORM");

            histogram = new GraphicHistogram();
            // Label tabs never draw a histogram, so it is hidden.
            if (catProperty == null) histogram.setVisible(false);
            
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.add(topPanel, BorderLayout.NORTH);
            wrapper.add(centerPanel, BorderLayout.CENTER);
            
            if (catProperty == CategoricalStyleProperty.SHAPE) {
                shapeCheckboxes = new ArrayList<>();
                
                shapePanel = new JPanel(new GridLayout(0, 6, 2, 2));
                shapePanel.setBorder(BorderFactory.createTitledBorder("Allowed Symbols (Hover for name)"));
                
                for (ShapeType st : ShapeType.values()) {
                    JPanel itemWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                    itemWrapper.setOpaque(false);
                    
                    // Every symbol starts checked. Clicking the icon label next to a checkbox
                    // toggles that same checkbox.
                    JCheckBox cb = new JCheckBox("", true);
                    
                    cb.setToolTipText(st.name());
                    cb.setActionCommand(st.name());
                    
                    JLabel iconLabel = new JLabel(new ShapeIcon(st, panel));
                    iconLabel.setToolTipText(st.name()); 
                    
                    iconLabel.addMouseListener(new MouseAdapter() {
                        @Override
						public void mouseClicked(java.awt.event.MouseEvent e) {
                            cb.setSelected(!cb.isSelected());
                        }
                    });
                    
                    itemWrapper.add(cb);
                    itemWrapper.add(iconLabel);
                    
                    shapeCheckboxes.add(cb);
                    shapePanel.add(itemWrapper);
                }
                
                // The symbol grid sits below the cards; updateState shows it only in by-attribute
                // mode.
                wrapper.add(shapePanel, BorderLayout.SOUTH);
            }
            
            add(wrapper, BorderLayout.NORTH);
            add(histogram, BorderLayout.CENTER);

            // Listeners are attached after all controls are built, so filling the combos above
            // fires no state updates or analysis.
            modeCombo.addActionListener(e -> updateState());
            attributeCombo.addActionListener(e -> loadAttributeData());
            
            Runnable updateHist = this::updateHistogram;
            scaleTypeCombo.addActionListener(e -> { 
                ScaleType st = (ScaleType) scaleTypeCombo.getSelectedItem();
                // Mirrors updateState: the classes spinner is editable only in by-attribute mode
                // with one of the four class-based scale types.
                boolean isByAttr = (catProperty == null) ? (modeCombo.getSelectedIndex() > 0) : (modeCombo.getSelectedIndex() == 2);
                classesSpinner.setEnabled(isByAttr && (st == ScaleType.LINEAR || st == ScaleType.NATURAL_GROUPS || st == ScaleType.SYMMETRICAL_LINEAR || st == ScaleType.SYMMETRICAL_NATURAL_GROUPS)); 
                updateHist.run(); 
            });
            classesSpinner.addChangeListener(e -> updateHist.run());
            DocumentListener docListener = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { updateHist.run(); }
                @Override public void removeUpdate(DocumentEvent e) { updateHist.run(); }
                @Override public void changedUpdate(DocumentEvent e) { updateHist.run(); }
            };
            // Every keystroke in min or max redraws the histogram. Partial input such as a lone
            // minus sign ends in the Invalid Number Format message.
            minField.getDocument().addDocumentListener(docListener);
            maxField.getDocument().addDocumentListener(docListener);

            // Initial refresh. For a label tab in Disabled mode, this shows the INFO card with
            // Rules disabled.
            updateState();
        }
        
        /**
         * Rebuilds the attribute list while the action listeners are detached, because adding and
         * selecting items fires action events that would otherwise start an analysis for each
         * change. The previous selection is restored by name when the new classification still
         * lists it; otherwise the placeholder is selected. A single updateState at the end reloads
         * data when the mode needs it.
         */
        public void updateAttributes(StyleRuleGenerator.AttributeClassification classif) 
        {
            Object selected = attributeCombo.getSelectedItem();
            ActionListener[] listeners = attributeCombo.getActionListeners();
            for (ActionListener l : listeners) attributeCombo.removeActionListener(l);
            
            attributeCombo.removeAllItems();
            attributeCombo.addItem("--- Select Attribute ---");
            for (String attr : classif.allAttributes) 
            {
                attributeCombo.addItem(attr);
            }
            if (selected != null && classif.allAttributes.contains(selected.toString())) 
            {
                attributeCombo.setSelectedItem(selected);
            } 
            else 
            {
                attributeCombo.setSelectedIndex(0);
            }
            for (ActionListener l : listeners) attributeCombo.addActionListener(l);
            
            updateState();
        }

        /**
         * Returns null on tabs without symbol checkboxes. With nothing checked it returns all
         * ShapeType values, so the generator never gets an empty list; with two boxes checked it
         * returns those two in enum order.
         */
        public List<ShapeType> getSelectedShapes() 
        {
            if (shapeCheckboxes == null) return null;
            List<ShapeType> selected = new ArrayList<>();
            for (JCheckBox cb : shapeCheckboxes) 
            {
                if (cb.isSelected()) 
                {
                    selected.add(ShapeType.valueOf(cb.getActionCommand()));
                }
            }
            return selected.isEmpty() ? Arrays.asList(ShapeType.values()) : selected;
        }
        
        /**
         * Derives enabled (mode above 0) and by-attribute (mode 2 on style tabs, any enabled mode
         * on label tabs) and enables controls to match, then picks the card. Disabled shows INFO
         * and clears the histogram, and uniform style tabs show UNIFORM. The remaining cases go to
         * loadAttributeData, which chooses the card and may start an analysis.
         */
        public void updateState() 
        {
            boolean enabled = (modeCombo.getSelectedIndex() > 0);
            boolean isByAttr = (catProperty == null) ? enabled : (modeCombo.getSelectedIndex() == 2);
            
            attributeCombo.setEnabled(isByAttr);
            if (shapePanel != null) shapePanel.setVisible(isByAttr);
            
            scaleTypeCombo.setEnabled(isByAttr);
            minField.setEnabled(isByAttr); 
            maxField.setEnabled(isByAttr); 
            
            ScaleType st = (ScaleType) scaleTypeCombo.getSelectedItem();
            classesSpinner.setEnabled(isByAttr && (st == ScaleType.LINEAR || st == ScaleType.NATURAL_GROUPS || st == ScaleType.SYMMETRICAL_LINEAR || st == ScaleType.SYMMETRICAL_NATURAL_GROUPS));
            
            if (numericPaletteCombo != null) numericPaletteCombo.setEnabled(isByAttr);
            if (categoricalPaletteCombo != null) categoricalPaletteCombo.setEnabled(isByAttr);
            if (minSizeField != null) minSizeField.setEnabled(isByAttr); 
            if (maxSizeField != null) maxSizeField.setEnabled(isByAttr);
            if (catMinSizeField != null) catMinSizeField.setEnabled(isByAttr);
            if (catMaxSizeField != null) catMaxSizeField.setEnabled(isByAttr);
            
            // Label panel is purely driven by the enabled/disabled state of the tab, no "By Attribute" restriction needed
            labelColorButton.setEnabled(enabled); labelBgColorButton.setEnabled(enabled);
            labelSizeField.setEnabled(enabled); labelOffsetField.setEnabled(enabled); 
            labelValueScaleField.setEnabled(enabled);
            labelDecimalsCombo.setEnabled(enabled);
            
            // The card panel is reached through numericPanel's parent, so this relies on the
            // constructor having added the cards before the first call.
            CardLayout cl = (CardLayout) ((JPanel) numericPanel.getParent()).getLayout();

            if (!enabled) 
            {
                cl.show(numericPanel.getParent(), "INFO");
                infoLabel.setText("Rules disabled.");
                histogram.clear();
            } 
            else if (!isByAttr && catProperty != null) 
            {
                cl.show(numericPanel.getParent(), "UNIFORM");
                histogram.clear("Uniform mode enabled.");
            } 
            else 
            {
                // Reached by by-attribute style tabs and by enabled label tabs; the label tab uses
                // the analysis only to switch to the LABEL card.
                loadAttributeData();
            }
            
            histogram.setEnabled(isByAttr);
        }
        
        /**
         * Starts an asynchronous analysis of the selected attribute and applies the result on the
         * event thread. It returns at once in Disabled mode and, on style tabs, in Uniform mode,
         * since only by-attribute and label use need data.
         */
        private void loadAttributeData() 
        {
            if (modeCombo.getSelectedIndex() == 0 || (catProperty != null && modeCombo.getSelectedIndex() == 1)) return;

            final String attr = getSelectedAttribute();
            CardLayout cl = (CardLayout) ((JPanel) numericPanel.getParent()).getLayout();

            // With the placeholder selected, the tab waits on the INFO card and hides the grouping
            // options.
            if (attr == null) 
            {
                cl.show(numericPanel.getParent(), "INFO"); 
                infoLabel.setText("Please select an attribute.");
                categoricalOptionsPanel.setVisible(false);
                histogram.clear("Waiting for selection...");
                return; 
            }
            
            categoricalOptionsPanel.setVisible(true);
            // The attribute combo stays disabled until the result arrives, so this tab starts no
            // second analysis while one is running.
            attributeCombo.setEnabled(false); 
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            histogram.clear("Reading data, please wait...");
            
            // analyzeAttribute runs on the common fork-join pool. The continuation uses
            // SwingUtilities.invokeLater as its executor, so every component update happens on the
            // event dispatch thread.
            CompletableFuture.supplyAsync(() -> 
                StyleRuleGenerator.analyzeAttribute(attr, elementType, panel, analysisSource)
            ).thenAcceptAsync(stats -> {
                boolean stillByAttr = (catProperty == null) ? (modeCombo.getSelectedIndex() > 0) : (modeCombo.getSelectedIndex() == 2);
                if (!stillByAttr) { setCursor(Cursor.getDefaultCursor()); return; }
                currentStats = stats;
                // Stats with values and an empty categorical set give true; a non-empty
                // categorical set, or no values at all, give false and lead to the INFO card on
                // style tabs.
                isCurrentAttrNumeric = currentStats.hasValues && currentStats.categoricalValues.isEmpty();
                
                if (catProperty == null) { 
                    isCurrentAttrNumeric = false; 
                    cl.show(numericPanel.getParent(), "LABEL"); 
                } else if (isCurrentAttrNumeric) { 
                    cl.show(numericPanel.getParent(), "NUMERIC"); 
                    // Min and max are overwritten with the data range on every new analysis,
                    // replacing any range the user typed. The document listener redraws the
                    // histogram as they change.
                    minField.setText(StyleRuleGenerator.formatNumber(currentStats.min)); 
                    maxField.setText(StyleRuleGenerator.formatNumber(currentStats.max)); 
                } else { 
                    cl.show(numericPanel.getParent(), "INFO"); 
                    updateCategoricalInfoLabel();
                }
                
                updateHistogram(); 
                attributeCombo.setEnabled(true); 
                setCursor(Cursor.getDefaultCursor());
            }, SwingUtilities::invokeLater);
        }
        
        /**
         * Packs the grouping controls into a CategoryGrouping; label tabs have no grouping combo
         * and get FULL.
         */
        public CategoryGrouping getGrouping() {
            if (groupingCombo == null) {
                return CategoryGrouping.FULL;
            }
            return new CategoryGrouping(
                    (GroupingMode) groupingCombo.getSelectedItem(),
                    (Integer) groupingCharsSpinner.getValue(),
                    groupingDelimiterField.getText());
        }
        
        /**
         * Presets the grouping from outside. A character count below 1 or a null delimiter leaves
         * that control unchanged, and label tabs ignore the call.
         */
        public void setGrouping(GroupingMode mode, int charCount, String delimiter) {
            if (groupingCombo == null) {
                return;
            }
            groupingCombo.setSelectedItem(mode);
            if (charCount >= 1) {
                groupingCharsSpinner.setValue(charCount);
            }
            if (delimiter != null) {
                groupingDelimiterField.setText(delimiter);
            }
            updateGroupingControls();
        }
        
        /**
         * PREFIX_CHARS and SUFFIX_CHARS show the character count, the two delimiter modes show the
         * delimiter field, and any other mode hides both.
         */
        private void updateGroupingControls() {
            if (groupingCombo == null) {
                return;
            }

            GroupingMode mode = (GroupingMode) groupingCombo.getSelectedItem();
            boolean byChars = mode == GroupingMode.PREFIX_CHARS || mode == GroupingMode.SUFFIX_CHARS;
            boolean byDelimiter = mode == GroupingMode.BEFORE_DELIMITER || mode == GroupingMode.AFTER_DELIMITER;

            groupingCharsLabel.setVisible(byChars);
            groupingCharsSpinner.setVisible(byChars);
            groupingDelimiterLabel.setVisible(byDelimiter);
            groupingDelimiterField.setVisible(byDelimiter);

            categoricalOptionsPanel.revalidate();
            categoricalOptionsPanel.repaint();

            updateGroupingPreview();
        }
        
        private void updateGroupingPreview() {
            // Grouping affects only categorical stats on style tabs, so numeric attributes and
            // label tabs skip the refresh.
            if (currentStats == null || isCurrentAttrNumeric || catProperty == null) {
                return;
            }
            updateCategoricalInfoLabel();
            updateHistogram();
        }
        
        /**
         * Compares the number of distinct values with the number of groups the current grouping
         * yields. For example, 120 values that group into 8 add the Grouped into 8 rules line,
         * while equal counts omit it.
         */
        private void updateCategoricalInfoLabel() {
            int values = currentStats.categoricalValues.size();
            CategoryGrouping grouping = getGrouping();
            int groups = grouping.groupsOf(currentStats.categoricalValues).size();
            String text = "<html>Found <b>" + values + "</b> unique categorical values.<br>";
            if (groups != values) {
                text += "Grouped into <b>" + groups + "</b> rules.<br>";
            }
            text += "Unique " + catProperty.toString().toLowerCase() + "s will be assigned.</html>";
            infoLabel.setText(text);
        }
        
        /**
         * 0 is disabled, 1 is uniform on style tabs or enabled on label tabs, and 2 is by
         * attribute, as read by generateRules.
         */
        public int getMode() { return modeCombo.getSelectedIndex(); }
        
        /**
         * Builds a DEFAULT-match rule with every property cleared, then sets only the one this tab
         * owns, so the rule carries just this tab's property. Width or border width text that is
         * not a number is swallowed and leaves that width unset.
         */
        public StyleRule getUniformRule() 
        {
            StyleRule rule = new StyleRule();
            rule.setMatchType(StyleRule.MatchType.DEFAULT);
            rule.setColor(null);
            rule.setWidth(null);
            rule.setShape(null);
            rule.setStrokeColor(null);
            rule.setShowLabel(null);
            rule.setVisible(true);

            if (catProperty == CategoricalStyleProperty.COLOR) 
            {
                rule.setColor(uniformColor);
            } 
            else if (catProperty == CategoricalStyleProperty.WIDTH) 
            {
                try { rule.setWidth(Double.parseDouble(uniformWidthField.getText())); } catch (Exception ignored) {}
            } 
            else if (catProperty == CategoricalStyleProperty.SHAPE) 
            {
                rule.setShape((ShapeType) uniformShapeCombo.getSelectedItem());
            } 
            else if (catProperty == CategoricalStyleProperty.BORDER) 
            {
                rule.setStrokeColor(uniformBorderColor);
                try { rule.setStrokeWidth(Double.parseDouble(uniformBorderWidthField.getText())); } catch (Exception ignored) {}
            }
            return rule;
        }
        
        /**
         * Redraws the preview from currentStats without running the analysis again. Numeric data
         * is split by thresholds from the current min, max, class count and scale, and categorical
         * data is counted by group label.
         */
        private void updateHistogram() 
        {
            if (modeCombo.getSelectedIndex() == 0 || (catProperty != null && modeCombo.getSelectedIndex() == 1) || currentStats == null || getSelectedAttribute() == null) 
            { 
                histogram.clear(modeCombo.getSelectedIndex() == 1 ? "Uniform mode" : "Waiting for selection..."); 
                return; 
            }
            if (catProperty == null) return; // No histogram for labels
            
            if (isCurrentAttrNumeric) 
            {
                try {
                    double min = Double.parseDouble(minField.getText());
                    double max = Double.parseDouble(maxField.getText());
                    int classes = (Integer) classesSpinner.getValue(); 
                    ScaleType scale = (ScaleType) scaleTypeCombo.getSelectedItem();
                    
                    // A range with max not above min, for example 5 and 5, shows a message instead
                    // of asking for thresholds.
                    if (max > min) 
                    { 
                        List<Double> thresholds = StyleRuleGenerator.generateThresholds(scale, min, max, classes); 
                        histogram.drawNumeric(currentStats.sampledNumbers, thresholds);
                    }
                    else 
                    {
                        histogram.clear("Max must be > Min");
                    } 
                } catch (NumberFormatException e) { histogram.clear("Invalid Number Format"); }
            } 
            else 
            { 
                // Values are mapped to their group labels first, so the bars match the groups the
                // current grouping turns into rules.
                histogram.drawCategorical(getGrouping().labelsOf(currentStats.sampledStrings));
            }
        }
        
        /**
         * Index 0 is the placeholder and -1 means no selection; both give null.
         */
        public String getSelectedAttribute() { int index = attributeCombo.getSelectedIndex(); return (index <= 0) ? null : (String) attributeCombo.getSelectedItem(); }
        public boolean isTabEnabled() { return modeCombo.getSelectedIndex() > 0; }
        public boolean isNumeric() { return isCurrentAttrNumeric; }
        public CategoricalStyleProperty getCatProperty() { return catProperty; }
        
        /**
         * Width and symbol tabs have no palette combos and fall back to YELLOW_RED.
         */
        public ColorPalette getSelectedPalette() {
            if (isCurrentAttrNumeric && numericPaletteCombo != null) return (ColorPalette) numericPaletteCombo.getSelectedItem();
            if (!isCurrentAttrNumeric && categoricalPaletteCombo != null) return (ColorPalette) categoricalPaletteCombo.getSelectedItem();
            return ColorPalette.YELLOW_RED; 
        }
        
        /**
         * Both fall back when the field is absent or does not parse: 1.0 for min and 10.0 for max.
         */
        public double getMinSize() { if (minSizeField == null) return 1.0; try { return Double.parseDouble(minSizeField.getText()); } catch (NumberFormatException e) { return 1.0; } }
        public double getMaxSize() { if (maxSizeField == null) return 10.0; try { return Double.parseDouble(maxSizeField.getText()); } catch (NumberFormatException e) { return 10.0; } }
        
        public Color getLabelColor() { return selectedLabelColor; }
        public Color getLabelBackgroundColor() { return selectedLabelBgColor; }
        /**
         * Each label getter falls back to a fixed value when its text is not a number: 0.3 size,
         * 0.5 offset and 1.0 scale.
         */
        public double getLabelSize() { try { return Double.parseDouble(labelSizeField.getText()); } catch (NumberFormatException e) { return 0.3; } }
        public double getLabelOffset() { try { return Double.parseDouble(labelOffsetField.getText()); } catch (NumberFormatException e) { return 0.5; } }
        public double getLabelValueScale() { try { return Double.parseDouble(labelValueScaleField.getText()); } catch (NumberFormatException e) { return 1.0; } }
        
        public Integer getLabelDecimals() { 
            // For example, 0.xx sits at index 3 and yields 2 decimals.
            int idx = labelDecimalsCombo.getSelectedIndex(); 
            return (idx <= 0) ? null : (idx - 1); // index 0 = no rounding, index 1 = 0 decimals, etc.
        }
    }

    /**
     * Paints a bar chart of counts per class or category, or a message when it holds no data.
     * Callers replace its content through drawNumeric, drawCategorical or clear. paintComponent
     * and getToolTipText use the same bar geometry, so a tooltip matches the bar under the cursor.
     */
    private static class GraphicHistogram extends JPanel 
    {
		@java.io.Serial
		private static final long serialVersionUID = 1L;
		private String message = "Waiting for selection...";
        private String[] labels = null; 
        private String[] fullLabels = null; // Used for tooltips
        /**
         * labels, fullLabels and counts are replaced together and hold one entry per bar; clear
         * nulls all three, so painting falls back to the message.
         */
        private int[] counts = null;
        private int maxCount = 0;

        public GraphicHistogram() 
        { 
            setPreferredSize(new Dimension(400, 200)); 
            setOpaque(true); 
            applyThemeColors(); 
            setToolTipText(""); // Enables hover events to call getToolTipText(MouseEvent)
        }

        private void applyThemeColors() 
        { 
            setBackground(uiColor("Panel.background", Color.WHITE)); 
            TitledBorder tb = BorderFactory.createTitledBorder("Data View & Distribution"); 
            tb.setTitleColor(uiColor("Label.foreground", Color.BLACK)); 
            setBorder(tb); 
        }
        
        /**
         * Runs on look-and-feel changes and once from the JPanel constructor, so the background
         * and border title follow the current theme.
         */
        @Override 
        public void updateUI() 
        { 
            super.updateUI(); 
            applyThemeColors(); 
            repaint(); 
        }
        
        /**
         * Copies the UI default into a plain Color. Swing's look-and-feel install only replaces
         * colors that are null or UIResource, so this color stays until updateUI applies the next
         * theme.
         */
        private static Color uiColor(String key, Color fallback) 
        { 
            Color c = UIManager.getColor(key); 
            return (c == null) ? fallback : new Color(c.getRGB(), true); 
        }
        
		/**
		 * Uses the weighted luminance of the background. For example, RGB 40,40,40 gives about
		 * 0.16 and counts as dark, while RGB 238,238,238 gives about 0.93 and counts as light.
		 */
		private boolean isDarkTheme() 
        { 
            Color bg = getBackground(); 
            if (bg == null) return false; 
            double lum = (0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue()) / 255.0; 
            return lum < 0.5; 
        }

        /**
         * Maps the mouse x to a bar with the same margin and width as paintComponent. Width 440
         * with 4 bars gives a bar width of 100, so x 250 hits index 2. Pixels left by the integer
         * division to the right of the last bar show no tooltip.
         */
        @Override
        public String getToolTipText(MouseEvent event) {
            if (counts == null || counts.length == 0 || fullLabels == null) {
                return null;
            }
            int w = getWidth();
            int marginX = 20;
            int numBars = counts.length;
            int barWidth = (w - 2 * marginX) / numBars;

            int x = event.getX();
            if (x >= marginX && x < marginX + numBars * barWidth) {
                int index = (x - marginX) / barWidth;
                if (index >= 0 && index < numBars) {
                    return "<html>Value: <b>" + fullLabels[index] + "</b><br>Count: <b>" + counts[index] + "</b></html>";
                }
            }
            return null;
        }

        public void clear(String msg) { labels = null; fullLabels = null; counts = null; message = msg; repaint(); }
        public void clear() { clear("Disabled"); }

        /**
         * Builds one bar per class. With n thresholds there are n plus 1 bars: the first for
         * values up to the first threshold, the last for values above the last threshold.
         */
        public void drawNumeric(List<Double> data, List<Double> thresholds) 
        {
            // An empty threshold list shows a message instead of an empty chart.
            if (thresholds.isEmpty()) { clear("Not enough thresholds."); return; }
            int numBars = thresholds.size() + 1;
            labels = new String[numBars]; 
            fullLabels = new String[numBars]; // Initialize fullLabels
            counts = new int[numBars]; 
            maxCount = 0;
            
            String l0 = "<= " + StyleRuleGenerator.formatNumber(thresholds.get(0));
            labels[0] = l0;
            fullLabels[0] = l0;
            for (int i = 0; i < thresholds.size() - 1; i++) 
            {
                String lbl = StyleRuleGenerator.formatNumber(thresholds.get(i)) + " .. " + StyleRuleGenerator.formatNumber(thresholds.get(i+1));
                labels[i+1] = lbl;
                fullLabels[i+1] = lbl;
            }
            String lLast = "> " + StyleRuleGenerator.formatNumber(thresholds.get(thresholds.size() - 1));
            labels[numBars - 1] = lLast;
            fullLabels[numBars - 1] = lLast;
            
            // Each value goes to the highest bar whose lower threshold it exceeds. With thresholds
            // 10, 20 and 30, the value 25 passes both edge checks, then the loop finds 25 above 20
            // at i 1 and counts bar 2, labeled 20 .. 30.
            for (double v : data) 
            {
                if (v > thresholds.get(thresholds.size() - 1)) { counts[numBars - 1]++; continue; }
                if (v <= thresholds.get(0)) { counts[0]++; continue; }
                for (int i = thresholds.size() - 2; i >= 0; i--) 
                {
                    if (v > thresholds.get(i)) { counts[i + 1]++; break; }
                }
            }
            for (int c : counts) if (c > maxCount) maxCount = c;
            repaint();
        }

        /**
         * Counts each string, sorts by descending count and keeps the ten most frequent. Entries
         * with equal counts come out in no defined order because they come from a HashMap.
         */
        public void drawCategorical(List<String> strings) 
        {
            Map<String, Integer> freqs = new HashMap<>();
            for (String s : strings) freqs.put(s, freqs.getOrDefault(s, 0) + 1);
            List<Map.Entry<String, Integer>> list = new ArrayList<>(freqs.entrySet());
            list.sort((a, b) -> b.getValue().compareTo(a.getValue())); 
            
            int displayCount = Math.min(10, list.size());
            this.labels = new String[displayCount]; 
            this.fullLabels = new String[displayCount]; // Initialize fullLabels
            this.counts = new int[displayCount]; 
            this.maxCount = 0;
            
            for (int i = 0; i < displayCount; i++) 
            {
                String fullText = list.get(i).getKey();
                fullLabels[i] = fullText; // Store the full text for tooltips
                if (fullText.length() > 8) { // Truncate the short text for the bar label
                    this.labels[i] = fullText.substring(0, 6) + "..";
                } else {
                    this.labels[i] = fullText;
                }
                this.counts[i] = list.get(i).getValue();
                if (this.counts[i] > this.maxCount) this.maxCount = this.counts[i];
            }
            repaint();
        }

        /**
         * Scales each bar against the largest count, wraps its label under the axis and prints its
         * count above it. With height 200 the bar area is 200 minus 90, so 110 pixels, and a count
         * of 5 against a maximum of 10 draws 55 pixels high.
         */
        @Override
        protected void paintComponent(Graphics g) 
        {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth();
            int h = getHeight();
            int marginX = 20;
            int marginY = 45; // Leaves room for multi-line labels below the axis
            
            boolean dark = isDarkTheme();
            Color fg = uiColor("Label.foreground", dark ? new Color(230, 230, 230) : Color.BLACK);
            // Axis and bar colors have separate light and dark variants, chosen from the
            // background luminance.
            Color axisColor = dark ? new Color(255, 255, 255, 70) : new Color(0, 0, 0, 70);
            Color barFill = dark ? new Color(96, 165, 250) : new Color(59, 130, 246);
            Color barOutline = dark ? new Color(191, 219, 254) : Color.DARK_GRAY;

            if (counts == null || counts.length == 0) 
            { 
                g2.setColor(uiColor("Label.disabledForeground", dark ? new Color(160, 160, 160) : Color.GRAY)); 
                // The offset of 40 roughly centers a short message; the text width is not
                // measured.
                g2.drawString(message, w / 2 - 40, h / 2); 
                return; 
            }

            int numBars = counts.length;
            // Integer division can leave up to numBars minus 1 unused pixels at the right edge.
            int barWidth = (w - 2 * marginX) / numBars;
            int maxBarHeight = h - 2 * marginY; 

            // --- DRAW X AXIS LINE ---
            g2.setColor(axisColor);
            g2.drawLine(marginX, h - marginY, w - marginX, h - marginY);

            Font oldFont = g2.getFont();
            // Small font for labels
            Font smallFont = oldFont.deriveFont(Math.max(9f, oldFont.getSize() - 2f));
            
            for (int i = 0; i < numBars; i++) 
            {
                // A zero maximum gives flat bars instead of dividing by zero.
                int barH = (maxCount == 0) ? 0 : (int) (((double) counts[i] / maxCount) * maxBarHeight);
                int x = marginX + i * barWidth;
                int y = (h - marginY) - barH;

                g2.setColor(barFill);
                g2.fillRect(x + 2, y, barWidth - 4, barH);
                g2.setColor(barOutline);
                g2.drawRect(x + 2, y, barWidth - 4, barH);

                g2.setColor(fg);

                g2.setFont(smallFont);
                FontMetrics fmSmall = g2.getFontMetrics();
                String text = fullLabels[i];
                List<String> lines = new ArrayList<>();
                
                // Simple Word Wrap logic
                String[] words = text.split(" ");
                String currentLine = "";
                
                // Greedy wrap: words join the line while it fits the bar width minus the 2-pixel
                // padding on each side. Otherwise the line is closed and the word starts the next
                // one.
                for (String word : words) {
                    // Test if adding word exceeds bar width
                    if (fmSmall.stringWidth(currentLine + (currentLine.isEmpty() ? "" : " ") + word) <= (barWidth - 4)) {
                        currentLine += (currentLine.isEmpty() ? "" : " ") + word;
                    } else {
                        if (!currentLine.isEmpty()) lines.add(currentLine);
                        
                        // If a single word is wider than barWidth, force-break it (Character wrap)
                        if (fmSmall.stringWidth(word) > (barWidth - 4)) {
                            // A word wider than the bar is split into hyphenated pieces. fitLen is
                            // the longest prefix that still fits with a hyphen, but at least one
                            // character, so each pass shortens the word; the leftover piece that
                            // fits becomes the current line.
                            while (fmSmall.stringWidth(word) > (barWidth - 4) && word.length() > 0) {
                                int fitLen = 1;
                                while (fitLen < word.length() && fmSmall.stringWidth(word.substring(0, fitLen + 1) + "-") <= (barWidth - 4)) {
                                    fitLen++;
                                }
                                lines.add(word.substring(0, fitLen) + "-");
                                word = word.substring(fitLen);
                            }
                            currentLine = word;
                        } else {
                            currentLine = word;
                        }
                    }
                }
                if (!currentLine.isEmpty()) lines.add(currentLine);
                
                // Limit to 3 lines to prevent overlapping the bottom count
                int maxLines = 3;
                // At most three lines are drawn, 11 pixels apart, starting 14 pixels below the
                // axis. When more lines exist, the third line's last two characters are replaced
                // by two dots.
                for (int j = 0; j < Math.min(lines.size(), maxLines); j++) {
                    String line = lines.get(j);
                    if (j == maxLines - 1 && lines.size() > maxLines) {
                        if (line.length() > 2) {
                        	line = line.substring(0, line.length() - 2) + "..";
                        }
                        else
                        {
                        	line+= "..";
                        }
                    }
                    int lx = x + (barWidth - fmSmall.stringWidth(line)) / 2;
                    g2.drawString(line, lx, (h - marginY) + 14 + (j * 11));
                }
                g2.setFont(oldFont);
                
                FontMetrics fm = g2.getFontMetrics();
                String valStr = String.valueOf(counts[i]);
                int vx = x + (barWidth - fm.stringWidth(valStr)) / 2;
                // The count sits 5 pixels above the bar top, so a zero count appears just above
                // the axis.
                g2.drawString(valStr, vx, y - 5);
            }
        }
    }
    
    /**
     * Renderer for the color palette combo box.
     */
    private static class ColorPaletteRenderer extends DefaultListCellRenderer {
        @java.io.Serial
		private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof ColorPalette) 
            {
                final ColorPalette cp = (ColorPalette) value;
                // The swatch is 60 by 14 pixels inside a 65-pixel icon width, which leaves a gap
                // before the palette name text.
                label.setIcon(new Icon() 
                {
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) 
                    {
                        Graphics2D g2 = (Graphics2D) g;
                        
                        // Random palettes show five 12-pixel blocks. RANDOM draws fresh random
                        // hues on every repaint, while RANDOM_DISTINCT steps the hue by 0.6180339
                        // per block modulo 1, giving 0, 0.618, 0.236, 0.854 and 0.472.
                        if (cp == ColorPalette.RANDOM || cp == ColorPalette.RANDOM_DISTINCT)
                        {
                            int blockSize = 12;
                            for (int i = 0; i < 60; i += blockSize) 
                            {
                                float hVal = (cp == ColorPalette.RANDOM) ? (float) Math.random() : ( (float)i / blockSize * 0.6180339f) % 1.0f;
                                g2.setColor(new Color(Color.HSBtoRGB(hVal, 0.7f, 0.9f)));
                                g2.fillRect(x + i, y, Math.min(blockSize, 60 - i), 14);
                            }
						}
                        else
                        {
                            Color[] colors = StyleRuleGenerator.getColorsForPalette(cp);
                            // A single-color palette is filled flat, since a gradient needs at
                            // least two stops.
                            if (colors.length == 1) 
                            {
                            	g2.setColor(colors[0]); 
                            	g2.fillRect(x, y, 60, 14);
                            }
                            else
                            {
                                float[] fractions = new float[colors.length];
                                for(int j = 0; j < colors.length; j++)
                                {
                                	// Stops are spread evenly; three colors get the fractions 0,
                                	// 0.5 and 1.
                                	fractions[j] = (float)j / (colors.length - 1);
                                }
                                g2.setPaint(new LinearGradientPaint(x, y, x + 60, y, fractions, colors));
                                g2.fillRect(x, y, 60, 14);
                            }
                        }
                        g2.setColor(Color.DARK_GRAY); g2.drawRect(x, y, 60, 14);
                    }
                    @Override public int getIconWidth() { return 65; }
                    @Override public int getIconHeight() { return 14; }
                });
            }
            return label;
        }
    }
    
    /**
     * Draws a ShapeType through the panel's own painter so the icon uses the same drawing code as
     * the map. Nothing is drawn when the panel or its painter is missing.
     */
    private static class ShapeIcon implements Icon 
    {
        private final ShapeType shape;
        private final QuavaRioPanel panel;
        private final int width = 16;
        private final int height = 16;

        public ShapeIcon(ShapeType shape, QuavaRioPanel panel) 
        {
            this.shape = shape;
            this.panel = panel;
        }

        @Override
        public int getIconWidth() { return width; }

        @Override
        public int getIconHeight() { return height; }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) 
        {
            if (shape == null || panel == null || panel.getPainter() == null) return;

            // Works on a copy of the graphics, so the translate and scale below do not carry over
            // to the caller; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.DARK_GRAY);

            // Translate to center of 16x16 area
            g2.translate(x + (width / 2.0), y + (height / 2.0));

            // Flip the Y axis for all shapes except CAR and WALK
            if (shape != ShapeType.CAR && shape != ShapeType.WALK) 
            {
                g2.scale(1.0, -1.0);
            }

            // Create a temporary dummy rule to trigger the correct Painter logic
            StyleRule dummyRule = new StyleRule();
            // The throwaway rule carries only the shape; drawShape gets size 12, which fits inside
            // the 16 by 16 icon box around the translated center.
            dummyRule.setShape(shape);
            
            // Draw the shape with the panel's painter
            panel.getPainter().drawShape(g2, dummyRule, 12.0f);

            g2.dispose();
        }
    }
}
