package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioPopulationUtils;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.io.PopulationStreamReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.NetworkBoundLayer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerLegPlan;

import java.awt.GridLayout;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * GUI passthrough for handling all population-related operations. This class acts as
 * the central point of contact between the UI and the core simInfra Population object.
 */
public class PopulationManager implements Serializable, NetworkBoundLayer, CrsLayer {
  private static final long serialVersionUID = 1L;

  /** Canvas-form identity of this population layer. */
  private static final AtomicLong LAYER_ID_SEQUENCE = new AtomicLong();
  /**
   * Each instance gets the next number of a static counter, so ids are unique per run; after
   * deserialization the stored id is kept.
   */
  private final String layerId = "population-" + LAYER_ID_SEQUENCE.incrementAndGet();

  public String getLayerId() {
    return layerId;
  }

  // --- Source and Dependency Tracking ---
  /** User-assigned name for the population layer. */
  private String name = "1"; // Default name when none is given

  /** Marks an empty layer as created by the "New Population Layer" button (vs. the default startup layer). */
  private boolean explicit = false;

  /** The file from which the population was loaded. Can be null if created from scratch. */
  private File sourceFile;

  /** The ID of the network layer this population is associated with. Can be null. */
  private String networkLayerId;

  /** CRS metadata + on-disk file layout. */
  private final LayerCrs layerCrs = new LayerCrs();

  /** The ID of the facilities layer this population depends on. Can be null. */
  private String facilitiesLayerId;

  /** The underlying data object that stores all agents and their plans. */
  private Population population;

  /**
   * Household data structures (household tags, dependencies, joint trips).
   * Not serialized with the layer. Created on first access.
   */
  private transient Households households;

  /** The file households were loaded from. */
  private transient File householdsFile;

  // --- Rendering Properties for Activities/Plans ---
  private boolean drawActivities = true;
  private double activitySize = 40.0;
  private StylerActivityPlan activityStyler = new StylerActivityPlan();

  // --- Rendering Properties for Leg Lines ---
  private boolean drawLegs = true;
  private double legWidth = 1.0;
  private StylerLegPlan legStyler = new StylerLegPlan();

  // --- Spatial Indices for Plan Element Picking ---
  // Built lazily on first access.
  private transient Quadtree activitySpatialIndex;
  private transient Quadtree legSpatialIndex;

  /** Scenario behind the current population, kept for the editing session. */
  private transient MStudioScenarioContainer scenarioForFactories;

  private transient Map<Id<Facility>, Integer> registeredPersonsPerFacility;
  private transient Map<Id<Facility>, Integer> registeredActivitiesPerFacility;

  @Override
  public LayerCrs layerCrs() { return layerCrs; }

  @Override
  public CrsLayer crsParent(QuavaRioPanel panel) {
    return panel.networkLayerFor(this);
  }

  @Override
  public String crsLabel() { return "Population (" + name + ")"; }

  @Override
  public String declaredCrs() {
    return population == null
        ? null
        : CrsLayer.declaredIn(population.getAttributes());
  }

  /** Reprojects every plan-activity coordinate. */
  @Override
  public void reproject(java.util.function.UnaryOperator<MStudioCoord> op) {
    if (population == null) return;
    for (Person person : population.getPersons().values()) {
      for (Plan plan : person.getPlans()) {
        for (Object element : plan.getPlanElements()) {
          if (element instanceof PlanActivity act && act.getCoord() != null) {
            act.setCoord(op.apply(act.getCoord()));
          }
        }
      }
    }
  }

  @Override
  public void reprojectFresh(java.util.function.UnaryOperator<MStudioCoord> op,
                             QuavaRioPanel panel) {
    if (population == null) return;
    // Without a panel or facilities layer every activity with a coordinate is converted.
    var facilitiesLayer = panel == null ? null : panel.facilitiesLayerFor(this);
    Facilities placed = facilitiesLayer == null ? null : facilitiesLayer.getFacilities();
    for (Person person : population.getPersons().values()) {
      for (Plan plan : person.getPlans()) {
        for (Object element : plan.getPlanElements()) {
          if (element instanceof PlanActivity act && act.getCoord() != null) {
            // Activities lying exactly on their facility keep their coordinate.
            if (placed != null && act.getFacilityId() != null) {
              Facility f = placed.getFacilities().get(act.getFacilityId());
              if (f != null && act.getCoord().equals(f.getCoord())) continue;
            }
            act.setCoord(op.apply(act.getCoord()));
          }
        }
      }
    }
  }

  @Override
  public void crsChanged(String crs) {
    // Declared on empty layers too, so a population drawn from scratch carries its CRS.
    if (population != null)
      CrsLayer.declareIn(population.getAttributes(), crs);
  }

  /** Whether there is content the CRS picker could ask about; empty layers have none. */
  @Override
  public boolean hasCoordinates() {
    return population != null && !population.getPersons().isEmpty();
  }

  // --- Name & Source Helpers ---

  /** @return The user-assigned name of this layer (e.g., "GPS Traces"). */
  @Override
  public String getName() {
    return name;
  }

  /** Sets the name of the population layer. */
  public void setName(String name) {
    // Blank or null names fall back to "1", the same default as the field.
    this.name = (name == null || name.isBlank()) ? "1" : name.trim();
  }

  /** @return Whether the layer was created by the "New Population Layer" button. */
  public boolean isExplicit() {
    return explicit;
  }

  /** Marks the layer as explicitly created by the user. */
  public void setExplicit(boolean explicit) {
    this.explicit = explicit;
  }

  /** @return The file from which this population was loaded, or null if created from scratch. */
  public File getSourceFile() {
    return sourceFile;
  }

  /** Sets the source file for this population, typically after loading or saving. */
  public void setSourceFile(File sourceFile) {
    this.sourceFile = sourceFile;
  }

  /** @return The ID of the network layer this population is associated with, or null. */
  @Override
  public String getNetworkLayerId() {
    return networkLayerId;
  }

  /** Sets the network layer ID that provides the coordinate context for this population. */
  @Override
  public void setNetworkLayerId(String networkLayerId) {
    this.networkLayerId = networkLayerId;
  }

  /** The household data (tags, dependencies, joint trips). Created on first access. */
  public Households getHouseholds() {
    // Created lazily; households are transient, so they are gone after deserialization until set
    // or first accessed.
    if (households == null) households = new Households();
    return households;
  }

  /** The parsed household data (tags, dependencies, joint trips), if any. */
  public void setHouseholds(Households households) {
    this.households = households;
  }

  /** True when household data is present. */
  public boolean hasHouseholds() {
    return households != null && !households.isEmpty();
  }

  /** The file the households were loaded from. */
  public File getHouseholdsFile() {
    return householdsFile;
  }

  /** Remembers the source file of the household data. */
  public void setHouseholdsFile(File file) {
    this.householdsFile = file;
  }

  /** @return The ID of the facilities layer this population depends on, or null. */
  public String getFacilitiesLayerId() {
    return facilitiesLayerId;
  }

  /** Sets the ID of the facilities layer this population depends on. */
  public void setFacilitiesLayerId(String facilitiesLayerId) {
    this.facilitiesLayerId = facilitiesLayerId;
  }

  public boolean hasData() {
    return this.population != null && this.population.getPersons() != null && !this.population.getPersons().isEmpty();
  }

  // --- Rendering Property Accessors ---

  public boolean getDrawActivities() {
    return this.drawActivities;
  }

  public void setDrawActivities(boolean drawActivities) {
    this.drawActivities = drawActivities;
  }

  public double getActivitySize() {
    return this.activitySize;
  }

  public void setActivitySize(double activitySize) {
    // Clamped to 0.01 so a zero or negative size cannot make activities vanish or invert.
    this.activitySize = Math.max(0.01, activitySize); // Ensure a positive size
  }

  public StylerActivityPlan getActivityStyler() {
    return this.activityStyler;
  }

  public void setActivityStyler(StylerActivityPlan styler) {
    if (styler != null) {
      this.activityStyler = styler;
    }
  }

  /**
   * @return The quadtree index for operating upon points belonging to activities. Will be lazily built on first call if
   * it doesn't exist or is null.
   */
  public Quadtree getActivitySpatialIndex() {
    // The quadtrees are transient and start out null after deserialization, so the first access
    // rebuilds them.
    if (this.activitySpatialIndex == null) {
      buildSpatialIndices();
    }
    return this.activitySpatialIndex;
  }

  public boolean getDrawLegs() {
    return this.drawLegs;
  }

  public void setDrawLegs(boolean drawLegs) {
    this.drawLegs = drawLegs;
  }

  public double getLegWidth() {
    return this.legWidth;
  }

  public void setLegWidth(double legWidth) {
    this.legWidth = Math.max(0.01, legWidth); // Ensure a positive width
  }

  public StylerLegPlan getLegStyler() {
    return this.legStyler;
  }

  public void setLegStyler(StylerLegPlan styler) {
    if (styler != null) {
      this.legStyler = styler;
    }
  }

  /**
   * @return The quadtree index for operating upon points belonging to legs. Will be lazily built on first call if it
   * doesn't exist or is null.
   */
  public Quadtree getLegSpatialIndex() {
    if (this.legSpatialIndex == null) {
      buildSpatialIndices();
    }
    return this.legSpatialIndex;
  }

  /** Population modification count at which the registration counts were last built. */
  private transient int registrationIndexBuiltAt = -1;

  /**
   * @return how many distinct persons have activities at this facility.
   */
  public int registeredPersons(Id<Facility> facilityId) {
    ensureRegistrationIndex();
    return registeredPersonsPerFacility.getOrDefault(facilityId, 0);
  }

  /**
   * @return how many activities reference this facility in total, across all plans.
   */
  public int registeredActivities(Id<Facility> facilityId) {
    ensureRegistrationIndex();
    return registeredActivitiesPerFacility.getOrDefault(facilityId, 0);
  }

  private void ensureRegistrationIndex() {
    int current = population == null ? 0 : population.getModificationCount();
    // The modification count tells when the counts are stale; rebuilding also replaces both
    // quadtrees.
    if (registeredPersonsPerFacility == null || current != registrationIndexBuiltAt) buildSpatialIndices();
  }

  /**
   * Rebuilds the in-memory plan element spatial indices. This is necessary after loading
   * or significantly modifying a population to ensure accurate picking and rendering.
   */
  public void buildSpatialIndices() {
    this.activitySpatialIndex = new Quadtree();
    this.legSpatialIndex = new Quadtree();
    registeredPersonsPerFacility = new HashMap<>();
    registeredActivitiesPerFacility = new HashMap<>();
    // Recorded before the null check so an absent population still counts as built and is not
    // rebuilt on every query.
    registrationIndexBuiltAt = population == null ? 0 : population.getModificationCount();

    if (population == null || population.getPersons() == null) {
      return;
    }

    for (Person person : population.getPersons().values()) {
      // A per-person set counts each person once per facility even when several activities or
      // plans refer to it.
      Set<Id<Facility>> facilitiesOfPerson = new HashSet<>();
      List<? extends Plan> plans = person.getPlans();
      for (int planIndex = 0; planIndex < plans.size(); planIndex++) {
        Plan plan = plans.get(planIndex);
        if (plan == null) continue;

        List<PlanElement> elements = plan.getPlanElements();
        for (int i = 0; i < elements.size(); i++) {
          PlanElement currentElement = elements.get(i);
          // Ids carry the plan index and element index at build time, so they go stale when plan
          // elements are inserted or removed until the index is rebuilt.
          PlanElementId id = new PlanElementId(this.layerId, person.getId(), planIndex, i);

          if (currentElement instanceof PlanActivity act) {
            if (act.getFacilityId() != null) {
              facilitiesOfPerson.add(act.getFacilityId());
              registeredActivitiesPerFacility.merge(act.getFacilityId(), 1, Integer::sum);
            }
            if (act.getCoord() != null) {
              MStudioCoord c = act.getCoord();
              this.activitySpatialIndex.insert(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), id);
            }
          } else if (currentElement instanceof PlanLeg && i > 0 && i < elements.size() - 1) {
            PlanElement prevElement = elements.get(i - 1);
            PlanElement nextElement = elements.get(i + 1);
            if (prevElement instanceof PlanActivity fromAct && nextElement instanceof PlanActivity toAct &&
                fromAct.getCoord() != null && toAct.getCoord() != null) {
              this.legSpatialIndex.insert(new Envelope(fromAct.getCoord().getX(), toAct.getCoord().getX(), fromAct.getCoord().getY(), toAct.getCoord().getY()), id);
            }
          }
        }
      }
      for (Id<Facility> facilityId : facilitiesOfPerson) {
        registeredPersonsPerFacility.merge(facilityId, 1, Integer::sum);
      }
    }
  }

  /**
   * Creates a stable ID for a plan element. The planIndex is the index in the person's plan list.
   */
  public PlanElementId planElementId(Person person, int planIndex, int elementIndex) {
    return new PlanElementId(this.layerId, person.getId(), planIndex, elementIndex);
  }

  /**
   * Resolves a stable ID to the current live PlanElement object inside the model. This is a key piece of logic; it
   * does NOT blindly return by index, but ensures the returned element is the currently ACTIVE one for its person. This
   * makes the entire system robust to in-memory plan selection changes.
   *
   * @return The active PlanElement, or null if the ID is invalid or the element is no longer on the active plan.
   */
  public PlanElement activePlanElement(PlanElementId id) {
    if (id == null || this.population == null) return null;
    Person person = this.population.getPersons().get(id.personId());
    // Only the upper bound is checked; a negative index is passed straight to the list.
    if (person == null || id.planIndex() >= person.getPlans().size()) return null;

    Plan plan = person.getPlans().get(id.planIndex());
    // Check if the requested plan is the currently selected one for rendering.
    Plan activePlan = person.getSelectedPlan();
    // Without a selected plan the first plan counts as active, matching how an unselected person
    // is treated elsewhere in this class.
    if (activePlan == null && !person.getPlans().isEmpty()) {
      activePlan = person.getPlans().get(0);
    }
    if (plan != activePlan) {
      return null; // This element does not belong to the currently active plan.
    }

    // A plan element that has since been removed resolves to null rather than to a shifted
    // neighbour only when the list got shorter.
    if (id.elementIndex() >= plan.getPlanElements().size()) return null;
    return plan.getPlanElements().get(id.elementIndex());
  }

  /**
   * Resolves the full Plan object for a given plan element ID.
   *
   * @return The Plan containing the element, or null if the ID is invalid.
   */
  public Plan planOf(PlanElementId id) {
    if (id == null || this.population == null) return null;
    Person person = this.population.getPersons().get(id.personId());
    if (person == null || id.planIndex() >= person.getPlans().size()) return null;
    return person.getPlans().get(id.planIndex());
  }

  /**
   * Whether this exact person instance sits inside this population; a clone or
   * an imported copy of the id does not qualify.
   */
  public boolean owns(Person person) {
    // Identity, not equality, is compared, so a different object with the same id returns false.
    return person != null && population != null && population.getPersons().get(person.getId()) == person;
  }

  public String getDisplayName() {
    return Layer.rowLabel("Population", getName(), false);
  }

  @Override
  public String toString() {
    return getDisplayName();
  }

  /**
   * Holds the result of a cloning operation, allowing us to return multiple values.
   */
  public record CloneResult(int personsCloned, Set<Id<Facility>> clonedFacilities) {
  }

  /**
   * Configuration holder for time distortion.
   */
  public record TimeBlurConfiguration(String distribution, double parameter) {
  }

  /**
   * Defines how legs are handled during plan simplification.
   */
  public enum LegMode {FROM_ROUTING_MODE, SPECIFIED}

  private static AtomicLong personIdCounter = new AtomicLong(0);

  // --- Constructor & Factory Methods ---
  public PopulationManager() {
    this.createNewPopulation();
  }

  public PopulationManager(String name) {
    this();
    setName(name);
  }

  public void createNewPopulation() {
    // Keep the scenario for the editing session; the population is taken from it.
    scenarioForFactories = new MStudioScenarioContainer();
    this.population = scenarioForFactories.getPopulation();
    initializeIdCounters();
  }

  /**
   * Replaces the current population with a new one.
   *
   * @param population The {@link Population} object to set as the active population.
   */
  public void setPopulation(Population population) {
    // A null argument yields a new empty population instead of a null field.
    if (population == null) {
      // If a null population is provided, create a new one to avoid a null pointer exception.
      createNewPopulation();
    } else {
      this.population = population;
      initializeIdCounters();
    }
  }

  /**
   * Loads a population from a file into a new Population object; the current population is left untouched. This
   * method uses a consumer for progress reporting and a supplier for cancellation checking, making it reusable for
   * both GUI and CLI.
   *
   * @param facilities            The facilities context needed for parsing facility-based activities.
   * @param file                  The population file to load.
   * @param progressConsumer      A consumer to receive progress updates (e.g., person count or status string).
   * @param cancellationChecker   A supplier that should return true when the operation should be cancelled.
   * @return The newly loaded Population object.
   * @throws CancellationException If the cancellationChecker returns true during loading.
   * @throws Exception            For any other loading errors (e.g., file not found, parsing error).
   */
  public Population loadPopulation(Facilities facilities, File file, Consumer<Object> progressConsumer,
      Supplier<Boolean> cancellationChecker) throws Exception {
    MStudioScenarioContainer localScenario = new MStudioScenarioContainer();
    // A fresh scenario is used so the current population is not touched when loading fails or is
    // cancelled.
    Population newPopulation = localScenario.getPopulation();
    PopulationStreamReader reader = new PopulationStreamReader(newPopulation, facilities);

    final int[] personCount = {0};
    final int reportInterval = 250; // Update progress every 250 persons.

    reader.addAlgorithm(person -> {
      // Checked once per parsed person, so cancellation takes effect at the next person boundary.
      if (cancellationChecker.get()) {
        throw new java.util.concurrent.CancellationException("Population loading cancelled by user.");
      }
      newPopulation.addPerson(person);
      personCount[0]++;
      // With an interval of 250, progress is sent at 250, 500, ... and once more after reading
      // with the final total.
      if (personCount[0] % reportInterval == 0) {
        progressConsumer.accept(personCount[0]);
      }
    });

    try {
      // This consumer will handle emitting status messages (e.g., for file format detection).
      java.util.function.Consumer<String> statusConsumer = message -> progressConsumer.accept(message);
      reader.readFile(file.getAbsolutePath(), statusConsumer);
    } catch (RuntimeException e) {
      // If the reader wraps the cancellation exception, we unwrap and re-throw it for the caller to handle cleanly.
      if (e.getCause() instanceof java.util.concurrent.CancellationException) {
        throw (java.util.concurrent.CancellationException) e.getCause();
      }
      e.printStackTrace();
      throw e; // Re-throw other exceptions.
    } catch (Exception e) {
      // The reader wraps failures, a cancellation included, in a checked exception.
      if (e.getCause() instanceof java.util.concurrent.CancellationException) throw (java.util.concurrent.CancellationException) e.getCause();
      e.printStackTrace();
      throw e;
    }

    // Final progress update.
    progressConsumer.accept(personCount[0]);
    return newPopulation;
  }

  /**
   * Whether any plan element carries a link id but neither a coordinate nor a
   * facility id, i.e. whether placing those activities needs a {@code network}
   * loaded to take coordinates from. {@link #loadPopulation} does not do this,
   * so callers holding a network must follow up with {@link #placeActivitiesOnLinks}.
   */
  public static boolean hasLinkOnlyActivities(Collection<? extends Person> persons) {
    if (persons == null) return false;
    for (Person person : persons) {
      for (Plan plan : person.getPlans()) {
        for (PlanElement pe : plan.getPlanElements()) {
          // Only activities lacking both coordinate and facility count; a facility id means the
          // coordinate comes from the facility instead.
          if (pe instanceof PlanActivity act && act.getCoord() == null
              && act.getFacilityId() == null && act.getLinkId() != null) return true;
        }
      }
    }
    return false;
  }

  /**
   * Places every activity that has a link but no coordinate at its link's coordinate.
   * An activity whose link cannot be found in {@code network} (or any such activity
   * when {@code network} is null) stays unplaced and its link id is added to
   * {@code missing} when given.
   *
   * @return the number of activities that could not be placed
   */
  public static int placeActivitiesOnLinks(Population population, Network network,
      Collection<Id<Link>> missing) {
    if (population == null) return 0;
    int unresolved = 0;
    for (Person person : population.getPersons().values()) {
      for (Plan plan : person.getPlans()) {
        for (PlanElement pe : plan.getPlanElements()) {
          // Activities that already have a coordinate are left alone even if their link differs.
          if (!(pe instanceof PlanActivity act) || act.getCoord() != null
              || act.getLinkId() == null) continue;
          // Without a network no link resolves.
          Link link = network == null ? null : network.getLinks().get(act.getLinkId());
          if (link != null) {
            MStudioCoord c = link.getCoord();
            // A fresh coordinate is made so the activity does not share one instance with the
            // link.
            act.setCoord(new MStudioCoord(c.getX(), c.getY()));
            continue;
          }
          unresolved++;
          if (missing != null) missing.add(act.getLinkId());
        }
      }
    }
    return unresolved;
  }

  /**
   * Merges a population from a file into the current population context. This method uses a consumer for progress
   * reporting and a supplier for cancellation checking, making it reusable for both GUI and CLI.
   *
   * @param facilities            The facilities context needed for parsing facility-based activities.
   * @param file                  The population file to load and merge.
   * @param prefix                The prefix to apply to all incoming person IDs.
   * @param progressConsumer      A consumer to receive progress updates (e.g., person count or status string).
   * @param cancellationChecker   A supplier that should return true when the operation should be cancelled.
   * @return The active Population object after the merge.
   * @throws CancellationException If the cancellationChecker returns true during loading.
   * @throws Exception            For any other loading errors (e.g., file not found, parsing error).
   */
  public Population mergePopulation(Facilities facilities, File file, String prefix,
      Consumer<Object> progressConsumer, Supplier<Boolean> cancellationChecker) throws Exception {
    return mergePopulation(facilities, file, prefix, progressConsumer, cancellationChecker, null);
  }

  /**
   * As {@link #mergePopulation}, but {@code incoming} maps the incoming file's
   * declared CRS to a coordinate conversion, decided once per file. Merged-in
   * activity coordinates are converted, except those lying exactly on their
   * facility. A null provider or a null conversion converts nothing.
   */
  public Population mergePopulation(Facilities facilities, File file, String prefix,
      Consumer<Object> progressConsumer, Supplier<Boolean> cancellationChecker,
      java.util.function.Function<String, java.util.function.UnaryOperator<MStudioCoord>> incoming)
      throws Exception {
    addMergedPersons(readPersonsToMerge(facilities, file, prefix, progressConsumer,
        cancellationChecker, incoming));
    return this.population;
  }

  /**
   * Reads a population file for merging WITHOUT touching the active population:
   * parse, reproject, prefix every person id. The caller owns the merge moment;
   * {@link #addMergedPersons} adds them.
   */
  public List<Person> readPersonsToMerge(Facilities facilities, File file, String prefix,
      Consumer<Object> progressConsumer, Supplier<Boolean> cancellationChecker,
      java.util.function.Function<String, java.util.function.UnaryOperator<MStudioCoord>> incoming)
      throws Exception {
    Map<Id<Person>, Person> merged = new LinkedHashMap<>();
    MStudioScenarioContainer tempScenario = new MStudioScenarioContainer();

    // The conversion is decided once per file, on the first person read.
    UnaryOperator<MStudioCoord>[] conversion = new UnaryOperator[1];
    boolean[] conversionDecided = {false};

    PopulationStreamReader reader = new PopulationStreamReader(tempScenario.getPopulation(), facilities);

    final int[] personCount = {0};
    final int reportInterval = 250;

    reader.addAlgorithm(personFromFile -> {
      if (cancellationChecker.get()) throw new CancellationException("Population merging cancelled by user.");

      // A null prefix becomes the text "null" through string concatenation.
      Id<Person> newPersonId = Id.createIdForPerson(prefix + personFromFile.getId().toString());

      // First in wins, in the destination and within the merge alike.
      if (this.population.getPersons().containsKey(newPersonId)
          || merged.containsKey(newPersonId)) {
        progressConsumer.accept("\nWarning: Skipping person with prefixed ID '" + newPersonId + "' as it already exists.");
        return;
      }

      Person newPerson = new Person(newPersonId);
      newPerson.getAttributes().getAsMap().putAll(personFromFile.getAttributes().getAsMap());

      for (Plan originalPlan : personFromFile.getPlans()) {
        Plan newPlan = new Plan(null);
        MStudioPopulationUtils.copyFromTo(originalPlan, newPlan);
        newPerson.addPlanToPerson(newPlan);
      }

      // Convert against the CRS declared in the file just read, skipping
      // activities that lie exactly on their facility.
      if (!conversionDecided[0]) {
        conversionDecided[0] = true;
        conversion[0] = incoming == null ? null
            : incoming.apply(CrsLayer.declaredIn(tempScenario.getPopulation().getAttributes()));
      }
      if (conversion[0] != null) {
        for (Plan plan : newPerson.getPlans()) {
          for (Object element : plan.getPlanElements()) {
            if (element instanceof PlanActivity act && act.getCoord() != null) {
              if (facilities != null && act.getFacilityId() != null) {
                Facility f = facilities.getFacilities().get(act.getFacilityId());
                if (f != null && act.getCoord().equals(f.getCoord())) continue;
              }
              act.setCoord(conversion[0].apply(act.getCoord()));
            }
          }
        }
      }

      if (personFromFile.getSelectedPlan() != null) {
        // The selected plan is matched by position among the copied plans, which keep the original
        // order.
        int selectedPlanIndex = personFromFile.getPlans().indexOf(personFromFile.getSelectedPlan());
        if (selectedPlanIndex != -1) {
          newPerson.setSelectedPlan(newPerson.getPlans().get(selectedPlanIndex));
        }
      }

      merged.put(newPersonId, newPerson);
      personCount[0]++;
      if (personCount[0] % reportInterval == 0) progressConsumer.accept(personCount[0]);
    });

    try {
      java.util.function.Consumer<String> statusConsumer = message -> progressConsumer.accept(message);
      reader.readFile(file.getAbsolutePath(), statusConsumer);
    } catch (RuntimeException e) {
      if (e.getCause() instanceof CancellationException) throw (CancellationException) e.getCause();
      e.printStackTrace();
      throw e;
    } catch (Exception e) {
      if (e.getCause() instanceof CancellationException) throw (CancellationException) e.getCause();
      e.printStackTrace();
      throw e;
    }

    progressConsumer.accept(personCount[0]);
    return new ArrayList<>(merged.values());
  }

  /**
   * Adds the persons of a merge preview to the active population; persons whose
   * id is already present are skipped.
   */
  public void addMergedPersons(List<Person> persons) {
    for (Person person : persons) {
      // Re-checked here because the active population may have changed between reading and adding.
      if (!this.population.getPersons().containsKey(person.getId())) {
        this.population.addPerson(person);
      }
    }
  }

  /** Removes a specific person attribute from all persons in the population. */
  public void removePersonAttribute(String attributeKey) {
    if (attributeKey == null || attributeKey.isBlank()) return;
    for (Person person : this.population.getPersons().values()) {
      person.getAttributes().removeAttribute(attributeKey);
    }
  }

  /**
   * Simplifies plans for a subset of persons within the population.
   * @param helperActivitySuffix A suffix to identify helper activities to be removed, e.g., "Interaction". Can be null or blank.
   */
  public Map<String, Integer> simplifyPlans(List<Person> targetPersons, LegMode legModeOption, String specifiedMode, boolean removeLinkIds, String helperActivitySuffix) {
    Map<String, Integer> stats = new HashMap<>();
    stats.put("legsConsolidated", 0);
    stats.put("linksRemoved", 0);
    stats.put("helpersRemoved", 0);

    // Validated before any plan is touched, so a missing mode leaves all plans unchanged.
    if (legModeOption == LegMode.SPECIFIED && (specifiedMode == null || specifiedMode.isBlank())) {
      throw new IllegalArgumentException("A specified mode must be provided.");
    }

    for (Person person : targetPersons) {
      for (Plan plan : person.getPlans()) {
        // Step 1: Remove helper activities if a suffix is provided.
        List<PlanElement> elementsAfterHelpersRemoved = new ArrayList<>();
        for (PlanElement pe : plan.getPlanElements()) {
          // Helper removal happens first, so legs around a removed helper become adjacent and are
          // merged in the next step.
          if (pe instanceof PlanActivity act && helperActivitySuffix != null && !helperActivitySuffix.isBlank() && act.getType().endsWith(helperActivitySuffix)) {
            stats.merge("helpersRemoved", 1, Integer::sum);
            continue; // Skip adding this helper activity to the new list
          }
          elementsAfterHelpersRemoved.add(pe);
        }

        // Step 2: Consolidate consecutive legs in the filtered list.
        List<PlanElement> finalElements = new ArrayList<>();
        // A plan made only of helpers ends up empty.
        if (elementsAfterHelpersRemoved.isEmpty()) {
          plan.getPlanElements().clear();
          continue; // Plan is now empty, nothing more to do for this plan.
        }

        // A plan must always start with an activity
        for (int i = 0; i < elementsAfterHelpersRemoved.size(); i++) {
          PlanElement pe = elementsAfterHelpersRemoved.get(i);

          if (pe instanceof PlanActivity act) {
            if (removeLinkIds && act.getLinkId() != null) {
              act.setLinkId(null);
              stats.merge("linksRemoved", 1, Integer::sum);
            }
            finalElements.add(act);
          } else if (pe instanceof PlanLeg && !finalElements.isEmpty()
              && !(finalElements.get(finalElements.size() - 1) instanceof PlanLeg)) {
            // Only a leg following an activity starts a consolidation; leading legs are dropped.

            // --- Consolidate all consecutive legs ---
            int nextActivityIndex = -1;
            int legCount = 0;
            for (int j = i; j < elementsAfterHelpersRemoved.size(); j++) {
              if (elementsAfterHelpersRemoved.get(j) instanceof PlanLeg) {
                legCount++;
              } else if (elementsAfterHelpersRemoved.get(j) instanceof PlanActivity) {
                nextActivityIndex = j;
                break;
              }
            }

            if (legCount > 0) {
              if (legCount > 1) {
                // Three consecutive legs become one, adding 2 to "legsConsolidated".
                stats.merge("legsConsolidated", legCount - 1, Integer::sum);
              }

              String newMode;
              if (legModeOption == LegMode.FROM_ROUTING_MODE) {
                PlanLeg firstLeg = (PlanLeg) elementsAfterHelpersRemoved.get(i);
                String routingMode = firstLeg.getRoutingMode();
                if (routingMode == null || routingMode.isBlank()) {
                  // Thrown mid-loop, after earlier plans have already been rewritten, so a failing
                  // person leaves the call partly applied.
                  throw new IllegalArgumentException("Person " + person.getId() + ", leg " + i + " is missing the 'routingMode'.");
                }
                newMode = routingMode;
              } else { // SPECIFIED
                newMode = specifiedMode;
              }
              finalElements.add(new PlanLeg(newMode));

              // Move index past the consolidated legs; stop when no activity follows them.
              i = nextActivityIndex == -1 ? elementsAfterHelpersRemoved.size() : nextActivityIndex - 1;
            }
          }
        }

        // Elements are re-added through the plan methods rather than copied, so the plan builds
        // its own list order.
        plan.getPlanElements().clear();
        for (PlanElement finalElement : finalElements) {
          if (finalElement instanceof PlanActivity) {
            plan.addPlanActivity((PlanActivity) finalElement);
          } else if (finalElement instanceof PlanLeg) {
            plan.addPlanLeg((PlanLeg) finalElement);
          }
        }
      }
    }
    return stats;
  }

  /**
   * Draws a random sample of the population, removing non-selected persons.
   *
   * @param rate The fraction of the population to keep (e.g., 0.5 for 50%).
   * @return A map containing statistics about the operation (e.g., number of persons kept and removed).
   */
  public Map<String, Integer> drawSample(double rate) {
    if (rate < 0.0 || rate > 1.0) {
      throw new IllegalArgumentException("Sample rate must be between 0.0 and 1.0.");
    }

    List<Person> allPersons = new ArrayList<>(this.population.getPersons().values());
    // Shuffling with an unseeded generator gives a different sample on each call.
    Collections.shuffle(allPersons);

    // Rounded, not floored: 3 persons at rate 0.5 keep 2.
    int countToKeep = (int) Math.round(allPersons.size() * rate);
    Set<Id<Person>> personsToKeep = allPersons.stream().limit(countToKeep).map(Person::getId).collect(Collectors.toSet());

    List<Id<Person>> personsToRemove = new ArrayList<>();
    for (Id<Person> pId : this.population.getPersons().keySet()) {
      if (!personsToKeep.contains(pId)) {
        personsToRemove.add(pId);
      }
    }

    // Ids are collected first so the map is not modified while being iterated.
    personsToRemove.forEach(this.population::removePerson);

    Map<String, Integer> stats = new HashMap<>();
    stats.put("kept", countToKeep);
    stats.put("removed", personsToRemove.size());
    return stats;
  }

  /**
   * Clones a list of persons based on a detailed set of options from the ClonePersonDialog.
   *
   * @param personsToClone The list of persons to clone.
   * @param options        The cloning options provided by the user.
   * @param facManager     The FacilitiesManager, which is mutated if facilities are cloned.
   * @param progressConsumer An optional consumer to report progress as string messages.
   * @return A {@link CloneResult} containing the number of persons cloned and a set of all
   * new facility IDs that were created by the operation.
   */
  public CloneResult clonePersons(
      List<Person> personsToClone,
      ClonePersonDialog.CloningOptions options,
      FacilitiesManager facManager,
      java.util.function.Consumer<String> progressConsumer) {

    // Destructure the options record for easier access within the method.
    int numClones = options.numClones();
    boolean blurCoords = options.blurCoords();
    Map<String, Double> blurRadii = options.blurRadii();
    boolean blurTimes = options.blurTimes();
    Map<String, TimeBlurConfiguration> timeConfigs = options.timeConfigs();

    int totalCloned = 0;
    Set<Id<Facility>> totalClonedFacilities = new HashSet<>();
    Random random = new Random();
    // Computed before the empty check; with a null list it is 0 and the method returns right
    // after.
    int totalOperations = personsToClone == null ? 0 : personsToClone.size() * numClones;
    int currentOperation = 0;

    if (personsToClone == null || personsToClone.isEmpty()) return new CloneResult(0, Collections.emptySet());

    List<Person> pendingPersons = new ArrayList<>();
    Set<Id<Person>> pendingPersonIds = new HashSet<>();
    List<Facility> pendingFacilities = new ArrayList<>();
    Set<Id<Facility>> pendingFacilityIds = new HashSet<>();

    for (Person originalPerson : personsToClone) {
      for (int i = 0; i < numClones; i++) {
        if (Thread.currentThread().isInterrupted()) {
          throw new CancellationException("Cloning cancelled by user.");
        }
        currentOperation++;

        // Progress is reported about every 1% and always on the last operation; Math.max avoids a
        // modulo by zero when there are fewer than 100 operations.
        if (progressConsumer != null && (currentOperation % Math.max(1, totalOperations / 100) == 0 || currentOperation == totalOperations)) {
          int percent = (int) (((double) currentOperation / totalOperations) * 100);
          progressConsumer.accept("Cloning agent " + currentOperation + " of " + totalOperations + " (" + percent + "%)");
        }

        // Pending ids are passed in because clones from this run are not yet in the population and
        // would otherwise receive the same "_cloneN" id.
        Id<Person> cloneId = getNextCloneId(originalPerson.getId(), pendingPersonIds);
        Person clone = createPerson(cloneId);
        for (Map.Entry<String, Object> entry : originalPerson.getAttributes().getAsMap().entrySet()) {
          clone.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }

        // --- 1. Blur Coordinates ---
        Map<String, MStudioCoord> blurredCoords = new HashMap<>();
        if (blurCoords) {
          // First pass: calculate new blurred coordinates for unique start points.
          for (Plan originalPlan : originalPerson.getPlans()) {
            for (PlanElement pe : originalPlan.getPlanElements()) {
              if (pe instanceof PlanActivity act && act.getCoord() != null) {
                // Activities sharing an exact coordinate share one blurred coordinate, so repeated
                // visits to the same place stay together in the clone.
                String coordKey = act.getCoord().getX() + "_" + act.getCoord().getY();
                if (!blurredCoords.containsKey(coordKey)) {
                  Double radius = blurRadii.get(act.getType());
                  if (radius != null && radius > 0) {
                    // Taking the square root of the uniform draw spreads points evenly over the
                    // disc area; without it points would cluster near the centre. For radius 100
                    // and a draw of 0.25, r is 50.
                    double r = radius * Math.sqrt(random.nextDouble());
                    double theta = 2 * Math.PI * random.nextDouble();
                    MStudioCoord newBlurredCoord = new MStudioCoord(act.getCoord().getX() + r * Math.cos(theta), act.getCoord().getY() + r * Math.sin(theta));
                    blurredCoords.put(coordKey, newBlurredCoord);
                  }
                }
              }
            }
          }
        }

        // --- DEDUPLICATION: Mapping for this clone action ---
        Map<Id<Facility>, Id<Facility>> facilityCloneMap = new HashMap<>();

        // Prepare spatial index for reuse
        FacilitySpatialIndex spatialIndex = null;
        // The index is rebuilt for every clone from the current facilities; pending cloned
        // facilities are not in it, since they are committed only at the end.
        if (options.reuseExistingFacilities() && facManager != null && facManager.isFacilitiesLoaded()) {
          spatialIndex = new FacilitySpatialIndex(facManager.getFacilities().getFacilities().values());
        }

        // --- 2. Modify and Add Plans ---
        // We process each plan separately to maintain temporal integrity within the plan.
        for (Plan originalPlan : originalPerson.getPlans()) {
          Plan newPlan = MStudioPopulationUtils.createPlan(clone);
          // Reset per plan, so end-time ordering is kept within each plan only.
          double previousEndTime = 0.0;

          for (PlanElement pe : originalPlan.getPlanElements()) {
            if (pe instanceof PlanActivity originalAct) {
              PlanActivity newAct = MStudioPopulationUtils.createPLanActivity(originalAct);

              // --- 3. Update Coordinates and Facilities using the map ---
              if (blurCoords && originalAct.getCoord() != null) {
                String coordKey = originalAct.getCoord().getX() + "_" + originalAct.getCoord().getY();
                if (blurredCoords.containsKey(coordKey)) {
                  newAct.setCoord(blurredCoords.get(coordKey));
                }
              }

              if (originalAct.getFacilityId() != null && facManager != null && facManager.isFacilitiesLoaded()) {
                Id<Facility> origFacId = originalAct.getFacilityId();
                if (facilityCloneMap.containsKey(origFacId)) {
                  // This original facility has already been cloned/reused for this agent. Reuse the cached clone.
                  Id<Facility> targetFacId = facilityCloneMap.get(origFacId);
                  newAct.setFacilityId(targetFacId);
                  // Get the real facility from facManager to set its coordinates (ensures synchronization between agent activity and facility pin).
                  Facility targetFac = facManager.getFacilities().getFacilities().get(targetFacId);
                  if (targetFac != null) newAct.setCoord(targetFac.getCoord());
                } else {
                  // New facility for this agent. Decide whether to reuse or clone.
                  // Cache miss: Find original facility coordinate and attributes.
                  Facility origFac = facManager.getFacilities().getFacilities().get(origFacId);
                  if (origFac != null) {
                    // Get target location: Either the blurred location (for new clones) or an existing location (for reuse).
                    String facCoordKey = origFac.getCoord() != null ? origFac.getCoord().getX() + "_" + origFac.getCoord().getY() : "";
                    // A blurred location keyed by the facility's own coordinate wins; otherwise
                    // the activity's (possibly blurred) coordinate, then the facility coordinate.
                    // The empty key is used only when the facility has no coordinate.
                    MStudioCoord targetFacCoord = blurredCoords.getOrDefault(facCoordKey, newAct.getCoord() != null ? newAct.getCoord() : origFac.getCoord());

                    if (options.reuseExistingFacilities() && spatialIndex != null) {
                      // Attempt Reuse: Find nearest facility for the Agent's activity.
                      Facility nearest = spatialIndex.findNearest(
                          new Coordinate(targetFacCoord.getX(), targetFacCoord.getY()),
                          originalAct.getType(),
                          options.strictFacilityOptions()
                      );
                      // Throwing CancellationException aborts the whole clone run before the
                      // commit below, so no pending persons or facilities from this call are
                      // added.
                      if (nearest == null) throw new CancellationException("Abort: No existing facility found for activity type '" + originalAct.getType() + "' (The facilities require matching activity options).");
                      
                      newAct.setFacilityId(nearest.getId());
                      newAct.setCoord(nearest.getCoord());
                      facilityCloneMap.put(origFacId, nearest.getId());
                      
                    } else if (options.cloneFacilities()) {
                      // Create new clone logic
                      String baseFacId = facManager.suggestNextFacilityId().toString();
                      Id<Facility> newFacId;
                      int facCounter = 0;
                      // Suffixes are tried in turn, e.g. base "f12" then "f12_1", "f12_2", until
                      // the id is free both in the facilities and among facilities pending in this
                      // run.
                      do {
                        String proposedId = (facCounter == 0) ? baseFacId : baseFacId + "_" + facCounter;
                        newFacId = Id.createId(proposedId, Facility.class);
                        facCounter++;
                      } while (facManager.getFacilities().getFacilities().containsKey(newFacId) || pendingFacilityIds.contains(newFacId));
                      pendingFacilityIds.add(newFacId);

                      Facility newFac = new Facility(newFacId, targetFacCoord);
                      newFac.setLinkId(origFac.getLinkId());
                      origFac.getAttributes().getAsMap().forEach((k, v) -> newFac.getAttributes().putAttribute(k, v));
                      origFac.getFacilityActivityOptions().forEach(opt -> {
                        FacilityActivityOption newOpt = new FacilityActivityOption(opt.getActivityType());
                        newOpt.setCapacity(opt.getCapacity());
                        if (opt.hasOpenTimes()) opt.getOpenTimes().forEach(ot -> newOpt.addOpenTime(ot.getDay(), ot.getStartTime(), ot.getEndTime()));
                        newFac.addFacilityActivityOption(newOpt);
                      });

                      pendingFacilities.add(newFac);
                      newAct.setFacilityId(newFacId);
                      facilityCloneMap.put(origFacId, newFacId);
                      totalClonedFacilities.add(newFacId);
                    }
                  }
                }
              }

              // --- 4. Time Distortion ---
              TimeBlurConfiguration timeConfig = timeConfigs.get(originalAct.getType());
              if (blurTimes && timeConfig != null && originalAct.getActivityEndTime().isDefined()) {
                double originalEndTime = originalAct.getActivityEndTime().inSeconds();
                double newEndTime = originalEndTime; // Start with original time

                // An unrecognised distribution name leaves the end time unchanged but still passes
                // through the clamp below.
                switch (timeConfig.distribution()) {
                  case "Uniform":
                    // Jitter within a shift range. Assuming parameter is minutes, convert to seconds.
                    newEndTime += ((random.nextDouble() * 2.0) - 1.0) * timeConfig.parameter() * 60.0;
                    break;
                  case "Normal (Gaussian)":
                    // Standard Deviation. Assuming parameter is minutes, convert to seconds.
                    newEndTime += random.nextGaussian() * timeConfig.parameter() * 60.0;
                    break;
                  case "Proportional":
                    // Shift by a percentage of the activity duration.
                    double duration = originalEndTime - previousEndTime;
                    if (duration > 0) {
                      newEndTime += (((random.nextDouble() * 2.0) - 1.0) * duration * (timeConfig.parameter() / 100.0));
                    }
                    break;
                }
                // Ensure end time is not before the previous end time.
                newAct.setActivityEndTime(Math.max(previousEndTime, newEndTime));
              }
              newPlan.addPlanActivity(newAct);
              // Undefined end times keep the previous value, so the next activity's clamp and
              // proportional duration refer to the last defined end.
              previousEndTime = newAct.getActivityEndTime().isDefined() ? newAct.getActivityEndTime().inSeconds() : previousEndTime;

            } else if (pe instanceof PlanLeg) {
              newPlan.addPlanLeg(MStudioPopulationUtils.createPlanLeg((PlanLeg) pe));
            }
          }
          clone.addPlanToPerson(newPlan);
        }

        if (originalPerson.getSelectedPlan() != null) {
          int idx = originalPerson.getPlans().indexOf(originalPerson.getSelectedPlan());
          // The selected plan is matched by position, relying on the clone's plans being added in
          // the same order as the original's.
          if (idx != -1) clone.setSelectedPlan(clone.getPlans().get(idx));
        }
        pendingPersons.add(clone);
        pendingPersonIds.add(clone.getId());
        totalCloned++;
      }
    }

    // Final Commit
    for (Facility f : pendingFacilities) facManager.getFacilities().addFacility(f);
    for (Person p : pendingPersons) this.population.addPerson(p);

    return new CloneResult(totalCloned, totalClonedFacilities);
  }

  /**
   * Scans a list of persons and returns a unique, sorted set of all activity types found in their plans.
   *
   * @param persons The list of persons to scan.
   * @return A sorted set of unique activity type strings.
   */
  public Set<String> getUniqueActivityTypes(List<Person> persons) {
    Set<String> activityTypes = new TreeSet<>();
    if (persons == null) return activityTypes;
    for (Person p : persons) {
      for (Plan plan : p.getPlans()) {
        plan.getPlanElements().stream().filter(PlanActivity.class::isInstance).forEach(pe -> activityTypes.add(((PlanActivity) pe).getType()));
      }
    }
    return activityTypes;
  }

  private void initializeIdCounters() {
    // The counter is static and shared by all managers, so it only moves up to the highest numeric
    // id found and never back.
    if (this.population != null && !this.population.getPersons().isEmpty()) {
      long maxId = this.population.getPersons().keySet().stream()
          .map(id -> id.toString().replaceAll("[^0-9]", "")) // Strip non-numeric chars
          .filter(s -> !s.isEmpty())
          .mapToLong(s -> {
            try {
              return Long.parseLong(s);
            } catch (NumberFormatException e) {
              return 0L;
            }
          })
          .max().orElse(0L);
      personIdCounter.accumulateAndGet(maxId, Math::max);
    }
  }

  public Population getPopulation() {
    return this.population;
  }

  public Id<Person> getNextCloneId(Id<Person> originalId) {
    return getNextCloneId(originalId, null);
  }

  public Id<Person> getNextCloneId(Id<Person> originalId, Set<Id<Person>> pendingIds) {
    String baseIdString = originalId.toString();
    int cloneCounter = 1;
    // Counting starts at 1 and stops at the first id absent from both the population and the
    // pending set, e.g. "a_clone1" then "a_clone2".
    while (true) {
      String proposedIdString = baseIdString + "_clone" + cloneCounter;
      Id<Person> nextCloneId = Id.createIdForPerson(proposedIdString);
      if (!this.population.getPersons().containsKey(nextCloneId) && (pendingIds == null || !pendingIds.contains(nextCloneId))) return nextCloneId;
      cloneCounter++;
    }
  }

  public Id<Person> suggestNextPersonId() {
    // Suggested ids follow the highest numeric id found; a suggestion can still clash with an
    // existing id of another shape, which callers check.
    return Id.createIdForPerson("p_" + personIdCounter.incrementAndGet());
  }

  /**
   * Creates a new {@link Person} object with a unique ID. This is the central factory method for persons.
   *
   * @return A new Person instance with a suggested unique ID.
   */
  public Person createNewPersonForPlan() {
    return new Person(suggestNextPersonId());
  }

  /**
   * Creates a new person with a specific ID. Used when generating many agents at once.
   *
   * @param personId The specific ID to assign to the new person.
   * @return A new Person instance.
   */
  public Person createPerson(Id<Person> personId) {
    return new Person(personId);
  }

  /**
   * Creates a new PlanActivity with a specified type, coordinate, and end time. Does not add it to any plan.
   *
   * @param type The activity type string.
   * @param coord The activity coordinate as MStudioCoord.
   * @param endTimeStr The end time string (e.g., "08:05:00"), can be null or blank.
   * @return A new, unattached PlanActivity object.
   * @throws IllegalArgumentException if the end time string is in an invalid format.
   */
  public PlanActivity createActivity(String type, MStudioCoord coord, String endTimeStr) throws IllegalArgumentException {
    PlanActivity newActivity = new PlanActivity(type, coord);
    if (endTimeStr != null && !endTimeStr.isBlank()) {
      newActivity.setActivityEndTime(MStudioTimeFormatUtils.parseTime(endTimeStr));
    }
    return newActivity;
  }

  /**
   * Updates the coordinate of an existing plan activity. This is a generic utility used by both GUI-initiated drags and
   * command-line operations. Only activities on the person's active plan are moved.
   *
   * @param activityId The stable ID of the activity to modify.
   * @param newCoord   The new coordinate as MStudioCoord.
   */
  public void moveActivity(PlanElementId activityId, MStudioCoord newCoord) {
    if (activityId == null || newCoord == null) return;

    PlanElement pe = this.activePlanElement(activityId);
    if (pe instanceof PlanActivity activity) {
      activity.setCoord(newCoord);
    }
  }

  // --- Core Service Logic (Plan Finalization and Person Removal) ---

  /**
   * Initiates the process of finalizing a new plan. This method handles the user interaction
   * (asking whether to create a new person or add to an existing one) before passing control to specific handlers.
   *
   * @param parent The parent frame used as dialog owner.
   * @param activities The list of planned activities
   * @return The ID of the agent who received the new plan, or null if the operation was cancelled.
   */
  public Id<Person> interactiveFinalizePlan(JFrame parent, List<PlanActivity> activities) {
    // 1. Ask the user what they want to do
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    JRadioButton createNewPersonRadio = new JRadioButton("Create a new person for this plan");
    JRadioButton addToExistingPersonRadio = new JRadioButton("Add this plan to an existing person");
    ButtonGroup group = new ButtonGroup();
    group.add(createNewPersonRadio);
    group.add(addToExistingPersonRadio);
    createNewPersonRadio.setSelected(true);
    panel.add(createNewPersonRadio);
    panel.add(addToExistingPersonRadio);

    int result = JOptionPane.showConfirmDialog(parent, panel, "Finalize Plan", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (result != JOptionPane.OK_OPTION) return null;

    if (createNewPersonRadio.isSelected()) return handleCreateNewPersonForPlan(parent, activities);
    else return handleAddToExistingPersonForPlan(parent, activities);
  }

  private Id<Person> handleCreateNewPersonForPlan(JFrame parent, List<PlanActivity> activities) {
    String suggestedId = suggestNextPersonId().toString();
    String idStr = MStudioIdInput.askForId(parent, "Enter ID for the new person:", suggestedId);
    if (idStr == null || idStr.trim().isEmpty()) return null;

    Id<Person> personId = Id.createIdForPerson(idStr.trim());
    // A duplicate id is refused before any plan is built, so the existing person is not
    // overwritten.
    if (population.getPersons().containsKey(personId)) {
      JOptionPane.showMessageDialog(parent, "A person with ID '" + personId + "' already exists.", "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }

    Person newPerson = createPerson(personId);
    finalizeNewPersonWithPlan(newPerson, activities);
    return owns(newPerson) ? newPerson.getId() : null;
  }

  private Id<Person> handleAddToExistingPersonForPlan(JFrame parent, List<PlanActivity> activities) {
    Set<Id<Person>> personIds = population.getPersons().keySet();
    if (personIds.isEmpty()) {
      JOptionPane.showMessageDialog(parent, "There are no existing persons in the population to add a plan to.", "Info", JOptionPane.INFORMATION_MESSAGE);
      return null;
    }

    // The raw array makes the combo box hold the id objects themselves, which the unchecked cast
    // below relies on.
    JComboBox<Id<Person>> personComboBox = new JComboBox<>(personIds.toArray(new Id[0]));
    JPanel panel = new JPanel(new GridLayout(0, 1));
    panel.add(new JLabel("Select an existing person:"));
    panel.add(personComboBox);

    int result = JOptionPane.showConfirmDialog(parent, panel, "Select Person", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (result != JOptionPane.OK_OPTION) return null;

    Id<Person> selectedPersonId = (Id<Person>) personComboBox.getSelectedItem();
    if (selectedPersonId == null) return null;

    int confirmation = JOptionPane.showConfirmDialog(parent, "This will add a new plan and set it as the *selected* plan for person '" + selectedPersonId + "'.\n" +
        "Any previously selected plan will be un-selected (but not deleted).\n\n" +
        "Do you want to continue?", "Confirm Plan Assignment", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

    if (confirmation == JOptionPane.YES_OPTION) {
      addPlanToExistingPerson(selectedPersonId, activities);
      return selectedPersonId;
    }
    return null;
  }

  private void finalizeNewPersonWithPlan(Person person, List<PlanActivity> activities) {
    // An empty activity list adds nothing; the person is not added to the population.
    if (person == null || activities.isEmpty()) return;
    Plan plan = buildPlan(activities);
    person.addPlanToPerson(plan);
    person.setSelectedPlan(plan);
    this.population.addPerson(person);
    System.out.println("Finalized plan for new person " + person.getId());
  }

  private void addPlanToExistingPerson(Id<Person> personId, List<PlanActivity> activities) {
    Person person = this.population.getPersons().get(personId);
    if (person != null && !activities.isEmpty()) {
      Plan plan = buildPlan(activities);
      person.addPlanToPerson(plan);
      // The new plan becomes selected; earlier plans stay on the person.
      person.setSelectedPlan(plan);
      System.out.println("Added new selected plan to existing person " + person.getId());
    }
  }

  private Plan buildPlan(List<PlanActivity> activities) {
    Plan plan = new Plan(null);
    for (int i = 0; i < activities.size(); i++) {
      // Legs are only placed between activities, so n activities give n-1 legs, all with mode
      // "car".
      plan.addPlanActivity(activities.get(i));
      if (i < activities.size() - 1) {
        PlanLeg leg = new PlanLeg("car");
        plan.addPlanLeg(leg);
      }
    }
    return plan;
  }

  /**
   * Removes a list of persons from the population.
   *
   * @param personIds The set of IDs of the persons to remove.
   */
  public void removePersons(Set<Id<Person>> personIds) {
    if (personIds == null || personIds.isEmpty()) return;
    for (Id<Person> personId : personIds) population.removePerson(personId);
  }
}
