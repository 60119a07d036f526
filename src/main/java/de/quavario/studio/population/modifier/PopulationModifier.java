/*
 * Selects persons whose plan passes an attribute filter, an activity-type filter and a spatial
 * test. It then keeps only those persons, or grows or shrinks the matching subset by a percentage
 * through cloning or random removal, and it can move clones' activity locations into given
 * polygons. matches is the single predicate that findMatching, filter and adjustByPercentage run
 * over the population's persons, so all three apply identical rules. Changes to the population go
 * through PopulationManager.removePersons and clonePersons, and the counts and ids are reported in
 * a Result. The only state is a GeometryFactory used to build the points and segments tested
 * against areas.
 */
package de.quavario.studio.population.modifier;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.population.ClonePersonDialog;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.FacilitySpatialIndex;
import de.quavario.studio.population.PopulationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Reusable domain logic for selecting, filtering, and adjusting populations by spatial/attribute criteria.
 * Stateless besides a configured {@link GeometryFactory}.
 */
public class PopulationModifier {

    /**
     * Builds every point and leg segment tested against an area; the constructor substitutes a
     * default factory for null, so this is never null.
     */
    private final GeometryFactory geometryFactory;

    public enum Operation { FILTER_AT_LEAST_ONE, FILTER_ALL_INSIDE, FILTER_TOUCHES, CLONE_IN_AREA, ADJUST_PERCENTAGE }

    /**
     * Consulted by matches only when an area is given; without an area the spatial test is skipped
     * entirely.
     */
    public enum Criterion { ANY_ACTIVITY_IN_AREA, ALL_ACTIVITIES_IN_AREA, ANY_LEG_TOUCHES_AREA }

    public enum Condition {
        EQUALS("equals"), STARTS_WITH("starts with"), ENDS_WITH("ends with"),
        CONTAINS("contains"), GREATER_THAN(">"), LESS_THAN("<");
        /**
         * toString returns the label, so GREATER_THAN prints as ">" and STARTS_WITH as "starts
         * with".
         */
        public final String label; Condition(String l){this.label=l;} @Override public String toString(){return label;}
    }

    /**
     * Mutable settings read by matches. A null or empty attributeName disables the attribute test,
     * and a null or empty activityTypeContains admits every activity.
     */
    public static class FilterConfig {
        public Criterion spatialCriterion = Criterion.ANY_ACTIVITY_IN_AREA;
        public String activityTypeContains = "";
        public String attributeName = "";
        public Condition attributeCondition = Condition.EQUALS;
        public String attributeValue = "";
    }

    /** Summary of operation result */
    public static final class Result {
        /**
         * removed holds exactly the ids handed to removePersons. added holds only ids recovered by
         * findNewestId, so a clone whose id lacks a numeric "_clone" suffix is counted in created
         * but is absent here.
         */
        public final Set<Id<Person>> removed = new HashSet<>(); // persons removed
        public final Set<Id<Person>> added = new HashSet<>(); // person ids added
        public final Set<Id<Facility>> addedFacilities = new HashSet<>();
        public int matchingBefore;
        /**
         * In adjustByPercentage this is computed from counts rather than by re-running matches on
         * the changed population.
         */
        public int matchingAfter;
        public int totalBefore;
        public int totalAfter;
        public String summary;
    }

    public PopulationModifier(GeometryFactory gf) {
        this.geometryFactory = gf != null ? gf : new GeometryFactory();
    }

    /**
     * Evaluate whether a person satisfies ALL optional non-null filters.
     * If the attribute filter is active and fails, the person does not match.
     * Without an area, at least one (type-matching) activity is required; otherwise the spatial criterion decides.
     */
    public boolean matches(Person p, FilterConfig cfg, Geometry area) {
        if (p == null) return false;

        // 1) Attribute filter, if provided
        if (cfg.attributeName != null && !cfg.attributeName.isEmpty()) {
            // The attribute is compared through its toString text, and every text condition is
            // case-insensitive; a missing attribute rejects the person.
            Object valObj = p.getAttributes().getAttribute(cfg.attributeName);
            if (valObj == null) return false;
            String valStr = valObj.toString();
            // A null value acts as empty text, so EQUALS then accepts only empty attribute text,
            // while STARTS_WITH, ENDS_WITH and CONTAINS accept any text, since every string starts
            // with, ends with and contains "".
            String target = cfg.attributeValue == null ? "" : cfg.attributeValue;
            switch (cfg.attributeCondition) {
                case EQUALS:
                    if (!valStr.equalsIgnoreCase(target)) return false;
                    break;
                case STARTS_WITH:
                    if (!valStr.toLowerCase().startsWith(target.toLowerCase())) return false;
                    break;
                case ENDS_WITH:
                    if (!valStr.toLowerCase().endsWith(target.toLowerCase())) return false;
                    break;
                case CONTAINS:
                    if (!valStr.toLowerCase().contains(target.toLowerCase())) return false;
                    break;
                case GREATER_THAN:
                case LESS_THAN:
                    // Both sides are parsed as doubles, e.g. attribute "12.5" with value "10"
                    // passes GREATER_THAN. Non-numeric text or an empty value throws and rejects
                    // the person, and NaN fails both comparisons.
                    try {
                        double v1 = Double.parseDouble(valStr);
                        double v2 = Double.parseDouble(target);
                        if (cfg.attributeCondition == Condition.GREATER_THAN && !(v1 > v2)) return false;
                        if (cfg.attributeCondition == Condition.LESS_THAN && !(v1 < v2)) return false;
                    } catch (NumberFormatException e) {
                        return false; // fail if not parseable
                    }
                    break;
            }
        }

        // Uses the selected plan, else the first plan; a person with no plans never matches.
        // randomizeClonesInPolygons picks its plan the same way.
        Plan plan = p.getSelectedPlan() != null ? p.getSelectedPlan() : (p.getPlans().isEmpty() ? null : p.getPlans().get(0));
        if (plan == null) return false;

        // Collect activities
        java.util.List<PlanActivity> acts = new java.util.ArrayList<>();
        // Legs are skipped. Only activities whose type contains the filter text (case-insensitive)
        // are kept, and an activity with a null type is dropped whenever the type filter is
        // active.
        for (PlanElement pe : plan.getPlanElements()) {
            if (pe instanceof PlanActivity a) {
                boolean typeOk = (cfg.activityTypeContains == null || cfg.activityTypeContains.isEmpty())
                        || (a.getType() != null && a.getType().toLowerCase().contains(cfg.activityTypeContains.toLowerCase()));
                if (typeOk) acts.add(a);
            }
        }

        if (area == null) {
            // No area provided: return true if there is at least one (type-matching) activity
            return !acts.isEmpty();
        }

        switch (cfg.spatialCriterion) {
            case ANY_ACTIVITY_IN_AREA:
                // Activities without a coordinate never count as inside, because contains returns
                // false for them.
                return acts.stream().anyMatch(a -> contains(area, a));
            case ALL_ACTIVITIES_IN_AREA:
                // allMatch on an empty list is true, so the emptiness check keeps a person with no
                // qualifying activities from matching. One activity without a coordinate is enough
                // to fail this criterion.
                return !acts.isEmpty() && acts.stream().allMatch(a -> contains(area, a));
            case ANY_LEG_TOUCHES_AREA:
                if (acts.stream().anyMatch(a -> contains(area, a))) return true;
                // Legs are straight segments between consecutive kept activities, not routes. With
                // type filter "work" and plan home, work, shop, work, the only segment joins the
                // two work locations.
                for (int i = 0; i < acts.size()-1; i++) {
                    PlanActivity a = acts.get(i);
                    PlanActivity b = acts.get(i+1);
                    // A pair with a missing coordinate is skipped, so no segment bridges over an
                    // activity without a location.
                    if (a.getCoord() == null || b.getCoord() == null) continue;
                    LineString leg = geometryFactory.createLineString(new Coordinate[]{
                            new Coordinate(a.getCoord().getX(), a.getCoord().getY()),
                            new Coordinate(b.getCoord().getX(), b.getCoord().getY())
                    });
                    if (area.intersects(leg)) return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Uses intersects rather than contains, so an activity lying exactly on the area boundary
     * counts as inside.
     */
    private boolean contains(Geometry area, PlanActivity a) {
        if (a.getCoord() == null) return false;
        Point p = geometryFactory.createPoint(new Coordinate(a.getCoord().getX(), a.getCoord().getY()));
        return area.intersects(p);
    }

    /** Collect persons matching configuration and area. */
    public java.util.List<Person> findMatching(Population population, FilterConfig cfg, Geometry area) {
        // The order of the result follows the iteration order of the population's person map.
        java.util.List<Person> result = new java.util.ArrayList<>();
        if (population == null) return result;
        for (Person p : population.getPersons().values()) {
            if (matches(p, cfg, area)) result.add(p);
        }
        return result;
    }

    /**
     * Build union geometry of polygons (null if empty input).
     */
    public Geometry unionOf(Collection<Polygon> polygons) {
        // Null elements are skipped, so a collection holding only nulls also yields null. Polygons
        // are merged one at a time, and overlaps collapse into one geometry.
        if (polygons == null || polygons.isEmpty()) return null;
        Geometry union = null;
        for (Polygon p : polygons) {
            if (p == null) continue;
            union = (union == null) ? p : union.union(p);
        }
        return union;
    }

    /**
     * Filter population by keeping only persons that match configuration (optionally area). Removes others.
     */
    public Result filter(PopulationManager populationManager, FilterConfig cfg, Geometry area) {
        Result r = new Result();
        Population pop = populationManager.getPopulation();
        r.totalBefore = pop.getPersons().size();
        java.util.Set<Id<Person>> keep = new java.util.HashSet<>();
        // Matching ids are gathered in a first pass and removal ids in a second, so the person map
        // is not changed while it is being iterated; removePersons is then called once.
        for (Person p : pop.getPersons().values()) {
            if (matches(p, cfg, area)) keep.add(p.getId());
        }
        r.matchingBefore = keep.size();
        // Remove all persons not in keep
        java.util.Set<Id<Person>> toRemove = new java.util.HashSet<>();
        for (Id<Person> id : pop.getPersons().keySet()) {
            if (!keep.contains(id)) toRemove.add(id);
        }
        populationManager.removePersons(toRemove);
        r.removed.addAll(toRemove);
        // totalAfter is re-read after removal. matchingAfter equals the kept count because nothing
        // is added.
        r.totalAfter = pop.getPersons().size();
        r.matchingAfter = keep.size();
        r.summary = "Kept " + keep.size() + " person(s); removed " + toRemove.size() + ".";
        return r;
    }

    /**
     * Adjust matching subset size by percentage (+ or -). If increase: clone random persons from matching subset (with provided cloning options). If decrease: delete
     * random persons from matching subset.
     */
    public Result adjustByPercentage(PopulationManager populationManager,
                                     FilterConfig cfg,
                                     Geometry area,
                                     double percentDelta,
                                     Random random,
                                     de.quavario.studio.population.ClonePersonDialog.CloningOptions cloningOptions,
                                     de.quavario.studio.population.FacilitiesManager facilitiesManager,
                                     Consumer<String> progressConsumer) {
        Result r = new Result();
        Population pop = populationManager.getPopulation();
        r.totalBefore = pop.getPersons().size();

        java.util.List<Person> matching = findMatching(pop, cfg, area);
        r.matchingBefore = matching.size();
        // With no matches or a zero delta, the population is untouched and every count is copied
        // from the before values.
        if (matching.isEmpty() || percentDelta == 0.0) {
            r.totalAfter = r.totalBefore;
            r.matchingAfter = r.matchingBefore;
            r.summary = "No changes (matching=" + matching.size() + ", delta=" + percentDelta + "%).";
            return r;
        }
        // Rounds n * (1 + delta / 100). For example, 7 matches at +50% gives round(10.5) = 11 and
        // diff = 4, and at -30% gives round(4.9) = 5 and diff = -2. At -150%, round(-3.5) = -3 is
        // clamped to 0, so all 7 are removed.
        int target = (int) Math.round(matching.size() * (1 + (percentDelta / 100.0)));
        target = Math.max(0, target); // cannot have negative population subset
        int diff = target - matching.size();
        if (diff > 0) {
            // Increase: clone from random pick inside matching subset
            int created = 0;
            // The pool holds only the original matches, so clones never serve as sources. Picks
            // are with replacement, and one person may be cloned several times.
            java.util.List<Person> pool = new java.util.ArrayList<>(matching); // fixed pool
            for (int i = 0; i < diff; i++) {
                if (progressConsumer != null) {
                    // Reports about every 1% of diff plus the last step; for example, diff 250
                    // reports every 2nd iteration. Math.max keeps the modulus at least 1 when diff
                    // is below 100. The message is sent before the clone attempt.
                    if (i % Math.max(1, diff / 100) == 0 || i == diff - 1) {
                        int pct = (int) ((double) (i + 1) / diff * 100.0);
                        progressConsumer.accept("Increasing population: cloned " + (i + 1) + " of " + diff + " (" + pct + "%)");
                    }
                }
                Person original = pool.get(random.nextInt(pool.size()));
                // Track previous size to detect whether a clone was added
                int before = pop.getPersons().size();
                // Build single-person list, reuse cloning logic in manager via simple clone call
                var options = cloningOptions != null ? cloningOptions : new de.quavario.studio.population.ClonePersonDialog.CloningOptions(false, 1, false, java.util.Collections.emptyMap(), false, java.util.Collections.emptyMap(),
                        true, false, false);
                PopulationManager.CloneResult cr;
                try {
                    cr = populationManager.clonePersons(java.util.Collections.singletonList(original), options, facilitiesManager, null);
                } catch (CancellationException e) {
                    // An interrupt (the dialog's Cancel) ends the increase here; the clones made so
                    // far stay in the population and are returned, so the caller can record them.
                    if (!Thread.currentThread().isInterrupted()) { throw e; }
                    break;
                }
                int after = pop.getPersons().size();
                if (after > before) {
                    // find the newly added person that starts with the original id and has clone suffix
                    Id<Person> newId = findNewestId(pop, original.getId());
                    if (newId != null) r.added.add(newId);
                    created++;
                }
                // Cloned facilities are recorded only when a facilities manager was passed and the
                // population has an attributes object.
                if (facilitiesManager != null && !cr.clonedFacilities().isEmpty() && populationManager.getPopulation().getAttributes() != null) {
                    // Collect cloned facilities in the result
                    r.addedFacilities.addAll(cr.clonedFacilities());
                }
            }
            // The reported growth uses created, which can exceed r.added when a clone id could not
            // be recovered.
            r.summary = "Increased matching subset by " + created + " (target +" + percentDelta + "%; from " + matching.size() + " to " + (matching.size()+created) + ").";
        } else if (diff < 0) {
            // Decrease: random removal from matching subset
            java.util.List<Person> pool = new java.util.ArrayList<>(matching);
            // Shuffling and taking a prefix samples without replacement, so the removed ids are
            // distinct. Because target is clamped at 0, -diff never exceeds the pool size.
            Collections.shuffle(pool, random);
            int toRemove = Math.min(-diff, pool.size());
            java.util.Set<Id<Person>> ids = new java.util.HashSet<>();
            for (int i=0;i<toRemove;i++) {
                ids.add(pool.get(i).getId());
                if (progressConsumer != null) {
                    if (i % Math.max(1, toRemove / 100) == 0 || i == toRemove - 1) {
                        int pct = (int) ((double) (i + 1) / toRemove * 100.0);
                        progressConsumer.accept("Decreasing population: removed " + (i + 1) + " of " + toRemove + " (" + pct + "%)");
                    }
                }
            }
            // Removal happens in one call after the loop, so the progress messages track id
            // collection rather than the actual deletion.
            populationManager.removePersons(ids);
            r.removed.addAll(ids);
            r.summary = "Decreased matching subset by " + toRemove + " (target " + percentDelta + "%; from " + matching.size() + " to " + (matching.size()-toRemove) + ").";
        }
        r.totalAfter = pop.getPersons().size();
        // Assumes each added id is one new matching person and each removed id one former match,
        // without re-evaluating matches.
        r.matchingAfter = r.matchingBefore + r.added.size() - r.removed.size();
        return r;
    }

    /**
     * Post-processing step: For the provided persons, reassign activity coordinates (random point or existing facility) inside the provided qualifying polygons.
     */
    public void randomizeClonesInPolygons(Population pop,
                                          Set<Id<Person>> clonedIds,
                                          List<Geometry> polygons,
                                          Random random,
                                          de.quavario.studio.population.FacilitiesManager facManager,
                                          de.quavario.studio.population.ClonePersonDialog.CloningOptions options) {
        // There is nothing to move without at least one polygon and one id.
        if (polygons == null || polygons.isEmpty() || clonedIds == null || clonedIds.isEmpty()) {
            return;
        }

        de.quavario.studio.population.FacilitySpatialIndex spatialIndex = null;
        // The spatial index is built once for all persons, and only when facility reuse is
        // requested and facilities are loaded.
        if (options != null && options.reuseExistingFacilities() && facManager != null && facManager.isFacilitiesLoaded()) {
            spatialIndex = new de.quavario.studio.population.FacilitySpatialIndex(facManager.getFacilities().getFacilities().values());
        }

        for (Id<Person> id : clonedIds) {
            Person p = pop.getPersons().get(id);
            if (p == null) continue;
            Plan plan = p.getSelectedPlan() != null ? p.getSelectedPlan() : (p.getPlans().isEmpty() ? null : p.getPlans().get(0));
            if (plan == null) continue;

            // Map original location keys to a single randomized location per person
            Map<String, Coordinate> assignedCoords = new HashMap<>();

            for (PlanElement pe : plan.getPlanElements()) {
                if (pe instanceof PlanActivity a && a.getCoord() != null) {
                    // The key is the facility id when present, otherwise the coordinate text
                    // "x_y".
                    String locKey = a.getFacilityId() != null ? a.getFacilityId().toString()
                            : a.getCoord().getX() + "_" + a.getCoord().getY();

                    Coordinate newCoord = assignedCoords.get(locKey);
                    if (newCoord == null) {
                        // Check if the coordinate is inside any of the qualifying polygons
                        Point pt = geometryFactory.createPoint(new Coordinate(a.getCoord().getX(), a.getCoord().getY()));
                        Geometry containerPoly = null;
                        for (Geometry poly : polygons) {
                            // Polygons are tried in list order and the first one hit wins. An
                            // activity outside every polygon keeps its coordinate.
                            if (poly.contains(pt) || poly.intersects(pt)) {
                                containerPoly = poly;
                                break;
                            }
                        }

                        if (containerPoly != null) {
                            // Try to find random coordinate inside polygon
                            Envelope env = containerPoly.getEnvelopeInternal();
                            // Picks a random facility from those the index finds inside the
                            // polygon for this activity type, then re-points the activity's
                            // facility id before the coordinate is written.
                            if (options != null && options.reuseExistingFacilities() && spatialIndex != null) {
                                List<de.quavario.simInfra.population.Facility> insideFacs = spatialIndex.findInside(containerPoly, a.getType(), options.strictFacilityOptions());
                                if (!insideFacs.isEmpty()) {
                                    de.quavario.simInfra.population.Facility chosen = insideFacs.get(random.nextInt(insideFacs.size()));
                                    newCoord = new Coordinate(chosen.getCoord().getX(), chosen.getCoord().getY());
                                    a.setFacilityId(chosen.getId());
                                } else {
                                    // Aborts the whole post-processing run; persons and activities
                                    // already updated stay changed.
                                    throw new java.util.concurrent.CancellationException("Abort: No existing facility found inside polygon for activity type '" + a.getType() + "'.");
                                }
                            } else {
                                // Standard logic: just pick a random point inside the polygon
                                for (int i = 0; i < 1000; i++) {
                                    double rx = env.getMinX() + random.nextDouble() * env.getWidth();
                                    double ry = env.getMinY() + random.nextDouble() * env.getHeight();
                                    Point randPt = geometryFactory.createPoint(new Coordinate(rx, ry));
                                    if (containerPoly.contains(randPt)) {
                                        newCoord = new Coordinate(rx, ry);
                                        break;
                                    }
                                }
                            }
                            if (newCoord != null) {
                                assignedCoords.put(locKey, newCoord);
                            }
                        }
                    }

                    // Update the coordinate
                    if (newCoord != null) {
                        // Reflection creates an instance of the coordinate's runtime class through
                        // a (double, double) constructor and calls the setCoord overload taking
                        // exactly that class. If either is missing, the exception is printed and
                        // the activity keeps its old coordinate.
                        try {
                            // Try to instantiate the exact coord type
                            Object coordObj = a.getCoord().getClass()
                                    .getConstructor(double.class, double.class)
                                    .newInstance(newCoord.x, newCoord.y);

                            a.getClass().getMethod("setCoord", a.getCoord().getClass()).invoke(a, coordObj);

                            // Also update the referenced Facility gracefully
                            if (a.getFacilityId() != null && facManager != null) {
                                de.quavario.simInfra.population.Facility fac = facManager.getFacilities().getFacilities().get(a.getFacilityId());
                                if (fac != null) {
                                    fac.setCoord((MStudioCoord) coordObj);
                                }
                            }
                        } catch (Exception e) {
                            // Failures are only printed, and the loop continues with the next
                            // activity.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Find the newest person id matching the pattern {@code originalId + "_clone" + n} with the highest n.
     */
    private Id<Person> findNewestId(Population pop, Id<Person> originalId) {
        // Suffixes are compared as numbers, so with p1_clone2 and p1_clone10 the result is
        // p1_clone10. Non-numeric suffixes are skipped, and null is returned when no candidate
        // exists.
        String base = originalId.toString();
        Id<Person> best = null;
        long bestNum = -1L;
        for (Id<Person> candidate : pop.getPersons().keySet()) {
            String cs = candidate.toString();
            // Appending "_clone" to the base keeps other persons' clones out; for example,
            // p10_clone3 does not start with p1_clone.
            if (cs.startsWith(base + "_clone")) {
                String suffix = cs.substring((base + "_clone").length());
                try {
                    long n = Long.parseLong(suffix);
                    if (n > bestNum) {
                        bestNum = n;
                        best = candidate;
                    }
                } catch (NumberFormatException ignore) { /* skip */ }
            }
        }
        return best;
    }
}
