package de.quavario.studio.annotations;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Manages the lifecycle of all annotations (comments and drawings).
 * This class acts as the model for the annotation system.
 */
public class AnnotationManager implements Serializable, CrsLayer {
	/** Serialization version. */
    private static final long serialVersionUID = 1L;

    /** The available drawing tool types. */
    public enum Tool { PEN, HIGHLIGHTER }

    /** Base class for all annotation items. */
    public static abstract class Annotation implements Serializable {
        private static final long serialVersionUID = 1L;
        public final UUID id = UUID.randomUUID();
    }

    /** Represents a text comment annotation at a specific coordinate. */
    public static class Comment extends Annotation {
        private static final long serialVersionUID = 1L;
        public MStudioCoord position;
        public String text;
        public Color color;

        public Comment(MStudioCoord position, String text, Color color) {
            this.position = position;
            this.text = text;
            this.color = color;
        }
    }

    /** Represents a freehand drawing annotation composed of several points. */
    public static class Drawing extends Annotation {
        private static final long serialVersionUID = 1L;
        public List<MStudioCoord> points = new ArrayList<>();
        public Color color;
        public float strokeWidth;
        public Tool tool;

        public Drawing(List<MStudioCoord> points, Color color, float strokeWidth, Tool tool) {
            this.points.addAll(points);
            this.color = color;
            this.strokeWidth = strokeWidth;
            this.tool = tool;
        }
    }

    private List<Annotation> annotations = new ArrayList<>();
    private transient Drawing currentDrawing = null;

    private final LayerCrs layerCrs = new LayerCrs();
    /** CRS read from a saved annotation file. */
    private transient String declaredCrs;
    /** Supplies the map's current CRS. */
    private transient java.util.function.Supplier<String> mapCrs;

    /** Wires the current-map-CRS lookup used to tag free-hand drawings. */
    public void setMapCrs(java.util.function.Supplier<String> mapCrs) {
        this.mapCrs = mapCrs;
    }

    /** Returns the full list of annotations. */
    public List<Annotation> getAnnotations() { return annotations; }

    /** Add a completed annotation to the list. */
    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
        // Adding content may stamp the layer with the map's CRS, and this happens only if no CRS
        // is settled or pending yet.
        settleDrawn();
    }

    /** Remove a specific annotation. */
    public void removeAnnotation(Annotation annotation) {
        annotations.remove(annotation);
    }

    /** Remove all annotations. */
    public void clearAnnotations() {
        annotations.clear();
        // Only clearing empties the layer CRS; removing the last annotation one at a time leaves
        // it in place.
        layerCrs.clear();  // no coordinates left → no stamp either
    }

    /**
     * Tags the layer with the CRS the map currently shows, unless the layer's
     * CRS is already settled or pending.
     */
    private void settleDrawn() {
        // mapCrs.get() is evaluated twice, once to test for null and once to adopt.
        if (!layerCrs.isSettled() && !layerCrs.isPending() && mapCrs != null
                && mapCrs.get() != null) {
            layerCrs.adopt(mapCrs.get(), LayerCrs.Source.DRAWN);
        }
    }

    /** @return true if there are any active annotations. */
    public boolean hasData() { return !annotations.isEmpty(); }

    /** @return the currently active drawing (if any), otherwise null. */
    public Drawing getCurrentDrawing() { return currentDrawing; }

    /** Start a new drawing at the given world coordinates. */
    public void startDrawing(Point2D startPoint, Color color, float strokeWidth, Tool tool) {
        List<MStudioCoord> points = new ArrayList<>();
        points.add(new MStudioCoord(startPoint.getX(), startPoint.getY()));
        currentDrawing = new Drawing(points, color, strokeWidth, tool);
    }

    public void addPointToCurrentDrawing(Point2D point) {
        if (currentDrawing != null) {
            currentDrawing.points.add(new MStudioCoord(point.getX(), point.getY()));
        }
    }

    public void finishDrawing() {
        // A drawing with fewer than two points is discarded, not stored; currentDrawing is cleared
        // either way.
        if (currentDrawing != null && currentDrawing.points.size() > 1) {
            annotations.add(currentDrawing);
            settleDrawn();
        }
        currentDrawing = null;
    }

    public Annotation findAnnotationById(UUID id) {
        if (id == null) return null;
        return annotations.stream().filter(a -> id.equals(a.id)).findFirst().orElse(null);
    }

    /**
     * Performs a hit-test to find the topmost annotation at a given world coordinate.
     */
    public Annotation findAnnotationAt(Point2D worldPoint, double tolerance, QuavaRioPanel panel) {
        if (panel == null) return null;
        // The hit-test runs in screen pixels, so the tolerance is in pixels regardless of zoom.
        Point2D screenClickPoint = panel.getViewState().worldToScreen(worldPoint.getX(), worldPoint.getY());

        // Iterates from the end because later annotations are drawn on top, so the topmost hit is
        // returned first; an empty list falls through to null.
        for (int i = annotations.size() - 1; i >= 0; i--) {
            Annotation a = annotations.get(i);

            if (a instanceof Comment) {
                Comment c = (Comment) a;
                Point2D commentScreenPos = panel.getViewState().worldToScreen(panel.getDisplayCoord(c.position));

                // The box size must match how comments are rendered; a different font or padding
                // here would make clicks miss or over-reach the visible box.
                Font font = new Font("SansSerif", Font.PLAIN, 12);
                FontMetrics fm = panel.getFontMetrics(font);
                String[] lines = c.text.split("\n");
                int maxWidth = 0;
                for (String line : lines) {
                    maxWidth = Math.max(maxWidth, fm.stringWidth(line));
                }
                int textHeight = fm.getHeight() * lines.length;
                int padding = 8;

                // The box is anchored at the comment position as its top-left corner. For example,
                // a 60 px widest line with two 15 px lines gives 76 x 46 px.
                Rectangle2D.Double commentBounds = new Rectangle2D.Double(
                        commentScreenPos.getX(),
                        commentScreenPos.getY(),
                        maxWidth + padding * 2,
                        textHeight + padding * 2
                );

                if (commentBounds.contains(screenClickPoint)) {
                    return c;
                }
            } else if (a instanceof Drawing) {
                Drawing d = (Drawing) a;
                // Half the stroke width is added so a click on the visible edge of a thick stroke
                // still counts. For example, tolerance 4 with stroke 15 gives 11.5 px.
                double effectiveTolerance = tolerance + d.strokeWidth / 2.0;

                // A single-point drawing has no segment, so it is tested as a point; an empty one
                // can never be hit.
                if (d.points.size() < 2) {
                    if (!d.points.isEmpty()) {
                        MStudioCoord displayCoord = panel.getDisplayCoord(d.points.get(0));
                        Point2D pointScreenPos = panel.getViewState().worldToScreen(displayCoord);
                        if (screenClickPoint.distance(pointScreenPos) < effectiveTolerance) {
                            return d;
                        }
                    }
                    continue;
                }

                for (int j = 0; j < d.points.size() - 1; j++) {
                    MStudioCoord p1_native = d.points.get(j);
                    MStudioCoord p2_native = d.points.get(j+1);

                    // Stored points are in the layer's native CRS and go through getDisplayCoord
                    // before screen projection, the same path used for comment positions.
                    Point2D p1_screen = panel.getViewState().worldToScreen(panel.getDisplayCoord(p1_native));
                    Point2D p2_screen = panel.getViewState().worldToScreen(panel.getDisplayCoord(p2_native));

                    if (new Line2D.Double(p1_screen, p2_screen).ptSegDist(screenClickPoint) < effectiveTolerance) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    /**
     * On-disk annotation format, version 1. Older files contain a bare
     * {@code List<Annotation>} instead, which {@link #loadFromFile} still
     * accepts with an unknown CRS.
     */
    static final class AnnotationFile implements Serializable {
        private static final long serialVersionUID = 1L;
        final int version = 1;
        final String crs;
        final List<Annotation> annotations;

        AnnotationFile(String crs, List<Annotation> annotations) {
            this.crs = crs;
            this.annotations = annotations;
        }
    }

    public void saveToFile(File file) throws Exception {
        // A settled layer keeps its own CRS; otherwise the map's current CRS
        // is stamped into the file.
        saveToFile(file, null,
                layerCrs.isSettled() ? layerCrs.name()
                        : (mapCrs != null ? mapCrs.get() : null));
    }

    /**
     * Saves with an optional per-coordinate transform. The transform is
     * applied to a copy; the in-memory annotations keep their coordinates.
     * {@code crs} is the value stamped into the file.
     */
    public void saveToFile(File file,
                           java.util.function.UnaryOperator<MStudioCoord> toFileCrs,
                           String crs) throws Exception {
        // With no transform, the live list is written as is; with one, copies are built so the
        // in-memory coordinates stay unchanged.
        List<Annotation> written = toFileCrs == null ? annotations : new ArrayList<>();
        if (toFileCrs != null) {
            for (Annotation a : annotations) {
                if (a instanceof Comment) {
                    Comment c = (Comment) a;
                    written.add(new Comment(
                            c.position != null ? toFileCrs.apply(c.position) : null,
                            c.text, c.color));
                } else if (a instanceof Drawing) {
                    Drawing d = (Drawing) a;
                    List<MStudioCoord> points = new ArrayList<>(d.points.size());
                    for (MStudioCoord p : d.points) {
                        points.add(toFileCrs.apply(p));
                    }
                    written.add(new Drawing(points, d.color, d.strokeWidth, d.tool));
                } else {
                    // Copies made under a transform get new UUIDs, since the id is assigned at
                    // construction.
                    written.add(a); // unknown type: pass through unchanged
                }
            }
        }
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(new AnnotationFile(crs, written));
        }
    }

    @SuppressWarnings("unchecked")
    public void loadFromFile(File file) throws Exception {
        try (ObjectInputStream ois = MStudioSerialization.newObjectInputStream(
                new FileInputStream(file))) {
            Object read = ois.readObject();
            if (read instanceof AnnotationFile) {
                AnnotationFile f = (AnnotationFile) read;
                // The list is copied into a fresh ArrayList; older files instead keep the
                // deserialized list object itself.
                this.annotations = new ArrayList<>(f.annotations);
                this.declaredCrs = f.crs;
            } else {
                // Older files: bare list, CRS unknown.
                this.annotations = (List<Annotation>) read;
                // A null declared CRS marks the file as predating AnnotationFile.
                this.declaredCrs = null;
            }
        }
    }

    // -------------------- CRS layer interface --------------------

    @Override
    public LayerCrs layerCrs() { return layerCrs; }

    @Override
    public String crsLabel() { return "Annotations"; }

    @Override
    public String declaredCrs() { return declaredCrs; }

    @Override
    public void reproject(java.util.function.UnaryOperator<MStudioCoord> op) {
        for (Annotation a : annotations) {
            if (a instanceof Comment) {
                Comment c = (Comment) a;
                // Comments with a null position are skipped rather than passed to the operator.
                if (c.position != null) c.position = op.apply(c.position);
            } else if (a instanceof Drawing) {
                ((Drawing) a).points.replaceAll(op);
            }
        }
    }

    @Override
    public boolean hasCoordinates() {
        return !annotations.isEmpty();
    }
}
