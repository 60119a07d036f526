package de.quavario.studio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * A scrollable, styled dialog displaying all application keyboard shortcuts.
 */
public class KeyboardShortcutsDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs the Shortcuts Dialog with a formatted JTable.
     * @param parent The parent frame.
     */
    public KeyboardShortcutsDialog(JFrame parent) {
        // Modal: the parent frame stays blocked until this dialog is disposed, and the dialog is
        // centred on that parent further down.
        super(parent, "Keyboard Shortcuts", true);

        // 1. Determine OS-specific modifier key (Cmd for Mac, Ctrl otherwise)
        String os = System.getProperty("os.name").toLowerCase();
        // Only the label text depends on the OS; the key bindings themselves are registered
        // elsewhere, so these strings must be kept in step with them by hand.
        String modKey = os.contains("mac") ? "Cmd" : "Ctrl";

        // 2. Define table columns
        String[] columnNames = {"Shortcut", "Action"};

        // 3. Define table data (HTML rows are bold section headers)
        Object[][] data = {
        	{"<html><b>--- General ---</b></html>", ""},
        	{modKey + " + N", "Open a new session"},
        	{modKey + " + Q", "Quit"}, 
            {modKey + " + W", "Close Window"},
            {modKey + " + Z", "Undo last action"},
            {modKey + " + Y / " + modKey + " + Shift + Z", "Redo last action"},
            {"Esc", "Deselect all elements"},
            {modKey + " + D or Delete / Backspace", "Delete selected elements"},
            {modKey + " + C", "Copy the selected nodes and links"},
            {modKey + " + V", "Paste copied nodes and links at the mouse (network in edit mode)"},
            {modKey + " + S", "Export all files (Save)"},
            {modKey + " + O", "Load network file (Open)"},
            {modKey + " + E", "Edit attributes of selected element(s)"},
            {modKey + " + P", "Take a screenshot"},
            
            {"<html><b>--- View Navigation ---</b></html>", ""},
            {modKey + " + 0", "Zoom to fit all layers (Extent)"},
            {modKey + " + F", "Search a place (city, region, address); Esc closes it"},
            
            {"<html><b>--- Animation Control ---</b></html>", ""},
            {modKey + " + Right Arrow", "Play animation / Speed up"},
            {modKey + " + Left Arrow", "Slow down animation"},
            {modKey + " + Down Arrow", "Stop animation"},
            {modKey + " + G", "Go to a specific time"}
        };

        // 4. Initialize the Table Model (Read-only)
        DefaultTableModel model = new DefaultTableModel(data, columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Returning false for every cell makes the rows, section headers included,
                // read-only display text.
                return false; // Make table strictly read-only
            }
        };

        // 5. Initialize and Style the Table
        JTable table = new JTable(model);
        table.setFillsViewportHeight(true);
        table.setFont(new Font("SansSerif", Font.PLAIN, 14));
        // Grows from the look-and-feel's default height instead of setting a fixed value, so the 4
        // px padding holds on any platform.
        table.setRowHeight(table.getRowHeight() + 4); // Increase row height slightly for padding

        // Column width adjustments
        TableColumnModel columnModel = table.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(180); // Shortcut column
        // Capping the shortcut column leaves the extra width to the action column when the dialog
        // is resized.
        columnModel.getColumn(0).setMaxWidth(200); 
        columnModel.getColumn(1).setPreferredWidth(350); // Action column

        // 6. Build the Layout
        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        
        // Wrap table in a ScrollPane (No fixed height, lets it scroll vertically if needed)
        JScrollPane scrollPane = new JScrollPane(table);
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        // 7. Bottom Button Panel
        JButton closeButton = new JButton("Close");
        // dispose() releases the dialog; the constructor builds the table fresh on every open, so
        // nothing is reused.
        closeButton.addActionListener(e -> dispose());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(closeButton);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        // 8. Final Assembly
        setContentPane(contentPanel);
        
        // Set a comfortable default size so the user doesn't have to scroll right away
        setPreferredSize(new Dimension(550, 450));
        // pack() has to run after the preferred size is set, or the 550x450 default would not
        // apply.
        pack();

        // Must follow pack(), because centring uses the dialog's final size.
        setLocationRelativeTo(parent);
        
        // Enable the W shortcut to close the window
        UIUtils.addCloseOnWShortcut(this);
    }
}
