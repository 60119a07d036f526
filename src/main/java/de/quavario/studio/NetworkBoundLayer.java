/*
 * Contract for layers that store the ID of a network layer and expose a name; the unbound flag
 * stays false unless overridden.
 */
package de.quavario.studio;

/**
 * A layer that is bound to a network layer by its ID.
 */
public interface NetworkBoundLayer {
    String getNetworkLayerId();
    void setNetworkLayerId(String networkLayerId);
    String getName();

    /**
     * Whether this layer is deliberately <em>not</em> associated with a network.
     * Defaults to {@code false}.
     */
    default boolean isDeliberatelyUnbound() {
        return false;
    }
}
