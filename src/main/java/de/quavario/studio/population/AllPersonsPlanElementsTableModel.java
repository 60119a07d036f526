/*
 * Flattens every plan element of every person in the population into table rows, one per activity
 * or leg, and maps columns onto that element's fields for viewing and editing. refresh builds the
 * row list by walking persons, then plans, then elements, and stores each element's plan and
 * element position alongside it. The check column reads and writes the parent tab's shared set of
 * checked element ids instead of a per-row flag. Edits go through setValueAt, which records an
 * undo snapshot of the person first unless beginFieldCalculatorEdit already recorded one for a
 * bulk edit. endFieldCalculatorEdit must follow to clear that bulk flag.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

class AllPersonsPlanElementsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.FieldCalculatorModel {
  private final PopulationManager populationManager;
  private final EditorDialogPopulation.LayerTab parentDialog;
  /**
   * Rows in population iteration order, then plan order, then element order; refresh replaces the
   * whole list, so row indexes held elsewhere are only valid until the next refresh.
   */
  private List<PlanElementWrapper> elements;

  /**
   * Header order must match the COL_ constants below; column 0 has an empty header because it
   * holds the checkbox.
   */
  public static final String[] BASE_COLUMN_NAMES = new String[]{"", "person_id", "plan_idx", "elem_idx", "type", "act_type/mode", "link_id", "facility_id", "x", "y", "start_time", "end/dep_time", "max_dur", "travel_time", "routing_mode", "internal_id"};

  /**
   * While the bulk flag is set, setRowChecked skips its map sync, so checking many rows queues one
   * sync from endBulkSelectionChange instead of one per row.
   */
  public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
  public void endBulkSelectionChange() {
    inBulkSelectionChange = false;
    SwingUtilities.invokeLater(() -> parentDialog.syncSelectionToMap());
  }
  private boolean inBulkSelectionChange = false;

  /**
   * Captures the plan and element positions at refresh time; the element id is derived from these
   * positions, not from the element object itself.
   */
  class PlanElementWrapper {
    final PopulationManager owner;
    final Person person;
    final Plan plan;
    final PlanElement planElement;
    final int planIndex;
    final int elementIndex;

    PlanElementWrapper(PopulationManager owner, Person person, Plan plan, int planIndex, PlanElement planElement, int elementIndex) {
      this.owner = owner;
      this.person = person;
      this.plan = plan;
      this.planIndex = planIndex;
      this.planElement = planElement;
      this.elementIndex = elementIndex;
    }

    /**
     * The id is computed by the owner from person and positions, so checked-set membership follows
     * the position an element sits at.
     */
    PlanElementId getElementId() {
      return owner.planElementId(person, planIndex, elementIndex);
    }
  }

  /**
   * Collects the distinct persons behind the affected rows, so ten rows of one person give one
   * entry, and records a single undo snapshot for them. The bulk flag also makes setValueAt skip
   * its per-cell snapshot and change notifications. With an empty row array the flag is still set
   * but no snapshot is taken.
   */
  @Override
  public void beginFieldCalculatorEdit(int[] affectedModelRows) {
    parentDialog.dialog().isBulkEditing = true;
    Set<Person> affected = new HashSet<>();
    for (int r : affectedModelRows) {
      affected.add(elements.get(r).person);
    }
    if (!affected.isEmpty()) {
      parentDialog.getNetworkPanel().getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
    }
  }

  /**
   * Only clears the bulk flag; no table event is fired here, so the caller has to refresh the view
   * after the bulk edit.
   */
  @Override
  public void endFieldCalculatorEdit() {
    parentDialog.dialog().isBulkEditing = false;
  }

  public static final int COL_SELECTED = 0, COL_PERSON_ID = 1, COL_PLAN_IDX = 2, COL_ELEM_IDX = 3, COL_TYPE = 4, COL_MODE_TYPE = 5, COL_LINK = 6, COL_FACILITY = 7, COL_X = 8, COL_Y = 9, COL_START_TIME = 10, COL_TIME = 11, COL_MAX_DUR = 12, COL_TRAV_TIME = 13, COL_ROUTING_MODE = 14, COL_INTERNAL_ID = 15;

  /**
   * Rows are built immediately, so the population must already be available from the manager.
   */
  public AllPersonsPlanElementsTableModel(EditorDialogPopulation.LayerTab parentDialog, PopulationManager manager) {
    this.parentDialog = parentDialog;
    this.populationManager = manager;
    refresh();
  }

  public boolean isRowChecked(int modelRow) {
    return parentDialog.checkedElementIds.contains(getElementWrapperAt(modelRow).getElementId());
  }
  /**
   * The map sync is posted with invokeLater, so it runs after the current event, when the checked
   * set already holds the change.
   */
  public void setRowChecked(int modelRow, boolean checked) {
    PlanElementId id = getElementWrapperAt(modelRow).getElementId();
    if (checked) parentDialog.checkedElementIds.add(id);
    else parentDialog.checkedElementIds.remove(id);
    if (!inBulkSelectionChange) {
      SwingUtilities.invokeLater(() -> parentDialog.syncSelectionToMap());
    }
  }

  /**
   * Rebuilds from scratch rather than patching; fireTableDataChanged tells the JTable that every
   * row may have changed.
   */
  public void refresh() {
    elements = new ArrayList<>();
    for (Person person : populationManager.getPopulation().getPersons().values()) {
      List<? extends Plan> plans = person.getPlans();
      for (int i = 0; i < plans.size(); i++) {
        Plan plan = plans.get(i);
        List<PlanElement> planElements = plan.getPlanElements();
        for (int j = 0; j < planElements.size(); j++) {
          elements.add(new PlanElementWrapper(populationManager, person, plan, i, planElements.get(j), j));
        }
      }
    }
    fireTableDataChanged();
  }

  public PlanElementWrapper getElementWrapperAt(int rowIndex) {
    return elements.get(rowIndex);
  }

  @Override
  public int getRowCount() {
    return elements.size();
  }

  @Override
  public int getColumnCount() {
    return BASE_COLUMN_NAMES.length;
  }

  @Override
  public String getColumnName(int col) {
    return BASE_COLUMN_NAMES[col];
  }

  /**
   * Columns that do not apply to the element's kind return null, for example link or coordinates
   * for a leg, and undefined times also show as null rather than a sentinel. Times are returned as
   * seconds.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    PlanElementWrapper wrapper = elements.get(rowIndex);
    PlanElement el = wrapper.planElement;
    switch (columnIndex) {
      case COL_SELECTED:
        return isRowChecked(rowIndex);
      case COL_PERSON_ID:
        return wrapper.person.getId();
      case COL_PLAN_IDX:
        return wrapper.planIndex;
      case COL_ELEM_IDX:
        return wrapper.elementIndex;
      case COL_TYPE:
        // Any element that is not an activity is labelled Leg.
        return el instanceof PlanActivity ? "Activity" : "Leg";
      case COL_MODE_TYPE:
        if (el instanceof PlanActivity) return ((PlanActivity) el).getType();
        if (el instanceof PlanLeg) return ((PlanLeg) el).getTransportMode();
        return null;
      case COL_LINK:
        if (el instanceof PlanActivity) return ((PlanActivity) el).getLinkId();
        return null;
      case COL_FACILITY:
        if (el instanceof PlanActivity) return ((PlanActivity) el).getFacilityId();
        return null;
      case COL_X:
        if (el instanceof PlanActivity) return ((PlanActivity) el).getCoord() != null ? ((PlanActivity) el).getCoord().getX() : null;
        return null;
      case COL_Y:
        if (el instanceof PlanActivity) return ((PlanActivity) el).getCoord() != null ? ((PlanActivity) el).getCoord().getY() : null;
        return null;
      case COL_START_TIME:
        if (el instanceof PlanActivity) return ((PlanActivity) el).getActivityStartTime().isDefined() ? ((PlanActivity) el).getActivityStartTime().inSeconds() : null;
        return null;
      case COL_TIME:
        if (el instanceof PlanActivity) return ((PlanActivity) el).getActivityEndTime().isDefined() ? ((PlanActivity) el).getActivityEndTime().inSeconds() : null;
        if (el instanceof PlanLeg) return ((PlanLeg) el).getDepartureTime().isDefined() ? ((PlanLeg) el).getDepartureTime().inSeconds() : null;
        return null;
      case COL_MAX_DUR:
        // Maximum duration is the only time checked for null before isDefined.
        if (el instanceof PlanActivity) return (((PlanActivity) el).getMaximumDuration() != null && ((PlanActivity) el).getMaximumDuration().isDefined()) ? ((PlanActivity) el).getMaximumDuration().inSeconds() : null;
        return null;
      case COL_TRAV_TIME:
        if (el instanceof PlanLeg) return ((PlanLeg) el).getTravelTime().isDefined() ? ((PlanLeg) el).getTravelTime().inSeconds() : null;
        return null;
      case COL_ROUTING_MODE:
        if (el instanceof PlanLeg) return ((PlanLeg) el).getRoutingMode();
        return null;
      case COL_INTERNAL_ID:
        return wrapper.getElementId();
      default:
        return null;
    }
  }

  /**
   * Person id, plan index, element index and type are read-only. The listed columns are editable
   * on every row, whatever the element kind; setValueAt simply changes nothing when the field does
   * not apply.
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if (columnIndex == COL_SELECTED) return true;
    if (columnIndex == COL_INTERNAL_ID) return false;
    return columnIndex == COL_MODE_TYPE || columnIndex == COL_LINK || columnIndex == COL_FACILITY || columnIndex == COL_X || columnIndex == COL_Y || columnIndex == COL_START_TIME || columnIndex == COL_TIME || columnIndex == COL_MAX_DUR || columnIndex == COL_TRAV_TIME || columnIndex == COL_ROUTING_MODE;
  }

  /**
   * Values arrive either typed from the column class or as text from a field calculator, so each
   * case works from the string form.
   */
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Toggling the check column changes selection only, so no undo snapshot is taken. Text such as
    // " true " is trimmed and parsed.
    if (columnIndex == COL_SELECTED) {
      setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue
          : Boolean.parseBoolean(String.valueOf(aValue).trim()));
      fireTableRowsUpdated(rowIndex, rowIndex);
      return;
    }
    PlanElementWrapper wrapper = elements.get(rowIndex);
    // Snapshot of the single person is taken before any setter runs; in a bulk edit
    // beginFieldCalculatorEdit has already covered this person.
    if (!parentDialog.dialog().isBulkEditing) {
      parentDialog.getNetworkPanel().getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(wrapper.person));
    }
    PlanElement el = wrapper.planElement;
    // A null value becomes an empty string, which clears facility, start time, maximum duration
    // and routing mode below.
    String valStr = aValue == null ? "" : aValue.toString();
    boolean bulk = parentDialog.dialog().isBulkEditing;
    try {
      switch (columnIndex) {
        case COL_MODE_TYPE:
          if (el instanceof PlanActivity) ((PlanActivity) el).setActivityType(valStr);
          if (el instanceof PlanLeg) ((PlanLeg) el).setTransportMode(valStr);
          break;
        case COL_LINK:
          if (el instanceof PlanActivity) ((PlanActivity) el).setLinkId(Id.createIdForLink(valStr.trim()));
          break;
        case COL_FACILITY:
          if (el instanceof PlanActivity) {
            // Only an exactly empty string clears the facility; any other text becomes a facility
            // id as typed, without trimming.
            if (valStr.isEmpty()) {
              ((PlanActivity) el).setFacilityId(null);
            } else {
              ((PlanActivity) el).setFacilityId(Id.createId(valStr, Facility.class));
            }
          }
          break;
        case COL_X:
          // With no coordinate yet, the untouched axis defaults to 0.0: setting X to 5 on an
          // activity without a coordinate gives (5, 0.0).
          if (el instanceof PlanActivity act) {
            double newX = Double.parseDouble(valStr);
            double oldY = act.getCoord() != null ? act.getCoord().getY() : 0.0;
            act.setCoord(new MStudioCoord(newX, oldY));
          }
          break;
        case COL_Y:
          if (el instanceof PlanActivity act) {
            double newY = Double.parseDouble(valStr);
            double oldX = act.getCoord() != null ? act.getCoord().getX() : 0.0;
            act.setCoord(new MStudioCoord(oldX, newY));
          }
          break;
        case COL_START_TIME:
          if (el instanceof PlanActivity) {
            // A blank start time is written as -1.0 instead of being parsed.
            if (valStr.trim().isEmpty()) {
              ((PlanActivity) el).setActivityStartTime(-1.0);
            } else {
              ((PlanActivity) el).setActivityStartTime(MStudioTimeFormatUtils.parseTime(valStr));
            }
          }
          break;
        case COL_TIME:
          // The text is parsed before the element kind is checked.
          double time = MStudioTimeFormatUtils.parseTime(valStr);
          if (el instanceof PlanActivity) ((PlanActivity) el).setActivityEndTime(time);
          if (el instanceof PlanLeg) ((PlanLeg) el).setDepartureTime(time);
          break;
        case COL_MAX_DUR:
          if (el instanceof PlanActivity) {
            if (valStr.trim().isEmpty()) {
              ((PlanActivity) el).setMaximumDurationUndefined();
            } else {
              ((PlanActivity) el).setMaximumDuration(MStudioTimeFormatUtils.parseTime(valStr));
            }
          }
          break;
        case COL_TRAV_TIME:
          // Parsing runs before the leg check, so an unparsable value reports an error even on an
          // activity row, where it would otherwise be ignored.
          double travTime = MStudioTimeFormatUtils.parseTime(valStr);
          if (el instanceof PlanLeg) ((PlanLeg) el).setTravelTime(travTime);
          break;
        case COL_ROUTING_MODE:
          if (el instanceof PlanLeg) {
            if (valStr.trim().isEmpty()) {
              ((PlanLeg) el).getAttributes().removeAttribute("routingMode");
            } else {
              ((PlanLeg) el).setRoutingMode(valStr.trim());
            }
          }
          break;
      }

      // In bulk mode no per-cell event or data-changed callback is sent; the caller refreshes once
      // afterwards.
      if (!bulk) {
        fireTableCellUpdated(rowIndex, columnIndex);
        SwingUtilities.invokeLater(() -> parentDialog.getNetworkPanel().onDataChanged());
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, "Invalid value: " + e.getMessage(), "Input Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The Boolean class gives the check column a checkbox renderer. The link column uses Object so
   * the JTable falls back to a plain text editor.
   */
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case COL_SELECTED: return Boolean.class;
      case COL_PLAN_IDX:
      case COL_ELEM_IDX: return Integer.class;
      case COL_X:
      case COL_Y:
      case COL_START_TIME:
      case COL_TIME:
      case COL_MAX_DUR:
      case COL_TRAV_TIME: return Double.class;
      case COL_PERSON_ID: return Id.class;
      case COL_FACILITY: return Id.class;
      case COL_LINK: return Object.class;
      case COL_INTERNAL_ID: return PlanElementId.class;
      default: return String.class;
    }
  }
}
