/*
 * Holds the rule tables that map vehicle and train id prefixes and link mode patterns to style
 * records, along with global scale factors, and resolves the style for a given vehicle, train or
 * link. Vehicle and train lookups pick the longest matching id prefix and fall back to the "*"
 * entry. Link lookup sorts its rules with a shared comparator and returns the first rule that fits
 * the link's allowed modes. Vehicle, train, scale and color changes bump a revision counter, so
 * comparing getRevision values reveals them. Link rule edits and link width or offset changes
 * leave that counter unchanged.
 */
package de.quavario.studio.visualize3d;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.Vehicle;

import java.awt.Color;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A central object to manage all user-configurable visualization settings.
 */
public class Visual3DSettings {

	// Available vehicle styles
	public enum VehicleStyle {
		CAR, BUS, TRAIN, BLOCK, CYLINDER, SPHERE,
		MINIBUS, SPORTS_CAR, FUTURISTIC_POD, MOTORCYCLE,
		FANCY_CAR, FANCY_TRUCK, FANCY_MINISHUTTLE, FANCY_BUS, FANCY_VAN
	}
	
	// Train-specific style enum
	public enum TrainStyle { BLOCK, TRAIN_ICE, TRAIN_HIGHSPEED, TRAIN_SBB_DOUBLE, TRAIN_CARGO }
	
	public enum VehicleColorMode { STYLE_RULE, CONGESTION }
	
	// Link geometry styles
	public enum LinkGeometry { FLAT_ROAD, RAIL_TRACK }

	/**
	 * sizeMultiplier is stored per rule, while the global vehicleScale is a separate factor kept
	 * in this class.
	 */
	public record VehicleStyleSetting(VehicleStyle style, Color color, double sizeMultiplier) {}

	public record TrainStyleSetting(TrainStyle style, Color color, double sizeMultiplier) {}
	public record LinkStyleSetting(LinkGeometry geometry, Color color, double widthMultiplier) {}

	/**
	 * Keys are id prefixes, with "*" as the catch-all. LinkedHashMap keeps insertion order, and
	 * that order decides ties between equally long prefixes in the lookups below.
	 */
	private final Map<String, VehicleStyleSetting> vehicleStyleMap = new LinkedHashMap<>();
	/**
	 * Keys are mode rules: "*" alone is the fallback, other keys containing "*" are wildcard
	 * patterns, and the rest are exact mode names.
	 */
	private final Map<String, LinkStyleSetting> linkStyleMap = new LinkedHashMap<>();
	private final Map<String, TrainStyleSetting> trainStyleMap = new LinkedHashMap<>();

	/**
	 * Returned when a table has no "*" entry, and by getStyleForVehicleId for a null id even when
	 * the "*" entry has been changed.
	 */
	public static final VehicleStyleSetting DEFAULT_VEHICLE_SETTING = new VehicleStyleSetting(VehicleStyle.FANCY_CAR, Color.RED, 1.0);
	public static final LinkStyleSetting DEFAULT_LINK_SETTING = new LinkStyleSetting(LinkGeometry.FLAT_ROAD, Color.LIGHT_GRAY, 1.0);
	public static final TrainStyleSetting DEFAULT_TRAIN_SETTING = new TrainStyleSetting(TrainStyle.BLOCK, Color.RED, 1.0);

	private double linkWidthScale = 1.0;
	private double linkOffset = 0.0;
	private double vehicleScale = 1.0;
	private double trainScale = 1.0;
	
	/**
	 * Volatile, so a write from one thread is visible to reads from another.
	 */
	private volatile VehicleColorMode vehicleColorMode = VehicleColorMode.STYLE_RULE;
	private volatile CongestionColorScale congestionColorScale = CongestionColorScale.defaultScale();
	private volatile int revision = 0;

	/** Revision number used to detect changes (e.g., color mode, scale). */
	public int getRevision() { return revision; }

	public static final double BASE_LANE_WIDTH = 3.5;
	public static final double RAIL_WIDTH = 2.5;

	/**
	 * Each table gets a "*" entry here, and the remove methods keep that entry while it is the
	 * last one left.
	 */
	public Visual3DSettings() {
		vehicleStyleMap.put("*", DEFAULT_VEHICLE_SETTING);
		vehicleStyleMap.put("pt", new VehicleStyleSetting(VehicleStyle.FANCY_BUS, Color.BLUE, 1.0));

		final Color lightRed = new Color(255, 100, 100);
		final Color greenRoad = new Color(50, 205, 50);

		// Define default link styles.
		linkStyleMap.put("*", DEFAULT_LINK_SETTING); // Default fallback
		
		// --- Default Link Styles ---

		// 1. Car-like modes should be gray flat roads.
		linkStyleMap.put("*car*", new LinkStyleSetting(LinkGeometry.FLAT_ROAD, Color.GRAY, 1.0));

		// 2. Rail-like modes are light red flat roads.
		linkStyleMap.put("*rail*", new LinkStyleSetting(LinkGeometry.FLAT_ROAD, lightRed, 1.0)); 

		// Matches any mode containing "pt". Because "*rail*" and "*car*" are longer,
		// getStyleForLink tries them before this rule.
		linkStyleMap.put("*pt*", new LinkStyleSetting(LinkGeometry.FLAT_ROAD, lightRed, 1.0));
		
		// An exact rule, so it applies only to links whose sole allowed mode is "bike".
		linkStyleMap.put("bike", new LinkStyleSetting(LinkGeometry.FLAT_ROAD, greenRoad, 1.0));

		// Unmatched trains therefore come out dark gray, while DEFAULT_TRAIN_SETTING stays red for
		// a table without "*".
		trainStyleMap.put("*", new TrainStyleSetting(TrainStyle.BLOCK, Color.DARK_GRAY, 1.0));
	}

	// --- Global "Scale Everything" Getters/Setters ---
	
	public double getTrainScale() { return trainScale; }
	public void setTrainScale(double trainScale) {
		this.trainScale = trainScale;
		revision++;
	}

	public double getLinkWidthScale() { return linkWidthScale; }
	/**
	 * Unlike the vehicle and train scale setters, this setter and setLinkOffset leave revision
	 * unchanged.
	 */
	public void setLinkWidthScale(double linkWidthScale) { this.linkWidthScale = linkWidthScale; }

	public double getLinkOffset() { return linkOffset; }
	public void setLinkOffset(double linkOffset) { this.linkOffset = linkOffset; }

	public double getVehicleScale() { return vehicleScale; }
	public void setVehicleScale(double vehicleScale) {
		this.vehicleScale = vehicleScale;
		revision++;
	}

    public VehicleColorMode getVehicleColorMode() { return vehicleColorMode; }
    /**
     * Passing null or the current mode changes nothing and does not bump revision.
     */
    public void setVehicleColorMode(VehicleColorMode mode) {
        if (mode != null && mode != vehicleColorMode) {
            this.vehicleColorMode = mode;
            revision++;
        }
    }
    public CongestionColorScale getCongestionColorScale() { return congestionColorScale; }
    /**
     * Null is ignored, but passing the same scale object again still bumps revision.
     */
    public void setCongestionColorScale(CongestionColorScale scale) {
        if (scale != null) {
            this.congestionColorScale = scale;
            revision++;
        }
    }

	// --- Vehicle-specific settings Getters/Setters ---

	public Map<String, VehicleStyleSetting> getVehicleStyleMap() { return vehicleStyleMap; }

	/**
	 * The prefix is trimmed before it is stored, so " bus" and "bus" hit the same key. A blank
	 * prefix or a null setting is ignored silently.
	 */
	public void setVehicleStyle(String prefix, VehicleStyleSetting setting) {
		if (prefix != null && !prefix.trim().isEmpty() && setting != null) {
			vehicleStyleMap.put(prefix.trim(), setting);
			revision++;
		}
	}
	
	public void removeVehicleStyle(String prefix) {
		// The catch-all can be removed only while other rules exist, after which lookups fall back
		// to DEFAULT_VEHICLE_SETTING. The prefix is not trimmed here, so it must equal the stored
		// key, and revision is bumped even when nothing was removed.
		if (("*".equals(prefix) || "".equals(prefix)) && vehicleStyleMap.size() == 1) return;
		vehicleStyleMap.remove(prefix);
		revision++;
	}
	
	/**
	 * Longest-prefix match: with keys "*", "pt" and "pt_bus", id "pt_bus_7" gets "pt_bus", "pt9"
	 * gets "pt" and "car1" gets "*". The strict > keeps the earlier-inserted key when two matching
	 * prefixes are equally long.
	 */
	public VehicleStyleSetting getStyleForVehicleId(Id<Vehicle> id) {
        if (id == null) return DEFAULT_VEHICLE_SETTING;
        String idStr = id.toString();
        String bestMatchPrefix = null;
        for (String prefix : vehicleStyleMap.keySet()) {
            if (!prefix.equals("*") && !prefix.isEmpty() && idStr.startsWith(prefix)) {
                if (bestMatchPrefix == null || prefix.length() > bestMatchPrefix.length()) {
                    bestMatchPrefix = prefix;
                }
            }
        }
        if (bestMatchPrefix != null) return vehicleStyleMap.get(bestMatchPrefix);
        return vehicleStyleMap.getOrDefault("*", DEFAULT_VEHICLE_SETTING);
    }

    // --- Train-specific settings Getters/Setters ---

	public Map<String, TrainStyleSetting> getTrainStyleMap() { return trainStyleMap; }

	public void setTrainStyle(String prefix, TrainStyleSetting setting) {
		if (prefix != null && !prefix.trim().isEmpty() && setting != null) {
			trainStyleMap.put(prefix.trim(), setting);
			revision++;
		}
	}
	
	public void removeTrainStyle(String prefix) {
		if (("*".equals(prefix) || "".equals(prefix)) && trainStyleMap.size() == 1) return;
		trainStyleMap.remove(prefix);
		revision++;
	}
	
	/**
	 * Uses the same longest-prefix rule as getStyleForVehicleId, but a null id gets the "*" entry
	 * instead of the constant.
	 */
	public TrainStyleSetting getStyleForTrainId(Id<Vehicle> id) {
		if (id == null) return trainStyleMap.getOrDefault("*", DEFAULT_TRAIN_SETTING);
		String idStr = id.toString();
		String bestMatchPrefix = null;
		for (String prefix : trainStyleMap.keySet()) {
			if (!prefix.equals("*") && !prefix.isEmpty() && idStr.startsWith(prefix)) {
				if (bestMatchPrefix == null || prefix.length() > bestMatchPrefix.length()) {
					bestMatchPrefix = prefix;
				}
			}
		}
		if (bestMatchPrefix != null) return trainStyleMap.get(bestMatchPrefix);
		return trainStyleMap.getOrDefault("*", DEFAULT_TRAIN_SETTING);
	}

	// --- Link-specific Getters/Setters ---

    public Map<String, LinkStyleSetting> getLinkStyleMap() {
        // Builds a new LinkedHashMap in the order getStyleForLink tries the rules. Changes made to
        // the returned map do not reach the stored rules.
        return linkStyleMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(getRuleComparator()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }
	
	/**
	 * Like removeLinkStyle, this does not bump revision.
	 */
	public void setLinkStyle(String mode, LinkStyleSetting setting) {
		if (mode != null && !mode.trim().isEmpty() && setting != null) {
			linkStyleMap.put(mode.trim(), setting);
		}
	}

	public void removeLinkStyle(String mode) {
		if (("*".equals(mode) || "".equals(mode)) && linkStyleMap.size() == 1) return;
		linkStyleMap.remove(mode);
	}

    // Orders exact rules first (longest first), then wildcard rules (longest first), the global "*" last
    private Comparator<String> getRuleComparator() {
        // For "bike", "*car*", "*rail*" and "*", this sorts to "bike", "*rail*", "*car*", "*". Two
        // rules of the same kind and length compare as 0, and the stream sort is stable, so
        // insertion order decides between them.
        return (rule1, rule2) -> {
            boolean r1IsWild = rule1.contains("*");
            boolean r2IsWild = rule2.contains("*");
            boolean r1IsGlobal = rule1.equals("*");
            boolean r2IsGlobal = rule2.equals("*");

            if (r1IsGlobal) return 1;
            if (r2IsGlobal) return -1;
            if (r1IsWild && !r2IsWild) return 1;
            if (!r1IsWild && r2IsWild) return -1;
            return Integer.compare(rule2.length(), rule1.length());
        };
    }

	public LinkStyleSetting getStyleForLink(Link link) {
        Set<String> modes = link.getAllowedModes();
        // A link with no allowed modes skips the rule search entirely.
        if (modes == null || modes.isEmpty()) {
            return linkStyleMap.getOrDefault("*", DEFAULT_LINK_SETTING);
        }
        
        List<String> sortedRules = linkStyleMap.keySet().stream()
                .sorted(getRuleComparator())
                .collect(Collectors.toList());

        for (String rule : sortedRules) {
            if (rule.equals("*")) continue;

            if (rule.contains("*")) {
                // Each "*" becomes ".*", and matches() requires the whole mode to fit. So "*car*"
                // accepts both "car" and "carsharing", whereas "car*" would not accept "ecar".
                String regex = rule.replace("*", ".*");
                Pattern p = Pattern.compile(regex);
                for (String mode : modes) {
                    if (p.matcher(mode).matches()) {
                        return linkStyleMap.get(rule);
                    }
                }
            } else {
                // Exact rules apply only to single-mode links: a link allowing {car, bike} skips
                // "bike" and is then caught by "*car*".
                if (modes.size() == 1 && modes.contains(rule)) {
                    return linkStyleMap.get(rule);
                }
            }
        }
        
        // Reached when no rule fits, including when "*" is the only rule.
        return linkStyleMap.getOrDefault("*", DEFAULT_LINK_SETTING);
    }
}
