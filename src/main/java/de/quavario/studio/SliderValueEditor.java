package de.quavario.studio;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleToIntFunction;
import java.util.function.IntToDoubleFunction;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives a {@link JSlider} an exact-entry affordance: a right-click (popup-trigger)
 * opens a small dialog with a text field, so values can be typed instead of
 * eyeballed on the discrete slider scale. The dialog names the slider, shows the
 * current value and the allowed range, and pre-fills the field with the current
 * value. Out-of-range input is limited to the nearest end of the range and the user
 * is told so; non-numeric input is rejected with a warning.
 */
public final class SliderValueEditor {
    /** Client property holding an exact apply-straight-to-the-model hook; see {@link #setExactApplier}. */
    private static final String EXACT_APPLIER_KEY = "QuavaRio.sliderExactApplier";

    private SliderValueEditor() {}

    /**
     * Registers an exact apply-function for the slider: after the slider has been moved
     * to the nearest position, the dialog also hands the typed (range-limited) value to
     * it <em>unrounded</em>.
     */
    public static void setExactApplier(JSlider slider, DoubleConsumer applier) {
        // Stored on the slider itself, so the registration lasts as long as the slider and a later
        // call replaces it.
        slider.putClientProperty(EXACT_APPLIER_KEY, applier);
    }

    /**
     * Installs the right-click editor on {@code slider}. Entered values are limited to
     * {@code minValue..maxValue}; {@code toValue} converts a slider position into a model
     * value and {@code toPosition} the reverse. For sliders scaled by a constant factor see
     * {@link #installScaled(JSlider, String, double)}.
     */
    public static void install(JSlider slider, String label, double minValue, double maxValue,
            IntToDoubleFunction toValue, DoubleToIntFunction toPosition) {
        // The original tooltip is captured once; later updates always rebuild from it so the hint
        // never stacks up.
        String baseTooltip = slider.getToolTipText();
        updateTooltip(slider, label, baseTooltip, toValue);
        slider.addChangeListener(e -> updateTooltip(slider, label, baseTooltip, toValue));
        slider.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger fires on press on some platforms and on release on others, so
                // both are checked.
                maybeShowMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowMenu(e);
            }

            private void maybeShowMenu(MouseEvent e) {
                // Only enabled sliders react to the popup trigger.
                if (!e.isPopupTrigger() || !slider.isEnabled()) {
                    return;
                }
                JPopupMenu menu = new JPopupMenu();
                JMenuItem setValue = new JMenuItem("Set value...");
                setValue.addActionListener(ev -> showEditDialog(slider, label,
                        minValue, maxValue, toValue, toPosition));
                menu.add(setValue);
                menu.show(slider, e.getX(), e.getY());
            }
        });
    }

    /**
     * Convenience variant for sliders whose integer position represents
     * {@code value × factor}: range and positions are derived from the slider's current
     * range, so callers only need the factor (plus a label).
     */
    public static void installScaled(JSlider slider, String label, double factor) {
        // For example factor 10 on a slider 0..50 gives range 0.0..5.0, and 2.37 maps to position
        // 24, which reports 2.4.
        install(slider, label,
                slider.getMinimum() / factor, slider.getMaximum() / factor,
                pos -> pos / factor,
                value -> (int) Math.round(value * factor));
    }

    private static void showEditDialog(JSlider slider, String label, double minValue, double maxValue,
            IntToDoubleFunction toValue, DoubleToIntFunction toPosition) {
        double current = toValue.applyAsDouble(slider.getValue());
        // Pre-filled using the displayed format, so an untouched OK may apply a value rounded to
        // that format's decimals.
        JTextField field = new JTextField(format(current), 12);
        // Focus and select the field once the dialog shows it.
        field.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Requested only after the field is in the dialog; before that, focus requests
                // have no effect.
                field.requestFocusInWindow();
                field.selectAll();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {}

            @Override
            public void ancestorMoved(AncestorEvent event) {}
        });
        // Value, range and field on their own lines, stacked and left-aligned.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        panel.add(leftAligned(new JLabel("Current value: " + format(current))));
        panel.add(leftAligned(new JLabel("Range: " + format(minValue) + " to " + format(maxValue))));
        panel.add(Box.createVerticalStrut(8));
        panel.add(leftAligned(new JLabel("New value:")));
        panel.add(Box.createVerticalStrut(3));
        // Full panel width, but only one text field high.
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, field.getPreferredSize().height));
        panel.add(leftAligned(field));

        // The slider itself serves as a fallback parent if it is not in a window.
        Component parent = SwingUtilities.getWindowAncestor(slider);
        int result = JOptionPane.showConfirmDialog(
                parent != null ? parent : slider, panel,
                label, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return;
        }
        // Accept a comma as decimal separator; Double.parseDouble expects the period.
        String text = field.getText().trim().replace(',', '.');
        // Empty input is treated like cancelling, with no warning.
        if (text.isEmpty()) {
            return;
        }
        double entered;
        try {
            entered = Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(parent != null ? parent : slider,
                    "'" + field.getText().trim() + "' is not a number.",
                    label, JOptionPane.WARNING_MESSAGE);
            return;
        }
        // NaN passes through max and min as NaN, and then differs from itself in the check below.
        double clamped = Math.max(minValue, Math.min(maxValue, entered));
        // The converted position is kept within the slider's own range.
        int position = Math.max(slider.getMinimum(),
                Math.min(slider.getMaximum(), toPosition.applyAsInt(clamped)));
        // setValue fires the change listeners, so the tooltip and any slider-bound model update
        // before the exact applier runs.
        slider.setValue(position);
        // Reported from the slider position, rounding included.
        double applied = toValue.applyAsDouble(slider.getValue());
        // With an exact applier registered, it receives the unrounded value, which is
        // then the one reported.
        Object exactApplier = slider.getClientProperty(EXACT_APPLIER_KEY);
        if (exactApplier instanceof DoubleConsumer) {
            ((DoubleConsumer) exactApplier).accept(clamped);
            applied = clamped;
        }
        // Compares the range-limited value, not the slider rounding, so snapping to a position
        // alone produces no message.
        if (clamped != entered) {
            // Tell the user about the limiting instead of clamping silently.
            JOptionPane.showMessageDialog(parent != null ? parent : slider,
                    "The value was limited to the slider range and set to "
                            + format(applied) + ".",
                    label, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Left-aligns a dialog line: BoxLayout centers items by default. */
    private static Component leftAligned(JComponent component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    /** Appends the current value and the right-click hint to the slider tooltip. */
    private static void updateTooltip(JSlider slider, String label, String baseTooltip, IntToDoubleFunction toValue) {
        String value = format(toValue.applyAsDouble(slider.getValue()));
        String hint = label + ": " + value + " (right-click to enter a value)";
        slider.setToolTipText(baseTooltip != null && !baseTooltip.isEmpty()
                ? "<html>" + baseTooltip + "<br>" + hint + "</html>"
                : hint);
    }

    /** Compact number format with a period as decimal separator: no decimals from 1000 up,
     *  two from 10, three from 1, otherwise at most five. */
    static String format(double value) {
        double magnitude = Math.abs(value);
        String pattern;
        // For example 1234.56 shows "1235", 12.345 shows "12.35", 0.000001 shows "0".
        if (magnitude >= 1000.0) {
            pattern = "0";
        } else if (magnitude >= 10.0) {
            pattern = "0.##";
        } else if (magnitude >= 1.0) {
            pattern = "0.###";
        } else {
            pattern = "0.#####";
        }
        // Locale.US keeps the period as decimal separator whatever the default locale is, matching
        // the parser.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
