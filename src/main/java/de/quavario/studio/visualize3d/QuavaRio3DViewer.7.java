package de.quavario.studio.visualize3d;
import de.quavario.studio.OsmTileFetcher;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import javafx.embed.swing.JFXPanel;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.transform.Rotate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class QuavaRio3DViewer extends JFrame {

    private OsmTileFetcher tileFetcher3D;

    private List<String> detectedVehiclePrefixes = new ArrayList<>();

    private JLabel tomtomLogoLabel;

    private final Visual3DSettings visualSettings = new Visual3DSettings();  

    // Camera
    private double mouseOldX, mouseOldY;

    private JLabel copyrightLabelTile;

    /** Opens the modal dialog that edits the per-prefix vehicle style rules with a rotatable 3D preview. */
    private void openVehicleStyleManager() {
        JDialog dialog = new JDialog(this, "Vehicle Style Manager", true);
        dialog.setSize(900, 720);
        dialog.setLocationRelativeTo(this);
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JFXPanel previewPanel = new JFXPanel();
        previewPanel.setBorder(BorderFactory.createTitledBorder("3D Preview"));
        previewPanel.setPreferredSize(new Dimension(300, 300));

        JPanel rightPanel = new JPanel(new BorderLayout(10, 10));
        JPanel ruleListPanel = new JPanel();
        ruleListPanel.setLayout(new BoxLayout(ruleListPanel, BoxLayout.Y_AXIS));

        JPanel addPanel = new JPanel();
        addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.Y_AXIS));
        addPanel.setBorder(BorderFactory.createTitledBorder("Add / Update Rule"));

        JComboBox<String> prefixCombo = new JComboBox<>(detectedVehiclePrefixes.toArray(new String[0]));
        prefixCombo.setEditable(true);
        JComboBox<Visual3DSettings.VehicleStyle> styleCombo = new JComboBox<>(Visual3DSettings.VehicleStyle.values());
        JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));
        JButton colorButton = new JButton("Color");
        java.awt.Color[] selectedColor = { java.awt.Color.GREEN };
        JPanel colorPreview = new JPanel();
        colorPreview.setBackground(selectedColor[0]);
        colorPreview.setPreferredSize(new Dimension(20, 20));
        colorPreview.setBorder(BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY));

        Group vehiclePreviewGroup = new Group();
        Rotate rotateX = new Rotate(-20.0, Rotate.X_AXIS);
        Rotate rotateY = new Rotate(-45.0, Rotate.Y_AXIS);
        // One-element arrays let the mouse lambdas keep the last drag position between events.
        double[] mouseOldX = new double[1], mouseOldY = new double[1];

        // The JavaFX scene must be built on the JavaFX thread; Swing parts go on as usual
        // meanwhile.
        javafx.application.Platform.runLater(() -> {
            Group preview3DRoot = new Group();
            PerspectiveCamera previewCamera = new PerspectiveCamera(true);
            previewCamera.setNearClip(0.1);
            previewCamera.setFarClip(1000.0);
            previewCamera.setTranslateZ(-25);

            AmbientLight ambient = new AmbientLight(Color.rgb(150, 150, 150));
            PointLight mainLight = new PointLight(Color.WHITE);
            mainLight.setTranslateZ(-100); mainLight.setTranslateY(-100);
            preview3DRoot.getChildren().addAll(ambient, mainLight, vehiclePreviewGroup);

            // rotateX is applied before rotateY in the transform list, and the start angles of -20
            // and -45 degrees give a three-quarter view of the vehicle.
            vehiclePreviewGroup.getTransforms().addAll(rotateX, rotateY);

            SubScene subScene = new SubScene(preview3DRoot, 300, 300, true, SceneAntialiasing.BALANCED);
            subScene.setFill(Color.GHOSTWHITE);
            subScene.setCamera(previewCamera);

            StackPane layoutPane = new StackPane();
            layoutPane.getChildren().add(subScene);
            // Binding the sub-scene to the pane size makes the preview follow the split pane size
            // instead of staying at 300 by 300.
            subScene.widthProperty().bind(layoutPane.widthProperty());
            subScene.heightProperty().bind(layoutPane.heightProperty());
            Scene mainScene = new Scene(layoutPane);

            // Dragging the preview rotates the vehicle
            subScene.setOnMousePressed(e -> _lambda$openVehicleStyleManager$1(mouseOldX, mouseOldY, e));
            subScene.setOnMouseDragged(e -> _lambda$openVehicleStyleManager$2(rotateY, mouseOldX, rotateX, mouseOldY, e));

            previewPanel.setScene(mainScene);
        });

        // The Swing values are read on the calling thread, and only the node building runs on the
        // JavaFX thread, so the JavaFX side never touches Swing components.
        Runnable updatePreview = () -> {
            Visual3DSettings.VehicleStyle style = (Visual3DSettings.VehicleStyle) styleCombo.getSelectedItem();
            double size = (Double) sizeSpinner.getValue();
            javafx.scene.paint.Color fxColor = awtToFxColor(selectedColor[0]);

            javafx.application.Platform.runLater(() -> {
                javafx.scene.Node vehicleNode;
                switch (style) {
                case BUS: vehicleNode = VehicleGeometryFactory.createBusNode(size); break;
                case TRAIN: vehicleNode = VehicleGeometryFactory.createTrainNode(size); break;
                case BLOCK: vehicleNode = VehicleGeometryFactory.createBlockNode(size); break;
                case CYLINDER: vehicleNode = VehicleGeometryFactory.createCylinderNode(size); break;
                case SPHERE: vehicleNode = VehicleGeometryFactory.createSphereNode(size); break;
                case MINIBUS: vehicleNode = VehicleGeometryFactory.createMinibusNode(size); break;
                case SPORTS_CAR: vehicleNode = VehicleGeometryFactory.createSportsCarNode(size); break;
                case FUTURISTIC_POD: vehicleNode = VehicleGeometryFactory.createFuturisticPodNode(size); break;
                case MOTORCYCLE: vehicleNode = VehicleGeometryFactory.createMotorcycleNode(size); break;
                case FANCY_CAR: vehicleNode = VehicleGeometryFactory.createFancyCarNode(size); break;
                case FANCY_TRUCK: vehicleNode = VehicleGeometryFactory.createFancyTruckNode(size); break;
                case FANCY_MINISHUTTLE: vehicleNode = VehicleGeometryFactory.createFancyMiniShuttleNode(size); break;
                case FANCY_BUS: vehicleNode = VehicleGeometryFactory.createFancyBusNode(size); break;
                case FANCY_VAN: vehicleNode = VehicleGeometryFactory.createFancyVanNode(size); break;
                case CAR: vehicleNode = VehicleGeometryFactory.createCarNode(size); break;
                default: vehicleNode = VehicleGeometryFactory.createFancyCarNode(size); break;
                }
                PhongMaterial mat = de.quavario.studio.visualize3d.Network3DRenderer.matte(fxColor);
                VehicleGeometryFactory.applyMaterial(vehicleNode, mat);
                // setAll replaces the previous vehicle, so the preview always shows exactly one
                // node.
                vehiclePreviewGroup.getChildren().setAll(vehicleNode);
            });
        };

        styleCombo.addActionListener(e -> updatePreview.run());
        sizeSpinner.addChangeListener(e -> updatePreview.run());
        colorButton.addActionListener(e -> {
            java.awt.Color newColor = JColorChooser.showDialog(dialog, "Choose Vehicle Color", selectedColor[0]);
            if (newColor != null) { selectedColor[0] = newColor; colorPreview.setBackground(newColor); updatePreview.run(); }
        });
        JButton addButton = new JButton("Add/Update");
        addButton.addActionListener(e -> {
            // The label suffix is removed so choosing the display entry for the catch-all rule
            // stores the plain prefix key.
            String prefix = ((String) prefixCombo.getSelectedItem()).replace(" (All Vehicles)", "");
            Visual3DSettings.VehicleStyle style = (Visual3DSettings.VehicleStyle) styleCombo.getSelectedItem();
            double size = (Double) sizeSpinner.getValue();
            Visual3DSettings.VehicleStyleSetting newSetting = new Visual3DSettings.VehicleStyleSetting(style, selectedColor[0], size);
            visualSettings.setVehicleStyle(prefix, newSetting);
            refreshVehicleStyleRules(ruleListPanel, prefixCombo, styleCombo, sizeSpinner, colorPreview, selectedColor, updatePreview);
        });

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row1.add(new JLabel("Prefix:")); row1.add(prefixCombo);
        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row2.add(new JLabel("Shape:")); row2.add(styleCombo);
        JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row3.add(new JLabel("Size:")); row3.add(sizeSpinner); row3.add(colorButton); row3.add(colorPreview); row3.add(Box.createHorizontalStrut(10)); row3.add(addButton);
        addPanel.add(row1); addPanel.add(row2); addPanel.add(row3);

        rightPanel.add(addPanel, BorderLayout.NORTH);
        rightPanel.add(new JScrollPane(ruleListPanel), BorderLayout.CENTER);
        rightPanel.add(createVehicleColorPanel(dialog), BorderLayout.SOUTH);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, previewPanel, rightPanel);
        splitPane.setDividerLocation(350);
        mainPanel.add(splitPane, BorderLayout.CENTER);
        dialog.setContentPane(mainPanel);

        // The rule list is filled before the dialog opens; the first preview is queued because
        // setVisible blocks on this modal dialog.
        refreshVehicleStyleRules(ruleListPanel, prefixCombo, styleCombo, sizeSpinner, colorPreview, selectedColor, updatePreview);
        SwingUtilities.invokeLater(updatePreview);
        dialog.setVisible(true);
    }

    /** Colour panel of the vehicle style manager dialog: picks whether a vehicle keeps its style rule colour or changes colour with its congestion, and edits the stops of the congestion colour scale. */
    private JPanel createVehicleColorPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Vehicle Colour"));

        JRadioButton byRule = new JRadioButton("By style rule");
        JRadioButton byCongestion = new JRadioButton("By congestion (speed / freespeed)");
        byCongestion.setToolTipText("<html>Speed on the current link divided by the link's freespeed:<br>0 % = standing, 100 % = freespeed. Shape and size still come from the style rules;<br>the followed vehicle keeps its highlight colour.</html>");
        ButtonGroup group = new ButtonGroup();
        group.add(byRule);
        group.add(byCongestion);
        // Both radio buttons start from the current setting, so reopening the dialog shows the
        // mode in use; each click writes the mode straight into the settings.
        boolean congestionNow = visualSettings.getVehicleColorMode() == Visual3DSettings.VehicleColorMode.CONGESTION;
        byRule.setSelected(!congestionNow);
        byCongestion.setSelected(congestionNow);
        byRule.addActionListener(e -> visualSettings.setVehicleColorMode(Visual3DSettings.VehicleColorMode.STYLE_RULE));
        byCongestion.addActionListener(e -> visualSettings.setVehicleColorMode(Visual3DSettings.VehicleColorMode.CONGESTION));
        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        modeRow.add(byRule);
        modeRow.add(byCongestion);
        panel.add(modeRow);

        // The scale itself: a gradient bar for the overall impression ...
        JPanel gradientBar = new JPanel() {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                CongestionColorScale scale = visualSettings.getCongestionColorScale();
                int w = getWidth(), h = getHeight();
                for (int x = 0; x < w; x++) {
                    // Maps each pixel column to a ratio from 0.0 at the left edge to 1.0 at the
                    // right edge. For width 101, column 50 gives 0.5; a width of 0 or 1 avoids
                    // dividing by zero and paints ratio 0.
                    g.setColor(scale.colorFor(w <= 1 ? 0.0 : (double) x / (w - 1)));
                    g.drawLine(x, 0, x, h);
                }
                g.setColor(java.awt.Color.DARK_GRAY);
                g.drawRect(0, 0, w - 1, h - 1);
            }
        };
        gradientBar.setPreferredSize(new Dimension(300, 18));
        // Fixed height of 18 pixels while allowing the bar to stretch to the full row width.
        gradientBar.setMaximumSize(new Dimension(Short.MAX_VALUE, 18));
        JPanel barRow = new JPanel(new BorderLayout(5, 0));
        barRow.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        barRow.add(new JLabel("0 % (standing)"), BorderLayout.WEST);
        barRow.add(gradientBar, BorderLayout.CENTER);
        barRow.add(new JLabel("100 % (freespeed)"), BorderLayout.EAST);
        panel.add(barRow);

        // ... and the stops themselves, editable in place. The editing list is rebuilt whenever a row is deleted, a stop is added or the scale gets reset.
        List<double[]> ratios = new ArrayList<>();
        List<java.awt.Color[]> colors = new ArrayList<>();
        JPanel stopsPanel = new JPanel();
        stopsPanel.setLayout(new BoxLayout(stopsPanel, BoxLayout.Y_AXIS));
        // Builds a new scale from all edited rows and stores it; ratios and colors are parallel
        // lists, so index i of one always belongs to index i of the other.
        Runnable apply = () -> {
            List<CongestionColorScale.Stop> stops = new ArrayList<>();
            for (int i = 0; i < ratios.size(); i++) {
                stops.add(new CongestionColorScale.Stop(ratios.get(i)[0], colors.get(i)[0]));
            }
            visualSettings.setCongestionColorScale(new CongestionColorScale(stops));
            gradientBar.repaint();
        };
        // Held in a one-element array so the Delete listeners built inside the rebuild can call
        // the rebuild again.
        Runnable[] rebuild = new Runnable[1];
        Runnable loadFromSettings = () -> {
            ratios.clear();
            colors.clear();
            for (CongestionColorScale.Stop st : visualSettings.getCongestionColorScale().getStops()) {
                ratios.add(new double[]{ st.ratio() });
                colors.add(new java.awt.Color[]{ st.color() });
            }
        };
        rebuild[0] = () -> {
            stopsPanel.removeAll();
            for (int i = 0; i < ratios.size(); i++) {
                double[] ratio = ratios.get(i);
                java.awt.Color[] color = colors.get(i);
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
                row.add(new JLabel("At"));
                JSpinner pct = new JSpinner(new SpinnerNumberModel((int) Math.round(ratio[0] * 100), 0, 100, 5));
                // The spinner works in whole percent from 0 to 100 in steps of 5, and every change
                // writes the ratio back as a fraction from 0.0 to 1.0 and applies the whole scale
                // at once.
                pct.addChangeListener(e -> { ratio[0] = ((Number) pct.getValue()).intValue() / 100.0; apply.run(); });
                row.add(pct);
                row.add(new JLabel("% of freespeed:"));
                JButton colorBtn = new JButton("    ");
                colorBtn.setBackground(color[0]);
                colorBtn.setOpaque(true);
                colorBtn.setToolTipText("Choose the colour of this stop");
                colorBtn.addActionListener(e -> {
                    java.awt.Color c = JColorChooser.showDialog(dialog, "Colour at " + pct.getValue() + " % of freespeed", color[0]);
                    if (c != null) { color[0] = c; colorBtn.setBackground(c); apply.run(); }
                });
                row.add(colorBtn);
                JButton delete = new JButton("Delete");
                // Deleting is only allowed while more than one stop exists; the state is fixed
                // when the row is built and refreshed on every rebuild.
                delete.setEnabled(ratios.size() > 1);
                delete.addActionListener(e -> {
                    // The index is looked up by identity of the ratio array at click time, since
                    // earlier deletions shift the positions; -1 means the row was already removed
                    // by a rebuild.
                    int idx = ratios.indexOf(ratio);
                    // At least one stop must always stay, matching the disabled Delete button when
                    // only one row exists.
                    if (idx >= 0 && ratios.size() > 1) { ratios.remove(idx); colors.remove(idx); apply.run(); rebuild[0].run(); }
                });
                row.add(delete);
                row.setMaximumSize(new Dimension(Short.MAX_VALUE, row.getPreferredSize().height));
                stopsPanel.add(row);
            }
            stopsPanel.revalidate();
            stopsPanel.repaint();
        };
        loadFromSettings.run();
        rebuild[0].run();
        panel.add(stopsPanel);

        JButton addStop = new JButton("Add stop");
        addStop.setToolTipText("Adds a stop halfway into the widest gap of the scale");
        // Add stop reloads the list from the settings first, so the widest gap is searched in the
        // stored scale's order; the rows being edited may no longer be in that order after a
        // spinner change. Example: stops at 0, 0.5 and 1 give two gaps of 0.5; the first one found
        // wins, so the new stop goes to 0.25.
        addStop.addActionListener(e -> {
            loadFromSettings.run();
            double newRatio = 0.5;
            double widest = -1;
            for (int i = 1; i < ratios.size(); i++) {
                double gap = ratios.get(i)[0] - ratios.get(i - 1)[0];
                if (gap > widest) { widest = gap; newRatio = ratios.get(i - 1)[0] + gap / 2; }
            }
            // With a single stop there is no gap to split, so the new stop goes to the far end. A
            // stop at 0.3 gets a partner at 1.0, a stop at 0.7 or above 0.5 gets one at 0.0.
            if (ratios.size() == 1) newRatio = ratios.get(0)[0] < 0.5 ? 1.0 : 0.0;
            // Example: a gap midpoint of 0.375 becomes round(7.5) / 20 = 0.4, which the 5 % step
            // spinner can show exactly.
            newRatio = Math.round(newRatio * 20) / 20.0;   // keep spinner-friendly multiples of 5 percent
            ratios.add(new double[]{ newRatio });
            // The new stop takes the colour the current scale already shows at that ratio, so
            // adding a stop leaves the gradient looking the same until it is edited.
            colors.add(new java.awt.Color[]{ visualSettings.getCongestionColorScale().colorFor(newRatio) });
            apply.run();
            // Reloading after apply shows the rows in the order the stored scale now keeps them,
            // rather than with the new stop appended at the end.
            loadFromSettings.run();
            rebuild[0].run();
        });
        JButton reset = new JButton("Reset scale");
        reset.setToolTipText("Red when standing, yellow at half the freespeed, green at freespeed");
        reset.addActionListener(e -> {
            visualSettings.setCongestionColorScale(CongestionColorScale.defaultScale());
            loadFromSettings.run();
            rebuild[0].run();
            gradientBar.repaint();
        });
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        buttonRow.add(addStop);
        buttonRow.add(reset);
        panel.add(buttonRow);
        return panel;
    }

    private void refreshVehicleStyleRules(JPanel panel, JComboBox<String> prefixCombo, JComboBox<Visual3DSettings.VehicleStyle> styleCombo, JSpinner sizeSpinner, JPanel colorPreview, java.awt.Color[] selectedColor, Runnable updatePreviewAction) {
        panel.removeAll();
        // Rules are listed sorted by prefix so the order stays stable each time the list is
        // rebuilt.
        visualSettings.getVehicleStyleMap().entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.naturalOrder())).forEach(entry -> {
            String prefix = entry.getKey();
            Visual3DSettings.VehicleStyleSetting setting = entry.getValue();
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.setBorder(BorderFactory.createEtchedBorder());
            row.setCursor(new Cursor(Cursor.HAND_CURSOR));
            JLabel colorLabel = new JLabel("■");
            colorLabel.setFont(new Font("SansSerif", Font.BOLD, 20));
            colorLabel.setForeground(setting.color());
            // The empty prefix and "*" are both listed as the default rule.
            String prefixDisplay = ("*".equals(prefix) || "".equals(prefix)) ? "Default (All others)" : "'" + prefix + "'";
            JLabel textLabel = new JLabel(String.format("%s → %s, Size: %.1fx", prefixDisplay, setting.style(), setting.sizeMultiplier()));
            JButton deleteBtn = new JButton("Delete");
            // Deleting rebuilds the whole list from the settings, so the panel always matches the
            // stored rules.
            deleteBtn.addActionListener(e -> { visualSettings.removeVehicleStyle(prefix); refreshVehicleStyleRules(panel, prefixCombo, styleCombo, sizeSpinner, colorPreview, selectedColor, updatePreviewAction); });
            row.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // The empty prefix and "*" both mean the default rule and are shown through
                    // one combo entry.
                    String prefixToSelect = ("*".equals(prefix) || "".equals(prefix)) ? "* (All Vehicles)" : prefix;
                    prefixCombo.setSelectedItem(prefixToSelect);
                    styleCombo.setSelectedItem(setting.style());
                    sizeSpinner.setValue(setting.sizeMultiplier());
                    selectedColor[0] = setting.color();
                    colorPreview.setBackground(setting.color());
                    updatePreviewAction.run();
                }
            });
            row.add(colorLabel); row.add(textLabel); row.add(Box.createHorizontalGlue()); row.add(deleteBtn);
            row.setMaximumSize(new Dimension(Short.MAX_VALUE, (int) row.getPreferredSize().getHeight()));
            panel.add(row);
        });
        panel.revalidate();
        panel.repaint();
    }

    /**
     * The AWT alpha of 0 to 255 becomes the JavaFX opacity of 0.0 to 1.0; 128 gives about 0.5.
     */
    private Color awtToFxColor(java.awt.Color awtColor) { return Color.rgb(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), awtColor.getAlpha() / 255.0); }

    // Wraps the tile provider's attribution into a width-limited HTML label text, without link markup and URL schemes.
    private static String wrapAttribution(String raw) {
        if (raw == null) raw = "";

        // Turn [text](url) into text.
        String display = raw.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1");
        display = display.replace("https://", "").replace("http://", "");
        // The fixed 160 pixel width makes the Swing HTML renderer wrap long attributions.
        return "<html><div style='width:160px'>" + display + "</div></html>";
    }

    private void updateTileAttributionLabel() {
        // Does nothing until the label has been created.
        if (copyrightLabelTile == null) return;
        final String text = wrapAttribution(tileFetcher3D.getDisplayAttribution());
        Runnable r = () -> {
            // The text is only set when it changes, to avoid needless relayout of the label.
            if (!text.equals(copyrightLabelTile.getText())) {
                copyrightLabelTile.setText(text);
            }
            if (tomtomLogoLabel != null) {
                tomtomLogoLabel.setVisible(tileFetcher3D.isTomTomStyleActive());
            }
        };
        // Label updates must run on the Swing event thread, so the update runs directly when
        // already on it and is queued otherwise.
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }
}
