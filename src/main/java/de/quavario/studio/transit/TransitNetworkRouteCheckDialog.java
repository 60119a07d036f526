/*
 * Lists the problem reports of a network-route check in a sortable table and lets the user choose,
 * for each route, whether to ignore, delete or repair it. Selecting a row fills the detail area
 * with the issue messages and two sequence tables. These compare the old link list with the
 * repaired one and colour links that fail, are dropped or are new. Changes reach the schedule only
 * through the applier callback, which returns counts of repaired, deleted and skipped routes. The
 * reports list and the decisions map are kept in step: every listed route has a decision, and
 * handled routes leave both.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.MStudioTableUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Non-modal dialog that lists the network-route problems of a schedule check
 * and lets the user resolve them: one decision per route
 * (Ignore / Delete / Repair), with the old and the repaired link sequence side
 * by side, and "Show on map" to highlight the affected route.
 *
 * <p>All actions go through callbacks, so the dialog only renders and collects
 * decisions.</p>
 */
public class TransitNetworkRouteCheckDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/** What to do with one route. */
	public enum Decision {
		IGNORE("Ignore"),
		DELETE("Delete route"),
		REPAIR("Repair");

		private final String label;

		Decision(String label) {
			this.label = label;
		}

		/**
		 * The Action column and the combo editor display decisions through toString, so this label
		 * is what the user sees and picks.
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * MISSING marks broken links and the "cannot be repaired" note, ADDED marks new links in the
	 * repaired table, and WARN marks dropped links and the repair warning.
	 */
	private static final Color MISSING = new Color(0xD9534F);
	private static final Color ADDED = new Color(0x3C9A48);
	private static final Color WARN = new Color(0xE0A030);

	/**
	 * Holds a private copy of the caller's list, so removing handled routes does not touch the
	 * caller's list; model row indices of the reports table index into it.
	 */
	private final List<TransitNetworkRouteCheck.RouteReport> reports;
	/**
	 * Insertion-ordered, so the map handed to the applier lists routes in table order; it holds
	 * one entry per listed route.
	 */
	private final Map<TransitNetworkRouteCheck.RouteReport, Decision> decisions =
			new LinkedHashMap<>();
	/**
	 * The returned array is read as [repaired, deleted, skipped because the route had changed],
	 * both in applyNow and applyAll.
	 */
	private final Function<Map<TransitNetworkRouteCheck.RouteReport, Decision>, int[]> applier;
	private final String networkName;
	/**
	 * Only used in the header text, as the total that the listed problem routes are counted
	 * against.
	 */
	private final int checkedRoutes;

	// ------------------------------------------------------------------
	// Widgets
	// ------------------------------------------------------------------
	private final ReportsTableModel reportsModel = new ReportsTableModel();
	private final JTable reportsTable = new JTable(reportsModel);
	private final JTextArea header = wrappingText();
	private final JTextArea issuesArea = new JTextArea();
	/**
	 * Two instances of the same model: the false flag makes this one show the old link sequence,
	 * and the true flag below makes the other show the repaired one.
	 */
	private final SequenceTableModel oldModel = new SequenceTableModel(false);
	private final SequenceTableModel newModel = new SequenceTableModel(true);
	private final JTextArea repairNote = wrappingText();
	private final JTextArea status = wrappingText();

	/** Right-panel buttons that require a selected route. */
	private final List<JButton> selectionButtons = new ArrayList<>();
	/** Per-route actions kept out of selectionButtons; enabled depending on repairability. */
	private JButton repairSelectedBtn;
	/**
	 * Both per-route buttons are enabled by repairability in showDetails rather than simply by
	 * whether a row is selected.
	 */
	private JButton showNewBtn;

	public TransitNetworkRouteCheckDialog(Window owner, String scheduleName,
			String networkName, int checkedRoutes,
			List<TransitNetworkRouteCheck.RouteReport> reports,
			Function<Map<TransitNetworkRouteCheck.RouteReport, Decision>, int[]> applier,
			BiConsumer<TransitNetworkRouteCheck.RouteReport, Boolean> showOnMap) {
		super(owner, "Verify Network Routes — " + scheduleName,
				Dialog.ModalityType.MODELESS);
		// Every route starts as IGNORE, so "Apply actions" changes nothing until the user picks
		// another action or uses a "… all" button.
		this.reports = new ArrayList<>(reports);
		this.applier = applier;
		this.networkName = networkName;
		this.checkedRoutes = checkedRoutes;
		for (TransitNetworkRouteCheck.RouteReport r : this.reports) {
			decisions.put(r, Decision.IGNORE);
		}

		setLayout(new BorderLayout(8, 8));
		((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		header.setFont(header.getFont().deriveFont(Font.BOLD));
		add(header, BorderLayout.NORTH);

		// --- left: routes + their action ---
		reportsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// With the sorter, view rows can differ from model rows, so every lookup into reports
		// converts the view index first.
		reportsTable.setRowSorter(new TableRowSorter<TableModel>(reportsModel));
		reportsTable.setRowHeight(Math.max(reportsTable.getRowHeight(), 22));
		reportsTable.getColumnModel().getColumn(ReportsTableModel.COL_DECISION)
				.setCellEditor(new DecisionEditor());
		reportsTable.getColumnModel().getColumn(ReportsTableModel.COL_PROBLEMS).setPreferredWidth(320);
		reportsTable.getColumnModel().getColumn(ReportsTableModel.COL_REPAIR).setPreferredWidth(110);
		reportsTable.getColumnModel().getColumn(ReportsTableModel.COL_DECISION).setPreferredWidth(110);
		// Adjusting events are skipped so that a drag selection refreshes the detail panel once,
		// at the end, instead of once per row.
		reportsTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				showDetails(leadReport());
			}
		});

		// --- right: detail + buttons ---
		issuesArea.setEditable(false);
		issuesArea.setLineWrap(true);
		issuesArea.setWrapStyleWord(true);
		issuesArea.setRows(4);

		JPanel sequences = new JPanel(new GridLayout(1, 2, 8, 0));
		sequences.add(titled(new JScrollPane(sequenceTable(oldModel)), "Old network route"));
		sequences.add(titled(new JScrollPane(sequenceTable(newModel)), "Repaired network route"));

		JPanel routeButtons = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT, false);
		routeButtons.add(new JLabel("Selected route(s):"));
		repairSelectedBtn = button("Repair now",
				"Repair the selected route(s) now — each click is one undo step.",
				() -> applyToSelected(Decision.REPAIR));
		routeButtons.add(repairSelectedBtn);
		routeButtons.add(button("Delete now",
				"Delete the selected route(s) now — each click is one undo step.",
				() -> applyToSelected(Decision.DELETE)));
		routeButtons.add(button("Ignore",
				"Take the selected route(s) off this list without changing them.",
				() -> applyToSelected(Decision.IGNORE)));
		routeButtons.add(button("Show old on map",
				"Highlight the old network route and its stops on the map.", () -> {
					TransitNetworkRouteCheck.RouteReport lead = leadReport();
					if (lead != null) {
						// The false flag asks for the old route; the same callback with true shows
						// the repaired route, which is only offered when the lead route is
						// repairable.
						showOnMap.accept(lead, false);
					}
				}));
		showNewBtn = button("Show repaired on map",
				"Highlight the repaired network route and its stops on the map.", () -> {
					TransitNetworkRouteCheck.RouteReport lead = leadReport();
					if (lead != null && lead.isRepairable()) {
						showOnMap.accept(lead, true);
					}
				});
		routeButtons.add(showNewBtn);
		// Picks out "Delete now", "Ignore" and "Show old on map", the three buttons that only need
		// some route to be selected; the JLabel is skipped by the instanceof check.
		for (Component c : routeButtons.getComponents()) {
			if (c instanceof JButton b && b != repairSelectedBtn && b != showNewBtn) {
				selectionButtons.add(b);
			}
		}

		JPanel routeSouth = new JPanel(new BorderLayout(0, 4));
		routeSouth.add(repairNote, BorderLayout.NORTH);
		routeSouth.add(routeButtons, BorderLayout.CENTER);

		JPanel details = new JPanel(new BorderLayout(6, 6));
		details.add(titled(new JScrollPane(issuesArea), "Problems of the selected route"),
				BorderLayout.NORTH);
		details.add(sequences, BorderLayout.CENTER);
		details.add(routeSouth, BorderLayout.SOUTH);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				new JScrollPane(reportsTable), details);
		// Gives 40% of any extra height to the route table and 60% to the details.
		split.setResizeWeight(0.4);
		add(split, BorderLayout.CENTER);

		// --- bottom: apply-all + close + status ---
		JPanel bottom = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT, false);
		bottom.add(new JLabel("Set action for all:"));
		bottom.add(button("Ignore all", null, () -> setAll(Decision.IGNORE)));
		bottom.add(button("Delete all", null, () -> setAll(Decision.DELETE)));
		bottom.add(button("Repair all (repairable)", null, () -> setAll(Decision.REPAIR)));
		bottom.add(new JSeparator(SwingConstants.VERTICAL));
		bottom.add(button("Apply actions",
				"Carry out the action chosen in the \"Action\" column for every route, as one undo step.",
				this::applyAll));
		// Closes without applying, so any actions chosen in the Action column are dropped.
		bottom.add(button("Close", null, this::dispose));

		JPanel south = new JPanel(new BorderLayout(0, 4));
		south.add(status, BorderLayout.NORTH);
		south.add(bottom, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);

		refreshHeader();
		setSize(new Dimension(1000, 720));
		setLocationRelativeTo(owner);

		// Selecting row 0 fires the selection listener, which fills the details; with no reports
		// there is no selection event, so showDetails(null) is called directly to clear the panel
		// and disable the buttons.
		if (!this.reports.isEmpty()) {
			reportsTable.setRowSelectionInterval(0, 0);
		} else {
			showDetails(null);
		}
	}

	/**
	 * A null tooltip leaves the button with no tooltip; the Runnable runs on each click on the
	 * event thread.
	 */
	private JButton button(String text, String tooltip, Runnable action) {
		JButton b = new JButton(text);
		if (tooltip != null) {
			b.setToolTipText(tooltip);
		}
		b.addActionListener(e -> action.run());
		return b;
	}

	/**
	 * Produces a read-only, transparent, unfocusable text area in the label font that looks like a
	 * label but wraps long messages over several lines.
	 */
	private static JTextArea wrappingText() {
		JTextArea t = new JTextArea();
		t.setEditable(false);
		t.setFocusable(false);
		t.setOpaque(false);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setBorder(null);
		t.setFont(UIManager.getFont("Label.font"));
		return t;
	}

	private void refreshHeader() {
		// With 5 listed reports out of 40 checked, 3 of them repairable, the text starts "5 of 40
		// checked route(s) have network route problems (3 repairable)".
		long repairable = reports.stream().filter(TransitNetworkRouteCheck.RouteReport::isRepairable).count();
		header.setText(reports.isEmpty()
				? "All problems of the " + checkedRoutes + " checked route(s) have been handled."
				: reports.size() + " of " + checkedRoutes + " checked route(s) have network route " +
						"problems (" + repairable + " repairable). Checked against network '" +
						networkName + "', the network this schedule is assigned to.");
	}

	// ------------------------------------------------------------------
	// Inspectable API (decisions + column-based actions)
	// ------------------------------------------------------------------

	/** The decision currently set for a route, or null if the route is not listed. */
	public Decision getDecision(TransitNetworkRouteCheck.RouteReport report) {
		return decisions.get(report);
	}

	/** The routes currently listed. */
	public List<TransitNetworkRouteCheck.RouteReport> getListedReports() {
		return Collections.unmodifiableList(reports);
	}

	/** Sets every route's action at once (used by the "… all" buttons). */
	public void setAll(Decision decision) {
		// Cancelling instead of committing stops an open combo from writing its value back over
		// the bulk choice just set.
		if (reportsTable.isEditing()) {
			reportsTable.getCellEditor().cancelCellEditing();
		}
		for (TransitNetworkRouteCheck.RouteReport r : reports) {
			// Unrepairable routes keep their current decision on "Repair all", which matches the
			// rule in setValueAt.
			if (decision == Decision.REPAIR && !r.isRepairable()) {
				continue;
			}
			decisions.put(r, decision);
		}
		reportsModel.fireTableDataChanged();
	}

	/**
	 * Carries out a decision immediately for the given routes — one undo step
	 * per click — then drops the handled routes from the list.
	 */
	public void applyNow(List<TransitNetworkRouteCheck.RouteReport> selected, Decision decision) {
		if (reportsTable.isEditing()) {
			reportsTable.getCellEditor().cancelCellEditing();
		}
		List<TransitNetworkRouteCheck.RouteReport> handled = new ArrayList<>();
		// Counts the routes skipped on a repair request; they are reported in the status text and
		// stay in the list.
		int notRepairable = 0;
		Map<TransitNetworkRouteCheck.RouteReport, Decision> toApply = new LinkedHashMap<>();
		for (TransitNetworkRouteCheck.RouteReport r : selected) {
			if (decision == Decision.REPAIR && !r.isRepairable()) {
				notRepairable++;
				continue;
			}
			handled.add(r);
			// IGNORE only takes routes off the list, so no ignored route is passed to the applier.
			if (decision != Decision.IGNORE) {
				toApply.put(r, decision);
			}
		}
		// When nothing is left to apply (ignore, or a repair of only unrepairable routes), zero
		// counts stand in so the status code below can index done safely.
		int[] done = toApply.isEmpty() ? new int[]{0, 0, 0} : applier.apply(toApply);
		// Every handled route leaves the list, including routes that the applier reports in
		// done[2] as skipped.
		removeFromList(handled);
		StringBuilder sb = new StringBuilder();
		if (decision == Decision.IGNORE) {
			sb.append(handled.size()).append(" route(s) ignored.");
		} else {
			sb.append(done[0]).append(" route(s) repaired, ")
					.append(done[1]).append(" deleted.");
		}
		if (done[2] > 0) {
			sb.append(' ').append(done[2]).append(" had changed in the meantime and were skipped.");
		}
		if (notRepairable > 0) {
			sb.append(' ').append(notRepairable).append(" cannot be repaired and stay listed.");
		}
		status.setText(sb.toString());
	}

	private void applyToSelected(Decision decision) {
		List<TransitNetworkRouteCheck.RouteReport> selected = selectedReports();
		if (selected.isEmpty()) {
			status.setText("Select one or more routes in the table first.");
			return;
		}
		applyNow(selected, decision);
	}

	/** Applies the decisions set in the table (single undo step), then closes. */
	private void applyAll() {
		// Stopping, unlike the cancel in setAll, commits a combo value the user picked but did not
		// confirm, so it is included in the applied map.
		if (reportsTable.isEditing()) {
			reportsTable.getCellEditor().stopCellEditing();
		}
		Map<TransitNetworkRouteCheck.RouteReport, Decision> chosen = new LinkedHashMap<>(decisions);
		// Removing through the values view deletes the whole entry, so only DELETE and REPAIR
		// routes reach the applier.
		chosen.values().removeIf(d -> d == Decision.IGNORE);
		if (chosen.isEmpty()) {
			status.setText("Every route is set to \"Ignore\" — nothing to apply. "
					+ "Choose an action per route or use the buttons for all.");
			return;
		}
		// A single applier call for all routes, which the button tooltip describes as one undo
		// step; the dialog then reports the counts and closes.
		int[] done = applier.apply(chosen);
		JOptionPane.showMessageDialog(this,
				done[0] + " route(s) repaired, " + done[1] + " route(s) deleted."
						+ (done[2] > 0
								? "\n" + done[2] + " route(s) had changed in the meantime and were skipped."
								: ""),
				"Network Routes", JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}

	private void removeFromList(List<TransitNetworkRouteCheck.RouteReport> handled) {
		if (handled.isEmpty()) {
			return;
		}
		// The first selected view row, used to keep the selection near the same place after rows
		// disappear; it is -1 when nothing is selected.
		int firstView = reportsTable.getSelectionModel().getMinSelectionIndex();
		reports.removeAll(handled);
		for (TransitNetworkRouteCheck.RouteReport r : handled) {
			decisions.remove(r);
		}
		reportsModel.fireTableDataChanged();
		refreshHeader();
		if (!reports.isEmpty()) {
			// The row is clamped to the shortened list: if row 4 was selected and 3 routes remain,
			// row 2 is selected, and -1 becomes 0. Selecting it fires the listener and refreshes
			// the details.
			int row = Math.max(0, Math.min(firstView, reports.size() - 1));
			reportsTable.setRowSelectionInterval(row, row);
		} else {
			showDetails(null);
		}
	}

	// ------------------------------------------------------------------
	// Selection + detail display
	// ------------------------------------------------------------------

	private List<TransitNetworkRouteCheck.RouteReport> selectedReports() {
		List<TransitNetworkRouteCheck.RouteReport> selected = new ArrayList<>();
		for (int view : reportsTable.getSelectedRows()) {
			// Selected rows are view indices, so they are converted before indexing reports.
			selected.add(reports.get(reportsTable.convertRowIndexToModel(view)));
		}
		return selected;
	}

	/** The report to show details for: lead selection, else any selected row. */
	private TransitNetworkRouteCheck.RouteReport leadReport() {
		// The lead index can point at a row that a ctrl-click just deselected; in that case the
		// lowest selected row is used instead.
		int view = reportsTable.getSelectionModel().getLeadSelectionIndex();
		if (view < 0 || !reportsTable.isRowSelected(view)) {
			view = reportsTable.getSelectedRow();
		}
		// Returns null when nothing is selected, as getSelectedRow then gives -1.
		return (view >= 0 && view < reports.size())
				? reports.get(reportsTable.convertRowIndexToModel(view)) : null;
	}

	private void showDetails(TransitNetworkRouteCheck.RouteReport r) {
		boolean any = r != null;
		// Disables the three selection buttons when there is no route; the repair and
		// show-repaired buttons are set separately below.
		for (JButton b : selectionButtons) {
			b.setEnabled(any);
		}
		if (!any) {
			issuesArea.setText("");
			oldModel.set(List.of(), Set.of(), null);
			newModel.set(List.of(), Set.of(), null);
			repairNote.setText("");
			// The selection listener is attached before these buttons are created, so the null
			// checks cover a call that comes earlier.
			if (repairSelectedBtn != null) {
				repairSelectedBtn.setEnabled(false);
			}
			if (showNewBtn != null) {
				showNewBtn.setEnabled(false);
			}
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (TransitNetworkRouteCheck.Issue issue : r.getIssues()) {
			sb.append("• ").append(issue.message()).append('\n');
		}
		issuesArea.setText(sb.toString().trim());
		issuesArea.setCaretPosition(0);

		// Each sequence table gets the other side's links as a set to mark changes. An
		// unrepairable route passes an empty set, so its old table marks no link as dropped and
		// its repaired table stays empty.
		Set<Id<Link>> oldSet = new HashSet<>(r.getOldSequence());
		Set<Id<Link>> newSet = r.isRepairable()
				? new HashSet<>(r.getRepairedSequence()) : Set.of();
		oldModel.set(r.getOldSequence(), newSet, r);
		newModel.set(r.isRepairable() ? r.getRepairedSequence() : List.of(), oldSet, r);

		// "Repair now" stays enabled if any selected route, or the lead one, can be repaired;
		// applyNow then skips the others and reports how many.
		boolean anyRepairable = selectedReports().stream()
				.anyMatch(TransitNetworkRouteCheck.RouteReport::isRepairable) || r.isRepairable();
		if (repairSelectedBtn != null) {
			repairSelectedBtn.setEnabled(anyRepairable);
		}
		if (showNewBtn != null) {
			showNewBtn.setEnabled(r.isRepairable());
		}
		if (r.isRepairable()) {
			// A repairable route with no note shows an empty line; an unrepairable one always
			// shows the "Cannot be repaired:" prefix.
			repairNote.setText(r.getRepairNote() == null ? "" : "⚠ " + r.getRepairNote());
			repairNote.setForeground(WARN);
		} else {
			repairNote.setText("Cannot be repaired: " +
					(r.getRepairNote() == null ? "" : r.getRepairNote()));
			repairNote.setForeground(MISSING);
		}
	}

	// ------------------------------------------------------------------
	// Tables
	// ------------------------------------------------------------------

	private final class ReportsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Columns 0 to 2 (line, route, mode) have no constants because only the columns with
		 * widths or an editor are referenced by name.
		 */
		static final int COL_PROBLEMS = 3;
		static final int COL_REPAIR = 4;
		static final int COL_DECISION = 5;
		private final String[] columns = {"Line", "Route", "Mode",
				"Problems", "Repair", "Action"};

		@Override
		public int getRowCount() {
			return reports.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int c) {
			return columns[c];
		}

		@Override
		public boolean isCellEditable(int r, int c) {
			// Only the Action column can be edited, which is where the DecisionEditor is
			// installed.
			return c == COL_DECISION;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// JTable calls the model with model row indices, so no conversion is needed here.
			TransitNetworkRouteCheck.RouteReport r = reports.get(row);
			return switch (col) {
			case 0 -> r.getLine().getId().toString();
			case 1 -> r.getRoute().getId().toString();
			case 2 -> r.getRoute().getTransportMode();
			case COL_PROBLEMS -> r.summary();
			case COL_REPAIR -> r.isRepairable() ? "possible" : "not possible";
			case COL_DECISION -> decisions.get(r);
			default -> "";
			};
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// Values that are not a Decision, and REPAIR for an unrepairable route, are ignored,
			// so the map never holds REPAIR for a route that cannot be repaired.
			if (col == COL_DECISION && value instanceof Decision d) {
				TransitNetworkRouteCheck.RouteReport r = reports.get(row);
				// Belt & braces: the editor only offers REPAIR when possible,
				// but never accept a repair on a broken route.
				if (d == Decision.REPAIR && !r.isRepairable()) {
					return;
				}
				decisions.put(r, d);
				fireTableCellUpdated(row, col);
			}
		}
	}

	/** Action picker; list depends on repairability. */
	private final class DecisionEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		DecisionEditor() {
			super(new JComboBox<Decision>());
		}

		@SuppressWarnings("unchecked")
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean selected, int row, int col) {
			// The combo model is rebuilt on each edit because the choices depend on the route
			// being edited; the row passed in is a view row and is converted first.
			JComboBox<Decision> combo = (JComboBox<Decision>) getComponent();
			TransitNetworkRouteCheck.RouteReport r = reports.get(
					table.convertRowIndexToModel(row));
			DefaultComboBoxModel<Decision> model = r.isRepairable()
					? new DefaultComboBoxModel<>(Decision.values())
					: new DefaultComboBoxModel<>(new Decision[] {Decision.IGNORE, Decision.DELETE});
			combo.setModel(model);
			combo.setSelectedItem(value);
			return combo;
		}
	}

	private static JTable sequenceTable(SequenceTableModel model) {
		JTable table = new JTable(model);
		// Column 0 is the narrow 1-based position, column 1 the link id and column 2 the note
		// text.
		table.getColumnModel().getColumn(0).setPreferredWidth(40);
		table.getColumnModel().getColumn(0).setMaxWidth(60);
		table.getColumnModel().getColumn(1).setPreferredWidth(160);
		table.getColumnModel().getColumn(2).setPreferredWidth(260);
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value,
					boolean selected, boolean focus, int row, int col) {
				Component c = super.getTableCellRendererComponent(t, value, selected, focus, row, col);
				// Selected rows keep the look-and-feel selection colours; the kind colour is
				// applied only to unselected rows.
				if (!selected) {
					Color fg = UIManager.getColor("Table.foreground");
					switch (model.kindAt(row)) {
					case BAD -> fg = MISSING;
					// CHANGED means a new link in the repaired table (green) and a dropped link in
					// the old table (amber).
					case CHANGED -> fg = model.repaired ? ADDED : WARN;
					default -> { }
					}
					c.setForeground(fg);
				}
				return c;
			}
		});
		return table;
	}

	private static JPanel titled(Component c, String title) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));
		p.add(c, BorderLayout.CENTER);
		return p;
	}

	private enum Kind {
		OK, BAD, CHANGED
	}

	private static final class SequenceTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final String[] columns = {"#", "Link", "Note"};
		private List<Id<Link>> sequence = List.of();
		/**
		 * The links of the opposite sequence, used to find links that appear on only one side.
		 */
		private Set<Id<Link>> other = Set.of();
		private TransitNetworkRouteCheck.RouteReport report;
		/**
		 * True for the repaired-sequence table; this changes how kindAt marks rows and which notes
		 * are added.
		 */
		final boolean repaired;

		SequenceTableModel(boolean repaired) {
			this.repaired = repaired;
		}

		/**
		 * Stores the given list and set without copying them and then fires a data change; a null
		 * report blanks all colouring and notes.
		 */
		void set(List<Id<Link>> sequence, Set<Id<Link>> other,
				TransitNetworkRouteCheck.RouteReport report) {
			this.sequence = sequence;
			this.other = other;
			this.report = report;
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return sequence.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int c) {
			return columns[c];
		}

		/**
		 * Issues are matched to rows by their index, so BAD is only shown in the old table. For
		 * example, with old [a,b,c] and repaired [a,d,c], old row b is CHANGED (dropped) and
		 * repaired row d is CHANGED (new).
		 */
		Kind kindAt(int row) {
			if (report == null) {
				return Kind.OK;
			}
			if (!repaired) {
				for (TransitNetworkRouteCheck.Issue i : report.getIssues()) {
					if (i.index() == row && (i.type() == TransitNetworkRouteCheck.IssueType.MISSING_LINK
							|| i.type() == TransitNetworkRouteCheck.IssueType.NOT_CONNECTED)) {
						return Kind.BAD;
					}
				}
			}
			// In the old table an empty other set means no repair exists, so nothing is marked as
			// dropped; the repaired table always compares against the old links.
			if ((repaired || !other.isEmpty()) && !other.contains(sequence.get(row))) {
				return Kind.CHANGED;
			}
			return Kind.OK;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Id<Link> id = sequence.get(row);
			return switch (col) {
			// Shows a 1-based position, while issue indices and kindAt use the 0-based row.
			case 0 -> row + 1;
			case 1 -> id.toString();
			case 2 -> note(row, id);
			default -> "";
			};
		}

		/**
		 * Builds the Note column from three sources: issue messages (old table only), the
		 * dropped/new marker from kindAt, and every route stop whose facility sits on this link.
		 */
		private String note(int row, Id<Link> id) {
			StringBuilder sb = new StringBuilder();
			if (!repaired && report != null) {
				for (TransitNetworkRouteCheck.Issue i : report.getIssues()) {
					if (i.index() != row) {
						continue;
					}
					if (i.type() == TransitNetworkRouteCheck.IssueType.MISSING_LINK) {
						append(sb, "does not exist");
					}
					if (i.type() == TransitNetworkRouteCheck.IssueType.NOT_CONNECTED) {
						append(sb, "not reachable from previous");
					}
				}
			}
			if (kindAt(row) == Kind.CHANGED) {
				append(sb, repaired ? "new" : "dropped");
			}
			if (report != null) {
				// Stops are matched by link id, not by position, so a link that occurs several
				// times in the sequence shows the same stops on each of its rows.
				for (PtRouteStop stop : report.getRoute().getPtRouteStops()) {
					PtStopFacility f = stop.getPtStopFacility();
					if (f != null && id.equals(f.getLinkId())) {
						append(sb, "stop " + f.getId());
					}
				}
			}
			return sb.toString();
		}

		/**
		 * Joins parts with "; " and adds no separator before the first part.
		 */
		private static void append(StringBuilder sb, String s) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(s);
		}
	}
}
