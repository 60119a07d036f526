/*
 * Builds JavaFX 3D nodes for vehicle shapes at a given scale. Some are boxes, cylinders and
 * spheres placed in a Group; others are a closed 2D side outline extruded into a TriangleMesh.
 * Extruded meshes are kept in a static map keyed by a name plus the scale rounded to two decimals,
 * so repeated calls reuse one TriangleMesh under a fresh MeshView and Groups. Extruded models are
 * turned -90 degrees about Y and lifted by a Translate on an outer wrapper Group. applyMaterial
 * can be called on any returned node to give every Shape3D in it one material.
 */
package de.quavario.studio.visualize3d;

import earcut4j.Earcut;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Geometric builders for vehicle 3D models.
 * Uses procedural primitives and extruded profile meshes; extruded meshes are cached per scale.
 */
public class VehicleGeometryFactory {

    /**
     * Filled only through computeIfAbsent, and nothing here removes entries, so one mesh exists
     * per distinct key. Changing a cached mesh changes every node already built from it.
     */
    private static final Map<String, TriangleMesh> meshCache = new HashMap<>();

    /**
     * Scales that round to the same two decimals share a key. For example, 1.234 and 1.2349 both
     * give "FANCY_BUS_1.23", so the second call reuses the geometry built for the first scale.
     */
    private static String getKey(String prefix, double scale) {
        return prefix + "_" + String.format("%.2f", scale);
    }

    /**
     * Negative Y is up, so centring the 1.2-high body at -0.6 puts its bottom on y = 0. The
     * 1.0-high cabin centred at -1.7 spans -2.2 to -1.2 and sits on the body, shifted 0.5 toward
     * negative Z. No translate is added.
     */
    static Node createCarNode(final double scale) {
        final Group car = new Group();
        final Box body = new Box(2.0 * scale, 1.2 * scale, 4.5 * scale);
        body.setTranslateY(-0.6 * scale);
        final Box cabin = new Box(1.8 * scale, 1.0 * scale, 2.5 * scale);
        cabin.setTranslateY(-1.7 * scale);
        cabin.setTranslateZ(-0.5 * scale);
        car.getChildren().addAll(body, cabin);
        return car;
    }

    /**
     * Bus, train and block are single boxes centred on the origin, with their length along Z.
     */
    static Node createBusNode(final double scale) {
        return new Box(2.6 * scale, 3.0 * scale, 12.0 * scale);
    }

    static Node createTrainNode(final double scale) {
        return new Box(3.0 * scale, 3.5 * scale, 20.0 * scale);
    }

    static Node createBlockNode(final double scale) {
        return new Box(3.0 * scale, 3.0 * scale, 3.0 * scale);
    }

    /**
     * A Cylinder's axis is Y by default; turning it 90 degrees about X lays the 5.0-long axis
     * along Z like the boxes.
     */
    static Node createCylinderNode(final double scale) {
        final Cylinder c = new Cylinder(1.5 * scale, 5.0 * scale);
        c.setRotationAxis(Rotate.X_AXIS);
        c.setRotate(90);
        return c;
    }

    static Node createSphereNode(final double scale) {
        return new Sphere(2.0 * scale);
    }

    /**
     * The body spans y -2.4 to 0, the roof rests on it at -2.6 to -2.4, and the cabin (-2.4 to
     * -0.6) overlaps the body at z -2.95 to -1.45.
     */
    static Node createMinibusNode(final double scale) {
        final Group bus = new Group();
        final Box body = new Box(2.2 * scale, 2.4 * scale, 6.0 * scale);
        body.setTranslateY(-1.2 * scale);
        final Box cabin = new Box(2.2 * scale, 1.8 * scale, 1.5 * scale);
        cabin.setTranslateY(-1.5 * scale);
        cabin.setTranslateZ(-2.2 * scale);
        final Box roof = new Box(2.0 * scale, 0.2 * scale, 5.0 * scale);
        roof.setTranslateY(-2.5 * scale);
        bus.getChildren().addAll(body, cabin, roof);
        // The total height runs from -2.6 to 0, so shifting by 1.3 (half of it) centres the model
        // vertically on the origin.
        bus.getTransforms().add(new Translate(0, 1.3 * scale, 0));
        return bus;
    }

    static Node createSportsCarNode(final double scale) {
        final Group car = new Group();
        final Box body = new Box(2.2 * scale, 0.8 * scale, 5.0 * scale);
        body.setTranslateY(-0.4 * scale);
        final Box cabin = new Box(1.6 * scale, 0.7 * scale, 2.0 * scale);
        cabin.setTranslateY(-1.15 * scale);
        cabin.setTranslateZ(0.2 * scale);
        car.getChildren().addAll(body, cabin);
        // Body (-0.8 to 0) plus cabin (-1.5 to -0.8) make 1.5 of height; the 0.75 shift centres
        // that span on y = 0.
        car.getTransforms().add(new Translate(0, 0.75 * scale, 0));
        return car;
    }

    static Node createFuturisticPodNode(final double scale) {
        final Group pod = new Group();
        final Sphere body = new Sphere(2.0 * scale);
        // Scaling the radius-2 sphere to 0.7 in Y gives a half-height of 1.4, so centring it at
        // -1.4 rests it on y = 0 beside the 0.5-high base. The 1.4 shift then centres the 2.8
        // total height.
        body.setScaleY(0.7);
        body.setTranslateY(-1.4 * scale);
        final Cylinder base = new Cylinder(1.8 * scale, 0.5 * scale);
        base.setTranslateY(-0.25 * scale);
        pod.getChildren().addAll(body, base);
        pod.getTransforms().add(new Translate(0, 1.4 * scale, 0));
        return pod;
    }

    static Node createMotorcycleNode(final double scale) {
        final Group bike = new Group();
        final Box frame = new Box(0.4 * scale, 0.8 * scale, 2.5 * scale);
        frame.setTranslateY(-0.9 * scale);
        final Cylinder wheel1 = new Cylinder(0.6 * scale, 0.2 * scale);
        // Turning a Y-axis cylinder 90 degrees about Z points its axis along X, so each disc
        // stands in the Y-Z plane. Centred at -0.6 with radius 0.6, it touches y = 0.
        wheel1.setRotationAxis(Rotate.Z_AXIS);
        wheel1.setRotate(90);
        wheel1.setTranslateZ(1.3 * scale);
        wheel1.setTranslateY(-0.6 * scale);
        final Cylinder wheel2 = new Cylinder(0.6 * scale, 0.2 * scale);
        wheel2.setRotationAxis(Rotate.Z_AXIS);
        wheel2.setRotate(90);
        wheel2.setTranslateZ(-1.3 * scale);
        wheel2.setTranslateY(-0.6 * scale);
        bike.getChildren().addAll(frame, wheel1, wheel2);
        // The frame (-1.3 to -0.5) and wheels (-1.2 to 0) span -1.3 to 0, and the 0.65 shift
        // centres that span.
        bike.getTransforms().add(new Translate(0, 0.65 * scale, 0));
        return bike;
    }

    static Node createFancyCarNode(final double scale) {
        final Group wrapper = new Group();
        final Group carModel = new Group();

        final String keyBody = getKey("FANCY_CAR_BODY", scale);
        final String keyCabin = getKey("FANCY_CAR_CABIN", scale);

        // The lambda, and the profile list inside it, run only when the key is missing. The
        // outline ends on its first point so that the side walls close the loop, since the
        // extrusion joins only consecutive points.
        TriangleMesh bodyMeshGeom = meshCache.computeIfAbsent(keyBody, k -> {
            List<Point2D> bodyProfile = List.of(
                new Point2D(-2.5 * scale, -0.4 * scale), new Point2D(-2.4 * scale, -0.8 * scale),
                new Point2D(-1.8 * scale, -0.9 * scale), new Point2D( 0.8 * scale, -0.9 * scale),
                new Point2D( 2.2 * scale, -0.6 * scale), new Point2D( 2.4 * scale, -0.3 * scale),
                new Point2D( 1.5 * scale, -0.3 * scale), new Point2D( 1.3 * scale, -0.1 * scale),
                new Point2D( 1.1 * scale, -0.3 * scale), new Point2D(-0.8 * scale, -0.3 * scale),
                new Point2D(-1.0 * scale, -0.1 * scale), new Point2D(-1.2 * scale, -0.3 * scale),
                new Point2D(-2.5 * scale, -0.4 * scale)
            );
            return createExtrudedMeshGeometry(bodyProfile, 2.0 * scale);
        });

        TriangleMesh cabinMeshGeom = meshCache.computeIfAbsent(keyCabin, k -> {
            List<Point2D> cabinProfile = List.of(
                new Point2D(-1.5 * scale, -0.9 * scale), new Point2D(-1.3 * scale, -1.6 * scale),
                new Point2D( 0.4 * scale, -1.65 * scale), new Point2D( 0.8 * scale, -0.9 * scale),
                new Point2D(-1.5 * scale, -0.9 * scale)
            );
            return createExtrudedMeshGeometry(cabinProfile, 1.6 * scale);
        });

        MeshView bodyMesh = new MeshView(bodyMeshGeom);
        MeshView cabinMesh = new MeshView(cabinMeshGeom);
        // CullFace.NONE draws each triangle from both sides, so faces show whatever their winding.
        bodyMesh.setCullFace(CullFace.NONE);
        cabinMesh.setCullFace(CullFace.NONE);

        carModel.getChildren().addAll(bodyMesh, cabinMesh);
        // Node rotate pivots on the centre of the group's bounds. At -90 degrees about Y, the
        // profile's X axis ends up along Z, matching the length axis of the box models.
        carModel.setRotationAxis(Rotate.Y_AXIS);
        carModel.setRotate(-90);

        wrapper.getChildren().add(carModel);
        // Moves the outline's y span of -1.65 to -0.1 down to -0.625 to 0.925.
        wrapper.getTransforms().add(new Translate(0, 1.025 * scale, 0));
        return wrapper;
    }

    static Node createFancyTruckNode(final double scale) {
        final Group wrapper = new Group();
        final Group truckModel = new Group();

        final String keyCab = getKey("FANCY_TRUCK_CAB", scale);
        final String keyBed = getKey("FANCY_TRUCK_BED", scale);

        TriangleMesh cabGeom = meshCache.computeIfAbsent(keyCab, k -> {
            List<Point2D> cabProfile = List.of(
                new Point2D(-0.8 * scale, -2.8 * scale), new Point2D( 2.2 * scale, -2.8 * scale),
                new Point2D( 3.0 * scale, -1.2 * scale), new Point2D( 3.0 * scale, -0.4 * scale),
                new Point2D( 1.5 * scale, -0.4 * scale), new Point2D( 1.3 * scale, -0.1 * scale),
                new Point2D( 1.1 * scale, -0.4 * scale), new Point2D(-0.8 * scale, -0.4 * scale),
                new Point2D(-0.8 * scale, -2.8 * scale)
            );
            return createExtrudedMeshGeometry(cabProfile, 2.4 * scale);
        });

        TriangleMesh bedGeom = meshCache.computeIfAbsent(keyBed, k -> {
            List<Point2D> bedProfile = List.of(
                new Point2D(-1.0 * scale, -1.8 * scale), new Point2D(-8.0 * scale, -1.8 * scale),
                new Point2D(-8.0 * scale, -0.4 * scale), new Point2D(-1.0 * scale, -0.4 * scale),
                new Point2D(-1.0 * scale, -1.8 * scale)
            );
            return createExtrudedMeshGeometry(bedProfile, 2.4 * scale);
        });

        MeshView cabMesh = new MeshView(cabGeom);
        MeshView bedMesh = new MeshView(bedGeom);
        cabMesh.setCullFace(CullFace.NONE);
        bedMesh.setCullFace(CullFace.NONE);

        truckModel.getChildren().addAll(cabMesh, bedMesh);
        truckModel.setRotationAxis(Rotate.Y_AXIS);
        truckModel.setRotate(-90);

        wrapper.getChildren().add(truckModel);
        wrapper.getTransforms().add(new Translate(0, 1.6 * scale, 0));
        return wrapper;
    }

    static Node createFancyMiniShuttleNode(final double scale) {
        // The width argument is already multiplied by scale, but the last argument is not;
        // createGenericCachedNode scales it. The profile list is built on every call, even when a
        // cached mesh is used.
        return createGenericCachedNode("FANCY_SHUTTLE", scale, 2.2 * scale, List.of(
            new Point2D(-2.5 * scale, -2.5 * scale), new Point2D( 2.5 * scale, -2.5 * scale),
            new Point2D( 3.0 * scale, -2.0 * scale), new Point2D( 3.0 * scale, -0.8 * scale),
            new Point2D( 2.5 * scale, -0.3 * scale), new Point2D(-2.5 * scale, -0.3 * scale),
            new Point2D(-3.0 * scale, -0.8 * scale), new Point2D(-3.0 * scale, -2.0 * scale),
            new Point2D(-2.5 * scale, -2.5 * scale)
        ), 1.4);
    }

    static Node createFancyBusNode(final double scale) {
        return createGenericCachedNode("FANCY_BUS", scale, 2.5 * scale, List.of(
            new Point2D(-6.0 * scale, -3.0 * scale), new Point2D( 5.5 * scale, -3.0 * scale),
            new Point2D( 6.0 * scale, -2.5 * scale), new Point2D( 6.0 * scale, -0.8 * scale),
            new Point2D( 5.0 * scale, -0.4 * scale), new Point2D(-5.0 * scale, -0.4 * scale),
            new Point2D(-6.0 * scale, -0.8 * scale), new Point2D(-6.0 * scale, -3.0 * scale)
        ), 1.7);
    }

    static Node createFancyVanNode(final double scale) {
        return createGenericCachedNode("FANCY_VAN", scale, 2.0 * scale, List.of(
            new Point2D(-2.5 * scale, -1.8 * scale), new Point2D( 0.8 * scale, -1.8 * scale),
            new Point2D( 1.8 * scale, -1.0 * scale), new Point2D( 2.2 * scale, -0.4 * scale),
            new Point2D( 1.2 * scale, -0.4 * scale), new Point2D(-1.5 * scale, -0.4 * scale),
            new Point2D(-2.5 * scale, -0.6 * scale), new Point2D(-2.5 * scale, -1.8 * scale)
        ), 1.1);
    }

    /**
     * Uses the same wrapper, model and MeshView arrangement as the hand-written fancy builders,
     * for one outline.
     */
    private static Node createGenericCachedNode(String baseKey, double scale, double width, List<Point2D> profile, double yOffset) {
        final Group wrapper = new Group();
        final Group model = new Group();
        final String key = getKey(baseKey, scale);

        // The profile and width are used only when the key is absent. Two calls with the same
        // baseKey and rounded scale therefore get the first mesh, whatever profile the second one
        // passes.
        TriangleMesh meshGeom = meshCache.computeIfAbsent(key, k -> createExtrudedMeshGeometry(profile, width));

        MeshView view = new MeshView(meshGeom);
        view.setCullFace(CullFace.NONE);

        model.getChildren().add(view);
        model.setRotationAxis(Rotate.Y_AXIS);
        model.setRotate(-90);

        wrapper.getChildren().add(model);
        // For example, createFancyBusNode at scale 2 shifts the model by 1.7 * 2 = 3.4.
        wrapper.getTransforms().add(new Translate(0, yOffset * scale, 0));
        return wrapper;
    }

    /**
     * Walks the tree depth-first and sets the one material instance on every Shape3D reached
     * through Parent children, so later changes to that material show on all of them.
     */
    static void applyMaterial(final Node node, final PhongMaterial material) {
        if (node instanceof Shape3D) {
            ((Shape3D) node).setMaterial(material);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                applyMaterial(child, material);
            }
        }
    }

    /**
     * Extrudes a 2D side profile along Z: side walls from consecutive profile points,
     * caps triangulated with Earcut on both ends.
     */
    private static TriangleMesh createExtrudedMeshGeometry(List<Point2D> profile, double width) {
        TriangleMesh mesh = new TriangleMesh();
        // There is a single texture coordinate, and every face below refers to it as index 0 in
        // its point/texcoord pairs.
        mesh.getTexCoords().addAll(0f, 0f);

        // Profile point k yields vertex 2k at z = -width/2 and vertex 2k+1 at z = +width/2.
        for (Point2D p : profile) {
            mesh.getPoints().addAll((float) p.getX(), (float) p.getY(), (float) (-width / 2.0));
            mesh.getPoints().addAll((float) p.getX(), (float) p.getY(), (float) (width / 2.0));
        }

        // Each pair of consecutive points forms a quad from vertices 2i to 2i+3, split into two
        // triangles. n points give n-1 quads; the five-point cabin outline, for example, gives 10
        // vertices and 8 wall triangles.
        for (int i = 0; i < profile.size() - 1; i++) {
            int i0 = i * 2;
            int i1 = i * 2 + 1;
            int i2 = i * 2 + 2;
            int i3 = i * 2 + 3;
            mesh.getFaces().addAll(i0, 0, i2, 0, i1, 0);
            mesh.getFaces().addAll(i1, 0, i2, 0, i3, 0);
        }

        // Earcut takes interleaved x,y coordinates, no hole indices and dimension 2. It returns a
        // flat list of profile indices, three per triangle.
        double[] flatProfile = new double[profile.size() * 2];
        for (int i = 0; i < profile.size(); i++) {
            flatProfile[i * 2] = profile.get(i).getX();
            flatProfile[i * 2 + 1] = profile.get(i).getY();
        }

        List<Integer> indices = Earcut.earcut(flatProfile, null, 2);

        // The front cap at +width/2 uses odd vertices 2k+1 with the second and third indices
        // swapped, so it winds opposite to the back cap at the even vertices 2k.
        for (int i = 0; i < indices.size(); i += 3) {
            mesh.getFaces().addAll(indices.get(i) * 2 + 1, 0, indices.get(i + 2) * 2 + 1, 0, indices.get(i + 1) * 2 + 1, 0);
        }

        for (int i = 0; i < indices.size(); i += 3) {
            mesh.getFaces().addAll(indices.get(i) * 2, 0, indices.get(i + 1) * 2, 0, indices.get(i + 2) * 2, 0);
        }

        return mesh;
    }
}
