/*
 * Enumerates the simulation modes offered in the UI, each with a display label and the MATSim run
 * argument it passes, which is null for Standard, Auto and Custom. AutoChoice holds the result of
 * scanning the loaded data and maps it to one argument. hasRailsimAttributes performs the network
 * part of that scan.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;

import java.util.Map;

/**
 * The set of MATSim feature modes the Studio UI offers to start a simulation in, and the scan that decides
 * how {@code Auto} maps to one of them.
 */
public enum StudioMode {

    /** No extra feature, classic MATSim run. */
    STANDARD("Standard", null),
    /** Picks Railsim, DRT or Signals from the detected data, or no argument if none is found. */
    AUTO("Auto", null),
    /** Railsim traffic. */
    RAILSIM("Railsim", "railsim"),
    /** On demand (ride pooling) transport. */
    DRT("DRT", "drt"),
    /** Traffic signals. */
    SIGNALS("Signals", "signals"),
    /** Bicycle traffic. */
    BICYCLE("Bicycle", "bicycle"),
    /** Free form run argument. */
    CUSTOM("Custom MATSim run argument...", null);

    private final String label;
    /**
     * Null for modes that pass no fixed argument; AutoChoice reads it directly from the constants.
     */
    private final String runArgument;

    StudioMode(String label, String runArgument) {
        this.label = label;
        this.runArgument = runArgument;
    }

    /** The display label. */
    public String getLabel() {
        return label;
    }

    /** The MATSim run argument, or {@code null} when none applies (Standard, Auto, Custom). */
    public String getRunArgument() {
        return runArgument;
    }

    /**
     * Outcome of the {@code Auto} scan, the features found and the run argument they map to.
     */
    public record AutoChoice(boolean railsim, boolean drt, boolean signals) {

        /** The MATSim run argument this choice maps to, or {@code null} when nothing was found. */
        public String argument() {
            // Fixed priority of Railsim, then DRT, then Signals, so when several features are
            // found only the first one decides; Bicycle is never chosen here.
            if (railsim) return RAILSIM.runArgument;
            if (drt) return DRT.runArgument;
            if (signals) return SIGNALS.runArgument;
            return null;
        }

        /** Human-readable summary of the chosen argument and the detected features. */
        public String describe() {
            var found = new StringBuilder();
            if (railsim) found.append("Railsim link attributes");
            // Found features are joined with commas; with DRT and signals found the result is "drt
            // (found: DRT data, traffic signals)".
            if (drt) found.append(found.length() > 0 ? ", " : "").append("DRT data");
            if (signals) found.append(found.length() > 0 ? ", " : "").append("traffic signals");
            var arg = argument();
            return arg == null ? "no argument (no special data found)" : arg + " (found: " + found + ")";
        }
    }

    /**
     * Whether any link of the network carries an attribute whose key starts with {@code railsim}.
     */
    public static boolean hasRailsimAttributes(Network network) {
        if (network == null) return false;
        for (Link link : network.getLinks().values()) {
            // Links without attributes are skipped, and the first matching key on any link ends
            // the scan with true.
            if (link.getAttributes() == null || link.getAttributes().isEmpty()) continue;
            for (Map.Entry<String, MStudioAttributes.AttributeEntry> entry : link.getAttributes().getEntries()) {
                // The prefix match is case-sensitive.
                if (entry.getKey().startsWith("railsim")) return true;
            }
        }
        return false;
    }

}
