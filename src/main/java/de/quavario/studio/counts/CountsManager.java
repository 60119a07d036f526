package de.quavario.studio.counts;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.countstations.Counts;
import de.quavario.simInfra.io.CountsReader;
import de.quavario.simInfra.io.CountsWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.NetworkBoundLayer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerCounts;

import java.io.File;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Data manager for Count Stations.
 * Maps 'Counts' data model objects to Network panel rendering.
 */
public class CountsManager implements NetworkBoundLayer, CrsLayer {
  /**
   * Shared across all instances so every layer gets a distinct id, also when layers are created
   * from different threads.
   */
  private static final AtomicLong ID_SEQUENCE = new AtomicLong();

  private Counts counts;

  private Network network;

  private Quadtree spatialIndex;

  private StylerCounts styler;

  private boolean visible = true;
  private double scale = 20.0;

  // Simulation metadata
  private double minTime = -1;
  private double maxTime = -1;
  /**
   * Cleared by every add, remove and load so the next getMinTime or getMaxTime call rescans the
   * measurements.
   */
  private boolean timeRangeCalculated = false;
  private double simulationScaleFactor = 10.0;

  private final String layerId;

  private String name;

  private boolean explicit = false;

  private File sourceFile;

  /** Id of the network layer this layer belongs to. */
  private String networkLayerId;


  public CountsManager(Network network) {
    this(network, "Counts");
  }

  public CountsManager(Network network, String name) {
    // The first layer gets "counts-1", the next "counts-2", and so on; the id is final and never
    // changes with the name.
    this.layerId = "counts-" + ID_SEQUENCE.incrementAndGet();
    this.network = network;
    this.name = name;
    this.styler = new StylerCounts();
    this.spatialIndex = new Quadtree();
    this.counts = new Counts();
  }

  public String getLayerId() {
    return layerId;
  }

  public Network getNetwork() {
    return network;
  }

  /**
   * Binds this layer to a network and rebuilds the spatial index against it; no-op when
   * unchanged, so repeated binds are harmless.
   */
  public void setNetwork(Network network) {
    // Compared by identity, so binding an equal but distinct network still rebuilds the index.
    if (this.network == network) {
      return;
    }
    this.network = network;
    this.buildSpatialIndex();
  }

  // -- CRS as a property of the layer (see CrsLayer)

  private final LayerCrs layerCrs = new LayerCrs();

  @Override
  public LayerCrs layerCrs() {
    return layerCrs;
  }

  /**
   * Counts follow their network: stations are placed on the network links by id, so the
   * bound network layer is the authoritative CRS parent.
   */
  @Override
  public CrsLayer crsParent(QuavaRioPanel panel) {
    // The station positions drawn here come from link coordinates, so the network layer decides
    // which CRS applies.
    return panel.networkLayerFor(this);
  }

  @Override
  public String crsLabel() {
    return "Counts (" + name + ")";
  }

  @Override
  public String declaredCrs() {
    return counts != null ? CrsLayer.declaredIn(counts.getAttributes()) : null;
  }

  /** Transforms the stations' own x/y coordinates and rebuilds the spatial index. */
  @Override
  public void reproject(java.util.function.UnaryOperator<MStudioCoord> op) {
    if (counts == null) {
      return;
    }
    for (CountStation station : counts.getCounts().values()) {
      // Stations without their own x/y are skipped; only stored coordinates are transformed, never
      // link coordinates.
      if (station.getX() != null && station.getY() != null) {
        MStudioCoord c = op.apply(new MStudioCoord(station.getX().doubleValue(), station.getY().doubleValue()));
        station.setX(c.getX());
        station.setY(c.getY());
      }
    }
    // Rebuilt against the current network links.
    this.buildSpatialIndex();
  }

  @Override
  public void crsChanged(String crs) {
    if (counts != null) {
      CrsLayer.declareIn(counts.getAttributes(), crs);
    }
  }

  @Override
  public boolean hasCoordinates() {
    return counts != null && !counts.getCounts().isEmpty();
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    // A null or blank name falls back to "1"; any other name is stored trimmed.
    this.name = (name == null || name.isBlank()) ? "1" : name.trim();
  }

  public boolean isExplicit() {
    return explicit;
  }

  public void setExplicit(boolean explicit) {
    this.explicit = explicit;
  }

  /** The file this layer was loaded from, or null. */
  public File getSourceFile() {
    return sourceFile;
  }

  public void setSourceFile(File sourceFile) {
    this.sourceFile = sourceFile;
  }

  /** Id of the network layer this layer belongs to. */
  @Override
  public String getNetworkLayerId() {
    return networkLayerId;
  }

  @Override
  public void setNetworkLayerId(String networkLayerId) {
    this.networkLayerId = networkLayerId;
  }

  /** Label shown for this layer. */
  public String getDisplayName() {
    return Layer.rowLabel("Counts", getName(), false);
  }

  @Override
  public String toString() {
    return getDisplayName();
  }

  public double getSimulationScaleFactor() {
    return simulationScaleFactor;
  }

  public void setSimulationScaleFactor(double simulationScaleFactor) {
    this.simulationScaleFactor = simulationScaleFactor;
  }

  /**
   * Removes a specific count from the map and the spatial index.
   */
  public void removeCountStation(CountStation count) {
    // Needs the network to find the link coordinate under which the station was indexed.
    if (counts == null || count == null || network == null)
      return;

    if (count.getLinkId() != null) {
      counts.getCounts().remove(count.getLinkId());
    }

    // Looks up the link by its id, so the index entry is found only if the link coordinate has not
    // changed since it was inserted.
    Link link = network.getLinks().get(count.getLinkId());
    if (link != null) {
      MStudioCoord c = link.getCoord();
      spatialIndex.remove(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), count);
    }

    timeRangeCalculated = false;
  }

  /**
   * Adds a specific count to the map and the spatial index.
   */
  public void addCountStation(CountStation count) {
    if (counts == null || count == null || network == null)
      return;

    CountStation previous = null;
    if (count.getLinkId() != null) {
      // Keyed by link id, so a second station on the same link replaces the first in the map,
      // and the first one's index entry is dropped as well.
      previous = counts.getCounts().put(count.getLinkId(), count);
    }

    Link link = network.getLinks().get(count.getLinkId());
    if (link != null) {
      MStudioCoord c = link.getCoord();
      if (previous != null) {
        spatialIndex.remove(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), previous);
      }
      // A point envelope at the link coordinate; the same envelope is used again when the station
      // is removed.
      spatialIndex.insert(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), count);
    }

    timeRangeCalculated = false;
  }

  /**
   * Scans every measurement of every station, not just "volumes", for the smallest and largest
   * time key.
   */
  private void calculateTimeRange() {
    if (counts == null || counts.getCounts().isEmpty()) {
      minTime = -1;
      maxTime = -1;
      timeRangeCalculated = true;
      return;
    }

    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;

    for (CountStation count : counts.getCounts().values()) {
      for (CountMeasurement volume : count.getMeasurements().values()) {
        for (Double time : volume.getValues().keySet()) {
          if (time < min)
            min = time;
          if (time > max)
            max = time;
        }
      }
    }

    // Stations exist but hold no time keys, so the range is reported as -1..-1 like empty counts.
    if (Double.isInfinite(min)) {
      min = -1;
      max = -1;
    }

    minTime = min;
    maxTime = max;
    timeRangeCalculated = true;
  }

  public double getMinTime() {
    if (!timeRangeCalculated) {
      calculateTimeRange();
    }
    return minTime;
  }

  public double getMaxTime() {
    if (!timeRangeCalculated) {
      calculateTimeRange();
    }
    return maxTime;
  }


  /**
   * Loads counts data from file.
   */
  public void loadCounts(File file, java.util.function.Consumer<String> statusConsumer) throws Exception {
    Counts read = new Counts();
    // Parsed off the live state, so a failing read leaves the current counts untouched.
    new CountsReader(read).readFile(file.getAbsolutePath(), statusConsumer);
    // Mutate live state (counts map, spatial index, time range) on the EDT.
    onEdtAndWait(() -> {
      this.counts = read;
      buildSpatialIndex();
      timeRangeCalculated = false;
      this.sourceFile = file;
    });
  }

  /** Runs the routine on the EDT and waits for it to finish. */
  private static void onEdtAndWait(Runnable r) throws Exception {
    // invokeAndWait throws when already on the EDT, so the routine is run directly there.
    if (javax.swing.SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      javax.swing.SwingUtilities.invokeAndWait(r);
    }
  }

  /** Saves counts to file (station coordinates as stored). */
  public void saveCounts(File file) throws Exception {
    saveCounts(file, null);
  }

  /**
   * Saves counts to file, passing {@code toFileCrs} to the writer as the coordinate transform
   * for the station coordinates.
   */
  public void saveCounts(File file, java.util.function.UnaryOperator<MStudioCoord> toFileCrs) throws Exception {
    if (counts != null) {
      new CountsWriter(counts).setCoordinateTransform(toFileCrs).write(file.getAbsolutePath());
    }
  }

  /**
   * Rebuilds the spatial index of stations.
   */
  public void buildSpatialIndex() {
    // Always replaced first, so with no counts or network the index ends up empty rather than
    // stale.
    spatialIndex = new Quadtree();
    if (counts == null || network == null)
      return;

    for (CountStation count : counts.getCounts().values()) {
      Link link = network.getLinks().get(count.getLinkId());
      if (link != null) {
        MStudioCoord c = link.getCoord();
        spatialIndex.insert(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), count);
      }
    }
  }



  public Counts getCounts() {
    return counts;
  }

  /** True when at least one count station is loaded. */
  public boolean hasData() {
    return counts != null && !counts.getCounts().isEmpty();
  }

  public Quadtree getSpatialIndex() {
    return spatialIndex;
  }

  public StylerCounts getStyler() {
    return styler;
  }

  public void setStyler(StylerCounts styler) {
    this.styler = styler;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public double getScale() {
    return scale;
  }

  public void setScale(double scale) {
    this.scale = scale;
  }

  /**
   * Gets the current simulation volume for a given station and time.
   */
  public double getVolumeAtTime(CountStation count, double time) {
    if (count == null || count.getMeasurements().isEmpty())
      return 0.0;

    double totalVolume = 0.0;

    for (CountMeasurement volumeMeasurement : count.getMeasurements().values()) {
      // Only measurements of type "volumes" (any case) add to the total; others are ignored.
      if (!"volumes".equalsIgnoreCase(volumeMeasurement.getType()))
        continue;
      Map<Double, Double> values = volumeMeasurement.getValues();
      if (values.isEmpty()) {
        continue;
      }

      // Find the largest key that is <= time
      Double timeKeyToUse = null;
      // The break assumes the keys iterate in ascending order; with unordered keys the key chosen
      // may not be the largest one at or below time.
      for (Double key : values.keySet()) {
        // Example: keys 0, 3600 and 7200 with time 5000 pick 3600.
        if (key <= time) {
          timeKeyToUse = key;
        } else {
          break;
        }
      }

      if (timeKeyToUse != null) {
        totalVolume += values.get(timeKeyToUse);
      } else {
        // If time is before first record, add the first record's value
        totalVolume += values.values().iterator().next();
      }
    }

    return totalVolume;
  }

  /**
   * Gets the volume at the given time for one network mode.
   */
  public double getVolumeAtTimeForMode(CountStation count, String mode, double time) {
    if (count == null || mode == null)
      return 0.0;

    CountMeasurement volumeMeasurement = null;
    for (CountMeasurement v : count.getMeasurements().values()) {
      // Only the first matching measurement is used; further ones of the same mode are ignored.
      if (mode.equalsIgnoreCase(v.getNetworkMode()) && "volumes".equalsIgnoreCase(v.getType())) {
        volumeMeasurement = v;
        break;
      }
    }

    if (volumeMeasurement == null || volumeMeasurement.getValues().isEmpty())
      return 0.0;

    Map<Double, Double> values = volumeMeasurement.getValues();
    Double timeKeyToUse = null;
    for (Double key : values.keySet()) {
      if (key <= time) {
        timeKeyToUse = key;
      } else {
        break;
      }
    }

    if (timeKeyToUse != null) {
      return values.get(timeKeyToUse);
    }

    // Time lies before the first key, so the first value is returned.
    return values.values().iterator().next();
  }

  /**
   * Gets all unique network modes present in the counts data.
   */
  public java.util.Set<String> getKnownModes() {
    java.util.Set<String> modes = new java.util.HashSet<>();
    if (counts == null)
      return modes;
    for (CountStation count : counts.getCounts().values()) {
      for (CountMeasurement v : count.getMeasurements().values()) {
        // A null mode is added as is, so the set may hold null.
        modes.add(v.getNetworkMode());
      }
    }
    return modes;
  }

  /**
   * Gets a descriptive string of which networkmodes are available for this station.
   */
  public String getModes(CountStation count) {
    if (count == null)
      return "";
    // Sorted names joined with ", ", e.g. "bike, car".
    return count.getMeasurements().values().stream()
        .map(CountMeasurement::getNetworkMode)
        .distinct()
        .sorted(Comparator.nullsFirst(Comparator.naturalOrder()))
        .collect(Collectors.joining(", "));
  }
}
