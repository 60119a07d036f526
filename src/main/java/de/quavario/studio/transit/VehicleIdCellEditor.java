/*
 * Table cell editor for the vehicle column of a departures table. Each time editing starts, it
 * rebuilds its combo box with a "no vehicle" entry followed by the vehicles of the row's vehicle
 * type, sorted by id string. It then preselects the row's current vehicle if that vehicle still
 * has this type. On commit it returns the chosen vehicle's Id, or null for the empty entry.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.transit.EditorDialogSchedule.VehicleTypeWrapper;
import de.quavario.studio.transit.EditorDialogSchedule.VehicleWrapper;

import java.awt.Component;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

//For Vehicle ID column - shows vehicle IDs filtered by selected vehicle type
class VehicleIdCellEditor extends DefaultCellEditor {
    private TransitManager transitManager;
    private DeparturesTableModel departuresTableModel;
    private JTable departuresTable;
    private JComboBox<VehicleWrapper> comboBox;

    public VehicleIdCellEditor(TransitManager transitManager, DeparturesTableModel departuresTableModel, JTable departuresTable) {
        super(new JComboBox<>());
        this.transitManager = transitManager;
        this.departuresTableModel = departuresTableModel;
        this.departuresTable = departuresTable;
        // The JComboBox given to super is the editor component; it is cast back here to keep typed
        // access to the items.
        this.comboBox = (JComboBox<VehicleWrapper>) getComponent();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int viewRow, int column) {
        // Items from the previous edit are cleared first, since one combo box serves every row.
        comboBox.removeAllItems();
        // JTable passes a view row, which differs from the model row when the table is sorted or
        // filtered; every model lookup below uses the converted index.
        int modelRow = departuresTable.convertRowIndexToModel(viewRow);

        // column 1 holds the vehicle type
        VehicleTypeWrapper typeWrapperFromModel = (VehicleTypeWrapper) departuresTableModel.getValueAt(modelRow, 1);
        VehicleType currentTypeForRow = null;
        if (typeWrapperFromModel != null) {
            currentTypeForRow = typeWrapperFromModel.type;
        }

        Id<Vehicle> currentVehicleIdInModel = departuresTableModel.getVehicleIdAt(modelRow);

        // This entry always sits at index 0, which the fallback below relies on.
        comboBox.addItem(new VehicleWrapper(null)); // option for no vehicle

        // Without a type for the row, the empty entry is the only choice.
        if (currentTypeForRow != null) {
            List<Vehicle> vehiclesOfType = transitManager.getVehiclesOfType(currentTypeForRow.getId());
            vehiclesOfType.stream()
                    .sorted(Comparator.comparing(v -> v.getId().toString()))
                    .forEach(v -> comboBox.addItem(new VehicleWrapper(v)));
        }

        boolean found = false;
        // The stored id is preselected only if the vehicle exists in the manager and its type id
        // matches the row's type. After a type change, a stale vehicle therefore shows as "no
        // vehicle" and is cleared when the edit is committed.
        if (currentVehicleIdInModel != null && currentTypeForRow != null) {
            Vehicle v = transitManager.getVehicles().getVehicles().get(currentVehicleIdInModel);
            if (v != null && v.getVehicleType() != null && v.getVehicleType().getId().equals(currentTypeForRow.getId())) {
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    VehicleWrapper wrapper = comboBox.getItemAt(i);
                    if (wrapper.vehicle != null && wrapper.vehicle.getId().equals(currentVehicleIdInModel)) {
                        comboBox.setSelectedIndex(i);
                        found = true;
                        break;
                    }
                }
            }
        }
        if (!found) {
            comboBox.setSelectedIndex(0); // no vehicle
        }
        return comboBox;
    }

    @Override
    public Object getCellEditorValue() { // Returns Id<Vehicle>
        VehicleWrapper selectedWrapper = (VehicleWrapper) comboBox.getSelectedItem();
        return (selectedWrapper != null && selectedWrapper.vehicle != null) ? selectedWrapper.vehicle.getId() : null;
    }
}
