/*
 * A Swing window that shows the rows of a persons CSV layer in a sortable, filterable table and
 * sends selected persons to the map or to the population editor. The constructor builds the table
 * panel with createMainPanel. installLayerTabs puts that panel into a tab strip when more than one
 * layer qualifies, and a tab switch swaps the current manager and rebuilds the table. Text typed
 * into the per-column filter fields goes through updateFilter into the row sorter, and column
 * resizing keeps the fields' widths in step. A frame-level set of highlighted records backs the
 * checkbox column and survives table rebuilds.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Person;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PopulationManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Envelope;

/**
 * Only one table exists at a time; table, tableModel, sorter and columnFilters are reassigned by
 * each createMainPanel call, and every handler reads whichever instances are current.
 */
public class EditorDialogPersonsCsv extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(EditorDialogPersonsCsv.class);

    private final QuavaRioPanel networkPanel;
    /**
     * Not final because choosing another layer tab reassigns it before the table is rebuilt.
     */
    private PersonsCsvManager manager;
    private final QuavaRioGuiApp app;

    // Tab / table members (rebuilt by createMainPanel() on a tab switch); the bottom button bar
    // (Close) belongs to the shell, so it is built once in the constructor.
    private JTabbedPane layerTabs;
    private JPanel mainPanel;
    private JTable table;
    private PersonsCsvTableModel tableModel;
    private TableRowSorter<PersonsCsvTableModel> sorter;
    private List<JTextField> columnFilters;

    /**
     * Records ticked in column 0 or focused by showOnMap; because it belongs to the frame rather
     * than the model, it survives a tab switch and may hold records from several layers until the
     * window closes.
     */
    private final Set<PersonsCsvManager.PersonCsvRecord> highlightedRecords = new HashSet<>();

    public EditorDialogPersonsCsv(QuavaRioGuiApp app, QuavaRioPanel networkPanel, PersonsCsvManager manager) {
        super("Persons CSV Viewer");
        this.app = app;
        this.networkPanel = networkPanel;
        this.manager = manager;

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(app);
        setLayout(new BorderLayout(10, 10));

        // Must exist before installLayerTabs, which either returns this panel directly or places
        // it into the selected tab.
        mainPanel = createMainPanel();
        add(installLayerTabs(), BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        bottomPanel.add(closeButton);
        add(bottomPanel, BorderLayout.SOUTH);

        // Clearing the set and firing a data change resets the checkbox column, which reads
        // membership in highlightedRecords.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                highlightedRecords.clear();
                if (tableModel != null) tableModel.fireTableDataChanged();
            }
        });

        // W shortcut closes this window.
        UIUtils.addCloseOnWShortcut(this);
    }

    /** One tab per persons CSV layer that has data or is explicit; no tab strip at all when there's
     *  only one. On a tab switch the table is rebuilt for the newly selected layer (its filters/sort
     *  aside). */
    private Component installLayerTabs() {
        // Layers with neither data nor the explicit flag get no tab.
        List<PersonsCsvManager> layers = Layer.inTabOrder(networkPanel.getPersonsCsvLayers());
        List<PersonsCsvManager> withData = new java.util.ArrayList<>();
        for (PersonsCsvManager cm : layers) {
            if (cm.hasData() || cm.isExplicit()) withData.add(cm);
        }
        // With zero or one qualifying layer, no tabbed pane or change listener is created and
        // layerTabs stays null.
        if (withData.size() <= 1) return mainPanel;

        layerTabs = new JTabbedPane();
        // Each tab starts with a blank placeholder; only the selected tab ever holds the real
        // table panel.
        for (PersonsCsvManager cm : withData) layerTabs.addTab(cm.getDisplayName(), new JPanel());

        // indexOf gives -1 when the current manager did not qualify, and the max clamps that to 0;
        // for example, a manager without data opens on the first tab, and the panel is rebuilt for
        // that tab's layer.
        int start = Math.max(0, withData.indexOf(manager));
        if (withData.get(start) != manager) {
            manager = withData.get(start);
            mainPanel = createMainPanel();
        }
        layerTabs.setSelectedIndex(start);
        layerTabs.setComponentAt(start, mainPanel);   // place the real panel in the selected tab

        layerTabs.addChangeListener(e -> {
            int i = layerTabs.getSelectedIndex();
            // Guards against -1 (no selection) or an index beyond the captured layer list.
            if (i < 0 || i >= withData.size()) return;
            PersonsCsvManager chosen = withData.get(i);
            // Park the previous tab's (now stale) real panel in a blank so it isn't shown twice.
            for (int j = 0; j < layerTabs.getTabCount(); j++)
                if (j != i && layerTabs.getComponentAt(j) == mainPanel)
                    layerTabs.setComponentAt(j, new JPanel());
            // Rebuilding replaces the table, model, sorter and filter fields, so filter text and
            // sort order from the previous tab do not carry over.
            if (chosen != manager) {
                manager = chosen;                     // people csv shows one layer at a time
                mainPanel = createMainPanel();
            }
            // The panel must be re-parented into the new tab explicitly; a Swing component can sit
            // in only one container.
            layerTabs.setComponentAt(i, mainPanel);
            layerTabs.revalidate();
            layerTabs.repaint();
        });
        return layerTabs;
    }

    /**
     * Reads the current manager and, as a side effect, reassigns table, tableModel, sorter and
     * columnFilters, so the manager must be set before this is called.
     */
    private JPanel createMainPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        List<PersonsCsvManager.PersonCsvRecord> records = manager.getRawPersons();
        String[] headers = manager.getHeaders();

        // The model adds a leading checkbox column, so model column k shows CSV field k-1.
        tableModel = new PersonsCsvTableModel(records, headers);
        table = new JTable(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setCellSelectionEnabled(true);
        // Column 0 is the checkbox column, whose header is drawn with the pin renderer.
        de.quavario.studio.MStudioTableUtils.applyPinHeaderRenderer(table, 0, "Pinned");
        de.quavario.studio.MStudioTableUtils.setupColumnFormatMenu(table, table.getModel().getColumnCount());

        addRightClickListener(table);
        de.quavario.studio.MStudioTableUtils.applySelectionRenderers(table);
        de.quavario.studio.MStudioTableUtils.setupSelectionClearOnEscape(table);
        de.quavario.studio.MStudioTableUtils.setupImmediateCheckboxEdit(table);

        // Once sorting or filtering is active, view rows differ from model rows, which is why
        // every handler converts with convertRowIndexToModel.
        sorter = new TableRowSorter<>(tableModel);
        table.setRowSorter(sorter);

        // Filled by rebuildFilterPanel below; updateFilter and syncFilterWidths read field i as
        // the filter for view column i.
        columnFilters = new ArrayList<>();

        JScrollPane scrollPane = new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Any edit in any field re-runs the whole filter set rather than just that column's
        // filter.
        DocumentListener filterListener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { updateFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { updateFilter(); }
        };

        JPanel filterPanel = new JPanel();
        de.quavario.studio.MStudioTableUtils.rebuildFilterPanel(filterPanel, table, (AbstractTableModel)table.getModel(), columnFilters, filterListener);
        de.quavario.studio.MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, columnFilters);

        // Keeps each filter field as wide as the column it sits over when columns are resized.
        table.getColumnModel().addColumnModelListener(createColumnSyncListener(table, columnFilters));

        JPanel buttonPanel = de.quavario.studio.MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

        JButton viewBtn = new ButtonUtils().createActionButtonWithIcon("Show on Map (first activity)", "show_on_map.svg", 24);
        viewBtn.setToolTipText("Highlight selected persons on map (uses first activity coordinates)");
        viewBtn.addActionListener(e -> showOnMap());
        buttonPanel.add(viewBtn);

        JButton selectPinnedBtn = de.quavario.studio.MStudioTableUtils.createSelectPinnedButton();
        de.quavario.studio.MStudioTableUtils.bindSelectPinnedButton(selectPinnedBtn, table);
        buttonPanel.add(selectPinnedBtn);

        JButton showPopulationBtn = new ButtonUtils().createActionButtonWithIcon("Select in Population Editor", "add_plan.svg", 24);
        showPopulationBtn.setToolTipText("Finds the selected persons in the MATSim population layer");
        showPopulationBtn.addActionListener(e -> showInPopulationEditor());
        buttonPanel.add(showPopulationBtn);

        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Collects person IDs from the selected rows and opens the population editor on the population
     * holding the most of them.
     */
    private void showInPopulationEditor() {
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length == 0) return;

        // A set, so rows that repeat the same person ID yield one ID.
        Set<Id<Person>> pIds = new HashSet<>();
        for (int viewRow : selectedRows) {
            int modelRow = table.convertRowIndexToModel(viewRow);
            PersonsCsvManager.PersonCsvRecord record = tableModel.getRecordAt(modelRow);
            // Rows without a person ID are skipped rather than reported.
            if (record.personId != null && !record.personId.isEmpty()) {
                pIds.add(Id.createIdForPerson(record.personId));
            }
        }

        if (pIds.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Could not find a valid person ID in the selected rows.", "No Persons Found", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Resolve the jump using the loaded population layers.
        CsvPersonJump jump = resolveCsvPersons(pIds);
        // Null means no loaded population holds any of the IDs.
        if (jump == null) {
            JOptionPane.showMessageDialog(this,
                    "None of the selected persons were found in any loaded population.", "Persons Not Found", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        log.info("Showing {} of {} selected CSV person(s) in population \"{}\"; {} match(es) marked across all populations.",
                jump.personIds().size(), pIds.size(), jump.population().getDisplayName(), jump.allRefs().size());
        // All matches across populations are passed, while the third argument picks which
        // population the editor opens on.
        app.showPopulationEditorDialog(jump.allRefs(), new ArrayList<>(), jump.population());
    }

    /** The outcome of {@link #resolveCsvPersons}: {@code population} is the focused population layer
     *  (the most matches, the pencil layer winning ties); {@code personIds} are the persons found in it;
     *  {@code allRefs} every match across all populations. */
    public record CsvPersonJump(PopulationManager population, Set<Id<Person>> personIds, Set<PersonRef> allRefs) {}

    /**
     * Resolves a set of raw CSV person IDs against the loaded population layers (edit/pencil layer
     * preferred on ties) and returns the population to show plus the matching person IDs — or
     * {@code null} if none are present in any loaded population.
     */
    public CsvPersonJump resolveCsvPersons(Set<Id<Person>> ids) {
        // Empty or null input returns null without touching any layer.
        if (ids == null || ids.isEmpty()) return null;
        // Prefer the edit/primary population on ties so a shared person that sits in several loaded
        // populations opens in the pencil's tab.
        PopulationManager pencil = app.getNetworkPanel().getEditPopulationLayer();
        PopulationManager best = null;
        Set<Id<Person>> bestHeld = null;
        // Resolve across all loaded populations. The chosen population seeds the jump; allRefs marks
        // every CSV person found in any population.
        Set<PersonRef> allRefs = new HashSet<>();
        // Tab order matters: on an equal count the earlier tab keeps the lead unless a later one
        // is the pencil layer.
        for (PopulationManager populationLayer : Layer.inTabOrder(app.getNetworkPanel().getPopulationLayers())) {
            // Layers with no loaded population are skipped entirely.
            if (populationLayer.getPopulation() == null) continue;
            Set<Id<Person>> held = new HashSet<>();
            for (Id<Person> personId : ids) {
                if (populationLayer.getPopulation().getPersons().containsKey(personId)) held.add(personId);
            }
            if (held.isEmpty()) continue;
            // A person present in two populations contributes two refs, one per layer, even if
            // only one layer is chosen.
            for (Id<Person> personId : held) allRefs.add(new PersonRef(populationLayer.getLayerId(), personId));
            // Strict `>` keeps the earlier layer on a plain tie; the pencil then wins any remaining
            // tie regardless of iteration order.
            boolean better = bestHeld == null || held.size() > bestHeld.size();
            // Example: tab A holds 2 IDs, then pencil layer B holds 2; A is taken first, B is not
            // strictly better but wins the tie. If a later layer C holds 3, C wins, pencil or not.
            boolean tieGoesToPencil = bestHeld != null && held.size() == bestHeld.size() && populationLayer == pencil;
            if (better || tieGoesToPencil) {
                best = populationLayer;
                bestHeld = held;
            }
        }
        return best != null ? new CsvPersonJump(best, bestHeld, allRefs) : null;
    }

    /**
     * With a selection, focuses the selected rows and adds them to the highlight set; with no
     * selection, re-focuses every highlighted record, including ones ticked in column 0.
     */
    private void showOnMap() {
        int[] selectedViewRows = table.getSelectedRows();
        List<PersonsCsvManager.PersonCsvRecord> itemsToFocus = new ArrayList<>();

        if (selectedViewRows.length > 0) {
            for (int viewRow : selectedViewRows) {
                int modelRow = table.convertRowIndexToModel(viewRow);
                PersonsCsvManager.PersonCsvRecord r = tableModel.getRecordAt(modelRow);
                if (r != null) {
                    // The set only grows here; records leave it by unticking their checkbox or
                    // when the window closes.
                    highlightedRecords.add(r);
                    itemsToFocus.add(r);
                }
            }
            // Repaints the checkbox column so the newly highlighted rows show as ticked.
            tableModel.fireTableDataChanged();
        } else {
            itemsToFocus.addAll(highlightedRecords);
        }

        if (itemsToFocus.isEmpty()) return;

        // Zoom to the first-activity coordinates of the focused records.
        Envelope combinedEnvelope = new Envelope();
        List<MStudioCoord> coords = new ArrayList<>();

        // Records without a first-activity coordinate are left out of both the zoom and the flash.
        for (PersonsCsvManager.PersonCsvRecord r : itemsToFocus) {
            if (r.firstActCoord != null) {
                coords.add(r.firstActCoord);
                combinedEnvelope.expandToInclude(r.firstActCoord.getX(), r.firstActCoord.getY());
            }
        }

        // One point gives a zero-size envelope, so it is padded by 50 map units on each side; a
        // point at (1000, 2000) zooms to x 950..1050, y 1950..2050.
        if (coords.size() == 1) {
            MStudioCoord c = coords.get(0);
            Envelope singleEnv = new Envelope(c.getX() - 50, c.getX() + 50, c.getY() - 50, c.getY() + 50);
            networkPanel.zoomToMatsimEnvelope(singleEnv);
        } else if (!combinedEnvelope.isNull()) {
            networkPanel.zoomToMatsimEnvelope(combinedEnvelope);
        }

        // Flash the positions on the map.
        if (!coords.isEmpty()) {
            networkPanel.playPositionHighlight(coords);
        }

        // Deferred so the main window is raised and focused after the current event finishes, not
        // while this frame is still handling the click.
        SwingUtilities.invokeLater(() -> {
            app.toFront();
            networkPanel.requestFocusInWindow();
        });
    }

    /**
     * Builds a row of filter fields under the table header and installs both as the scroll pane's
     * column header view; it returns early until the table sits inside a viewport and scroll pane.
     */
    private void restoreHeaderPanel(JTable table, List<JTextField> filters, Consumer<DocumentEvent> updateAction) {
        if (table.getParent() == null || table.getParent().getParent() == null) return;
        // The table's parent is the viewport and the viewport's parent is the scroll pane.
        JScrollPane scrollPane = (JScrollPane) table.getParent().getParent();
        JPanel filterPanel = new JPanel();
        // A horizontal box lines the fields up left to right, matching the column order.
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        DocumentListener listener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateAction.accept(e); }
            @Override public void removeUpdate(DocumentEvent e) { updateAction.accept(e); }
            @Override public void changedUpdate(DocumentEvent e) { updateAction.accept(e); }
        };

        de.quavario.studio.MStudioTableUtils.rebuildFilterPanel(filterPanel, table, (AbstractTableModel)table.getModel(), filters, listener);

        // Header on top and filters below inside the column header view, so the filter row stays
        // visible during vertical scrolling and follows horizontal scrolling.
        JPanel fixedTopPanel = new JPanel(new BorderLayout());
        JTableHeader header = table.getTableHeader();
        if (header != null) fixedTopPanel.add(header, BorderLayout.NORTH);
        fixedTopPanel.add(filterPanel, BorderLayout.SOUTH);

        scrollPane.setColumnHeaderView(fixedTopPanel);
        fixedTopPanel.revalidate();
        fixedTopPanel.repaint();
    }

    private void syncFilterWidths(JTable table, List<JTextField> filters) {
        // A count mismatch means the field list does not match the columns, so widths are left
        // unchanged.
        if (table.getColumnCount() != filters.size()) return;
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            // A width of 0 means the column is not yet laid out; the preferred width is used then,
            // with at least 100 pixels.
            int colWidth = column.getWidth() > 0 ? column.getWidth() : Math.max(column.getPreferredWidth(), 100);
            JTextField filterField = filters.get(i);
            Dimension size = new Dimension(colWidth, 24);
            // Fixing preferred, minimum and maximum sizes stops the box layout from stretching or
            // shrinking a field away from its column width.
            filterField.setPreferredSize(size);
            filterField.setMinimumSize(size);
            filterField.setMaximumSize(size);
        }
        if (!filters.isEmpty() && filters.get(0).getParent() != null) {
            filters.get(0).getParent().revalidate();
            filters.get(0).getParent().repaint();
        }
    }

    /**
     * Only margin changes, which come from column resizing, resync widths; adding, removing or
     * moving columns triggers nothing here.
     */
    private TableColumnModelListener createColumnSyncListener(JTable table, List<JTextField> filters) {
        return new TableColumnModelListener() {
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
            @Override public void columnMarginChanged(ChangeEvent e) {
                syncFilterWidths(table, filters);
            }
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
        };
    }

    /**
     * Combines the filters of all non-blank fields with AND; with none, the row filter is cleared
     * so every row shows.
     */
    private void updateFilter() {
        List<RowFilter<Object,Object>> rf = new ArrayList<>();
        for (int i = 0; i < columnFilters.size(); i++) {
            String text = columnFilters.get(i).getText();
            if (text == null || text.trim().isEmpty()) continue;
            // Filter field i sits over view column i, so it filters the model column shown there.
            int c = table.convertColumnIndexToModel(i);
            // The person ID column gets comparison-or-substring matching; other columns are built
            // by the shared helper, which may return null and then adds no filter.
            if (tableModel.getColumnClass(c) == PersonSortWrapper.class) {
                rf.add(createIdColumnFilter(text, c));
            } else {
                RowFilter<Object,Object> columnFilter = de.quavario.studio.MStudioTableUtils.buildColumnFilter(text, c, tableModel.getColumnClass(c));
                if (columnFilter != null) rf.add(columnFilter);
            }
        }
        sorter.setRowFilter(rf.isEmpty() ? null : RowFilter.andFilter(rf));
    }

    /**
     * Case-insensitive substring match on the cell's string form; a null cell counts as empty
     * text.
     */
    private RowFilter<Object,Object> createContainsFilter(String text, int columnIndex) {
        String needle = text.trim().toLowerCase();
        return new RowFilter<Object,Object>() {
            @Override public boolean include(RowFilter.Entry<?,?> entry) {
                return getFilterText(entry.getValue(columnIndex)).toLowerCase().contains(needle);
            }
        };
    }

    /**
     * Example: ">=100" or "10-20" becomes a numeric comparison, while "abc" falls back to a
     * substring match.
     */
    private RowFilter<Object,Object> createIdColumnFilter(String text, int columnIndex) {
        RowFilter<Object,Object> comparison = createComparisonFilter(text, columnIndex);
        return comparison != null ? comparison : createContainsFilter(text, columnIndex);
    }

    /**
     * Parses ">=", "<=", ">", "<" or "min-max" into a numeric filter on the unwrapped cell value;
     * text that fits none of these returns null.
     */
    private RowFilter<Object,Object> createComparisonFilter(String text, int columnIndex) {
        text = text.trim();
        try {
            // The two-character operators must be tested before ">" and "<"; otherwise ">=5" would
            // be read as ">" followed by "=5", fail to parse, and return null.
            if (text.startsWith(">=")) {
                double bound = Double.parseDouble(text.substring(2).trim());
                return new RowFilter<Object,Object>() {
                    @Override public boolean include(RowFilter.Entry<?,?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        // Only cells whose value is numeric after unwrapping can pass; for example
                        // an ID like "p_7" never matches a comparison.
                        return val instanceof Number && ((Number)val).doubleValue() >= bound;
                    }
                };
            }
            if (text.startsWith("<=")) {
                double bound = Double.parseDouble(text.substring(2).trim());
                return new RowFilter<Object,Object>() {
                    @Override public boolean include(RowFilter.Entry<?,?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        return val instanceof Number && ((Number)val).doubleValue() <= bound;
                    }
                };
            }
            if (text.startsWith(">")) {
                double bound = Double.parseDouble(text.substring(1).trim());
                return new RowFilter<Object,Object>() {
                    @Override public boolean include(RowFilter.Entry<?,?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        return val instanceof Number && ((Number)val).doubleValue() > bound;
                    }
                };
            }
            if (text.startsWith("<")) {
                double bound = Double.parseDouble(text.substring(1).trim());
                return new RowFilter<Object,Object>() {
                    @Override public boolean include(RowFilter.Entry<?,?> entry) {
                        Object val = getRawValue(entry.getValue(columnIndex));
                        return val instanceof Number && ((Number)val).doubleValue() < bound;
                    }
                };
            }
            // The search starts at index 1 so a leading minus is a sign, not the separator: "-5-3"
            // gives min -5 and max 3, and "10-20" gives 10 and 20.
            int dashIndex = text.indexOf("-", 1);
            if (dashIndex > 0) {
                try {
                    double min = Double.parseDouble(text.substring(0, dashIndex).trim());
                    double max = Double.parseDouble(text.substring(dashIndex + 1).trim());
                    // A reversed range such as "20-10" yields no filter, so the caller falls back
                    // to substring matching.
                    if (min <= max) {
                        return new RowFilter<Object,Object>() {
                            @Override public boolean include(RowFilter.Entry<?,?> entry) {
                                Object val = getRawValue(entry.getValue(columnIndex));
                                return val instanceof Number && ((Number)val).doubleValue() >= min && ((Number)val).doubleValue() <= max;
                            }
                        };
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Tries a comparison first, then exact numeric equality; cells whose value is not numeric are
     * compared by case-insensitive text, and unparsable input becomes a substring filter.
     */
    private RowFilter<Object,Object> createNumericFilter(String text, int columnIndex) {
        RowFilter<Object,Object> comparison = createComparisonFilter(text, columnIndex);
        if (comparison != null) return comparison;
        String query = text.trim();
        try {
            double exactValue = Double.parseDouble(query);
            return new RowFilter<Object,Object>() {
                @Override public boolean include(RowFilter.Entry<?,?> entry) {
                    Object cell = entry.getValue(columnIndex);
                    Object val = getRawValue(cell);
                    // Example: query "5" matches a cell holding 5.0 and a text cell reading "5",
                    // but not "5a".
                    if (val instanceof Number) return ((Number)val).doubleValue() == exactValue;
                    return getFilterText(cell).trim().equalsIgnoreCase(query);
                }
            };
        } catch (NumberFormatException e) {
            return createContainsFilter(query, columnIndex);
        }
    }

    /**
     * Unwraps an ID cell to its parsed Double when the text was numeric, otherwise to its raw
     * text; other values pass through unchanged.
     */
    private Object getRawValue(Object value) {
        if (value instanceof PersonSortWrapper) return ((PersonSortWrapper) value).getDisplayValue();
        return value;
    }

    private String getFilterText(Object value) {
        if (value == null) return "";
        return value.toString();
    }

    /**
     * A right-click on an unselected row replaces the selection with that row, while a right-click
     * inside the current selection keeps the multi-row selection.
     */
    private void addRightClickListener(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;

                int rowUnderMouse = table.rowAtPoint(e.getPoint());
                if (rowUnderMouse >= 0 && !table.isRowSelected(rowUnderMouse)) {
                    table.setRowSelectionInterval(rowUnderMouse, rowUnderMouse);
                }
                // A right-click below the last row (row -1) with nothing selected shows no menu.
                if (table.getSelectedRows().length == 0) return;

                JPopupMenu popupMenu = new JPopupMenu();
                // Stores the view column under the mouse so the shared menu items can act on the
                // clicked column.
                popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));

                de.quavario.studio.MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);

                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Inner, not static, so it reads and writes the frame's highlightedRecords; model column 0 is
     * a virtual checkbox and column k ≥ 1 shows rawData[k-1].
     */
    class PersonsCsvTableModel extends AbstractTableModel implements de.quavario.studio.MStudioTableUtils.SelectableTableModel {
        private final List<PersonsCsvManager.PersonCsvRecord> records;
        private final String[] columnNames;
        private final Class<?>[] columnClasses;
        private boolean inBulkSelectionChange = false;
        public PersonsCsvTableModel(List<PersonsCsvManager.PersonCsvRecord> records, String[] headers) {
            this.records = records;
            // Without headers, a single "Data" column stands in for the CSV fields.
            this.columnNames = headers != null && headers.length > 0 ? headers : new String[] {"Data"};
            // One extra slot for the checkbox column; column 1 always uses the ID wrapper so the
            // first CSV field sorts numbers before text.
            this.columnClasses = new Class[this.columnNames.length + 1];
            this.columnClasses[0] = Boolean.class;
            this.columnClasses[1] = PersonSortWrapper.class; 
            for (int col = 2; col < columnClasses.length; col++) {
                // Model column col reads raw index col-1, so the loop starts at 2 because column 1
                // is fixed.
                columnClasses[col] = inferColumnClass(records, col - 1);
            }
        }
        /**
         * Picks the narrowest type every non-blank value fits: Boolean, then Long, then Double,
         * else String; a column with no non-blank values is String.
         */
        private Class<?> inferColumnClass(List<PersonsCsvManager.PersonCsvRecord> records, int dataIndex) {
            boolean allLong = true;
            boolean allDouble = true;
            boolean allBoolean = true;
            boolean sawValue = false;
            for (PersonsCsvManager.PersonCsvRecord record : records) {
                String[] data = record.rawData;
                if (dataIndex >= data.length) continue;
                String val = data[dataIndex];
                if (val == null) continue;
                val = val.trim();
                if (val.isEmpty()) continue;
                // Example: "1" and "2.5" give Double, "true" and "FALSE" give Boolean, and "1" and
                // "x" give String.
                sawValue = true;
                if (allLong) {
                    try { Long.parseLong(val); } catch (NumberFormatException e) { allLong = false; }
                }
                if (allDouble) {
                    try { Double.parseDouble(val); } catch (NumberFormatException e) { allDouble = false; }
                }
                if (allBoolean && !val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")) allBoolean = false;
                // Stops scanning once all three candidate types are ruled out, since the result
                // can only be String.
                if (!allLong && !allDouble && !allBoolean) break; 
            }
            if (!sawValue) return String.class;
            if (allBoolean) return Boolean.class;
            if (allLong) return Long.class;
            if (allDouble) return Double.class;
            return String.class; 
        }
        @Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
        @Override public void endBulkSelectionChange() { inBulkSelectionChange = false; }
        /**
         * The checked state lives only in highlightedRecords, so the same record shows as ticked
         * in any rebuilt model.
         */
        @Override public boolean isRowChecked(int modelRow) { return highlightedRecords.contains(records.get(modelRow)); }
        @Override public void setRowChecked(int modelRow, boolean checked) {
            PersonsCsvManager.PersonCsvRecord r = records.get(modelRow);
            if (checked) highlightedRecords.add(r); else highlightedRecords.remove(r);
        }
        public PersonsCsvManager.PersonCsvRecord getRecordAt(int row) { return records.get(row); }
        @Override public int getRowCount() { return records.size(); }
        @Override public int getColumnCount() { return columnNames.length + 1; }
        @Override public String getColumnName(int col) { return col == 0 ? "" : columnNames[col - 1]; }
        @Override public Class<?> getColumnClass(int col) { return columnClasses[col]; }
        /**
         * Rows shorter than the header read missing fields as empty text.
         */
        @Override public Object getValueAt(int row, int col) {
            if (col == 0) return isRowChecked(row);
            PersonsCsvManager.PersonCsvRecord r = records.get(row);
            String[] data = r.rawData;
            String strVal = col - 1 < data.length ? data[col - 1] : "";
            if (col == 1) return new PersonSortWrapper(r, strVal);
            // Blank cells become null for every column except the ID column, which still gets a
            // wrapper around the empty text.
            if (strVal == null || strVal.trim().isEmpty()) return null;
            Class<?> expectedClass = columnClasses[col];
            // A value that fails to parse as the inferred type yields null instead of an
            // exception.
            if (expectedClass == Long.class) { try { return Long.parseLong(strVal.trim()); } catch (Exception e) { return null; } }
            if (expectedClass == Double.class) { try { return Double.parseDouble(strVal.trim()); } catch (Exception e) { return null; } }
            if (expectedClass == Boolean.class) return Boolean.parseBoolean(strVal.trim());
            return strVal;
        }
        /**
         * Only the checkbox column is editable; every CSV field is read-only.
         */
        @Override public boolean isCellEditable(int rowIndex, int columnIndex) { return columnIndex == 0; }
        @Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // The edit goes straight into the shared highlight set, and only that row is
            // repainted.
            if (columnIndex == 0) { setRowChecked(rowIndex, (Boolean) aValue); fireTableRowsUpdated(rowIndex, rowIndex); }
        }
    }

    /**
     * Wraps the ID column's text together with its numeric parse, so that column sorts numbers
     * numerically and is filtered as a number when possible.
     */
    private static class PersonSortWrapper implements Comparable<PersonSortWrapper> {
        private final PersonsCsvManager.PersonCsvRecord record;
        private final String text;
        private final Double numeric;

        public PersonSortWrapper(PersonsCsvManager.PersonCsvRecord record, String text) {
            this.record = record;
            this.text = text == null ? "" : text;
            Double parsed = null;
            String trimmed = this.text.trim();
            if (!trimmed.isEmpty()) {
                try { parsed = Double.valueOf(trimmed); } catch (NumberFormatException ignored) {}
            }
            // Stays null for blank or non-numeric text such as "p_7".
            this.numeric = parsed;
        }

        /**
         * Comparison filters see this value, so "42" is compared as 42.0 while "p_7" stays text.
         */
        public Object getDisplayValue() { return numeric != null ? numeric : text; }
        /**
         * Rendering and substring filters use the raw text, so "007" still shows as "007" although
         * it sorts as 7.0.
         */
        @Override public String toString() { return text; }

        /**
         * Numbers sort before text, and text compares case-insensitively: "2", "10", "abc" sort in
         * that order.
         */
        @Override public int compareTo(PersonSortWrapper o) {
            if (this.numeric != null && o.numeric != null) return Double.compare(this.numeric, o.numeric);
            if (this.numeric != null) return -1;
            if (o.numeric != null) return 1;
            return this.text.compareToIgnoreCase(o.text);
        }
    }
}
