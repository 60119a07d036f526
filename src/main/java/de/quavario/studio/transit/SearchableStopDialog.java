/*
 * Shows a modal list of stop facilities and lets the user pick one, narrowing the list live as
 * text is typed into the search field. Each keystroke makes filterList rebuild the list model from
 * the full stop list, keeping stops whose id or name contains the text, ignoring case. OK or a
 * double-click stores the selected stop and closes the dialog, and Cancel stores null. Callers
 * show the dialog, which blocks while it is open, and then read the choice with getSelectedStop.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.pt.PtStopFacility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SearchableStopDialog extends JDialog {
    private JList<PtStopFacility> stopList;
    private DefaultListModel<PtStopFacility> listModel;
    private JTextField searchField;
    private JButton okButton;
    /**
     * Only the OK and Cancel handlers write this, so closing the window any other way leaves it
     * null.
     */
    private PtStopFacility selectedStop = null;
    private final List<PtStopFacility> allAvailableStops;

    public SearchableStopDialog(JFrame parent, List<PtStopFacility> availableStops) {
        // The true flag makes the dialog modal, so showing it blocks the caller until it is
        // disposed or hidden.
        super(parent, "Select Stop Facility to Add", true); 
        this.allAvailableStops = availableStops;

        // Initialize components
        searchField = new JTextField(30);
        listModel = new DefaultListModel<>();
        allAvailableStops.forEach(listModel::addElement);
        stopList = new JList<>(listModel);
        stopList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stopList.setVisibleRowCount(15);
        stopList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The super call applies the selection and focus colours; only the text is then
                // replaced.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof PtStopFacility stop) {

                    String displayText;
                    String name = stop.getPtStopName(); 

                    // Check if a custom name exists and is meaningful (not just the ID)
                    if (name != null && !name.trim().isEmpty() && !name.equals(stop.getId().toString())) {
                        // If name exists, show: ID (Name)
                        displayText = stop.getId().toString() + " (" + name + ")";
                    } else {
                        // Otherwise, just show the ID
                        displayText = stop.getId().toString();
                    }
                    setText(displayText);

                }
                return this;
            }
        });
        stopList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() == 2) { 
                    // A double-click goes through the OK button so that the same empty-selection
                    // check applies; okButton is assigned further down, but this only runs on a
                    // click after construction has finished.
                    okButton.doClick();
                }
            }
        });


        okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");

        // Layout setup
        JPanel searchPanel = new JPanel(new BorderLayout(5, 5));
        searchPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        searchPanel.add(new JLabel("Filter by ID or Name:"), BorderLayout.WEST);
        searchPanel.add(searchField, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        setLayout(new BorderLayout());
        add(searchPanel, BorderLayout.NORTH);
        add(new JScrollPane(stopList), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);


        // Event Handlers

        // Live Filtering logic
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                filterList();
            }
            public void removeUpdate(DocumentEvent e) {
                filterList();
            }
            public void changedUpdate(DocumentEvent e) {
                filterList();
            }
        });

        // OK button action
        okButton.addActionListener(e -> {
            // The selection is null when the filter left nothing selected; the warning then
            // appears and the dialog stays open.
            selectedStop = stopList.getSelectedValue();
            if (selectedStop != null) {
                dispose(); 
            } else {
                JOptionPane.showMessageDialog(this, "Please select a stop from the list.", "No Selection", JOptionPane.WARNING_MESSAGE);
            }
        });

        // Cancel button action
        cancelButton.addActionListener(e -> {
            selectedStop = null;
            dispose(); 
        });

        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent); // Center the dialog relative to the parent window
    }


    private void filterList() {
        // Surrounding spaces are dropped and case is ignored, so "  Main " is matched as "main"
        // against both the id and the name.
        String filterText = searchField.getText().toLowerCase().trim();
        // The model is rebuilt from the full stop list each time, so removing characters brings
        // back stops that were hidden earlier.
        listModel.clear();

        if (filterText.isEmpty()) {
            allAvailableStops.forEach(listModel::addElement);
        } else {

            allAvailableStops.stream()
                    .filter(stop -> {
                        boolean matchesId = stop.getId().toString().toLowerCase().contains(filterText);
                        boolean matchesName = stop.getPtStopName() != null && stop.getPtStopName().toLowerCase().contains(filterText);
                        return matchesId || matchesName;
                    })
                    .forEach(listModel::addElement);
        }

        // Pre-selecting the first match lets Enter choose it without a click, for example after
        // typing enough text to leave a single stop.
        if (!listModel.isEmpty()) {
            stopList.setSelectedIndex(0);
        }
    }

    /**
     * Returns null unless the dialog was closed through OK with a stop selected.
     */
    public PtStopFacility getSelectedStop() {
        return selectedStop;
    }
}
