/*
 * Edits the DRT fleets and vehicles held by a DrtVehiclesManager and binds them to one network
 * layer, against which vehicle start link ids are checked. The fleet combo box picks which fleet's
 * DrtVehicle objects fill the inner table model, and edits made in the table write straight into
 * those objects. The network combo box sets or clears the manager's network binding, and the start
 * link renderer, the warnings and the random distribution all read that binding back through
 * boundNetworkLayer. Every mutation first calls recordState, which flags unsaved changes and lets
 * the app's undo manager snapshot the vehicles. Cancel or window close can then revert to the undo
 * mark taken at opening or at the last Apply.
 */
package de.quavario.studio.drt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.drt.DrtFleet;
import de.quavario.simInfra.drt.DrtVehicle;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkLayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class EditorDialogDrtVehicles extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Source of truth for fleets and the network layer id binding. The dialog keeps no copy of the
	 * fleets and re-reads them from here on every refresh.
	 */
	private final DrtVehiclesManager vehiclesManager;
	/**
	 * Gives access to the app, its undo manager, the network and DRT area layers, the map
	 * selection and map repainting.
	 */
	private final QuavaRioPanel networkPanel;

	private JTable vehiclesTable;

	/**
	 * Model and sorter are created in createVehiclesPanel. The sorter carries the AND-combined
	 * column filters built by filterVehiclesTable.
	 */
	private DrtVehiclesTableModel vehiclesTableModel;
    private TableRowSorter<DrtVehiclesTableModel> vehiclesSorter;
	/**
	 * One text field per view column, where field i sits over view column i. syncFilterWidths does
	 * nothing unless this list has exactly as many entries as the table has columns.
	 */
	private List<JTextField> vehiclesColumnFilters = new ArrayList<>();

	/**
	 * Undo position that a discarding close reverts to. It is taken in the constructor and moved
	 * forward by each Apply, so Cancel only undoes edits made since the last Apply.
	 */
	private Object initialUndoMark;
	/**
	 * While true, the model's setValueAt skips its per-cell recordState, so a multi-row write is
	 * covered by the single snapshot its caller took beforehand. Callers reset it in a finally
	 * block so that an exception cannot leave it set.
	 */
	public boolean isBulkEditing = false;
	/**
	 * Set by recordState and by the fleet actions, cleared by Apply. When false, closing disposes
	 * without asking.
	 */
	private boolean hasUnsavedChanges = false;

	/**
	 * Ids of pinned vehicles (the checkbox column). Keying by id rather than by row keeps pins
	 * across sorting, filtering and reloads. The set is not cleared when the fleet changes, so
	 * pins are still there on switching back.
	 */
	protected Set<String> highlightedVehicleIds = new HashSet<>();

    private JComboBox<String> fleetSelector;
    private JComboBox<NetworkChoice> networkSelector;
    /**
     * Gray text beside the network selector that says whether start links are checked, and against
     * which layer.
     */
    private JLabel networkHint;

    /**
     * True while {@link #updateNetworkSelector()} rewrites the combo box. A combo
     * box fires ActionEvents while being rebuilt, so without this guard every
     * refresh would present the user with a confirmation prompt.
     */
    private boolean syncingNetworkSelector = false;

    /**
     * Builds the window and then fills it. createMainPanel must run before updateFleetSelector and
     * the model listener below, because both use the combo boxes and the table model it creates.
     * Selecting the first fleet fires the fleet combo's listener, which loads that fleet's
     * vehicles into the table.
     */
    public EditorDialogDrtVehicles(JFrame parent, DrtVehiclesManager manager, QuavaRioPanel networkPanel) {
        super("Edit DRT Vehicles");
		this.vehiclesManager = manager;
		this.networkPanel = networkPanel;
		// Captured before any edit can happen, so a discarding close restores the state the window
		// opened on.
		this.initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();

		setSize(1000, 600);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		add(createMainPanel(), BorderLayout.CENTER);

		JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelAndRestore());
		bottomButtonPanel.add(cancelButton);
		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyChanges());
		bottomButtonPanel.add(applyButton);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> {
			// Stopping the editor commits a pending cell value through setValueAt before disposal.
			// OK neither reverts nor moves the undo mark; the edits already live in the manager.
			if (vehiclesTable.isEditing()) vehiclesTable.getCellEditor().stopCellEditing();
			dispose();
		});
		bottomButtonPanel.add(okButton);
		add(bottomButtonPanel, BorderLayout.SOUTH);

		// The fleet selector goes first so the table is filled before the network selector and its
		// hint are built from the manager's binding.
		updateFleetSelector();
        updateNetworkSelector();

		// Only row inserts, deletes and whole-table reloads change the vehicle count the data
		// layers panel shows, so cell updates do not trigger a refresh.
		vehiclesTableModel.addTableModelListener(e -> {
			// setVehicles fires fireTableDataChanged, whose event spans row 0 to
			// Integer.MAX_VALUE. A cell update instead names a real row, so it fails this test.
			if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.DELETE
					|| (e.getFirstRow() == 0 && e.getLastRow() == Integer.MAX_VALUE)) {
				notifyLayersChanged();
			}
		});

        // Handle all window closing via the listener, not the default close operation.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // The window close button takes the same route as Cancel, including the unsaved changes
        // prompt.
        addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelAndRestore();
			}
		});

		// Refresh the network selector whenever this dialog regains focus, so
		// a network loaded (or removed) while it was away is reflected at once.
		addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				updateNetworkSelector();
			}
		});
		UIUtils.addCloseOnWShortcut(this);
	}
	
    /**
     * Marks the dialog as having unsaved changes and lets the undo manager record
     * the state of the DRT vehicles before the coming edit.
     */
	public void recordState() {
        // Must be called before a mutation, not after, because the undo manager captures the state
        // as it is at call time. The flag is set even when no undo manager is reachable.
        hasUnsavedChanges = true;
		if (networkPanel != null && networkPanel.getAppReference() != null && networkPanel.getAppReference().getUndoRedoManager() != null) {
            networkPanel.getAppReference().getUndoRedoManager().recordDrtVehiclesStateBeforeEdit(vehiclesManager);
		}
	}

	/**
	 * Refreshes the dialog after the manager's data was replaced by an undo or redo.
	 */
	public void refreshAfterUndo() {
        // updateFleetSelector rebuilds the list from the restored fleets. The explicit reload then
        // makes sure the table shows the restored vehicle objects even when the same fleet name
        // stays selected.
        updateFleetSelector();
        onFleetSelectionChange();
		networkPanel.onDataChanged();
		networkPanel.repaint();
	}

	private void applyChanges() {
		// The manager already holds every edit, so applying only commits a pending cell edit and
		// moves the revert point to the current undo position.
		if (vehiclesTable.isEditing()) vehiclesTable.getCellEditor().stopCellEditing();
		hasUnsavedChanges = false;
		initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
	}

	private void cancelAndRestore() {
		// With no changes since opening or the last Apply, the window closes without a prompt.
		if (!hasUnsavedChanges) {
			dispose();
			return;
		}

		// CANCEL keeps the window open. SAVE_AND_CLOSE behaves like Apply followed by close. Any
		// other decision discards the edits.
		MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
		if (decision == MStudioTableUtils.CloseDecision.CANCEL) return;
		if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
			applyChanges();
			dispose();
			return;
		}

		// Rolls the manager back through the undo manager. The map selection is then cleared,
		// since Show on Map may have added links to it, and the layer controls are rebuilt because
		// fleet and vehicle counts may have changed.
		networkPanel.getAppReference().getUndoRedoManager().revertToMark(initialUndoMark);

		networkPanel.getSelectionModel().clearSelection();
		networkPanel.onDataChanged();
		networkPanel.getAppReference().rebuildLayerControls();
		networkPanel.repaint();
		dispose();
	}

	@Override
	public void dispose() {
		super.dispose();
	}
    
	/**
	 * Returns null before the combo box exists or when there are no fleets.
	 */
	private String getSelectedFleetId() {
		if (fleetSelector == null) return null;
        return (String) fleetSelector.getSelectedItem();
	}

	/**
	 * A value without a colon is read as plain seconds, so "90" gives 90. Otherwise the first
	 * three colon-separated parts are hours, minutes and seconds: "01:30:15" gives 3600 + 1800 +
	 * 15 = 5415, and "24:00:00" gives 86400. Fewer than three parts throws NumberFormatException,
	 * which every caller catches. Parts beyond the third are ignored.
	 */
	private double parseTime(String timeStr) {
		if (!timeStr.contains(":")) return Double.parseDouble(timeStr);
		String[] p = timeStr.split(":");
		if (p.length < 3) throw new NumberFormatException("Expected HH:MM:SS: " + timeStr);
		return Double.parseDouble(p[0]) * 3600 + Double.parseDouble(p[1]) * 60 + Double.parseDouble(p[2]);
	}

	/**
	 * Truncates fractional seconds, so 5415.7 becomes "01:30:15". Hours are not wrapped at 24,
	 * which lets 86400 round-trip as "24:00:00". Hours of 100 or more print with more digits.
	 */
	private String formatTime(double seconds) {
		long s = (long) seconds;
		return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
	}
    
    /**
     * Rebuilds the list in sorted order and keeps the previous choice if that fleet still exists.
     * For fleets {b, a} with "b" selected before, the list becomes a, b and "b" stays selected. If
     * "b" was removed, "a" is selected.
     */
    private void updateFleetSelector() {
		String previouslySelected = getSelectedFleetId();
        fleetSelector.removeAllItems();
		vehiclesManager.getFleets().keySet().stream().sorted().forEach(fleetSelector::addItem);

		if (previouslySelected != null && vehiclesManager.getFleets().containsKey(previouslySelected)) {
            fleetSelector.setSelectedItem(previouslySelected);
		} else if (fleetSelector.getItemCount() > 0) {
            fleetSelector.setSelectedIndex(0);
		} else {
			// With no fleets left, no combo selection can load rows, so the table is emptied
			// explicitly.
			vehiclesTableModel.setVehicles(new ArrayList<>());
		}
	}

	/**
	 * The table receives a new list holding the fleet's own DrtVehicle objects, so cell edits
	 * change the fleet directly. If the id no longer names a fleet, the table is left as it was.
	 */
	private void onFleetSelectionChange() {
		String selectedFleetId = getSelectedFleetId();
		if (selectedFleetId != null) {
			DrtFleet fleet = vehiclesManager.getFleets().get(selectedFleetId);
			if (fleet != null) vehiclesTableModel.setVehicles(new ArrayList<>(fleet.getVehicles().getVehicles().values()));
		} else {
			vehiclesTableModel.setVehicles(new ArrayList<>());
		}
	}
    
	private JPanel createMainPanel() {
		JPanel mainPanel = new JPanel(new BorderLayout(5, 10));
		JPanel fleetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Every selection change, including those fired while updateFleetSelector rebuilds the
        // items, reloads the table through onFleetSelectionChange.
        fleetSelector = new JComboBox<>();
        fleetSelector.setPreferredSize(new Dimension(200, 28));
        fleetSelector.addActionListener(e -> onFleetSelectionChange());
		JButton addFleetBtn = new JButton("Add Fleet");
		addFleetBtn.addActionListener(this::addFleetAction);
		JButton removeFleetBtn = new JButton("Remove Fleet");
		removeFleetBtn.addActionListener(this::removeFleetAction);
		JButton renameFleetBtn = new JButton("Rename Fleet");
		renameFleetBtn.addActionListener(this::renameFleetAction);
        fleetPanel.add(new JLabel("Active Fleet:"));
        fleetPanel.add(fleetSelector);
		fleetPanel.add(addFleetBtn);
		fleetPanel.add(removeFleetBtn);
		fleetPanel.add(renameFleetBtn);
        // The header holds the fleet row above the network row; both constrain
        // the vehicle table below them.
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.add(fleetPanel, BorderLayout.NORTH);
        headerPanel.add(createNetworkPanel(), BorderLayout.SOUTH);
        mainPanel.add(headerPanel, BorderLayout.NORTH);
		JPanel vehiclesPanel = createVehiclesPanel();
		mainPanel.add(vehiclesPanel, BorderLayout.CENTER);
		return mainPanel;
	}

    /**
     * Marks start link cells whose id cannot be found in the associated network
     * with a red border and a tooltip naming that network.
     */
    private void markUnresolvableStartLinks(JTable table) {
        // Wraps whatever renderer is installed for Object at call time. createVehiclesPanel calls
        // this after applySelectionRenderers, so the selection colors are kept and only a border
        // and a tooltip are added. The check runs on every paint, which is why a repaint is enough
        // to refresh the marks after the binding changes.
        TableCellRenderer previous = table.getDefaultRenderer(Object.class);
        table.getColumnModel().getColumn(DrtVehiclesTableModel.COL_START_LINK).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component c = previous.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                boolean unresolvable = isUnresolvableStartLink(value == null ? null : value.toString());
                if (c instanceof JComponent jc) {
                    // boundNetworkLayer cannot be null here, because isUnresolvableStartLink
                    // returns false whenever no layer is bound.
                    jc.setToolTipText(unresolvable ? "No link with this id in " + boundNetworkLayer().getDisplayName()
                            : (value == null ? null : value.toString()));
                    // The empty 1-pixel border keeps the cell's insets the same as the red 1-pixel
                    // line, so text does not shift when a mark appears or disappears.
                    jc.setBorder(unresolvable
                            ? BorderFactory.createLineBorder(Color.RED, 1)
                            : BorderFactory.createEmptyBorder(1, 1, 1, 1));
                }
                return c;
            }
        });
    }

    /**
     * One entry of the Network selector. A record rather than the layer itself so
     * that "not assigned" has a representation: {@code layer == null} is legal
     * here and renders as a readable label.
     */
    private record NetworkChoice(NetworkLayer layer) {
        @Override
        public String toString() {
            return layer == null ? "— not assigned —" : layer.getDisplayName();
        }
    }

    private JPanel createNetworkPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        networkSelector = new JComboBox<>();
        networkSelector.setPreferredSize(new Dimension(200, 28));
        // A user choice either clears the binding or, after confirmation, stores the chosen
        // layer's id. Both paths end in onNetworkBindingChanged so the hint, the cell marks and
        // the data layers panel follow.
        networkSelector.addActionListener(e -> {
            if (syncingNetworkSelector) return;
            NetworkChoice chosen = (NetworkChoice) networkSelector.getSelectedItem();
            if (chosen == null) return;
            if (chosen.layer() == null) {
                vehiclesManager.clearNetworkBinding();
                log("DRT vehicles are no longer assigned to a network; start link ids are not checked.");
            } else {
                // When the user declines, rebuilding reselects from the manager's stored id, which
                // has not been changed yet.
                if (!confirmReassignment(chosen.layer())) {
                    // Put the selection back where it was.
                    updateNetworkSelector();
                    return;
                }
                vehiclesManager.setNetworkLayerId(chosen.layer().getLayerId());
                log("DRT vehicles now belong to " + chosen.layer().getDisplayName()
                        + "; start link ids are checked against it.");
            }
            onNetworkBindingChanged();
        });
        networkHint = new JLabel();
        networkHint.setForeground(SystemColor.textInactiveText);
        panel.add(new JLabel("Network:"));
        panel.add(networkSelector);
        panel.add(networkHint);
        return panel;
    }

    /**
     * Reassigning a network changes nothing about the vehicles themselves; it
     * changes only what their start link ids mean. Ask for confirmation whenever
     * some start links are not contained in the target network.
     */
    private boolean confirmReassignment(NetworkLayer target) {
        // Without any fleets there are no start links that could lose their meaning, so no prompt
        // is needed.
        if (vehiclesManager.getFleets().isEmpty()) {
            return true;
        }
        int unresolved = vehiclesManager.countUnresolvedStartLinks(target.getNetwork());
        if (unresolved == 0) {
            return true;
        }
        if (!QuavaRioGuiApp.isInteractive()) {
            // No prompt when running non-interactively.
            return true;
        }
        int total = vehiclesManager.getTotalVehicleCount();
        // With 3 unresolved links out of 10 vehicles, the message opens with "3 of 10 DRT
        // vehicle(s)".
        String message = "<html>" + unresolved + " of " + total
                + " DRT vehicle(s) have a start link that <b>" + target.getDisplayName()
                + "</b> does not contain.<br><br>Assigning them to it does not move the vehicles &mdash;"
                + " their start links keep the ids they have, and those ids mean a different link in every"
                + " network. You will most likely have to set them again, for instance with <i>Randomly"
                + " Distribute</i>.<br><br>Assign anyway?</html>";
        int choice = JOptionPane.showConfirmDialog(this, message, "Start Links Not In This Network",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Rebuilds the Network selector from the network layers that hold data or are
     * explicit, and keeps the current binding selected where it still exists.
     */
    public void updateNetworkSelector() {
        // The guard flag is set inside try/finally so an exception while rebuilding cannot leave
        // the selector deaf to user choices. The hint is updated after the guard is lowered.
        if (networkSelector == null) return;
        syncingNetworkSelector = true;
        try {
            networkSelector.removeAllItems();
            networkSelector.addItem(new NetworkChoice(null));
            NetworkChoice current = null;
            for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
                // Layers with no data that are not explicit are left out of the list.
                if (!layer.hasData() && !layer.isExplicit()) continue;
                NetworkChoice choice = new NetworkChoice(layer);
                networkSelector.addItem(choice);
                // The manager's id may be null when unbound; equals then returns false and no
                // layer is marked current.
                if (layer.getLayerId().equals(vehiclesManager.getNetworkLayerId())) {
                    current = choice;
                }
            }
            // Index 0 ("not assigned") is selected first, so if the bound layer is not among the
            // listed ones the selector shows "not assigned".
            networkSelector.setSelectedIndex(0);
            if (current != null) {
                networkSelector.setSelectedItem(current);
            }
        } finally {
            syncingNetworkSelector = false;
        }
        updateNetworkHint();
    }

    private void updateNetworkHint() {
        if (networkHint == null) return;
        NetworkLayer bound = boundNetworkLayer();
        networkHint.setText(bound == null
                ? "No network assigned — start link ids are not checked."
                : "Start link ids are checked against " + bound.getDisplayName() + ".");
    }

    /**
     * Returns null when the manager has no binding. Otherwise it returns whatever the panel
     * resolves for the stored layer id.
     */
    private NetworkLayer boundNetworkLayer() {
        String id = vehiclesManager.getNetworkLayerId();
        return id == null ? null : networkPanel.getNetworkLayerById(id);
    }

    /**
     * Whether {@code linkId} cannot be resolved in the associated network and
     * therefore warrants a warning. Only the associated network is consulted.
     * Without an associated network, or for an empty id, nothing is reported.
     */
    public boolean isUnresolvableStartLink(String linkId) {
        // A bound layer without a Network object counts as having nowhere to look, the same as no
        // binding at all.
        NetworkLayer bound = boundNetworkLayer();
        if (bound == null || bound.getNetwork() == null) {
            return false;
        }
        if (linkId == null || linkId.trim().isEmpty()) {
            return false;
        }
        // The id is trimmed before lookup, so " 12 " is looked up as "12".
        return bound.getNetwork().getLinks().get(Id.createIdForLink(linkId.trim())) == null;
    }

    /**
     * Looks up a selection of start link ids against the associated network only.
     * Empty ids are skipped.
     * <p>
     * {@code noNetworkAssigned} tells the caller that nothing was looked up
     * because there is nowhere to look. An empty {@code notFound} result with the
     * flag set must therefore be read as "unknown", not as "all resolved".
     */
    public StartLinkLookup lookUpStartLinks(Collection<String> startLinkIds) {
        // Found links keep the order of the input and repeat when several vehicles share a start
        // link. notFound holds the ids as given, without trimming.
        NetworkLayer bound = boundNetworkLayer();
        if (bound == null || bound.getNetwork() == null) {
            // Both lists are empty and the flag is set, so an empty notFound here cannot be
            // mistaken for success.
            return new StartLinkLookup(List.of(), List.of(), true);
        }

        List<Link> found = new ArrayList<>();
        List<String> notFound = new ArrayList<>();
        for (String startLink : startLinkIds) {
            if (startLink == null || startLink.trim().isEmpty()) {
                continue;
            }
            Link link = bound.getNetwork().getLinks().get(Id.createIdForLink(startLink.trim()));
            if (link != null) {
                found.add(link);
            } else {
                notFound.add(startLink);
            }
        }
        return new StartLinkLookup(found, notFound, false);
    }

    /**
     * The warning for a start link id the associated network cannot resolve, or
     * {@code null} when there is nothing to warn about - including when no network
     * is assigned at all.
     */
    public String startLinkWarning(String linkId) {
        // Delegates the whole decision to isUnresolvableStartLink, so an empty id or an unbound
        // manager yields no warning.
        if (!isUnresolvableStartLink(linkId)) {
            return null;
        }
        return "Warning: Start Link ID '" + linkId.trim() + "' was not found in the associated network.";
    }

    /**
     * Why vehicles cannot be distributed over a network's links.
     */
    public record DistributionBlocked(String title, String message) {}

    /**
     * Returns why vehicles cannot be distributed over the given network, or
     * {@code null} when they can.
     */
    public DistributionBlocked whyDistributionIsImpossible(NetworkLayer layer) {
        // Checked in order: no bound layer first, then a missing network or a network without
        // links. Only the first failure is reported.
        if (layer == null) {
            return new DistributionBlocked(
                    "No Network Assigned",
                    "These DRT vehicles are not assigned to a network, so there are no links to distribute"
                            + " them over.\n\nPick one in the \"Network\" box at the top of this window first.");
        }
        if (layer.getNetwork() == null || layer.getNetwork().getLinks().isEmpty()) {
            return new DistributionBlocked(
                    "Network Has No Links",
                    "These DRT vehicles belong to " + layer.getDisplayName() + ", and that network holds no"
                            + " links to distribute them over.\n\nDraw or load links into it, or pick another"
                            + " network in the \"Network\" box at the top of this window.");
        }
        return null;
    }

    /**
     * The result of {@link #lookUpStartLinks}. {@code notFound} is meaningful only
     * while {@code noNetworkAssigned} is {@code false}.
     */
    public record StartLinkLookup(List<Link> found, List<String> notFound, boolean noNetworkAssigned) {}

    /**
     * The binding just changed: refresh the hint, repaint the table so the start
     * link cells are marked anew, and refresh the app's data layers panel.
     */
    private void onNetworkBindingChanged() {
        // The repaint re-runs the start link renderer, so the red borders follow the new binding
        // at once.
        updateNetworkHint();
        if (vehiclesTable != null) {
            vehiclesTable.repaint();
        }
        if (networkPanel.getAppReference() != null) {
            networkPanel.getAppReference().refreshDataLayersPanel();
        }
    }

    /**
     * Tells the app that the DRT vehicle data changed, so its data layers panel
     * can follow.
     */
    private void notifyLayersChanged() {
        QuavaRioGuiApp app = networkPanel.getAppReference();
        if (app != null) {
            app.refreshDataLayersPanel();
        }
    }

    /**
     * Messages go to the app's info text with a leading line break. They are dropped when the app
     * or its text area is missing.
     */
    private void log(String message) {
        QuavaRioGuiApp app = networkPanel.getAppReference();
        if (app != null && app.getInfoText() != null) {
            app.getInfoText().append("\n" + message);
        }
    }
    
	private JPanel createVehiclesPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		// The model starts empty and is filled once updateFleetSelector picks a fleet.
		vehiclesTableModel = new DrtVehiclesTableModel(this, new ArrayList<>());
		vehiclesTable = new JTable(vehiclesTableModel);
		vehiclesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		vehiclesTable.setCellSelectionEnabled(true);
		vehiclesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		setupTableContextMenu(vehiclesTable);
		// The column format menu is told the full number of model columns.
		MStudioTableUtils.setupColumnFormatMenu(vehiclesTable, DrtVehiclesTableModel.BASE_COLUMN_NAMES.length);
		MStudioTableUtils.applyPinHeaderRenderer(vehiclesTable, DrtVehiclesTableModel.COL_SELECTED, "Pinned");
		MStudioTableUtils.applySelectionRenderers(vehiclesTable);
		// Must follow applySelectionRenderers, because it wraps the renderer that is current at
		// this point.
		markUnresolvableStartLinks(vehiclesTable);
		MStudioTableUtils.setupSelectionClearOnEscape(vehiclesTable);
		MStudioTableUtils.setupImmediateCheckboxEdit(vehiclesTable);

        // Sorting acts on view rows only, so every action converts view rows to model rows before
        // touching the model.
        vehiclesSorter = new TableRowSorter<>(vehiclesTableModel);
		vehiclesTable.setRowSorter(vehiclesSorter);

		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		// Each keystroke in any filter field reloads the fleet's rows and re-applies all filters.
		DocumentListener listener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { filterVehiclesTable(); }
			public void removeUpdate(DocumentEvent e) { filterVehiclesTable(); }
			public void changedUpdate(DocumentEvent e) { filterVehiclesTable(); }
        };
		rebuildFilterPanel(filterPanel, vehiclesTable, vehiclesTableModel, vehiclesColumnFilters, listener);
			
		JScrollPane scrollPane = new JScrollPane(vehiclesTable);
		scrollPane.setBorder(null);
		MStudioTableUtils.installFilterHeader(scrollPane, vehiclesTable, filterPanel, vehiclesColumnFilters);
		panel.add(scrollPane, BorderLayout.CENTER);
		// Dragging a column edge resizes the filter field above it.
		vehiclesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(vehiclesTable, vehiclesColumnFilters); }
			public void columnAdded(TableColumnModelEvent e) {}
			public void columnRemoved(TableColumnModelEvent e) {}
			public void columnMoved(TableColumnModelEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {}
		});

		vehiclesSorter.addRowSorterListener(e -> {
			if (e.getType() == RowSorterEvent.Type.SORTED) {
				// Deferred so the field widths are read after the sort has finished its layout
				// work.
				SwingUtilities.invokeLater(() -> syncFilterWidths(vehiclesTable, vehiclesColumnFilters));
			}
		});

		vehiclesTableModel.addTableModelListener(e -> {
			// A HEADER_ROW event marks a structure change, after which column widths may differ.
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				SwingUtilities.invokeLater(() -> syncFilterWidths(vehiclesTable, vehiclesColumnFilters));
			}
		});

        JPanel vehicleControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		JButton addVehicleButton = new ButtonUtils().createActionButtonWithIcon("Add Vehicle", "add.svg", 24);
		addVehicleButton.addActionListener(this::addVehicleAction);
		JButton addMultipleButton = new ButtonUtils().createActionButtonWithIcon("Add Multiple...", "add_multiple.svg", 24);
		addMultipleButton.addActionListener(this::addMultipleVehiclesAction);
		JButton removeVehicleButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Vehicle(s)", "delete.svg", 24);
		removeVehicleButton.addActionListener(this::removeVehicleAction);
		JButton duplicateVehicleButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Selected Vehicle(s)", "copy.svg", 24);
		duplicateVehicleButton.addActionListener(this::duplicateVehicleAction);
		JButton randomDistributeButton = new ButtonUtils().createActionButtonWithIcon("Randomly Distribute Selected", "vehicles_random.svg", 24);
		randomDistributeButton.addActionListener(evt -> randomlyDistributeSelectedVehiclesAction());
		JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show selected vehicle(s) start link on Map", "show_on_map.svg", 24);
		showOnMapButton.addActionListener(evt -> showStartLinkOnMap());
		JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, vehiclesTable);

        vehicleControls.add(addVehicleButton);
        vehicleControls.add(addMultipleButton);
        vehicleControls.add(duplicateVehicleButton);
        vehicleControls.add(randomDistributeButton);
        vehicleControls.add(showOnMapButton);
		vehicleControls.add(selectPinnedButton);
        vehicleControls.add(removeVehicleButton);
		panel.add(vehicleControls, BorderLayout.SOUTH);
		return panel;
	}
	
	/**
	 * A right click on an unselected row selects only that row. A click on a row that is already
	 * selected keeps the multi-row selection, so bulk edit can apply to it.
	 */
	private void setupTableContextMenu(JTable table) {
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					return;
				}

				int viewRow = table.rowAtPoint(e.getPoint());
				int viewColumn = table.columnAtPoint(e.getPoint());
				if (viewRow >= 0 && !table.isRowSelected(viewRow)) {
					table.setRowSelectionInterval(viewRow, viewRow);
				}

				JPopupMenu popupMenu = new JPopupMenu();
				// The clicked view column is stored on the menu as a client property before the
				// standard items are added.
				popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
				MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
				if (table.getSelectedRowCount() > 0) popupMenu.add(new JSeparator());
				// Renaming is offered only for exactly one selected row, because
				// renameSelectedVehicle acts on the first selected row.
				if (table.getSelectedRowCount() == 1) {
					JMenuItem renameItem = new JMenuItem("Rename Vehicle");
					renameItem.addActionListener(evt -> renameSelectedVehicle());
					popupMenu.add(renameItem);
				}
				JMenuItem showOnMapItem = new JMenuItem("Show Start Link on Map");
				showOnMapItem.addActionListener(evt -> showStartLinkOnMap());
				popupMenu.add(showOnMapItem);

				// Bulk edit needs a cell beyond the first view column, an editable cell, and more
				// than one selected row. The view column is passed on and converted to a model
				// column inside performBulkEdit.
				if (viewRow >= 0 && viewColumn >= 1 && table.isCellEditable(viewRow, viewColumn) && table.getSelectedRowCount() > 1) {
					int modelColumn = table.convertColumnIndexToModel(viewColumn);
					JMenuItem bulkEditItem = new JMenuItem("Bulk Edit: " + table.getModel().getColumnName(modelColumn));
					bulkEditItem.addActionListener(evt -> performBulkEdit(viewColumn));
					popupMenu.add(bulkEditItem);
				}
				// The menu shows only if at least one item was added.
				if (popupMenu.getComponentCount() > 0) popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
    
    /**
     * A null result means the prompt was cancelled. A blank name is ignored without a message.
     */
    private void addFleetAction(ActionEvent e) {
		String newFleetId = JOptionPane.showInputDialog(this, "Enter new fleet name:", vehiclesManager.suggestNewFleetId());
		if (newFleetId == null) {
			return;
		}

		if (!newFleetId.trim().isEmpty()) {
			if (!createFleet(newFleetId.trim())) {
				JOptionPane.showMessageDialog(this, "A fleet with this name already exists.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

    /**
     * Public so that fleets can also be created without the prompt. A null result from addFleet is
     * treated as a duplicate name. Selecting the new fleet afterwards fires the combo listener,
     * which loads its empty vehicle list.
     */
    public boolean createFleet(String fleetId) {
		recordState();
		if (vehiclesManager.addFleet(fleetId) == null) {
			return false;
		}

        updateFleetSelector();
        fleetSelector.setSelectedItem(fleetId);
		hasUnsavedChanges = true;
		notifyLayersChanged();
		return true;
	}

	/**
	 * After a confirmed removal the binding may be released when no vehicles remain, so the
	 * network selector is rebuilt to show that.
	 */
	private void removeFleetAction(ActionEvent e) {
		String selectedFleetId = getSelectedFleetId();
		if (selectedFleetId == null) {
			JOptionPane.showMessageDialog(this, "No fleet selected to remove.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		int choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to permanently delete the fleet '" + selectedFleetId + "' and all its vehicles?", "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice == JOptionPane.YES_OPTION) {
			recordState();
			vehiclesManager.removeFleet(selectedFleetId);
            // Called after removeFleet, so it sees the fleets that are left.
            vehiclesManager.releaseNetworkBindingIfEmpty();
            updateFleetSelector();
            updateNetworkSelector();
			hasUnsavedChanges = true;
			notifyLayersChanged();
		}
	}

	/**
	 * Blank names and unchanged names return before any snapshot is taken. A failed rename is
	 * reported as a name that may already be taken.
	 */
	private void renameFleetAction(ActionEvent e) {
		String oldId = getSelectedFleetId();
		if (oldId == null) {
			JOptionPane.showMessageDialog(this, "No fleet selected to rename.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		String newId = JOptionPane.showInputDialog(this, "Enter new name for fleet '" + oldId + "':", oldId);
		if (newId != null && !newId.trim().isEmpty() && !newId.trim().equals(oldId)) {
			recordState();
            if (vehiclesManager.renameFleet(oldId, newId.trim())) {
                updateFleetSelector();
                fleetSelector.setSelectedItem(newId.trim());
				hasUnsavedChanges = true;
			} else {
				JOptionPane.showMessageDialog(this, "Failed to rename fleet. The new name might already be in use.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * The same raw text is written to every selected row, and setValueAt parses it for the column.
	 * With three rows selected and "8" typed for Capacity, all three vehicles get capacity 8 under
	 * the one snapshot taken here, because isBulkEditing suppresses the per-cell snapshots.
	 */
	private void performBulkEdit(int viewColumn) {
		String fleetId = getSelectedFleetId();
		if (fleetId == null) return;

		int modelColumn = vehiclesTable.convertColumnIndexToModel(viewColumn);
		String columnName = vehiclesTableModel.getColumnName(modelColumn);
		String input = JOptionPane.showInputDialog(this, "Enter new value for '" + columnName + "':", "Bulk Edit", JOptionPane.PLAIN_MESSAGE);

		if (input != null) {
			recordState();
			isBulkEditing = true;
			try {
				int[] selectedRows = vehiclesTable.getSelectedRows();
				for (int viewRow : selectedRows) {
					int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
					vehiclesTableModel.setValueAt(input, modelRow, modelColumn);
				}
			} finally {
				isBulkEditing = false;
			}
		}
	}

	/**
	 * Reloads the fleet's rows from the manager first, so vehicles added, removed or renamed there
	 * show up, and then keeps only rows that pass every non-blank filter field. With two fields
	 * filled in, a row must match both.
	 */
	private void filterVehiclesTable() {
		onFleetSelectionChange();
		List<RowFilter<Object, Object>> filters = new ArrayList<>();

		for (int i = 0; i < vehiclesColumnFilters.size(); i++) {
			String text = vehiclesColumnFilters.get(i).getText();
			if (text == null || text.trim().isEmpty()) continue;

			// Filter field i sits over view column i, so it is mapped to its model column.
			int modelColumn = vehiclesTable.convertColumnIndexToModel(i);
			Class<?> columnClass = vehiclesTableModel.getColumnClass(modelColumn);
			RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
			if (columnFilter != null) {
				filters.add(columnFilter);
			}
		}
		// A null filter shows every row of the fleet.
		vehiclesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
	}

	private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
		return MStudioTableUtils.createNumericFilter(text, columnIndex);
	}

	/**
	 * Thin delegate to the shared table utility, which creates one filter field per column and
	 * attaches the listener.
	 */
	private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener) {
		MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
	}

	/**
	 * Gives each filter field exactly its column's width at a fixed height of 24. Minimum,
	 * preferred and maximum sizes are all set so the layout cannot stretch the field away from the
	 * column edge.
	 */
	private void syncFilterWidths(JTable table, List<JTextField> filters) {
		if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) return;
			
		int filterHeight = 24;
		
		for (int i = 0; i < table.getColumnCount(); i++) {
			int colWidth = table.getColumnModel().getColumn(i).getWidth();
			JTextField filterField = filters.get(i);
			Dimension size = new Dimension(colWidth, filterHeight);
			filterField.setMinimumSize(size);
			filterField.setPreferredSize(size);
			filterField.setMaximumSize(size);
		}

		if (!filters.isEmpty()) {
			// The fields' shared parent is revalidated once, after all sizes are set.
			JPanel parent = (JPanel) filters.get(0).getParent();
			parent.revalidate();
			parent.repaint();
		}
	}

	/**
	 * Acts on the first selected view row. After a successful rename, filterVehiclesTable reloads
	 * the fleet so the vehicle appears under its new id in sorted position.
	 */
	private void renameSelectedVehicle() {
		String fleetId = getSelectedFleetId();
		if (fleetId == null) return;

		int viewRow = vehiclesTable.getSelectedRow();
		if (viewRow == -1) return;

		int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
		String oldId = (String) vehiclesTableModel.getValueAt(modelRow, DrtVehiclesTableModel.COL_ID);

		String newIdStr = MStudioIdInput.askForId(this, "Enter new ID for vehicle:", oldId);
		if (newIdStr != null && !newIdStr.trim().isEmpty() && !newIdStr.trim().equals(oldId)) {
			recordState();
			if (vehiclesManager.renameVehicle(fleetId, oldId, newIdStr.trim())) {
				filterVehiclesTable();
			} else {
				// The message quotes the input as typed, before trimming.
				JOptionPane.showMessageDialog(this, "Failed to rename vehicle. The new ID '" + newIdStr + "' might already exist in this fleet.", "Rename Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Zooms the main map to the selected vehicle(s) start link(s), selects them,
	 * plays a position highlight on them, and reports any start links that cannot
	 * be found in the associated network.
	 */
	private void showStartLinkOnMap() {
		// Collects the start link of every selected row, blank ones included; lookUpStartLinks
		// skips the blank ones.
		int[] viewRows = vehiclesTable.getSelectedRows();
		if (viewRows.length == 0) {
			JOptionPane.showMessageDialog(this, "Please select at least one vehicle.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

        List<String> startLinkIds = new ArrayList<>();
		for (int viewRow : viewRows) {
			int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
			startLinkIds.add((String) vehiclesTableModel.getValueAt(modelRow, DrtVehiclesTableModel.COL_START_LINK));
		}

        StartLinkLookup lookup = lookUpStartLinks(startLinkIds);
		if (lookup.noNetworkAssigned()) {
			// The dialog title depends on why no lookup happened: "No Network Assigned" when
			// nothing is bound, or "Network Has No Links" when a layer is bound but lacks a
			// Network object.
			DistributionBlocked blocked = whyDistributionIsImpossible(boundNetworkLayer());
			JOptionPane.showMessageDialog(this,
					"These DRT vehicles are not assigned to a network, so their start link ids cannot be resolved."
							+ "\n\nPick one in the \"Network\" box at the top of this window first.",
					blocked != null ? blocked.title() : "No Network Assigned", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		List<Link> linksToShow = lookup.found();
		List<String> notFoundLinkIds = lookup.notFound();

		if (!linksToShow.isEmpty()) {
			// The zoom box spans both end nodes of each found link. The highlight animation uses
			// each link's own coordinate.
			Envelope envelope = new Envelope();
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();
			for (Link link : linksToShow) {
				networkPanel.getSelectionModel().addLinkToSelection(link);
				envelope.expandToInclude(link.getFromNode().getCoord().getX(), link.getFromNode().getCoord().getY());
				envelope.expandToInclude(link.getToNode().getCoord().getX(), link.getToNode().getCoord().getY());
				coordsToAnimate.add(link.getCoord());
			}
			if (!envelope.isNull()) {
				networkPanel.zoomToMatsimEnvelope(envelope);
			}
			networkPanel.playPositionHighlight(coordsToAnimate);
			networkPanel.repaint();
		}

		// Found and missing links can occur together, so the map may zoom and this warning still
		// follow.
		if (!notFoundLinkIds.isEmpty()) {
			String message = "The following link ID(s) could not be found in the network:\n - " + String.join("\n - ", notFoundLinkIds);
			JOptionPane.showMessageDialog(this, message, "Links Not Found", JOptionPane.WARNING_MESSAGE);
		}

		// Both lists stay empty only when every selected start link is blank.
		if (linksToShow.isEmpty() && notFoundLinkIds.isEmpty()) {
			JOptionPane.showMessageDialog(this, "The selected vehicle(s) have no start link defined.", "Missing Data", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Every number is parsed before the id is checked, so a malformed time or capacity is reported
	 * even when the id is also blank. An unknown start link produces a warning but does not stop
	 * the vehicle from being added.
	 */
	private void addVehicleAction(ActionEvent e) {
		String fleetId = getSelectedFleetId();
		if (fleetId == null) {
			JOptionPane.showMessageDialog(this, "Please create and select a fleet before adding vehicles.", "No Fleet Selected", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		JTextField idField = new JTextField(vehiclesManager.suggestNewVehicleId(fleetId));
		JTextField startLinkField = new JTextField("");
        JTextField t0Field = new JTextField("00:00:00");
        JTextField t1Field = new JTextField("24:00:00");
        JTextField capacityField = new JTextField("4");

		panel.add(new JLabel("Vehicle ID:")); panel.add(idField);
		panel.add(new JLabel("Start Link ID:")); panel.add(startLinkField);
		panel.add(new JLabel("Start Time (t0):")); panel.add(t0Field);
		panel.add(new JLabel("End Time (t1):")); panel.add(t1Field);
		panel.add(new JLabel("Capacity:")); panel.add(capacityField);

		int result = JOptionPane.showConfirmDialog(this, panel, "Add DRT Vehicle to Fleet '" + fleetId + "'", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			try {
				String vid = idField.getText().trim();
				String link = startLinkField.getText().trim();
                // The defaults "00:00:00" and "24:00:00" parse to 0 and 86400 seconds.
                double t0 = parseTime(t0Field.getText().trim());
                double t1 = parseTime(t1Field.getText().trim());
				int cap = Integer.parseInt(capacityField.getText().trim());
				if (!vid.isEmpty()) {
					String startLinkWarning = startLinkWarning(link);
                    if (startLinkWarning != null) {
						JOptionPane.showMessageDialog(this, startLinkWarning, "Link Not Found", JOptionPane.WARNING_MESSAGE);
					}
					recordState();
					// A null result is reported as an id that already exists in the fleet.
					if (vehiclesManager.addVehicle(fleetId, vid, link, t0, t1, cap) != null) {
						filterVehiclesTable(); //refilters table -> same vehicles are displayed again
					} else {
						JOptionPane.showMessageDialog(this, "Failed to add vehicle (ID might already exist in this fleet).", "Error", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					JOptionPane.showMessageDialog(this, "Vehicle ID cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
				}
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Invalid number format.", "Input Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Adds count vehicles that share one start link, start time, end time and capacity. Ids come
	 * from the prefix and are generated anew in each iteration, because every add changes which id
	 * is next.
	 */
	private void addMultipleVehiclesAction(ActionEvent e) {
		String fleetId = getSelectedFleetId();
		if (fleetId == null) {
			JOptionPane.showMessageDialog(this, "Please create and select a fleet before adding vehicles.", "No Fleet Selected", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		JTextField countField = new JTextField("10");
		JTextField prefixField = new JTextField("v_");
		JTextField startLinkField = new JTextField("");
        JTextField t0Field = new JTextField("00:00:00");
        JTextField t1Field = new JTextField("24:00:00");
		JTextField capacityField = new JTextField("4");

		panel.add(new JLabel("Number of Vehicles:")); panel.add(countField);
		panel.add(new JLabel("ID Prefix:")); panel.add(prefixField);
		panel.add(new JLabel("Start Link ID (All):")); panel.add(startLinkField);
		panel.add(new JLabel("Start Time (t0):")); panel.add(t0Field);
		panel.add(new JLabel("End Time (t1):")); panel.add(t1Field);
		panel.add(new JLabel("Capacity:")); panel.add(capacityField);

		int result = JOptionPane.showConfirmDialog(this, panel, "Add Multiple DRT Vehicles to Fleet '" + fleetId + "'", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			try {
				int count = Integer.parseInt(countField.getText().trim());
				String prefix = prefixField.getText().trim();
				String link = startLinkField.getText().trim();
                double t0 = parseTime(t0Field.getText().trim());
                double t1 = parseTime(t1Field.getText().trim());
				int cap = Integer.parseInt(capacityField.getText().trim());
				if (!prefix.isEmpty()) {
					String startLinkWarning = startLinkWarning(link);
                    if (startLinkWarning != null) {
						JOptionPane.showMessageDialog(this, startLinkWarning, "Link Not Found", JOptionPane.WARNING_MESSAGE);
					}
					recordState();
					int added = 0;
					// A count of 0 or less adds nothing, and the message then reports 0 vehicles.
					for (int i = 0; i < count; i++) {
						String vid = vehiclesManager.suggestNextSequencedVehicleId(fleetId, prefix);
						// Only successful adds are counted, so the message reports what actually
						// went in.
						if(vehiclesManager.addVehicle(fleetId, vid, link, t0, t1, cap) != null) added++;
					}
					filterVehiclesTable(); //refilters table -> same vehicles are displayed again
					JOptionPane.showMessageDialog(this, added + " vehicle(s) successfully added to fleet '" + fleetId + "'.", "Success", JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(this, "Prefix cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
				}
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Invalid number format.", "Input Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Assigns random start links from the bound network to the selected vehicles, limited to links
	 * that allow one of the given modes and, if chosen, lie inside a DRT area. The snapshot is
	 * taken only after at least one candidate link is found, so cancelled or fruitless runs change
	 * nothing.
	 */
	private void randomlyDistributeSelectedVehiclesAction() {
		String fleetId = getSelectedFleetId();
		if (fleetId == null) {
			return;
		}

		int[] selectedRowsInView = vehiclesTable.getSelectedRows();
		if (selectedRowsInView.length == 0) {
			JOptionPane.showMessageDialog(this, "Please select at least one vehicle to distribute.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Distribution assigns link ids from the associated network, so there is
		// nothing to do while no such network with links exists.
		NetworkLayer selectedNetLayer = boundNetworkLayer();
		DistributionBlocked blocked = whyDistributionIsImpossible(selectedNetLayer);
		if (blocked != null) {
			JOptionPane.showMessageDialog(this, blocked.message(), blocked.title(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Network boundNetwork = selectedNetLayer.getNetwork();
		String networkName = selectedNetLayer.getDisplayName();

		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));

		// Show the network as read-only info, reflecting the fixed network selection.
		panel.add(new JLabel("Target Network:"));
		panel.add(new JLabel(networkName)); // Use JLabel for a read-only look.

		JTextField modeField = new JTextField("car");
		JComboBox<String> areaSelector = new JComboBox<>();
		areaSelector.addItem("Entire Network");
		// Area layers are listed in tab order, and the match below picks the first layer whose
		// display name equals the chosen entry.
		List<DrtAreaManager> areaLayers = Layer.inTabOrder(networkPanel.getDrtAreaLayers());
		for (DrtAreaManager areaLayer : areaLayers) {
			areaSelector.addItem(areaLayer.getDisplayName());
		}

		panel.add(new JLabel("Allowed Network Mode(s) (comma-separated):"));
		panel.add(modeField);
		panel.add(new JLabel("Constrain to DRT Area:"));
		panel.add(areaSelector);

		int result = JOptionPane.showConfirmDialog(this, panel, "Randomly Distribute " + selectedRowsInView.length + " Vehicles", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION) return; // User canceled the dialog.

		// --- User has clicked OK, now process the results ---
		String[] allowedModes = modeField.getText().trim().split("\\s*,\\s*");
		Set<String> modeSet = new HashSet<>();
		for(String m : allowedModes) if(!m.isEmpty()) modeSet.add(m);

		String selectedAreaName = (String) areaSelector.getSelectedItem();
		DrtAreaManager selectedAreaLayer = null;
		if (!"Entire Network".equals(selectedAreaName)) {
			for (DrtAreaManager areaLayer : areaLayers) {
				if (areaLayer.getDisplayName().equals(selectedAreaName)) {
					selectedAreaLayer = areaLayer;
					break;
				}
			}
		}

		List<Link> candidateLinks = new ArrayList<>();
		GeometryFactory gf = new GeometryFactory();
		for (Link link : boundNetwork.getLinks().values()) {
			// An empty mode set accepts every link.
			boolean modeMatch = modeSet.isEmpty();
			if (!modeMatch) {
				// The link's modes are trimmed before matching, so " car" matches "car".
				for (String m : link.getAllowedModes()) { if (modeSet.contains(m.trim())) { modeMatch = true; break; }}
			}
			if (!modeMatch) {
				continue;
			}

			// An area layer without polygons does not restrict the candidates.
			if (selectedAreaLayer != null && selectedAreaLayer.hasPolygons()) {
				// A link counts as inside when its coordinate lies within any polygon of the area.
				Point linkCoord = gf.createPoint(new Coordinate(link.getCoord().getX(), link.getCoord().getY()));
				boolean insideArea = false;
				for (DrtAreaManager.DrtPolygon drtPolygon : selectedAreaLayer.getPolygons()) {
					Polygon jtsPoly = drtPolygon.getJtsPolygon();
					if (jtsPoly != null && jtsPoly.contains(linkCoord)) { insideArea = true; break; }
				}
				if (!insideArea) {
					continue;
				}
			}
			candidateLinks.add(link);
		}

		if (candidateLinks.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No links match the given criteria (modes/area) in network '" + networkName + "'.", "No Candidate Links", JOptionPane.ERROR_MESSAGE);
			return;
		}

		recordState();
		// Shuffled with a fresh unseeded Random, so repeated runs give different layouts.
		Collections.shuffle(candidateLinks, new Random());

		int linkIdx = 0;
		isBulkEditing = true;
		try {
			for (int viewRow : selectedRowsInView) {
				int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
				// After the shuffle the links are handed out round-robin. With 5 vehicles and 3
				// candidates, the vehicles get shuffled links 0, 1, 2, 0, 1, so links repeat only
				// once all have been used.
				String newLinkId = candidateLinks.get(linkIdx % candidateLinks.size()).getId().toString();
                // isBulkEditing is set around these writes, so they share the single snapshot
                // taken above.
                vehiclesTableModel.setValueAt(newLinkId, modelRow, DrtVehiclesTableModel.COL_START_LINK);
				linkIdx++;
			}
		} finally {
			isBulkEditing = false;
		}
		// Trigger UI refresh for data layer tooltips after bulk edit
		if (networkPanel.getAppReference() != null) {
			networkPanel.getAppReference().refreshDataLayersPanel();
		}

		JOptionPane.showMessageDialog(this, "Successfully distributed " + selectedRowsInView.length + " vehicles across " + candidateLinks.size() + " candidate links in network '" + networkName + "'.", "Distribution Complete", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Vehicle ids are read from the model before duplicating, and the table is reloaded once at
	 * the end, so row positions cannot shift in the middle of the loop.
	 */
	private void duplicateVehicleAction(ActionEvent e) {
		String fleetId = getSelectedFleetId();
		if (fleetId == null) return;

		int[] selectedRowsInView = vehiclesTable.getSelectedRows();
		if (selectedRowsInView.length == 0) {
			JOptionPane.showMessageDialog(this, "Please select at least one vehicle to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

        List<String> vehiclesToDuplicate = new ArrayList<>();
		for (int viewRow : selectedRowsInView) {
			int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
			vehiclesToDuplicate.add((String) vehiclesTableModel.getValueAt(modelRow, DrtVehiclesTableModel.COL_ID));
		}

		recordState();

		for(String vehicleId : vehiclesToDuplicate) {
			vehiclesManager.duplicateVehicle(fleetId, vehicleId);
		}
		filterVehiclesTable(); //refilters table -> same vehicles are displayed again
		// The count shown is the number of vehicles the user selected.
		JOptionPane.showMessageDialog(this, vehiclesToDuplicate.size() + " vehicle(s) duplicated.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * A pending cell edit is committed before the selection is read and the rows are removed.
	 */
	private void removeVehicleAction(ActionEvent e) {
		String fleetId = getSelectedFleetId();
		if (fleetId == null) return;
		if (vehiclesTable.isEditing()) vehiclesTable.getCellEditor().stopCellEditing();

		int[] selectedRowsInView = vehiclesTable.getSelectedRows();
		if (selectedRowsInView.length == 0) {
			JOptionPane.showMessageDialog(this, "Please select at least one vehicle to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
			return;
		}

		String confirmationMessage = "Delete " + selectedRowsInView.length + " selected DRT vehicle(s) from fleet '" + fleetId + "'?";
		if (JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}

		recordState();

		Set<String> vehiclesToRemove = new HashSet<>();
		for (int viewRow : selectedRowsInView) {
			int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
			// Model rows outside the current list are skipped. The set removes duplicate ids
			// before the manager is called.
			if (modelRow >= 0 && modelRow < vehiclesTableModel.getRowCount()) {
				vehiclesToRemove.add((String) vehiclesTableModel.getValueAt(modelRow, DrtVehiclesTableModel.COL_ID));
			}
		}

		vehiclesManager.removeVehicles(fleetId, vehiclesToRemove);

		filterVehiclesTable(); //refilters table -> same vehicles are displayed again
	}

	/**
	 * Inner class that shares the dialog's bulk flag, recordState, pin set and time helpers. For
	 * field calculator runs, begin takes one snapshot and raises the bulk flag for every row
	 * written, and end lowers it again.
	 */
	private class DrtVehiclesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.FieldCalculatorModel {
		private static final long serialVersionUID = 1L;

        @Override public void beginFieldCalculatorEdit(int[] affectedModelRows) { isBulkEditing = true; recordState(); }
        @Override public void endFieldCalculatorEdit() { isBulkEditing = false; }

		/**
		 * Sorted by id. The rows are the manager's own vehicle objects, so writing to a row
		 * changes the fleet.
		 */
		private List<DrtVehicle> vehicles;

		/**
		 * Model column indexes, also used by the renderer and the pin header setup.
		 */
		public static final int COL_SELECTED = 0;
		public static final int COL_ID = 1;
		public static final int COL_START_LINK = 2;
		public static final int COL_T0 = 3;
		public static final int COL_T1 = 4;
		public static final int COL_CAPACITY = 5;

        /**
         * The pin column's header is empty text; applyPinHeaderRenderer draws it.
         */
        public static final String[] BASE_COLUMN_NAMES = {"", "Vehicle ID", "Start Link", "Start Time (t_0)", "End Time (t_1)", "Capacity"};

		public DrtVehiclesTableModel(EditorDialogDrtVehicles parentDialog, List<DrtVehicle> initialVehicles) {
			this.vehicles = new ArrayList<>(initialVehicles);
			// Ids are compared as strings, so "v_10" sorts before "v_2".
			this.vehicles.sort(Comparator.comparing(DrtVehicle::getId));
		}

		// Marks are stored by vehicle id so they survive sorting and filtering
		@Override
		public boolean isRowChecked(int modelRow) {
			return highlightedVehicleIds.contains(vehicles.get(modelRow).getId());
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			String id = vehicles.get(modelRow).getId();
			if (checked) {
				highlightedVehicleIds.add(id);
			} else {
				highlightedVehicleIds.remove(id);
			}
		}

		/**
		 * Copies the given list before sorting, so the caller's list is left unchanged. The full
		 * data-changed event it fires is what the constructor's listener treats as a reload.
		 */
		public void setVehicles(List<DrtVehicle> newVehicles) {
			this.vehicles = new ArrayList<>(newVehicles);
			this.vehicles.sort(Comparator.comparing(DrtVehicle::getId));
			fireTableDataChanged();
		}

		@Override public int getRowCount() { return vehicles.size(); }
        @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length; }
		@Override public String getColumnName(int col) { return BASE_COLUMN_NAMES[col]; }

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			DrtVehicle v = vehicles.get(rowIndex);
			switch (columnIndex) {
				case COL_SELECTED: return isRowChecked(rowIndex);
				case COL_ID: return v.getId();
				case COL_START_LINK: return v.getStartLink();
                // Times are displayed as HH:MM:SS text and read back through parseTime on edit.
                case COL_T0: return formatTime(v.getT0());
                case COL_T1: return formatTime(v.getT1());
				case COL_CAPACITY: return v.getCapacity();
				default: return null;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The pin column and every column after the id column are editable. Ids change only
			// through Rename Vehicle, which also goes through the manager.
			return columnIndex == COL_SELECTED || columnIndex > COL_ID;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				// Strings are parsed too, so a bulk edit of "true" pins the rows and any other
				// text unpins them. Pin changes take no undo snapshot and do not set the unsaved
				// flag.
				setRowChecked(rowIndex, value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value).trim()));
				fireTableRowsUpdated(rowIndex, rowIndex);
				return;
			}

			// Writing back the value a cell already shows returns early, so it takes no snapshot
			// and fires no event.
			if (MStudioTableUtils.isUnchangedEdit(this, value, rowIndex, columnIndex)) {
				return;
			}

			if (!isBulkEditing) recordState();
			
			DrtVehicle v = vehicles.get(rowIndex);
            // A null value becomes an empty string. That clears the start link but makes the
            // numeric columns fail to parse.
            String valStr = value != null ? value.toString() : "";

			try {
				switch (columnIndex) {
					case COL_START_LINK: v.setStartLink(valStr); break;
                    case COL_T0: v.setT0(parseTime(valStr)); break;
                    case COL_T1: v.setT1(parseTime(valStr)); break;
					// Capacity must be a whole number, so "4.0" is rejected.
					case COL_CAPACITY: v.setCapacity(Integer.parseInt(valStr)); break;
				}
				fireTableCellUpdated(rowIndex, columnIndex);
			} catch (NumberFormatException e) {
				// On a parse error the vehicle keeps its old value. The dialog has no parent
				// component and is therefore centered on screen.
				JOptionPane.showMessageDialog(null, "Invalid number format.", "Input Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		@Override public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case COL_SELECTED: return Boolean.class;
				case COL_ID: case COL_START_LINK: return String.class;
                // Both time columns are declared as strings so the editor accepts HH:MM:SS text
                // instead of a numeric format.
                case COL_T0: case COL_T1: return String.class; // Format as string for time input
				// Declaring Integer gives the capacity column JTable's default number renderer and
				// editor.
				case COL_CAPACITY: return Integer.class;
				default: return String.class;
			}
		}
	}
}
