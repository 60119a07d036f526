package de.quavario.studio;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for adding an attribute, of any of the supported types. The same
 * modal doubles as the editor for <i>existing</i> attributes: picking or
 * typing an existing name keeps its type and sets new values for it.
 *
 * <p>Pure decision logic lives in {@link #validate}; {@link #show} is the thin
 * modal on top of it.
 */
public final class DialogNewAttribute {

    /** Supported data types. */
    public enum ValueType {
        TEXT("Text", String.class),
        DECIMAL("Decimal number (Double)", Double.class),
        INTEGER("Whole number (Integer)", Integer.class),
        BOOLEAN("True / false (Boolean)", Boolean.class);

        private final String label;
        private final Class<?> javaClass;

        ValueType(String label, Class<?> javaClass) {
            this.label = label;
            this.javaClass = javaClass;
        }

        public Class<?> javaClass() {
            return javaClass;
        }

        /** The menu entry matching a stored value class; unknown classes fall back to text. */
        public static ValueType of(Class<?> clazz) {
            if (clazz == null) {
                return TEXT;
            }
            for (ValueType t : values()) {
                if (t.javaClass.equals(clazz)) {
                    return t;
                }
            }
            // common numeric classes without a direct menu entry
            if (clazz.equals(Float.class)) {
                return DECIMAL;
            }
            if (clazz.equals(Long.class) || clazz.equals(Short.class)) {
                return INTEGER;
            }
            return TEXT;
        }

        /**
         * Parses the text field into a typed value. Tolerant of a single comma
         * as a decimal separator ("2,5" → 2.5) when no point is present.
         *
         * @throws IllegalArgumentException naming the expected type when the
         *     text does not fit — the dialog shows it to the user
         */
        public Object parse(String text) {
            // Null becomes an empty string, so every numeric and boolean branch reports a parse
            // failure through its own message rather than a NullPointerException.
            String s = text == null ? "" : text.trim();
            switch (this) {
                case TEXT -> {
                    // Text keeps the untrimmed input, so leading and trailing spaces survive; the
                    // trimmed copy is used only by the typed cases.
                    return text == null ? "" : text;
                }
                case DECIMAL -> {
                    // Only a lone comma with no point counts as a decimal comma: "2,5" becomes
                    // 2.5, while "1,234.5" and "1,2,3" are passed unchanged and fail the parse.
                    if (s.indexOf(',') >= 0 && s.indexOf('.') < 0 && s.indexOf(',') == s.lastIndexOf(',')) {
                        s = s.replace(',', '.');
                    }
                    try {
                        return Double.parseDouble(s);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("'" + s + "' is not a decimal number (e.g. 2.5).");
                    }
                }
                case INTEGER -> {
                    try {
                        return Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("'" + s + "' is not a whole number (e.g. 42).");
                    }
                }
                case BOOLEAN -> {
                    // Only the literal words true and false are accepted, in any case; "yes", "1"
                    // or a blank value are refused.
                    if (s.equalsIgnoreCase("true")) {
                        return Boolean.TRUE;
                    }
                    if (s.equalsIgnoreCase("false")) {
                        return Boolean.FALSE;
                    }
                    throw new IllegalArgumentException("'" + s + "' is neither true nor false.");
                }
                default -> throw new IllegalStateException(name());
            }
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * @param name attribute name, trimmed
     * @param type the attribute's type after this operation — for an existing
     *     attribute that is its current type, never the dialog's default
     * @param value parsed value; {@code null} when the caller didn't ask for one
     * @param valueText the value as typed ({@code null} when not asked)
     */
    public record Result(String name, ValueType type, Object value, String valueText) {
    }

    private DialogNewAttribute() {
    }

    /**
     * Validation and parsing without any UI — the dialog's actual decisions.
     *
     * <p>When {@code existingType} is non-null the attribute already exists and
     * keeps that type: the menu type is ignored (it only shows the current
     * type), which is why {@link Result#type()} reports the existing one.
     *
     * @throws IllegalArgumentException with a user-facing message when anything
     *     is invalid — name, value, or a value that does not fit the type
     */
    static Result validate(String name, ValueType type, Class<?> existingType, boolean askValue, String valueText) {
        String key = name == null ? "" : name.trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Please enter an attribute name.");
        }
        // An existing attribute always wins over the menu choice, so the type cannot be changed
        // here even if the menu was somehow altered.
        ValueType effective = existingType != null ? ValueType.of(existingType) : type;
        if (!askValue) {
            return new Result(key, effective, null, null);
        }
        // only text values may be left blank
        if (effective != ValueType.TEXT && (valueText == null || valueText.trim().isEmpty())) {
            throw new IllegalArgumentException("Please enter a value for '" + key + "' (" + effective + ").");
        }
        // an existing long attribute keeps its full range and its Long value class
        if (Long.class.equals(existingType)) {
            try {
                return new Result(key, effective, Long.parseLong(valueText.trim()), valueText);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + valueText.trim() + "' is not a whole number (e.g. 42).");
            }
        }
        return new Result(key, effective, effective.parse(valueText), valueText);
    }

    private static final String NO_EXISTING = "— pick one to edit —";

    /** Two short lines, padded so the dialog width doesn't jump with the hint. */
    private static String hint(String line1, String line2) {
        // A blank second line becomes a non-breaking space so the label keeps two lines of height
        // and the dialog does not shrink.
        return "<html>" + line1 + "<br>" + (line2.isBlank() ? "&nbsp;" : line2) + "</html>";
    }

    /**
     * Modal entry dialog. {@code existingType} resolves an attribute key to its
     * current type (null = new attribute); {@code askValue} adds the value
     * field.
     *
     * <p>The attribute name can be typed or picked from the existing
     * attributes, so the dialog also serves as the editor for <i>existing</i>
     * attributes. Below the name, a hint states what the typed name will do.
     *
     * @return the confirmed entry, or {@code null} on cancel
     */
    public static Result show(
            Component parent,
            String title,
            Collection<String> existingKeys,
            Function<String, Class<?>> existingType,
            boolean askValue) {
        // Copied before sorting so the caller's collection is never reordered; a null collection
        // is treated as empty.
        List<String> keys = new ArrayList<>(existingKeys == null ? List.of() : existingKeys);
        keys.sort(String::compareToIgnoreCase);

        JTextField nameField = new JTextField(22);
        nameField.putClientProperty("JTextField.placeholderText", "type a new attribute name");
        // Two-line hint, sized to the widest of its three texts so the dialog
        // width stays stable while it switches.
        final String hintEmpty = keys.isEmpty()
            ? hint("Type the name of the new attribute.", " ")
            : hint("Type a new name, or pick an existing attribute", "to set new values for it.");
        final String hintNew = hint("New attribute.", " ");
        final String hintExisting = hint(
            askValue
                ? "Existing attribute: its values are replaced in the target rows."
                : "This attribute already exists.",
            "Its type stays. To change it: column header › Set Column Format...");
        JLabel nameHint = new JLabel();
        Dimension hintSize = new Dimension();
        // Each hint text is measured in turn and the largest width and height kept; the label is
        // then pinned to that size.
        for (String h : List.of(hintEmpty, hintNew, hintExisting)) {
            nameHint.setText(h);
            Dimension d = nameHint.getPreferredSize();
            hintSize.width = Math.max(hintSize.width, d.width);
            hintSize.height = Math.max(hintSize.height, d.height);
        }
        nameHint.setPreferredSize(hintSize);
        // The font is shrunk after measuring, so the pinned size is slightly larger than the
        // smaller text needs, which only adds slack.
        nameHint.setFont(nameHint.getFont().deriveFont(nameHint.getFont().getSize2D() - 1f));

        List<String> existingItems = new ArrayList<>();
        // The placeholder entry sits first so the dropdown can show "nothing picked" while a new
        // name is typed.
        existingItems.add(NO_EXISTING);
        existingItems.addAll(keys);
        JComboBox<String> existingBox = new JComboBox<>(existingItems.toArray(new String[0]));
        existingBox.setToolTipText("Pick an existing attribute to set new values for it");
        JComboBox<ValueType> typeBox = new JComboBox<>(ValueType.values());

        JTextField valueField = new JTextField(18);
        JComboBox<String> booleanBox = new JComboBox<>(new String[] {"true", "false"});
        CardLayout valueCards = new CardLayout();
        JPanel valuePanel = new JPanel(valueCards);
        valuePanel.add(valueField, "text");
        valuePanel.add(booleanBox, "boolean");

        // A document listener mirrors typing into the "existing" dropdown, the
        // type box and the hint; picking from the dropdown sets the name. The
        // syncing flag keeps the two from feeding back into each other.
        final boolean[] syncing = {false};
        // setSelectedItem on the dropdown fires its action listener, which would write back into
        // the name field; the flag stops that loop.
        Runnable sync = () -> {
            if (syncing[0]) {
                return;
            }
            syncing[0] = true;
            try {
                String name = nameField.getText().trim();
                Class<?> existing = existingType != null && !name.isEmpty()
                    ? existingType.apply(name) : null;
                // The dropdown only shows the name when it is among the listed keys; an existing
                // attribute the lookup knows but the list lacks leaves the placeholder shown.
                existingBox.setSelectedItem(existing != null && keys.contains(name) ? name : NO_EXISTING);
                if (existing != null) {
                    // Existing attribute: the type is fixed — show it, lock it.
                    typeBox.setSelectedItem(ValueType.of(existing));
                    typeBox.setEnabled(false);
                    nameHint.setText(hintExisting);
                } else {
                    typeBox.setEnabled(true);
                    nameHint.setText(name.isEmpty() ? hintEmpty : hintNew);
                }
                // Runs after the type box is set, so an existing Boolean attribute switches to the
                // true/false selector at once.
                valueCards.show(valuePanel,
                    typeBox.getSelectedItem() == ValueType.BOOLEAN ? "boolean" : "text");
            } finally {
                // Reset in finally so an exception in the lookup cannot leave syncing stuck and
                // silence every later update.
                syncing[0] = false;
            }
        };
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                sync.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                sync.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                sync.run();
            }
        });
        // Picking the placeholder leaves the typed name alone; setting the text then triggers the
        // document listener, which syncs the rest.
        existingBox.addActionListener(e -> {
            if (syncing[0]) {
                return;
            }
            Object picked = existingBox.getSelectedItem();
            if (picked != null && !NO_EXISTING.equals(picked)) {
                nameField.setText(picked.toString());
            }
        });
        // Changing the type by hand only needs to swap the value card; sync does that along with
        // the rest.
        typeBox.addActionListener(e -> sync.run());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        panel.add(new JLabel("Attribute name:"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(nameField, c);
        row++;
        // The dropdown row is added only when there are existing keys; the hint row then moves up
        // one.
        if (!keys.isEmpty()) {
            c.gridx = 0;
            c.gridy = row;
            c.weightx = 0;
            panel.add(new JLabel("…or edit an existing one:"), c);
            c.gridx = 1;
            c.weightx = 1;
            panel.add(existingBox, c);
            row++;
        }
        c.gridx = 1;
        c.gridy = row;
        panel.add(nameHint, c);
        row++;
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        panel.add(new JLabel("Data type:"), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(typeBox, c);
        row++;
        if (askValue) {
            c.gridx = 0;
            c.gridy = row;
            c.weightx = 0;
            panel.add(new JLabel("Value:"), c);
            c.gridx = 1;
            c.weightx = 1;
            panel.add(valuePanel, c);
        }
        // Initial run so the hint, dropdown and value card match the empty name before the dialog
        // first appears.
        sync.run();

        // The dialog reopens on each invalid entry with the typed input still in place; only
        // cancel or a valid entry ends the loop.
        while (true) {
            int choice = JOptionPane.showConfirmDialog(parent, panel, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (choice != JOptionPane.OK_OPTION) {
                return null;
            }
            String name = nameField.getText();
            // The existing type is looked up again on confirm, as the name may have changed since
            // the last sync.
            Class<?> existing = existingType == null ? null : existingType.apply(name.trim());
            ValueType type = typeBox.getSelectedItem() == ValueType.BOOLEAN
                ? ValueType.BOOLEAN
                : (ValueType) typeBox.getSelectedItem();
            // For Boolean the value comes from the selector, so it is always "true" or "false" and
            // parses.
            String valueText = type == ValueType.BOOLEAN
                ? (String) booleanBox.getSelectedItem()
                : valueField.getText();
            try {
                return validate(name, type, existing, askValue, valueText);
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(parent, ex.getMessage(), title, JOptionPane.WARNING_MESSAGE);
            }
        }
    }
}
