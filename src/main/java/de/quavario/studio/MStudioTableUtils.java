/*
 * Static helpers that give Swing JTables a shared set of features: selection and pin colouring
 * through installed renderers, a Ctrl+F search bar, Ctrl+V spreadsheet paste, column filters built
 * from typed text, header context menus (copy, statistics, format change, width fitting), small
 * icons and a wrapping FlowLayout. Per-table state is kept on the table as client properties
 * (search highlights, filter panel, initial column widths, the auto-resize mode a fit dropped).
 * The renderers and menu actions read that state back. Optional model interfaces are detected with
 * instanceof and unlock extra behaviour. The methods touch Swing components and so belong on the
 * event dispatch thread.
 */
package de.quavario.studio;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A utility class that centralizes selection, styling, search (`Ctrl+F`), column-width fitting,
 * and spreadsheet-paste logic for `JTable` instances.
 *
 * Visual styling conventions for selection states:
 * 
 *   - Selected cells: drawn using the standard high-contrast selection colors
 *       (full selection background / foreground).
 *   - Selected rows (cells of a selected row that are not themselves selected): drawn in a light
 *       tint of the table background blended with the selection color.
 *   - Pinned (checked) rows that are not selected: drawn in a soft yellow (`PINNED_ROW_COLOR`).
 *   - Copy options of the standard context menu:
 *       o "Copy" / "Copy with Headers": copy exactly the selected cells (the latter with the column names).
 *       o "Copy Column": copies the right-clicked column (regardless of selection).
 *       o "Copy Entire Row(s)": copies all selected rows in full (all columns).
 * 
 */
public class MStudioTableUtils {

    // -- Header sort-arrow width allowance
    /** Space reserved for the sort arrow when fitting a column to its header (see {@link #headerPreferredWidth}). */
    static final int HEADER_SORT_ARROW_ALLOWANCE = 16;

    // --Content fitting (measure a bounded sample of rows per column)
    /**
     * Cap on a column's "fit to content" width in pixels, so a single enormous cell cannot blow
     * one column to an absurd width.
     */
    static final int MAX_CONTENT_FIT_WIDTH = 600;
    /**
     * Maximum number of rows measured per column for "fit to content". Tables with more rows sample:
     * the first and last 1000 rows plus an even spread over the whole table, and the rows currently on screen.
     */
    static final int MAX_CONTENT_FIT_ROWS = 3000;

    // Client property keys under which the initial column widths (and the auto-resize mode dropped
    // by a fit) are remembered per table, so "Reset Column Widths" can put everything back.
    private static final String INITIAL_COLUMN_WIDTHS = "mstudio.initialColumnWidths";
    private static final String INITIAL_AUTO_RESIZE_MODE = "mstudio.initialAutoResizeMode";

    // Interface that table models can implement to support row selection without underlying model changes.
    public interface SelectableTableModel {
        /**
         * Called by the renderers with a model row index, already converted from the view, so the
         * answer must not depend on sorting or filtering; true paints the row in PINNED_ROW_COLOR
         * unless it is selected or a search match.
         */
        boolean isRowChecked(int rowIndex);
        /**
         * Receives model row indexes from the pin checkbox editor, bulkPin and unpinAll; unpinAll
         * calls it only for rows that currently report checked.
         */
        void setRowChecked(int rowIndex, boolean checked);
        
        // Optional bulk operations for models that need them.
        // By default, these do nothing, so models that don't care can just ignore them.
        default void beginBulkSelectionChange() {}
        /**
         * unpinAll and bulkPin call begin before their loop and end in a finally block, so a model
         * that defers work until endBulkSelectionChange always sees the pair closed, even if
         * setRowChecked throws.
         */
        default void endBulkSelectionChange() {}
    }

    /**
     * Optional capability for a table model to be notified of the start and end of a field
     * calculator batch edit.
     */
    public interface FieldCalculatorModel {
        /**
         * Called by the field calculator at the start of a batch edit, naming the rows it will touch.
         */
        void beginFieldCalculatorEdit(int[] affectedRows);
        /** Called by the field calculator at the end of a batch edit. */
        void endFieldCalculatorEdit();
    }
    
    /** Optional capability for a table model to add columns */
    public interface NewAttributeColumnModel {
        /**
         * Adds a column with the given name and value type to the table.
         *
         * @return the index of the new column within the table model
         */
        int createAttributeColumn(String columnName, Class<?> columnClass);
    }

    /** Optional capability for a table model to change the format (i.e., the declared class) of one of its columns. */
    public interface ColumnFormatModel {
        /**
         * Sets the value format (element class) of a single column of this model.
         *
         * After the call, the model's {@link TableModel#getColumnClass(int)} should report
         * <code>columnClass</code> for the column, otherwise the operation failed
         * (callers re-read the column class and treat a mismatch as a failure).
         *
         * @param columnIndex  the column within the table model
         * @param columnClass  the desired element class (e.g., <code>String.class</code>, <code>Integer.class</code>)
         */
        void setColumnClass(int columnIndex, Class<?> columnClass);
    }

    /**
     * Installs the shared column-format (right-click on the column header) context menu on
     * <code>table</code>'s header. It offers "Set Column Format..." when the table's model implements
     * {@link ColumnFormatModel} and a non-editable format label otherwise; the base columns
     * (columns index &lt; <code>numBaseColumns</code>) are always read-only.
     *
     * @param table           the table whose header gets the context menu
     * @param numBaseColumns  number of base columns that can't change format
     */
    public static void setupColumnFormatMenu( JTable table, int numBaseColumns ) {
        // Wraps the constant in a supplier so both overloads share one installation; the count is
        // then fixed for the life of the listener.
        setupColumnFormatMenu( table, () -> numBaseColumns );
    }

    /**
     * Installs the shared column-format (right-click on the column header) context menu on
     * <code>table</code>'s header. It offers "Set Column Format..." when the table's model implements
     * {@link ColumnFormatModel} and a non-editable format label otherwise; the base columns
     * (columns index &lt; the number returned by <code>numBaseColumnsSupplier</code>) are always read-only.
     *
     * <p>The base column count is re-read on <i>every</i> header right-click, so tables whose base
     * column count varies stay correct.</p>
     *
     * <p><b>Further items of the menu:</b></p>
     * <ul>
     *   <li>"Copy Column" and "Clear All Filters".</li>
     *   <li>"Column Statistics..." is always offered — statistics when the column holds numbers,
     *       value/frequency counts otherwise.</li>
     *   <li>"Edit Values Using an Operator…" (the field calculator, see {@link #showFieldCalculator})
     *       is offered when the column has an editable cell.</li>
     *   <li>"Fit Column Widths to Headers" / "Fit Column Widths to Headers and Content" /
     *       "Reset Column Widths" (see {@link #addFitColumnWidthItems}).</li>
     * </ul>
     *
     * @param table                      the table whose header gets the context menu
     * @param numBaseColumnsSupplier     returns the current number of (read-only) base columns
     */
    public static void setupColumnFormatMenu( JTable table, IntSupplier numBaseColumnsSupplier ) {
        installColumnFormatMenu( table, numBaseColumnsSupplier );
    }

    /**
     * Captures the initial widths first so "Reset Column Widths" has something to restore, then
     * adds a header listener that builds a fresh popup on every right-click; nothing of the menu
     * is cached, so class, editability and base count are read anew each time.
     */
    private static void installColumnFormatMenu( JTable table, IntSupplier numBaseColumnsSupplier ) {
        trackInitialColumnWidths( table );
        table.getTableHeader().addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent e ) {
                // Only the right button opens the menu; other clicks are left to the header's own
                // sort and drag handling.
                if ( !SwingUtilities.isRightMouseButton( e ) ) return;

                // columnAtPoint returns -1 for the empty header area right of the last column; no
                // menu is shown there.
                int viewColumn = table.columnAtPoint( e.getPoint() );
                if ( viewColumn == -1 ) {
                    return;
                }
                
                // The view index is kept for the actions (copy, statistics and field calculator
                // work in view coordinates), while the model index is used for name, class and the
                // base-column test, so these stay correct after the user drags columns around.
                int modelColumn = table.convertColumnIndexToModel( viewColumn );
                TableModel rawModel = table.getModel();
                String colName = rawModel.getColumnName( modelColumn );

                JPopupMenu menu = new JPopupMenu();
                
                JMenuItem copyColItem = new JMenuItem( "Copy Column" );
                copyColItem.addActionListener( ev -> copyColumn( table, viewColumn ) );
                menu.add(copyColItem);

                // The class picks the statistics flavour: any Number subtype (Integer, Double,
                // BigDecimal...) gets numeric statistics, everything else value frequency counts.
                Class<?> colClass = rawModel.getColumnClass( modelColumn );

                JMenuItem statsItem = new JMenuItem( "Column Statistics..." );
                if ( Number.class.isAssignableFrom( colClass ) ) {
                    statsItem.addActionListener( ev -> showColumnStatistics( table, viewColumn ) );
                } else {
                    statsItem.addActionListener( ev -> showCategoricalStatistics( table, viewColumn ) );
                }
                menu.add( statsItem );
                
                // Field calculator: offered when the table has an editable column and this column is editable.
                if ( hasEditableColumn( table ) ) {
                    // Editability is probed on row 0 only, which stands for the whole column; an
                    // empty table never gets here, since hasEditableColumn returns false for it.
                    boolean isThisColEditable = ( table.getRowCount() > 0 && table.isCellEditable( 0, viewColumn ) );
                    if ( isThisColEditable ) {
                        JMenuItem editValuesItem = new JMenuItem( "Edit Values Using an Operator…" );
                        editValuesItem.setIcon( new FxIcon( 16 ) );
                        editValuesItem.addActionListener( ev -> showFieldCalculator( table, viewColumn ) );
                        menu.add( editValuesItem );
                    }
                }
                
                menu.add(new JSeparator());

                // Column width fitting
                addFitColumnWidthItems( menu, table );

                menu.add(new JSeparator());

                JMenuItem clearFiltersItem = new JMenuItem( "Clear All Filters" );
                clearFiltersItem.addActionListener( ev -> clearAllFilters( table ) );
                menu.add( clearFiltersItem );
                
                menu.add(new JSeparator());

                // --- BASE / CHANGEABLE COLUMN FORMATS ---
                int numBaseCols = numBaseColumnsSupplier.getAsInt();
                // Model indexes below the base count are fixed-format columns and only get a
                // disabled label naming the class. Example: with 3 base columns, model columns 0
                // to 2 show "Format: ... (Base Column)".
                if ( modelColumn < numBaseCols ) {
                    JMenuItem infoItem = new JMenuItem( "Format: " + colClass.getSimpleName() + " (Base Column)" );
                    infoItem.setEnabled( false );
                    menu.add( infoItem );
                } else {
                    // Two special attribute columns are recognised by column name together with
                    // the model class name, and are shown as disabled labels instead of being
                    // offered for conversion.
                    String modelClassName = rawModel.getClass().getSimpleName();
                    boolean isTurnRestriction = "disallowedNextLinks".equals( colName ) && modelClassName.contains( "LinksTableModel" );
                    boolean isVehicles = "vehicles".equals( colName ) && modelClassName.contains( "PersonsTableModel" );

                    if ( isTurnRestriction ) {
                        JMenuItem infoItem = new JMenuItem( "Format: MATSim Turn Restrictions" );
                        infoItem.setToolTipText( "org.matsim.core.network.turnRestrictions.DisallowedNextLinks" );
                        infoItem.setEnabled( false );
                        menu.add(infoItem);
                    } else if ( isVehicles ) {
                        JMenuItem infoItem = new JMenuItem( "Format: MATSim Vehicles" );
                        infoItem.setToolTipText( "org.matsim.vehicles.PersonVehicles" );
                        infoItem.setEnabled( false );
                        menu.add( infoItem );
                    } else if ( rawModel instanceof ColumnFormatModel) {
                    	// Only models implementing ColumnFormatModel get the conversion item; the
                    	// chosen text is mapped back to a class and passed to setColumnClass.
                    	ColumnFormatModel model = (ColumnFormatModel) rawModel;
                        JMenuItem setFormatItem = new JMenuItem( "Set Column Format..." );
                        setFormatItem.addActionListener( evt -> {
                            // The preselection mirrors the column's current class; any class other
                            // than Integer, Double or Boolean is shown as String.
                            String[] formats = { "String", "Integer", "Double", "Boolean" };
                            String currentFormat = "String";
                            if ( colClass.equals( Integer.class ) ) {
                            	currentFormat = "Integer";
                            } else if ( colClass.equals( Double.class ) ) {
                            	currentFormat = "Double";
                            } else if ( colClass.equals( Boolean.class ) ) {
                            	currentFormat = "Boolean";
                            }

                            // An input pane with selection values shows them as a choice list;
                            // with OK_CANCEL_OPTION the OK button yields the value 0 checked
                            // below.
                            JOptionPane pane = new JOptionPane( "Select a data format for '" + colName + "'", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION );
                            pane.setWantsInput(true);
                            pane.setSelectionValues(formats);
                            pane.setInitialSelectionValue(currentFormat);

                            // The dialog is placed at the right-click point converted to screen
                            // coordinates, then clamped to the header's screen. Example: screen 0
                            // to 1920 wide, dialog 300 wide, click at x = 1800 gives x = min(1800,
                            // 1620) = 1620.
                            JDialog dialog = pane.createDialog( table.getTableHeader(), "Set Column Format" );
                            Point loc = new Point( e.getX(), e.getY() );
                            SwingUtilities.convertPointToScreen( loc, table.getTableHeader() );

                            java.awt.Rectangle screen = table.getTableHeader().getGraphicsConfiguration().getBounds();
                            loc.x = Math.max( screen.x, Math.min( loc.x, screen.x + screen.width - dialog.getWidth() ) );
                            loc.y = Math.max( screen.y, Math.min( loc.y, screen.y + screen.height - dialog.getHeight() ) );
                            dialog.setLocation(loc);

                            // setVisible blocks on the modal dialog until it closes, so the input
                            // and value read below are the user's final answer.
                            dialog.setVisible(true);
                            dialog.dispose();

                            Object inputValue = pane.getInputValue();
                            // A format counts only if OK was pressed (value 0) and an item was
                            // chosen; Cancel or closing the window leaves selectedFormat null and
                            // nothing changes.
                            String selectedFormat = ( inputValue != JOptionPane.UNINITIALIZED_VALUE && pane.getValue() != null && pane.getValue().equals( Integer.valueOf(0) ) ) ? (String) inputValue : null;

                            if ( selectedFormat != null ) {
                                Class<?> formatClass = String.class;
                                if (selectedFormat.equals( "Integer" ) ) formatClass = Integer.class;
                                else if (selectedFormat.equals( "Double" ) ) formatClass = Double.class;
                                else if (selectedFormat.equals( "Boolean" ) ) formatClass = Boolean.class;

                                model.setColumnClass( modelColumn, formatClass ); // Call the unified interface!
                            }
                        } );
                        menu.add( setFormatItem );
                    } else {
                        JMenuItem infoItem = new JMenuItem( "Format: " + colClass.getSimpleName() );
                        infoItem.setEnabled( false );
                        menu.add( infoItem );
                    }
                }
                // Shown at the click point relative to the header, so the popup opens under the
                // cursor.
                menu.show( table.getTableHeader(), e.getX(), e.getY() );
            }
        } );
    }

    /**
     * Adds the column-width fitting items to a table context menu.
     *
     * <p>These items size each column to a fitting width and, when the fitted columns are wider
     * than the viewport, drop the table's auto-resize mode (restored by "Reset Column Widths") so
     * the sizes stick.</p>
     *
     * <p>Items are added independent of whether a header was right-clicked; the actions fit the
     * whole table.</p>
     */
    public static void addFitColumnWidthItems( JPopupMenu menu, JTable table ) {
        // Each action fits every column of the table, not only the clicked one; the items carry no
        // column index.
        JMenuItem fitHeadersItem = new JMenuItem( "Fit Column Widths to Headers" );
        fitHeadersItem.setToolTipText( "Sizes every column to its header, wider or narrower." );
        fitHeadersItem.addActionListener( ev -> fitColumnWidthsToHeaders( table ) );
        menu.add( fitHeadersItem );

        JMenuItem fitContentItem = new JMenuItem( "Fit Column Widths to Headers and Content" );
        fitContentItem.setToolTipText( "Sizes every column to its header and its values, wider or narrower." );
        fitContentItem.addActionListener( ev -> fitColumnWidthsToHeadersAndContent( table ) );
        menu.add( fitContentItem );

        JMenuItem resetItem = new JMenuItem( "Reset Column Widths" );
        resetItem.setToolTipText( "Puts every column back to the width it had when the table was opened." );
        resetItem.addActionListener( ev -> resetColumnWidths( table ) );
        menu.add( resetItem );
    }

    /**
     * Attaches just the column-width fitting items to a table, via a right-click context menu on
     * its header — for tables that don't offer the full {@link #setupColumnFormatMenu(JTable, int)}
     * column-format menu.
     */
    public static void setupColumnWidthMenu( JTable table ) {
        trackInitialColumnWidths( table );
        // Same right-button and -1 checks as the full format menu, but the popup holds only the
        // three width items.
        table.getTableHeader().addMouseListener( new MouseAdapter() {
            @Override public void mousePressed( MouseEvent e ) {
                if ( !SwingUtilities.isRightMouseButton( e ) ) return;
                if ( table.columnAtPoint( e.getPoint() ) == -1 ) return;
                JPopupMenu menu = new JPopupMenu();
                addFitColumnWidthItems( menu, table );
                menu.show( table.getTableHeader(), e.getX(), e.getY() );
            }
        } );
    }

    // ==================================================================
    // COLUMN WIDTH FITTING (fit to headers, fit to headers and content, reset)
    // ==================================================================

    /**
     * Records each column's width on first use — the width the table had when it opened, which is
     * what "Reset Column Widths" restores. The widths are kept in a client property of the table.
     * A {@link WeakHashMap} keys on the <i>column object</i>, so entries follow their column across
     * reorders and drop out when a column is removed.
     *
     * <p>Widths of columns not yet remembered are captured (deferred to the EDT):</p>
     * <ul>
     *   <li>right away,</li>
     *   <li>when the table's showing state changes and it is showing,</li>
     *   <li>when a new column model is installed,</li>
     *   <li>and whenever a column is added.</li>
     * </ul>
     *
     * @param table the table whose columns should be tracked
     */
    public static void trackInitialColumnWidths( JTable table ) {
        // The client property doubles as the "already installed" marker, so repeated calls (both
        // menu installers call this) add the listeners only once.
        if ( table.getClientProperty( INITIAL_COLUMN_WIDTHS ) != null ) return;            // Already tracked.
        // TableColumn keys make the widths travel with the column objects through reorders, and
        // the weak keys let a removed column's entry be collected.
        table.putClientProperty( INITIAL_COLUMN_WIDTHS, new WeakHashMap<TableColumn, Integer>() );

        // Capture on the EDT right after the current cycle.
        Runnable snapshotLater = () -> SwingUtilities.invokeLater( () -> rememberMissingColumnWidths( table ) );
        // The first capture is deferred, so widths the caller sets after this call, in the same
        // event, are the ones recorded.
        snapshotLater.run();

        // Showing the table (re-)checks for columns not yet remembered.
        table.addHierarchyListener( e -> {
            // Only transitions into the showing state count; hiding the table triggers nothing.
            // The capture uses putIfAbsent, so columns already recorded keep their first width.
            if ( ( e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED ) != 0 && table.isShowing() ) {
                snapshotLater.run();
            }
        } );
        // Column-model swaps and new columns bring columns whose widths must be captured.
        TableColumnModelListener added = new TableColumnModelListener() {
            // A new column is captured after the current event, once its width has been set up.
            @Override public void columnAdded( TableColumnModelEvent e ) { snapshotLater.run(); }
            @Override public void columnRemoved( TableColumnModelEvent e ) { /* Snapshot entry simply expires with the column. */ }
            @Override public void columnMoved( TableColumnModelEvent e ) { }
            @Override public void columnMarginChanged( ChangeEvent e ) { }
            @Override public void columnSelectionChanged( ListSelectionEvent e ) { }
        };
        // The listener sits on the current column model; the property listener below moves it when
        // setColumnModel installs a new model, so columns added to the new model are still seen.
        table.getColumnModel().addColumnModelListener( added );
        table.addPropertyChangeListener( "columnModel", evt -> {
            if ( evt.getOldValue() instanceof TableColumnModel ) {
                ( (TableColumnModel) evt.getOldValue() ).removeColumnModelListener( added );
            }
            if ( evt.getNewValue() instanceof TableColumnModel ) {
                ( (TableColumnModel) evt.getNewValue() ).addColumnModelListener( added );
            }
            // All columns of a new column model are new objects, so a capture is scheduled for
            // them.
            snapshotLater.run();
        } );
    }

    /** @return the column→initial-width map of the table, created and stored if it doesn't exist yet. */
    @SuppressWarnings("unchecked")
    private static Map<TableColumn, Integer> initialColumnWidths( JTable table ) {
        // Creates the map when tracking was never installed, so reset and fit work without
        // trackInitialColumnWidths; the map then only starts filling at the first fit.
        Object stored = table.getClientProperty( INITIAL_COLUMN_WIDTHS );
        if ( stored instanceof Map ) {
            return (Map<TableColumn, Integer>) stored;
        }
        Map<TableColumn, Integer> widths = new WeakHashMap<>();
        table.putClientProperty( INITIAL_COLUMN_WIDTHS, widths );
        return widths;
    }

    /**
     * Adds an initial-width entry for every column not yet remembered.
     */
    private static void rememberMissingColumnWidths( JTable table ) {
        // putIfAbsent keeps the first width ever seen per column; later fits change preferred
        // widths but never overwrite the recorded initial value.
        Map<TableColumn, Integer> widths = initialColumnWidths( table );

        TableColumnModel columnModel = table.getColumnModel();
        for ( int c = 0; c < columnModel.getColumnCount(); c++ ) {
            TableColumn column = columnModel.getColumn( c );
            widths.putIfAbsent( column, column.getPreferredWidth() );
        }
    }

    /**
     * Sizes every column to its header, wider or narrower.
     */
    public static void fitColumnWidthsToHeaders( JTable table ) {
        fitColumnWidths( table, false );
    }

    /**
     * Sizes every column to its header and its content, wider or narrower.
     */
    public static void fitColumnWidthsToHeadersAndContent( JTable table ) {
        fitColumnWidths( table, true );
    }

    /**
     * Puts every column back to the width it had when the table was opened (the widths captured by
     * {@link #trackInitialColumnWidths}), and restores the auto-resize mode if a fit had dropped it.
     */
    public static void resetColumnWidths( JTable table ) {
        // A running editor is stopped, committing its value, before the columns change size under
        // it.
        if ( table == null ) return;
        if ( table.isEditing() ) {
            table.getCellEditor().stopCellEditing();
        }

        Map<TableColumn, Integer> widths = initialColumnWidths( table );
        TableColumnModel columnModel = table.getColumnModel();
        for ( int c = 0; c < columnModel.getColumnCount(); c++ ) {
            TableColumn column = columnModel.getColumn( c );
            Integer initial = widths.get( column );
            // Columns that never got an entry keep their current width.
            if ( initial != null ) {
                // setWidth reads the preferred width back, which TableColumn has already clamped
                // to the column's minimum and maximum, so both widths agree.
                column.setPreferredWidth( initial );
                column.setWidth( column.getPreferredWidth() );
            }
        }

        // Restore the auto-resize mode a fit had dropped.
        Object mode = table.getClientProperty( INITIAL_AUTO_RESIZE_MODE );
        // The mode exists only if a fit switched auto-resize off; clearing the property afterwards
        // makes a second reset leave the mode alone.
        if ( mode instanceof Integer ) {
            table.setAutoResizeMode( (int) mode );
            table.putClientProperty( INITIAL_AUTO_RESIZE_MODE, null );
        }

        relayout( table );
    }

    /**
     * The shared work of both "fit" actions: measures each column's header (always) and — if
     * <code>includeContent</code> — a bounded sample of its cells, fits the column to the more
     * generous of the two (content capped at {@link #MAX_CONTENT_FIT_WIDTH}, never below the header width),
     * and drops auto-resize when the fitted columns are wider than the viewport.
     */
    private static void fitColumnWidths( JTable table, boolean includeContent ) {
        if ( table == null || table.getColumnCount() == 0 ) return;
        if ( table.isEditing() ) {
            table.getCellEditor().stopCellEditing();
        }

        // Capture the widths of columns not yet remembered, so a later "reset" targets correct values.
        rememberMissingColumnWidths( table );

        TableColumnModel columnModel = table.getColumnModel();
        // The sample is computed once and shared by all columns; fitting to headers alone measures
        // no cells.
        int[] sampleRows = includeContent ? contentSampleRows( table ) : new int[0];
        int totalWidth = 0;
        for ( int viewCol = 0; viewCol < columnModel.getColumnCount(); viewCol++ ) {
            TableColumn column = columnModel.getColumn( viewCol );
            // Example: a header label 80 px wide gives 96; content of 700 px is capped at 600, so
            // the column becomes 600, while content of 50 px leaves 96, so the header is never
            // cut.
            int fitted = headerPreferredWidth( table, viewCol );
            if ( includeContent ) {
                fitted = Math.max( fitted, Math.min( MAX_CONTENT_FIT_WIDTH, contentPreferredWidth( table, viewCol, sampleRows ) ) );
            }
            column.setPreferredWidth( fitted );
            column.setWidth( column.getPreferredWidth() );
            // The sum uses getWidth after clamping, so it reflects the widths the columns really
            // got.
            totalWidth += column.getWidth();
        }

        // Any auto-resize mode other than AUTO_RESIZE_OFF squeezes the columns into the viewport
        // width, which would undo fitted widths wider than the viewport — so drop it
        // (reset restores the mode stored here).
        Container parent = table.getParent();
        // Only a table inside a JViewport is checked, and only when the fitted total exceeds the
        // visible width; narrower fits leave auto-resize as it is. Example: viewport 800 px and
        // total 1100 px switch to AUTO_RESIZE_OFF and store the previous mode.
        if ( table.getAutoResizeMode() != JTable.AUTO_RESIZE_OFF
                && parent instanceof JViewport
                && totalWidth > parent.getWidth() ) {
            // A second fit while already AUTO_RESIZE_OFF fails the first condition, so the mode
            // stored by the first fit is not overwritten with OFF.
            table.putClientProperty( INITIAL_AUTO_RESIZE_MODE, table.getAutoResizeMode() );
            table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        }

        relayout( table );
    }

    private static void relayout( JTable table ) {
        // The header is revalidated and repainted as well, since it lays out its column cells
        // separately from the table.
        table.revalidate();
        table.getTableHeader().revalidate();
        table.getTableHeader().repaint();
        table.repaint();
    }

    /**
     * The column's preferred width when only its header must be fully visible:
     * header renderer width plus room for the sort arrow ({@value HEADER_SORT_ARROW_ALLOWANCE} px).
     */
    static int headerPreferredWidth( JTable table, int viewCol ) {
        TableColumn column = table.getColumnModel().getColumn( viewCol );
        TableCellRenderer renderer = column.getHeaderRenderer();
        // A column without its own header renderer uses the header's default one, which is also
        // what the header paints with.
        if ( renderer == null && table.getTableHeader() != null ) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        if ( renderer == null ) return 0;
        // Row -1 is the header-row convention for header renderers; the component's preferred
        // width is the room its label needs.
        Component c = renderer.getTableCellRendererComponent( table, column.getHeaderValue(),
                false, false, -1, viewCol );
        return c.getPreferredSize().width + HEADER_SORT_ARROW_ALLOWANCE;
    }

    /**
     * The column's preferred width over the sampled rows — the widest cell's preferred size
     * (via the table's own renderers) plus the intercell spacing.
     */
    private static int contentPreferredWidth( JTable table, int viewCol, int[] viewRows ) {
        // Each cell goes through prepareRenderer, so the text as the table formats it (numbers,
        // dates, checkboxes) is measured, not the raw value; the intercell spacing is added since
        // the column width includes it.
        int spacing = table.getIntercellSpacing().width;
        int max = 0;
        for ( int viewRow : viewRows ) {
            Component c = table.prepareRenderer( table.getCellRenderer( viewRow, viewCol ), viewRow, viewCol );
            max = Math.max( max, c.getPreferredSize().width + spacing );
        }
        return max;
    }

    /**
     * The view rows measured by "fit column widths": all rows up to
     * {@link #MAX_CONTENT_FIT_ROWS}, otherwise the first and last 1000 rows plus an even spread
     * over the table and the rows currently on screen.
     */
    static int[] contentSampleRows( JTable table ) {
        int n = table.getRowCount();
        // Up to 3000 rows every view row is measured.
        if ( n <= MAX_CONTENT_FIT_ROWS ) {
            int[] all = new int[n];
            for ( int i = 0; i < n; i++ ) {
                all[i] = i;
            }
            return all;
        }
        TreeSet<Integer> rows = new TreeSet<>();
        int edge = 1000;                                // First and last 1000 rows
        // Above 3000 rows the TreeSet drops duplicates and keeps the rows sorted. Example n =
        // 10000: rows 0 to 999 and 9000 to 9999, then 1000 spread rows i * 10000 / 1000 = 0, 10,
        // ..., 9990, many of which coincide with the edge rows.
        for ( int i = 0; i < edge; i++ ) {
            rows.add( i );
            rows.add( n - 1 - i );
        }
        int spread = MAX_CONTENT_FIT_ROWS - 2 * edge;   // Remaining budget: evenly spaced rows
        for ( int i = 0; i < spread; i++ ) {
            // The long multiplication keeps i * n from overflowing int for very large tables; the
            // result stays below n because i < spread.
            rows.add( (int) ( (long) i * n / spread ) );
        }
        // The rows currently on screen are added, so what the user sees is always measured.
        Rectangle visible = table.getVisibleRect();
        if ( visible.height > 0 ) {
            int first = table.rowAtPoint( visible.getLocation() );
            // rowAtPoint of the bottom visible pixel is -1 when the visible area reaches below the
            // last row; the range then runs to the end. It is also capped at 3001 rows past the
            // first visible one.
            int last = table.rowAtPoint( new Point( visible.x, visible.y + visible.height - 1 ) );
            if ( first >= 0 ) {
                if ( last < 0 ) last = n - 1;
                last = Math.min( last, first + MAX_CONTENT_FIT_ROWS );
                for ( int r = first; r <= last; r++ ) {
                    rows.add( r );
                }
            }
        }
        return rows.stream().mapToInt( Integer::intValue ).toArray();
    }

    /**
     * Makes sure a model column can store values written in <code>desired</code> format, converting
     * the column's format on the fly (same as "Set Column Format" in the header right-click menu)
     * if needed and if the user agrees.
     *
     * <p>Use this before any operation that writes values of a known format into
     * a column (e.g., <code>setValueAt</code> with booleans).</p>
     *
     * @param parent      component to anchor the confirmation dialog to
     * @param table       table showing the column
     * @param modelColumn model column index to check
     * @param desired     the element class the coming operation writes
     * @return <code>true</code> if the column now has format <code>desired</code> (or already had);
     *         <code>false</code> if the model can't change formats, the user declined the conversion,
     *         or the format could not be changed
     */
    public static boolean offerColumnFormatChange( Component parent, JTable table, int modelColumn, Class<?> desired ) {
        TableModel model = table.getModel();
        Class<?> current = model.getColumnClass( modelColumn );
        // isAssignableFrom accepts subclasses: desired Number with an Integer column returns true
        // without asking.
        if ( desired.isAssignableFrom( current ) ) return true;
        // Models that cannot change formats are refused without showing a dialog.
        if ( !(model instanceof ColumnFormatModel) ) return false;

        String colName = model.getColumnName( modelColumn );
        int choice = JOptionPane.showConfirmDialog( parent,
                "Column '" + colName + "' currently has format " + current.getSimpleName() + ", but this operation writes " + desired.getSimpleName() + " values.\nConvert the column format now? (Same as right-clicking the column header.)",
                "Change Column Format?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
        // Anything but Yes, including closing the dialog, declines.
        if ( choice != JOptionPane.YES_OPTION ) return false;

        ((ColumnFormatModel) model).setColumnClass( modelColumn, desired );
        // The class is re-read from the table's current model, as the ColumnFormatModel contract
        // asks; a model that ignored the request yields false.
        return desired.isAssignableFrom( table.getModel().getColumnClass( modelColumn ) );
    }

    /**
     * True while the task of any executeBulkEdit runs; each call saves and restores it, so nested
     * bulk edits leave it true until the outermost one ends.
     */
    public static boolean isGlobalBulkEdit = false;
    /**
     * Incremented once at the start of every executeBulkEdit call, nested or not, so code
     * comparing two readings can tell whether a new bulk edit began in between.
     */
    public static int bulkEditGeneration = 0;

    /**
     * Executes a bulk edit operation on a live JTable.
     *
     * To avoid one table event per changed cell, it:
     *   1. Extracts the `AbstractTableModel` and snapshots its `TableModelListener`s.
     *   2. Removes those listeners, muting all events fired during the edit.
     *   3. Executes the write operations (`bulkTask`).
     *   4. Restores the listeners and fires a single `tableDataChanged` event (unless this call
     *       is nested inside another bulk edit).
     * 
     *
     * @param table The JTable to run the bulk edit on.
     * @param bulkTask Logic performing modifications on the model.
     */
    public static void executeBulkEdit(JTable table, Runnable bulkTask) {
        TableModel model = table.getModel();
        
        // Only AbstractTableModel exposes its listener list; other models run the task with their
        // listeners attached and get no final event, only the repaint.
        AbstractTableModel absModel = (model instanceof AbstractTableModel) ? (AbstractTableModel) model : null;
        TableModelListener[] listeners = (absModel != null) ? absModel.getTableModelListeners() : new TableModelListener[0];
        
        // Strip listeners
        if (absModel != null) {
            // The listeners (JTable itself among them) are detached, so the per-cell events fired
            // by setValueAt during the task reach nobody.
            for (TableModelListener l : listeners) {
                absModel.removeTableModelListener(l);
            }
        }
        
        boolean prevFlag = isGlobalBulkEdit;
        isGlobalBulkEdit = true;
        
        // Marks that a new bulk edit has started
        bulkEditGeneration++;
        
        // finally restores the flag and listeners even if the task throws; the data-changed event
        // is then still fired for whatever was written.
        try {
            bulkTask.run();
        } finally {
            isGlobalBulkEdit = prevFlag;
            
            // RESTORE LISTENERS AND FIRE DATA CHANGE
            if (absModel != null) {
                for (TableModelListener l : listeners) {
                    // In a nested call the snapshot holds only what the outer call left attached,
                    // so restoring it keeps the outer call's muting in place.
                    absModel.addTableModelListener(l);
                }
                // Only the outermost bulk edit fires the event
                if (!isGlobalBulkEdit) {
                    // prevFlag is true in a nested call, so only the outermost call fires; one
                    // tableDataChanged lets every listener refresh once for the whole edit.
                    absModel.fireTableDataChanged();
                }
            }
            
            // Force one single visual update for the user
            table.repaint();
        }
    }

    /**
     * Checks if a prospective table cell edit represents an unedited duplicate of the cell's existing value.
     * @param model The underlying TableModel of the Table.
     * @param newValue The new data object typed by the user.
     * @param row The row index being edited.
     * @param column The column index being edited.
     * @return True if no explicit modification occurred, false otherwise.
     */
    public static boolean isUnchangedEdit(TableModel model, Object newValue, int row, int column) {
        // Compares the text forms, treating null as empty. Example: an Integer 5 against the typed
        // String "5" counts as unchanged, and so does null against "".
        Object oldValue = model.getValueAt(row, column);
        String oldStr = (oldValue == null) ? "" : oldValue.toString();
        String newStr = (newValue == null) ? "" : newValue.toString();
        return oldStr.equals(newStr);
    }

    // ==================================================================
    // Dialog close handling
    // ==================================================================

    /** Decision made on the "unsaved changes" close prompt. */
    public enum CloseDecision {
        /**
         * Returned by confirmUnsavedChanges; what each decision does is up to the calling dialog.
         */
        SAVE_AND_CLOSE,
        DISCARD,
        CANCEL
    }

    /**
     * A time predicate built from a column's filter text (e.g. "08:00:00-08:30:00", ">=09:00:00").
     *
     * @param seconds the cell's time in seconds
     */
    @FunctionalInterface
    public interface TimeExpression {
        /**
         * Called with a cell already converted to seconds; createTimeFilter drops NaN cells before
         * calling it.
         */
        boolean matches( double seconds );
    }

    /**
     * Asks the user how to proceed with unsaved changes when closing a dialog.
     *
     * @param parent component to anchor the dialog to
     * @return the user's decision; closing the prompt counts as {@link CloseDecision#CANCEL}
     */
    public static CloseDecision confirmUnsavedChanges( Component parent ) {
        Object[] options = { "Save and Close", "Discard Changes", "Cancel" };
        int result = JOptionPane.showOptionDialog( parent,
                "You have unsaved changes. What would you like to do?\n\n- Save and Close: keep your changes and close.\n- Discard Changes: revert everything done in this dialog and close.\n- Cancel: go back and keep editing.\n\nNote: on discard, any map edits made after your first dialog edit may also be reverted.",
                "Unsaved Changes", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0] );
        // The index of the pressed button maps to the decision; closing the window returns
        // CLOSED_OPTION (-1), which falls to default.
        switch ( result ) {
            case 0: return CloseDecision.SAVE_AND_CLOSE;
            case 1: return CloseDecision.DISCARD;
            default: return CloseDecision.CANCEL;
        }
    }

    /**
     * Parses a time value into seconds. Accepts hh:mm:ss (negative hours included, with or without
     * a leading "Offset:" marker) as well as a plain decimal second count. Returns NaN if unparsable.
     */
    public static double parseTimeToSeconds( String s ) {
        if ( s == null ) return Double.NaN;
        // The marker is removed wherever it occurs, then the text is trimmed. Example: "Offset:
        // -01:30:00" becomes "-01:30:00".
        s = s.replace( "Offset:", "" ).trim();
        Matcher m = TIME_VALUE.matcher( s );
        if ( m.matches() ) {
            // The sign is taken from the text, not from h: for "-00:30:00" the hours parse as -0.0
            // and would lose it. Example: "-01:30:00" gives 1 * 3600 + 30 * 60 = 5400, returned as
            // -5400.
            boolean isNegative = s.startsWith( "-" );
            double h = Double.parseDouble( m.group( 1 ) );
            double min = Double.parseDouble( m.group( 2 ) );
            double sec = Double.parseDouble( m.group( 3 ) );
            double total = Math.abs( h ) * 3600.0 + min * 60.0 + sec;
            return isNegative ? -total : total;
        }
        // Text that is not hh:mm:ss is tried as plain seconds, such as "3600" or "12.5"; anything
        // else yields NaN.
        try {
            return Double.parseDouble( s );
        } catch ( NumberFormatException e ) {
            return Double.NaN;
        }
    }

    /**
     * Whole-string match: an optional minus, any number of hour digits, then exactly two digits
     * each for minutes and seconds.
     */
    private static final Pattern TIME_VALUE = Pattern.compile( "^(-?\\d+):(\\d{2}):(\\d{2})$" );

    /** @return whether the text contains a hh:mm:ss time (e.g. "08:00:00", "Offset: -01:30:00") */
    private static boolean looksLikeATime( String text ) {
        // Uses find rather than a full match, so a time anywhere in the text counts and operator
        // prefixes and ranges pass; a bare "3600" does not and is left to other filters.
        return Pattern.compile( "-?\\d+:\\d{2}:\\d{2}" ).matcher( text ).find();
    }

    /**
     * Parses a user time filter into a predicate: "lo-hi" range (interior dash only, so negative
     * hours stay usable), ">", ">=", "<", "<=" bound, or an exact time. Returns null if the text
     * does not look like a time filter. This is the rule behind {@link #createTimeFilter(String, int)}.
     */
    public static TimeExpression parseTimeExpression( String text ) {
        if ( text == null ) return null;
        text = text.trim();

        // Only text containing an hh:mm:ss time is a time filter.
        if ( text.isEmpty() || !looksLikeATime( text ) ) return null;

        String op = null;
        // Two-character operators are tested before one-character ones, otherwise ">=08:00:00"
        // would be read as ">" with the text "=08:00:00".
        if ( text.startsWith( ">=" ) ) {
            op = ">=";
            text = text.substring( 2 ).trim();
        } else if ( text.startsWith( "<=" ) ) {
            op = "<=";
            text = text.substring( 2 ).trim();
        } else if ( text.startsWith( ">" ) ) {
            op = ">";
            text = text.substring( 1 ).trim();
        } else if ( text.startsWith( "<" ) ) {
            op = "<";
            text = text.substring( 1 ).trim();
        }
        if ( op != null ) {
            // Example: ">=09:00:00" gives bound 32400 and keeps cells of at least 32400 seconds; a
            // bound that does not parse rejects the whole filter with null.
            double bound = parseTimeToSeconds( text );
            if ( Double.isNaN( bound ) ) return null;
            final String finalOp = op;
            // The operator is copied to a final local for the lambda; the switch is evaluated per
            // cell.
            return cell -> switch ( finalOp ) {
                case ">=" -> cell >= bound;
                case "<=" -> cell <= bound;
                case ">" -> cell > bound;
                default -> cell < bound;
            };
        }

        // Range "min-max" (an interior dash; a leading "-" belongs to a negative time)
        int sepIdx = text.indexOf( '-', 1 );
        // Searching from index 1 skips a leading minus. Example: "08:00:00-08:30:00" splits at
        // index 8 into 28800 to 30600; "-01:00:00-00:30:00" splits at index 9 into -3600 to 1800.
        // If either side fails to parse, the text falls through to the exact match.
        if ( sepIdx > 0 ) {
            double min = parseTimeToSeconds( text.substring( 0, sepIdx ).trim() );
            double max = parseTimeToSeconds( text.substring( sepIdx + 1 ).trim() );
            if ( !Double.isNaN( min ) && !Double.isNaN( max ) ) {
                // Both ends are inclusive.
                return cell -> cell >= min && cell <= max;
            }
        }

        // Exact time (decimal seconds or hh:mm:ss)
        double exact = parseTimeToSeconds( text );
        // An exact filter keeps only cells that parse to the very same number of seconds.
        if ( Double.isNaN( exact ) ) return null;
        return cell -> cell == exact;
    }

    /**
     * Builds a row filter for a time column from the filter text. Accepts "lo-hi" ranges (interior
     * dash, so negative hours remain usable), the ">", ">=", "<", "<=" comparison operators, and an
     * exact hh:mm:ss / seconds value. Returns null if the text does not look like a time filter
     * (the caller should then fall back to a plain text search).
     */
    public static RowFilter<Object, Object> createTimeFilter( String text, int columnIndex ) {
        // Without a time expression there is no filter, which tells buildColumnFilter to try the
        // next grammar.
        TimeExpression expression = parseTimeExpression( text );
        if ( expression == null ) return null;
        return new RowFilter<Object, Object>() {
            @Override
            public boolean include( Entry<? extends Object, ? extends Object> entry ) {
                // The cell is taken as text, so time cells stored as strings or as numbers both go
                // through parseTimeToSeconds; cells that do not parse are excluded.
                String value = entry.getStringValue( columnIndex );
                double cellSeconds = parseTimeToSeconds( value );
                return !Double.isNaN( cellSeconds ) && expression.matches( cellSeconds );
            }
        };
    }

    /**
     * Builds a row filter for a column from its filter text, in the following sequence:
     *
     *   1. Numeric columns — {@link #createNumericFilter(String, int)}, if the text parses as a
     *       numeric filter.
     *   2. Time filters — {@link #createTimeFilter(String, int)} ("lo-hi" range,
     *       ">", ">=", "<", "<=" comparisons, or an exact hh:mm:ss / seconds value).
     *   3. Everything else — a case-insensitive match of the literal text anywhere in the cell value.
     *
     * @param text        the raw filter text
     * @param columnIndex the model column index the filter is bound to
     * @param columnClass optional element class of the column; numeric columns try the numeric grammar first
     *
     * @return a filter for the column, or null if the text is blank (= no filtering)
     */
    public static RowFilter<Object, Object> buildColumnFilter( String text, int columnIndex, Class<?> columnClass ) {
        // Null or blank text means no filter for this column.
        if ( text == null ) return null;
        text = text.trim();
        if ( text.isEmpty() ) return null;

        // Numeric columns: dedicated numeric grammar (ranges, comparison operators, exact values).
        if ( columnClass != null && Number.class.isAssignableFrom( columnClass ) ) {
            // The numeric grammar is tried only for Number columns; text it cannot parse, such as
            // "abc", falls through to time and substring matching.
            RowFilter<Object, Object> numericFilter = createNumericFilter( text, columnIndex );
            if ( numericFilter != null ) return numericFilter;
        }

        // Time filtering takes precedence over generic substring matching.
        RowFilter<Object, Object> timeFilter = createTimeFilter( text, columnIndex );
        // Time-looking text never reaches the substring search. Otherwise the last line applies:
        // Pattern.quote makes '.', '(' or '*' match literally, (?i) ignores case, and regexFilter
        // finds the text anywhere in the cell.
        if ( timeFilter != null ) return timeFilter;

        // Default: case-insensitive substring search for the quoted (literal) filter text.
        return RowFilter.regexFilter( "(?i)" + Pattern.quote( text ), columnIndex );
    }

    /**
     * Evaluates a column's filter text as a numeric predicate: plain equality, ">", ">=", "<",
     * "<=" comparison, or an "lo-hi" range. Returns null if the text does not parse as a numeric
     * filter (the caller should then fall back to a plain text search).
     */
    public static RowFilter<Object, Object> createNumericFilter( String text, int columnIndex ) {
        // Each branch parses its bound right away, so a bad number throws NumberFormatException
        // once, here, and the method returns null instead of a filter.
        text = text.trim();
        try {
            // Two-character operators first, as in the time grammar; cells that are not Number
            // instances never pass a comparison filter.
            if ( text.startsWith( ">=" ) ) {
                final double bound = Double.parseDouble( text.substring( 2 ).trim() );
                return new RowFilter<Object, Object>() {
                    @Override
                    public boolean include( Entry<? extends Object, ? extends Object> entry ) {
                        Object value = entry.getValue( columnIndex );
                        return value instanceof Number && ((Number) value).doubleValue() >= bound;
                    }
                };
            }
            if ( text.startsWith( "<=" ) ) {
                final double bound = Double.parseDouble( text.substring( 2 ).trim() );
                return new RowFilter<Object, Object>() {
                    @Override
                    public boolean include( Entry<? extends Object, ? extends Object> entry ) {
                        Object value = entry.getValue( columnIndex );
                        return value instanceof Number && ((Number) value).doubleValue() <= bound;
                    }
                };
            }
            if ( text.startsWith( ">" ) ) {
                final double bound = Double.parseDouble( text.substring( 1 ).trim() );
                return new RowFilter<Object, Object>() {
                    @Override
                    public boolean include( Entry<? extends Object, ? extends Object> entry ) {
                        Object value = entry.getValue( columnIndex );
                        return value instanceof Number && ((Number) value).doubleValue() > bound;
                    }
                };
            }
            if ( text.startsWith( "<" ) ) {
                final double bound = Double.parseDouble( text.substring( 1 ).trim() );
                return new RowFilter<Object, Object>() {
                    @Override
                    public boolean include( Entry<? extends Object, ? extends Object> entry ) {
                        Object value = entry.getValue( columnIndex );
                        return value instanceof Number && ((Number) value).doubleValue() < bound;
                    }
                };
            }
            // Range "min-max" (an interior dash only, so a leading "-" of a negative number stays usable)
            int sepIdx = text.indexOf( '-', 1 );
            // Example: "5-10" keeps cells from 5 to 10 inclusive; "-10--5" splits at index 3 into
            // -10 and -5; "-5" has no interior dash and is taken as an exact value. "5-" has an
            // empty side, is tried as an exact number, fails to parse and yields null.
            if ( sepIdx > 0 ) {
                String left = text.substring( 0, sepIdx ).trim();
                String right = text.substring( sepIdx + 1 ).trim();
                if ( !left.isEmpty() && !right.isEmpty() ) {
                    final double min = Double.parseDouble( left );
                    final double max = Double.parseDouble( right );
                    return new RowFilter<Object, Object>() {
                        @Override
                        public boolean include( Entry<? extends Object, ? extends Object> entry ) {
                            Object value = entry.getValue( columnIndex );
                            if ( value instanceof Number ) {
                                double num = ((Number) value).doubleValue();
                                return num >= min && num <= max;
                            }
                            return false;
                        }
                    };
                }
            }
            double exactValue = Double.parseDouble( text );
            // numberFilter with EQUAL keeps rows whose Number cell compares equal to the value;
            // cells that are not numbers are excluded.
            return RowFilter.numberFilter( RowFilter.ComparisonType.EQUAL, exactValue, columnIndex );
        } catch ( NumberFormatException e ) {
            return null;
        }
    }

    /**
     * Clears every text field of the table's filter panel. The panel is registered under
     * the "filterPanel" table client property by {@link #rebuildFilterPanel}.
     */
    private static void clearAllFilters( JTable table ) {
        // The panel is found through the client property set by rebuildFilterPanel; a table
        // without one is left unchanged.
        Object filterPanel = table.getClientProperty( "filterPanel" );
        if ( filterPanel instanceof Container ) {
            clearTextFieldsRecursively( (Container) filterPanel );
        }
    }

    private static void clearTextFieldsRecursively( Container container ) {
        // Walks nested containers, so fields inside sub-panels are reached too.
        for ( Component comp : container.getComponents() ) {
            if ( comp instanceof JTextField ) {
                // Only fields holding text are cleared; setText goes through the document, so its
                // listeners react as if the user had deleted the text and the filters update.
                if ( !((JTextField) comp).getText().isEmpty() ) {
                    ((JTextField) comp).setText( "" );
                }
            } else if ( comp instanceof Container ) {
                clearTextFieldsRecursively( (Container) comp );
            }
        }
    }

    // ==================================================================
    // Selection emphasis & pinned rows
    // ==================================================================

    /** Soft yellow for "pinned" / checked rows — clearly distinct from any plain selection tint. */
    public static final Color PINNED_ROW_COLOR = new Color( 255, 245, 180 );

    /**
     * Marker client property telling updateCheckboxMenuEnabled which popup items to enable or
     * disable; other items in the same popup are left alone.
     */
    private static final String CHECKBOX_MENU_ITEM = "mstudio.checkboxSelectionItem";

    /**
     * Sets up custom selection and renderer styling for a JTable based on the hierarchy:
     * 1. Search matches: orange (current match) and light orange (other matches).
     * 2. Cell selection: standard high-contrast selection colors.
     * 3. Row selection: lightly tinted background colors (blended selection color).
     * 4. Pinned (checked) rows that are not selected: soft yellow (`PINNED_ROW_COLOR`).
     * 5. Otherwise: the table's background and foreground colors.
     * Boolean columns get checkbox drawing (PinIcon for empty-named columns).
     */
    public static void applySelectionRenderers(JTable table) {
        // Every table styled here also gets Ctrl+F search, Ctrl+V paste and the selection count footer.
        setupCtrlFSearch( table );
        setupPasteShortcut( table );
        TableSelectionCountFooter.install( table );
        
        // 1. Standard Background/Foreground precedence renderer
        DefaultTableCellRenderer standardRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // super sets up the label (text, font, focus border); applyColors then replaces
                // background and foreground by the precedence rules, so the default renderer's
                // colours never show.
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                applyColors(table, c, isSelected, row);
                return c;
            }
        };

        // One instance serves all common value classes, because JTable picks renderers by column
        // class and would otherwise use its own number, date or object renderers without the
        // colouring.
        table.setDefaultRenderer(Object.class, standardRenderer);
        table.setDefaultRenderer(Integer.class, standardRenderer);
        table.setDefaultRenderer(Double.class, standardRenderer);
        table.setDefaultRenderer(String.class, standardRenderer);
        table.setDefaultRenderer(Number.class, standardRenderer);
        table.setDefaultRenderer(Long.class, standardRenderer);
        table.setDefaultRenderer(Float.class, standardRenderer);
        table.setDefaultRenderer(Short.class, standardRenderer);
        table.setDefaultRenderer(Byte.class, standardRenderer);
        table.setDefaultRenderer(BigDecimal.class, standardRenderer);
        table.setDefaultRenderer(Date.class, standardRenderer);

        // 2. Boolean checkbox renderer
        final JCheckBox pinRenderer = new JCheckBox();
        // Two reusable checkbox stamps: one with pin icons for unnamed columns, one plain. Opaque
        // so the background set by applyColors is painted, and borderless so the cell shows no
        // box.
        pinRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    	pinRenderer.setBorderPainted( false );
        pinRenderer.setOpaque(true);
        pinRenderer.setIcon(new PinIcon(false));
        pinRenderer.setSelectedIcon(new PinIcon(true));

        final JCheckBox standardBooleanRenderer = new JCheckBox();
        standardBooleanRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    	standardBooleanRenderer.setBorderPainted( false );
        standardBooleanRenderer.setOpaque(true);
        
        table.setDefaultRenderer(Boolean.class, new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // A null cell is drawn unchecked. A column counts as the pin column when its name
                // is the empty string; a null name does not count.
                boolean checked = (value != null) && (Boolean) value;
                boolean isPinCol = table.getColumnName(column) != null && table.getColumnName(column).isEmpty();
                JCheckBox renderer = isPinCol ? pinRenderer : standardBooleanRenderer;
                renderer.setSelected(checked);
                
                // The same precedence rules as for text cells apply, so the checkbox cell of a
                // pinned row is yellow too.
                applyColors(table, renderer, isSelected, row);
                return renderer;
            }
        });
    }

     /**
     * Applies color and selection precedence rules to renderer components.
     */
    private static void applyColors(JTable table, Component c, boolean isSelected, int viewRow) {
    	// Notifies the selection count footer that the table is being painted.
    	TableSelectionCountFooter.tablePainted( table );
        // The search state is read per painted cell from client properties written by the Ctrl+F
        // bar, as view row indexes.
        Object curObj = table.getClientProperty("searchCurrentRow");
        Object matchObj = table.getClientProperty("searchMatchRows");
        boolean isCurrentMatch = (curObj instanceof Integer) && ((Integer) curObj == viewRow);
        boolean isSearchMatch = (matchObj instanceof Set) && ((Set<?>) matchObj).contains( viewRow );
        
        // Search highlights return early, so they hide selection, pin and normal colours; the
        // current match gets a stronger orange than the other matches.
        if ( isCurrentMatch ) {
            // Current match row: orange background along the whole row.
            c.setBackground( new Color( 255, 150, 50 ) );
            c.setForeground(Color.BLACK);
            return;
        }
        
        if ( isSearchMatch ) {
            // Other matches: light orange background.
            c.setBackground( new Color( 255, 213, 130 ) );
            c.setForeground(Color.BLACK);
            return;
        }

        boolean isChecked = false;
        // The pin state is asked with the model row; the selection checks below use the view row.
        int modelRow = table.convertRowIndexToModel(viewRow);
        if (table.getModel() instanceof SelectableTableModel) {
            isChecked = ((SelectableTableModel) table.getModel()).isRowChecked(modelRow);
        }
        
        boolean isRowSelected = table.isRowSelected(viewRow);

        // isSelected comes from JTable for the cell itself and isRowSelected for its row; with
        // column selection on, a selected row can hold unselected cells, which get the lighter
        // tint. Selection is tested before pinning, so a pinned row shows as selected while it is
        // selected.
        if (isSelected) {
            // Cell is individually selected: apply full strong selection colors
            c.setBackground(table.getSelectionBackground());
            c.setForeground(table.getSelectionForeground());
        } else if (isRowSelected) {
            // Row is selected (but cell is not): apply light tinted version
            // of the table background and selection background
            Color bg = table.getBackground();
            Color selBg = table.getSelectionBackground();
            
            // Blend 80% of background with 20% of selection color
            Color lightSelectionColor = new Color(
                (int) (bg.getRed() * 0.8 + selBg.getRed() * 0.2),
                (int) (bg.getGreen() * 0.8 + selBg.getGreen() * 0.2),
                (int) (bg.getBlue() * 0.8 + selBg.getBlue() * 0.2)
            );
            // Example: white background (255, 255, 255) and selection colour (0, 120, 215) give
            // (204, 228, 247).
            c.setBackground(lightSelectionColor);
            c.setForeground(table.getForeground());
        } else if (isChecked) {
            // Row is checked/pinned, and not selected: apply yellowish highlight.
            c.setBackground(PINNED_ROW_COLOR);
            c.setForeground(Color.BLACK);
        } else {
            // Normal/unselected row
            c.setBackground(table.getBackground());
            c.setForeground(table.getForeground());
        }
    }

    /**
     * Installs an ESCAPE key binding on the table that cancels an active cell edit, or otherwise
     * clears the table's selection.
     */
    public static void setupSelectionClearOnEscape(JTable table) {
        // Bound in the ancestor-of-focused map, so the key also works while focus is in a child
        // such as the cell editor.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeAction");
        table.getActionMap().put("escapeAction", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The first Escape cancels the edit and drops the typed value; only an Escape with
                // no active edit clears the selection.
                if (table.isEditing()) {
                    table.getCellEditor().cancelCellEditing();
                } else {
                    table.clearSelection();
                }
            }
        });
    }

    /**
     * Installs a boolean cell editor that commits a checkbox click immediately. In pin columns
     * (empty column name) of a {@link SelectableTableModel}, the click sets the row's pinned state
     * directly in the model and cancels the edit; in other boolean columns it stops editing, so
     * the value is written at once.
     */
    public static void setupImmediateCheckboxEdit(JTable table) {
        final JCheckBox checkBox = new JCheckBox();
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.setOpaque(true);

        // Subclassed to switch the checkbox icons per column each time an edit starts, since one
        // checkbox instance serves all boolean columns.
        final DefaultCellEditor booleanEditor = new DefaultCellEditor(checkBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // Apply renderer icons to the checkbox to match standard rendering.
                boolean isPinCol = table.getColumnName(column) != null && table.getColumnName(column).isEmpty();
                if (isPinCol) {
                    checkBox.setIcon(new PinIcon(false));
                    checkBox.setSelectedIcon(new PinIcon(true));
                } else {
                    checkBox.setIcon(null);
                    checkBox.setSelectedIcon(null);
                }
                
                Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
                // The editor gets the same colours as the renderer, so the cell keeps its look
                // while it is being edited.
                applyColors(table, c, isSelected, row);
                return c;
            }
        };
        
        // The action listener fires on the click itself, so the edit ends at once instead of
        // waiting for Enter or a focus change.
        checkBox.addActionListener(e -> {
            int row = table.getEditingRow();
            int col = table.getEditingColumn();
            // With no editing cell known, stopping the edit is all that is left to do.
            if (row == -1 || col == -1) {
                booleanEditor.stopCellEditing();
                return;
            }

            // Pin column of a selectable model: write the pinned state directly and cancel the edit.
            if (table.getColumnName(col) != null && table.getColumnName(col).isEmpty() && 
                table.getModel() instanceof SelectableTableModel) {
                // For the pin column of a selectable model the state goes straight to
                // setRowChecked with the model row, and the edit is cancelled so JTable does not
                // also call setValueAt with the checkbox value.
                int modelRow = table.convertRowIndexToModel(row);
                ((SelectableTableModel) table.getModel()).setRowChecked(modelRow, checkBox.isSelected());

                booleanEditor.cancelCellEditing();

                table.repaint();
            } else {
                // stopCellEditing commits the checkbox value through JTable.setValueAt, so the
                // model is written at once.
                booleanEditor.stopCellEditing();
            }
        });

        table.setDefaultEditor(Boolean.class, booleanEditor);
    }

    /**
     * Adds standard table context menu items (copy variants, Invert Selection, Clear All Filters,
     * Go to Top/Bottom, column statistics, field calculator) and, for tables with a
     * SelectableTableModel, the bulk pin items (Pin/Unpin Selected Row(s), Unpin All) to a JPopupMenu.
     * The clicked view column is read from the popup's "clickedColumn" client property.
     */
    public static void addStandardContextMenuItems(JPopupMenu popup, JTable table) {
        // The column is read once while the items are built; every action captures that value, -1
        // when the popup carries no clicked column.
        int clickedViewCol = popup.getClientProperty( "clickedColumn" ) != null ? (Integer) popup.getClientProperty( "clickedColumn" ) : -1;

        JMenuItem copyItem = new JMenuItem( "Copy" );
        copyItem.addActionListener( ev -> copyTableSelectionToClipboard( table ) );
        popup.add( copyItem );

        JMenuItem copyColItem = new JMenuItem( "Copy Column" );
        // With -1, copyColumn returns without touching the clipboard.
        copyColItem.addActionListener( ev -> copyColumn( table, clickedViewCol ) );
        popup.add(copyColItem);

        JMenuItem copyHeadersItem = new JMenuItem( "Copy with Headers" );
        copyHeadersItem.addActionListener( ev -> copySelectionWithHeaders( table ) );
        popup.add( copyHeadersItem );

        JMenuItem copyRowsItem = new JMenuItem( "Copy Entire Row(s)" );
        copyRowsItem.addActionListener( ev -> copyEntireRows( table ) );
        popup.add( copyRowsItem );

        popup.add( new JSeparator() );

        JMenuItem invertItem = new JMenuItem( "Invert Selection" );
        invertItem.addActionListener( ev -> invertRowSelection( table ) );
        popup.add( invertItem );

        JMenuItem clearFiltersItem = new JMenuItem( "Clear All Filters" );
        clearFiltersItem.addActionListener( ev -> clearAllFilters( table ) );
        popup.add( clearFiltersItem );

        JMenuItem goToTopItem = new JMenuItem( "Go to Top" );
        goToTopItem.setIcon( new SortArrowIcon( true ) );
        goToTopItem.addActionListener( ev -> scrollToEdge( table, true ) );
        popup.add( goToTopItem );

        JMenuItem goToBottomItem = new JMenuItem( "Go to Bottom" );
        goToBottomItem.setIcon( new SortArrowIcon( false ) );
        goToBottomItem.addActionListener( ev -> scrollToEdge( table, false ) );
        popup.add( goToBottomItem );

        // Column statistics only when a clicked column is known.
        if ( clickedViewCol >= 0 ) {
            // The class comes from the model column, so the numeric or categorical choice follows
            // the data after column moves.
            int modelCol = table.convertColumnIndexToModel( clickedViewCol );
            Class<?> colClass = table.getModel().getColumnClass( modelCol );
            JMenuItem statsItem = new JMenuItem( "Column Statistics for Selected Elements…" );
            if ( Number.class.isAssignableFrom( colClass ) ) {
                statsItem.addActionListener( ev -> showColumnStatistics( table, clickedViewCol ) );
            } else {
                statsItem.addActionListener( ev -> showCategoricalStatistics( table, clickedViewCol ) );
            }
            popup.add( statsItem );
        }

        // Field calculator, preset to the clicked column (-1 if none).
        if ( hasEditableColumn( table ) ) {
            // Offered whenever any named column is editable; the clicked column, or -1, is passed
            // on as it is.
            popup.add( new JSeparator() );
            JMenuItem editValuesItem = new JMenuItem( "Edit Values Using an Operator…" );
            editValuesItem.setIcon( new FxIcon( 16 ) );
            editValuesItem.addActionListener( ev -> showFieldCalculator( table, clickedViewCol ) );
            popup.add( editValuesItem );
        }

        if ( table.getModel() instanceof SelectableTableModel ) {
            SelectableTableModel model = (SelectableTableModel) table.getModel();
            popup.add( new JSeparator() );

            JMenuItem addSelItem = new JMenuItem( "Pin Selected Row(s)" );
            addSelItem.setIcon( new PinIcon( true ) );
            addSelItem.addActionListener( ev -> bulkPin( table, model, true ) );
            popup.add( addSelItem );

            JMenuItem remSelItem = new JMenuItem( "Unpin Selected Row(s)" );
            remSelItem.setIcon( new PinIcon( false ) );
            remSelItem.addActionListener( ev -> bulkPin( table, model, false ) );
            popup.add( remSelItem );

            JMenuItem unpinAllItem = new JMenuItem( "Unpin All" );
            unpinAllItem.setIcon( new PinIcon( false ) );
            unpinAllItem.addActionListener( ev -> unpinAll( table, model ) );
            popup.add( unpinAllItem );
        }
    }

    /**
     * Sets one checkbox column to a value for a set of view rows.
     *
     * <p>Each view row is mapped to its model row ({@link JTable#convertRowIndexToModel}), so the
     * result is independent of sorting and filtering. Rows out of range, read-only cells and cells
     * already holding the value are skipped.</p>
     *
     * @param table       the table whose rows are affected
     * @param modelColumn model column holding the checkboxes
     * @param viewRows    the view rows to operate on
     * @param value       <code>true</code> to check, <code>false</code> to uncheck
     * @return the number of rows actually changed (0 if nothing was editable or already in that state)
     */
    public static int setCheckboxForRows( JTable table, int modelColumn, int[] viewRows, boolean value ) {
        if ( table == null || viewRows == null || viewRows.length == 0 ) return 0;
        TableModel model = table.getModel();
        if ( modelColumn < 0 || modelColumn >= model.getColumnCount() ) return 0;

        // Commit a running cell edit first, since the model is written directly below.
        if ( table.isEditing() && table.getCellEditor() != null ) {
            // Stopping first commits the edited value, so the equality check and the writes below
            // see the model as the user last set it.
            table.getCellEditor().stopCellEditing();
        }

        // Boxed once so equals compares against the cell's Boolean; a null cell equals neither
        // value and is written.
        Boolean newValue = value;
        int changed = 0;
        for ( int viewRow : viewRows ) {
            // Example: viewRows {0, 3, 99} on a 50-row view skips 99; of the rest, read-only cells
            // and cells already holding the value are skipped and not counted.
            if ( viewRow < 0 || viewRow >= table.getRowCount() ) continue;
            int modelRow = table.convertRowIndexToModel( viewRow );          // Target model row (sort/filter-independent)
            if ( !model.isCellEditable( modelRow, modelColumn ) ) continue;  // Skip read-only cells
            if ( newValue.equals( model.getValueAt( modelRow, modelColumn ) ) ) continue; // Already in target state
            // Writes go straight to the model, which fires its own event for each row.
            model.setValueAt( newValue, modelRow, modelColumn );
            changed++;
        }
        return changed;
    }

    /**
     * Sets the checkbox column of <i>all</i> currently shown rows (see {@link #setCheckboxForRows}),
     * independent of the row selection.
     *
     * @return the number of rows changed
     */
    public static int setCheckboxForAllShownRows( JTable table, int modelColumn, boolean value ) {
        if ( table == null ) return 0;
        // View indexes 0 to rowCount - 1, so rows hidden by a filter are not touched.
        int[] allShown = new int[table.getRowCount()];
        for ( int i = 0; i < allShown.length; i++ ) {
            allShown[i] = i;
        }
        return setCheckboxForRows( table, modelColumn, allShown, value );
    }

    /**
     * Checks if the row selection contains at least one editable checkbox. It only <i>reads</i>
     * the selection, so it is safe to call while a context menu is opening.
     *
     * @param table       the table whose selection is inspected
     * @param modelColumn model column holding the checkboxes
     * @return true if at least one selected row offers an editable cell in <code>modelColumn</code>
     */
    public static boolean hasEditableCheckboxInSelection( JTable table, int modelColumn ) {
        if ( table == null ) return false;
        TableModel model = table.getModel();
        if ( modelColumn < 0 || modelColumn >= model.getColumnCount() ) return false;

        // Only reads selection and model; nothing is written.
        for ( int viewRow : table.getSelectedRows() ) {
            if ( viewRow < 0 || viewRow >= table.getRowCount() ) continue;
            if ( model.isCellEditable( table.convertRowIndexToModel( viewRow ), modelColumn ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the checked checkboxes of a boolean column over <i>all</i> model rows,
     * regardless of sort or filter state.
     *
     * @param model       the table model holding the checkboxes
     * @param modelColumn model column holding the checkboxes
     * @return the number of model rows whose checkbox is <code>true</code>
     */
    public static int countCheckedRows( TableModel model, int modelColumn ) {
        if ( model == null || modelColumn < 0 || modelColumn >= model.getColumnCount() ) return 0;

        int checked = 0;
        // Walks model rows, so rows hidden by a filter are counted too; only Boolean.TRUE counts,
        // null or other values do not.
        for ( int row = 0; row < model.getRowCount(); row++ ) {
            if ( Boolean.TRUE.equals( model.getValueAt( row, modelColumn ) ) ) {
                checked++;
            }
        }
        return checked;
    }

    /**
     * Installs a right-click menu on a table with two items that check resp. uncheck the checkbox
     * column for the selected rows (via {@link #setCheckboxForRows}). {@link #updateCheckboxMenuEnabled}
     * runs when the popup opens and disables (<b>not</b> hides) the items when no selected row has
     * an editable checkbox.
     *
     * @param table        the table whose selected rows are affected
     * @param modelColumn  model column holding the checkboxes
     * @param checkLabel   label of the check item
     * @param uncheckLabel label of the uncheck item
     * @return the installed popup; <code>null</code> if <code>table</code> is null
     */
    public static JPopupMenu installCheckboxSelectionMenu( JTable table, int modelColumn,
                                                           String checkLabel, String uncheckLabel ) {
        if ( table == null ) return null;
        JPopupMenu popup = new JPopupMenu();

        JMenuItem checkItem = new JMenuItem( checkLabel );
        checkItem.putClientProperty( CHECKBOX_MENU_ITEM, Boolean.TRUE );
        // The selection is read when the item is clicked, after the mouse handler below may have
        // moved it to the clicked row.
        checkItem.addActionListener( ev -> setCheckboxForRows( table, modelColumn, table.getSelectedRows(), true ) );
        popup.add( checkItem );
        
        JMenuItem uncheckItem = new JMenuItem( uncheckLabel );
        uncheckItem.putClientProperty( CHECKBOX_MENU_ITEM, Boolean.TRUE );
        uncheckItem.addActionListener( ev -> setCheckboxForRows( table, modelColumn, table.getSelectedRows(), false ) );
        popup.add( uncheckItem );

        // A popup trigger on an unselected row selects that row, so the menu acts on the clicked row.
        MouseAdapter selectClickedRow = new MouseAdapter() {
            // Both press and release are checked because the popup trigger arrives on press on
            // some platforms and on release on others.
            @Override public void mousePressed( MouseEvent e ) { selectRow( e ); }
            @Override public void mouseReleased( MouseEvent e ) { selectRow( e ); }
            private void selectRow( MouseEvent e ) {
                if ( !e.isPopupTrigger() ) return;
                int viewRow = table.rowAtPoint( e.getPoint() );
                // A click on a row that is already selected keeps a multi-row selection, so the
                // menu acts on all selected rows.
                if ( viewRow >= 0 && !table.isRowSelected( viewRow ) ) {
                    table.setRowSelectionInterval( viewRow, viewRow );
                }
            }
        };
        table.addMouseListener( selectClickedRow );

        // Enable/disable the items just before every popup open.
        popup.addPopupMenuListener( new PopupMenuListener() {
            // The enabled state is computed just before showing, so it reflects the selection at
            // that moment.
            @Override public void popupMenuWillBecomeVisible( PopupMenuEvent e ) { updateCheckboxMenuEnabled( popup, table, modelColumn ); }
            @Override public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) { }
            @Override public void popupMenuCanceled( PopupMenuEvent e ) { }
        } );
        // JTable opens this popup on its own popup trigger; the mouse handler above only adjusts
        // the selection.
        table.setComponentPopupMenu( popup );
        return popup;
    }

    /**
     * Enables/disables the checkbox items of a checkbox selection menu according to
     * {@link #hasEditableCheckboxInSelection}.
     */
    public static void updateCheckboxMenuEnabled( JPopupMenu popup, JTable table, int modelColumn ) {
        if ( popup == null ) return;
        boolean enabled = hasEditableCheckboxInSelection( table, modelColumn );
        for ( Component c : popup.getComponents() ) {
            // Only items carrying the marker are touched, so other items may share the popup.
            if ( c instanceof JMenuItem && Boolean.TRUE.equals( ((JMenuItem) c).getClientProperty( CHECKBOX_MENU_ITEM ) ) ) {
                c.setEnabled( enabled );
            }
        }
    }

    /**
     * Installs a filter panel below the table header as the scroll pane's column header view,
     * so the filter row scrolls horizontally in sync with the table.
     * The filter field widths are aligned with the table columns on install, and the header is
     * re-installed (deferred to the EDT) whenever the table's displayability or showing state changes.
     *
     * @param scrollPane the scroll pane the filter header shall be installed on
     * @param table the table above which the filters are listed
     * @param filterPanel panel containing the filter fields in the same order as the table columns
     * @param filters list of filter fields corresponding to the columns
     */
    public static void installFilterHeader( JScrollPane scrollPane, JTable table,
                          JPanel filterPanel, List<JTextField> filters ) {
        if ( scrollPane == null || table == null || filterPanel == null ) return;

        // Header and filter panel are stacked in one panel that becomes the scroll pane's column
        // header view; the column header viewport follows the main viewport horizontally, so both
        // rows scroll with the table.
        JPanel compositeHeader = new JPanel( new BorderLayout() );
        Runnable install = () -> {
            // Only (re-)assemble if not already using this composite header
            JViewport headerViewport = scrollPane.getColumnHeader();
            // JTable puts its own header back as the column header view when it sets up its
            // enclosing scroll pane, which would replace the composite; this identity check
            // re-installs it then and leaves it alone otherwise.
            if ( headerViewport == null || headerViewport.getView() != compositeHeader ) {
                compositeHeader.add( table.getTableHeader(), BorderLayout.CENTER );
                compositeHeader.add( filterPanel, BorderLayout.SOUTH );
                scrollPane.setColumnHeaderView( compositeHeader );
            }
            // Widths are synced on every run, since column widths may have changed in between.
            syncFilterWidths( table, filters );
        };
        // Runs now for immediate effect and once more after the current event, when the table's
        // own set-up has also run.
        install.run();
        SwingUtilities.invokeLater( install );
        long watched = HierarchyEvent.DISPLAYABILITY_CHANGED | HierarchyEvent.SHOWING_CHANGED;
        // Displayability and showing changes can come with a new header set-up by JTable, so the
        // install is repeated after each, deferred to the EDT.
        table.addHierarchyListener( e -> {
            if ( ( e.getChangeFlags() & watched ) == 0 ) return;
            SwingUtilities.invokeLater( install );
        } );
    }

    /**
     * Sets the size of each filter field to the width of its table column (and a fixed height).
     * Does nothing if the number of filters differs from the number of table columns.
     *
     * @param table the table whose column widths the filters follow
     * @param filters list of filter fields corresponding to the columns
     */
    public static void syncFilterWidths( JTable table, List<JTextField> filters ) {
        if ( table == null || table.getColumnModel() == null || filters == null ) return;
        // With a different count the pairing of fields and columns would be wrong, so nothing is
        // resized.
        if ( table.getColumnCount() != filters.size() ) return;

        int filterHeight = 24; // Anpassbar
        // Fields are paired with view columns by position, so after a column move a field sizes to
        // whatever column now sits at its index.
        for ( int i = 0; i < table.getColumnCount(); i++ ) {
            TableColumn col = table.getColumnModel().getColumn( i );
            int colWidth = col.getWidth();
            JTextField filterField = filters.get( i );
            Dimension size = new Dimension( colWidth, filterHeight );
            // Minimum, preferred and maximum are set alike, so the BoxLayout of the filter panel
            // cannot stretch or shrink a field away from its column width.
            filterField.setMinimumSize( size );
            filterField.setPreferredSize( size );
            filterField.setMaximumSize( size );
        }

        // All fields share one parent, so revalidating the first field's parent relays out the
        // whole row.
        if ( !filters.isEmpty() && filters.get( 0 ).getParent() != null ) {
            filters.get( 0 ).getParent().revalidate();
            filters.get( 0 ).getParent().repaint();
        }
    }

    /**
     * Removes all existing filter fields from the filter row panel and re-adds one text field per
     * model column, keeping the previous filter texts by position.
     * It is used e.g. whenever the number of columns changes.
     *
     * @param containerPanel panel containing the filter fields in the same order as the table columns
     * @param table the table the filters belong to
     * @param model the table model, holding the current attributes
     * @param filters list of filter fields corresponding to the columns
     * @param listener listening to the filter field changes
     */
    public static void rebuildFilterPanel( JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener ) {
    	// Register the filter panel on the table so other actions (e.g. clear all filters) can find it
    	table.putClientProperty( "filterPanel", containerPanel );
    	// 1. Remember old filter texts
        List<String> oldFilters = new ArrayList<>();
        // Texts are saved by position before the list is cleared; the new field at the same index
        // gets its text back.
        for ( JTextField field : filters ) {
            oldFilters.add(field.getText());
        }

        // 2. Remove old filter components (prevents duplicates)
        containerPanel.removeAll();
        // The caller's list is emptied and refilled in place, so references the caller holds to it
        // stay valid.
        filters.clear();
        // An X_AXIS BoxLayout honours the fixed sizes that syncFilterWidths sets.
        containerPanel.setLayout( new BoxLayout( containerPanel, BoxLayout.X_AXIS ) );

        // 3. Build new filter components for the current model
        for ( int i = 0; i < model.getColumnCount(); i++ ) {
            JTextField filterField = new JTextField();
            // The text is restored before the listener is attached, so restoring does not fire a
            // filter update for each field.
            if ( i < oldFilters.size() ) {
                filterField.setText( oldFilters.get( i ) );
            }
            filterField.getDocument().addDocumentListener( listener );
            filters.add(filterField);
            containerPanel.add(filterField);

            if (table != null && table.getColumnModel() != null) {
                // A gap of the column margin between the fields, none after the last one.
                if ( i < model.getColumnCount() - 1 ) {
                    // A strut of the column margin matches the gap JTable leaves between columns;
                    // the last field gets none.
                    containerPanel.add( Box.createHorizontalStrut( table.getColumnModel().getColumnMargin() ) );
                }
            }
        }

        containerPanel.revalidate();
        containerPanel.repaint();
    }

    /**
     * Show statistics about the entries of column <code>viewCol</code>, for categorical values:
     * filled, empty and unique counts, and the ten most frequent values.
     *
     * If rows are selected, only the selected rows are counted; otherwise the whole column.
     */
    private static void showCategoricalStatistics( JTable table, int viewCol ) {
        int totalRows = table.getRowCount();
        int[] rows = table.getSelectedRows();
        // With no selection all view rows are counted, otherwise only the selected ones; rows
        // hidden by a filter are never counted, since view indexes are used.
        boolean useAll = rows.length == 0; // Default: statistics for all rows
        int n = useAll ? totalRows : rows.length;

        int filled = 0;
        int empty = 0;
        Map<String, Integer> counts = new HashMap<>();
        for ( int i = 0; i < n; i++ ) {
            int viewRow = useAll ? i : rows[i];
            Object v = table.getValueAt( viewRow, viewCol );
            // Values are compared by trimmed text, so " A" and "A" are one value; null and blank
            // cells count as empty.
            String s = v == null ? "" : v.toString().trim();
            if ( s.isEmpty() ) {
                empty++;
            } else {
                filled++;
                counts.merge( s, 1, Integer::sum );                // One count entry per found value
            }
        }

        // & is replaced first so the later &lt; and &gt; are not escaped twice; the text goes into
        // an HTML label.
        String colName = String.valueOf( table.getColumnName( viewCol ) )
                .replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        StringBuilder sb = new StringBuilder();
        sb.append( "<html><b>" ).append( colName ).append( "</b><br>" );
        sb.append( "Total rows:&nbsp;" ).append( totalRows ).append( "<br><br>" );
        sb.append( "<b>Current Selection:</b> ").append( n ).append( " selected row(s)<br><br>" );

        // Both stay zero only when n is 0, that is, an empty table.
        if ( filled == 0 && empty == 0 ) {
            sb.append( "No rows to analyze.</html>" );
            JOptionPane.showMessageDialog( table, sb.toString(), "Column Statistics", JOptionPane.INFORMATION_MESSAGE );
            return;
        }

        sb.append( "Filled:&nbsp;&nbsp;&nbsp;" ).append( filled ).append( "<br>" );
        sb.append( "Empty:&nbsp;&nbsp;&nbsp;&nbsp;" ).append( empty ).append( "<br>" );
        sb.append( "Unique:&nbsp;&nbsp;" ).append( counts.size() ).append( "<br><br>" );

        // List most frequent values (descending), truncating overly long values
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>( counts.entrySet() );
        // Descending by count; equal counts keep the order in which the HashMap returned them.
        sorted.sort( ( a, b ) -> Integer.compare( b.getValue(), a.getValue() ) );
        int limit = Math.min( 10, sorted.size() );
        if ( limit > 0 ) {
            sb.append( "<b>Most frequent:</b><br>" );
            for ( int i = 0; i < limit; i++ ) {
                Map.Entry<String, Integer> e = sorted.get( i );
                String val = e.getKey();
                // Keys longer than 40 characters are cut to 40 plus an ellipsis before escaping,
                // so the cut never splits an entity.
                if ( val.length() > 40 ) {
                    val = val.substring( 0, 40 ) + "…";
                }
                val = val.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
                // Percentages are of filled cells, not of all rows. Example: a value found 3 times
                // among 12 filled cells shows 25.0%.
                double pct = filled > 0 ? 100.0 * e.getValue() / filled : 0;
                sb.append( "&nbsp;&nbsp;" )
                  .append( val )
                  .append( ":&nbsp;" ).append( e.getValue() )
                  .append( String.format( " (%.1f%%)", pct ) )
                  .append( "<br>" );
            }
            if ( sorted.size() > limit ) {
                sb.append( "&nbsp;&nbsp;… and " ).append( sorted.size() - limit ).append( " more<br>" );
            }
        }
        
        sb.append( "</html>" );
        JOptionPane.showMessageDialog( table, sb.toString(), "Column Statistics", JOptionPane.INFORMATION_MESSAGE );
    }

    /**
     * Copies all selected cells to the clipboard <b>with the column names as the first row</b>
     * (plain TSV).
     */
    private static void copySelectionWithHeaders( JTable table ) {
        // Selected rows and columns are combined as a grid: every crossing of a selected row and a
        // selected column is copied, even when the picks are not adjacent.
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if ( rows.length == 0 || cols.length == 0 ) return;

        StringBuilder sb = new StringBuilder();
        // The header line uses the same tab layout as the data rows, so a spreadsheet pastes it as
        // the first row.
        for ( int i = 0; i < cols.length; i++ ) {
            sb.append( table.getColumnName( cols[i] ) );
            if ( i < cols.length - 1 ) sb.append( "\t" );
        }
        sb.append( "\n" );
        
        for ( int row : rows ) {
            for ( int i = 0; i < cols.length; i++ ) {
                Object v = table.getValueAt( row, cols[i] );
                sb.append( v == null ? "" : v.toString() );
                if ( i < cols.length - 1 ) sb.append( "\t" );
            }
            sb.append( "\n" );
        }
        
        setClipboard( sb.toString() );
    }

    /** 
     * Copies every selected row in full (all columns, not just the selected cells) as plain TSV.
     */
    private static void copyEntireRows( JTable table ) {
        int[] rows = table.getSelectedRows();
        if ( rows.length == 0 ) return;
        
        // All view columns in their current order, regardless of which columns are selected.
        int colCount = table.getColumnCount();
        StringBuilder sb = new StringBuilder();
        for ( int row : rows ) {
            for ( int col = 0; col < colCount; col++ ) {
                Object v = table.getValueAt( row, col );
                sb.append( v == null ? "" : v.toString() );
                if ( col < colCount - 1 ) sb.append( "\t" );
            }
            sb.append( "\n" );
        }
        
        setClipboard( sb.toString() );
    }

    private static void setClipboard( String text ) {
        StringSelection sel = new StringSelection( text );
        // The selection object is passed as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( sel, sel );
    }

    /** 
     * Selects all rows that are not selected and deselects the selected ones.
     * All columns are selected as well, so the whole row receives the selection emphasis.
     */
    private static void invertRowSelection( JTable table ) {
        // The old selection is collected before clearSelection wipes it.
        Set<Integer> selected = new HashSet<>();
        for ( int r : table.getSelectedRows() ) {
            selected.add( r );
        }
        int lastCol = table.getColumnCount() - 1;
        table.clearSelection();
        // Example: five rows with rows 1 and 3 selected end with rows 0, 2 and 4 selected.
        // Re-adding the full column interval per row changes nothing after the first time.
        for ( int r = 0; r < table.getRowCount(); r++ ) {
            if ( !selected.contains( r ) ) {
                table.addRowSelectionInterval( r, r );
                if ( lastCol >= 0 ) {
                    table.addColumnSelectionInterval( 0, lastCol );
                }
            }
        }
    }

    /** Scrolls the viewport to the table's first (<code>top = true</code>) or last row. */
    private static void scrollToEdge( JTable table, boolean top ) {
        int rowCount = table.getRowCount();
        if ( rowCount == 0 ) return;
        int row = top ? 0 : rowCount - 1;
        // getCellRect with spacing gives the row's rectangle in table coordinates;
        // scrollRectToVisible lets the enclosing viewport scroll to it.
        table.scrollRectToVisible( table.getCellRect( row, 0, true ) );
    }

    /**
     * Copies an entire view column (incl. its column name) to the clipboard,
     * regardless of the selection.
     */
    private static void copyColumn( JTable table, int viewCol ) {
        if ( viewCol < 0 ) return;
        int rowCount = table.getRowCount();
        if ( rowCount == 0 ) return;
        
        StringBuilder sb = new StringBuilder();
        // One value per line and no tabs, the first line being the column name; null cells become
        // empty lines.
        sb.append( table.getColumnName( viewCol ) ).append( "\n" );
        for ( int row = 0; row < rowCount; row++ ) {
            Object val = table.getValueAt( row, viewCol );
            sb.append( val == null ? "" : val.toString() ).append( "\n" );
        }
        setClipboard( sb.toString() );
    }

    /**
     * Unpins every pinned row of the table's model over <i>all</i> model rows in one bulk
     * selection change.
     */
    private static void unpinAll( JTable table, SelectableTableModel model ) {
        model.beginBulkSelectionChange();
        try {
            // Walks model rows, so pinned rows hidden by a filter are unpinned too; rows already
            // unpinned are not touched.
            for ( int modelRow = 0; modelRow < table.getModel().getRowCount(); modelRow++ ) {
                if ( model.isRowChecked( modelRow ) ) {
                    model.setRowChecked( modelRow, false );
                }
            }
        } finally {
            model.endBulkSelectionChange();
        }
        table.repaint();
    }

    /**
     * Pins or unpins all <i>selected</i> rows in one bulk selection change.
     */
    private static void bulkPin( JTable table, SelectableTableModel model, boolean pin ) {
        int[] rows = table.getSelectedRows();
        if ( rows.length == 0 ) return;
        
        model.beginBulkSelectionChange();
        try {
            for ( int viewRow : rows ) {
                // Every selected row is set, including those already in the target state.
                model.setRowChecked( table.convertRowIndexToModel( viewRow ), pin );
            }
        } finally {
            model.endBulkSelectionChange(); 
        }
        table.repaint();
    }

    /**
     * Shows basic statistics of a numeric column (the selected rows, or all rows if none are
     * selected): count, sum, minimum, maximum, mean and median.
     */
    private static void showColumnStatistics( JTable table, int viewCol ) {
        int totalRows = table.getRowCount();
        int[] rows = table.getSelectedRows();
        boolean useAll = rows.length == 0; // Default: statistics for all rows
        int n = useAll ? totalRows : rows.length;

        // Number cells are used as they are; other non-null cells are parsed from their text, and
        // cells that do not parse are left out, so Count can be below the number of rows.
        List<Double> values = new ArrayList<>();
        for ( int i = 0; i < n; i++ ) {
            int viewRow = useAll ? i : rows[i];
            Object v = table.getValueAt( viewRow, viewCol );
            if ( v instanceof Number ) {
                values.add( ((Number) v).doubleValue() );
            } else if ( v != null ) {
                try {
                    values.add( Double.parseDouble( v.toString() ) );
                } catch ( NumberFormatException e ) {
                    // Ignore non-numeric values
                }
            }
        }

        String colName = String.valueOf( table.getColumnName( viewCol ) )
                .replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
        StringBuilder sb = new StringBuilder();
        sb.append( "<html><b>" ).append( colName ).append( "</b><br>" );
        sb.append( "Total rows:&nbsp;" ).append( totalRows ).append( "<br><br>" );
        sb.append( "<b>Current Selection:</b> ").append( n ).append( " selected row(s)<br><br>" );

        if ( values.isEmpty() ) {
            sb.append( "No numeric values found.</html>" );
            showStatisticsDialogAtMouse( table, sb.toString() );
            return;
        }

        // Sorting puts min and max at the ends and is needed for the median.
        Collections.sort( values );
        double sum = 0;
        double min = values.get( 0 );
        double max = values.get( values.size() - 1 );
        for ( double d : values ) {
            sum += d;
        }
        
        double mean = sum / values.size();
        
        // Median: average of the two middle values for even-sized lists
        double median = (values.size() % 2 == 0) ? (values.get(values.size() / 2 - 1) + values.get(values.size() / 2)) / 2.0 : values.get(values.size() / 2);

        // Example: values 1, 2, 3 and 4 give sum 10, mean 2.5 and median (2 + 3) / 2 = 2.5; %,.3f
        // prints three decimals with grouping separators.
        sb.append( String.format(
                "Count:&nbsp;&nbsp;%d<br>Sum:&nbsp;&nbsp;&nbsp;&nbsp;%,.3f<br>Min:&nbsp;&nbsp;&nbsp;&nbsp;%,.3f<br>Max:&nbsp;&nbsp;&nbsp;&nbsp;%,.3f<br>Mean:&nbsp;&nbsp;&nbsp;%,.3f<br>Median:&nbsp;%,.3f</html>",
                values.size(), sum, min, max, mean, median ) );
        showStatisticsDialogAtMouse( table, sb.toString() );
    }

    private static void showStatisticsDialogAtMouse(JTable table, String message) {
        // A dialog from createDialog, unlike showMessageDialog, can be moved before it is shown.
        JOptionPane pane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE);
        JDialog dialog = pane.createDialog(SwingUtilities.getWindowAncestor(table), "Column Statistics");
        
        // getPointerInfo can return null, for example without a mouse; the dialog then keeps its
        // default place. Otherwise its top-left corner goes to the pointer, clamped to the
        // pointer's screen.
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        if (pointerInfo != null) {
            Point loc = pointerInfo.getLocation();
            java.awt.Rectangle screen = pointerInfo.getDevice().getDefaultConfiguration().getBounds();
            loc.x = Math.max(screen.x, Math.min(loc.x, screen.x + screen.width - dialog.getWidth()));
            loc.y = Math.max(screen.y, Math.min(loc.y, screen.y + screen.height - dialog.getHeight()));
            dialog.setLocation(loc);
        }
        // setVisible blocks until the modal dialog closes; dispose then frees it.
        dialog.setVisible(true);
        dialog.dispose();
    }

    private static SortOrder getColumnSortOrder(JTable table, int viewColumn) {
        if (table == null || table.getRowSorter() == null) return null;
        java.util.List<? extends RowSorter.SortKey> keys = table.getRowSorter().getSortKeys();
        if (keys.isEmpty()) return null;
        
        // Only the primary sort key counts, so a column that is just a secondary key shows no
        // arrow.
        RowSorter.SortKey primary = keys.get(0);
        if (primary.getSortOrder() == SortOrder.UNSORTED) return null;
        
        int modelColumn = table.convertColumnIndexToModel(viewColumn);
        // Sort keys hold model indexes, so the view column is converted before comparing.
        return (primary.getColumn() == modelColumn) ? primary.getSortOrder() : null;
    }

    /**
     * Installs a header renderer that shows a pin icon (plus the sort arrow when sorted) instead of
     * text for the given model column, and a sort arrow next to the text for all other columns.
     * The header is repainted whenever the sort order changes, also after the row sorter is replaced.
     *
     * @param table            the table whose header is rendered
     * @param modelColumnIndex model index of the pin column
     * @param tooltip          tooltip of the pin column header
     */
    public static void applyPinHeaderRenderer( JTable table, int modelColumnIndex, String tooltip ) {
        // The previous default renderer is kept and wrapped, so the look-and-feel's header style
        // stays and only text, icon and tooltip are changed.
        TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
        table.getTableHeader().setDefaultRenderer( new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
                Component c = defaultRenderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                // Components that are not labels are returned untouched.
                if ( c instanceof JLabel ) {
                    JLabel label = (JLabel) c;
                    // The pin column shows only an icon; when it is the sorted column, the arrow
                    // is drawn beside the pin through CompositeIcon.
                    if ( table.convertColumnIndexToModel( column ) == modelColumnIndex ) {
                        label.setText( "" );
                        label.setToolTipText( tooltip );
                        SortOrder pinOrder = getColumnSortOrder( table, column );
                        if ( pinOrder == SortOrder.ASCENDING ) {
                            label.setIcon( new CompositeIcon( new PinIcon( true ), new SortArrowIcon( true ), 4 ) );
                        } else if ( pinOrder == SortOrder.DESCENDING ) {
                            label.setIcon( new CompositeIcon( new PinIcon( true ), new SortArrowIcon( false ), 4 ) );
                        } else {
                            label.setIcon( new PinIcon( true ) );
                        }
                    } else {
                        // Text, tooltip and icon are set for every other column too, since the
                        // wrapped renderer's label may be reused for all columns and would
                        // otherwise keep what the pin column set.
                        label.setText( value == null ? "" : value.toString() );
                        label.setToolTipText( null );
                        SortOrder order = getColumnSortOrder( table, column );
                        if ( order == SortOrder.ASCENDING ) {
                            label.setIcon( new SortArrowIcon( true ) );
                        } else if ( order == SortOrder.DESCENDING ) {
                            label.setIcon( new SortArrowIcon( false ) );
                        } else {
                            label.setIcon( null );
                        }
                        // LEADING puts the text before the icon, so the arrow appears after the
                        // column name.
                        label.setHorizontalTextPosition( SwingConstants.LEADING );
                        label.setIconTextGap( 4 );
                    }
                    label.setHorizontalAlignment( SwingConstants.CENTER );
                }
                return c;
            }
        } );

        // Only sort order changes need a header repaint; other sorter events are ignored.
        RowSorterListener sortListener = e -> {
            if ( e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED ) {
                table.getTableHeader().repaint();
            }
        };
        if ( table.getRowSorter() != null ) {
            table.getRowSorter().addRowSorterListener( sortListener );
        }
        // Move the listener along when the table gets a new row sorter.
        table.addPropertyChangeListener( "sorter", evt -> {
            // On setRowSorter the listener leaves the old sorter and joins the new one, so arrows
            // keep updating; a null new sorter just drops it.
            Object oldSorter = evt.getOldValue();
            Object newSorter = evt.getNewValue();
            if ( oldSorter instanceof RowSorter ) {
                ((RowSorter<?>) oldSorter).removeRowSorterListener( sortListener );
            }
            if ( newSorter instanceof RowSorter ) {
                ((RowSorter<?>) newSorter).addRowSorterListener( sortListener );
            }
        } );
    }

    // ==================================================================
    // CTRL F IN TABLE - USER INTERFACE
    // ==================================================================
    /**
     * Installs a Ctrl+F search bar for the given table.
     *
     * <ul>
     *   <li>While typing: all matching rows are highlighted orange, and the table scrolls to the
     *       first match.</li>
     *   <li>Enter / ▼ / ▲: moves to the next or previous match (wrapping around at the ends) and
     *       scrolls to it.</li>
     *   <li>Escape or ✕ closes the bar and clears the highlights.</li>
     * </ul>
     *
     * <p>On first use, the bar is inserted below the table's scroll pane. Searches are
     * case-insensitive over the shown rows, in all columns or in the column chosen in the combo box.
     * When some (but not all) rows are selected, only the selected rows are searched.</p>
     *
     * @param table The table that Ctrl+F search is registered for
     */
    public static void setupCtrlFSearch( JTable table ) {

        JPanel searchBar = new JPanel( new FlowLayout( FlowLayout.LEFT, 4, 2 ) );
        JTextField searchField = new JTextField( 20 );
        JLabel resultLabel = new JLabel( "" );
        JButton prevButton = new JButton( "▲" );
        JButton nextButton = new JButton( "▼" );
        JButton closeButton = new JButton( "✕" );
        JComboBox<String> columnCombo = new JComboBox<>();
        
        // Combo index 0 maps to -1 (all columns); unnamed columns are skipped, so combo indexes
        // and view column indexes differ.
        final List<Integer> comboColumnMap = new ArrayList<>();  // combo index → view col (-1=all)

        prevButton.setMargin( new Insets( 1, 4, 1, 4 ) );
        nextButton.setMargin( new Insets( 1, 4, 1, 4 ) );
        closeButton.setMargin( new Insets( 1, 4, 1, 4 ) );

        // Column list rebuilt from the *current* table columns on every Ctrl+F open,
        // keeping the previous choice if its name still exists. Columns without a name
        // (e.g. the pin column) are skipped.
        Runnable rebuildColumnCombo = () -> {
            // The choice is restored by name, so it survives column moves but not renames.
            Object prevSel = columnCombo.getSelectedItem();
            columnCombo.removeAllItems();
            comboColumnMap.clear();
            columnCombo.addItem( "All Columns" );
            comboColumnMap.add( -1 );
            for ( int ci = 0; ci < table.getColumnCount(); ci++ ) {
                String name = table.getColumnName( ci );
                if ( name == null || name.isEmpty() ) continue;
                columnCombo.addItem( name );
                comboColumnMap.add( ci );
            }
            if ( prevSel != null ) {          // sticky column choice
                for ( int i = 0; i < columnCombo.getItemCount(); i++ ) {
                    if ( prevSel.equals( columnCombo.getItemAt( i ) ) ) {
                        columnCombo.setSelectedIndex( i );
                        break;
                    }
                }
            }
        };

        searchBar.add( new JLabel( "Find:" ) );
        searchBar.add( searchField );
        searchBar.add( new JLabel( "in:" ) );
        searchBar.add( columnCombo );
        searchBar.add( prevButton );
        searchBar.add( nextButton );
        searchBar.add( resultLabel );
        searchBar.add( closeButton );
        searchBar.setVisible( false );

        // searchMatchRows / searchCurrentRow: highlight state as client
        // property on the table — the renderers consult it per row.
        searchField.putClientProperty( "matches", new ArrayList<Integer>() );
        // Match list and current position live on the search field; the highlight rows that the
        // renderers read live on the table.
        searchField.putClientProperty( "currentIndex", -1 );

        // A one-element array lets the lambda change the flag. It is set only after a successful
        // injection, so a Ctrl+F before the table sits in a scroll pane with a parent retries next
        // time.
        final boolean[] injected = {false};
        Runnable ensureInjected = () -> {
            if ( injected[0] ) return;
            JScrollPane scrollPane = null;
            // The nearest scroll pane ancestor is wrapped, not the table itself.
            for ( Component c = table.getParent(); c != null; c = c.getParent() ) {
                if ( c instanceof JScrollPane ) {
                    scrollPane = (JScrollPane) c;
                    break;
                }
            }
            if ( scrollPane == null ) return;
            Container scrollParent = scrollPane.getParent();
            if ( scrollParent == null ) return;
            LayoutManager layout = scrollParent.getLayout();
            Object constraints = null;
            // The scroll pane's BorderLayout position is read before removal and reused for the
            // wrapper, so it takes the same place; with other layouts the wrapper is appended at
            // the end.
            if ( layout instanceof BorderLayout ) {
                constraints = ((BorderLayout) layout).getConstraints( scrollPane );
            }
            JPanel wrapper = new JPanel( new BorderLayout() );
            // The scroll pane moves into the wrapper's centre, with the bar below it.
            scrollParent.remove( scrollPane );
            wrapper.add( scrollPane, BorderLayout.CENTER );
            wrapper.add( searchBar, BorderLayout.SOUTH );
            if ( constraints != null ) {
                scrollParent.add( wrapper, constraints );
            } else {
                scrollParent.add( wrapper );
            }
            scrollParent.revalidate();
            scrollParent.repaint();
            injected[0] = true;
        };

        // Collects the matching rows (view coords), highlights them and scrolls to the first one.
        // Turns the text field red when there are no hits.
        Runnable runSearch = () -> {
            // The query is trimmed and lowercased and compared with contains on lowercased cell
            // text, so it matches anywhere in a cell and ignores case.
            String query = searchField.getText().trim().toLowerCase();
            List<Integer> matches = new ArrayList<Integer>();
            if ( !query.isEmpty() ) {
                int[] scope = table.getSelectedRows();         // rows (view), respects filter
                // The selection limits the search only when it is partial. Example: 3 of 100 rows
                // selected searches those 3; all 100 selected, or none, searches every row.
                boolean hasScope = scope.length > 0 && scope.length < table.getRowCount();
                int rowCount = hasScope ? scope.length : table.getRowCount();
                int colCount = table.getColumnCount();
                int comboIdx = columnCombo.getSelectedIndex();
                // A missing or stale combo index falls back to all columns.
                int targetCol = (comboIdx >= 0 && comboIdx < comboColumnMap.size()) ? comboColumnMap.get( comboIdx ) : -1;  // -1 = all columns
                for ( int ri = 0; ri < rowCount; ri++ ) {
                    int viewRow = hasScope ? scope[ri] : ri;
                    if ( targetCol < 0 ) {
                        // In all-columns mode a row is added once, at its first matching cell.
                        for ( int ci = 0; ci < colCount; ci++ ) {
                            Object val = table.getValueAt( viewRow, ci );
                            if ( val != null && val.toString().toLowerCase().contains( query ) ) {
                                matches.add( viewRow );
                                break;
                            }
                        }
                    } else if ( targetCol < colCount ) {
                        // A chosen column that no longer exists yields no matches.
                        Object val = table.getValueAt( viewRow, targetCol );
                        if ( val != null && val.toString().toLowerCase().contains( query ) ) {
                            matches.add( viewRow );
                        }
                    }
                }
            }
            // Every search restarts at the first match; the table gets a HashSet copy for the
            // per-cell lookup in applyColors.
            searchField.putClientProperty( "matches", matches );
            searchField.putClientProperty( "currentIndex", matches.isEmpty() ? -1 : 0 );
            table.putClientProperty( "searchMatchRows", new HashSet<Integer>( matches ) );
            table.putClientProperty( "searchCurrentRow", matches.isEmpty() ? null : matches.get( 0 ) );
            table.repaint();
            if ( !matches.isEmpty() ) {
                // Scrolls to the first match only; the other matches are reached with navigate.
                table.scrollRectToVisible( table.getCellRect( matches.get( 0 ), 0, true ) );
                resultLabel.setText( "1 / " + matches.size() );
                searchField.setBackground( UIManager.getColor( "TextField.background" ) );
            } else if ( !query.isEmpty() ) {
                resultLabel.setText( "No results" );
                // A red field marks a query with no hits; an empty query resets label and colour.
                searchField.setBackground( new Color( 255, 180, 180 ) );
            } else {
                resultLabel.setText( "" );
                searchField.setBackground( UIManager.getColor( "TextField.background" ) );
            }
        };

        // Cycles through the matches (Enter/Down +1, Up -1; wraps around at the
        // ends). Scrolls to the row and shows which match is current.
        IntConsumer navigate = delta -> {
            @SuppressWarnings("unchecked")
            List<Integer> matches = (List<Integer>) searchField.getClientProperty( "matches" );
            if ( matches == null || matches.isEmpty() ) return;
            int cur = (Integer) searchField.getClientProperty( "currentIndex" );
            // The double modulo wraps in both directions. Example: five matches, current 0, delta
            // -1 gives ((-1 % 5) + 5) % 5 = 4, the last match; current 4 with delta +1 gives 0.
            cur = ((cur + delta) % matches.size() + matches.size()) % matches.size();
            searchField.putClientProperty( "currentIndex", cur );
            int row = matches.get( cur );
            table.putClientProperty( "searchCurrentRow", row );
            table.repaint();
            table.scrollRectToVisible( table.getCellRect( row, 0, true ) );
            resultLabel.setText( (cur + 1) + " / " + matches.size() );
        };

        // Recompute all matches while typing and after a column change.
        columnCombo.addActionListener( e -> runSearch.run() );
        // ▲ steps back and ▼ forward, both through navigate and its wrap-around.
        prevButton.addActionListener( e -> navigate.accept( -1 ) );
        nextButton.addActionListener( e -> navigate.accept( +1 ) );
        
        // Every document change, including the setText("") done on closing, reruns the search.
        searchField.getDocument().addDocumentListener( new DocumentListener() {
            @Override public void insertUpdate( DocumentEvent e ) { runSearch.run(); }
            @Override public void removeUpdate( DocumentEvent e ) { runSearch.run(); }
            @Override public void changedUpdate( DocumentEvent e ) { runSearch.run(); }
        } );
        
        searchField.addKeyListener( new KeyAdapter() {
            @Override public void keyPressed( KeyEvent e ) {
                // Enter goes to the next match; Escape clicks the close button, so both ways of
                // closing run the same code.
                if ( e.getKeyCode() == KeyEvent.VK_ENTER ) navigate.accept( +1 );
                if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) closeButton.doClick();
            }
        } );

        // Closes the search bar (✕ or ESCAPE), clears the highlights and returns focus to the table.
        Runnable closeSearch = () -> {
            searchBar.setVisible( false );
            searchField.setText( "" );
            searchField.putClientProperty( "matches", new ArrayList<Integer>() );
            searchField.putClientProperty( "currentIndex", -1 );
            // Removing both client properties switches the highlighting off in applyColors.
            table.putClientProperty( "searchMatchRows", null );
            table.putClientProperty( "searchCurrentRow", null );
            table.repaint();
            resultLabel.setText( "" );
            searchField.setBackground( UIManager.getColor( "TextField.background" ) );
            Container wp = searchBar.getParent();
            if ( wp != null ) {
                wp.revalidate();
                wp.repaint();
            }
            // Focus returns to the table so its key bindings apply again.
            table.requestFocusInWindow();
        };
        closeButton.addActionListener( e -> closeSearch.run() );

        // Two bindings: Ctrl+F and the platform's menu shortcut plus F, which is Command on macOS;
        // where the menu key is Ctrl both are the same stroke.
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT )
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK ), "ctrlFSearch" );
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT )
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() ), "ctrlFSearch" );
        table.getActionMap().put( "ctrlFSearch", new AbstractAction() {
            @Override public void actionPerformed( ActionEvent e ) {
                // The bar is inserted lazily, at the first Ctrl+F, when the table sits in its
                // final scroll pane.
                ensureInjected.run();
                // rebuilt against the *current* columns, keeping the previous column choice
                rebuildColumnCombo.run();
                searchBar.setVisible( true );
                Container wp = searchBar.getParent();
                if ( wp != null ) {
                    wp.revalidate();
                    wp.repaint();
                }
                searchField.requestFocusInWindow();
                searchField.selectAll();
                // fresh search within the *current* selection
                runSearch.run();
            }
        } );
    }

    // ==================================================================
    // Content paste (Ctrl+V) — spreadsheet grid semantics
    // ==================================================================

    /**
     * Installs Ctrl+V paste handling on <code>table</code> (see {@link #pasteIntoTable}).
     * While a cell is being edited, the binding does nothing.
     */
    public static void setupPasteShortcut( JTable table ) {
        AbstractAction pasteAction = new AbstractAction() {
            @Override public void actionPerformed( ActionEvent e ) {
                if ( table.isEditing() ) return;  // during cell editing, Ctrl+V stays a native text paste
                pasteFromClipboard( table );
            }
        };
        // The same pair of bindings as for Ctrl+F: Ctrl+V and the platform menu shortcut plus V.
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT )
             .put( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK ), "mstudioPaste" );
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT )
             .put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() ),
                   "mstudioPaste" );
        table.getActionMap().put( "mstudioPaste", pasteAction );
    }

    public static void pasteFromClipboard( JTable table ) {
        String data = null;
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // getData throws when the clipboard holds no text flavour or is busy; the catch leaves
            // data null, which pasteIntoTable reports as "no text".
            Object content = clipboard.getData( DataFlavor.stringFlavor );
            if ( content != null ) data = content.toString();
        } catch ( Exception ignored ) {
            // Non-text clipboard (e.g. image only) leaves data = null, handled below
        }
        PasteResult result = pasteIntoTable( table, data );
        // A message with changed true describes a partial paste and is titled so; with changed
        // false nothing was written.
        if ( result.message() != null ) {
            JOptionPane.showMessageDialog( table, result.message(),
                    result.changed() ? "Paste Incomplete" : "Nothing Pasted", JOptionPane.WARNING_MESSAGE );
        }
    }

    /**
     * Adds a "Paste" item (showing the paste shortcut) that pastes the clipboard into the table.
     */
    public static void addPasteMenuItem( JPopupMenu popup, JTable table ) {
        JMenuItem pasteItem = new JMenuItem( "Paste" );
        // The accelerator shows the paste shortcut next to the item.
        pasteItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_V,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() ) );
        pasteItem.addActionListener( ev -> pasteFromClipboard( table ) );
        popup.add( pasteItem );
    }

    /**
     * Outcome of a paste: {@code changed} tells whether anything was written, {@code message}
     * (null = nothing to report) explains skipped cells or rejected pastes to the user.
     */
    public record PasteResult( boolean changed, String message ) { }

    /**
     * Parses the clipboard text as a tab/line grid and writes it into the table starting at the
     * top-left selected cell; if a single clipboard value meets a multi-cell selection, that value
     * is copied into the whole selection (fill). Only editable cells are written, in one bulk edit.
     * Boolean columns parse the pasted text — an unparsable value rejects the whole paste before
     * anything is written.
     *
     * @return whether anything changed, and a message for the user (or null)
     */
    public static PasteResult pasteIntoTable( JTable table, String data ) {
        if ( data == null || data.isEmpty() ) return new PasteResult( false, "The clipboard holds no text to paste." );

        // Parse the spreadsheet grid (clipboard TSV); a trailing line break does not count as an extra row
        String[] lines = data.split( "\r?\n", -1 );
        // split with -1 keeps empty trailing fields, so empty cells at line ends survive. Example:
        // "a\tb\nc\td\n" gives three lines, the last empty, and clipRows becomes 2; a lone "\n"
        // gives one empty cell.
        int clipRows = lines.length;
        if ( clipRows > 1 && lines[clipRows - 1].isEmpty() ) clipRows--;
        String[][] grid = new String[clipRows][];
        int clipCols = 0;
        for ( int i = 0; i < clipRows; i++ ) {
            // Lines may differ in field count; clipCols is the widest, and cells missing from
            // shorter lines are skipped later.
            grid[i] = lines[i].split( "\t", -1 );
            clipCols = Math.max( clipCols, grid[i].length );
        }
        int[] selRows = table.getSelectedRows();
        // Targets are a full cell selection, or (cell-selection disabled) the selected row(s) in the lead column
        boolean cellMode = table.getColumnSelectionAllowed();
        int leadCol = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
        if ( leadCol < 0 ) leadCol = table.getSelectedColumn();
        int[] selCols = cellMode ? table.getSelectedColumns() : ( leadCol >= 0 ? new int[] { leadCol } : new int[0] );
        if ( selRows.length == 0 || selCols.length == 0 ) return new PasteResult( false, "Select the cell where the paste should start." );

        // Mode A — fill:
        // single clipboard value × multi-cell selection is copied into every selected cell
        boolean fill = false;
        String shape = clipRows + " × " + clipCols;
        int[] targetRows, targetCols;
        // Mode A example: clipboard "x" with a 3 × 2 selection writes x into all six cells.
        if ( clipRows == 1 && clipCols == 1 && selRows.length * selCols.length > 1 ) {
            fill = true;
            targetRows = selRows;
            targetCols = selCols;
        } else if ( selRows.length == 1 && selCols.length == 1 ) {
        	// Mode B — single anchor cell: the clipboard block extends from the selected cell, its top-left corner
            if ( selRows[0] + clipRows > table.getRowCount() || selCols[0] + clipCols > table.getColumnCount() ) {
                // Mode B refuses a block running past the last row or column. Example: anchor row
                // 5 in a 7-row table with a 3-row clipboard: 5 + 3 > 7, and the message says only
                // 2 rows fit.
                return new PasteResult( false,
                        "The clipboard holds " + shape + " cells, but from the selected cell only "
                        + (table.getRowCount() - selRows[0]) + " × " + (table.getColumnCount() - selCols[0])
                        + " fit into the table. Nothing was pasted." );
            }
            // Targets are consecutive view indexes from the anchor, so under sorting or filtering
            // the block lands on the rows shown below the anchor.
            targetRows = consecutive( selRows[0], clipRows );
            targetCols = consecutive( selCols[0], clipCols );
        } else {
        	// Mode C — several selected rows: with cell selection, the selected block must have the
            // clipboard's shape; with row selection, one clipboard row per selected row, written
            // into consecutive columns from the lead column.
            if ( cellMode ) {
                // Cell mode needs the exact shape; the selected rows and columns need not be
                // adjacent, clipboard cell (i, j) goes to the i-th selected row and j-th selected
                // column.
                if ( selRows.length != clipRows || selCols.length != clipCols ) {
                    return new PasteResult( false,
                            "The clipboard holds " + shape + " cells, but " + selRows.length + " × " + selCols.length
                            + " cells are selected.\nSelect a single cell, or a block of the same shape. Nothing was pasted." );
                }
                targetRows = selRows;
                targetCols = selCols;
            } else {
                // In row mode selCols has one entry, so several selected rows always end up here;
                // clipboard line i goes to the i-th selected row.
                if ( selRows.length != clipRows ) {
                    return new PasteResult( false,
                            "The clipboard holds " + clipRows + " rows, but " + selRows.length
                            + " rows are selected.\nSelect a single row, or as many rows as you copied. Nothing was pasted." );
                }
                if ( selCols[0] + clipCols > table.getColumnCount() ) {
                    return new PasteResult( false,
                            "The clipboard holds " + clipCols + " columns, but from the selected cell only "
                            + (table.getColumnCount() - selCols[0]) + " fit into the table. Nothing was pasted." );
                }
                targetRows = selRows;
                targetCols = consecutive( selCols[0], clipCols );
            }
        }

        // Gather the writable cells (view coords; setValueAt maps to the model) and the skipped ones
        List<int[]> writeCells = new ArrayList<>();
        // Cells and values are collected first and written afterwards, so a rejection found while
        // collecting leaves the table untouched.
        List<Object> writeValues = new ArrayList<>();
        Set<String> readOnlyColumns = new LinkedHashSet<>();
        int readOnlyCells = 0, readOnlyDiffering = 0;
        for ( int i = 0; i < targetRows.length; i++ ) {
            for ( int j = 0; j < targetCols.length; j++ ) {
                String raw;
                // In fill mode every target takes grid[0][0]; otherwise cell (i, j) takes the
                // clipboard value at the same offset.
                if ( fill ) {
                    raw = grid[0][0];
                } else if ( j < grid[i].length ) {
                    raw = grid[i][j];
                } else {
                    continue;                                    // Clipboard line shorter than the block
                }
                int row = targetRows[i], col = targetCols[j];
                // JTable.isCellEditable takes view indexes and asks the model with converted ones.
                if ( !table.isCellEditable( row, col ) ) {
                    readOnlyCells++;
                    // A read-only cell already holding the pasted value is not reported; only
                    // differing cells count toward the warning and name their column.
                    if ( !sameCellValue( table.getValueAt( row, col ), raw ) ) {
                        readOnlyDiffering++;
                        readOnlyColumns.add( table.getColumnName( col ) );
                    }
                } else {
                    Object value = raw;
                    Class<?> cls = table.getColumnClass( col );
                    
                    // Boolean columns: parse the pasted text into a real Boolean; an unparsable
                    // text aborts the whole paste — no partial paste
                    if ( cls == Boolean.class ) {
                        // Boolean columns receive the parsed Boolean; all other columns receive
                        // the raw String as it was pasted.
                        value = parsePastedBoolean( raw );
                        if ( value == null ) {
                            return new PasteResult( false, "'" + raw + "' is not a true/false value for column '"
                                    + table.getColumnName( col ) + "'. Nothing was pasted." );
                        }
                    }
                    writeCells.add( new int[] { row, col } );
                    writeValues.add( value );
                }
            }
        }
        if ( writeCells.isEmpty() ) {
            // The message lists read-only columns only when some cell there differed; when every
            // target was read-only but equal, it states that without a list.
            String cols = readOnlyColumns.isEmpty() ? "" : " (" + String.join( ", ", readOnlyColumns ) + ")";
            return new PasteResult( false, readOnlyCells > 0
                    ? "The target cells are read-only" + cols + ". Nothing was pasted."
                    : "There is nothing to paste into here." );
        }

        // One bulk edit: a single table event for the whole paste.
        executeBulkEdit( table, () -> {
            // setValueAt per cell inside executeBulkEdit; the listeners are muted meanwhile and
            // one tableDataChanged follows.
            for ( int k = 0; k < writeCells.size(); k++ ) {
                int[] cell = writeCells.get( k );
                table.setValueAt( writeValues.get( k ), cell[0], cell[1] );
            }
        } );

        // Reselection happens after the bulk edit's event, on the refreshed view.
        reselectPastedBlock( table, targetRows, targetCols );
        if ( readOnlyDiffering > 0 ) {
            // Example: two differing cells in one read-only column "id" produce "2 value(s) were
            // not pasted because the column id is read-only."
            return new PasteResult( true, readOnlyDiffering + " value(s) were not pasted because the column"
                    + (readOnlyColumns.size() > 1 ? "s " : " ") + String.join( ", ", readOnlyColumns )
                    + (readOnlyColumns.size() > 1 ? " are" : " is") + " read-only." );
        }
        return new PasteResult( true, null );
    }

    /** {@code count} consecutive indices starting at {@code start}. */
    private static int[] consecutive( int start, int count ) {
        int[] result = new int[count];
        for ( int i = 0; i < count; i++ ) result[i] = start + i;
        return result;
    }

    /**
     * Whether pasting {@code pasted} into the cell would not change its value — lets a paste into
     * read-only columns skip the warning when those cells hold exactly the pasted value.
     * Textual comparison first, with a numeric fallback so that "1" matches "1.00".
     */
    private static boolean sameCellValue( Object current, String pasted ) {
        // Both sides are trimmed. Example: a cell showing "1.0" and a pasted "1.00" differ as text
        // but both parse to 1.0, so they match; "abc" against "ABC" does not.
        String cur = current == null ? "" : current.toString().trim();
        String val = pasted == null ? "" : pasted.trim();
        if ( cur.equals( val ) ) return true;
        try {
            return Double.parseDouble( cur ) == Double.parseDouble( val );
        } catch ( NumberFormatException e ) {
            return false;
        }
    }

    /** Case-insensitive true/false, wahr/falsch, yes/no, 1/0; null = unparsable (also for empty text). */
    private static Boolean parsePastedBoolean( String raw ) {
        // Locale.ROOT keeps lowercasing independent of the default locale. Empty or null text
        // matches no case and returns null, which rejects the paste.
        String s = raw == null ? "" : raw.trim().toLowerCase( Locale.ROOT );
        switch ( s ) {
            case "true": case "wahr": case "yes": case "1": return Boolean.TRUE;
            case "false": case "falsch": case "no": case "0": return Boolean.FALSE;
            default: return null;
        }
    }

    /**
     * Re-selects the pasted block after the paste. Skipped when the table is sorted, since the
     * pasted rows may have moved. Indices outside the current view are ignored.
     */
    private static void reselectPastedBlock( JTable table, int[] rows, int[] cols ) {
        // With active sort keys the view rows may have moved, so the old indexes are not
        // reselected.
        boolean sorted = table.getRowSorter() != null && !table.getRowSorter().getSortKeys().isEmpty();
        if ( sorted ) return;
        table.clearSelection();
        for ( int r : rows ) {
            // Rows and columns are added separately, so the selection is their cross product,
            // matching the pasted block.
            if ( r < table.getRowCount() ) table.addRowSelectionInterval( r, r );
        }
        for ( int c : cols ) {
            if ( c < table.getColumnCount() ) table.addColumnSelectionInterval( c, c );
        }
    }

    /**
     * Copies the current cell selection to the system clipboard as TSV (tab-separated values).
     * Does nothing if no cells are selected.
     *
     * @param table the table whose current cell selection is copied
     */
    public static void copyTableSelectionToClipboard(JTable table) {
        int[] selectedRows = table.getSelectedRows();
        int[] selectedCols = table.getSelectedColumns();

        // Nothing selected, nothing to copy
        if (selectedRows.length == 0 || selectedCols.length == 0) {
            return;
        }

        // Same tab-separated layout as copySelectionWithHeaders without the header line: tabs
        // between cells, a newline after each row, null as empty.
        StringBuilder sb = new StringBuilder();
        for (int row : selectedRows) {
            for (int i = 0; i < selectedCols.length; i++) {
                int col = selectedCols[i];
                Object value = table.getValueAt(row, col);
                sb.append(value == null ? "" : value.toString());
                if (i < selectedCols.length - 1) sb.append("\t");
            }
            sb.append("\n");
        }

        StringSelection selection = new StringSelection(sb.toString());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(selection, selection);
    }

    /** @return whether at least one named column of the table is editable in its first row. */
    static boolean hasEditableColumn( JTable table ) {
        // Only row 0 is probed, and a table without rows has nothing to edit.
        if ( table.getRowCount() == 0 ) return false;
        for ( int viewCol = 0; viewCol < table.getColumnCount(); viewCol++ ) {
            String name = table.getColumnName( viewCol );
            if ( name != null && name.isEmpty() ) continue;          // Unnamed (pin) columns are skipped
            if ( table.isCellEditable( 0, viewCol ) ) return true;
        }
        return false;
    }

    /**
     * Opens the field calculator dialog for <code>table</code>, which applies an operation to the
     * values of an editable column.
     *
     * @param table             the table with the column to edit
     * @param clickedViewColumn right-clicked column view index (-1 if not applicable)
     */
    public static void showFieldCalculator( JTable table, int clickedViewColumn ) {
        // Checked again here because the toolbar button reaches this without going through a menu.
        if ( !hasEditableColumn( table ) ) {
            JOptionPane.showMessageDialog( table, "This table has no editable columns to modify.", "Nothing to Edit",
                    JOptionPane.INFORMATION_MESSAGE );
            return;
        }
        Window owner = SwingUtilities.getWindowAncestor( table );
        FieldCalculatorDialog dlg = new FieldCalculatorDialog( owner, table, clickedViewColumn );
        dlg.setVisible( true );
    }

    /**
     * Creates a toolbar button that opens the field calculator for <code>table</code>
     * (kept in the button's "table" client property).
     */
    public static JButton createFieldCalculatorButton( JTable table ) {
        JButton button = new ButtonUtils()
                .createActionButtonWithIcon( "Edit values using an operator (field calculator)", "operator.svg", 24 );
        button.setFocusable( false );
        button.putClientProperty( "table", table );
        // The table is read from the client property at click time, so changing the property
        // retargets the button; without a table the click does nothing.
        button.addActionListener( e -> {
            JTable t = (JTable) button.getClientProperty( "table" );
            if ( t != null ) {
                showFieldCalculator( t, -1 );
            }
        } );
        return button;
    }

    /**
     * A plain-text "f(x)" icon for the value-editing menu items.
     *
     * @param size icon size in pixels
     */
    public static class FxIcon implements Icon {

        private final int size;

        public FxIcon( int size ) {
            this.size = size;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y ) {
            // Paints on a copy of the Graphics, so the hints, font and colour set here do not
            // reach the caller.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g2.setColor( c != null ? c.getForeground() : Color.DARK_GRAY );
            String s = "f(x)";
            
            // The font starts at 90 % of the size. Example: size 16 gives 14 pt; if the text is
            // then 20 px wide, above 15, the font becomes 14 * 15 / 20 = 10.5 pt.
            Font font = new Font( Font.SERIF, Font.BOLD | Font.ITALIC, Math.round( size * 0.9f ) );
            g2.setFont( font );
            FontMetrics fm = g2.getFontMetrics();
            int w = fm.stringWidth( s );
            if ( w > size - 1 ) {                       // Shrink to fit the icon square
                font = font.deriveFont( font.getSize2D() * ( size - 1 ) / (float) w );
                g2.setFont( font );
                fm = g2.getFontMetrics();
                w = fm.stringWidth( s );
            }
            // Centred horizontally; vertically the line box is centred and the baseline placed by
            // the ascent.
            int tx = x + ( size - w ) / 2;
            int ty = y + ( size - fm.getHeight() ) / 2 + fm.getAscent();
            g2.drawString( s, tx, ty );
            g2.dispose();
        }

        @Override
        public int getIconWidth() { return size; }

        @Override
        public int getIconHeight() { return size; }
    }

    /**
     * Pin/unpin icon of the pin column (empty header column), used for the checkbox drawing and
     * the header alike. Pinned = dark filled pin, unpinned = light outlined pin.
     */
    public static class PinIcon implements Icon {

        private final boolean pinned;
        private static final Color PINNED_COLOR = new Color( 60, 60, 60 );
        /**
         * The unpinned colour is a light gray with partial alpha, so the outline looks faint on
         * any background.
         */
        private static final Color UNPINNED_COLOR = new Color( 180, 180, 180, 200 );
        private static final float STROKE_WIDTH = 6f;

        public PinIcon( boolean pinned ) {
            this.pinned = pinned;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y ) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

            // Drop-shaped pin outline in a 96×96 design space.
            GeneralPath pinShape = new GeneralPath();
            pinShape.moveTo( 48, 6 );
            pinShape.curveTo( 80, 6, 90, 48, 48, 90 );          // top right curve to bottom tip
            pinShape.curveTo( 6, 48, 16, 6, 48, 6 );             // bottom tip to top left curve
            pinShape.closePath();

            // A round hole (28×28 at 34/30) is cut out of the drop.
            Area pinArea = new Area( pinShape );
            // The area subtraction makes a real hole: the pinned fill leaves it open, and the
            // outline draws both the drop and the rim of the hole.
            pinArea.subtract( new Area( new Ellipse2D.Float( 34, 30, 28, 28 ) ) );

            AffineTransform oldTransform = g2.getTransform();
            g2.translate( x, y );
            // The factor is 16 / 96 = 1/6 in each direction, so the 6-unit stroke ends up about
            // one pixel wide.
            g2.scale( getIconWidth() / 96.0, getIconHeight() / 96.0 ); // 96×96 design space scaled to the icon size

            if ( pinned ) {
                g2.setColor( PINNED_COLOR );
                g2.fill( pinArea );
            } else {
                g2.setColor( UNPINNED_COLOR ); // unpinned = same drop, outline only
                g2.setStroke( new BasicStroke( STROKE_WIDTH ) );
                g2.draw( pinArea );
            }
            // The transform is put back before dispose.
            g2.setTransform( oldTransform );
            g2.dispose();
        }

        /**
         * Always 16 × 16, whatever the cell or header size.
         */
        @Override
        public int getIconWidth() { return 16; }

        @Override
        public int getIconHeight() { return 16; }
    }

    /**
     * Icon drawing its two children side by side, vertically centered — used by the pin-header
     * renderer to show the sort arrow next to the pin icon.
     */
    public static class CompositeIcon implements Icon {

        private final Icon left;
        private final Icon right;
        private final int gap;

        /** 
         * Icon drawing its two children side by side (used e.g. for the pin header: pin icon + arrow).
         *
         * @param left left icon
         * @param right right icon
         * @param gap horizontal gap between the icons in pixels
         */
        public CompositeIcon( Icon left, Icon right, int gap ) {
            this.left = left;
            this.right = right;
            this.gap = gap;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y ) {
            // Example: PinIcon (16 × 16), gap 4 and SortArrowIcon (8 × 6) give 28 × 16; the arrow
            // is drawn at x + 20 and y + 5.
            int h = getIconHeight();
            left.paintIcon( c, g, x, y + ( h - left.getIconHeight() ) / 2 );
            right.paintIcon( c, g, x + left.getIconWidth() + gap, y + ( h - right.getIconHeight() ) / 2 );
        }

        @Override
        public int getIconWidth() { return left.getIconWidth() + gap + right.getIconWidth(); }

        @Override
        public int getIconHeight() { return Math.max( left.getIconHeight(), right.getIconHeight() ); }
    }

    /**
     * Sort arrow icon: a filled 8×6 px triangle pointing up (ascending) or down (descending),
     * drawn in the component's foreground color.
     */
    public static class SortArrowIcon implements Icon {

        private final boolean ascending;
        /**
         * Sizes are in pixels and the drawing is not scaled.
         */
        private static final int WIDTH = 8;
        private static final int HEIGHT = 6;

        public SortArrowIcon( boolean ascending ) {
            this.ascending = ascending;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y ) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            // The component's foreground makes the arrow follow the header or menu text colour;
            // gray without a component.
            g2.setColor( c != null ? c.getForeground() : Color.GRAY );
            GeneralPath path = new GeneralPath();
            if ( ascending ) {
                // Ascending draws a flat base at the bottom and the tip at the top centre;
                // descending is its mirror image.
                path.moveTo( x, y + HEIGHT );
                path.lineTo( x + WIDTH, y + HEIGHT );
                path.lineTo( x + WIDTH / 2.0, y );
            } else {
                path.moveTo( x, y );
                path.lineTo( x + WIDTH, y );
                path.lineTo( x + WIDTH / 2.0, y + HEIGHT );
            }
            path.closePath();
            g2.fill( path );
            g2.dispose();
        }

        @Override
        public int getIconWidth() { return WIDTH; }

        @Override
        public int getIconHeight() { return HEIGHT; }
    }

    /**
     * Creates a toolbar button that selects all pinned rows of the table bound to it with
     * {@link #bindSelectPinnedButton} (columns from the second one to the last).
     */
    public static JButton createSelectPinnedButton() {
        JButton button = new ButtonUtils()
                .createActionButtonWithIcon( "Select all Pinned elements", "select_pinned.svg", 24 );
        button.setToolTipText( "Select all pinned (yellow) rows" );
        button.setFocusable( false );
        button.addActionListener( e -> {
            // The table comes from the client property set by bindSelectPinnedButton; an unbound
            // button or a model without pin support does nothing.
            JTable table = (JTable) button.getClientProperty( "table" );
            if ( table == null || !( table.getModel() instanceof SelectableTableModel ) ) return;
            SelectableTableModel model = (SelectableTableModel) table.getModel();
            table.clearSelection();
            // Columns 1 to last are selected, column 0 left out; a table with fewer than two
            // columns only has its selection cleared.
            int lastCol = table.getColumnCount() - 1;
            if ( lastCol < 1 ) return;
            for ( int viewRow = 0; viewRow < table.getRowCount(); viewRow++ ) {
                // View rows are checked against the model's pin state, so only pinned rows visible
                // under the current filter are selected.
                int modelRow = table.convertRowIndexToModel( viewRow );
                if ( model.isRowChecked( modelRow ) ) {
                    table.addRowSelectionInterval( viewRow, viewRow );
                    table.addColumnSelectionInterval( 1, lastCol );
                }
            }
            table.requestFocusInWindow();
        } );
        return button;
    }

    /** Binds a button created by {@link #createSelectPinnedButton} to <code>table</code>. */
    public static void bindSelectPinnedButton( JButton button, JTable table ) {
        button.putClientProperty( "table", table );
    }

    /**
     * Creates a wrapping button panel with standard spacing (hgap=5, vgap=5).
     *
     * @param align the alignment value (<code>FlowLayout.LEFT</code>, <code>FlowLayout.CENTER</code>, or <code>FlowLayout.RIGHT</code>)
     * @return the configured button panel
     */
    public static JPanel createWrapButtonPanel( int align ) {
        return new JPanel( new WrapLayout( align, 5, 5 ) );
    }

    /**
     * Creates a wrapping button panel with standard spacing (hgap=5, vgap=5),
     * with the option to stick the last component to the far-right side of the panel.
     *
     * @param align  the alignment value (<code>FlowLayout.LEFT</code>, <code>FlowLayout.CENTER</code>, or <code>FlowLayout.RIGHT</code>)
     * @param floatLastComponentRight whether to keep the last component pinned on the far right
     * @return the configured button panel
     */
    public static JPanel createWrapButtonPanel( int align, boolean floatLastComponentRight ) {
        return new JPanel( new WrapLayout( align, 5, 5, floatLastComponentRight ) );
    }

    /**
     * A FlowLayout subclass that wraps components to multiple lines based on available width
     * (using preferred sizes).
     */
    public static class WrapLayout extends FlowLayout {

    	private static final long serialVersionUID = 1L;
        /**
         * Last preferred size seen by layoutContainer; a change triggers a deferred revalidate of
         * the parent.
         */
        private Dimension preferredLayoutSize;
        private boolean floatLastComponentRight = false;

        /**
         * Creates the WrapLayout using standard flow alignment.
         *
         * @param align the alignment value
         * @param hgap horizontal gap
         * @param vgap vertical gap
         */
        public WrapLayout(int align, int hgap, int vgap) {
            super(align, hgap, vgap);
        }

        /**
         * Creates the WrapLayout with the option to stick the last component to the far-right side.
         *
         * @param align the alignment value
         * @param hgap horizontal gap
         * @param vgap vertical gap
         * @param floatLastComponentRight whether to keep the last component pinned on the far right
         */
        public WrapLayout(int align, int hgap, int vgap, boolean floatLastComponentRight) {
            super(align, hgap, vgap);
            this.floatLastComponentRight = floatLastComponentRight;
        }

        /**
         * Returns the preferred dimensions this layout needs to display the components.
         */
        @Override
        public Dimension preferredLayoutSize(Container target) {
            return layoutSize(target, true);
        }

        /**
         * Returns the minimum dimensions this layout needs to display the components.
         */
        @Override
        public Dimension minimumLayoutSize(Container target) {
            // The reported minimum width is hgap + 1 below the computed one.
            Dimension minimum = layoutSize(target, false);
            minimum.width -= (getHgap() + 1);
            return minimum;
        }

        /**
         * Calculates the size of the layout, wrapping rows based on the container width.
         */
        private Dimension layoutSize(Container target, boolean preferred) {
            // Holds the tree lock, as the AWT layouts do, while reading component sizes.
            synchronized (target.getTreeLock()) {
                int targetWidth = target.getWidth();

                // Fallback for not-yet-rendered containers
                if (targetWidth == 0) {
                    if (target.getParent() != null) {
                        targetWidth = target.getParent().getWidth();
                    }
                }

                int hgap = getHgap();
                int vgap = getVgap();
                Insets insets = target.getInsets();
                // A width of 0 even after the fallback means no limit, so all components are
                // measured in one row.
                int maxWidth = targetWidth == 0 ? Integer.MAX_VALUE : targetWidth - (insets.left + insets.right);

                Dimension dim = new Dimension(0, 0);

                int n = target.getComponentCount();
                int lastVisible = -1;
                // The last visible component is found first, so the floating rule applies to it
                // and not to a hidden trailing one.
                for (int i = n - 1; i >= 0; i--) {
                    if (target.getComponent(i).isVisible()) {
                        lastVisible = i;
                        break;
                    }
                }

                int x = hgap;
                int rowRight = 0;
                int rowHeight = 0;

                for (int i = 0; i < n; i++) {
                    Component m = target.getComponent(i);
                    if (m.isVisible()) {
                        Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

                        // A component wraps only when it is not first in its row (x > hgap) and
                        // would cross maxWidth. Example: maxWidth 200, hgap 5, 80-px parts: the
                        // first ends at 85, the second at 170, the third would end at 255 and
                        // starts a new row.
                        if (x > hgap && x + d.width > maxWidth) {
                            dim.height += (rowHeight + vgap);
                            dim.width = Math.max(dim.width, rowRight);
                            x = hgap;
                            rowRight = 0;
                            rowHeight = 0;
                        }

                        boolean isLastAndFloating = floatLastComponentRight && i == lastVisible && targetWidth > 0;
                        // A floating last component stretches the measured row to the full width;
                        // this applies only when the target width is known.
                        if (isLastAndFloating) {
                            rowRight = maxWidth;
                            x = maxWidth;
                        } else {
                            rowRight = x + d.width;
                            x += d.width + hgap;
                        }

                        rowHeight = Math.max(rowHeight, d.height);
                    }
                }

                dim.height += rowHeight;
                dim.width = Math.max(dim.width, rowRight);

                dim.width += insets.left + insets.right;
                // vgap is added twice, for the gap above the first row and below the last.
                dim.height += insets.top + insets.bottom + vgap * 2;

                return dim;
            }
        }

        /**
         * Lays out the components in rows, wrapping to multiple lines.
         */
        @Override
        public void layoutContainer(Container target) {
            // 1. Check if preferred size has changed to trigger a parent revalidate
            Dimension size = preferredLayoutSize(target);
            // The wrapped height depends on the width and is only known during layout, so on a
            // change the parent is revalidated later to hand this container its new height;
            // invokeLater keeps that revalidation out of the running layout.
            if (!size.equals(preferredLayoutSize)) {
                preferredLayoutSize = size;
                Container parent = target.getParent();
                if (parent != null) {
                    SwingUtilities.invokeLater(() -> parent.revalidate());
                }
            }

            synchronized (target.getTreeLock()) {
                Insets insets = target.getInsets();
                int maxWidth = target.getWidth() - (insets.left + insets.right);
                int hgap = getHgap();
                int vgap = getVgap();

                int x = insets.left + hgap;
                int y = insets.top + vgap;
                int rowHeight = 0;

                int n = target.getComponentCount();
                int lastVisibleComponentIndex = -1;
                for (int i = n - 1; i >= 0; i--) {
                    if (target.getComponent(i).isVisible()) {
                        lastVisibleComponentIndex = i;
                        break;
                    }
                }

                int firstRowY = y;

                for (int i = 0; i < n; i++) {
                    Component m = target.getComponent(i);
                    if (m.isVisible()) {
                        Dimension d = m.getPreferredSize();

                        // The same wrap rule as layoutSize with insets added, so measured and
                        // laid-out rows agree.
                        if (x > (insets.left + hgap) && x + d.width > insets.left + maxWidth) {
                            x = insets.left + hgap;
                            y += rowHeight + vgap;
                            rowHeight = 0;
                        }

                        boolean isLastAndFloating = floatLastComponentRight && i == lastVisibleComponentIndex;
                        // The last component floats right only while it stays in the first row;
                        // Math.max keeps it from overlapping the components before it. Example:
                        // maxWidth 500, no insets, a 60-px part following x = 200 is placed at
                        // 440.
                        if (isLastAndFloating && y == firstRowY) {
                            int floatX = insets.left + maxWidth - d.width;
                            m.setBounds(Math.max(x, floatX), y, d.width, d.height);
                        } else {
                            m.setBounds(x, y, d.width, d.height);
                        }

                        x += d.width + hgap;
                        rowHeight = Math.max(rowHeight, d.height);
                    }
                }
            }
        }
    }
}
