package de.quavario.studio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Table of scenario files keyed by layer name; loadedFiles is the single source of the rows, and
 * every mutation ends in updateTable so the view is rebuilt from it.
 */
public class ScenarioFilesPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    private final DefaultTableModel tableModel;
    private final JTable table;
    /**
     * Insertion order matters: rows appear in this order, and the three-argument addFile relies on
     * the last key being the newest insertion.
     */
    private final Map<String, File> loadedFiles = new LinkedHashMap<>();
    /** Optional per-layer liveness test, keyed by the registered (suffixed) name:
     *  returns whether the layer behind an entry is still loaded. Only layers
     *  registered via {@link #addFile(String, File, BooleanSupplier)} appear here. */
    private final Map<String, BooleanSupplier> stillLoaded = new HashMap<>();

    public ScenarioFilesPanel() {
        super(new BorderLayout());
        
        String[] columnNames = {"Layer", "File Name", "Full Path"};
        tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Make table read-only
            }
        };
        
        table = new JTable(tableModel);
        table.setFillsViewportHeight(true);
        table.setAutoCreateRowSorter(true);
        
        // Set reasonable column widths
        table.getColumnModel().getColumn(0).setPreferredWidth(100);
        table.getColumnModel().getColumn(1).setPreferredWidth(200);
        table.getColumnModel().getColumn(2).setPreferredWidth(300);

        // Tooltip renderer to show full content on hover for all columns
        DefaultTableCellRenderer tooltipRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (value != null) {
                    setToolTipText(value.toString());
                }
                return this;
            }
        };
        table.setDefaultRenderer(Object.class, tooltipRenderer);
        
        // Add context menu
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem openFolderItem = new JMenuItem("Open Containing Folder");
        openFolderItem.addActionListener(e -> openSelectedFileFolder());
        popupMenu.add(openFolderItem);
        table.setComponentPopupMenu(popupMenu);
        
        // Add mouse listener for double-click
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && table.getSelectedRow() != -1) {
                    openSelectedFileFolder();
                }
            }
        });
        
        add(new JScrollPane(table), BorderLayout.CENTER);
        
        // Add info label
        createInfoPanel();
    }
    
    private void createInfoPanel() {
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        
        String text = "<html><b>Note:</b> These files are not automatically overwritten unless the data source directory is defined as the working directory or this location is explicitly selected during export.</html>";
        
        JLabel infoLabel = new JLabel(text);
        infoLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
        infoLabel.setIconTextGap(10);
        infoLabel.setForeground(SystemColor.textInactiveText);
        
        infoPanel.add(infoLabel, BorderLayout.CENTER);
        add(infoPanel, BorderLayout.SOUTH);
    }
    
    public void setFile(String type, File file) {
        if (file == null) {
            removeFile(type);
            return;
        }
        
        // Every "DRT Area..." type collapses onto the base name "DRT Area", so repeats get
        // numbered keys such as "DRT Area 2" instead of overwriting.
        if (type.startsWith("DRT Area")) {
            addFile("DRT Area", file);
        } else if (type.startsWith("Polygons")) {
            addFile(type, file);
        } else {
            // Other types replace any earlier file under the same key, giving one row per type.
            loadedFiles.put(type, file);
            updateTable();
        }
    }
    
    public void addFile(String baseType, File file) {
        if (file == null) {
            return;
        }
        
        // Check if the file is already loaded under any numbered variant of baseType
        for (Map.Entry<String, File> entry : loadedFiles.entrySet()) {
            // Prefix match, so a file already shown as "Events 3" is not added again as "Events";
            // any key that merely starts with baseType also counts.
            if (entry.getKey().startsWith(baseType) && entry.getValue().equals(file)) {
                return; // File exists, do nothing
            }
        }
        
        // Determine the next available key (numbering starts at 2)
        String key = baseType;
        // Counter is pre-incremented, so the first free key after the bare name is "X 2", then "X
        // 3"; gaps left by removals are reused.
        int counter = 1;
        while (loadedFiles.containsKey(key)) {
            key = baseType + " " + ++counter;
        }
        
        loadedFiles.put(key, file);
        updateTable();
    }

    /** Like {@link #addFile(String, File)}, but also registers a liveness predicate for
     *  the (suffixed) layer name, so {@link #pruneStaleEntries()} can drop the entry once
     *  {@code stillLoaded} reports the layer is no longer loaded. No-op duplicates (the
     *  file is already loaded) neither add nor register. */
    public void addFile(String baseType, File file, BooleanSupplier stillLoaded) {
        if (file == null) {
            return;
        }
        // The size comparison is the only signal that the delegate added something, since it
        // returns nothing.
        pruneStaleEntries();
        int before = loadedFiles.size();
        addFile(baseType, file);
        if (loadedFiles.size() == before) {
            return; // already present, nothing added
        }
        // The just-added entry is the latest insertion key.
        String key = null;
        // Walks the whole LinkedHashMap to reach its last key, which is the entry just put.
        for (String k : loadedFiles.keySet()) {
            key = k;
        }
        this.stillLoaded.put(key, stillLoaded);
    }

    /** Drops tracked files whose backing layer is no longer loaded (per the registered
     *  "still loaded" predicate). Refreshes the table only on change. */
    public void pruneStaleEntries() {
        if (removeStale()) {
            updateTable();
        }
    }

    /** Removes tracked entries whose registered predicate reports their layer is gone.
     *  @return true if anything was removed. */
    private boolean removeStale() {
        boolean removed = false;
        Iterator<Map.Entry<String, BooleanSupplier>> it = stillLoaded.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BooleanSupplier> e = it.next();
            // Entries removed through removeFile leave their predicate behind; it is discarded
            // here without counting as a change.
            if (!loadedFiles.containsKey(e.getKey())) {
                it.remove(); // key already gone from the list (removed directly)
                continue;
            }
            // Predicates run on every table refresh, so they should be cheap and have no side
            // effects.
            if (!e.getValue().getAsBoolean()) {
                loadedFiles.remove(e.getKey());
                it.remove();
                removed = true;
            }
        }
        return removed;
    }
    
    public void removeFile(String type) {
        // Only the exact base name removes every numbered DRT Area entry; a numbered name such as
        // "DRT Area 2" falls through to single-key removal.
        if (type.equals("DRT Area")) {
            loadedFiles.keySet().removeIf(k -> k.startsWith("DRT Area"));
            updateTable();
        } else if (type.startsWith("Polygons")) {
            loadedFiles.keySet().removeIf(k -> k.startsWith("Polygons"));
            updateTable();
        } else if (loadedFiles.containsKey(type)) {
            loadedFiles.remove(type);
            updateTable();
        }
    }
    
    public void clearAll() {
        loadedFiles.clear();
        stillLoaded.clear();
        updateTable();
    }
    
    public File getFile(String type) {
        return loadedFiles.get(type);
    }
    
    public Map<String, File> getLoadedFiles() {
        // Read-only view of the live map, so later additions show through it.
        return Collections.unmodifiableMap(loadedFiles);
    }
    
    private void updateTable() {
        // Pruning here means any table refresh can also drop stale entries, even those from
        // unrelated calls.
        removeStale(); // drop entries whose layer is gone
        tableModel.setRowCount(0);
        for (Map.Entry<String, File> entry : loadedFiles.entrySet()) {
            File f = entry.getValue();
            tableModel.addRow(new Object[]{
                entry.getKey(),          // Full layer name e.g. "Events 3"
                f.getName(),             // File name only
                f.getAbsolutePath()      // Full path
            });
        }
    }
    
    private void openSelectedFileFolder() {
        int row = table.getSelectedRow();
        if (row == -1) return;
        
        // Convert view row to model row if sorting is enabled
        int modelRow = table.convertRowIndexToModel(row);
        // Column 0 holds the map key, so the file is looked up again rather than taken from the
        // path column.
        String type = (String)tableModel.getValueAt(modelRow, 0);
        
        File file = loadedFiles.get(type);
        if (file != null && file.getParentFile() != null) {
            if (Desktop.isDesktopSupported()) {
                try {
                    // Opening can fail on platforms that lack the OPEN action; the error is only
                    // printed.
                    Desktop.getDesktop().open(file.getParentFile());
                } catch (Exception ex) {
                    System.err.println("Could not open folder: " + ex.getMessage());
                }
            }
        }
    }
}
