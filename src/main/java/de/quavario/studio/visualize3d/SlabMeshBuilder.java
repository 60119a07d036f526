package de.quavario.studio.visualize3d;

import java.util.Arrays;

import javafx.scene.shape.TriangleMesh;

/**
 * Builds a single TriangleMesh out of many oriented boxes (slabs).
 *
 * <p>Vertices are duplicated per slab and never welded. Each quad is emitted
 * in both windings, and every winding of every quad gets its own smoothing
 * group.
 */
final class SlabMeshBuilder {
    /**
     * Vertex count at which {@link #isFull()} reports the mesh as full.
     */
    static final int MAX_VERTICES_PER_MESH = 150_000;

    /**
     * Box-vertex indexes grouped into quads.  The bit ordering is:
     * bit 0 = +front, bit 1 = +right, bit 2 = +up.
     */
    private static final int[][] QUADS = {
            {4, 5, 7, 6}, // top
            {2, 3, 7, 6}, // right side
            {0, 1, 5, 4}, // left side
            {1, 3, 7, 5}, // front
            {0, 2, 6, 4}  // rear
    };

    // Initial capacities; the arrays grow on demand.
    private float[] points = new float[3072];
    /**
     * Count of used floats in points, three per vertex.
     */
    private int pointFloats;
    private int[] faces = new int[12288];
    private int faceInts;
    /**
     * One entry per triangle, kept parallel to faces.
     */
    private int[] smoothing = new int[2048];
    private int faceCount;

    int vertexCount() {
        return pointFloats / 3;
    }

    int faceCount() {
        return faceCount;
    }

    /**
     * The check is advisory; addSlab does not refuse to add once the limit is reached.
     */
    boolean isFull() {
        return vertexCount() >= MAX_VERTICES_PER_MESH;
    }

    /**
     * Adds one slab centered at ({@code cx}, {@code cy}, {@code cz}), spanned by
     * the axes {@code f}, {@code r} and {@code u} with the half extents
     * {@code hl}, {@code hw} and {@code hh}, as double-sided triangles with
     * duplicated vertices.
     */
    void addSlab(double cx, double cy, double cz, double[] f, double[] r, double[] u,
            double hl, double hw, double hh) {
        // Index of the first of this slab's eight vertices; QUADS offsets are added to it.
        int base = vertexCount();
        ensurePoints(24);
        for (int i = 0; i < 8; i++) {
            // Corner i picks the sign of each half extent from its bits, e.g. i = 6 is rear,
            // right, up.
            double sf = (i & 1) != 0 ? hl : -hl;
            double sr = (i & 2) != 0 ? hw : -hw;
            double su = (i & 4) != 0 ? hh : -hh;
            points[pointFloats++] = (float) (cx + sf * f[0] + sr * r[0] + su * u[0]);
            points[pointFloats++] = (float) (cy + sf * f[1] + sr * r[1] + su * u[1]);
            points[pointFloats++] = (float) (cz + sf * f[2] + sr * r[2] + su * u[2]);
        }

        // Five quads, each as four triangles (two windings of two triangles).
        ensureFaces(QUADS.length * 4);
        for (int q = 0; q < QUADS.length; q++) {
            int a = base + QUADS[q][0];
            int b = base + QUADS[q][1];
            int c = base + QUADS[q][2];
            int d = base + QUADS[q][3];
            // Separate smoothing groups intentionally.  These planar faces
            // must not be interpolated across the body corners.
            int front = 1 << (2 * q);
            int back = 1 << (2 * q + 1);
            addTriangle(a, b, c, front);
            addTriangle(a, c, d, front);
            // The reversed winding makes the quad visible from both sides without disabling
            // culling.
            addTriangle(a, c, b, back);
            addTriangle(a, d, c, back);
        }
    }

    private void addTriangle(int vertex0, int vertex1, int vertex2, int group) {
        faces[faceInts++] = vertex0;
        // Every face references texture coordinate 0, the single one added in toMesh.
        faces[faceInts++] = 0;
        faces[faceInts++] = vertex1;
        faces[faceInts++] = 0;
        faces[faceInts++] = vertex2;
        faces[faceInts++] = 0;
        smoothing[faceCount++] = group;
    }

    private void ensurePoints(int more) {
        if (pointFloats + more > points.length) {
            points = Arrays.copyOf(points, Math.max(points.length * 2, pointFloats + more));
        }
    }

    private void ensureFaces(int moreTriangles) {
        // Six ints per triangle: three vertex and three texcoord indices.
        if (faceInts + moreTriangles * 6 > faces.length) {
            faces = Arrays.copyOf(faces, Math.max(faces.length * 2, faceInts + moreTriangles * 6));
        }
        if (faceCount + moreTriangles > smoothing.length) {
            smoothing = Arrays.copyOf(smoothing, Math.max(smoothing.length * 2, faceCount + moreTriangles));
        }
    }

    float[] points() { return Arrays.copyOf(points, pointFloats); }
    int[] faces() { return Arrays.copyOf(faces, faceInts); }
    int[] smoothingGroups() { return Arrays.copyOf(smoothing, faceCount); }

    /** Returns a mesh built from the collected arrays. */
    TriangleMesh toMesh() {
        TriangleMesh mesh = new TriangleMesh();
        // A single dummy texture coordinate referenced by every face.
        mesh.getTexCoords().addAll(0f, 0f);
        mesh.getPoints().setAll(points, 0, pointFloats);
        mesh.getFaces().setAll(faces, 0, faceInts);
        mesh.getFaceSmoothingGroups().setAll(smoothing, 0, faceCount);
        return mesh;
    }
}
