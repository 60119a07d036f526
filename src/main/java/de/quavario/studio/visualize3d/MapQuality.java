/*
 * Quality presets that pick Web-Mercator zoom levels for a region of a given width in metres: a
 * texture pixel budget across it, and a cap on elevation tiles across it.
 */
package de.quavario.studio.visualize3d;

public enum MapQuality {

  LOW("Low (fast)", 800, 4),
  MEDIUM("Medium", 2000, 12),
  HIGH("High (slow)", 4000, Integer.MAX_VALUE);

  static final double EQUATOR_METRES = 40_075_016.686;
  static final int MIN_TEXTURE_ZOOM = 8;
  static final int MAX_TEXTURE_ZOOM = 18;
  static final int MIN_ELEVATION_ZOOM = 8;
  static final int MAX_ELEVATION_ZOOM = 15;

  private final String label;
  private final int texturePixelsAcross;
  private final int maxElevationTilesAcross;

  MapQuality(String label, int texturePixelsAcross, int maxElevationTilesAcross) {
    this.label = label;
    this.texturePixelsAcross = texturePixelsAcross;
    this.maxElevationTilesAcross = maxElevationTilesAcross;
  }

  @Override
  public String toString() {
    return label;
  }

  /**
   * Smallest zoom in 8..18 that meets width/pixels; e.g. MEDIUM at 10 km wants 5 m/px, zoom 14
   * gives about 9.55 and zoom 15 about 4.78, so 15.
   */
  public int textureZoom(double widthMetres) {
    double wantedMetresPerPixel = Math.max(widthMetres, 1.0) / texturePixelsAcross;
    int zoom = MIN_TEXTURE_ZOOM;
    while (zoom < MAX_TEXTURE_ZOOM && metresPerPixel(zoom) > wantedMetresPerPixel) {
      zoom++;
    }
    return zoom;
  }

  /**
   * Steps down from 15 while too many tiles span the width; e.g. LOW at 10 km: 8.2 tiles at 15,
   * 4.1 at 14, 2.0 at 13, so 13. HIGH never steps down.
   */
  public int elevationZoom(double widthMetres) {
    int zoom = MAX_ELEVATION_ZOOM;
    while (zoom > MIN_ELEVATION_ZOOM && widthMetres / tileWidthMetres(zoom) > maxElevationTilesAcross) {
      zoom--;
    }
    return zoom;
  }

  static double tileWidthMetres(int zoom) {
    return EQUATOR_METRES / Math.pow(2, zoom);
  }

  static double metresPerPixel(int zoom) {
    return tileWidthMetres(zoom) / 256.0;
  }

  /**
   * Matches the constant name, not the label; null or unknown gives MEDIUM.
   */
  public static MapQuality fromName(String name) {
    if (name != null) {
      for (MapQuality q : MapQuality.values()) {
        if (q.name().equals(name)) return q;
      }
    }
    return MEDIUM;
  }
}
