package de.quavario.studio.crs;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.QuavaRioPanel;

import java.util.function.UnaryOperator;

/**
 * A layer that owns coordinates in a coordinate reference system.
 *
 * <p><b>Reproject</b> uses {@link #layerCrs()}: the layer's reprojection state, with its
 * coordinates transformed in place by {@link #reproject}. <b>Notify</b>
 * ({@link #crsChanged(String)}) writes the declared CRS into the layer's own storage.
 * {@link #crsParent(QuavaRioPanel)} supplies the layer whose CRS is authoritative for this
 * one.
 */
public interface CrsLayer {

  /** Attribute key holding the declared CRS. */
  String MATSIM_CRS_ATTRIBUTE = "coordinateReferenceSystem";

  /** The reprojection state; see {@link LayerCrs}. */
  LayerCrs layerCrs();

  /** Human-readable label for messages ("Network (my_network)"). */
  String crsLabel();

  /** The CRS this layer declares, or null. */
  default String declaredCrs() {
    // Layers without a declaration of their own report none.
    return null;
  }

  /** The layer whose CRS is authoritative for this one's coordinates, or null. */
  default CrsLayer crsParent(QuavaRioPanel panel) {
    return null;
  }

  /**
   * Transforms every coordinate in place.
   */
  void reproject(UnaryOperator<MStudioCoord> op);

  /**
   * Reprojects from the untouched load-time coordinates where a layer keeps them. The default
   * just runs the plain {@link #reproject} op.
   */
  default void reprojectFresh(UnaryOperator<MStudioCoord> op) {
    // Layers that keep no load-time coordinates transform whatever they hold now, so repeated
    // calls compound.
    reproject(op);
  }

  /**
   * Panel-aware variant. The default delegates to {@link #reprojectFresh(UnaryOperator)};
   * layers whose re-anchoring needs the panel override this overload.
   */
  default void reprojectFresh(UnaryOperator<MStudioCoord> op, QuavaRioPanel panel) {
    // Drops the panel and calls the one-argument form, so overriding that one is enough for most
    // layers.
    reprojectFresh(op);
  }

  /** Declares {@code crs} (null removes it); the default does nothing. */
  default void crsChanged(String crs) {
  }

  /** False for layers that own no coordinates - they can neither drive nor follow reprojections. */
  default boolean hasCoordinates() {
    // Layers that may hold nothing override this, so callers skip them when picking a source or
    // target of reprojection.
    return true;
  }

  /**
   * Declared CRS of {@code attributes}, normalized ({@code "31296"} reads as {@code "EPSG:31296"}).
   */
  static String declaredIn(MStudioAttributes attributes) {
    if (attributes == null) {
      return null;
    }
    Object value = attributes.getAttribute(MATSIM_CRS_ATTRIBUTE);
    // Values that are not strings count as undeclared; a stored "31296" is returned as
    // "EPSG:31296".
    return value instanceof String s ? CrsTransforms.normalize(s) : null;
  }

  /**
   * Writes the declared CRS: clears the declaration for null, otherwise stores {@code crs};
   * a no-op when the declaration is already the same.
   */
  static void declareIn(MStudioAttributes attributes, String crs) {
    if (attributes == null) {
      return;
    }
    Object existing = attributes.getAttribute(MATSIM_CRS_ATTRIBUTE);
    // Compared after normalization, so "31296" over a stored "EPSG:31296" leaves the attribute
    // untouched.
    if (existing instanceof String s && CrsTransforms.same(s, crs)) {
      return;
    }
    if (crs == null) {
      attributes.removeAttribute(MATSIM_CRS_ATTRIBUTE);
    } else {
      // Stored as given, not normalized.
      attributes.putAttribute(MATSIM_CRS_ATTRIBUTE, crs);
    }
  }
}
