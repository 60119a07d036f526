package de.quavario.simInfra.network;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A minimal set of distinct transport-mode strings backed by a flat {@code String[]}. {@link #sharing(String[])} adopts
 * an array known to hold only distinct, non-null values without re-deduping, so several sets can share one array.
 * Membership is by {@code equals}; iteration follows insertion order. Not thread-safe.
 */
public final class ModeSet extends AbstractSet<String> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the one shared zero-length array backing every empty set */
	private static final String[] EMPTY = new String[ 0 ];

	/**
	 * Every change replaces the array instead of writing into it, so an array adopted through
	 * sharing is never modified.
	 */
	private String[] modes = EMPTY;

	public ModeSet() {
	}

	public ModeSet( Collection<String> modes ) {
		addAll( modes );
	}

	/** A set that adopts {@code sharedDistinctModes} directly as its backing array — valid only when every element is
	 * non-{@code null} and {@code sharedDistinctModes} contains no duplicates; it is shared, never mutated or re-sized */
	public static ModeSet sharing( String[] sharedDistinctModes ) {
		final ModeSet set = new ModeSet();
		// An empty input is replaced by EMPTY so the caller's zero-length array is not kept.
		set.modes = sharedDistinctModes.length == 0 ? EMPTY : sharedDistinctModes;
		return set;
	}

	@Override
	public int size() {
		return this.modes.length;
	}

	@Override
	public boolean isEmpty() {
		return this.modes.length == 0;
	}

	@Override
	public boolean contains( Object o ) {
		return indexOf( o ) >= 0;
	}

	@Override
	public boolean add( String mode ) {
		// Duplicates are rejected through a linear scan, so add and contains cost O(n); this suits
		// small sets of modes.
		if ( indexOf( mode ) >= 0 ) {
			return false;
		}
		// The array grows by exactly one slot per add, which keeps size equal to the array length.
		final String[] grown = new String[ this.modes.length + 1 ];
		System.arraycopy( this.modes, 0, grown, 0, this.modes.length );
		grown[ this.modes.length ] = mode;
		this.modes = grown;
		return true;
	}

	@Override
	public boolean remove( Object o ) {
		final int index = indexOf( o );
		if ( index < 0 ) {
			return false;
		}
		removeAt( index );
		return true;
	}

	@Override
	public void clear() {
		this.modes = EMPTY;
	}

	@Override
	public Iterator<String> iterator() {
		return new Iterator<String>() {
			private int next = 0;
			private int lastReturned = -1;

			@Override
			public boolean hasNext() {
				return this.next < ModeSet.this.modes.length;
			}

			@Override
			public String next() {
				if ( this.next >= ModeSet.this.modes.length ) {
					throw new NoSuchElementException();
				}
				this.lastReturned = this.next;
				return ModeSet.this.modes[ this.next++ ];
			}

			@Override
			public void remove() {
				if ( this.lastReturned < 0 ) {
					throw new IllegalStateException();
				}
				removeAt( this.lastReturned );
				// Moving next back to the removed slot makes the element that shifted into it come
				// out next.
				this.next = this.lastReturned; // the elements after the removed slot shift left into it
				this.lastReturned = -1;
			}
		};
	}

	private void removeAt( int index ) {
		// Removing the last element returns to the shared EMPTY array instead of allocating a new
		// empty one.
		if ( this.modes.length == 1 ) {
			this.modes = EMPTY;
			return;
		}
		final String[] shrunk = new String[ this.modes.length - 1 ];
		System.arraycopy( this.modes, 0, shrunk, 0, index );
		System.arraycopy( this.modes, index + 1, shrunk, index, this.modes.length - index - 1 );
		this.modes = shrunk;
	}

	private int indexOf( Object o ) {
		for ( int i = 0; i < this.modes.length; i++ ) {
			// The identity test matches a stored null when o is null; equals covers everything
			// else.
			if ( this.modes[ i ] == o || ( o != null && o.equals( this.modes[ i ] ) ) ) {
				return i;
			}
		}
		return -1;
	}
}
