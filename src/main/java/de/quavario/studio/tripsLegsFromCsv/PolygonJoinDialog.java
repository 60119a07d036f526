/*
 * Modal Swing dialog that gathers the settings for copying attribute columns from a polygon layer
 * or CSV table onto the polygons of a target layer. Both kinds of source sit behind JoinSource, so
 * the dialog reads key columns, value columns and key values the same way for each. Choosing a
 * source refills the source key list and pre-selects a key that matches the target key; that
 * selection rebuilds the column checkboxes, and every change recounts how many polygons find a
 * partner. show builds the dialog and blocks until it is disposed, then returns the Config that
 * onOk stored, or null.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The attribute join dialog: pick the source (another polygon layer or a CSV
 * table), the two key columns, the columns to take over and their prefix – and
 * see at a glance how many polygons get a partner.
 */
final class PolygonJoinDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Something a layer can be joined with: a polygon layer or a CSV table. */
	interface JoinSource {
		String name();

		List<String> keyColumns();

		List<String> valueColumns();

		List<Object> keyValues( String keyColumn );

		int size();
	}

	/**
	 * Wraps a polygon layer; its key columns put "ID" first, while its value columns are the
	 * sorted attribute names with "ID" appended last.
	 */
	record LayerSource( PolygonLayerManager.PolygonLayer layer ) implements JoinSource {

		@Override
		public String name() {
			return layer.getName();
		}

		@Override
		public List<String> keyColumns() {
			return PolygonJoinDialog.keyColumns( layer );
		}

		@Override
		public List<String> valueColumns() {
			// attributeNames has already dropped "ID", so adding it here lists the polygon id
			// exactly once.
			List<String> cols = new ArrayList<>( PolygonJoinDialog.attributeNames( layer ) );
			cols.add( "ID" );
			return cols;
		}

		@Override
		public List<Object> keyValues( String keyColumn ) {
			List<Object> v = new ArrayList<>( layer.features.size() );
			for ( PolygonLayerManager.PolygonFeature f : layer.features ) {
				// Uses the same keyOf that updateMatchLabel applies to the target polygons, so
				// both sides yield keys in the same form.
				v.add( PolygonAttributeJoin.keyOf( f, keyColumn ) );
			}
			return v;
		}

		@Override
		public int size() {
			return layer.features.size();
		}

		@Override
		public String toString() {
			return layer.getName() + "  (" + layer.features.size() + " polygons)";
		}
	}

	/**
	 * Every header column serves both as a possible key and as a column to take over; a row with
	 * no entry for the key column contributes null.
	 */
	record CsvSource( String name, PolygonCsvTable table ) implements JoinSource {

		@Override
		public List<String> keyColumns() {
			return table.header();
		}

		@Override
		public List<String> valueColumns() {
			return table.header();
		}

		@Override
		public List<Object> keyValues( String keyColumn ) {
			List<Object> v = new ArrayList<>( table.rows().size() );
			for ( Map<String, Object> r : table.rows() ) {
				v.add( r.get( keyColumn ) );
			}
			return v;
		}

		@Override
		public int size() {
			return table.rows().size();
		}

		@Override
		public String toString() { return name + "  (" + table.rows().size() + " rows)"; }
	}

	/** The user's choices: take over {@code columns} (source column → new column name). */
	record Config( JoinSource source, String targetKey, String sourceKey, Map<String,String> columns ) {}

    private final PolygonLayerManager.PolygonLayer target;
    private final JComboBox<JoinSource> sourceCombo;
    private final JComboBox<String> targetKeyCombo;
    private final JComboBox<String> sourceKeyCombo = new JComboBox<>();
    private final JTextField prefixField = new JTextField( 14 );
    private final JPanel columnsPanel = new JPanel();
    /**
     * Holds the same checkboxes that are shown in columnsPanel, in the same order; both are
     * cleared and refilled together.
     */
    private final List<JCheckBox> columnBoxes = new ArrayList<>();
	private final JLabel matchLabel = new JLabel( " " );

    /**
     * Stays null unless onOk passes every check, which is how show tells a cancel from a confirmed
     * join.
     */
    private Config result;

	/** Modal; returns the configuration, or {@code null} if the user cancels. */
	static Config show( Window owner, PolygonLayerManager.PolygonLayer target,
			List<? extends JoinSource> candidates ) {
		PolygonJoinDialog d = new PolygonJoinDialog( owner, target, candidates );
        // The dialog is application-modal, so this call blocks until dispose() runs from either
        // button or from closing the window.
        d.setVisible( true );
		return d.result;
    }

	/** Key-capable columns of a layer: the id and all attributes (the id first). */
	static List<String> keyColumns( PolygonLayerManager.PolygonLayer layer ) {
		List<String> keys = new ArrayList<>();
		keys.add( "ID" );
		keys.addAll( attributeNames( layer ) );
		return keys;
	}

	/**
	 * Collects the union of attribute keys over all features in a TreeSet, giving sorted names
	 * without repeats; an empty layer gives an empty set. "ID" is removed so callers decide where
	 * the id goes.
	 */
	private static Set<String> attributeNames( PolygonLayerManager.PolygonLayer layer ) {
		Set<String> names = new TreeSet<>();
		for ( PolygonLayerManager.PolygonFeature f : layer.features ) {
			names.addAll( f.getAttributes().keySet() );
		}
		names.remove( "ID" );
		return names;
	}

	private PolygonJoinDialog( Window owner, PolygonLayerManager.PolygonLayer target,
			List<? extends JoinSource> candidates ) {
		super( owner, "Join", ModalityType.APPLICATION_MODAL );
		this.target = target;

        sourceCombo = new JComboBox<>( candidates.toArray( new JoinSource[0] ) );
		// With a single candidate there is nothing to choose; with none the combo stays empty and
		// source() returns null.
		sourceCombo.setEnabled( candidates.size() > 1 );
        targetKeyCombo = new JComboBox<>( keyColumns( target ).toArray( new String[0] ) );

		JPanel form = new JPanel( new GridBagLayout() );
		form.setBorder( BorderFactory.createEmptyBorder( 12, 12, 6, 12 ) );
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 4, 4, 4, 4 );
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		int row = 0;
		addRow( form, c, row++, "This layer:", new JLabel( target.getName() ) );
		addRow( form, c, row++, "Join with:", sourceCombo );
		addRow( form, c, row++, "Key column in this layer:", targetKeyCombo );
		addRow( form, c, row++, "Key column in the other layer:", sourceKeyCombo );
		addRow( form, c, row++, "Prefix for the new columns:", prefixField );

		columnsPanel.setLayout( new BoxLayout( columnsPanel, BoxLayout.Y_AXIS ) );
		JScrollPane columnsScroll = new JScrollPane( columnsPanel );
		columnsScroll.setPreferredSize( new Dimension( 320, 160 ) );
		columnsScroll.setBorder( BorderFactory.createTitledBorder( "Columns to take over" ) );
		// The column list spans both grid columns and takes all vertical weight, so enlarging the
		// dialog enlarges the list.
		c.gridx = 0;
		c.gridy = row++;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		form.add( columnsScroll, c );
		c.gridy = row++;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		form.add( matchLabel, c );

		JLabel hint = new JLabel( "<html><small>Only polygons with a partner get values; the new "
				+ "columns stay empty on all others. Numbers match by value (7 = 7.0).</small></html>" );
		c.gridy = row;
		form.add( hint, c );

		JButton ok = new JButton( "Join" );
		JButton cancel = new JButton( "Cancel" );
		ok.addActionListener( e -> onOk() );
		cancel.addActionListener( e -> dispose() );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( ok );
		buttons.add( cancel );

		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( form, BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		getRootPane().setDefaultButton( ok );

		// Listeners are attached only after every combo exists; onSourceChanged below then fills
		// everything once by hand.
		sourceCombo.addActionListener( e -> onSourceChanged() );
		targetKeyCombo.addActionListener( e -> {
			selectMatchingSourceKey();
			updateMatchLabel();
		} );
		sourceKeyCombo.addActionListener( e -> {
			rebuildColumnBoxes();
			updateMatchLabel();
		} );
		prefixField.getDocument().addDocumentListener( new DocumentListener() {
			public void insertUpdate( DocumentEvent e ) { updateMatchLabel(); }
			public void removeUpdate( DocumentEvent e ) { updateMatchLabel(); }
			public void changedUpdate( DocumentEvent e ) { updateMatchLabel(); }
		} );

		onSourceChanged();
		pack();
		setLocationRelativeTo( owner );
	}

	/**
	 * The constraints object is shared and mutated, so width and weights are reset on every row;
	 * the label column gets no horizontal weight, which leaves the extra width to the field.
	 */
	private static void addRow( JPanel form, GridBagConstraints c, int row, String label, Component field ) {
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = row;
		form.add( new JLabel( label ), c );
		c.gridx = 1;
		c.weightx = 1.0;
		form.add( field, c );
	}

	private JoinSource source() { return (JoinSource) sourceCombo.getSelectedItem(); }

	private void onSourceChanged() {
		JoinSource source = source();
		// Cleared before the null check so that a missing source leaves an empty key list, not the
		// previous source's keys.
		sourceKeyCombo.removeAllItems();
		if ( source == null ) return;
		for ( String k : source.keyColumns() ) {
			sourceKeyCombo.addItem( k );
		}
		selectMatchingSourceKey();
		// A layer's name becomes the prefix, with each run of characters other than letters and
		// digits turned into one underscore, e.g. "Land use" gives "Land_use_"; a CSV source gets
		// no prefix.
		prefixField.setText( source instanceof CsvSource ? ""
				: source.name().replaceAll( "[^A-Za-z0-9]+", "_" ) + "_" );
		updateMatchLabel();
	}

	private void rebuildColumnBoxes() {
		columnsPanel.removeAll();
    columnBoxes.clear();
		JoinSource source = source();
		if ( source == null ) return;
		Object key = sourceKeyCombo.getSelectedItem();
		for ( String name : source.valueColumns() ) {
			// The other layer's polygon id is offered but not ticked by default.
			boolean id = "ID".equals( name ) && source instanceof LayerSource;
			// A box starts ticked unless it is the other layer's id or the chosen source key
			// itself, since that key's values equal the target key for every matched polygon.
			JCheckBox box = new JCheckBox( id ? name + " (the polygon id)" : name,
					!id && !name.equals( key ) );
			box.putClientProperty( "column", name );
			box.addActionListener( e -> updateMatchLabel() );
        columnBoxes.add( box );
			columnsPanel.add( box );
		}
		// Children were swapped while the dialog is showing, so layout and painting must be
		// redone.
		columnsPanel.revalidate();
		columnsPanel.repaint();
    }

	/** Pre-select the source key column matching the chosen target key. */
    private void selectMatchingSourceKey() {
		// Matches by exact column name; if none matches, the first key is chosen, which for a
		// layer source is "ID". Selecting an index fires the combo's action listener, which
		// rebuilds the checkboxes.
		Object t = targetKeyCombo.getSelectedItem();
		for ( int i = 0; i < sourceKeyCombo.getItemCount(); i++ ) {
			if ( sourceKeyCombo.getItemAt( i ).equals( t ) ) {
				sourceKeyCombo.setSelectedIndex( i );
				return;
			}
		}
		if ( sourceKeyCombo.getItemCount() > 0 ) sourceKeyCombo.setSelectedIndex( 0 );
    }

	/**
	 * Reads the "column" client property rather than the box text, because the id box's text
	 * carries an extra suffix.
	 */
	private Map<String, String> chosenColumns() {
		List<String> cols = new ArrayList<>();
		for ( JCheckBox b : columnBoxes ) {
			if ( b.isSelected() ) cols.add( b.getClientProperty( "column" ).toString() );
        }
		return PolygonAttributeJoin.prefixed( cols, prefixField.getText().trim() );
    }

	/**
	 * Builds a set of normalised source keys, counting each key seen again as a duplicate (three
	 * rows sharing one key give 2), then counts target polygons whose normalised key is in the
	 * set; null keys are skipped on both sides.
	 */
	private void updateMatchLabel() {
		JoinSource source = source();
		String tk = (String) targetKeyCombo.getSelectedItem();
		String sk = (String) sourceKeyCombo.getSelectedItem();
		if ( source == null || tk == null || sk == null ) {
			matchLabel.setText( " " );
			return;
		}
		Set<String> sourceKeys = new HashSet<>();

		int duplicates = 0;
		for ( Object v : source.keyValues( sk ) ) {
			String k = PolygonAttributeJoin.normaliseKey( v );
			if ( k != null && !sourceKeys.add( k ) ) {
				duplicates++;
			}
		}
		int matched = 0;
		for ( PolygonLayerManager.PolygonFeature f : target.features ) {
			String k = PolygonAttributeJoin.normaliseKey( PolygonAttributeJoin.keyOf( f, tk ) );
			// Counts polygons, not distinct keys, so two target polygons sharing a matched key add
			// 2.
			if ( k != null && sourceKeys.contains( k ) ) matched++;
		}
		StringBuilder sb = new StringBuilder( "<html><b>" ).append( matched ).append( " of " )
				.append( target.features.size() ).append( "</b> polygons find a partner" );
		if ( duplicates > 0 ) {
			sb.append( "<br><font color='#b06000'>" ).append( duplicates )
					.append( source instanceof CsvSource ? " rows of the table" : " polygons of the other layer" )
					.append( " repeat a key; the first one is used.</font>" );
		}
		// HTML lets the warning appear on a second line; revalidate is needed because the label's
		// height changes when that line comes or goes.
		matchLabel.setText( sb.append( "</html>" ).toString() );
		matchLabel.revalidate();
	}

	/**
	 * Checks in order: at least one column ticked, no new name empty or "ID", then confirmation of
	 * overwrites; any failed check returns with the dialog still open and result still null.
	 */
	private void onOk() {
		JoinSource source = source();
		if ( source == null ) return;
        Map<String, String> columns = chosenColumns();
		if ( columns.isEmpty() ) {
			JOptionPane.showMessageDialog( this, "Tick at least one column to take over.",
                    "Join", JOptionPane.WARNING_MESSAGE );
            return;
        }
		// attributeNames leaves out "ID", so a clash with the id is caught by the explicit check
		// below instead.
		Set<String> existing = attributeNames( target );
		List<String> clash = new ArrayList<>();
		for ( String n : columns.values() ) {
			if ( n.isEmpty() || n.equals( "ID" ) ) {
				JOptionPane.showMessageDialog( this, "'" + n + "' cannot be a column name; change the prefix.",
                        "Join", JOptionPane.WARNING_MESSAGE );
				return;
			}
			if ( existing.contains( n ) ) clash.add( n );
        }
		if ( !clash.isEmpty() ) {
			int choice = JOptionPane.showConfirmDialog( this,
					"These columns already exist and will be overwritten:\n" + String.join( ", ", clash ),
					"Join", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE );
			if ( choice != JOptionPane.OK_OPTION ) return;
		}
		// The chosen columns are copied into a LinkedHashMap, which keeps their iteration order in
		// the Config.
		result = new Config( source, (String) targetKeyCombo.getSelectedItem(),
				(String) sourceKeyCombo.getSelectedItem(), new LinkedHashMap<>( columns ) );
		// Disposing ends the modal wait in show, which then reads result.
		dispose();
    }
}
