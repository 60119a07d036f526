/*
 * A modal Swing dialog lets the user map the columns of a delimited, possibly compressed file onto
 * X, Y, start time, end time and value before the data is loaded. The constructor builds the form
 * and then calls updateHeaders, which reads the header line, refills the combo boxes through
 * fillBoxes, preselects the columns guessed by XyTimeCsv and previews up to 15 data rows. Changing
 * the skip-rows spinner runs updateHeaders again, and describeAttributes keeps a label in step
 * with whichever columns remain unassigned. After the dialog closes, callers check isConfirmed and
 * read getLoadConfig.
 */
package de.quavario.studio.xyt;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog to configure loading a delimited file (CSV, ...) as XY-Time data.
 * Auto-detects the coordinate, time and value columns and lets the user
 * override them. Other columns can be loaded as attributes.
 */
public class XyTimeConfigDialog extends JDialog {

    /**
     * Prefixes the first entry of the time, end and value boxes, so in those boxes header i sits
     * at index i + 1, which the getters undo.
     */
    private static final String NONE = "(none)";
    /**
     * The mode labels double as the keys that isOnePointPerRow and updateHeaders compare with
     * equals, so the visible text and the logic change together.
     */
    private static final String MODE_PER_ROW = "One point per row";
    private static final String MODE_MERGE = "Rows at the same location form one point (time series)";

    /**
     * Becomes true only through OK after the X/Y check passes; Cancel or any other close leaves it
     * false.
     */
    private boolean confirmed = false;

    private final JSpinner skipRowsSpinner;

    private final JComboBox<String> xColBox = new JComboBox<>();
    private final JComboBox<String> yColBox = new JComboBox<>();
    private final JComboBox<String> timeColBox = new JComboBox<>();
    private final JComboBox<String> endColBox = new JComboBox<>();
    private final JComboBox<String> valColBox = new JComboBox<>();
    private final JComboBox<String> modeBox = new JComboBox<>(new String[]{MODE_PER_ROW, MODE_MERGE});
    private final JCheckBox attributesBox =
            new JCheckBox("Load every other column as an attribute", true);
    private final JLabel attributesLabel = new JLabel(" ");

    private final JTable previewTable = new JTable();
    /**
     * Column names of the current header, empty when there is no header line or reading failed;
     * describeAttributes indexes into it using the box selections.
     */
    private String[] headers = new String[0];

    public XyTimeConfigDialog(JFrame parent, File file) {
        super(parent, "Load CSV with Coordinates (XY-Time Data)", true);
        setLayout(new BorderLayout(10, 10));
        setSize(860, 620);
        setLocationRelativeTo(parent);

        // --- Header: icon + column assignment -----------------------------
        JPanel headerPanel = new JPanel(new BorderLayout(20, 10));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        JLabel iconLabel = new JLabel(new FlatSVGIcon("logos/xyGrid.svg", 64, 64));
        iconLabel.setVerticalAlignment(JLabel.TOP);
        headerPanel.add(iconLabel, BorderLayout.WEST);

        // Starts at 0 and accepts 0 to 100 skipped lines in steps of 1.
        skipRowsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
        JPanel configPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        // Each addRow returns the next free grid row, so the form rows appear in call order.
        row = addRow(configPanel, c, row, "Rows to skip before the header:", skipRowsSpinner);
        row = addRow(configPanel, c, row, "X coordinate column:", xColBox);
        row = addRow(configPanel, c, row, "Y coordinate column:", yColBox);
        row = addRow(configPanel, c, row, "Time / start time column:", timeColBox);
        row = addRow(configPanel, c, row, "End time column:", endColBox);
        row = addRow(configPanel, c, row, "Value column:", valColBox);
        row = addRow(configPanel, c, row, "Points:", modeBox);
        // The checkbox and its summary label sit in column 1 under the last form row, leaving the
        // label column empty.
        c.gridx = 1;
        c.gridy = row++;
        configPanel.add(attributesBox, c);
        c.gridy = row;
        configPanel.add(attributesLabel, c);
        headerPanel.add(configPanel, BorderLayout.CENTER);

        timeColBox.setToolTipText("Empty cells count as \"from the start\". Without a time column the data is static.");
        endColBox.setToolTipText("A row is shown from its time up to its end time; an empty cell means \"until the end\".");
        valColBox.setToolTipText("The number the styler's \"value\" compares. Without a value column every row counts as 1.");
        modeBox.setToolTipText("One point per row keeps every row with all its attributes, e.g. activities or stops. "
                + "A time series merges rows at the same coordinate, e.g. a grid of measured values.");

        // --- Center: data preview -----------------------------------------
        previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane scrollPane = new JScrollPane(previewTable);
        scrollPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 15, 0, 15),
                BorderFactory.createTitledBorder("Data Preview")));

        // --- Bottom: OK / Cancel ------------------------------------------
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 10, 15));
        JButton btnOk = new JButton("OK");
        JButton btnCancel = new JButton("Cancel");
        btnOk.addActionListener(e -> {
            // X and Y have no "(none)" entry, so an index of -1 only occurs when the boxes are
            // empty because no header was read; equal indices are rejected as well.
            if (getXCol() < 0 || getYCol() < 0 || getXCol() == getYCol()) {
                JOptionPane.showMessageDialog(this,
                        "Please choose two different columns for X and Y.",
                        "Coordinates Missing", JOptionPane.WARNING_MESSAGE);
                return;
            }
            confirmed = true;
            dispose();
        });
        btnCancel.addActionListener(e -> dispose());
        btnPanel.add(btnOk);
        btnPanel.add(btnCancel);

        add(headerPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        // The first read uses 0 skipped rows, which matches the spinner's initial value; the
        // listener is attached afterwards and re-reads the whole file on every change.
        updateHeaders(file, 0);
        skipRowsSpinner.addChangeListener(e -> updateHeaders(file, (Integer) skipRowsSpinner.getValue()));

        // One listener is shared by all five column boxes and the checkbox, so any change of
        // selection rebuilds the attribute summary.
        ActionListener describe = e -> describeAttributes();
        for (JComboBox<String> box : List.of(xColBox, yColBox, timeColBox, endColBox, valColBox)) {
            box.addActionListener(describe);
        }
        attributesBox.addActionListener(describe);
        describeAttributes();

        UIUtils.addCloseOnWShortcut(this);
    }

    /** Add a "label: field" row to the given GridBag panel. */
    private static int addRow(JPanel panel, GridBagConstraints c, int row, String label, Component field) {
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
        return row + 1;
    }

    /** Reads the header line (after skipping rows), detects columns and shows a preview. */
    private void updateHeaders(File file, int skipRows) {
        // The try-with-resources closes the reader on every path, including the early return for
        // an empty header.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(MStudioStreams.openMaybeCompressed(file)))) {
            // Skipped lines are discarded unparsed; if the file has fewer lines than requested,
            // the next readLine returns null and the empty-header branch runs.
            for (int i = 0; i < skipRows; i++) reader.readLine();
            String headerLine = reader.readLine();

            // With no header line the boxes are cleared and the preview is emptied, and the method
            // returns before the describeAttributes call at its end.
            if (headerLine == null) {
                headers = new String[0];
                previewTable.setModel(new DefaultTableModel());
                fillBoxes();
                return;
            }

            // The delimiter is detected from the header alone and reused to split each preview
            // row.
            char delimiter = XyTimeCsv.detectDelimiter(headerLine);
            headers = XyTimeCsv.split(headerLine, delimiter);
            fillBoxes();

            // Detect columns and show them. The end time column must not be
            // the same as the time column.
            int x = XyTimeCsv.guessX(headers);
            int y = XyTimeCsv.guessY(headers);
            int time = XyTimeCsv.guessTime(headers);
            int end = XyTimeCsv.guessEndTime(headers);
            int value = XyTimeCsv.guessValue(headers);
            // If both guesses land on the same column, the end time is dropped; for example, time
            // 3 and end 3 give end -1, which selects "(none)" in the end box.
            if (end == time) end = -1;

            // The fallbacks take column 0 for X and column 1 for Y, or column 0 when there is only
            // one header, in which case OK refuses the equal pair.
            xColBox.setSelectedIndex(x >= 0 ? x : 0);
            yColBox.setSelectedIndex(y >= 0 ? y : Math.min(1, headers.length - 1));
            // Adding 1 maps "not found" (-1) to the "(none)" entry at index 0, and for example
            // time 2 to index 3, "[2] name".
            timeColBox.setSelectedIndex(time + 1);
            endColBox.setSelectedIndex(end + 1);
            valColBox.setSelectedIndex(value + 1);

            // Without a value column the rows stand alone.
            modeBox.setSelectedItem(value >= 0 ? MODE_MERGE : MODE_PER_ROW);

            DefaultTableModel tableModel = new DefaultTableModel(headers, 0);
            // Reads at most 15 data rows; DefaultTableModel pads or cuts each row to the header's
            // column count.
            for (int i = 0; i < 15; i++) {
                String dataLine = reader.readLine();
                if (dataLine == null) break;
                tableModel.addRow(XyTimeCsv.split(dataLine, delimiter));
            }
            previewTable.setModel(tableModel);

        } catch (Exception e) {
            e.printStackTrace();
            headers = new String[0];
            previewTable.setModel(new DefaultTableModel());
            fillBoxes();
            JOptionPane.showMessageDialog(this,
                    "The file could not be read: " + e.getMessage(),
                    "Read Error", JOptionPane.ERROR_MESSAGE);
        }
        // Reached after a successful read or a caught error, so the attribute label matches the
        // refilled boxes.
        describeAttributes();
    }

    /** Fills the column boxes with the names of the detected header. */
    private void fillBoxes() {
        // All five boxes are emptied first so that a re-read after changing the skip count does
        // not keep stale column names.
        for (JComboBox<String> box : List.of(xColBox, yColBox, timeColBox, endColBox, valColBox)) {
            box.removeAllItems();
        }
        // Only the time, end and value boxes get a "(none)" entry at index 0, because X and Y are
        // mandatory.
        timeColBox.addItem(NONE + " - static data");
        endColBox.addItem(NONE);
        valColBox.addItem(NONE + " - every row counts as 1");
        for (int i = 0; i < headers.length; i++) {
            // The index prefix keeps items distinct even when two headers share a name.
            String item = "[" + i + "] " + headers[i];
            xColBox.addItem(item);
            yColBox.addItem(item);
            timeColBox.addItem(item);
            endColBox.addItem(item);
            valColBox.addItem(item);
        }
    }

    /** Lists the columns that will be loaded as attributes. */
    private void describeAttributes() {
        // With attributes switched off, the summary says so and the header list is ignored.
        if (!attributesBox.isSelected()) {
            attributesLabel.setText("Only the columns chosen above are read.");
            return;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < headers.length; i++) {
            // Unset columns report -1, which never equals a valid index, so only actually chosen
            // columns are excluded.
            if (i == getXCol() || i == getYCol() || i == getTimeCol()
                    || i == getEndCol() || i == getValueCol()) continue;
            names.add(headers[i]);
        }
        String text = names.isEmpty() ? "No further columns." : "Attributes: " + String.join(", ", names);
        // The label is capped at 110 characters; for example, a 150-character text becomes its
        // first 107 characters plus "...", while the tooltip keeps the full list.
        attributesLabel.setText(text.length() > 110 ? text.substring(0, 107) + "..." : text);
        attributesLabel.setToolTipText(String.join(", ", names));
    }

    public boolean isConfirmed() { return confirmed; }
    public int getSkipRows() { return (Integer) skipRowsSpinner.getValue(); }
    /**
     * X and Y map directly to header indices because their boxes have no "(none)" entry; the value
     * is -1 only while a box is empty.
     */
    public int getXCol() { return xColBox.getSelectedIndex(); }
    public int getYCol() { return yColBox.getSelectedIndex(); }
    /** -1 if no time column was chosen. */
    public int getTimeCol() { return timeColBox.getSelectedIndex() - 1; }
    /** -1 if no end time column was chosen. */
    public int getEndCol() { return endColBox.getSelectedIndex() - 1; }
    /** -1 if no value column was chosen. */
    public int getValueCol() { return valColBox.getSelectedIndex() - 1; }
    /** True if every row becomes its own point, false if rows with the same
     *  coordinate pair merge into one point with a time series. */
    public boolean isOnePointPerRow() { return MODE_PER_ROW.equals(modeBox.getSelectedItem()); }

    /**
     * Collects the current widget state on each call, in the argument order that LoadConfig's
     * constructor expects.
     */
    public XyTimeManager.LoadConfig getLoadConfig() {
        return new XyTimeManager.LoadConfig(getSkipRows(), getXCol(), getYCol(), getTimeCol(),
                getEndCol(), getValueCol(), isOnePointPerRow(), attributesBox.isSelected());
    }
}
