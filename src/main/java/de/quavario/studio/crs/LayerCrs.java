package de.quavario.studio.crs;

import de.quavario.simInfra.MStudioCoord;

import java.io.Serializable;
import java.util.IdentityHashMap;

/**
 * The reprojection state of a coordinate-owning layer:
 * <ul>
 *   <li>a layer is either <i>settled</i> (it has a {@link #name()} plus the {@link #source()}
 *       it came from) or <i>unsettled</i>.</li>
 *   <li>{@link #isPending()} marks coordinates awaiting reprojection.</li>
 * </ul>
 *
 * <p>In deferred mode {@link #expect} records an expected CRS and {@link #markLoaded(boolean)}
 * applies it; {@link #adopt} sets the CRS directly and {@link #settled()} only clears the
 * pending flag.</p>
 *
 * <p>{@link Source#DRAWN} marks coordinates drawn on the map; like {@link Source#FILE} and
 * {@link Source#USER} it is a fixed declaration.</p>
 *
 * <p>The load-time coordinates can be parked here (identity-keyed) so later reprojections can
 * transform from the untouched source.</p>
 */
public final class LayerCrs implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Where an explicitly set CRS came from. */
  public enum Source {
    /** Declared in the loaded file (MATSim {@code coordinateReferenceSystem} attribute). */
    FILE("from file"),
    /** Set by the user. */
    USER("set by user"),
    /** Derived from a loaded network. */
    NETWORK("from network"),
    /** Assumed to be the configured map CRS (the default). */
    MAP("assumed: map CRS"),
    /** Drawn on the map. */
    DRAWN("drawn on map");

    private final String label;

    Source(String label) {
      this.label = label;
    }

    public String label() {
      return label;
    }

    /** True for declarations the app must not silently overwrite. */
    public boolean isFixed() {
      // MAP and NETWORK are assumptions the app may replace; the others come from the file, the
      // user or drawing.
      return this == FILE || this == USER || this == DRAWN;
    }
  }

  private String name;
  /**
   * Starts as MAP, but source only counts once a name is set.
   */
  private Source source = Source.MAP;
  /**
   * Transient, so a deserialized state is never pending and holds no originals; volatile so other
   * threads read the latest flag.
   */
  private transient volatile boolean pending;
  /** Load-time coordinates, identity-keyed (element &rarr; untouched original), or null. */
  private transient IdentityHashMap<MStudioCoord, MStudioCoord> originals;
  /** The CRS expected to be applied by the next {@link #markLoaded(boolean)}. */
  private String expectedName;
  /** The {@link Source} matching {@link #expectedName}. */
  private Source expectedSource;

  /** Load-time coordinate map, for idempotent reprojection; null when not kept. */
  IdentityHashMap<MStudioCoord, MStudioCoord> originals() {
    return originals;
  }

  /** Parks (or, for null/empty, drops) the load-time coordinates. */
  void originals(IdentityHashMap<MStudioCoord, MStudioCoord> originals) {
    // An empty map is stored as null, so callers can treat null as having no originals.
    this.originals = (originals == null || originals.isEmpty()) ? null : originals;
  }

  /** The CRS the layer declares, or null while unsettled. */
  public String name() {
    return name;
  }

  /**
   * Provenance of {@link #name()}. Meaningful only once settled.
   */
  public Source source() {
    return source;
  }

  /** True while the coordinates await reprojection into {@link #name()}. */
  public boolean isPending() {
    return pending;
  }

  /** True once the layer declares a CRS. */
  public boolean isSettled() {
    return name != null;
  }

  // -- deferred mode

  /**
   * Marks the layer pending. When {@code replaced}, the expectation armed via {@link #expect}
   * becomes the layer's CRS (its source only when the expected CRS is not null). The
   * expectation is cleared either way.
   */
  public void markLoaded(boolean replaced) {
    if (replaced) {
      // An expectation of null makes the layer unsettled again and keeps the old source.
      name = expectedName;
      if (expectedName != null) {
        source = expectedSource;
      }
    }
    expectedName = null;
    expectedSource = null;
    // Pending is set even without replacement, so coordinates are marked for reprojection into the
    // current name.
    pending = true;
  }

  /** Arms the expectation applied by the next {@link #markLoaded(boolean)}. */
  public void expect(String crs, Source source) {
    // Normalized here, so markLoaded stores a normalized name.
    expectedName = CrsTransforms.normalize(crs);
    expectedSource = source;
  }

  // -- direct mode

  /** A reprojection just ran: the layer declares {@code crs} and is up to date. */
  public void adopt(String crs, Source source) {
    this.name = CrsTransforms.normalize(crs);
    this.source = source;
    this.pending = false;
  }

  /**
   * Resets the layer to unsettled and not pending, dropping the expectation and the stored
   * originals.
   */
  public void clear() {
    this.name = null;
    // Reset to the default so a later settle starts from the MAP assumption.
    this.source = Source.MAP;
    this.expectedName = null;
    this.expectedSource = null;
    this.pending = false;
    this.originals = null;
  }

  /** Sets CRS and provenance as given, without normalizing. */
  void set(String name, Source source) {
    // Unlike adopt, leaves the pending flag and the name's form as they are.
    this.name = name;
    this.source = source;
  }

  /** Clears the pending flag; the layer keeps its CRS, provenance and originals. */
  void settled() {
    this.pending = false;
  }

  @Override
  public String toString() {
    return (name == null ? "unsettled" : name + " (" + source.label() + ")") + (pending ? ", pending" : "");
  }
}
