/*
 * Provides one Swing frame for editing every population layer the network panel holds, with one
 * LayerTab per layer, each showing a persons table and a flat table of all persons' plan elements.
 * Each table has its own row sorter, per-column text filters, a Pinned checkbox column and action
 * buttons that change the layer's data and then call networkPanel.onDataChanged. The frame listens
 * for application data changes, refreshes every tab's models and rebuilds or retitles tabs when
 * the layer list changes. Pins of all tabs are mirrored into the shared SelectionModel, and edits
 * record undo state first so that Cancel can revert to the undo mark taken on opening or on the
 * last Apply.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.SelectionModel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * Registered as a data-change listener in the constructor and removed again in dispose, so every
 * path that closes the frame through dispose also stops the callbacks. Unsaved-change tracking is
 * shared by all layer tabs: one flag and one undo mark cover the whole frame, not single layers.
 */
public class EditorDialogPopulation extends JFrame implements QuavaRioGuiApp.DataChangeListener {
    /**
     * Package-visible so the table models and plan dialog can reach it; it supplies the population
     * layers, the selection model, the facilities layers, map zoom and highlight calls, and the
     * application reference with its UndoRedoManager.
     */
    final QuavaRioPanel networkPanel;
    /**
     * Used only to bring the main window to the front after a Show on Map action and to open the
     * population modifier; the latter happens only when this frame is a QuavaRioGuiApp.
     */
    private JFrame parentFrame;

    public QuavaRioPanel getNetworkPanel() {
        return networkPanel;
    }

    // One tab per population layer; with a single layer its panel fills the frame directly.
    private final JTabbedPane layerTabs = new JTabbedPane();
    /**
     * Holds the tabs in the order given by Layer.inTabOrder, so in tabbed mode index i of this
     * list matches tab index i of layerTabs; selectTabFor and syncLayerTabs rely on that match.
     */
    private final List<LayerTab> tabs = new ArrayList<>();
    /**
     * Either the single LayerTab itself or layerTabs; code compares it with layerTabs to tell
     * tabbed mode from single-panel mode before touching tab indices or titles.
     */
    private Component installedCenter;

    /**
     * Static, so it is shared by every editor instance and every layer: it maps an attribute
     * column name to the Java class chosen when that column was added. Lookups in
     * addAttributeColumnAction fall back to String for names not in the map.
     */
    static final Map<String, Class<?>> personAttributeColumnClasses = new HashMap<>();

    /**
     * Per-layer state of the population editor: the persons and plan-elements tables
     * and their pin (highlight) state.
     */
    class LayerTab extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * The layer this tab edits; selectTabFor and syncLayerTabs identify tabs by comparing this
         * reference, not by name or id.
         */
        private final PopulationManager populationManager;

        // --- persons table ---
        private JTable personsTable;
        /**
         * Created in createPersonsPanel; the sorter and table below are built on this same model
         * instance, so row index conversion between view and model goes through that sorter.
         */
        private PersonsTableModel personsTableModel;
        private TableRowSorter<PersonsTableModel> sorter;
        /**
         * One text field per view column, rebuilt whenever the column structure changes; field i
         * is read as the filter for view column i and converted to a model column before
         * filtering.
         */
        private List<JTextField> personColumnFilters = new ArrayList<>();
        private JPanel filterPanelContainer;
        /** Pinned persons of this layer. */
        final Set<Id<Person>> checkedPersonIds = new HashSet<>();

        // --- plan elements table ---
        private JTable planElementsTable;
        private AllPersonsPlanElementsTableModel planElementsTableModel;
        private TableRowSorter<AllPersonsPlanElementsTableModel> planElementsSorter;
        /**
         * Same role as personColumnFilters, but for the plan elements table; its fields feed
         * updatePlanElementsFilterFromPersonSelection.
         */
        private List<JTextField> planElementsColumnFilters = new ArrayList<>();
        private JPanel planElementsFilterPanelContainer;
        /**
         * Index 0 is the Persons tab and index 1 the plan elements tab; selectPersons and
         * setInitialSelection switch tabs by these fixed indices.
         */
        private JTabbedPane tabbedPane;
        /** Pinned plan elements of this layer. */
        final Set<PlanElementId> checkedElementIds = new HashSet<>();

        /**
         * The two create methods must run before the listeners below are attached, because they
         * are what assign personsTable and both table models; attaching first would dereference
         * null fields.
         */
        LayerTab(PopulationManager populationManager) {
            super(new BorderLayout());
            this.populationManager = populationManager;
            tabbedPane = new JTabbedPane();
            tabbedPane.addTab("Persons", createPersonsPanel());
            tabbedPane.addTab("Persons' Plan Elements", createPlanElementsPanel());
            add(tabbedPane, BorderLayout.CENTER);
            // Every settled change of the person selection re-runs the plan elements filter, so
            // that table shows only elements of the selected persons; intermediate events while a
            // drag selection is still adjusting are skipped.
            personsTable.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    updatePlanElementsFilterFromPersonSelection();
                }
            });
            // Table edits count as unsaved changes, except while refreshing from external data changes.
            personsTableModel.addTableModelListener(e -> {
                if (!isExternalRefresh) {
                    hasUnsavedChanges = true;
                }
            });
            planElementsTableModel.addTableModelListener(e -> {
                if (!isExternalRefresh) {
                    hasUnsavedChanges = true;
                }
            });
        }

        /**
         * These accessors let the table models, which receive this tab as their owner, reach the
         * outer frame, the map panel, the layer and the frame-wide selection sync.
         */
        EditorDialogPopulation dialog() { return EditorDialogPopulation.this; }
        QuavaRioPanel getNetworkPanel() { return EditorDialogPopulation.this.networkPanel; }
        PopulationManager populationManager() { return populationManager; }
        void syncSelectionToMap() { EditorDialogPopulation.this.syncSelectionToMap(); }

        /** Clear every pin of this layer (both tables). */
        void clearPins() {
            // Whether pins existed is taken before clearing, so the two tables are repainted only
            // when something visible actually changed; calling this on a tab without pins does
            // nothing beyond the clears.
            boolean hadPins = !checkedPersonIds.isEmpty() || !checkedElementIds.isEmpty();
            checkedPersonIds.clear();
            checkedElementIds.clear();
            if (!hadPins) return;
            if (personsTable != null) personsTable.repaint();
            if (planElementsTable != null) planElementsTable.repaint();
        }

        /**
         * Replaces this layer's person pins with the given persons and shows them in the
         * Persons tab, with the table selection cleared and scrolled to the top.
         * Returns the number of persons found in this layer.
         */
        int selectPersons(Set<Id<Person>> personIds) {
            // Passing null element ids makes setInitialSelection clear this layer's element pins
            // as well. An empty personIds set is ignored there, so old person pins survive and the
            // count below is 0.
            setInitialSelection(personIds, null, true);
            tabbedPane.setSelectedIndex(0);
            // Clearing the selection makes the pin-based fallbacks apply (for example
            // selectedOrPinnedPersonIds) and, through the selection listener, removes the person
            // restriction from the plan elements filter.
            personsTable.clearSelection();
            int found = 0;
            // Counts over model rows, not view rows, so persons hidden by a column filter still
            // count. Example: personIds {a, b, c} in a layer that holds a and c returns 2.
            for (int m = 0; m < personsTableModel.getRowCount(); m++) {
                Person p = personsTableModel.getPersonAt(m);
                if (p != null && personIds.contains(p.getId())) found++;
            }
            // Row 0 is where the descending sort on the Pinned column set by setInitialSelection
            // places the pinned persons, so scrolling there shows them first.
            if (personsTable.getRowCount() > 0) {
                personsTable.scrollRectToVisible(personsTable.getCellRect(0, 0, true));
            }
            personsTable.repaint();
            return found;
        }

        /**
         * The persons selected in this layer's list, or - when none is selected - the
         * layer's pinned persons. Empty if neither.
         */
        Set<Id<Person>> selectedOrPinnedPersonIds() {
            // A LinkedHashSet keeps the view order of the selected rows and drops duplicate ids;
            // rows whose model lookup gives null are skipped.
            Set<Id<Person>> ids = new LinkedHashSet<>();
            for (int view : personsTable.getSelectedRows()) {
                int model = personsTable.convertRowIndexToModel(view);
                Person p = personsTableModel.getPersonAt(model);
                if (p != null) ids.add(p.getId());
            }
            // The pins are used only when the selection produced no person, never merged with a
            // non-empty selection. Example: two rows selected and five pins gives the two selected
            // ids.
            if (ids.isEmpty()) ids.addAll(checkedPersonIds);
            return ids;
        }

        /** Open the households editor for these persons. */
        private void showHouseholdsOfSelectedPersons() {
            // Uses the selected persons, or the pins when nothing is selected, so a freshly pinned
            // set can be opened without selecting rows.
            Set<Id<Person>> ids = selectedOrPinnedPersonIds();
            if (ids.isEmpty()) {
                JOptionPane.showMessageDialog(EditorDialogPopulation.this,
                        "Select one or more persons first.", "Show Household(s)",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            EditorDialogPopulation.this.networkPanel.getAppReference()
                    .openHouseholdsEditor(populationManager, ids);
        }
        
        /**
         * Seeds both pin kinds: persons in the Persons tab, plan elements in the Plan
         * Elements tab. Each kind is applied only when non-empty; without element ids the
         * element pins are cleared.
         *
         * @param personIds    persons to pin; replaces the layer's person pins (null/empty ignored)
         * @param elementIds   plan elements to pin; replaces the layer's element pins (null/empty clears them)
         * @param useHighlightColor true: sort the pinned persons to the top of the Persons table
         */
        void setInitialSelection(Set<Id<Person>> personIds, List<PlanElementId> elementIds, boolean useHighlightColor) {
            // Person pins are replaced only when ids are given; a null or empty set leaves the
            // existing person pins of this layer untouched.
            if (personIds != null && !personIds.isEmpty()) {
                checkedPersonIds.clear();
                checkedPersonIds.addAll(personIds);
                if (useHighlightColor) {
                    // sort to highlight at the top
                    sorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                    sorter.sort();
                    if (personsTable != null) personsTable.repaint();
                }
            }
            // Element pins, unlike person pins, are always sorted to the top and make the plan
            // elements tab the visible one whenever any are given.
            if (elementIds != null && !elementIds.isEmpty()) {
                checkedElementIds.clear();
                checkedElementIds.addAll(elementIds);
                planElementsSorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                planElementsSorter.sort();
                if (planElementsTable != null) planElementsTable.repaint();
                tabbedPane.setSelectedIndex(1);
            } else {
                // Without element ids the element pins are cleared even when person pins were just
                // set, so a call pinning only persons never leaves stale element pins behind.
                resetPlanElementsHighlightState();
            }
        }
        
        /** Adds the person with their selected plan to the map selection. */
        void selectPersonAndPlanElements(Person person) {
            // Delegates to the central SelectionModel.
            EditorDialogPopulation.this.networkPanel.getSelectionModel().addPersonWithSelectedPlan(populationManager, person);
            // Listeners of the selection model are told only after the person was added, so the
            // map redraws once for this change.
            EditorDialogPopulation.this.networkPanel.getSelectionModel().notifyListener();
        }

        /** Mirror this layer's pins into the selection model. */
        private void addPinnedToSelection() {
            // Called by the frame's syncSelectionToMap for every tab after the selection model was
            // cleared, so the map selection ends up as the union of all tabs' pins.
            SelectionModel sm =  EditorDialogPopulation.this.networkPanel.getSelectionModel();
            for (Id<Person> pId : checkedPersonIds) {
                Person person = populationManager.getPopulation().getPersons().get(pId);
                if (person != null) {
                    // A pinned person still in the population is added with the selected plan; a
                    // pinned id whose person is gone is added as a PersonRef carrying this layer's
                    // id instead.
                    sm.addPersonWithSelectedPlan(populationManager, person);
                } else {
                    sm.addPersonFromPopulationToSelection(new PersonRef(populationManager.getLayerId(), pId));
                }
            }
            for (PlanElementId id : checkedElementIds) {
                // The owning layer is looked up from the element id itself, so an element id from
                // another layer resolves against that layer; ids whose layer is no longer known
                // are skipped.
                PopulationManager owner = EditorDialogPopulation.this.networkPanel.getPopulationLayerById(id.layerId());
                if (owner == null) continue;
                Person person = owner.getPopulation().getPersons().get(id.personId());
                // Pins are index-based, so after plans or elements were removed an id can point
                // past the end of a list; these bounds checks skip such stale pins instead of
                // failing.
                if (person == null || id.planIndex() >= person.getPlans().size()) continue;
                Plan plan = person.getPlans().get(id.planIndex());
                if (plan == null || id.elementIndex() >= plan.getPlanElements().size()) continue;
                // The element type at that index decides whether the id goes into the activity or
                // the leg part of the selection.
                if (plan.getPlanElements().get(id.elementIndex()) instanceof PlanActivity) {
                    sm.addPlanActivityToSelection(id);
                } else {
                    sm.addPlanLegToSelection(id);
                }
            }
        }
        
        /** Rebuilds the filter fields via the shared MStudioTableUtils helper and sets their tooltips. */
        private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener) {
            // After the shared helper rebuilds the fields, each field i gets a tooltip naming view
            // column i, which is the column it sits above.
            MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
            // Make the tooltip more helpful
            for (int i = 0; i < filters.size(); i++) {
                filters.get(i).setToolTipText("Filter for " + table.getColumnName(i) + ". For numbers, use '>', '<', or '10-20'.");
            }
        }

        private void syncFilterWidths(JTable table, List<JTextField> filters) {
            // Widths are synced only when there is exactly one field per column; while a structure
            // change is still being rebuilt the counts can differ and the method does nothing.
            if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) {
                return;
            }

            // Ensure the filter fields have the exact same fixed width as the corresponding table columns
            final int filterHeight = 24; // Define a height for the text fields
            // Minimum, preferred and maximum size are all set to the column width so the X_AXIS
            // box layout of the filter container cannot stretch or shrink a field away from its
            // column; the height is fixed at 24 pixels.
            for (int i = 0; i < table.getColumnCount(); i++) {
                int colWidth = table.getColumnModel().getColumn(i).getWidth();
                JTextField filterField = filters.get(i);

                // Set a fixed size for each text field.
                Dimension size = new Dimension(colWidth, filterHeight);
                filterField.setMinimumSize(size);
                filterField.setPreferredSize(size);
                filterField.setMaximumSize(size);
            }
            
            // Revalidate and repaint the container of the filter fields
            if (!filters.isEmpty()) {
                // The first field's parent is the filter container panel, and revalidating it lays
                // out all fields with their new sizes at once.
                JPanel parent = (JPanel) filters.get(0).getParent();
                parent.revalidate();
                parent.repaint();
            }
        }
        
        private JPanel createPersonsPanel() {
            // Build order matters: the model first, then the sorter over it, then the table; the
            // sorter is set on the table below so all view-to-model row conversions use it.
            JPanel personsPanel = new JPanel(new BorderLayout(5, 5));
            personsTableModel = new PersonsTableModel(this, populationManager);
            sorter = new TableRowSorter<>(personsTableModel);
            personsTable = new JTable(personsTableModel);

            // With auto-resize off, columns keep their own widths and the table scrolls
            // horizontally, which is what lets the filter fields copy each column width one to
            // one.
            personsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            personsTable.setRowSorter(sorter);
            personsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // Cell selection is enabled together with multi-interval row selection, so actions
            // that call getSelectedRows still see every row touched by the selected cells.
            personsTable.setCellSelectionEnabled(true);
            // Header renderer for the "Pinned" checkbox column.
            MStudioTableUtils.applyPinHeaderRenderer(personsTable, 0, "Pinned");
            new ExcelAdapter(personsTable);
            
            MStudioTableUtils.applySelectionRenderers(personsTable);
            
            MStudioTableUtils.setupSelectionClearOnEscape(personsTable);
            MStudioTableUtils.setupImmediateCheckboxEdit(personsTable);
            addRightClickContextMenu(personsTable, "person");
            // The helper is given the count of base columns, so attribute columns added later lie
            // beyond that count.
            MStudioTableUtils.setupColumnFormatMenu(personsTable, PersonsTableModel.BASE_COLUMN_NAMES.length);

            this.filterPanelContainer = new JPanel();
            this.filterPanelContainer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            
            // Filter fields must exist before installFilterHeader places the filter container
            // under the table header; the method is called again at the end of this method.
            updateFilterPanel();
            JScrollPane scrollPane = new JScrollPane(personsTable);            
            scrollPane.setBorder(null);
            // Assemble the table and filter fields via the shared helper.
            MStudioTableUtils.installFilterHeader(scrollPane, personsTable, filterPanelContainer, personColumnFilters);
            personsPanel.add(scrollPane, BorderLayout.CENTER);

            // Sync filter widths when column widths change
            personsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                @Override public void columnMarginChanged(ChangeEvent e) {
                    syncFilterWidths(personsTable, personColumnFilters);
                }
                @Override public void columnAdded(TableColumnModelEvent e) {}
                @Override public void columnRemoved(TableColumnModelEvent e) {}
                @Override public void columnMoved(TableColumnModelEvent e) {}
                @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            });
            
            // Sync filter widths when sorting changes
            sorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED) {
                    SwingUtilities.invokeLater(() -> syncFilterWidths(personsTable, personColumnFilters));
                }
            });

            // Listen for when the table model changes to update the filter panel.
            personsTableModel.addTableModelListener(e -> {
                // An UPDATE event whose first row is HEADER_ROW is what a structure change fires,
                // as when an attribute column is added or removed; the rebuild is queued so the
                // table has created its new columns first.
                if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(() -> {
                        updateFilterPanel();
                        // Recreate the composite header with the updated filter panel.
                        JPanel compositeHeader = new JPanel(new BorderLayout());
                        compositeHeader.add(personsTable.getTableHeader(), BorderLayout.CENTER);
                        compositeHeader.add(filterPanelContainer, BorderLayout.SOUTH);
                        scrollPane.setColumnHeaderView(compositeHeader);
                        syncFilterWidths(personsTable, personColumnFilters);
                    });
                }
            });
            
            JPanel controlsPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
            
         // Group 1: Edit buttons
            JPanel editGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            // Each button gets a fresh ButtonUtils instance with a tooltip text, an icon file name
            // and the size 24.
            JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Person", "add_person.svg", 24);
            addButton.addActionListener(e -> addPerson());
            editGroup.add(addButton);
            
            JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Person(s)", "cancel_plan.svg", 24);
            removeButton.addActionListener(e -> removeSelectedPersons());
            editGroup.add(removeButton);
            
            JButton cloneButton = new ButtonUtils().createActionButtonWithIcon("Clone Person(s)", "clone.svg", 24);
            cloneButton.addActionListener(e -> cloneSelectedPersons());
            editGroup.add(cloneButton);
            
         // Group 2: Attribute columns
            JPanel attributeGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            
            JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add Attribute", "add_attribute.svg", 24);
            addAttributeButton.addActionListener(this::addAttributeColumnAction);
            attributeGroup.add(addAttributeButton);
            
            JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24);
            removeAttributeButton.addActionListener(e -> removePersonAttributeAction());
            attributeGroup.add(removeAttributeButton);
            
            // Field Calculator
            attributeGroup.add(MStudioTableUtils.createFieldCalculatorButton(personsTable));

            JPanel planGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            JButton editPlansButton = new ButtonUtils().createActionButtonWithIcon("View/Edit Plan(s)", "edit_plans.svg", 24);
            editPlansButton.addActionListener(e -> editPersonPlans());
            planGroup.add(editPlansButton);
            
            // "Show on Map" button for the persons table.
            JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
            showOnMapButton.addActionListener(e -> showPersonOnMap());
            planGroup.add(showOnMapButton);

            // Select-Pinned button bound to the persons table.
            JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, personsTable);
            planGroup.add(selectPinnedButton);

            // Open the households of the selected persons in the households editor.
            JButton householdButton = new ButtonUtils().createActionButtonWithIcon(
                    "Show Household(s) of the Selected Person(s)", "household.svg", 24);
            householdButton.addActionListener(e -> showHouseholdsOfSelectedPersons());
            planGroup.add(householdButton);
            
         // Group 3: Tools (plan simplification and population modification)
            JPanel toolsGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            
            JButton removeUnselectedPlansButton = new ButtonUtils().createActionButtonWithIcon("Remove Unselected Plans", "remove_unselected_plans.svg", 24);
            removeUnselectedPlansButton.addActionListener(e -> removeUnselectedPlans());
            toolsGroup.add(removeUnselectedPlansButton);

            JButton removeRoutesButton = new ButtonUtils().createActionButtonWithIcon("Remove Network Routes / Edit Modes", "remove_network_route.svg", 24);
            removeRoutesButton.addActionListener(e -> removeNetworkRoutesAction());
            toolsGroup.add(removeRoutesButton);
            
            JButton drawSampleButton = new ButtonUtils().createActionButtonWithIcon("Draw Population Sample", "draw_sample.svg", 24);
            drawSampleButton.addActionListener(e -> drawPopulationSampleAction());
            toolsGroup.add(drawSampleButton);

            // Population Modifier (spatial filter / clone / scale by polygon area).
            JButton populationModifierButton = new ButtonUtils().createActionButtonWithIcon(
                    "Population Modifier (spatial filter / clone / scale by polygon area)", "population_modifier.svg", 24);
            populationModifierButton.addActionListener(e -> {
                // The modifier is opened only when this frame was given the main application
                // window as parent; with any other parent the button does nothing.
                if (parentFrame instanceof QuavaRioGuiApp) {
                    ((QuavaRioGuiApp) parentFrame).openPopulationModifier();
                }
            });
            toolsGroup.add(populationModifierButton);
        
            // Add groups to main panel, separated for clarity
            controlsPanel.add(editGroup);
            controlsPanel.add(new JSeparator(SwingConstants.VERTICAL));
            controlsPanel.add(attributeGroup);
            controlsPanel.add(new JSeparator(SwingConstants.VERTICAL));
            controlsPanel.add(planGroup);
            controlsPanel.add(new JSeparator(SwingConstants.VERTICAL));
            controlsPanel.add(toolsGroup);
            
            personsPanel.add(controlsPanel, BorderLayout.SOUTH);
            updateFilterPanel();
            return personsPanel;
        }
        
        private void updatePlanElementsFilterPanel() {
            // Every change in any filter field re-runs the whole combined filter, so the
            // person-selection restriction is always kept together with the column filters.
            DocumentListener listener = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { updatePlanElementsFilter(); }
                @Override public void removeUpdate(DocumentEvent e) { updatePlanElementsFilter(); }
                @Override public void changedUpdate(DocumentEvent e) { updatePlanElementsFilter(); }
            };
            planElementsFilterPanelContainer.setLayout(new BoxLayout(planElementsFilterPanelContainer, BoxLayout.X_AXIS));
            rebuildFilterPanel(planElementsFilterPanelContainer, planElementsTable, planElementsTableModel, planElementsColumnFilters, listener);
        }
        
        /**
         * Kept as the entry point for filter field edits; it rebuilds the same combined filter
         * that a change of the person selection builds.
         */
        private void updatePlanElementsFilter() {
            updatePlanElementsFilterFromPersonSelection();
        }
        
        /**
         * Column filters here are built by the shared column filter helper, so numeric ranges and
         * comparisons work as in the persons table.
         */
        private void updatePlanElementsFilterFromPersonSelection() {
            // The row filter is the AND of all non-empty column filters and, when persons are
            // selected, a filter for those persons. Example: ">10" in a numeric column with two
            // persons selected shows only their elements whose value there exceeds 10.
            List<RowFilter<Object, Object>> filters = new ArrayList<>();
            for (int i = 0; i < planElementsColumnFilters.size(); i++) {
                String text = planElementsColumnFilters.get(i).getText();
                if (text != null && !text.trim().isEmpty()) {
                    // Filter field i sits over view column i, so it is mapped to its model column.
                    int modelColumn = planElementsTable.convertColumnIndexToModel(i);
                    // A column filter the helper cannot build for the given text returns null and
                    // is left out, so invalid text does not hide every row.
                    RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, planElementsTableModel.getColumnClass(modelColumn));
                    if (columnFilter != null) {
                        filters.add(columnFilter);
                    }
                }
            }
            
            int[] selectedPersonRows = personsTable.getSelectedRows();
            if (selectedPersonRows.length > 0) {
                Set<Id<Person>> selectedPersonIds = new HashSet<>();
                for(int viewRow : selectedPersonRows) {
                    int modelRow = personsTable.convertRowIndexToModel(viewRow);
                    // Person ids are collected from the persons table's model rows, converted from
                    // the selected view rows through that table's sorter.
                    selectedPersonIds.add(personsTableModel.getPersonAt(modelRow).getId());
                }
                filters.add(new RowFilter<>() {
                    public boolean include(Entry<? extends Object, ? extends Object> entry) {
                        // Entry.getValue takes a model column index, so this relies on model
                        // column 1 of the plan elements model holding the Id<Person>.
                        Id<Person> personId = (Id<Person>) entry.getValue(1);
                        return selectedPersonIds.contains(personId);
                    }
                });
            }
            
            // A null filter removes all filtering, so clearing all fields and the person selection
            // shows every row again.
            planElementsSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
        }
        
        private void showPlanElementOnMap() {
            // Selected rows are the source when present and are added to the pins; without a
            // selection the current pins are used, but only those that match a row in the current
            // model.
            int[] selectedViewRows = planElementsTable.getSelectedRows();
            
            // Build the list of elements to show, highlight, and zoom to.
            List<AllPersonsPlanElementsTableModel.PlanElementWrapper> elementsToFocus = new ArrayList<>();

            if (selectedViewRows.length > 0) {
                // If rows are selected, use them as the source of truth.
                // "Promote" them to be checked and add them to our list.
                for (int viewRow : selectedViewRows) {
                    int modelRow = planElementsTable.convertRowIndexToModel(viewRow);
                    AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper = planElementsTableModel.getElementWrapperAt(modelRow);
                    // Selected elements stay pinned after this action, and syncSelectionToMap then
                    // rebuilds the map selection from the pins of every tab.
                    checkedElementIds.add(wrapper.getElementId());
                    elementsToFocus.add(wrapper);
                }
                syncSelectionToMap();
                planElementsTable.repaint(); // Repaint to show new highlight
            } else {
                // If no rows are selected, fall back to using the previously checked elements.
                for (int i = 0; i < planElementsTableModel.getRowCount(); i++) {
                    AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper = planElementsTableModel.getElementWrapperAt(i);
                    if (checkedElementIds.contains(wrapper.getElementId())) {
                        elementsToFocus.add(wrapper);
                    }
                }
            }
            
            // If the combined list is empty, exit.
            if (elementsToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one plan element to show.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // --- Validation Logic ---
            // Check if all selected elements belong to the person's currently selected plan.
            for (AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper : elementsToFocus) {
                Plan activePlan = wrapper.person.getSelectedPlan();
                if (activePlan == null && !wrapper.person.getPlans().isEmpty()) {
                    activePlan = wrapper.person.getPlans().get(0); // Fallback to first plan
                }

                // This is a reference comparison, so an element from an equal but different plan
                // object counts as outside the active plan.
                if (wrapper.plan != activePlan) {
                    String msg = String.format(
                        "Cannot display element for Person '%s'.\n\n" +
                        "The selected element is in Plan index %d, but this person's active plan is different.\n" +
                        "Only elements from a person's selected plan (or their first plan if none is selected) can be shown on the map.",
                        wrapper.person.getId(), wrapper.planIndex);
                    JOptionPane.showMessageDialog(this, msg, "Unselected Plan", JOptionPane.WARNING_MESSAGE);
                    return; // Stop the process if validation fails
                }
            }
            // --- End of Validation Logic ---
            
            // Combine the Envelope and Coordinate list logic
            Envelope totalEnvelope = new Envelope();
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            for (AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper : elementsToFocus) {
                // An activity contributes its own coordinate; a leg contributes the coordinates of
                // the activities directly before and after it. Example: in a plan home, leg, work,
                // a selected leg at index 1 yields the home and work coordinates.
                if (wrapper.planElement instanceof PlanActivity) {
                    PlanActivity act = (PlanActivity) wrapper.planElement;
                    if (act.getCoord() != null) {
                        totalEnvelope.expandToInclude(act.getCoord().getX(), act.getCoord().getY());
                        coordsToAnimate.add(act.getCoord());
                    }
                } else if (wrapper.planElement instanceof PlanLeg) {
                    Plan plan = wrapper.plan;
                    int elementIndex = wrapper.elementIndex;
                    // Get previous activity
                    if (elementIndex > 0 && plan.getPlanElements().get(elementIndex - 1) instanceof PlanActivity) {
                        PlanActivity fromAct = (PlanActivity) plan.getPlanElements().get(elementIndex - 1);
                        if (fromAct.getCoord() != null) {
                            totalEnvelope.expandToInclude(fromAct.getCoord().getX(), fromAct.getCoord().getY());
                            coordsToAnimate.add(fromAct.getCoord());
                        }
                    }
                    // Get next activity
                    if (elementIndex < plan.getPlanElements().size() - 1 && plan.getPlanElements().get(elementIndex + 1) instanceof PlanActivity) {
                        PlanActivity toAct = (PlanActivity) plan.getPlanElements().get(elementIndex + 1);
                        if (toAct.getCoord() != null) {
                            totalEnvelope.expandToInclude(toAct.getCoord().getX(), toAct.getCoord().getY());
                            coordsToAnimate.add(toAct.getCoord());
                        }
                    }
                }
            }
            
            // --- Perform map actions (Zoom and Highlight Animation) ---
            if (!totalEnvelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(totalEnvelope);
            }
            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();

            // Bring parent window to the front
            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }
        private JPanel createPlanElementsPanel() {
            JPanel elementsPanel = new JPanel(new BorderLayout(5, 5));
            
            // Built like the persons panel, with model, sorter and table created in that order and
            // the sorter installed on the table.
            planElementsTableModel = new AllPersonsPlanElementsTableModel(this, populationManager);
            planElementsSorter = new TableRowSorter<>(planElementsTableModel);
            planElementsTable = new JTable(planElementsTableModel);
            planElementsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            planElementsTable.setRowSorter(planElementsSorter);
            planElementsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            planElementsTable.setCellSelectionEnabled(true);
            // Header renderer for the "Pinned" checkbox column (column 0 here too).
            MStudioTableUtils.applyPinHeaderRenderer(planElementsTable, 0, "Pinned");
            new ExcelAdapter(planElementsTable);
            // Add shared Escape key handlers
            MStudioTableUtils.setupSelectionClearOnEscape(planElementsTable);
            addRightClickContextMenu(planElementsTable, "element");
            MStudioTableUtils.applySelectionRenderers(planElementsTable);
            MStudioTableUtils.setupImmediateCheckboxEdit(planElementsTable);
            // As for the persons table, the helper is told how many base columns the plan elements
            // model has.
            MStudioTableUtils.setupColumnFormatMenu(planElementsTable, AllPersonsPlanElementsTableModel.BASE_COLUMN_NAMES.length);

            this.planElementsFilterPanelContainer = new JPanel();
            this.planElementsFilterPanelContainer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            // The filter fields are built before installFilterHeader assembles the header from the
            // container holding them.
            updatePlanElementsFilterPanel();
            JScrollPane scrollPane = new JScrollPane(planElementsTable);
            scrollPane.setBorder(null);
            // Assemble table + filter fields via the shared helper.
            MStudioTableUtils.installFilterHeader(scrollPane, planElementsTable, planElementsFilterPanelContainer, planElementsColumnFilters);
            
            // Hide model column 15 by collapsing its width to 0px.
            SwingUtilities.invokeLater(() -> {
                int modelCol = 15;
                int viewCol = planElementsTable.convertColumnIndexToView(modelCol);
                if (viewCol != -1) {
                    TableColumn column = planElementsTable.getColumnModel().getColumn(viewCol);
                    // A column cannot be removed this way, only narrowed: the minimum width must
                    // drop to 0 before maximum and preferred width can be 0.
                    column.setMinWidth(0);
                    column.setMaxWidth(0);
                    column.setPreferredWidth(0); // Set to 0 to hide
                }
            });
            elementsPanel.add(scrollPane, BorderLayout.CENTER);

            // Sync filter widths when column widths change
            planElementsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                @Override public void columnMarginChanged(ChangeEvent e) {
                    syncFilterWidths(planElementsTable, planElementsColumnFilters);
                }
                @Override public void columnAdded(TableColumnModelEvent e) {}
                @Override public void columnRemoved(TableColumnModelEvent e) {}
                @Override public void columnMoved(TableColumnModelEvent e) {}
                @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            });
            
            // Sync filter widths when sorting changes
            planElementsSorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED) {
                    SwingUtilities.invokeLater(() -> syncFilterWidths(planElementsTable, planElementsColumnFilters));
                }
            });
            
            JPanel controlsPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
            
            // Group 1: Edit Buttons
            JPanel editGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            // The buttons here act on the selected rows of the plan elements table.
            JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Element(s)", "delete.svg", 24);
            removeButton.addActionListener(e -> removeSelectedPlanElements());
            editGroup.add(removeButton);
            
            JButton editPlansButton = new ButtonUtils().createActionButtonWithIcon("View/Edit Selected Person's Plan", "edit_plans.svg", 24);
            editPlansButton.addActionListener(e -> editSelectedElementPlans());
            editGroup.add(editPlansButton);
            
         // "Show Facility" button
            JButton showFacilityBtn = new ButtonUtils().createActionButtonWithIcon("Show Facility", "add_facility.svg", 24);
            showFacilityBtn.addActionListener(e -> showFacilityForSelectedActivity());
            editGroup.add(showFacilityBtn);
            
            // Group 2: Tool/Navigation Buttons
            JPanel toolsGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
            showOnMapButton.addActionListener(e -> showPlanElementOnMap());
            toolsGroup.add(showOnMapButton);

            // Select-Pinned button bound to the plan elements table.
            JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, planElementsTable);
            toolsGroup.add(selectPinnedButton);
            
            // Group 3: Add groups in order
            controlsPanel.add(editGroup);
            controlsPanel.add(new JSeparator(SwingConstants.VERTICAL));
            controlsPanel.add(toolsGroup);

            elementsPanel.add(controlsPanel, BorderLayout.SOUTH);
            return elementsPanel;
        }
        
        private void showFacilityForSelectedActivity() {
            // Only activity rows with a facility id are looked up; legs and activities without an
            // id are skipped without notice.
            int[] selectedViewRows = planElementsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more activities.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Get the FacilitiesManager for this population's network
            FacilitiesManager facManager =  EditorDialogPopulation.this.networkPanel.facilitiesLayerFor(populationManager);
            if (facManager == null || !facManager.isFacilitiesLoaded()) {
                JOptionPane.showMessageDialog(this, "No facilities loaded for this population's network.", "Info", JOptionPane.WARNING_MESSAGE);
                return;
            }

            List<Facility> facilitiesToShow = new ArrayList<>();
            List<Id<Facility>> notFoundIds = new ArrayList<>();

            for (int viewRow : selectedViewRows) {
                int modelRow = planElementsTable.convertRowIndexToModel(viewRow);
                AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper = planElementsTableModel.getElementWrapperAt(modelRow);
                PlanElement el = wrapper.planElement;

                if (el instanceof PlanActivity) {
                    PlanActivity act = (PlanActivity) el;
                    Id<Facility> fId = act.getFacilityId();
                    
                    if (fId != null) {
                        // Query the facilities manager
                        Facility f = facManager.getFacilities().getFacilities().get(fId);
                        
                        if (f != null) {
                            facilitiesToShow.add(f);
                        } else {
                            notFoundIds.add(fId);
                        }
                    }
                }
            }

            // Found facilities open in the facilities editor; the missing-id warning below is
            // shown in addition, so both can appear for one click.
            if (!facilitiesToShow.isEmpty()) {
                // Open the Facilities Editor with the retrieved objects
            	EditorDialogPopulation.this.networkPanel.getAppReference().showFacilitiesEditorDialog(facilitiesToShow);
            } else {
                 JOptionPane.showMessageDialog(this, "None of the selected activities have a Facility ID that exists in the loaded facilities.", "No Facilities Found", JOptionPane.INFORMATION_MESSAGE);
            }
            
            if (!notFoundIds.isEmpty()) {
                StringBuilder sb = new StringBuilder("The following facility ID(s) could not be found:\n");
                // At most five missing ids are listed. Example: eight missing ids list the first
                // five and end with "...and 3 more.".
                for (int i = 0; i < Math.min(5, notFoundIds.size()); i++) {
                    sb.append("- ").append(notFoundIds.get(i)).append("\n");
                }
                if (notFoundIds.size() > 5) sb.append("...and ").append(notFoundIds.size() - 5).append(" more.");
                
                JOptionPane.showMessageDialog(this, sb.toString(), "Facilities Not Found", JOptionPane.WARNING_MESSAGE);
            }
        }
        
        /**
         * Clears only element pins; called from setInitialSelection when no element ids are given
         * and from dispose.
         */
        private void resetPlanElementsHighlightState() {
            this.checkedElementIds.clear();
            // The repaint is needed to visually remove any previous highlights.
            if (planElementsTable != null) {
                planElementsTable.repaint();
            }
        }
        
        /**
         * Clears the pinned persons of this layer.
         */
        private void resetHighlightState() {
            // Clears only person pins; dispose calls this together with the element pin reset for
            // every tab.
            checkedPersonIds.clear();
            
            // Trigger a repaint to show the rows are no longer highlighted.
            if (personsTable != null) {
                personsTable.repaint();
            }
        }
        
        private void removeSelectedPlanElements() {
            int[] selectedViewRows = planElementsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more plan elements to remove.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            if (JOptionPane.showConfirmDialog(this, "Are you sure you want to delete " + selectedViewRows.length + " plan element(s)?", "Confirm Deletion", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            
            // Wrappers are collected before anything is changed, because removing elements changes
            // the model rows that the view rows would be converted to.
            List<AllPersonsPlanElementsTableModel.PlanElementWrapper> wrappersToRemove = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = planElementsTable.convertRowIndexToModel(viewRow);
                wrappersToRemove.add(planElementsTableModel.getElementWrapperAt(modelRow));
            }

            Set<Person> affectedPersons = new HashSet<>();
            for (AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper : wrappersToRemove) {
                affectedPersons.add(wrapper.person);
            }
            // Undo state is recorded for every affected person before any element is removed, so
            // undo can restore their plans.
            EditorDialogPopulation.this.networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affectedPersons);
            
            // Remember the pinned elements by object, so their index-based pins can be rebuilt.
            Set<PlanElement> pinnedElements = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            Set<PlanElementId> pinnedIds = new HashSet<>();
            for (int i = 0; i < planElementsTableModel.getRowCount(); i++) {
                AllPersonsPlanElementsTableModel.PlanElementWrapper w = planElementsTableModel.getElementWrapperAt(i);
                if (checkedElementIds.contains(w.getElementId())) {
                    pinnedElements.add(w.planElement);
                    pinnedIds.add(w.getElementId());
                }
            }
            
            // Perform the actual removal on the model objects
            for (AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper : wrappersToRemove) {
                // Each element is removed from its own plan's element list, so one action can edit
                // plans of many persons.
                wrapper.plan.getPlanElements().remove(wrapper.planElement);
            }
            
            // Tell both tables to refresh
            planElementsTableModel.refresh();
            // Old ids of pinned elements are dropped and re-added at their new rows. Example: with
            // elements act, leg, act and the last act pinned at index 2, removing the leg moves it
            // to index 1, and the pin follows; removed pinned elements simply vanish.
            if (!pinnedIds.isEmpty()) {
                checkedElementIds.removeAll(pinnedIds);
                for (int i = 0; i < planElementsTableModel.getRowCount(); i++) {
                    AllPersonsPlanElementsTableModel.PlanElementWrapper w = planElementsTableModel.getElementWrapperAt(i);
                    if (pinnedElements.contains(w.planElement)) {
                        checkedElementIds.add(w.getElementId());
                    }
                }
            }
            // The persons table is refreshed as well, since its rows are derived from the persons
            // whose plans just changed.
            personsTableModel.refresh(); // Parent models change, so refresh persons view
            networkPanel.onDataChanged();
        }
        
        private void editSelectedElementPlans() {
            // getSelectedRow gives the first selected row, so with several rows selected only that
            // row's person is opened.
            int selectedViewRow = planElementsTable.getSelectedRow();
            if (selectedViewRow < 0) {
                JOptionPane.showMessageDialog(this, "Please select a plan element to identify which person's plan to edit.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            int modelRow = planElementsTable.convertRowIndexToModel(selectedViewRow);
            AllPersonsPlanElementsTableModel.PlanElementWrapper wrapper = planElementsTableModel.getElementWrapperAt(modelRow);
            Person person = wrapper.person;

            EditorDialogPlan dialog = new EditorDialogPlan(EditorDialogPopulation.this, person, populationManager, EditorDialogPopulation.this.networkPanel);
            dialog.setVisible(true);
            // Tables and map are refreshed only when the plan dialog reports unsaved changes after
            // setVisible returns.
            if (dialog.hasUnsavedChanges()) {
                personsTableModel.refresh();
                planElementsTableModel.refresh();
                networkPanel.onDataChanged();
            }
        }

        private void updateFilterPanel() {
            // This listener will call the main filter logic whenever any filter field changes.
            DocumentListener listener = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { updatePersonsFilter(); }
                @Override public void removeUpdate(DocumentEvent e) { updatePersonsFilter(); }
                @Override public void changedUpdate(DocumentEvent e) { updatePersonsFilter(); }
            };
            
            // The container gets a horizontal box layout before the rebuild so the fields line up
            // left to right like the columns.
            filterPanelContainer.setLayout(new BoxLayout(filterPanelContainer, BoxLayout.X_AXIS));
            rebuildFilterPanel(filterPanelContainer, personsTable, personsTableModel, personColumnFilters, listener);
        }
        
    	private void removePersonAttributeAction() {
            // Only attribute columns can be removed; with none there is just an information
            // message.
            List<String> attributeKeys =  personsTableModel.getAttributeColumnKeys();
            if (attributeKeys.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No custom attribute columns to remove.", "Info", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            JComboBox<String> keyComboBox = new JComboBox<>(attributeKeys.toArray(new String[0]));
            int result = JOptionPane.showConfirmDialog(this, keyComboBox, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
                String keyToRemove = (String) keyComboBox.getSelectedItem();
                if (keyToRemove != null) {
                	// Undo state of every person in the layer is recorded first, because the
                	// attribute is removed from all of them.
                	EditorDialogPopulation.this.networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(populationManager.getPopulation().getPersons().values());
                    // Order matters: the attribute leaves the data first, then its column leaves
                    // the table model, then the filter fields are rebuilt to match the new column
                    // count.
                    populationManager.removePersonAttribute(keyToRemove);  // 1. Remove from data model
                    personsTableModel.removeColumn(keyToRemove);          // 2. Remove from table model
                    updateFilterPanel();
                }
            }
        }
    	
        private void addAttributeColumnAction(ActionEvent e) {
            List<String> existingKeys =  personsTableModel.getAttributeColumnKeys();
            // The dialog receives the existing keys and a lookup that gives the stored class for
            // an existing key (String when none was stored) and null for a new name; a null result
            // means the user cancelled.
            DialogNewAttribute.Result input =
                    DialogNewAttribute.show(this,
                            "Add Attribute", existingKeys,
                            k -> existingKeys.contains(k)
                                    ? (Class<?>) EditorDialogPopulation.personAttributeColumnClasses
                                            .getOrDefault(k, String.class) : null,
                            false);
            if (input != null) {
                // The chosen class is stored before the column is added, so it is already in the
                // shared map when the new column is created.
                EditorDialogPopulation.personAttributeColumnClasses.put(input.name(), input.type().javaClass());
                personsTableModel.addAttributeColumn(input.name());
                updateFilterPanel();
            }
        }

        private void removeNetworkRoutesAction() {
            // Create a panel with all the new options
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // --- Leg Consolidation Mode ---
            JPanel legPanel = new JPanel(new GridLayout(0, 1, 5, 5));
            legPanel.setBorder(BorderFactory.createTitledBorder("Leg Consolidation (if multiple legs between activities)"));
            
            JRadioButton useRoutingModeRadio = new JRadioButton("Use 'routingMode' from the trip");
            // The specified-mode option is the preselected one, with "car" as default text; the
            // radio listeners enable the text field only for that option.
            JRadioButton useSpecifiedModeRadio = new JRadioButton("Use a specified mode for all new legs:", true);
            JTextField specifiedModeField = new JTextField("car");
            
            ButtonGroup legGroup = new ButtonGroup();
            legGroup.add(useRoutingModeRadio);
            legGroup.add(useSpecifiedModeRadio);
            
            useRoutingModeRadio.addActionListener(e -> specifiedModeField.setEnabled(false));
            useSpecifiedModeRadio.addActionListener(e -> specifiedModeField.setEnabled(true));
            
            legPanel.add(useRoutingModeRadio);
            JPanel specifiedModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            specifiedModePanel.add(useSpecifiedModeRadio);
            specifiedModePanel.add(specifiedModeField);
            legPanel.add(specifiedModePanel);
            panel.add(legPanel);

            
            // --- Cleanup Options ---
            JCheckBox removeLinkIdsCheckbox = new JCheckBox("Remove link IDs from all activities", true);
            panel.add(removeLinkIdsCheckbox);
            
            JPanel helperPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JCheckBox removeHelpersCheckbox = new JCheckBox("Remove 'helper' activities with suffix:", false);
            JTextField suffixField = new JTextField("interaction", 10);
            // The suffix field starts disabled and follows the checkbox, since the suffix matters
            // only when helper removal is on.
            suffixField.setEnabled(false);
            removeHelpersCheckbox.addActionListener(e -> suffixField.setEnabled(removeHelpersCheckbox.isSelected()));
            helperPanel.add(removeHelpersCheckbox);
            helperPanel.add(suffixField);
            panel.add(helperPanel);
            
            int result = JOptionPane.showConfirmDialog(this, panel, "Remove Routes / Edit Modes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result != JOptionPane.OK_OPTION) return;
            
            try {
                // Scope Logic
                int[] selectedRows = personsTable.getSelectedRows();
                List<Person> targetPersons;
                String scopeMessage;

                if (selectedRows.length > 0) {
                    targetPersons = new ArrayList<>();
                    for (int viewRow : selectedRows) {
                        int modelRow = personsTable.convertRowIndexToModel(viewRow);
                        targetPersons.add(personsTableModel.getPersonAt(modelRow));
                    }
                    scopeMessage = "This will apply changes to the " + selectedRows.length + " selected person(s). Continue?";
                } else {
                    targetPersons = new ArrayList<>(populationManager.getPopulation().getPersons().values());
                    scopeMessage = "NO person is selected.\nThis will apply changes to EVERY person in the population.\n\nContinue?";
                }

                if (JOptionPane.showConfirmDialog(this, scopeMessage, "Confirm Scope", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                
                // Prepare parameters for the plan simplification
                String suffix = removeHelpersCheckbox.isSelected() ? suffixField.getText().trim() : null;
                PopulationManager.LegMode legModeOption = useRoutingModeRadio.isSelected() ? PopulationManager.LegMode.FROM_ROUTING_MODE : PopulationManager.LegMode.SPECIFIED;
                String specifiedMode = specifiedModeField.getText().trim();

                // Record undo state, then simplify the plans
                networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(targetPersons);
                Map<String, Integer> stats = populationManager.simplifyPlans(
                    targetPersons,
                    legModeOption,
                    specifiedMode,
                    removeLinkIdsCheckbox.isSelected(),
                    suffix
                );
                
                // Create the detailed summary message
                String summary = String.format(
                    "Operation Complete:\n- Legs consolidated: %d\n- Activities with links cleared: %d\n- Helper activities removed: %d",
                    stats.getOrDefault("legsConsolidated", 0),
                    stats.getOrDefault("linksRemoved", 0),
                    stats.getOrDefault("helpersRemoved", 0)
                );

                JOptionPane.showMessageDialog(this, summary, "Summary", JOptionPane.INFORMATION_MESSAGE);
                personsTableModel.refresh();
                networkPanel.onDataChanged();
                
            } catch (IllegalArgumentException e) {
                 JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), "Input Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        
		private void drawPopulationSampleAction() {
			// A null result means the input dialog was cancelled, and then nothing happens.
			String rateStr = JOptionPane.showInputDialog(this, "Enter sample size (e.g., 0.1 for 10%):", "0.1");
			if (rateStr == null)
				return;

			try {
				double rate = Double.parseDouble(rateStr);
				// Out-of-range rates reuse NumberFormatException so they reach the same error
				// message as text that does not parse; 0.0 and 1.0 are both accepted.
				if (rate < 0 || rate > 1) {
					throw new NumberFormatException("Sample rate must be between 0.0 and 1.0.");
				}

				Map<String, Integer> stats = drawSampleAndRecordUndo(rate);

				String summary = String.format("Population sample drawn:\n- Persons kept: %d\n- Persons removed: %d",
						stats.getOrDefault("kept", 0), stats.getOrDefault("removed", 0));
				JOptionPane.showMessageDialog(this, summary, "Sampling Complete", JOptionPane.INFORMATION_MESSAGE);

				personsTableModel.refresh();
				planElementsTableModel.refresh();
				networkPanel.onDataChanged();

			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "Invalid input. Please enter a number between 0.0 and 1.0.",
						"Input Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		/** Draws the sample and records the removed persons for undo. */
		Map<String, Integer> drawSampleAndRecordUndo(double rate) {
			// The persons are copied before sampling so that afterwards every person whose id is
			// no longer in the population can be found. Example: 100 persons before and 10 after
			// records 90 persons as deleted for undo.
			List<Person> allBefore = new ArrayList<>(populationManager.getPopulation().getPersons().values());
			Map<String, Integer> stats = populationManager.drawSample(rate);

			List<Person> removed = new ArrayList<>();
			for (Person p : allBefore)
				if (!populationManager.getPopulation().getPersons().containsKey(p.getId()))
					removed.add(p);
			// Recorded as a deletion of the removed persons for this layer, so undo can add them
			// back.
			networkPanel.getAppReference().getUndoRedoManager().recordPersonsDeletion(removed, populationManager);
			return stats;
		}

		private void removeUnselectedPlans() {
			int[] selectedRows = personsTable.getSelectedRows();
			List<Person> targetPersons = new ArrayList<>();
			String message;

			// Targets are the selected persons, or every person in the layer when none is
			// selected; the confirmation text states which.
			if (selectedRows.length > 0) {
				for (int viewRow : selectedRows) {
					targetPersons.add(personsTableModel.getPersonAt(personsTable.convertRowIndexToModel(viewRow)));
				}
				message = "This will permanently remove all non-selected plans from the " + selectedRows.length + " selected person(s).\nAre you sure you want to continue?";
			} else {
				targetPersons.addAll(populationManager.getPopulation().getPersons().values());
				message = "NO person is selected.\nThis will permanently remove all non-selected plans from EVERY person in the population.\n\nAre you sure you want to continue?";
			}

			int choice = JOptionPane.showConfirmDialog(this, message, "Confirm Remove Unselected Plans",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

			if (choice == JOptionPane.YES_OPTION) {
				int plansRemovedCount = 0;

				networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(targetPersons);
				for (Person person : targetPersons) {
					Plan selectedPlan = person.getSelectedPlan();
					// As in the map view, a person without a selected plan keeps the first plan; a
					// person with no plans has nothing removed.
					if (selectedPlan == null && !person.getPlans().isEmpty()) {
						selectedPlan = person.getPlans().get(0);
					}

					// Plans to remove are gathered first and removed in a second loop, so the plan
					// list is not changed while it is being iterated. Example: three plans with
					// one selected removes two and adds 2 to the count.
					List<Plan> plansToRemove = new ArrayList<>();
					for (Plan plan : person.getPlans()) {
						if (plan != selectedPlan) {
							plansToRemove.add(plan);
						}
					}

					for (Plan plan : plansToRemove) {
						person.removePlanFromPerson(plan);
						plansRemovedCount++;
					}
				}

				// Refresh everything to be safe
				personsTableModel.refresh();
				planElementsTableModel.refresh();
				networkPanel.onDataChanged();

				JOptionPane.showMessageDialog(this, plansRemovedCount + " unselected plan(s) removed.",
						"Operation Complete", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		
		private void cloneSelectedPersons() {
			int[] selectedRows = personsTable.getSelectedRows();
			if (selectedRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more persons to clone.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			List<Person> personsToClone = new ArrayList<>();
			for (int viewRow : selectedRows) {
				personsToClone.add(personsTableModel.getPersonAt(personsTable.convertRowIndexToModel(viewRow)));
			}

			// The activity types of the persons being cloned are passed to the options dialog; a
			// null or cancelled result aborts before anything is changed.
			Set<String> activityTypes = populationManager.getUniqueActivityTypes(personsToClone);
			final ClonePersonDialog.CloningOptions options = ClonePersonDialog.showDialog(this, activityTypes);
			if (options == null || options.isCancelled()) {
				return;
			}

			// Capture the keys of persons that exist right now
			final java.util.Set<Id<Person>> keysBefore = new java.util.HashSet<>(populationManager.getPopulation().getPersons().keySet());

			// --- PROGRESS DIALOG SETUP ---
			JPanel progressPanel = new JPanel(new BorderLayout(0, 8));
			progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
			progressPanel.add(new JLabel("Cloning " + personsToClone.size() + " person(s)... Please wait."), BorderLayout.NORTH);
			
			JPanel statusPanel = new JPanel(new BorderLayout());
			JLabel statusLabel = new JLabel("Starting...");
			statusPanel.add(statusLabel, BorderLayout.NORTH);

			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			statusPanel.add(progressBar, BorderLayout.CENTER);
			progressPanel.add(statusPanel, BorderLayout.CENTER);
			
			JButton cancelBtn = new JButton("Cancel");
			// The Cancel button is the only option of the pane; closing by the window frame is
			// disabled, so the dialog ends only when done disposes it.
			JOptionPane optionPane = new JOptionPane(progressPanel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{cancelBtn});
			JDialog progressDialog = optionPane.createDialog(this, "Cloning Persons");
			progressDialog.setMinimumSize(new Dimension(400, progressDialog.getPreferredSize().height));
			progressDialog.setResizable(false);
			// Being modal, setVisible at the end blocks until done disposes the dialog, while the
			// worker runs and the event thread keeps processing events.
			progressDialog.setModal(true);
			progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			// The Cancel button interrupts this thread instead of cancelling the worker, so done()
			// runs only once the clone run has stopped and get() gives what it really did.
			AtomicReference<Thread> jobThread = new AtomicReference<>();
			// --- BACKGROUND WORKER ---
			SwingWorker<PopulationManager.CloneResult, String> worker = new SwingWorker<PopulationManager.CloneResult, String>() {
				@Override
				protected PopulationManager.CloneResult doInBackground() throws Exception {
					// The worker thread is stored so the Cancel button can interrupt exactly this
					// thread.
					jobThread.set(Thread.currentThread());
					// Progress messages are published from the clone run; process then shows the
					// newest message of each batch, so skipped messages are never displayed.
					return populationManager.clonePersons(personsToClone, options, EditorDialogPopulation.this.networkPanel.facilitiesLayerFor(populationManager), msg -> publish(msg));
				}

				@Override
				protected void process(List<String> chunks) {
					String latestMessage = chunks.get(chunks.size() - 1);
					statusLabel.setText(latestMessage);
				}

				@Override
				protected void done() {
					try {
						if (isCancelled()) {
							progressDialog.dispose();
							JOptionPane.showMessageDialog(EditorDialogPopulation.this, "Cloning operation cancelled.", "Cancelled", JOptionPane.INFORMATION_MESSAGE);
							// Note: We do NOT record undo for cancelled clones.
							return;
						}

						// get rethrows a failure of the clone run wrapped in an
						// ExecutionException, which the catch below inspects through its cause.
						PopulationManager.CloneResult result = get();
						int totalCloned = result.personsCloned();
						
						// 1. Switch to a full, determinate bar for the "Finishing" phase
						statusLabel.setText("Updating map and UI... This may take a moment.");
						progressBar.setIndeterminate(false);
						progressBar.setValue(100);
						cancelBtn.setEnabled(false);

						// Force the GUI to update the label text completely before we freeze it with the heavy map rebuild.
						progressPanel.paintImmediately(progressPanel.getBounds());
						
						// Calculate the difference using the BEFORE snapshot
						java.util.Set<Id<Person>> keysAfter = new java.util.HashSet<>(populationManager.getPopulation().getPersons().keySet());
						// Whatever remains after removing the old ids are the persons the run
						// added, which is what the undo record below gets.
						keysAfter.removeAll(keysBefore);
						
						// Record undo BEFORE the map update to ensure state safety
						UndoRedoManager urm = networkPanel.getAppReference().getUndoRedoManager();
						// Undo is recorded only when persons or facilities were actually added,
						// and it is recorded before the tables and map are refreshed.
						if (urm != null && (!keysAfter.isEmpty() || !result.clonedFacilities().isEmpty())) {
							urm.recordPersonsAndFacilitiesAddition(
								keysAfter, 
								result.clonedFacilities(), 
								EditorDialogPopulation.this.networkPanel.facilitiesLayerFor(populationManager),
								populationManager);
						}
						
						// Use invokeLater to "Wait" one cycle before doing the heavy freeze.
						SwingUtilities.invokeLater(() -> {
							// This triggers the map repaint (which is what freezes the app)
							personsTableModel.refresh();
							networkPanel.onDataChanged();
							networkPanel.repaint();
							
							// Now that the freeze is done, wait ANOTHER cycle to ensure the "Done!" text has time to render.
							SwingUtilities.invokeLater(() -> {
								progressDialog.dispose();
								JOptionPane.showMessageDialog(EditorDialogPopulation.this, 
									totalCloned + " new person(s) cloned successfully.", 
									"Operation Complete", 
									JOptionPane.INFORMATION_MESSAGE);
							});
						});
						
					} catch (Exception ex) {
						progressDialog.dispose(); // Dispose happens immediately for errors
						// A run stopped by the Cancel button is reported as cancelled; any other
						// cause is printed and shown as a cloning error.
						if (ex.getCause() instanceof CancellationException) {
							JOptionPane.showMessageDialog(EditorDialogPopulation.this, "Cloning operation cancelled.", "Cancelled", JOptionPane.INFORMATION_MESSAGE);
						} else {
							ex.printStackTrace();
							SwingUtilities.invokeLater(() -> {
								JOptionPane.showMessageDialog(EditorDialogPopulation.this, "Error cloning persons: " + ex.getMessage(), "Cloning Error", JOptionPane.ERROR_MESSAGE);
							});
						}
					}
				}
			};

			// A run interrupted before its commit ends in the catch with nothing added; one past it
			// ends as a success and is recorded.
			cancelBtn.addActionListener(e -> {
				// The thread is interrupted only while the worker is still running; a click before
				// the worker has started its thread, or after it is done, does nothing.
				Thread t = jobThread.get();
				if (t != null && !worker.isDone()) { t.interrupt(); }
			});

			// Start and show
			worker.execute();
			progressDialog.setVisible(true);
		}
		
		private JDialog createCancellableProgressDialog(String title, String message, SwingWorker<?, ?> worker) {
			// Make dialog modal so user must interact with it.
			JDialog dialog = new JDialog(EditorDialogPopulation.this, title, true);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); // Prevent closing via 'X'

			JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

			JLabel messageLabel = new JLabel(message, SwingConstants.CENTER);
			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true); // Use an indeterminate progress bar

			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> {
				worker.cancel(true); // Tell the worker thread to interrupt itself
				dialog.dispose();
			});

			JPanel centerPanel = new JPanel(new GridLayout(2, 1, 5, 5));
			centerPanel.add(messageLabel);
			centerPanel.add(progressBar);

			JPanel buttonPanel = new JPanel();
			buttonPanel.add(cancelButton);

			contentPanel.add(centerPanel, BorderLayout.CENTER);
			contentPanel.add(buttonPanel, BorderLayout.SOUTH);

			dialog.setContentPane(contentPanel);
			dialog.pack();
			dialog.setSize(Math.max(dialog.getWidth(), 350), dialog.getHeight()); // Set a good minimum width
			dialog.setLocationRelativeTo(this);
			return dialog;
		}
    	private void updatePersonsFilter() {
            // Same combined-filter scheme as the plan elements table, but without a selection
            // term: only non-empty column filters are combined with AND.
            List<RowFilter<Object, Object>> filters = new ArrayList<>();
            for (int i = 0; i < personColumnFilters.size(); i++) {
                String text = personColumnFilters.get(i).getText();
                if (text == null || text.trim().isEmpty()) continue;
                
                // Filter field i sits over view column i, so it is mapped to its model column.
                int modelColumn = personsTable.convertColumnIndexToModel(i);
                Class<?> columnClass = personsTableModel.getColumnClass(modelColumn);
                RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
                if (columnFilter != null) {
                    filters.add(columnFilter);
                }
            }
            sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
        }
        
        private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
            // Delegates to shared utility to avoid code duplication
            return MStudioTableUtils.createNumericFilter(text, columnIndex);
        }
        
        private void addRightClickContextMenu(JTable table, String itemNoun) {
            // Only right-button presses open the menu; when nothing is selected, the row under the
            // cursor is selected first, and a click outside all rows shows no menu.
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!SwingUtilities.isRightMouseButton(e)) {
                        return;
                    }

                    // If nothing is selected, select the right-clicked row first.
                    int[] selectedRows = table.getSelectedRows();
                    if (selectedRows.length == 0) {
                        int row = table.rowAtPoint(e.getPoint());
                        if (row < 0) return; // Not a valid row
                        table.setRowSelectionInterval(row, row);
                        selectedRows = table.getSelectedRows(); // Refresh the selection array
                    }

                    final int[] finalSelectedRows = selectedRows;
                    JPopupMenu popupMenu = new JPopupMenu();
                    
                    // Store the clicked column on the popup menu
                    int clickedCol = table.columnAtPoint(e.getPoint());
                    // The clicked view column is stored on the menu under "clickedColumn" before
                    // the shared items are added, so those items can read it from the menu.
                    popupMenu.putClientProperty("clickedColumn", clickedCol);
                    
                    // Add the standard items via the shared helper
                    MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);

                    // Paste Action (Specific to Editor)
                    JMenuItem pasteItem = new JMenuItem("Paste");
                    URL pasteIconUrl = getClass().getResource("/logos/paste.svg");
                    if (pasteIconUrl != null) pasteItem.setIcon(new ImageIcon(pasteIconUrl));
                    pasteItem.addActionListener(actionEvent -> {
                        // Pasting starts at the first selected row and column; with no selected
                        // cell the paste does nothing.
                        int startRow = table.getSelectedRow();
                        int startCol = table.getSelectedColumn();
                        if (startRow == -1 || startCol == -1) return;

                        try {
                            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                            String clipboardData = (String) clipboard.getData(DataFlavor.stringFlavor);
                            // The clipboard text is split into rows by newlines and into cells by
                            // tabs. Example: "1\t2\n3\t4" pasted at view row 5, column 2 writes
                            // cells (5,2), (5,3), (6,2) and (6,3) when they exist and are
                            // editable.
                            String[] rows = clipboardData.split("\n");

                            // Determine unique persons affected for Undo
                            Set<Person> affectedPersons = new HashSet<>();
                            AbstractTableModel model = (AbstractTableModel) table.getModel();
                            // Every person on a target row within the table gets its undo state
                            // recorded before any cell changes; in the plan elements table that is
                            // the person owning the element.
                            for (int i = 0; i < rows.length; i++) {
                                int targetRow = startRow + i;
                                if (targetRow < table.getRowCount()) {
                                    int modelRow = table.convertRowIndexToModel(targetRow);
                                    if (model instanceof PersonsTableModel) {
                                        affectedPersons.add(((PersonsTableModel) model).getPersonAt(modelRow));
                                    } else if (model instanceof AllPersonsPlanElementsTableModel) {
                                        affectedPersons.add(((AllPersonsPlanElementsTableModel) model).getElementWrapperAt(modelRow).person);
                                    }
                                }
                            }
                            
                            if (!affectedPersons.isEmpty()) {
                                networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affectedPersons);
                            }

                            // --- BULK EDIT MODE ---
                            isBulkEditing = true; 
                            int lastRow = -1;
                            try {
                                for (int i = 0; i < rows.length; i++) {
                                    String[] values = rows[i].split("\t");
                                    for (int j = 0; j < values.length; j++) {
                                        int targetRow = startRow + i;
                                        int targetCol = startCol + j;
                                        if (targetRow < table.getRowCount() && targetCol < table.getColumnCount()) {
                                            if (table.isCellEditable(targetRow, targetCol)) {
                                                // Writes go through the table with view indices, so
                                                // the table converts them to model indices; cells
                                                // that are not editable or lie outside the table are
                                                // skipped.
                                                table.setValueAt(values[j], targetRow, targetCol);
                                                if (targetRow > lastRow) lastRow = targetRow;
                                            }
                                        }
                                    }
                                }
                            } finally {
                                isBulkEditing = false;
                            }

                            // One single UI refresh
                            AbstractTableModel pasteModel = (AbstractTableModel) table.getModel();
                            // One rows-updated event covers every row from the start row to the
                            // last row written, instead of one event per cell; nothing fires when
                            // no cell was written.
                            if (lastRow >= startRow) {
                                pasteModel.fireTableRowsUpdated(startRow, lastRow);
                            }
                            // The map refresh is queued after the table event so it runs once the
                            // paste has fully finished.
                            SwingUtilities.invokeLater(() -> networkPanel.onDataChanged());

                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(EditorDialogPopulation.this, "Error pasting data: " + ex.getMessage(), "Paste Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    popupMenu.add(pasteItem);
                    
                    // Batch Set Value
                    int viewRow = table.rowAtPoint(e.getPoint());
                    int viewColumn = table.columnAtPoint(e.getPoint());
                    
                    // Set value is offered only when the right-clicked cell is editable; its
                    // column is used for every selected row.
                    if (viewRow >= 0 && viewColumn >= 0 && table.isCellEditable(viewRow, viewColumn)) {
                        popupMenu.add(new JSeparator());
                        JMenuItem setValueItem = new JMenuItem("Set value for selected " + (finalSelectedRows.length > 1 ? itemNoun + "s" : itemNoun) + "...");
                        
                        setValueItem.addActionListener(actionEvent -> {
                            String columnName = table.getColumnName(viewColumn);
                            String newValueStr = JOptionPane.showInputDialog(EditorDialogPopulation.this, "Enter new value for attribute '" + columnName + "':", "Bulk/Single Value Edit", JOptionPane.PLAIN_MESSAGE);

                            if (newValueStr != null) {
                                AbstractTableModel model = (AbstractTableModel) table.getModel();
                                
                                // Collect the affected persons before modifying the data for the Undo log
                                Set<Person> affectedPersons = new HashSet<>();
                                // As for paste, every affected person's state is recorded for undo
                                // before any value changes.
                                for (int selectedViewRow : table.getSelectedRows()) {
                                    int modelRow = table.convertRowIndexToModel(selectedViewRow);
                                    if (model instanceof PersonsTableModel) {
                                        affectedPersons.add(((PersonsTableModel) model).getPersonAt(modelRow));
                                    } else if (model instanceof AllPersonsPlanElementsTableModel) {
                                        affectedPersons.add(((AllPersonsPlanElementsTableModel) model).getElementWrapperAt(modelRow).person);
                                    }
                                }
                                
                                if (!affectedPersons.isEmpty()) {
                                    networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(affectedPersons);
                                }

                                int[] viewRows = table.getSelectedRows();
                                int[] modelRows = new int[viewRows.length];
                                // The smallest and largest model rows bound the single update
                                // event. Example: selected model rows 3, 7 and 9 give one event
                                // covering rows 3 to 9.
                                int minRow = Integer.MAX_VALUE;
                                int maxRow = -1;
                                for(int i=0; i<viewRows.length; i++) {
                                    modelRows[i] = table.convertRowIndexToModel(viewRows[i]);
                                    if (modelRows[i] < minRow) minRow = modelRows[i];
                                    if (modelRows[i] > maxRow) maxRow = modelRows[i];
                                }

                                isBulkEditing = true;
                                try {
                                    for (int modelRow : modelRows) {
                                        // Written directly to the model, so the view column is
                                        // converted to its model column; the same text goes into
                                        // every selected row.
                                        model.setValueAt(newValueStr, modelRow, table.convertColumnIndexToModel(viewColumn));
                                    }
                                } finally {
                                    isBulkEditing = false;
                                }

                                if (maxRow >= 0) {
                                    model.fireTableRowsUpdated(minRow, maxRow);
                                }
                                SwingUtilities.invokeLater(() -> networkPanel.onDataChanged());
                            }
                        });
                        popupMenu.add(setValueItem);
                    }
                    
                    if (popupMenu.getComponentCount() > 0) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
        }
        
        private void showPersonOnMap() {
            // Selected rows become pins and are mirrored to the map; without a selection the
            // existing pins of this layer that still resolve to persons are shown.
            int[] selectedViewRows = personsTable.getSelectedRows();
            List<Person> personsToFocus = new ArrayList<>();

            if (selectedViewRows.length > 0) {
                // "Promote" selected rows to checked status and add them to a temporary list
                for (int viewRow : selectedViewRows) {
                    int modelRow = personsTable.convertRowIndexToModel(viewRow);
                    Person person = personsTableModel.getPersonAt(modelRow);
                    if (person != null) {
                        checkedPersonIds.add(person.getId());
                        personsToFocus.add(person);
                    }
                }
                syncSelectionToMap();
                personsTable.repaint();
            } else {
                // If no rows are selected, just use the already-checked persons
                for (Id<Person> pId : checkedPersonIds) {
                    Person p = populationManager.getPopulation().getPersons().get(pId);
                    if (p != null) personsToFocus.add(p);
                }
            }
            
            if (personsToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one person to show on the map.");
                return;
            }
            
            Envelope totalEnvelope = new Envelope();
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();
            PlanActivity firstActivity = null;
            
            for (Person person : personsToFocus) {
                // Only each person's selected plan is used here; persons without one contribute no
                // coordinates.
                Plan plan = person.getSelectedPlan();
                if (plan != null) {
                    for (PlanElement pe : plan.getPlanElements()) {
                        if (pe instanceof PlanActivity) {
                            MStudioCoord coord = ((PlanActivity) pe).getCoord();
                            if (coord != null) {
                                if (firstActivity == null) firstActivity = (PlanActivity) pe;
                                totalEnvelope.expandToInclude(coord.getX(), coord.getY());
                                coordsToAnimate.add(coord);
                            }
                        }
                    }
                }
            }
            
            // A single person with a tiny extent: center on their first activity instead of zooming to an envelope
            if (!totalEnvelope.isNull() && personsToFocus.size() == 1 && totalEnvelope.getWidth() < 1 && totalEnvelope.getHeight() < 1) {
                 if(firstActivity != null) {
                     networkPanel.centerOnCoord(firstActivity.getCoord());
                 }
            } else if (!totalEnvelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(totalEnvelope);
            }

            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();
            
            // Bring parent window to the front
            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }
        
        private void addPerson() {
            // The suggested id comes from the layer; blank input or cancel adds nothing, and the
            // input is trimmed before it becomes an id.
            String idStr = MStudioIdInput.askForId(this,
                    "Enter ID for the new person:", populationManager.suggestNextPersonId().toString());
            if (idStr != null && !idStr.trim().isEmpty()) {
                Id<Person> personId = Id.createIdForPerson(idStr.trim());
                if (populationManager.getPopulation().getPersons().containsKey(personId)) {
                    JOptionPane.showMessageDialog(this, "A person with ID '" + personId + "' already exists.", "Error", JOptionPane.ERROR_MESSAGE);
                } else {
                    // The person is created, added to the population and only then recorded as an
                    // addition for undo, so undo can remove it by id.
                    Person newPerson = populationManager.createPerson(personId);
                	populationManager.getPopulation().addPerson(newPerson);
                	networkPanel.getAppReference().getUndoRedoManager().recordPersonAddition(newPerson.getId(), populationManager);
                    personsTableModel.refresh();
                    networkPanel.onDataChanged();
                }
            }
        }

        private void removeSelectedPersons() {
            int[] selectedRows = personsTable.getSelectedRows();
            if (selectedRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more persons to remove.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            if (JOptionPane.showConfirmDialog(this, "Are you sure you want to delete " + selectedRows.length + " person(s)?", "Confirm Deletion", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                // Ids are read before anything is removed, since removals change the model rows
                // the view rows map to.
                List<Id<Person>> idsToRemove = new ArrayList<>();
                for (int viewRow : selectedRows) {
                    int modelRow = personsTable.convertRowIndexToModel(viewRow);
                    idsToRemove.add(personsTableModel.getPersonAt(modelRow).getId());
                }
                
                // Convert IDs back to Person objects for recording
                List<Person> personsToRemove = new ArrayList<>();
                for(Id<Person> id : idsToRemove) {
                    personsToRemove.add(populationManager.getPopulation().getPersons().get(id));
                }
                // The persons are recorded for undo before their removal; all other kinds of
                // deleted objects are passed as null.
                networkPanel.getAppReference().getUndoRedoManager().recordDeletion(null, null, null, null, null, null,
                        personsToRemove, null, null, null);
                
                idsToRemove.forEach(populationManager.getPopulation()::removePerson);
                
                personsTableModel.refresh();
                networkPanel.onDataChanged();
                networkPanel.repaint();
            }
        }
        
        private void editPersonPlans() {
            // Only the first selected person's plans are opened; with no selected row a message
            // asks for a selection.
            int selectedRow = personsTable.getSelectedRow();
            if (selectedRow >= 0) {
                Person person = personsTableModel.getPersonAt(personsTable.convertRowIndexToModel(selectedRow));
                EditorDialogPlan dialog = new EditorDialogPlan(EditorDialogPopulation.this, person, populationManager, networkPanel);
                dialog.setVisible(true);
                
                if (dialog.hasUnsavedChanges()) {
                    personsTableModel.refresh();
                    networkPanel.onDataChanged();
                }
            } else {
                JOptionPane.showMessageDialog(this, "Please select a single person to edit their plans.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Public, set only while a paste or batch set-value runs; it is reset in finally blocks so it
     * is false again afterwards.
     */
    public boolean isBulkEditing = false;
    /**
     * Set by the table model listeners, cleared by applyChanges; cancelAndRestore uses it to
     * decide whether to ask before closing, and onDataChanged uses it to decide whether the undo
     * mark moves.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * The undo mark that a discard reverts to; taken on opening, after Apply, and on external data
     * changes while nothing is unsaved.
     */
    private Object initialUndoMark;
    /**
     * While this is true, model events caused by refreshing are not counted as edits.
     */
    private boolean isExternalRefresh = false; // Set while refreshing from external data changes, so table events don't count as unsaved edits

    /**
     * The listener is registered and the undo mark taken before the tabs are built, so any data
     * change from then on can still be reverted by a discard.
     */
    public EditorDialogPopulation(JFrame parent, PopulationManager populationManager, QuavaRioPanel networkPanel) {
        super("Population Editor");
        this.parentFrame = parent;
        this.networkPanel = networkPanel;
        
        // The frame is shared by every population layer; the DataChange callback
        // refreshes all tabs. Removed again in dispose().
        this.networkPanel.getAppReference().addDataChangeListener(this);
        
        // Capture state when dialog opens
        initialUndoMark = this.networkPanel.getAppReference().getUndoRedoManager().getUndoMark();

        setSize(1200, 800);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // One tab per layer; selects the tab of the given layer, a null argument keeps tab 0.
        rebuildLayerTabs();
        // Selects the tab of the given layer; in single-panel mode, or when the layer is not among
        // the tabs, the current view stays as it is.
        selectTabFor(populationManager);

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        // Cancel goes through the same confirmation path as the window close button.
        cancelButton.addActionListener(e -> cancelAndRestore());
        bottomPanel.add(cancelButton);

        // The button is labeled "Apply" and acts as "Save and Keep Open".
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(e -> applyChanges());
        bottomPanel.add(applyButton);

        JButton okButton = new JButton("OK");
        // OK closes without any prompt and without reverting, so all edits made so far are kept.
        okButton.addActionListener(e -> {
            if (this.networkPanel != null) {
                this.networkPanel.repaint();
                }
            dispose();
        });
        bottomPanel.add(okButton);

        add(bottomPanel, BorderLayout.SOUTH);

        // Intercept the window's close button (X)
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelAndRestore();
            }
        });
        
     // Close this window when Ctrl+W is pressed
        UIUtils.addCloseOnWShortcut(this);
    }

    /** Brings the given layer's tab forward; a no-op for the single-tab case. */
    private void selectTabFor(PopulationManager pm) {
        // Tab indices exist only in tabbed mode; the matching is by reference against each tab's
        // layer object.
        if (pm != null && installedCenter == layerTabs) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).populationManager == pm) {
                    layerTabs.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /** (Re)builds the tab strip from the current layer list in tab order. */
    private void rebuildLayerTabs() {
        // Every tab is built anew, so the pins, filters and sort state of the old tabs are lost on
        // rebuild.
        tabs.clear();
        for (PopulationManager pm : Layer.inTabOrder(networkPanel.getPopulationLayers())) {
            tabs.add(new LayerTab(pm));
        }
        installLayerTabs();
    }

    /** Installs the tabs, resetting the frame's center for one-vs-many layers. */
    private void installLayerTabs() {
        // The previous center is removed before a new one is added, and all tabs are taken out of
        // the tab pane before they are placed again.
        if (installedCenter != null) {
            remove(installedCenter);
            installedCenter = null;
        }
        layerTabs.removeAll();
        // One layer puts its tab directly in the center; zero or several layers put the tab pane
        // there, which is simply empty when there are no layers.
        if (tabs.size() == 1) {
            installedCenter = tabs.get(0);
        } else {
            for (LayerTab tab : tabs) {
                layerTabs.addTab(tab.populationManager.getDisplayName(), tab);
            }
            installedCenter = layerTabs;
        }
        if (installedCenter != null) {
            add(installedCenter, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    // ===== Hooks used by the rest of the application =====

    /** Number of layer tabs. */
    public int getLayerTabCount() {
        return tabs.size();
    }

    /** Brings the given layer's tab forward; a no-op for the single-tab case. */
    public void showLayer(PopulationManager pm) {
        // The tabs are brought in line with the current layer list first, so a layer added since
        // the last sync can be found.
        syncLayerTabs();
        selectTabFor(pm);
    }

    /**
     * Rebuilds the tabs when the layer list changed; otherwise only updates
     * renamed tab titles.
     */
    private void syncLayerTabs() {
        List<PopulationManager> current = Layer.inTabOrder(networkPanel.getPopulationLayers());
        // Tabs are kept only when the layer list holds the same objects in the same order.
        // Example: tabs A, B and layers A, B only update titles; layers A, C cause a rebuild.
        boolean unchanged = current.size() == tabs.size();
        if (unchanged) {
            for (int i = 0; i < current.size(); i++) {
                if (tabs.get(i).populationManager != current.get(i)) {
                    unchanged = false;
                    break;
                }
            }
        }
        if (unchanged) {
            // Same layers in the same order (remove/add/reorder rebuild below): keep
            // the tabs and just follow renamed layers.
            if (installedCenter == layerTabs) {
                for (int i = 0; i < tabs.size(); i++) {
                    String name = tabs.get(i).populationManager.getDisplayName();
                    // Titles are updated only where a layer's display name changed; in
                    // single-panel mode there are no titles.
                    if (!name.equals(layerTabs.getTitleAt(i))) {
                        layerTabs.setTitleAt(i, name);
                    }
                }
            }
            return;
        }
        // The visible layer is remembered across the rebuild; if it is gone, the network panel's
        // edit population layer is selected instead.
        LayerTab selected = activeTab();
        PopulationManager selectedLayer = selected != null ? selected.populationManager : null;
        rebuildLayerTabs();
        selectTabFor(current.contains(selectedLayer) ? selectedLayer : networkPanel.getEditPopulationLayer());
    }

    /**
     * Pins the given persons of the given layer, clears the pins of the other layers,
     * brings that layer's tab forward and scrolls its Persons table to the top.
     * No map selection - the counterpart of the map-driven {@link #setInitialSelection}.
     *
     * @return the number of the given persons found in the layer (0 = unknown layer).
     */
    public int selectPersons(PopulationManager pm, Set<Id<Person>> personIds) {
        // Syncing first makes sure the layer has a tab; other layers lose their pins so only the
        // given layer shows pins.
        syncLayerTabs();
        // Clear the pins of the other layers.
        for (LayerTab tab : tabs) {
            if (tab.populationManager != pm) {
                tab.clearPins();
            }
        }
        selectTabFor(pm);
        for (LayerTab tab : tabs) {
            if (tab.populationManager == pm) {
                // The tab's count is returned; a layer without a tab returns 0 and no tab is
                // changed beyond the pins cleared above.
                return tab.selectPersons(personIds);
            }
        }
        return 0; // unknown layer: no tab shown
    }

    /** Ids of the persons selected in the shown layer's Persons tab (empty if none). */
    public Set<Id<Person>> getSelectedPersonIds() {
        LayerTab tab = activeTab();
        Set<Id<Person>> ids = new LinkedHashSet<>();
        if (tab == null) return ids;
        // Only selected rows count here; unlike selectedOrPinnedPersonIds, pins are never used as
        // a fallback.
        for (int view : tab.personsTable.getSelectedRows()) {
            int model = tab.personsTable.convertRowIndexToModel(view);
            Person p = tab.personsTableModel.getPersonAt(model);
            if (p != null) ids.add(p.getId());
        }
        return ids;
    }

    /** The shown layer's persons table; may be null. */
    public JTable getPersonsTable() {
        LayerTab tab = activeTab();
        return tab == null ? null : tab.personsTable;
    }

    /** The shown layer's pinned persons (empty when no tab is open). */
    public Set<Id<Person>> getPinnedPersonIds() {
        LayerTab tab = activeTab();
        // A copy is returned, so callers changing it do not change the pins.
        return tab == null ? Set.of() : new LinkedHashSet<>(tab.checkedPersonIds);
    }

    /** Layer of the visible tab (the single panel's layer in the one-tab case). */
    public PopulationManager getShownLayer() {
        LayerTab tab = activeTab();
        return tab != null ? tab.populationManager : null;
    }

    private LayerTab activeTab() {
        if (tabs.isEmpty()) return null;
        // In tabbed mode the selected component is the visible layer; otherwise the single tab is
        // returned.
        if (installedCenter == layerTabs
                && layerTabs.getSelectedComponent() instanceof LayerTab tab) {
            return tab;
        }
        return tabs.get(0);
    }
    
    @Override
    public void onDataChanged() {
        // The flag is set in a try/finally block, so even a failing refresh leaves later table
        // edits counted again.
        isExternalRefresh = true;
        try {
            // Force the base mark to reflect data changes that occur within the editor, not just before it opened.
            if (!hasUnsavedChanges) {
                // With no unsaved edits the mark follows data changes made elsewhere, so a later
                // discard does not undo them; with unsaved edits the older mark is kept.
                initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
            }
            // Syncing comes first because it may replace the tabs; the refresh loop then works on
            // the current tabs.
            syncLayerTabs(); // may rebuild the tabs (list changed) - refresh runs on the fresh tabs
            for (LayerTab tab : tabs) {
                if (tab.personsTableModel != null) {
                    tab.personsTableModel.refresh();
                }
                if (tab.planElementsTableModel != null) {
                    tab.planElementsTableModel.refresh();
                }
            }
        } finally {
            isExternalRefresh = false;
        }
    }
    
    public void syncSelectionToMap() {
        if (networkPanel == null || networkPanel.getSelectionModel() == null) return;
        
        // The whole selection is cleared before the pins of every tab are added, so selections not
        // backed by a pin are dropped from the map.
        networkPanel.getSelectionModel().clearSelection();
        for (LayerTab tab : tabs) {
            tab.addPinnedToSelection();
        }
        networkPanel.getSelectionModel().notifyListener();
        networkPanel.repaint();
    }

    public void setInitialSelection(Set<PersonRef> persons, List<PlanElementId> elementIds, boolean useHighlightColor) {
        // Person refs and element ids are routed by layer id. Example: persons (L1, p1) and (L2,
        // p2) give tab L1 person p1 and tab L2 person p2, while tab L3 has its pins cleared.
        syncLayerTabs();
        // Route each id to the tab of its own layer; tabs without matching ids get their pins cleared.
        LayerTab firstMatch = null;
        for (LayerTab tab : tabs) {
            Set<Id<Person>> ownPersons = new HashSet<>();
            if (persons != null) {
                for (PersonRef ref : persons) {
                    if (tab.populationManager.getLayerId().equals(ref.layerId())) {
                        ownPersons.add(ref.personId());
                    }
                }
            }
            List<PlanElementId> ownElements = new ArrayList<>();
            if (elementIds != null) {
                for (PlanElementId id : elementIds) {
                    if (tab.populationManager.getLayerId().equals(id.layerId())) {
                        ownElements.add(id);
                    }
                }
            }
            if (ownPersons.isEmpty() && ownElements.isEmpty()) {
                tab.clearPins();
                continue;
            }
            tab.setInitialSelection(ownPersons, ownElements, useHighlightColor);
            if (firstMatch == null) {
                firstMatch = tab;
            }
        }
        // Foreground the first layer that contributed something to the selection.
        if (firstMatch != null && installedCenter == layerTabs) {
            layerTabs.setSelectedComponent(firstMatch);
        }
    }

    private void cancelAndRestore() {
        // Without unsaved changes the frame closes at once without a prompt.
        if (!hasUnsavedChanges) {
            dispose();
            return;
        }

        MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);

        if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
            return; // User selected Cancel, so do nothing
        }
        
        if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges(); // User selected Save
            // applyChanges resets the flag and the mark, so nothing is reverted before closing.
            dispose();      // applyChanges clears the flag, so this will close immediately
            return;
        }
        
        // If we reach here, the user selected "Discard Changes".
        networkPanel.getAppReference().getUndoRedoManager().revertToMark(initialUndoMark);
        networkPanel.getSelectionModel().clearSelection();
        networkPanel.onDataChanged();
        networkPanel.getAppReference().rebuildLayerControls();
        networkPanel.repaint();
        
        dispose();
    }
    
    /** Clears all pin state and deregisters from the data-change broadcast. */
    @Override
    public void dispose() {
        // Every tab's person and element pins are cleared before the frame stops listening for
        // data changes.
        for (LayerTab tab : tabs) {
            tab.resetHighlightState();
            tab.resetPlanElementsHighlightState();
        }
        networkPanel.getAppReference().removeDataChangeListener(this);
        super.dispose();
    }

    private void applyChanges() {
        for (LayerTab tab : tabs) {
            // Open cell edits are committed first, so their model events occur before the flag is
            // reset instead of marking the frame as changed after Apply.
            if (tab.personsTable != null && tab.personsTable.isEditing()) {
                tab.personsTable.getCellEditor().stopCellEditing();
            }
            if (tab.planElementsTable != null && tab.planElementsTable.isEditing()) {
                tab.planElementsTable.getCellEditor().stopCellEditing();
            }
        }
        
        hasUnsavedChanges = false;
        // The new mark means a later discard reverts only changes made after this Apply.
        initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
    }
}
