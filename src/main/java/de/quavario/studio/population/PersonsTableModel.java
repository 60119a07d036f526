/*
 * Presents the persons of the PopulationManager's population as Swing table rows, sorted by the
 * text of their ids. The columns are four fixed ones (a checkbox, id, plan count and selected plan
 * score) followed by one column per attribute key found on the persons. Each attribute column's
 * type lives in the static map EditorDialogPopulation.personAttributeColumnClasses, so every model
 * instance shares it; reads coerce values to that type and edits parse into it. Checkbox state is
 * kept in the parent tab's checkedPersonIds, and edits record undo snapshots before they change a
 * person. The begin/end pairs suppress per-row map syncs, undo records and change events until the
 * closing call.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;
import de.quavario.studio.MStudioTableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The TableModel for the Persons table.
 * It uses the shared PopulationManager.
 */
class PersonsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel,
		MStudioTableUtils.ColumnFormatModel, MStudioTableUtils.FieldCalculatorModel,
		MStudioTableUtils.NewAttributeColumnModel {
	@Override
	public int createAttributeColumn(String name, Class<?> type) {
		// The type is registered before refresh so type inference skips this key, and the key sits
		// in pendingColumns so refresh lists it even though no person holds it yet; once removed,
		// a later refresh keeps the column only if some person then has the attribute.
		EditorDialogPopulation.personAttributeColumnClasses.put(name, type);
		pendingColumns.add(name);
		refresh();
		pendingColumns.remove(name);
		return findColumn(name);
	}

	/**
	 * While true, setRowChecked skips its own map sync, so a bulk change of N rows triggers one
	 * sync in endBulkSelectionChange instead of N.
	 */
	private boolean inBulkSelectionChange = false;

	@Override
	public void beginBulkSelectionChange() {
		inBulkSelectionChange = true;
	}

	@Override
	public void endBulkSelectionChange() {
		inBulkSelectionChange = false;
		SwingUtilities.invokeLater(parentDialog::syncSelectionToMap);
	}

	@Override
	public void beginFieldCalculatorEdit(int[] affectedModelRows) {
		// The flag makes setValueAt skip its per-cell undo snapshot and change notifications, so
		// one snapshot of all affected rows is taken here; the rows are model indices into
		// persons, and an empty array records nothing.
		parentDialog.dialog().isBulkEditing = true;
		List<Person> affected = new ArrayList<>();
		for (int r : affectedModelRows) affected.add(persons.get(r));
		if (!affected.isEmpty()) {
			parentDialog.getNetworkPanel().getAppReference().getUndoRedoManager().recordStateBeforeEdit(affected);
		}
	}

	@Override
	public void endFieldCalculatorEdit() {
		// Clears the bulk flag and schedules the single data-changed notice that setValueAt
		// withheld during the calculation.
		parentDialog.dialog().isBulkEditing = false;
		SwingUtilities.invokeLater(() -> parentDialog.getNetworkPanel().onDataChanged());
	}

	/**
	 * Rebuilt by each refresh; a model row index is an index into this list.
	 */
	private List<Person> persons;

	private final EditorDialogPopulation.LayerTab parentDialog;
	private final PopulationManager populationManager;

	/**
	 * Index order must match COL_SELECTED and COL_ID; the empty name is the checkbox column, and
	 * attribute columns start at index 4.
	 */
	public static final String[] BASE_COLUMN_NAMES = {"", "id", "plans_count", "selected_score"};
	public static final int COL_SELECTED = 0;
    public static final int COL_ID = 1;

	/**
	 * Attribute keys in column order; column c maps to entry c - 4.
	 */
	private final List<String> attributeColumnKeys = new ArrayList<>();
	private final java.util.Set<String> pendingColumns = new java.util.TreeSet<>();


	public PersonsTableModel(EditorDialogPopulation.LayerTab parentDialog, PopulationManager manager) {
		this.parentDialog = parentDialog;
		this.populationManager = manager;
		refresh();
	}

	@Override
	public boolean isRowChecked(int modelRow) {
		// Checked state is keyed by person id, not by row, so it survives refresh re-sorting the
		// rows.
		return parentDialog.checkedPersonIds.contains(getPersonAt(modelRow).getId());
	}

	@Override
	public void setRowChecked(int modelRow, boolean checked) {
		Id<Person> pId = getPersonAt(modelRow).getId();
		if (checked) parentDialog.checkedPersonIds.add(pId);
		else parentDialog.checkedPersonIds.remove(pId);

		if (!inBulkSelectionChange) {
			SwingUtilities.invokeLater(parentDialog::syncSelectionToMap);
		}
	}


	public void removeColumn(String attributeName) {
		// Only the column and its registered type are dropped; person attributes stay, so the next
		// refresh brings the column back if any person still holds the key.
		if (attributeColumnKeys.remove(attributeName)) {
			EditorDialogPopulation.personAttributeColumnClasses.remove(attributeName);
			fireTableStructureChanged();
		}
	}

	public List<String> getAttributeColumnKeys() {
		return new ArrayList<>(attributeColumnKeys);
	}

	public void refresh() {
		persons = new ArrayList<>(populationManager.getPopulation().getPersons().values());
		// String order, so id "10" sorts before "9".
		persons.sort(Comparator.comparing(p -> p.getId().toString()));

        // Kept to decide below between a data change and a structure change.
        List<String> oldAttributeKeys = new ArrayList<>(attributeColumnKeys);

        // Collect all attribute keys from all persons to build the columns
        java.util.Set<String> keys = new java.util.TreeSet<>();
        // The TreeSet deduplicates and sorts keys by natural, case-sensitive order, which replaces
        // any ordering set by addAttributeColumn.
        for (var person : persons) keys.addAll(person.getAttributes().getAsMap().keySet());

		// Inject keys currently in process of being created
		keys.addAll(pendingColumns);

        // Populate the list of keys in a mutable way
        attributeColumnKeys.clear();
        // Base names are filtered case-insensitively, so an attribute called "ID" or "Plans_Count"
        // gets no column of its own.
        keys.stream()
                .filter(k -> !isBaseAttribute(k))
                .forEach(attributeColumnKeys::add);

		// Auto-detect types and update the shared map
        for (String key : attributeColumnKeys) {
            // If the type is already known from a previous scan or manual creation, don't re-calculate
            if (!EditorDialogPopulation.personAttributeColumnClasses.containsKey(key)) {
                // The first person in id order with a non-null value decides: Integer 42 gives
                // Integer, while a Long or Float value falls through to String, as does a key that
                // is null for everyone.
                Class<?> inferredClass = String.class; // Default to string
                for (Person person : persons) {
                    Object value = person.getAttributes().getAttribute(key);
					if (value == null) continue;
					// Use the first non-null value to infer the type
					if (value instanceof Integer) inferredClass = Integer.class;
					else if (value instanceof Double) inferredClass = Double.class;
					else if (value instanceof Boolean) inferredClass = Boolean.class;
					else inferredClass = String.class;
					break; // Stop after the first non-null value
				}
				EditorDialogPopulation.personAttributeColumnClasses.put(key, inferredClass);
			}
		}

		// Only fire a structural change if the columns have actually changed.
		if (attributeColumnKeys.equals(oldAttributeKeys)) {
			fireTableDataChanged();
		} else {
			fireTableStructureChanged();
		}
	}

    private boolean isBaseAttribute(String key) {
        // The empty base name matches only an empty key.
        for(String base : BASE_COLUMN_NAMES) if(base.equalsIgnoreCase(key)) return true;
        return false;
    }

	public void addAttributeColumn(String attributeName) {
        // Adds a column without touching any person, so it lasts until the next refresh only if
        // some person holds the key or it is pending; the case-insensitive sort differs from
        // refresh's ordering.
        if (!isBaseAttribute(attributeName) && !attributeColumnKeys.contains(attributeName)) {
            attributeColumnKeys.add(attributeName);
            attributeColumnKeys.sort(String::compareToIgnoreCase);
		    fireTableStructureChanged();
        }
	}


	public Person getPersonAt(int rowIndex) {
		return persons.get(rowIndex);
	}

	@Override
	public int getRowCount() {
		return persons.size();
	}

	@Override
	public int getColumnCount() {
		return BASE_COLUMN_NAMES.length + attributeColumnKeys.size();
	}

	@Override
	public String getColumnName(int col) {
		if (col < BASE_COLUMN_NAMES.length) {
			return BASE_COLUMN_NAMES[col];
		}
		// Indices past the last attribute column throw IndexOutOfBoundsException from the list.
		return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == COL_SELECTED) return isRowChecked(rowIndex);

		Person person = persons.get(rowIndex);
		String colName = getColumnName(columnIndex);

        // Base columns are matched by name, not by index.
        if (colName.equalsIgnoreCase("id")) return person.getId();
        if (colName.equalsIgnoreCase("plans_count")) return person.getPlans().size();
        if (colName.equalsIgnoreCase("selected_score"))
            return person.getSelectedPlan() != null ? person.getSelectedPlan().getScore() : null;

		Object rawValue = person.getAttributes().getAttribute(colName);
		if (rawValue == null) return null;

		// Type Coercion to match getColumnClass
		Class<?> expectedClass = getColumnClass(columnIndex);
		// A String column returns toString of any stored value, so no parsing occurs there.
		if (expectedClass.equals(String.class)) return rawValue.toString();
		// Mismatched values are parsed from their text: for an Integer column, "12" gives 12, but
		// Double 3.5 fails parseInt and shows as null; Boolean parsing never fails, so "yes" shows
		// as false.
		if (!expectedClass.isInstance(rawValue)) {
            try {
                if (expectedClass.equals(Double.class)) return Double.parseDouble(rawValue.toString());
                if (expectedClass.equals(Integer.class)) return Integer.parseInt(rawValue.toString());
                if (expectedClass.equals(Boolean.class)) return Boolean.parseBoolean(rawValue.toString());
            } catch (NumberFormatException e) {
                return null; // Conversion failed
            }
        }
		return rawValue;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The 'Selected' and attribute columns are editable.
		// All other columns are read-only.
		if (columnIndex == COL_SELECTED) return true;

		// Every attribute column is editable.
		String colName = getColumnName(columnIndex);
		// Do not allow editing of the person's ID, the plan count or the selected score.
		return !colName.equalsIgnoreCase("id") && !colName.equalsIgnoreCase("plans_count") && !colName.equalsIgnoreCase("selected_score");
	}

    @Override
    public void setColumnClass(int modelColumnIndex, Class<?> clazz) {
        // Base columns keep their fixed classes.
        if (modelColumnIndex < BASE_COLUMN_NAMES.length) return;
        String key = getColumnName(modelColumnIndex);
        if (key == null) return;

        // Validation scans the rows from the last refresh, while the conversion below walks the
        // population's current persons; only Integer and Double targets can fail here, and blank
        // values are skipped.
        List<Id<Person>> incompatiblePersons = new ArrayList<>();
        // 1. Validate: Scan all persons for values that cannot be converted to the new class.
        for (var person : persons) {
            Object value = person.getAttributes().getAttribute(key);
            if (value == null || value.toString().trim().isEmpty()) continue;
            try {
                if (clazz.equals(Integer.class)) Integer.parseInt(value.toString());
                else if (clazz.equals(Double.class)) Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                incompatiblePersons.add(person.getId());
            }
        }

        // 2. Act: If no errors, perform the conversion. Otherwise, show an error.
        if (incompatiblePersons.isEmpty()) {
            // All persons are snapshotted, since any of them may be rewritten below.
            parentDialog.getNetworkPanel().getAppReference().getUndoRedoManager().recordStateBeforeEdit(populationManager.getPopulation().getPersons().values());
            EditorDialogPopulation.personAttributeColumnClasses.put(key, clazz); // Update to the new class

            // Convert all values in this column to the new type.
            for (Person person : populationManager.getPopulation().getPersons().values()) {
                Object oldValue = person.getAttributes().getAttribute(key);
                if (oldValue == null) continue;

                String valueStr = oldValue.toString().trim();
                // Blank text is removed rather than converted.
                if (valueStr.isEmpty()) {
                    person.getAttributes().removeAttribute(key);
                    continue;
                }

                try {
                    Object newValue = null;
                    if (clazz.equals(Integer.class)) newValue = Integer.parseInt(valueStr);
                    else if (clazz.equals(Double.class)) newValue = Double.parseDouble(valueStr);
                    else if (clazz.equals(Boolean.class)) newValue = Boolean.parseBoolean(valueStr);
                    else newValue = valueStr;

                    // Writes only real changes: String "7" to Integer 7 is stored, Integer 7
                    // staying Integer 7 is not.
                    if (newValue != null && !newValue.equals(oldValue)) {
                        person.getAttributes().putAttribute(key, newValue);
                    }
                } catch (NumberFormatException ex) {
                    // Reached only by persons that the validation pass did not cover.
                    System.err.println("Skipping conversion for person " + person.getId() + " due to format error.");
                }
            }
            // A structure change makes the table re-read column classes, and with them renderers
            // and editors.
            fireTableStructureChanged();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("<html>Cannot change format to '").append(clazz.getSimpleName()).append("'.<br>");
            sb.append("The following persons have incompatible string values in this column:<br><ul>");
            // At most five ids are listed; with 8 incompatible persons, 5 are shown followed by
            // "...and 3 more."
            for (int i = 0; i < Math.min(5, incompatiblePersons.size()); i++) {
                sb.append("<li>").append(incompatiblePersons.get(i)).append("</li>");
            }
            if (incompatiblePersons.size() > 5) {
                sb.append("<li>...and ").append(incompatiblePersons.size() - 5).append(" more.</li>");
            }
            sb.append("</ul></html>");
            JOptionPane.showMessageDialog(null, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
        }
    }

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex == COL_SELECTED) {
			// Non-Boolean input is read from its trimmed text, so " TRUE " checks the row and any
			// other text unchecks it.
			setRowChecked(rowIndex, aValue instanceof Boolean ? (Boolean) aValue
					: Boolean.parseBoolean(String.valueOf(aValue).trim()));
			fireTableRowsUpdated(rowIndex, rowIndex);
			return;
		}

		Person person = getPersonAt(rowIndex);
        // In bulk mode beginFieldCalculatorEdit has already taken one snapshot for all affected
        // rows.
        if (!parentDialog.dialog().isBulkEditing) {
            parentDialog.getNetworkPanel().getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(person));
        }
		String colName = getColumnName(columnIndex);

        try {
            // A null or blank entry removes the attribute instead of storing empty text.
            if (aValue == null || aValue.toString().trim().isEmpty()) {
                person.getAttributes().removeAttribute(colName);
            } else {
                String valueStr = aValue.toString();
                Class<?> columnClass = getColumnClass(columnIndex);
                Object valueToPut;
                // For an Integer column "4.0" throws NumberFormatException, which shows the input
                // error and leaves the attribute unchanged, after the undo snapshot has already
                // been taken.
                if (columnClass.equals(Integer.class)) valueToPut = Integer.parseInt(valueStr);
                else if (columnClass.equals(Double.class)) valueToPut = Double.parseDouble(valueStr);
                else if (columnClass.equals(Boolean.class)) valueToPut = (aValue instanceof Boolean) ? aValue : Boolean.parseBoolean(valueStr);
                else valueToPut = valueStr;
                person.getAttributes().putAttribute(colName, valueToPut);
            }

            // In bulk mode neither the cell event nor the data-changed notice is sent here.
            if (!parentDialog.dialog().isBulkEditing) {
                fireTableCellUpdated(rowIndex, columnIndex);
                SwingUtilities.invokeLater(() -> parentDialog.getNetworkPanel().onDataChanged());
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(null, "Invalid number format for the column's expected type.", "Input Error", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "An unexpected error occurred while setting the value.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Booleans are tried first, then int, then double, so "1" gives Integer 1, "1.5" gives Double
	 * 1.5 and "2147483648", too large for int, gives Double 2.147483648E9; anything else stays the
	 * given string.
	 */
	Object parseValue(String valueStr) {
		// Attempt to parse as boolean first for "true" or "false"
		if (valueStr.equalsIgnoreCase("true")) return true;
		if (valueStr.equalsIgnoreCase("false")) return false;
		// Attempt to parse as integer
		try {
			return Integer.parseInt(valueStr);
		} catch (NumberFormatException e1) {
			// Not an integer, try double
			try {
				return Double.parseDouble(valueStr);
			} catch (NumberFormatException e2) {
				// Not a number, treat as string
				return valueStr;
			}
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The fixed columns have fixed classes; an attribute column takes its class from the
		// shared map, so a key has one type across all model instances, defaulting to String.
		if (columnIndex == COL_SELECTED) return Boolean.class;

		String colName = getColumnName(columnIndex);
		if (colName.equalsIgnoreCase("id")) return Id.class;
		if (colName.equalsIgnoreCase("plans_count")) return Integer.class;
		if (colName.equalsIgnoreCase("selected_score")) return Double.class;
		// Look up the class from the shared map. Default to String.
		return EditorDialogPopulation.personAttributeColumnClasses.getOrDefault(colName, String.class);
	}
}
