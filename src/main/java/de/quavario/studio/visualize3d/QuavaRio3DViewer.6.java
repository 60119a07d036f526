package de.quavario.studio.visualize3d;
import de.quavario.simInfra.MStudioCoord;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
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
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class QuavaRio3DViewer extends JFrame {

    private final Visual3DSettings visualSettings = new Visual3DSettings();

    private double mouseOldX, mouseOldY;

    private ProjectedPoint projectToPath(MStudioCoord p, List<MStudioCoord> path) {
        // If the path has fewer than two points, the loop never runs. The result is then p itself,
        // segment index 0 and a distance of Double.MAX_VALUE, so callers can detect that nothing
        // was projected.
        double minDstSq = Double.MAX_VALUE;
        MStudioCoord bestPoint = p;
        int bestSegmentIndex = 0;
        
        for (int i = 0; i < path.size() - 1; i++) {
            MStudioCoord a = path.get(i);
            MStudioCoord b = path.get(i + 1);
            
            // Find the closest point on this segment
            MStudioCoord proj = getClosestPointOnSegment(p, a, b);
            
            // Squared distance, only used for comparison
            double dstSq = (proj.getX() - p.getX()) * (proj.getX() - p.getX()) +
                           (proj.getY() - p.getY()) * (proj.getY() - p.getY());
            
            // The strict comparison means that when two segments are equally close, the earlier
            // segment index wins.
            if (dstSq < minDstSq) {
                minDstSq = dstSq;
                bestPoint = proj;
                bestSegmentIndex = i;
            }
        }
        // The distance stored in the record is the squared distance, not the Euclidean one. Take
        // its square root before comparing it with real lengths.
        return new ProjectedPoint(bestPoint, bestSegmentIndex, minDstSq);
    }

    /**
     * segmentIndex i refers to the segment running from path point i to path point i+1.
     */
    private record ProjectedPoint(MStudioCoord coord, int segmentIndex, double distance) {}

    private MStudioCoord getClosestPointOnSegment(MStudioCoord p, MStudioCoord a, MStudioCoord b) {
        double ax = a.getX();
        double ay = a.getY();
        double bx = b.getX();
        double by = b.getY();
        double px = p.getX();
        double py = p.getY();

        double bapx = px - ax;
        double bapy = py - ay;
        double bax = bx - ax;
        double bay = by - ay;

        // Projection parameter of p onto the line through a and b, as a fraction of the segment
        // length. For example, with a=(0,0), b=(10,0) and p=(4,3), delta is 40/100 = 0.4, giving
        // the point (4,0).
        double delta = (bapx * bax + bapy * bay) / (bax * bax + bay * bay);

        // Clamping to the endpoints keeps the result on the segment rather than on the infinite
        // line. A delta at or below 0 means p lies behind a, and a delta at or above 1 means p
        // lies beyond b.
        if (delta <= 0.0) return a;
        if (delta >= 1.0) return b;
        
        return new MStudioCoord(ax + delta * bax, ay + delta * bay);
    }

    private void openLinkStyleManager() {
        // 1. Create Dialog
        JDialog dialog = new JDialog(this, "Link Style Manager", true);
        dialog.setSize(850, 550);
        dialog.setLocationRelativeTo(this);
        
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // --- LEFT SIDE: 3D PREVIEW ---
        JFXPanel previewPanel = new JFXPanel();
        previewPanel.setBorder(BorderFactory.createTitledBorder("Link Style Preview"));
        previewPanel.setPreferredSize(new Dimension(300, 300));

        // --- RIGHT SIDE: MANAGEMENT ---
        JPanel rightPanel = new JPanel(new BorderLayout(10, 10));
        
        // List of existing rules
        JPanel ruleListPanel = new JPanel();
        ruleListPanel.setLayout(new BoxLayout(ruleListPanel, BoxLayout.Y_AXIS));

        // Input Fields
        JPanel addPanel = new JPanel();
        addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.Y_AXIS));
        addPanel.setBorder(BorderFactory.createTitledBorder("Add / Update Link Rule"));
        
        // Mode (Editable Combo)
        String[] suggestions = {"car", "rail", "pt", "bus", "bike", "walk", "*rail*", "*highway*", "* (All Others)"};
        JComboBox<String> modeCombo = new JComboBox<>(suggestions);
        modeCombo.setEditable(true); // Allow manual typing
        
        // Geometry
        JComboBox<Visual3DSettings.LinkGeometry> geometryCombo = new JComboBox<>(Visual3DSettings.LinkGeometry.values());
        
        // Color
        JButton colorButton = new JButton("Color");
        // A one-element array lets the listener lambdas and refreshLinkStyleRules replace the
        // chosen color, which a plain effectively-final local would not allow.
        final java.awt.Color[] selectedColor = { java.awt.Color.GRAY };
        JPanel colorPreview = new JPanel();
        colorPreview.setBackground(selectedColor[0]);
        colorPreview.setPreferredSize(new Dimension(20, 20));
        colorPreview.setBorder(BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY));
        
        // Width
        JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));

        // --- PREVIEW GENERATION LOGIC (JavaFX) ---
        final Group linkPreviewGroup = new Group();
        final Rotate rotateX = new Rotate(30, Rotate.X_AXIS);
        final Rotate rotateY = new Rotate(-45, Rotate.Y_AXIS);
        // These arrays hold the last mouse position for the preview drag. They are separate from
        // the mouseOldX and mouseOldY fields, which the field names would otherwise shadow.
        final double[] mouseOldX = new double[1];
        final double[] mouseOldY = new double[1];

        // JavaFX nodes must be built on the FX application thread, so the preview scene is created
        // there rather than on the Swing thread that opens the dialog.
        Platform.runLater(() -> {
            // Initialize 3D Scene
            Group preview3DRoot = new Group();
            PerspectiveCamera previewCamera = new PerspectiveCamera(true);
            previewCamera.setNearClip(0.1);
            previewCamera.setFarClip(1000);
            previewCamera.setTranslateZ(-50);

            // Lighting
            AmbientLight ambient = new AmbientLight(Color.rgb(150, 150, 150));
            PointLight mainLight = new PointLight(Color.WHITE);
            mainLight.setTranslateZ(-50);
            mainLight.setTranslateY(-50);
            
            preview3DRoot.getChildren().addAll(ambient, mainLight, linkPreviewGroup);
            // The rotations sit on the link group, not on the camera, so dragging turns the link
            // while the camera and lights stay fixed.
            linkPreviewGroup.getTransforms().addAll(rotateX, rotateY);

            SubScene subScene = new SubScene(preview3DRoot, 300, 300, true, SceneAntialiasing.BALANCED);
            subScene.setFill(Color.GHOSTWHITE);
            subScene.setCamera(previewCamera);
            
            StackPane layoutPane = new StackPane();
            layoutPane.getChildren().add(subScene);
            // Binding to the pane's size lets the 3D view follow the split pane when the divider
            // or the dialog is resized, instead of staying at 300x300.
            subScene.widthProperty().bind(layoutPane.widthProperty());
            subScene.heightProperty().bind(layoutPane.heightProperty());
            
            Scene mainScene = new Scene(layoutPane);
            
            // Mouse Controls for Preview
            subScene.setOnMousePressed(me -> _lambda$openLinkStyleManager$1(mouseOldX, mouseOldY, me));
            subScene.setOnMouseDragged(me -> _lambda$openLinkStyleManager$2(rotateY, mouseOldX, rotateX, mouseOldY, me));

            previewPanel.setScene(mainScene);
        });

        // Preview Updater
        Runnable updatePreview = () -> {
            // The Swing widgets are read here on the Swing thread. Only the already-captured
            // values are handed to the FX thread, which never touches the Swing components.
            Visual3DSettings.LinkGeometry geo = (Visual3DSettings.LinkGeometry) geometryCombo.getSelectedItem();
            double widthMult = (Double) widthSpinner.getValue();
            Color fxColor = awtToFxColor(selectedColor[0]);

            Platform.runLater(() -> {
                // The old node is cleared first so that the group only ever shows one link.
                linkPreviewGroup.getChildren().clear();
                Node linkNode = createLinkNodeForPreview(geo, fxColor, widthMult);
                linkPreviewGroup.getChildren().add(linkNode);
            });
        };

        // Listeners for Preview
        geometryCombo.addActionListener(e -> updatePreview.run());
        widthSpinner.addChangeListener(e -> updatePreview.run());
        colorButton.addActionListener(e -> {
            java.awt.Color newColor = JColorChooser.showDialog(dialog, "Choose Link Color", selectedColor[0]);
            if (newColor != null) {
                selectedColor[0] = newColor;
                colorPreview.setBackground(newColor);
                updatePreview.run();
            }
        });
        
        // Add Button Action
        JButton addButton = new JButton("Add/Update");
        addButton.addActionListener(e -> {
            Object selectedItem = modeCombo.getSelectedItem();
            String rawMode = (String) selectedItem;
            // This strips the display suffix, so the suggestion "* (All Others)" is stored under
            // the key "*".
            String mode = rawMode.replace(" (All Others)", "");
            
            // An empty mode falls back to the default rule
            if (mode.trim().isEmpty()) mode = "*";

            Visual3DSettings.LinkGeometry geo = (Visual3DSettings.LinkGeometry) geometryCombo.getSelectedItem();
            Visual3DSettings.LinkStyleSetting newSetting = new Visual3DSettings.LinkStyleSetting(
                geo,
                selectedColor[0],
                (double) widthSpinner.getValue()
            );
            
            visualSettings.setLinkStyle(mode, newSetting);
            // The rule is saved before the rebuild is queued on the FX thread, so the rebuild sees
            // the new style.
            Platform.runLater(this::rebuild3DNetwork);
            // The list is rebuilt so that the added or replaced rule appears at once.
            refreshLinkStyleRules(ruleListPanel, modeCombo, geometryCombo, widthSpinner, colorPreview, selectedColor, updatePreview);
        });

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row1.add(new JLabel("Mode (supports *wildcard*):"));
        row1.add(modeCombo);

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row2.add(new JLabel("Geometry:"));
        row2.add(geometryCombo);

        JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row3.add(new JLabel("Width:"));
        row3.add(widthSpinner);
        row3.add(colorButton);
        row3.add(colorPreview);
        row3.add(Box.createHorizontalStrut(10));
        row3.add(addButton);

        addPanel.add(row1);
        addPanel.add(row2);
        addPanel.add(row3);

        rightPanel.add(addPanel, BorderLayout.NORTH);
        rightPanel.add(new JScrollPane(ruleListPanel), BorderLayout.CENTER);
        
        // Assembly
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, previewPanel, rightPanel);
        splitPane.setDividerLocation(350);
        mainPanel.add(splitPane, BorderLayout.CENTER);

        dialog.setContentPane(mainPanel);
        // The list is filled once before the dialog is shown, because the modal setVisible call
        // blocks until the dialog closes.
        refreshLinkStyleRules(ruleListPanel, modeCombo, geometryCombo, widthSpinner, colorPreview, selectedColor, updatePreview);
        
        // Initial preview
        SwingUtilities.invokeLater(updatePreview);
        
        // The dialog is modal, so this call returns only after the dialog is closed.
        dialog.setVisible(true);
    }

    private void refreshLinkStyleRules(JPanel panel, JComboBox<String> modeCombo, JComboBox<Visual3DSettings.LinkGeometry> geoCombo, 
                                       JSpinner widthSpinner, JPanel colorPreview, java.awt.Color[] selectedColor, Runnable updatePreview) {
        // Every row is rebuilt from the current style map on each call. Without removeAll, rows
        // would pile up with each refresh.
        panel.removeAll();
        visualSettings.getLinkStyleMap().entrySet().stream().forEach(entry -> {
            String mode = entry.getKey();
            Visual3DSettings.LinkStyleSetting s = entry.getValue();
            
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.setBorder(BorderFactory.createEtchedBorder());
            row.setCursor(new Cursor(Cursor.HAND_CURSOR));
            row.setBackground(java.awt.Color.WHITE);

            JLabel colLabel = new JLabel("■");
            colLabel.setFont(new Font("SansSerif", Font.BOLD, 20));
            colLabel.setForeground(s.color());

            // Both "*" and the empty key are shown as the default rule.
            String modeDisplay = ("*".equals(mode) || "".equals(mode)) ? "Default (*)" : mode;
            JLabel infoLabel = new JLabel(String.format("Mode: %-12s | %s | Width: %.1fx", 
                modeDisplay, s.geometry(), s.widthMultiplier()));
            infoLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));

            JButton delBtn = new JButton("Delete");
            delBtn.setMargin(new Insets(2, 5, 2, 5));
            
            // Deleting a rule refreshes both the 3D network and this list. The listener captures
            // panel and the other arguments so that it can recurse with the same widgets.
            delBtn.addActionListener(ev -> {
                visualSettings.removeLinkStyle(mode);
                Platform.runLater(this::rebuild3DNetwork);
                refreshLinkStyleRules(panel, modeCombo, geoCombo, widthSpinner, colorPreview, selectedColor, updatePreview);
            });

            row.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // This maps the default key back to the combo suggestion, so that the Add
                    // button strips the suffix again and re-saves the rule under "*".
                    String modeToSelect = ("*".equals(mode) || "".equals(mode)) ? "* (All Others)" : mode;
                    modeCombo.setSelectedItem(modeToSelect);
                    geoCombo.setSelectedItem(s.geometry());
                    selectedColor[0] = s.color();
                    colorPreview.setBackground(s.color());
                    // Setting the spinner value fires its change listener, which runs
                    // updatePreview. The explicit call below runs it once more, for the color
                    // change.
                    widthSpinner.setValue(s.widthMultiplier());
                    updatePreview.run();
                }
            });

            row.add(colLabel);
            row.add(infoLabel);
            row.add(Box.createHorizontalGlue());
            row.add(delBtn);

            // Capping the height keeps BoxLayout from stretching a few rows to fill the whole
            // scroll pane.
            row.setMaximumSize(new Dimension(Short.MAX_VALUE, 45));
            panel.add(row);
            panel.add(Box.createVerticalStrut(2));
        });
        
        // Revalidate and repaint are needed because rows were swapped after the panel was already
        // laid out.
        panel.revalidate();
        panel.repaint();
    }

    private Node createLinkNodeForPreview(Visual3DSettings.LinkGeometry geo, Color color, double widthMult) {
        double length = 40; // Fixed length for preview
        double baseWidth = 3.5;
        double w = baseWidth * widthMult;
        
        PhongMaterial mat = Network3DRenderer.matte(color);
        Group group = new Group();

        if (geo == Visual3DSettings.LinkGeometry.RAIL_TRACK) {
            // Sleepers are 20% wider than the link width, so they stick out past the rails, which
            // sit at plus and minus 0.3 of the width.
            double sleeperLen = w * 1.2;
            double sleeperFreq = 2.0;
            // With a length of 40 and a spacing of 2 this gives 20. The loop runs through i <= 20,
            // so 21 sleepers span from -20 to +20 along Z.
            int sleeperCount = (int)(length / sleeperFreq);
            for(int i=0; i<=sleeperCount; i++) {
                javafx.scene.shape.Box sl = new javafx.scene.shape.Box(sleeperLen, 0.4, 0.6); sl.setMaterial(mat);
                sl.setTranslateZ(-length/2 + i*sleeperFreq);
                group.getChildren().add(sl);
            }
            PhongMaterial railMat = Network3DRenderer.matte(color.brighter());
            javafx.scene.shape.Box r1 = new javafx.scene.shape.Box(0.3, 0.3, length); r1.setMaterial(railMat);
            // A negative Y raises the rails above the sleepers, because in JavaFX the Y axis
            // points down.
            r1.setTranslateX(-w*0.3); r1.setTranslateY(-0.4);
            javafx.scene.shape.Box r2 = new javafx.scene.shape.Box(0.3, 0.3, length); r2.setMaterial(railMat);
            r2.setTranslateX(w*0.3); r2.setTranslateY(-0.4);
            group.getChildren().addAll(r1, r2);

        } else {
            // Every geometry other than RAIL_TRACK is previewed as a flat slab, with the width on
            // X and the length on Z.
            javafx.scene.shape.Box b = new javafx.scene.shape.Box(w, 0.5, length);
            b.setMaterial(mat);
            group.getChildren().add(b);
        }
        return group;
    }

}
