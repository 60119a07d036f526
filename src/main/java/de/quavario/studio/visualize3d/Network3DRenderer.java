package de.quavario.studio.visualize3d;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;

import java.awt.Color;
import java.util.function.ToDoubleBiFunction;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import org.locationtech.jts.geom.Envelope;

public class Network3DRenderer {

    /**
     * Constructs the 3D representation of the Road Network.
     * Uses the heightProvider for nodes without a known Z coordinate.
     */
    public Group buildNetworkGroup(Network network, Envelope bounds, 
                                   double offsetX, double offsetY, 
                                   Visual3DSettings settings,
                                   ToDoubleBiFunction<Double, Double> heightProvider) { // Dynamischer Provider
        Group networkGroup = new Group();
        
        for (Link link : network.getLinks().values()) {
            MStudioCoord from = link.getFromNode().getCoord();
            MStudioCoord to = link.getToNode().getCoord();
            
            if (!bounds.contains(from.getX(), from.getY()) && !bounds.contains(to.getX(), to.getY())) continue;

            // Relative Koordinaten berechnen
            double x1 = from.getX() - offsetX;
            double z1 = from.getY() - offsetY;
            // Fehlende Höhen werden über den heightProvider abgefragt
            double y1 = (from.getZ() > Double.NEGATIVE_INFINITY) ? -from.getZ() : -heightProvider.applyAsDouble(x1, z1);

            double x2 = to.getX() - offsetX;
            double z2 = to.getY() - offsetY;
            double y2 = (to.getZ() > Double.NEGATIVE_INFINITY) ? -to.getZ() : -heightProvider.applyAsDouble(x2, z2);

            Point3D p1 = new Point3D(x1, y1, z1);
            Point3D p2 = new Point3D(x2, y2, z2);
            Point3D diff = p2.subtract(p1);
            double length = diff.magnitude();
            Point3D mid = p1.midpoint(p2);

            // --- OFFSET LOGIK ---
            double currentOffset = settings.getLinkOffset();
            // Shifts the link sideways in the horizontal plane. A purely vertical link would
            // normalize a zero vector.
            if (currentOffset != 0) {
                Point3D up = Rotate.Y_AXIS;
                Point3D directionXZ = new Point3D(diff.getX(), 0, diff.getZ()).normalize();
                Point3D right = directionXZ.crossProduct(up);
                mid = mid.add(right.multiply(currentOffset));
            }

            // --- INDIVIDUELLE STIL-LOGIK ---
            Visual3DSettings.LinkStyleSetting style = settings.getStyleForLink(link);
            
            // Fewer than one lane is clamped to one, so width is never zero. Each lane is 3.5
            // units before scaling.
            double lanes = link.getNumberOfLanes(); if (lanes < 1) lanes = 1;
            double roadWidth = lanes * 3.5 * settings.getLinkWidthScale() * style.widthMultiplier();
            
            Color c = style.color();
            javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(c.getRed(), c.getGreen(), c.getBlue());
            PhongMaterial material = new PhongMaterial(fxColor);

            Node linkNode;
            if (style.geometry() == Visual3DSettings.LinkGeometry.RAIL_TRACK) {
                linkNode = createRailSegment(length, roadWidth, material);
            } else {
                Box roadBox = new Box(roadWidth, 0.2, length);
                roadBox.setMaterial(material);
                linkNode = roadBox;
            }

            Translate pos = new Translate(mid.getX(), mid.getY(), mid.getZ());
            // Yaw turns the box's local Z axis toward the link's direction. Pitch then tilts it by
            // the slope. The transforms apply in the order position, yaw, pitch.
            double yawAngle = Math.toDegrees(Math.atan2(diff.getX(), diff.getZ()));
            Rotate yaw = new Rotate(yawAngle, Rotate.Y_AXIS);
            double horizontalLen = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());
            double pitchAngle = -Math.toDegrees(Math.atan2(diff.getY(), horizontalLen));
            Rotate pitch = new Rotate(pitchAngle, Rotate.X_AXIS);

            Group linkWrapper = new Group(linkNode);
            linkWrapper.getTransforms().addAll(pos, yaw, pitch);
            networkGroup.getChildren().add(linkWrapper);
        }
        return networkGroup;
    }

    /** A material without specular highlight, so surfaces keep their colour under the scene lights. */
    public static PhongMaterial matte(javafx.scene.paint.Color color) {
        PhongMaterial material = new PhongMaterial(color);
        material.setSpecularColor(javafx.scene.paint.Color.TRANSPARENT);
        return material;
    }

    /**
     * The part of a link inside the view bounds: its end points in network coordinates and the
     * scene Y (negative height, Y points down) at each of them.
     */
    public record ClippedLink(double ax, double ay, double bx, double by, double sceneYA, double sceneYB) {
    }

    /**
     * Clips a link to {@code bounds}. Heights come from the nodes' Z coordinates where both ends have
     * one (interpolated at a cut), otherwise from {@code heightProvider} at the clipped end, which is
     * asked with scene coordinates (network coordinates minus the offsets).
     *
     * @return the clipped link, or null when the link lies entirely outside the bounds
     */
    public static ClippedLink clip(Link link, Envelope bounds, double offsetX, double offsetY,
                                   ToDoubleBiFunction<Double, Double> heightProvider) {
        MStudioCoord from = link.getFromNode().getCoord();
        MStudioCoord to = link.getToNode().getCoord();
        double x1 = from.getX(), y1 = from.getY();
        double dx = to.getX() - x1, dy = to.getY() - y1;
        // Liang-Barsky: the parameter range [t0, t1] of the segment that lies inside the bounds.
        double[] range = {0.0, 1.0};
        if (!clipEdge(-dx, x1 - bounds.getMinX(), range) || !clipEdge(dx, bounds.getMaxX() - x1, range)
                || !clipEdge(-dy, y1 - bounds.getMinY(), range) || !clipEdge(dy, bounds.getMaxY() - y1, range)) {
            return null;
        }
        double ax = x1 + range[0] * dx, ay = y1 + range[0] * dy;
        double bx = x1 + range[1] * dx, by = y1 + range[1] * dy;
        double sceneYA, sceneYB;
        if (from.hasZ() && to.hasZ()) {
            sceneYA = -(from.getZ() + range[0] * (to.getZ() - from.getZ()));
            sceneYB = -(from.getZ() + range[1] * (to.getZ() - from.getZ()));
        } else {
            sceneYA = -heightProvider.applyAsDouble(ax - offsetX, ay - offsetY);
            sceneYB = -heightProvider.applyAsDouble(bx - offsetX, by - offsetY);
        }
        return new ClippedLink(ax, ay, bx, by, sceneYA, sceneYB);
    }

    /** One Liang-Barsky boundary test; narrows {@code range} and returns false if nothing is left. */
    private static boolean clipEdge(double p, double q, double[] range) {
        if (p == 0) {
            return q >= 0;
        }
        double t = q / p;
        if (p < 0) {
            if (t > range[1]) return false;
            if (t > range[0]) range[0] = t;
        } else {
            if (t < range[0]) return false;
            if (t < range[1]) range[1] = t;
        }
        return true;
    }

    private Node createRailSegment(double length, double width, PhongMaterial mat) {
        Group railGroup = new Group();
        double sleeperWidth = width * 1.2; double sleeperDepth = 0.6; double sleeperHeight = 0.2; double spacing = 2.0;
        // One sleeper every 2 units, plus one at the start. For example length 10 gives 6 sleepers
        // from -5 to 5.
        int count = (int)(length / spacing);
        for(int i=0; i<=count; i++) {
            Box sleeper = new Box(sleeperWidth, sleeperHeight, sleeperDepth);
            sleeper.setMaterial(mat);
            double zPos = -length/2 + (i * spacing);
            sleeper.setTranslateZ(zPos);
            railGroup.getChildren().add(sleeper);
        }
        PhongMaterial railMat = new PhongMaterial(mat.getDiffuseColor().brighter());
        railMat.setSpecularColor(javafx.scene.paint.Color.WHITE);
        double railThick = 0.3;
        Box leftRail = new Box(railThick, railThick, length);
        // Rails sit at ±30% of the width and are raised 0.2, which is upward because Y points
        // down.
        leftRail.setMaterial(railMat); leftRail.setTranslateX(-width * 0.3); leftRail.setTranslateY(-0.2);
        Box rightRail = new Box(railThick, railThick, length);
        rightRail.setMaterial(railMat); rightRail.setTranslateX(width * 0.3); rightRail.setTranslateY(-0.2);
        railGroup.getChildren().addAll(leftRail, rightRail);
        return railGroup;
    }
}
