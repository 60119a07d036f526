/*
 * Builds one closed tube mesh along a polyline. The path is resampled, and at each point a
 * style-dependent 2D cross-section is placed in a frame made from the travel direction and the
 * world Y axis, scaled by a per-style shape function. Neighbouring slices are stitched with two
 * triangles per profile edge, and each end gets a triangle fan around the profile's average point.
 * The shape functions write into one ShapeResult reused for every point, and the caps read the
 * first and last slice vertices, so caps must be added after all slices.
 */
package de.quavario.studio.visualize3d;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;

public class TrainGeometryFactory {

    /**
     * Creates a single continuous mesh for a train. It includes the body, profile and optional varying nose geometry.
     */
    static MeshView createExtrudedTrainMesh(List<Point3D> rawPoints, double width, double height, Visual3DSettings.TrainStyle style, double scale) {
        List<Point3D> points = new ArrayList<>();
        // An empty path yields an empty view with no mesh.
        if (rawPoints.isEmpty()) return new MeshView();
        points.add(rawPoints.get(0));

        // Longest spacing allowed between consecutive resampled points.
        double segmentResolution = 0.5 * scale;

        for (int i = 0; i < rawPoints.size() - 1; i++) {
            Point3D p1 = rawPoints.get(i);
            Point3D p2 = rawPoints.get(i+1);
            double dist = p1.distance(p2);
            if (dist > segmentResolution) {
                // Example: dist 1.6 and resolution 0.5 give steps 3 and t of 0.25, 0.5 and 0.75,
                // so points sit 0.4 apart.
                int steps = (int)(dist / segmentResolution);
                for (int s = 1; s <= steps; s++) {
                    double t = (double)s / (steps + 1);
                    points.add(p1.interpolate(p2, t));
                }
            }
            points.add(p2);
        }

        // One input point leaves no segment to extrude.
        if (points.size() < 2) return new MeshView();

        // Cumulative arc length at each resampled point, used by the shape functions.
        double[] distAtPoint = new double[points.size()];
        distAtPoint[0] = 0;
        for (int i = 1; i < points.size(); i++) {
            distAtPoint[i] = distAtPoint[i - 1] + points.get(i).distance(points.get(i - 1));
        }
        double trainTotalLength = distAtPoint[points.size() - 1];

        float[] baseProfile = getTrainProfile(style, width, height);
        int verticesPerSlice = baseProfile.length / 2;
        TriangleMesh mesh = new TriangleMesh();
        mesh.getTexCoords().addAll(0f, 0f);

        ShapeResult shape = new ShapeResult();

        double startScaleX = 1.0, startScaleY = 1.0, startOffsetY = 0.0;
        double endScaleX = 1.0, endScaleY = 1.0, endOffsetY = 0.0;

        for (int i = 0; i < points.size(); i++) {
            Point3D current = points.get(i);

            double totalDistance = distAtPoint[i];
            // Distance measured back from the last point; the nose tapers are applied at that end
            // of the path.
            double distFromHead = Math.abs(trainTotalLength - totalDistance);

            if (style == Visual3DSettings.TrainStyle.TRAIN_HIGHSPEED) {
                calculateHighSpeedShape(distFromHead, totalDistance, trainTotalLength, height, scale, shape);
            } else if (style == Visual3DSettings.TrainStyle.TRAIN_ICE) {
                calculateIceShape(distFromHead, totalDistance, trainTotalLength, height, scale, shape);
            } else if (style == Visual3DSettings.TrainStyle.TRAIN_SBB_DOUBLE) {
                calculateSbbShape(distFromHead, totalDistance, trainTotalLength, height, scale, shape);
            } else if (style == Visual3DSettings.TrainStyle.TRAIN_CARGO) {
                calculateCargoShape(distFromHead, trainTotalLength, scale, shape);
            } else {
                shape.scaleX = 1.0;
                shape.scaleY = 1.0;
                shape.offsetY = 0.0;
            }


            // The end slices' shape is kept so each cap centre lines up with its scaled slice.
            if (i == 0) { startScaleX = shape.scaleX; startScaleY = shape.scaleY; startOffsetY = shape.offsetY; }
            if (i == points.size() - 1) { endScaleX = shape.scaleX; endScaleY = shape.scaleY; endOffsetY = shape.offsetY; }

            Point3D forward;
            // The last point reuses the previous segment's direction, so the final slice is not
            // left without orientation.
            if (i < points.size() - 1) forward = points.get(i + 1).subtract(current).normalize();
            else if (i > 0) forward = current.subtract(points.get(i - 1)).normalize();
            else forward = new Point3D(1, 0, 0);

            Point3D up = Rotate.Y_AXIS;
            // right is forward crossed with world Y and trueUp is right crossed with forward,
            // giving an orthonormal frame with the profile upright relative to Y.
            Point3D right = forward.crossProduct(up).normalize();
            Point3D trueUp = right.crossProduct(forward).normalize();

            for (int v = 0; v < verticesPerSlice; v++) {
                float px = baseProfile[v * 2];
                float py = baseProfile[v * 2 + 1];

                // Profile x runs along right and profile y along trueUp; offsetY shifts the whole
                // slice along trueUp.
                double finalW = px * shape.scaleX;
                double finalH = (py * shape.scaleY) + shape.offsetY;

                double vx = current.getX() + (right.getX() * finalW) + (trueUp.getX() * finalH);
                double vy = current.getY() + (right.getY() * finalW) + (trueUp.getY() * finalH);
                double vz = current.getZ() + (right.getZ() * finalW) + (trueUp.getZ() * finalH);
                mesh.getPoints().addAll((float)vx, (float)vy, (float)vz);
            }
        }

        // Example with 4 vertices per slice: at i 0 and v 3 the quad uses 3, 7, 4 and 0, wrapping
        // to close the ring.
        for (int i = 0; i < points.size() - 1; i++) {
            int slice1 = i * verticesPerSlice;
            int slice2 = (i + 1) * verticesPerSlice;
            for (int v = 0; v < verticesPerSlice; v++) {
                int p1 = slice1 + v;
                int p2 = slice2 + v;
                int p3 = slice2 + ((v + 1) % verticesPerSlice);
                int p4 = slice1 + ((v + 1) % verticesPerSlice);
                mesh.getFaces().addAll(p1, 0, p2, 0, p3, 0,  p1, 0, p3, 0, p4, 0);
            }
        }

        // The average of the unscaled profile vertices is the fan centre for both caps.
        float sumX = 0;
        float sumY = 0;
        for (int v = 0; v < verticesPerSlice; v++) {
            sumX += baseProfile[v * 2];
            sumY += baseProfile[v * 2 + 1];
        }
        float avgX = sumX / (float)verticesPerSlice;
        float avgY = sumY / (float)verticesPerSlice;

        // Cap centres are appended after all slice vertices, so their indexes follow the last
        // slice.
        createCap(mesh, points, 0, verticesPerSlice, avgX, avgY, startScaleX, startScaleY, startOffsetY, true);
        createCap(mesh, points, points.size() - 1, verticesPerSlice, avgX, avgY, endScaleX, endScaleY, endOffsetY, false);

        MeshView view = new MeshView(mesh);
        // Culling is off so the tube shows from either side whatever the winding.
        view.setCullFace(CullFace.NONE);
        return view;
    }

    /**
     * Mutable output shared by the shape functions; one instance is overwritten for every point.
     */
    private static class ShapeResult {
        double scaleX = 1.0, scaleY = 1.0, offsetY = 0.0;
    }
    private static void calculateHighSpeedShape(double distFromHead, double totalDistance, double totalLen, double height, double scale, ShapeResult result) {
        // Example: scale 1 and length 40 give noseLen min(16, 10) = 10; at 5 from the end ratio
        // 0.5 gives scaleX about 0.707, scaleY 0.475 and offsetY 0.15 times height.
        double noseLen = Math.min(16.0 * scale, totalLen * 0.25);
        if (distFromHead < noseLen) {
            double ratio = distFromHead / noseLen;
            result.scaleX = Math.sqrt(ratio);
            result.scaleY = 0.3 + 0.7 * (ratio * ratio);
            result.offsetY = (1.0 - ratio) * (height * 0.3);
        } else if (totalDistance < (noseLen * 0.5)) {
            double ratio = totalDistance / (noseLen * 0.5);
            result.scaleX = 0.6 + 0.4 * ratio;
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        } else {
            result.scaleX = 1.0;
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        }
    }

    private static void calculateIceShape(double distFromHead, double totalDistance, double totalLen, double height, double scale, ShapeResult result) {
        // Shorter nose than the high-speed style: at most 7.5 scaled units or 15 percent of the
        // length, with a milder vertical squash.
        double noseLen = Math.min(7.5 * scale, totalLen * 0.15);
        if (distFromHead < noseLen) {
            double ratio = distFromHead / noseLen;
            result.scaleX = 0.2 + 0.8 * Math.pow(ratio, 0.5);
            result.scaleY = 0.4 + 0.6 * Math.pow(ratio, 0.8);
            result.offsetY = (1.0 - ratio) * (height * 0.2);
        } else if (totalDistance < (noseLen * 0.8)) {
            double ratio = totalDistance / (noseLen * 0.8);
            result.scaleX = 0.7 + 0.3 * ratio;
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        } else {
            result.scaleX = 1.0;
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        }
    }

    private static void calculateSbbShape(double distFromHead, double totalDistance, double totalLen, double height, double scale, ShapeResult result) {
        // Only the width narrows at either end; height and offset stay fixed.
        double noseLen = Math.min(5.0 * scale, totalLen * 0.10);
        if (distFromHead < noseLen) {
            double ratio = distFromHead / noseLen;
            result.scaleX = 0.6 + 0.4 * Math.sqrt(ratio);
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        } else if (totalDistance < noseLen) {
            double ratio = totalDistance / noseLen;
            result.scaleX = 0.6 + 0.4 * ratio;
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        } else {
            result.scaleX = 1.0;
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        }
    }

    private static void calculateCargoShape(double distFromHead, double totalLen, double scale, ShapeResult result) {
        // The locomotive occupies the last 18 scaled units, and its final 1.5 units are shrunk to
        // 0.8 by 0.25 as a coupling gap.
        double locoLength = 18.0 * scale;
        double gapLength = 1.5 * scale; 
        if (distFromHead < locoLength) {
            if (distFromHead > (locoLength - gapLength)) {
                result.scaleX = 0.8;
                result.scaleY = 0.25;
                result.offsetY = 0.0;
            } else {
                result.scaleX = 1.0;
                result.scaleY = 1.0;
                result.offsetY = 0.0;
            }
            return;
        }
        double payloadLength = totalLen - locoLength;
        // Paths no longer than the locomotive have no wagon section to divide.
        if (payloadLength <= 0) {
            result.scaleX = 1.0; result.scaleY = 1.0; result.offsetY = 0.0;
            return;
        }
        double targetWagonLen = 15.0 * scale;
        double targetUnit = targetWagonLen + gapLength;
        // Example: payload 46.5 at scale 1 gives virtual 48, unit 16.5, 48 / 16.5 about 2.91
        // rounded to 3 wagons, unit length 16 and body 14.5.
        double virtualPayload = payloadLength + gapLength;
        int numWagons = (int) Math.round(virtualPayload / targetUnit);
        if (numWagons < 1) numWagons = 1;
        double cargoUnitLength = virtualPayload / numWagons;
        double cargoWagonBodyLength = cargoUnitLength - gapLength;

        // When gaps would leave a wagon shorter than one scaled unit, the body takes 80 percent of
        // the unit instead.
        if (cargoWagonBodyLength < (1.0 * scale)) cargoWagonBodyLength = cargoUnitLength * 0.8;

        double posInPayload = distFromHead - locoLength;
        double cycle = posInPayload % cargoUnitLength;

        // Positions past the body within each unit fall in the gap and get the coupling profile.
        if (cycle > cargoWagonBodyLength) {
            result.scaleX = 0.8;
            result.scaleY = 0.25;
            result.offsetY = 0.0;
        } else {
            result.scaleX = 1.0;
            result.scaleY = 1.0;
            result.offsetY = 0.0;
        }
    }

    private static float[] getTrainProfile(Visual3DSettings.TrainStyle style, double width, double height) {
        // Profiles are x, y pairs with x from -w to w and y from -h to 0; the rounded styles use
        // eight vertices, the others four.
        float w = (float)(width / 2);
        float h = (float)height;
        if (style == Visual3DSettings.TrainStyle.TRAIN_CARGO) {
            return new float[]{ -w, -h, w, -h, w, 0, -w, 0 };
        } else if (style == Visual3DSettings.TrainStyle.TRAIN_HIGHSPEED || style == Visual3DSettings.TrainStyle.TRAIN_ICE) {
            return new float[]{
                    -w*0.6f, -h, w*0.6f, -h,
                    w*0.95f, -h*0.8f, w, -h*0.4f,
                    w*0.9f, 0, -w*0.9f, 0,
                    -w, -h*0.4f, -w*0.95f, -h*0.8f
            };
        } else if (style == Visual3DSettings.TrainStyle.TRAIN_SBB_DOUBLE) {
            return new float[]{
                    -w*0.8f, -h, w*0.8f, -h,
                    w, -h*0.9f, w, -h*0.1f,
                    w*0.8f, 0, -w*0.8f, 0,
                    -w, -h*0.1f, -w, -h*0.9f
            };
        }
        return new float[]{ -w, -h, w, -h, w, 0, -w, 0 };
    }

    private static void createCap(TriangleMesh mesh, List<Point3D> points, int index, int verticesPerSlice,
                                  float avgX, float avgY, double scX, double scY, double offY, boolean isTail) {
        Point3D loc = points.get(index);
        Point3D forward;
        // The frame matches the one used for the first or last slice, so the centre sits inside
        // that slice's profile.
        if (isTail) forward = points.get(1).subtract(loc).normalize();
        else forward = loc.subtract(points.get(points.size()-2)).normalize();

        Point3D up = Rotate.Y_AXIS;
        Point3D right = forward.crossProduct(up).normalize();
        Point3D trueUp = right.crossProduct(forward).normalize();

        double cx = loc.getX() + (right.getX() * avgX * scX) + (trueUp.getX() * (avgY * scY + offY));
        double cy = loc.getY() + (right.getY() * avgX * scX) + (trueUp.getY() * (avgY * scY + offY));
        double cz = loc.getZ() + (right.getZ() * avgX * scX) + (trueUp.getZ() * (avgY * scY + offY));

        int centerIndex = mesh.getPoints().size() / 3;
        mesh.getPoints().addAll((float)cx, (float)cy, (float)cz);

        int sliceStart = index * verticesPerSlice;
        for (int v = 0; v < verticesPerSlice; v++) {
            int pCurrent = sliceStart + v;
            int pNext = sliceStart + ((v + 1) % verticesPerSlice);
            // The two ends use opposite windings, since the same slice order is seen from opposite
            // directions.
            if (isTail) {
                mesh.getFaces().addAll(centerIndex, 0, pCurrent, 0, pNext, 0);
            } else {
                mesh.getFaces().addAll(centerIndex, 0, pNext, 0, pCurrent, 0);
            }
        }
    }
}
