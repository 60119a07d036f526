/*
 * A modal dialog that edits a VisumConfig. Its fields are prefilled from a fresh config's
 * defaults. On Import, the entered CRS, fallback capacity, fallback freespeed and two transit
 * toggles are written back into that same config. Because the dialog is modal, showing it blocks
 * until one of the buttons disposes it. The caller then checks isConfirmed before using getConfig.
 * defaultLanes has no field and keeps its default value.
 */
package de.quavario.studio.visum;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class VisumImportConfigDialog extends JDialog {

    /**
     * Set to true only after every field has been parsed on Import. Cancel or closing the window
     * leaves it false.
     */
    private boolean confirmed = false;
    private VisumConfig config = new VisumConfig();

    // UI Components
    private JTextField crsField, capacityField, speedField;
    private JCheckBox importStopsBox, importScheduleBox;

    public VisumImportConfigDialog(JFrame parent) {
        super(parent, "Visum Import Settings", true);
        setLayout(new BorderLayout(10, 10));

        // --- Information / Warning Panel at the top ---
        JPanel infoPanel = new JPanel(new BorderLayout(10, 10));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 0, 15));
        
        String warningText = "<html><body style='width: 300px;'>" +
                "<b>Note:</b> The PTV VISUM *.net file converter is currently a beta version. " +
                "While it has been tested, we cannot guarantee that all possible VISUM use cases and edge cases are interpreted correctly.<br><br>" +
                "Please verify the imported results thoroughly and feel free to report any anomalies." +
                "</body></html>";
                
        JLabel infoLabel = new JLabel(warningText);
        // Use the native Swing info icon
        infoLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
        infoPanel.add(infoLabel, BorderLayout.CENTER);
        add(infoPanel, BorderLayout.NORTH);

        // --- Configuration Panel ---
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // 1. Projection
        crsField = new JTextField(config.targetCrs);
        
        // 2. Defaults
        capacityField = new JTextField(String.valueOf(config.defaultCapacity));
        speedField = new JTextField(String.valueOf(config.defaultFreespeed));
        
        // 3. Toggles
        importStopsBox = new JCheckBox("Import Transit Stops ($STOPPOINT)", config.importTransitStops);
        importScheduleBox = new JCheckBox("Import Full Transit Schedule", config.importTransitSchedule);

        // Add to panel (Labels and Fields)
        panel.add(new JLabel("Target CRS (EPSG):"));
        panel.add(crsField);
        
        // Components fill the two-column grid row by row, so each label must be added directly
        // before its own field.
        panel.add(new JLabel("Fallback Capacity (veh/h):"));
        panel.add(capacityField);
        
        panel.add(new JLabel("Fallback Freespeed (m/s):"));
        panel.add(speedField);
        
        panel.add(new JLabel("Transit Stops:"));
        panel.add(importStopsBox);
        
        panel.add(new JLabel("Transit Schedule:"));
        panel.add(importScheduleBox);

        add(panel, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnOk = new JButton("Import");
        JButton btnCancel = new JButton("Cancel");

        btnOk.addActionListener(e -> {
            try {
                config.targetCrs = crsField.getText().trim();
                // The CRS has already been stored when this parse runs. If the number is rejected,
                // targetCrs is changed but confirmed stays false and the dialog stays open for
                // another try.
                config.defaultCapacity = Double.parseDouble(capacityField.getText().trim());
                config.defaultFreespeed = Double.parseDouble(speedField.getText().trim());
                config.importTransitStops = importStopsBox.isSelected();
                config.importTransitSchedule = importScheduleBox.isSelected();
                confirmed = true;
                dispose();
            } catch (NumberFormatException ex) {
                // Inside the lambda, this still refers to the dialog, so the error box is centered
                // on it.
                JOptionPane.showMessageDialog(this, "Please enter valid numbers.", "Input Error", JOptionPane.ERROR_MESSAGE);
            }
        });

        // Disposing without setting confirmed tells the caller to ignore the config.
        btnCancel.addActionListener(e -> dispose());

        buttonPanel.add(btnOk);
        buttonPanel.add(btnCancel);
        add(buttonPanel, BorderLayout.SOUTH);

        // Must run after all components are added so the size fits them. It also comes before
        // setLocationRelativeTo, so centering uses the final size.
        pack();
        setLocationRelativeTo(parent);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public VisumConfig getConfig() {
        return config;
    }
}
