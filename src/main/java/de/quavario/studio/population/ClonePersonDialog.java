/*
 * Shows a modal OK/Cancel form that asks how many clones to make per person and how to vary them,
 * then turns the entries into a CloningOptions record. For each activity type it builds a
 * blur-radius row and a time-blur row with a distribution choice. Each group stays hidden until
 * its checkbox is ticked, and the listener then repacks the window. Facility handling is a two-way
 * radio choice, and strict matching is enabled only when reuse is chosen. Cancel, closing the
 * dialog, or any unparsable or non-positive number returns a record with isCancelled set.
 */
package de.quavario.studio.population;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ClonePersonDialog {

  /**
   * When isCancelled is true the other fields are placeholders and both maps are null. Otherwise
   * each map is empty unless its blur flag is set. The two facility flags come from one radio
   * group, so exactly one of them is true.
   */
  public record CloningOptions(boolean isCancelled, int numClones, boolean blurCoords, Map<String, Double> blurRadii, boolean blurTimes, 
      Map<String, PopulationManager.TimeBlurConfiguration> timeConfigs, boolean cloneFacilities, boolean reuseExistingFacilities, boolean strictFacilityOptions) {}

  /**
   * Blocks until the dialog closes. An empty activityTypes set disables both blur checkboxes,
   * since there would be no rows to configure.
   */
  public static CloningOptions showDialog(Component parent, Set<String> activityTypes) {
    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));

    JPanel settingsPanel = new JPanel(new GridLayout(0, 2, 5, 5));
    JTextField numClonesField = new JTextField("1");
    settingsPanel.add(new JLabel("Number of clones per person:"));
    settingsPanel.add(numClonesField);
    dialogPanel.add(settingsPanel);

    JCheckBox blurCoordsCheckbox = new JCheckBox("Blur activity coordinates", false);
    JPanel radiusContentPanel = new JPanel();
    radiusContentPanel.setLayout(new BoxLayout(radiusContentPanel, BoxLayout.Y_AXIS));
    JScrollPane radiusScrollPane = new JScrollPane(radiusContentPanel);
    radiusScrollPane.setBorder(BorderFactory.createTitledBorder("Blur Radius (meters)"));
    radiusScrollPane.setPreferredSize(new Dimension(450, 180));
    // Hidden at first and shown by the checkbox listener, so an unused radius list takes no space.
    radiusScrollPane.setVisible(false);
    
    dialogPanel.add(blurCoordsCheckbox);
    dialogPanel.add(radiusScrollPane);

    final Map<String, JTextField> radiusFields = new HashMap<>();
    if (activityTypes.isEmpty()) {
      blurCoordsCheckbox.setEnabled(false);
    } else {
      activityTypes.forEach(type -> {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel(type + ":"));
        // Each activity type starts with a radius of 100.0 meters.
        JTextField field = new JTextField("100.0", 5);
        row.add(field);
        radiusContentPanel.add(row);
        radiusFields.put(type, field);
      });
    }

    JCheckBox timeBlurCheckbox = new JCheckBox("Blur activity end times", false);
    JPanel timeOptionsContentPanel = new JPanel();
    timeOptionsContentPanel.setLayout(new BoxLayout(timeOptionsContentPanel, BoxLayout.Y_AXIS));
    JScrollPane timeOptionsScrollPane = new JScrollPane(timeOptionsContentPanel);
    timeOptionsScrollPane.setBorder(BorderFactory.createTitledBorder("Time Blurring Options"));
    timeOptionsScrollPane.setPreferredSize(new Dimension(450, 180));
    timeOptionsScrollPane.setVisible(false);
    
    dialogPanel.add(timeBlurCheckbox);
    dialogPanel.add(timeOptionsScrollPane);

    final Map<String, JComboBox<String>> distributionComboBoxes = new HashMap<>();
    final Map<String, JTextField> timeParameterFields = new HashMap<>();
    if (activityTypes.isEmpty()) {
      timeBlurCheckbox.setEnabled(false);
    } else {
      // The chosen label text is stored unchanged in the time-blur configuration.
      String[] distributions = {"Uniform", "Normal (Gaussian)", "Proportional"};
      for (String type : activityTypes) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        row.add(new JLabel(type + ":"));
        JComboBox<String> distCombo = new JComboBox<>(distributions);
        row.add(distCombo);
        JLabel paramLabel = new JLabel(" +/- (min):");
        row.add(paramLabel);
        JTextField paramField = new JTextField("15.0", 5);
        row.add(paramField);

        // Only relabels the parameter; the value is not converted, so 15.0 left in place means 15
        // percent after switching to Proportional.
        distCombo.addActionListener(e -> {
          String sel = (String) distCombo.getSelectedItem();
          if ("Proportional".equals(sel)) {
            paramLabel.setText(" +/- (%):");
          } else if ("Normal (Gaussian)".equals(sel)) {
            paramLabel.setText(" StdDev (min):");
          } else {
            paramLabel.setText(" +/- (min):");
          }
        });
        
        timeOptionsContentPanel.add(row);
        distributionComboBoxes.put(type, distCombo);
        timeParameterFields.put(type, paramField);
      }
    }

    // Packing the enclosing window makes the dialog grow or shrink when a section appears or
    // disappears.
    blurCoordsCheckbox.addItemListener(e -> {
      radiusScrollPane.setVisible(e.getStateChange() == ItemEvent.SELECTED);
      SwingUtilities.getWindowAncestor(dialogPanel).pack();
    });
    timeBlurCheckbox.addItemListener(e -> {
      timeOptionsScrollPane.setVisible(e.getStateChange() == ItemEvent.SELECTED);
      SwingUtilities.getWindowAncestor(dialogPanel).pack();
    });

    JRadioButton radCloneFacilities = new JRadioButton("Clone facilities along with activities", true);
    JRadioButton radReuseFacilities = new JRadioButton("Re-use existing facilities");
    ButtonGroup facGroup = new ButtonGroup();
    facGroup.add(radCloneFacilities);
    facGroup.add(radReuseFacilities);

    JCheckBox chkStrictFacilities = new JCheckBox("Strictly require matching Facility Activity Options (e.g. 'home')");
    // Disabled at first because cloning facilities is the default choice, and strict matching only
    // applies to reuse.
    chkStrictFacilities.setEnabled(false);
    radReuseFacilities.addActionListener(e -> chkStrictFacilities.setEnabled(true));
    radCloneFacilities.addActionListener(e -> chkStrictFacilities.setEnabled(false));

    JPanel facPanel = new JPanel();
    facPanel.setLayout(new BoxLayout(facPanel, BoxLayout.Y_AXIS));
    facPanel.setBorder(BorderFactory.createTitledBorder("Facility Handling"));
    facPanel.add(radCloneFacilities);
    facPanel.add(radReuseFacilities);
    facPanel.add(chkStrictFacilities);
    dialogPanel.add(facPanel);

    int result = JOptionPane.showConfirmDialog(parent, dialogPanel, "Clone Person(s)", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

    if (result == JOptionPane.OK_OPTION) {
      try {
        int numClones = Integer.parseInt(numClonesField.getText());
        // Zero or a negative count is routed through the same exception, so "0" shows the format
        // error and ends as a cancelled result.
        if (numClones <= 0) throw new NumberFormatException();
        
        boolean blurCoords = blurCoordsCheckbox.isSelected();
        Map<String, Double> blurRadii = new HashMap<>();
        if (blurCoords) {
          for (var entry : radiusFields.entrySet()) {
            // Every type's radius is parsed, so one blank or malformed field rejects the whole
            // dialog.
            blurRadii.put(entry.getKey(), Double.parseDouble(entry.getValue().getText()));
          }
        }

        boolean blurTimes = timeBlurCheckbox.isSelected();
        Map<String, PopulationManager.TimeBlurConfiguration> timeConfigs = new HashMap<>();
        if (blurTimes) {
          // Iterates the same activity types used to build the rows, so both maps hold an entry
          // for every type.
          for (String type : activityTypes) {
            String dist = (String) distributionComboBoxes.get(type).getSelectedItem();
            double param = Double.parseDouble(timeParameterFields.get(type).getText());
            timeConfigs.put(type, new PopulationManager.TimeBlurConfiguration(dist, param));
          }
        }
        return new CloningOptions(false, numClones, blurCoords, blurRadii, blurTimes, timeConfigs,
            radCloneFacilities.isSelected(), radReuseFacilities.isSelected(), chkStrictFacilities.isSelected());
      } catch (NumberFormatException e) {
        // The dialog is not reopened; control falls through to the cancelled result.
        JOptionPane.showMessageDialog(parent, "Invalid number format in one of the fields.", "Input Error", JOptionPane.ERROR_MESSAGE);
      }
    }
    return new CloningOptions(true, 0, false, null, false, null, false, false, false);
  }
}
