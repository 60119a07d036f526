/*
 * Two-column form panel with text fields for an activity type and an end time, prefilled with the
 * given defaults; the getters return the current text, trimmed.
 */
package de.quavario.studio.population;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ActivityCreationDialog extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JTextField typeField;
    private final JTextField endTimeField;

    public ActivityCreationDialog(String defaultType, String defaultEndTime) {
        // Zero rows lets the grid grow one row per label/field pair added.
        setLayout(new GridLayout(0, 2, 5, 5));
        
        typeField = new JTextField(defaultType, 15);
        endTimeField = new JTextField(defaultEndTime, 10);

        add(new JLabel("Activity Type:"));
        add(typeField);
        add(new JLabel("End Time (HH:mm:ss):"));
        add(endTimeField);
    }

    public String getActivityType() {
        return typeField.getText().trim();
    }

    /**
     * Not checked against the HH:mm:ss shown in the label.
     */
    public String getEndTime() {
        return endTimeField.getText().trim();
    }
}
