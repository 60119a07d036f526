/*
 * Shows a modal dialog that lets the user set the delimiter, the skipped rows and the four
 * coordinate columns of a trips CSV, and returns the chosen layout. ask builds the dialog and
 * blocks in setVisible. The constructor lays out the form, seeds the widgets from the initial
 * format and calls refresh(initial) before any listener is attached. After that, each change of
 * delimiter, typed delimiter or skip count re-reads the file head and rebuilds the pickers and the
 * preview. A picker change only runs validateChoice, which decides whether OK is enabled. OK
 * stores current() in result and Cancel or Escape stores null; ask returns that field once the
 * dialog is disposed.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Asks for the layout of a trips CSV whose head does not match {@link CsvImportFormat#DEFAULT}:
 * the delimiter, the rows to skip above the header, and the four coordinate columns.
 * A preview shows the rows below the chosen header as they will be read.
 */
public final class CsvImportFormatDialog extends JDialog {

    /**
     * The head read by readHead holds at most HEAD_LINES lines: the header line, then up to this
     * many preview rows.
     */
    private static final int PREVIEW_ROWS = 15;
    /**
     * Placeholder that is always the first item of each picker; chosen maps it to null, so
     * isComplete fails until a real column is picked.
     */
    private static final String NONE = "\u2013 choose \u2013";
    /**
     * The order must match the delimiterBox items: delimiter and selectDelimiter use an item's
     * index as the position in this array, and the OTHER item sits at index DELIMITERS.length.
     */
    private static final char[] DELIMITERS = {';', ',', '\t', '|', ' '};
    private static final String OTHER = "Other:";

    private final File file;
    private final JComboBox<String> delimiterBox = new JComboBox<>();
    private final JTextField otherDelimiter = new JTextField(2);
    private final JSpinner skipRows = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 1));
    private final JComboBox<String> startX = new JComboBox<>();
    private final JComboBox<String> startY = new JComboBox<>();
    private final JComboBox<String> endX = new JComboBox<>();
    private final JComboBox<String> endY = new JComboBox<>();
    private final DefaultTableModel preview = new DefaultTableModel() {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JLabel message = new JLabel(" ");
    private final JButton ok = new JButton("OK");

    /**
     * Also stays null when the dialog is closed without OK or Cancel, because only
     * applySelectionAndClose assigns a format.
     */
    private CsvImportFormat result; // null == cancel
    /**
     * True while refresh swaps picker models; setModel fires action events, and the picker
     * listeners skip validateChoice while it is set.
     */
    private boolean updating;

    /** Asks the user for the layout of {@code file}; {@code null} means "cancel the import". */
    public static CsvImportFormat ask(Component parent, File file, CsvImportFormat initial, String kind) {
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // A top-level window has no window ancestor, so a parent that is itself a Window becomes
        // the owner.
        if (owner == null && parent instanceof Window w) owner = w;
        CsvImportFormatDialog d = new CsvImportFormatDialog(owner, file, initial, kind);
        // The dialog is application-modal, so this returns only after dispose or hide, when result
        // already holds the outcome.
        d.setVisible(true); // blocks until disposed
        return d.result;
    }

    private CsvImportFormatDialog(Window owner, File file, CsvImportFormat initial, String kind) {
        super(owner, "CSV import settings \u2013 " + kind, Dialog.ModalityType.APPLICATION_MODAL);
        this.file = file;
        // Items are added in DELIMITERS order, then OTHER, which keeps index and array position
        // aligned.
        for (char d : DELIMITERS) delimiterBox.addItem(CsvImportFormat.describe(d));
        delimiterBox.addItem(OTHER);

        // Form: intro text, delimiter and skipped rows, then the four column pickers.
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 4, 3, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        JLabel intro = new JLabel("<html>The start and end coordinate columns of <b>"
                + escape(file.getName()) + "</b> were not found under their usual names (start_x, start_y,"
                + " end_x, end_y; separated by ';').<br>Choose how the file is laid out. The coordinate columns"
                + " are named start_x \u2026 end_y in the layer.</html>");
        c.gridx = 0; c.gridy = 0; c.gridwidth = 4;
        form.add(intro, c);
        c.gridwidth = 1;

        JPanel delimiterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        delimiterRow.add(delimiterBox);
        delimiterRow.add(otherDelimiter);
        addRow(form, c, 1, "Delimiter:", delimiterRow, "Skip rows above the header:", skipRows);
        addRow(form, c, 2, "Start X column:", startX, "Start Y column:", startY);
        addRow(form, c, 3, "End X column:", endX, "End Y column:", endY);

        JTable table = new JTable(preview);
        // Columns keep their natural width, so a wide header scrolls sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // no auto-resize -> horizontal scroller
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(760, 260));
        scroll.setBorder(BorderFactory.createTitledBorder("Preview (first " + PREVIEW_ROWS + " rows below the header)"));

        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> applySelectionAndClose());
        cancel.addActionListener(e -> closeAsCancel());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(message, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(form, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);

        // Enter presses OK, but only while validateChoice has left it enabled.
        getRootPane().setDefaultButton(ok);
        getRootPane().registerKeyboardAction(e -> closeAsCancel(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // These setters run before the listeners exist, so they trigger no refresh; the single
        // refresh(initial) then pre-selects the pickers from the initial names.
        selectDelimiter(initial.delimiter());
        skipRows.setValue(initial.skipRows());
        refresh(initial);

        // refresh(null) keeps the pickers' current names wherever the re-read header still
        // contains them.
        delimiterBox.addActionListener(e -> {
            otherDelimiter.setEnabled(OTHER.equals(delimiterBox.getSelectedItem()));
            refresh(null);
        });
        otherDelimiter.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { refresh(null); }
            @Override public void removeUpdate(DocumentEvent e) { refresh(null); }
            @Override public void changedUpdate(DocumentEvent e) { refresh(null); }
        });
        skipRows.addChangeListener(e -> refresh(null));
        for (JComboBox<String> box : List.of(startX, startY, endX, endY)) {
            // A picker change does not re-read the file; it only revalidates, and not during
            // refresh.
            box.addActionListener(e -> { if (!updating) validateChoice(); });
        }

        pack();
        setLocationRelativeTo(owner);
    }

    private static void addRow(JPanel form, GridBagConstraints c, int row, String label1, Component field1,
                               String label2, Component field2) {
        c.gridy = row;
        c.gridx = 0; c.weightx = 0;
        form.add(new JLabel(label1), c);
        c.gridx = 1; c.weightx = 1;
        form.add(field1, c);
        c.gridx = 2; c.weightx = 0;
        form.add(new JLabel(label2), c);
        c.gridx = 3; c.weightx = 1;
        form.add(field2, c);
    }

    // --- delimiter -------------------------------------------------------------------------------

    private void selectDelimiter(char d) {
        for (int i = 0; i < DELIMITERS.length; i++) {
            if (DELIMITERS[i] == d) {
                delimiterBox.setSelectedIndex(i);
                otherDelimiter.setEnabled(false);
                return;
            }
        }
        delimiterBox.setSelectedItem(OTHER);
        otherDelimiter.setText(String.valueOf(d));
        otherDelimiter.setEnabled(true);
    }

    /**
     * Example: "\t" typed as two characters gives a tab, "::" gives ':', and an empty field gives
     * 0, which refresh reports as a missing delimiter.
     */
    private char delimiter() {
        int i = delimiterBox.getSelectedIndex();
        if (i >= 0 && i < DELIMITERS.length) return DELIMITERS[i];
        String t = otherDelimiter.getText();
        if (t.equals("\\t")) return '\t';
        return t.isEmpty() ? 0 : t.charAt(0);
    }

    private CsvImportFormat current() {
        // Pickers left on NONE give null columns, so the format is incomplete until all four are
        // chosen.
        return new CsvImportFormat(delimiter(), (Integer) skipRows.getValue(),
                chosen(startX), chosen(startY), chosen(endX), chosen(endY));
    }

    private static String chosen(JComboBox<String> box) {
        Object o = box.getSelectedItem();
        return o == null || NONE.equals(o) ? null : o.toString();
    }

    // --- header / preview ------------------------------------------------------------------------

    /** Re-reads the row chosen via 'skip rows above', rebuilds the column pickers and the
     *  preview table. {@code initial!=null} only on the first pass: its choices pre-select the
     *  pickers. Afterwards the pickers keep the user's choice as long as the header has the name. */
    private void refresh(CsvImportFormat initial) {
        char d = delimiter();
        // Stops before re-reading, so the pickers and the preview keep their previous contents.
        if (d == 0) {
            message.setText("Type the delimiter character.");
            ok.setEnabled(false);
            return;
        }
        // Has no coordinate columns and serves only to split lines with the chosen delimiter.
        CsvImportFormat f = new CsvImportFormat(d, (Integer) skipRows.getValue(), null, null, null, null);
        List<String> head;
        try {
            // readHead has already skipped the physical lines, so the first line it returns is the
            // header.
            head = CsvImportFormat.readHead(file, f.skipRows());
        } catch (IOException ex) {
            message.setText("Cannot read the file: " + ex.getMessage());
            ok.setEnabled(false);
            return;
        }
        // An empty head gives an empty header: each picker holds only NONE and the preview has no
        // columns, so validation reports a single-column header.
        String[] header = head.isEmpty() ? new String[0] : f.splitLine(CsvImportFormat.stripBom(head.get(0)));

        updating = true;
        try {
            // Choices are read before the models are replaced; after that the boxes would show the
            // new models' selection.
            String[] keep = initial != null
                    ? new String[]{initial.startX(), initial.startY(), initial.endX(), initial.endY()}
                    : new String[]{chosen(startX), chosen(startY), chosen(endX), chosen(endY)};
            List<JComboBox<String>> boxes = List.of(startX, startY, endX, endY);
            for (int b = 0; b < 4; b++) {
                DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                model.addElement(NONE);
                String select = NONE;
                for (String h : header) {
                    model.addElement(h);
                    // Matching ignores case but selects the header's own spelling, and only the
                    // first match, because select stops being NONE. Example: keep "Start_X" and
                    // header "start_x" select "start_x".
                    if (keep[b] != null && h.equalsIgnoreCase(keep[b]) && NONE.equals(select)) {
                        select = h;
                    }
                }
                model.setSelectedItem(select);
                boxes.get(b).setModel(model);
            }
            // Columns are cleared before rows, and the header then defines the column set for rows
            // 1 to PREVIEW_ROWS.
            preview.setColumnCount(0);
            preview.setRowCount(0);
            for (String h : header) preview.addColumn(h);
            for (int i = 1; i < head.size() && i <= PREVIEW_ROWS; i++) {
                // DefaultTableModel fits each added row to the column count, so a row with more or
                // fewer fields than the header is padded or cut in the preview.
                preview.addRow(f.splitLine(head.get(i)));
            }
        } finally {
            // Resets the flag even if building the models throws, so later picker changes validate
            // again.
            updating = false;
        }
        validateChoice();
    }

    /** Enables OK only once four different columns were picked from a header with at least
     *  two columns, and sets the status line accordingly. */
    private void validateChoice() {
        CsvImportFormat f = current();
        // The preview has one column per header cell, so this checks the header width.
        if (preview.getColumnCount() < 2) {
            message.setText("The header is a single column \u2013 try another delimiter or skip more rows.");
        } else if (!f.isComplete()) {
            message.setText("Choose all four coordinate columns.");
        } else if (!distinct(f)) {
            message.setText("Choose four different columns.");
        } else {
            message.setText(" ");
            // This is the only branch that enables OK; every other outcome disables it below.
            ok.setEnabled(true);
            return;
        }
        ok.setEnabled(false);
    }

    private static boolean distinct(CsvImportFormat f) {
        String[] c = {f.startX(), f.startY(), f.endX(), f.endY()};
        for (int i = 0; i < 4; i++) for (int j = i + 1; j < 4; j++) {
            if (Objects.equals(c[i], c[j])) return false;
        }
        return true;
    }

    private void applySelectionAndClose() {
        // Stored before dispose, which lets the blocked setVisible in ask return and read it.
        result = current();
        dispose();
    }

    private void closeAsCancel() {
        result = null;
        dispose();
    }

    private static String escape(String s) {
        // The file name goes into the HTML intro label; '&' is replaced first so the entities
        // added for '<' and '>' are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
