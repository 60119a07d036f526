/*
 * Shows a modal picker of transit lines on the left and the routes of the selected line on the
 * right, and opens the chosen route in EditorDialogSchedule. Lines come from the manager's line
 * map, sorted by the text of their ids. Selecting a line rebuilds the route list through
 * updateRouteList, which tries to keep a route with the same id selected. Before a route is
 * edited, both the line and the route are looked up again by id in the current schedule. The edit
 * button's enabled state is recomputed after every change to either list, so it follows whether a
 * route is selected.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * A dialog that allows the user to select a specific transit line and then a specific route
 * within that line to edit using the {@link EditorDialogSchedule}.
 */
public class TransitLineRouteSelectorDialog extends JDialog {

	private JList<TransitLineWrapper> lineList;
    private JList<TransitRouteWrapper> routeList;
    /**
     * The models hold wrapper objects and are cleared and refilled in place, never replaced, so
     * the JLists stay bound to the same models.
     */
    private DefaultListModel<TransitLineWrapper> lineListModel;
    private DefaultListModel<TransitRouteWrapper> routeListModel; 

    /**
     * Enabled only while the route list has a selection; the listeners, updateRouteList,
     * refreshLineList and the constructor all set it.
     */
    private JButton editButton;

    private TransitManager transitManager;
    private Network network; 
    private QuavaRioPanel networkPanel;
    
    /**
     * Matched against the lines by id, not by identity, and used only while the constructor builds
     * the lists.
     */
    private PtLine preSelectedLine;  // Optional: line that should be pre-selected in the dialog 

    /** Wrapper class for PtLine to display its ID in JList */
    private static class TransitLineWrapper {
        PtLine line;
        public TransitLineWrapper(PtLine line) { this.line = line; }
        /**
         * JList renders each element through toString, so the cell shows the line id as text.
         */
        @Override public String toString() { return line.getId().toString(); }
        
        @Override 
        public boolean equals(Object obj) { // IMPORTANT for re-selection and comparisons
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            TransitLineWrapper other = (TransitLineWrapper) obj;
            if (line == null) return other.line == null;
            if (other.line == null) return false;
            return line.getId().equals(other.line.getId());
        }

        @Override 
        public int hashCode() { // IMPORTANT for JList and Collection operations
            // Kept consistent with equals by hashing the same id; a wrapper with a null line
            // hashes to 0 and equals only another null-line wrapper.
            return line != null ? line.getId().hashCode() : 0;
        }
    }

    /** Wrapper class for PtRoute to display its ID in JList */
    private static class TransitRouteWrapper {
        PtRoute route;
        public TransitRouteWrapper(PtRoute route) { this.route = route; }
        @Override public String toString() { return route.getId().toString(); }

        @Override 
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            TransitRouteWrapper other = (TransitRouteWrapper) obj;
            if (route == null) return other.route == null;
            if (other.route == null) return false;
            return route.getId().equals(other.route.getId());
        }
        
        @Override 
        public int hashCode() {
            return route != null ? route.getId().hashCode() : 0;
        }
    }

    /**
     * Delegates with no pre-selected line. Only this constructor registers the close-on-W
     * shortcut; the five-argument constructor does not add it.
     */
    public TransitLineRouteSelectorDialog(JFrame parent, TransitManager transitManager, Network network, QuavaRioPanel networkPanel) {
    	this(parent, transitManager, network, networkPanel, null);
    	UIUtils.addCloseOnWShortcut(this);
    }
    
    /**
     * Builds the two lists and the buttons, wires the listeners, then selects the starting line,
     * which fills the route list through the line listener.
     */
    public TransitLineRouteSelectorDialog(JFrame parent, TransitManager transitManager, Network network, QuavaRioPanel networkPanel, PtLine preSelectedLine) {
        super(parent, "Select Transit Route to Edit", true);
        this.transitManager = transitManager;
        this.network = network;
        this.networkPanel = networkPanel;
        this.preSelectedLine = preSelectedLine;
        
        setSize(600, 400);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10,10));

        lineListModel = new DefaultListModel<>();
        routeListModel = new DefaultListModel<>();
        
        // Stays null when no line is pre-selected or no loaded line has the pre-selected id; in
        // that case the first line is chosen instead.
        TransitLineWrapper wrapperToSelectInList = null;

        // Populate Line List
        Map<Id<PtLine>, PtLine> linesMap = transitManager.getTransitLines();
        List<PtLine> sortedLines = new ArrayList<>(linesMap.values());
        // Sorting is by id text, so it is lexicographic: for example "10" comes before "9".
        sortedLines.sort(Comparator.comparing(l -> l.getId().toString()));
        for (PtLine line : sortedLines) {
            TransitLineWrapper wrapper = new TransitLineWrapper(line);
            lineListModel.addElement(wrapper);
            if (this.preSelectedLine != null && line.getId().equals(this.preSelectedLine.getId())) {
                wrapperToSelectInList = wrapper;
            }
        }

        lineList = new JList<>(lineListModel);
        lineList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane lineScrollPane = new JScrollPane(lineList);
        lineScrollPane.setBorder(new TitledBorder("Transit Lines"));
        // A width of 250 and a height of 0 fix only the width, because BorderLayout stretches the
        // WEST component to the panel's height.
        lineScrollPane.setPreferredSize(new Dimension(250,0)); 

        routeList = new JList<>(routeListModel);
        routeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane routeScrollPane = new JScrollPane(routeList);
        routeScrollPane.setBorder(new TitledBorder("Routes for Selected Line"));
        routeScrollPane.setPreferredSize(new Dimension(300,0)); 

        JPanel listPanel = new JPanel(new BorderLayout(10,0)); // Horizontal gap
        listPanel.add(lineScrollPane, BorderLayout.WEST);
        listPanel.add(routeScrollPane, BorderLayout.CENTER);
        add(listPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        editButton = new JButton("Edit Selected Route");
        editButton.setEnabled(false); 
        JButton cancelButton = new JButton("Cancel");

        buttonPanel.add(editButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // Acts only on the final selection event. The selected route id is read before
        // updateRouteList clears the model, so if the new line has a route with the same id, that
        // route stays selected.
        lineList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
            	Id<PtRoute> routeIdToTryReselect = null;
                if (routeList.getSelectedValue() != null) { 
                    routeIdToTryReselect = routeList.getSelectedValue().route.getId();
                }
                updateRouteList(routeIdToTryReselect); 
                editButton.setEnabled(routeList.getSelectedIndex() != -1);
            }
        });

        routeList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                editButton.setEnabled(routeList.getSelectedValue() != null);
            }
        });
        
        editButton.addActionListener(e -> editSelectedRoute());
        cancelButton.addActionListener(e -> dispose());
        
        // This runs after the listeners are attached, so the selection fires the line listener and
        // fills the routes. Selecting earlier would leave the route list empty.
        if (wrapperToSelectInList != null) {
            lineList.setSelectedValue(wrapperToSelectInList, true); 
        } else if (lineListModel.getSize() > 0) {
        	lineList.setSelectedIndex(0);
        }
        // Recomputed here as well for the case where the line list is empty and no selection event
        // fires.
        editButton.setEnabled(routeList.getSelectedIndex() != -1);
    }

    /** Updates the route list based on the selected line, optionally trying to reselect a route by its ID. */
    private void updateRouteList(Id<PtRoute> routeIdToReselect) {
        routeListModel.clear();
        TransitLineWrapper selectedLineWrapper = lineList.getSelectedValue();
        if (selectedLineWrapper != null && selectedLineWrapper.line != null) {
            PtLine currentLineInstance = transitManager.getTransitSchedule().getPtLines().get(selectedLineWrapper.line.getId());
            // If the line has left the schedule, the route list stays empty and editing is
            // disabled.
            if (currentLineInstance == null) {
                editButton.setEnabled(false);
                return;
            }
            List<PtRoute> sortedRoutes = new ArrayList<>(currentLineInstance.getRoutes().values());
            sortedRoutes.sort(Comparator.comparing(r -> r.getId().toString()));
            
            TransitRouteWrapper wrapperToSelectInRouteList = null;

            for (PtRoute route : sortedRoutes) {
            	TransitRouteWrapper routeWrapper = new TransitRouteWrapper(route);
                routeListModel.addElement(routeWrapper);
                if (routeIdToReselect != null && route.getId().equals(routeIdToReselect)) {
                    wrapperToSelectInRouteList = routeWrapper;
                }
            }

            if (wrapperToSelectInRouteList != null) {
                routeList.setSelectedValue(wrapperToSelectInRouteList, true);
            } else if (routeListModel.getSize() > 0) {
                routeList.setSelectedIndex(0);
            }
        }
        // For example, a line with no routes leaves the selected index at -1, which disables the
        // button.
        editButton.setEnabled(routeList.getSelectedIndex() != -1);
    }

    /** Opens the selected route in the {@link EditorDialogSchedule}. */
    private void editSelectedRoute() {
    	// Both the line and the route are resolved again by id, because the wrappers may hold
    	// objects that are no longer in the schedule.
    	TransitRouteWrapper selectedRouteWrapper = routeList.getSelectedValue();
        if (selectedRouteWrapper != null && selectedRouteWrapper.route != null) {
        	TransitLineWrapper selectedLineWrapper = lineList.getSelectedValue();
        	if(selectedLineWrapper == null || selectedLineWrapper.line == null) {
        		JOptionPane.showMessageDialog(this, "No parent line selected for the route.", "Error", JOptionPane.ERROR_MESSAGE);
        		return;
        	}

        	PtLine currentLine = transitManager.getTransitSchedule().getPtLines().get(selectedLineWrapper.line.getId());
        	if (currentLine == null) {
        		JOptionPane.showMessageDialog(this, "Selected line no longer exists.", "Error", JOptionPane.ERROR_MESSAGE);
        		// Rebuilds the line list because the selected line has disappeared from the
        		// schedule.
        		refreshLineList(); 
        		return;
        	}
        	PtRoute routeToEdit = currentLine.getRoutes().get(selectedRouteWrapper.route.getId());
        	if (routeToEdit == null) {
        		JOptionPane.showMessageDialog(this, "Selected route no longer exists in line " + currentLine.getId() + ". Refreshing route list.", "Error", JOptionPane.ERROR_MESSAGE);
        		// Passing null means no reselection, so the first remaining route, if any, is
        		// selected.
        		updateRouteList(null); 
        		return;
        	}

            // The owner is the JFrame that was passed to the constructor, which is why the cast
            // holds.
            EditorDialogSchedule editorDialog = new EditorDialogSchedule(
                (JFrame) getOwner(), 
                routeToEdit,
                this.transitManager,
                this.network, 
                this.networkPanel         
            );
            // The route list is refreshed and the panel repainted only after setVisible returns.
            editorDialog.setVisible(true);
            updateRouteList(routeToEdit.getId()); // Refresh and try to reselect the edited route
            if (networkPanel != null) {
                networkPanel.repaint();
            }

        } else {
            JOptionPane.showMessageDialog(this, "Please select a route to edit.", "No Route Selected", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Rebuilds the lines from the manager's line map and selects the first one. The selection
     * event then refills the routes. Any previous line selection is not kept, and with no lines
     * the edit button is disabled.
     */
    private void refreshLineList() {
        lineListModel.clear();
        routeListModel.clear(); 
        Map<Id<PtLine>, PtLine> linesMap = transitManager.getTransitLines();
        List<PtLine> sortedLines = new ArrayList<>(linesMap.values());
        sortedLines.sort(Comparator.comparing(l -> l.getId().toString()));
        for (PtLine line : sortedLines) {
            lineListModel.addElement(new TransitLineWrapper(line));
        }
        if (lineListModel.getSize() > 0) {
            lineList.setSelectedIndex(0); 
        } else {
            editButton.setEnabled(false);
        }
    }
}
