/*
 * Builds a modal Swing form for one signal building block type and seeds every field from
 * defaults(type). After OK it copies the edited values back into that same Params object and
 * returns it; Cancel or closing the window gives null. Fields the type does not show (lane split,
 * lane spacing, pedestrian red time) keep their default values, because their spinners stay null
 * and are skipped when the values are read back.
 */
package de.quavario.studio.signals;

import de.quavario.simInfra.signals.SignalBuildingBlocks;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * "What should be built?" for the traffic-signal building blocks: direction, length, lane layout
 * for blocks with separate lanes, speed, capacity, modes and the signal timing.
 *
 * <p>Returns {@code null} when the designer cancels.</p>
 */
public final class SignalBuildingBlockDialog {

    private SignalBuildingBlockDialog() {
    }

    public static SignalBuildingBlocks.Params ask(Component parent, SignalBuildingBlocks.Type type) {
        SignalBuildingBlocks.Params p = defaults(type);
        boolean pedestrian = type == SignalBuildingBlocks.Type.PEDESTRIAN_CROSSING;

        JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        // Each default must lie between its spinner's min and max, because SpinnerNumberModel
        // rejects a start value outside that range with an IllegalArgumentException; the
        // pedestrian crossing's 100 m link, for example, sits inside 20 to 5000.
        JSpinner bearing = spinner(form, pedestrian ? "Direction of the link (°, 0 = north):"
                : "Bearing of the first arm (°, 0 = north):", p.bearingDeg, 0.0, 359.0, 15.0);
        JSpinner length = spinner(form, pedestrian ? "Link length (m):" : "Arm length (m):",
                p.armLength, 20.0, 5000.0, 10.0);
        // These stay null for blocks without separate lanes, and the null checks after OK rely on
        // that.
        JSpinner split = null;
        JSpinner spacing = null;
        if (type.hasSeparateLanes()) {
            split = spinner(form, "Lanes branch off before the junction (m):", p.splitDistance, 20.0, 1000.0, 10.0);
            spacing = spinner(form, "Sideways distance between lanes (m):", p.laneSpacing, 1.0, 20.0, 0.5);
        }
        JSpinner speed = spinner(form, "Freespeed (km/h):", p.freespeedKmh, 5.0, 200.0, 5.0);
        JSpinner capacity = spinner(form, "Capacity per lane (veh/h):", p.capacityPerLane, 50.0, 5000.0, 50.0);
        form.add(new JLabel("Modes (comma-separated):"));
        JTextField modes = new JTextField(String.join(",", p.modes));
        form.add(modes);

        JSpinner cycle = spinner(form, "Cycle time (s):", p.cycleTime, 10.0, 600.0, 5.0);
        JSpinner gap = spinner(form, "Gap between the phases (s):", p.intergreen, 0.0, 30.0, 1.0);
        JSpinner pedGreen = pedestrian
                ? spinner(form, "Red for cars while pedestrians cross (s):", p.pedestrianGreen, 3.0, 300.0, 1.0)
                : null;

        JPanel message = new JPanel(new BorderLayout(6, 8));
        message.add(new JLabel("<html><div style='width:380px'><i>" + type.getDescription() + "</i></div></html>"),
                BorderLayout.NORTH);
        message.add(form, BorderLayout.CENTER);
        message.add(new JLabel("<html><div style='width:380px'>Inserted into the network in edit mode, "
                + "with its own signal system; one Undo removes both.</div></html>"), BorderLayout.SOUTH);

        int answer = JOptionPane.showConfirmDialog(parent, message, "Insert " + type.getLabel(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Any answer other than OK, including closing the window, counts as cancel.
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }

        p.bearingDeg = number(bearing);
        p.armLength = number(length);
        if (split != null) {
            p.splitDistance = number(split);
        }
        if (spacing != null) {
            p.laneSpacing = number(spacing);
        }
        p.freespeedKmh = number(speed);
        p.capacityPerLane = number(capacity);
        // Modes are split on commas, trimmed, and blank entries dropped; the LinkedHashSet keeps
        // the typed order and drops repeats, so " car, bike,,car" becomes car, bike.
        Set<String> chosen = new LinkedHashSet<>();
        for (String m : modes.getText().split(",")) {
            if (!m.isBlank()) {
                chosen.add(m.trim());
            }
        }
        // Text with no usable mode keeps the default modes rather than setting an empty set.
        if (!chosen.isEmpty()) {
            p.modes = chosen;
        }
        // Timing fields hold whole seconds, so the spinner's double is rounded: 90.5 becomes 91.
        p.cycleTime = (int) Math.round(number(cycle));
        p.intergreen = (int) Math.round(number(gap));
        if (pedGreen != null) {
            p.pedestrianGreen = (int) Math.round(number(pedGreen));
        }
        return p;
    }

    /** The default parameters before the dialog asks: the type's default cycle, and a 100 m link
     *  for the pedestrian crossing. */
    public static SignalBuildingBlocks.Params defaults(SignalBuildingBlocks.Type type) {
        SignalBuildingBlocks.Params p = new SignalBuildingBlocks.Params();
        p.cycleTime = type.defaultCycle();
        if (type == SignalBuildingBlocks.Type.PEDESTRIAN_CROSSING) {
            p.armLength = 100;
        }
        return p;
    }

    private static JSpinner spinner(JPanel form, String label, double value, double min, double max, double step) {
        form.add(new JLabel(label));
        JSpinner s = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        form.add(s);
        return s;
    }

    private static double number(JSpinner s) {
        // The model was built from doubles, so its value is a Number whose doubleValue returns the
        // spinner's number unchanged.
        return ((Number) s.getValue()).doubleValue();
    }
}
