/*
 * Modal dialog that lets the user cut a transit service in one of two ways, shown as two tabs:
 * check stops to put out of service, or check stop-to-stop segments on which service is
 * interrupted. The constructor wraps every facility and copies every segment into list models.
 * Mouse listeners flip a per-item isChecked flag, and custom renderers draw that flag as a
 * checkbox. The apply button records the visible tab as the mode and sets okPressed. After the
 * dialog closes, callers read isOkPressed or getSelectedMode, then the getter that matches the
 * mode; the other getter returns an empty collection.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

public class TransitStopRemovalDialog extends JDialog {

    /**
     * Derived from the tab showing when the apply button is pressed: tab index 0 gives
     * REMOVE_STOPS and any other index gives INTERRUPT_SERVICE.
     */
    public enum CutMode { REMOVE_STOPS, INTERRUPT_SERVICE }

    private final JList<StopFacilityWrapper> stopRemovalList;
    private final DefaultListModel<StopFacilityWrapper> stopRemovalListModel;

    private final JList<SegmentWrapper> serviceInterruptList;
    private final DefaultListModel<SegmentWrapper> serviceInterruptListModel;

    private final JTabbedPane tabbedPane;

    /**
     * Only the apply button sets this; Cancel leaves it false, which makes every getter below
     * return an empty collection or null.
     */
    private boolean okPressed = false;
    private CutMode selectedMode = CutMode.REMOVE_STOPS;

    /**
     * Check state lives here rather than in the JList selection, which is single-selection, so
     * several stops can be checked at once and selecting a row does not check it.
     */
    private static class StopFacilityWrapper {
        final PtStopFacility facility;
        String displayName;
        boolean isChecked;

        StopFacilityWrapper(PtStopFacility facility) {
            this.facility = facility;
            // A null stop name falls back to "Unnamed"; a stop named "Main St" with id 42 shows as
            // "Main St (42)".
            this.displayName = (facility.getPtStopName() != null ? facility.getPtStopName() : "Unnamed") +
                    " (" + facility.getId() + ")";
            this.isChecked = false;
        }

        @Override
        public String toString() { return displayName; }
    }

    /**
     * Public because callers build the segment list handed to the constructor and receive these
     * same objects back from getSelectedSegments.
     */
    public static class SegmentWrapper {
        final PtStopFacility from;
        final PtStopFacility to;
        final String displayName;
        boolean isChecked;

        SegmentWrapper(PtStopFacility from, PtStopFacility to) {
            this.from = from;
            this.to = to;
            // Unlike the stop wrapper there is no fallback, so a null stop name is printed as
            // "null".
            this.displayName = from.getPtStopName() + " (" + from.getId() + ")  ->  " + to.getPtStopName() + " (" + to.getId() + ")";
            this.isChecked = false;
        }

        @Override
        public String toString() { return displayName; }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SegmentWrapper that = (SegmentWrapper) o;
            // Equality uses only the two facility ids and is direction-sensitive: A->B does not
            // equal B->A, and isChecked plays no part.
            return from.getId().equals(that.from.getId()) && to.getId().equals(that.to.getId());
        }
        @Override
        public int hashCode() { return Objects.hash(from.getId(), to.getId()); }
    }

    /**
     * Display order follows the order of the two lists; the lists themselves are not kept, only
     * their elements.
     */
    public TransitStopRemovalDialog(JFrame parent, List<PtStopFacility> allFacilitiesInLine, List<SegmentWrapper> allSegmentsInSelection) {
        super(parent, "Cut Transit Service", true);
        setSize(500, 600);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel instructionLabel = new JLabel("<html>Choose an action below. Route(s) will be trimmed or split " +
                "accordingly. If you want to continue the transit line/route and only skip certain stops, please close " +
                "this window and instead edit the route. There you can remove the transit route stops from the route " +
                "(and adjust the departure and arrival offsets).</html>");
        topPanel.add(instructionLabel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);

        tabbedPane = new JTabbedPane();

        JPanel stopRemovalPanel = new JPanel(new BorderLayout());
        stopRemovalPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel removalDescription = new JLabel("<html><b>Action:</b> Select stops to remove. Route(s) will be shortened (trimmed) " +
                "if end stops are removed, or broken into new routes (split) if middle stops are removed.</html>");
        removalDescription.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
        stopRemovalPanel.add(removalDescription, BorderLayout.NORTH);

        stopRemovalListModel = new DefaultListModel<>();
        // Each stop gets a new wrapper, so every stop starts unchecked.
        for (PtStopFacility facility : allFacilitiesInLine) {
            stopRemovalListModel.addElement(new StopFacilityWrapper(facility));
        }
        stopRemovalList = new JList<>(stopRemovalListModel);
        stopRemovalList.setCellRenderer(new CheckboxListCellRenderer());
        stopRemovalList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A click toggles the flag instead of changing the selection. Only that cell is repainted,
        // because the model is not told the wrapper changed and would not trigger a redraw itself.
        stopRemovalList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = stopRemovalList.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest cell, not -1, when the click falls below the
                // last item. The cell bounds are therefore checked, so clicking empty space
                // toggles nothing; an empty list yields -1.
                if (index != -1 && stopRemovalList.getCellBounds(index, index).contains(e.getPoint())) {
                    StopFacilityWrapper wrapper = stopRemovalListModel.getElementAt(index);
                    wrapper.isChecked = !wrapper.isChecked;
                    stopRemovalList.repaint(stopRemovalList.getCellBounds(index, index));
                }
            }
        });
        stopRemovalPanel.add(new JScrollPane(stopRemovalList), BorderLayout.CENTER);
        tabbedPane.addTab("Put Stops Out of Service", stopRemovalPanel);

        JPanel serviceInterruptPanel = new JPanel(new BorderLayout());
        serviceInterruptPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel interruptDescription = new JLabel("<html><b>Action:</b> Select segment(s) to stop service on. " +
                "The route(s) will be split into two new routes ending before and starting after this segment.</html>");
        interruptDescription.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
        serviceInterruptPanel.add(interruptDescription, BorderLayout.NORTH);

        serviceInterruptListModel = new DefaultListModel<>();
        for (SegmentWrapper segment : allSegmentsInSelection) {
            // The caller's SegmentWrapper instances are added as they are, so a segment passed in
            // already checked appears checked and will be returned if left so.
            serviceInterruptListModel.addElement(segment);
        }
        serviceInterruptList = new JList<>(serviceInterruptListModel);
        serviceInterruptList.setCellRenderer(new SegmentCheckboxListCellRenderer());
        serviceInterruptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Same toggle logic as the stop list, including the cell-bounds test against clicks on
        // empty space.
        serviceInterruptList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = serviceInterruptList.locationToIndex(e.getPoint());
                if (index != -1 && serviceInterruptList.getCellBounds(index, index).contains(e.getPoint())) {
                    SegmentWrapper wrapper = serviceInterruptListModel.getElementAt(index);
                    wrapper.isChecked = !wrapper.isChecked;
                    serviceInterruptList.repaint(serviceInterruptList.getCellBounds(index, index));
                }
            }
        });
        serviceInterruptPanel.add(new JScrollPane(serviceInterruptList), BorderLayout.CENTER);
        tabbedPane.addTab("Interrupt Service Between Stops", serviceInterruptPanel);

        add(tabbedPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("Apply Changes");
        okButton.addActionListener(e -> {
            // Checks made on the tab that is not showing are kept in the models but ignored by the
            // getters, because they filter on this mode.
            if (tabbedPane.getSelectedIndex() == 0) selectedMode = CutMode.REMOVE_STOPS;
            else selectedMode = CutMode.INTERRUPT_SERVICE;
            okPressed = true;
            dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        // Disposing without setting okPressed means the caller sees the dialog as cancelled.
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
        UIUtils.addCloseOnWShortcut(this);
    }

    public boolean isOkPressed() { return okPressed; }
    /**
     * Null when the dialog was cancelled, so callers can test this alone instead of also calling
     * isOkPressed.
     */
    public CutMode getSelectedMode() { return okPressed ? selectedMode : null; }

    public Set<Id<PtStopFacility>> getSelectedStopIds() {
        // A new, mutable set is returned on every call, including the empty result for a cancelled
        // dialog or the other mode.
        if (!okPressed || selectedMode != CutMode.REMOVE_STOPS) return new HashSet<>();
        Set<Id<PtStopFacility>> checkedIds = new HashSet<>();
        for (int i = 0; i < stopRemovalListModel.size(); i++) {
            StopFacilityWrapper wrapper = stopRemovalListModel.getElementAt(i);
            if (wrapper.isChecked) checkedIds.add(wrapper.facility.getId());
        }
        return checkedIds;
    }

    /**
     * Returns the wrapper objects held in the model, in list order, not copies.
     */
    public List<SegmentWrapper> getSelectedSegments() {
        if (!okPressed || selectedMode != CutMode.INTERRUPT_SERVICE) return new ArrayList<>();
        List<SegmentWrapper> checkedSegments = new ArrayList<>();
        for (int i = 0; i < serviceInterruptListModel.size(); i++) {
            SegmentWrapper wrapper = serviceInterruptListModel.getElementAt(i);
            if (wrapper.isChecked) checkedSegments.add(wrapper);
        }
        return checkedSegments;
    }

    /**
     * The same JCheckBox instance is returned for every cell, so every visual property must be
     * reset on each call or the previous cell's state would leak into this one.
     */
    private static class CheckboxListCellRenderer extends JCheckBox implements ListCellRenderer<StopFacilityWrapper> {
        @Override
        public Component getListCellRendererComponent(JList<? extends StopFacilityWrapper> list, StopFacilityWrapper value, int index, boolean isSelected, boolean cellHasFocus) {
            setText(value.toString());
            setSelected(value.isChecked);
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            if (isSelected) { setBackground(list.getSelectionBackground()); setForeground(list.getSelectionForeground()); }
            else { setBackground(list.getBackground()); setForeground(list.getForeground()); }
            return this;
        }
    }

    /**
     * Same reuse rule as the stop renderer, applied to segment rows.
     */
    private static class SegmentCheckboxListCellRenderer extends JCheckBox implements ListCellRenderer<SegmentWrapper> {
        @Override
        public Component getListCellRendererComponent(JList<? extends SegmentWrapper> list, SegmentWrapper value, int index, boolean isSelected, boolean cellHasFocus) {
            setText(value.toString());
            setSelected(value.isChecked);
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            if (isSelected) { setBackground(list.getSelectionBackground()); setForeground(list.getSelectionForeground()); }
            else { setBackground(list.getBackground()); setForeground(list.getForeground()); }
            return this;
        }
    }
}
