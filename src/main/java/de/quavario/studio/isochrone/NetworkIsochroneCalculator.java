/*
 * Finds how soon each node and link of a network can be reached within a time budget. It first
 * walks in a straight line from a coordinate to nearby nodes, then runs a Dijkstra search over
 * links. The search follows outgoing links, or ingoing links when searching towards the origin.
 * The three maps it fills are wrapped by the returned Result, and each call builds its own maps
 * and queue.
 */
package de.quavario.studio.isochrone;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.ToDoubleFunction;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.SpatialIndex;

public final class NetworkIsochroneCalculator {
    private NetworkIsochroneCalculator() {}

    public enum Direction {
        FROM_ORIGIN("From the stop"), TO_ORIGIN("To the stop");
        private final String label;
        Direction(String label) { this.label = label; }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * nodeTimes gives seconds to reach each node; linkTimes gives the time at the node from which
     * the search first enters a link; linkFractions gives the share of that link's travel time,
     * from 0 to 1, that fits in the budget.
     */
    public record Result(Direction direction, Map<Id<Node>, Double> nodeTimes, Map<Id<Link>, Double> linkTimes,
                         Map<Id<Link>, Double> linkFractions) {}

    public static Result calculate(Network network, SpatialIndex nodeIndex, MStudioCoord origin,
                                   String mode, double maxTimeSec, double walkSpeedMs, double maxModeSpeedMs,
                                   ToDoubleFunction<Link> linkSpeed, Direction direction) {
        // The Result is built before the null checks, so early exits still return empty maps with
        // a direction.
        Direction dir = direction == null ? Direction.FROM_ORIGIN : direction;
        Map<Id<Node>, Double> nodeTimes = new HashMap<>();
        Map<Id<Link>, Double> linkTimes = new HashMap<>();
        Map<Id<Link>, Double> linkFractions = new HashMap<>();
        Result result = new Result(dir, nodeTimes, linkTimes, linkFractions);
        if (network == null || nodeIndex == null || origin == null) {
            return result;
        }

        PriorityQueue<IsoNode> pq = new PriorityQueue<>(Comparator.comparingDouble(n -> n.time));
        // The envelope is a square of half-width maxTimeSec * walkSpeedMs, for example 840 m for
        // 600 s at 1.4 m/s; corner nodes outside that radius fail the walk-time test below.
        double maxWalkDist = maxTimeSec * walkSpeedMs;
        Envelope searchEnv = new Envelope(origin.getX() - maxWalkDist, origin.getX() + maxWalkDist,
                origin.getY() - maxWalkDist, origin.getY() + maxWalkDist);
        // The index must hold Id<Node> items for this unchecked cast to hold when the loop reads
        // them.
        @SuppressWarnings("unchecked")
        List<Id<Node>> closeNodes = nodeIndex.query(searchEnv);
        for (Id<Node> nodeId : closeNodes) {
            Node node = network.getNodes().get(nodeId);
            if (node == null) continue;
            double walkTime = MStudioNetworkUtils.getEuclideanDistance(origin, node.getCoord()) / walkSpeedMs;
            if (walkTime <= maxTimeSec && walkTime < nodeTimes.getOrDefault(node.getId(), Double.MAX_VALUE)) {
                nodeTimes.put(node.getId(), walkTime);
                pq.add(new IsoNode(node, walkTime));
            }
        }

        while (!pq.isEmpty()) {
            IsoNode curr = pq.poll();
            // A node can be queued several times; entries slower than its best recorded time are
            // stale and skipped, so each node is expanded with its best time.
            if (curr.time > maxTimeSec || curr.time > nodeTimes.getOrDefault(curr.node.getId(), Double.MAX_VALUE)) {
                continue;
            }

            Map<Id<Link>, Link> links = dir == Direction.FROM_ORIGIN ? curr.node.getOutgoingLinks() : curr.node.getIngoingLinks();
            for (Link link : links.values()) {
                if (mode != null && !link.getAllowedModes().contains(mode)) continue;
                // Speed is capped at maxModeSpeedMs and floored at 0.1 m/s, so a zero link speed
                // still gives a finite time: 100 m takes 1000 s.
                double speed = Math.min(linkSpeed.applyAsDouble(link), maxModeSpeedMs);
                double travelTime = link.getLengthMeters() / Math.max(0.1, speed);
                double newTime = curr.time + travelTime;
                Double known = linkTimes.get(link.getId());
                // Links are recorded before the budget check, so links that cannot be finished
                // still appear with their reachable share: entering at 500 s with a 600 s budget
                // and a 200 s link gives 0.5. An entry at an earlier time replaces both values.
                if (known == null || known > curr.time) {
                    linkTimes.put(link.getId(), curr.time);
                    double fraction = travelTime <= 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0, (maxTimeSec - curr.time) / travelTime));
                    linkFractions.put(link.getId(), fraction);
                }
                if (newTime > maxTimeSec) continue;

                Node next = dir == Direction.FROM_ORIGIN ? link.getToNode() : link.getFromNode();
                if (newTime < nodeTimes.getOrDefault(next.getId(), Double.MAX_VALUE)) {
                    nodeTimes.put(next.getId(), newTime);
                    pq.add(new IsoNode(next, newTime));
                }
            }
        }
        return result;
    }

    private record IsoNode(Node node, double time) {}
}
