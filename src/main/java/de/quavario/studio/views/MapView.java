package de.quavario.studio.views;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A saved 2-D camera position of the map: pan and zoom, remembered with a name, together with
 * the coordinate systems the values are measured in.
 *
 * <p>{@code clockSeconds} is the simulation time the view was captured at; it is null for a
 * plain pan/zoom view.
 */
public final class MapView implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Default time spent flying from one map view to another during a fly-over. */
  public static final double DEFAULT_FLY_SECONDS = 3.0;
  /** Default time spent holding still on a map view during a fly-over. */
  public static final double DEFAULT_HOLD_SECONDS = 2.0;

  private String name;

  private double translateX;
  private double translateY;
  private double scale;

  /** The CRS of the values above. */
  private String dataCrsName;
  private String displayCrsName;

  /** Simulation time in seconds; null when the view only positions the map. */
  private Double clockSeconds;
  /** Time spent FLYING to this view during a fly-over. */
  private double flySeconds = DEFAULT_FLY_SECONDS;
  /** Time spent HOLDING on this view during a fly-over. */
  private double holdSeconds = DEFAULT_HOLD_SECONDS;
  /** Playback speed for this view; null when unset. */
  private Double animationSpeed;

  /** The saved network styles as text; null = none. */
  private String stylesJson;
  /** Where those styles came from, shown alongside them. */
  private String stylesLabel;

  public MapView(
      String name,
      double translateX,
      double translateY,
      double scale,
      String dataCrsName,
      String displayCrsName) {
    this.name = name;
    // All map fields go through setMap, so the constructor and later repositioning set the same
    // fields.
    setMap(translateX, translateY, scale, dataCrsName, displayCrsName);
  }

  /**
   * Repositions this view to the given map state. Name, clock, fly/hold times, speed and styles
   * are kept.
   */
  public void setMap(
      double translateX,
      double translateY,
      double scale,
      String dataCrsName,
      String displayCrsName) {
    this.translateX = translateX;
    this.translateY = translateY;
    this.scale = scale;
    this.dataCrsName = dataCrsName;
    this.displayCrsName = displayCrsName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getTranslateX() {
    return translateX;
  }

  public double getTranslateY() {
    return translateY;
  }

  public double getScale() {
    return scale;
  }

  public String getDataCrsName() {
    return dataCrsName;
  }

  public String getDisplayCrsName() {
    return displayCrsName;
  }

  public Double getClockSeconds() {
    return clockSeconds;
  }

  /** Records the simulation time, or clears it when the view should only position the map. */
  public void setClockSeconds(Double clockSeconds) {
    this.clockSeconds = clockSeconds;
  }

  public double getFlySeconds() {
    return flySeconds;
  }

  public void setFlySeconds(double flySeconds) {
    // Negative durations are stored as 0, so a fly or hold time is never below zero.
    this.flySeconds = Math.max(0.0, flySeconds);
  }

  public double getHoldSeconds() {
    return holdSeconds;
  }

  public void setHoldSeconds(double holdSeconds) {
    // Negative durations are stored as 0, as with the fly time.
    this.holdSeconds = Math.max(0.0, holdSeconds);
  }

  /** Per-view playback speed; null when none is set. */
  public Double getAnimationSpeed() {
    return animationSpeed;
  }

  public void setAnimationSpeed(Double animationSpeed) {
    this.animationSpeed = animationSpeed;
  }

  /** The saved styles text; null when none were captured. */
  public String getStylesJson() {
    return stylesJson;
  }

  public String getStylesLabel() {
    return stylesLabel;
  }

  public void setStyles(String json, String label) {
    this.stylesJson = json;
    // A label without styles is dropped, so stylesLabel is null whenever stylesJson is null.
    this.stylesLabel = json == null ? null : label;
  }

  /**
   * Copies every field; clock, durations, speed and styles are set directly because the
   * constructor sets only the map state.
   */
  public MapView copy(String newName) {
    MapView c =
        new MapView(newName, translateX, translateY, scale, dataCrsName, displayCrsName);
    c.clockSeconds = clockSeconds;
    c.flySeconds = flySeconds;
    c.holdSeconds = holdSeconds;
    c.animationSpeed = animationSpeed;
    c.stylesJson = stylesJson;
    c.stylesLabel = stylesLabel;
    return c;
  }

  /**
   * The indices of saved views whose simulation time falls BEFORE the previous timed view's.
   * Views without a clock time are skipped.
   */
  public static Set<Integer> clockGoesBackward(List<MapView> views) {
    // Returns an empty set for an empty list or when no view has a clock time.
    Set<Integer> out = new HashSet<>();
    Double last = null;
    for (int i = 0; i < views.size(); i++) {
      Double t = views.get(i).getClockSeconds();
      if (t == null) {
        continue;
      }
      // Compares only with the last timed view, so untimed views in between never break or start a
      // run. Example: times 10, null, 5 flag index 2. Equal times are not flagged.
      if (last != null && t < last) {
        out.add(i);
      }
      // Updated even after a backward step, so 10, 5, 7 flags only index 1.
      last = t;
    }
    return out;
  }

  /** The view's name. */
  @Override
  public String toString() {
    return name;
  }
}
