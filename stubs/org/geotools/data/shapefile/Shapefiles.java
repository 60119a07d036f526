// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Reads and writes .shp, .shx, .dbf, .prj and .cpg files.
package org.geotools.data.shapefile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.referencing.CRS;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * The shapefile format (ESRI shapefile technical description, dBASE III attribute table).
 * Geometries are read and written in 2D: points, multipoints, lines (read back as
 * MultiLineString) and polygons (read back as MultiPolygon). A row is the geometry followed by the
 * attribute values, in the order of the stored schema.
 */
final class Shapefiles {

    static final String GEOMETRY = "the_geom";
    private static final int NULL = 0, POINT = 1, POLYLINE = 3, POLYGON = 5, MULTIPOINT = 8;
    private static final GeometryFactory GEOMETRIES = new GeometryFactory();

    private Shapefiles() {
    }

    /** The contents of a shapefile. */
    record Contents(SimpleFeatureType schema, List<Object[]> rows) {
    }

    /** A dBASE field. */
    private record Field(String name, char type, int length, int decimals) {
    }

    static String typeName(File shp) {
        String name = shp.getName();
        return name.substring(0, name.length() - 4);
    }

    /** The file beside the .shp with the given extension (".dbf"), in lower or upper case as found. */
    static File sibling(File shp, String extension) {
        String base = shp.getPath().substring(0, shp.getPath().length() - 4);
        File lower = new File(base + extension);
        File upper = new File(base + extension.toUpperCase(Locale.ROOT));
        return !lower.exists() && upper.exists() ? upper : lower;
    }

    // ------------------------------------------------------------------ schema

    /**
     * The schema as a shapefile keeps it: the geometry as "the_geom" first, then the other
     * columns, their names cut to the 10 characters dBASE allows and made unique.
     */
    static SimpleFeatureType storedSchema(SimpleFeatureType type, String typeName) {
        List<AttributeDescriptor> out = new ArrayList<>();
        GeometryDescriptor g = type.getGeometryDescriptor();
        out.add(new GeometryDescriptor(GEOMETRY, storedGeometry(g != null ? g.getType().getBinding() : Geometry.class),
                type.getCoordinateReferenceSystem()));
        Set<String> used = new HashSet<>();
        for (AttributeDescriptor d : type.getAttributeDescriptors()) {
            if (d instanceof GeometryDescriptor) continue;
            out.add(new AttributeDescriptor(fieldName(d.getLocalName(), used), storedBinding(d.getType().getBinding())));
        }
        return new SimpleFeatureType(typeName, out);
    }

    private static Class<?> storedGeometry(Class<?> binding) {
        if (Polygon.class.isAssignableFrom(binding) || MultiPolygon.class.isAssignableFrom(binding)) return MultiPolygon.class;
        if (LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding)) return MultiLineString.class;
        if (Point.class.isAssignableFrom(binding)) return Point.class;
        if (MultiPoint.class.isAssignableFrom(binding)) return MultiPoint.class;
        return Geometry.class;
    }

    private static Class<?> storedBinding(Class<?> binding) {
        if (binding == Integer.class || binding == Short.class || binding == Byte.class) return Integer.class;
        if (binding == Double.class || binding == Float.class) return Double.class;
        if (binding == Long.class || binding == Boolean.class) return binding;
        if (Date.class.isAssignableFrom(binding)) return Date.class;
        return String.class;
    }

    private static String fieldName(String name, Set<String> used) {
        String base = name.length() > 10 ? name.substring(0, 10) : name;
        String candidate = base;
        for (int i = 1; !used.add(candidate.toUpperCase(Locale.ROOT)); i++) {
            String suffix = String.valueOf(i);
            candidate = base.substring(0, Math.min(base.length(), 10 - suffix.length())) + suffix;
        }
        return candidate;
    }

    private static int shapeType(Class<?> geometryBinding, List<Object[]> rows) {
        if (geometryBinding == MultiPolygon.class) return POLYGON;
        if (geometryBinding == MultiLineString.class) return POLYLINE;
        if (geometryBinding == Point.class) return POINT;
        if (geometryBinding == MultiPoint.class) return MULTIPOINT;
        for (Object[] row : rows) {
            if (row[0] instanceof Geometry g) return shapeType(storedGeometry(g.getClass()), List.of());
        }
        return NULL;
    }

    // ------------------------------------------------------------------ writing

    /** Writes the .shp, .shx, .dbf, .cpg and (with a coordinate system) .prj files anew. */
    static void write(File shp, SimpleFeatureType schema, List<Object[]> rows) throws IOException {
        // Only 2D shape types are chosen and no Z values are written, whereas GeoTools picks the Z
        // variant of the shape type for geometries with Z coordinates.
        int type = shapeType(schema.getGeometryDescriptor().getType().getBinding(), rows);
        List<byte[]> records = new ArrayList<>();
        Envelope extent = new Envelope();
        for (Object[] row : rows) {
            Geometry g = (Geometry) row[0];
            records.add(shapeContent(g, type));
            if (g != null && !g.isEmpty()) extent.expandToInclude(g.getEnvelopeInternal());
        }
        int shpLength = 100;
        for (byte[] r : records) shpLength += 8 + r.length;
        ByteBuffer shpOut = header(shpLength, type, extent);
        ByteBuffer shxOut = header(100 + 8 * records.size(), type, extent);
        int offset = 100;
        for (int i = 0; i < records.size(); i++) {
            byte[] r = records.get(i);
            shpOut.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(r.length / 2).put(r);
            shxOut.order(ByteOrder.BIG_ENDIAN).putInt(offset / 2).putInt(r.length / 2);
            offset += 8 + r.length;
        }
        Files.write(sibling(shp, ".shp").toPath(), shpOut.array());
        Files.write(sibling(shp, ".shx").toPath(), shxOut.array());
        Files.write(sibling(shp, ".dbf").toPath(), dbf(schema, rows));
        Files.writeString(sibling(shp, ".cpg").toPath(), "UTF-8");
        CoordinateReferenceSystem crs = schema.getCoordinateReferenceSystem();
        File prj = sibling(shp, ".prj");
        if (crs != null && crs.toWKT() != null) {
            Files.writeString(prj.toPath(), crs.toWKT(), StandardCharsets.ISO_8859_1);
        } else {
            Files.deleteIfExists(prj.toPath());
        }
    }

    private static ByteBuffer header(int length, int type, Envelope extent) {
        ByteBuffer b = ByteBuffer.allocate(length);
        b.order(ByteOrder.BIG_ENDIAN).putInt(9994).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(length / 2);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
        boolean empty = extent.isNull();
        b.putDouble(empty ? 0 : extent.getMinX()).putDouble(empty ? 0 : extent.getMinY())
                .putDouble(empty ? 0 : extent.getMaxX()).putDouble(empty ? 0 : extent.getMaxY());
        b.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
        return b;
    }

    private static byte[] shapeContent(Geometry g, int type) throws IOException {
        if (g == null || g.isEmpty()) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(NULL).array();
        }
        List<Coordinate[]> parts = new ArrayList<>();
        switch (type) {
            case POINT -> {
                if (!(g instanceof Point p)) throw new IOException("A " + g.getGeometryType() + " cannot go into a point shapefile");
                return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(POINT).putDouble(p.getX()).putDouble(p.getY()).array();
            }
            case MULTIPOINT -> {
                if (!(g instanceof Point || g instanceof MultiPoint)) throw new IOException("A " + g.getGeometryType() + " cannot go into a multipoint shapefile");
                Coordinate[] points = g.getCoordinates();
                ByteBuffer b = ByteBuffer.allocate(40 + 16 * points.length).order(ByteOrder.LITTLE_ENDIAN).putInt(MULTIPOINT);
                putBox(b, g.getEnvelopeInternal()).putInt(points.length);
                for (Coordinate c : points) b.putDouble(c.x).putDouble(c.y);
                return b.array();
            }
            case POLYLINE -> {
                if (!(g instanceof LineString || g instanceof MultiLineString)) throw new IOException("A " + g.getGeometryType() + " cannot go into a line shapefile");
                for (int i = 0; i < g.getNumGeometries(); i++) parts.add(g.getGeometryN(i).getCoordinates());
            }
            case POLYGON -> {
                if (!(g instanceof Polygon || g instanceof MultiPolygon)) throw new IOException("A " + g.getGeometryType() + " cannot go into a polygon shapefile");
                for (int i = 0; i < g.getNumGeometries(); i++) {
                    Polygon p = (Polygon) g.getGeometryN(i);
                    if (p.isEmpty()) continue;
                    // Outer rings run clockwise and holes counter-clockwise.
                    parts.add(oriented(p.getExteriorRing().getCoordinates(), false));
                    for (int h = 0; h < p.getNumInteriorRing(); h++) parts.add(oriented(p.getInteriorRingN(h).getCoordinates(), true));
                }
            }
            default -> throw new IOException("No shapefile type for " + g.getGeometryType());
        }
        int points = 0;
        for (Coordinate[] part : parts) points += part.length;
        ByteBuffer b = ByteBuffer.allocate(44 + 4 * parts.size() + 16 * points).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
        putBox(b, g.getEnvelopeInternal()).putInt(parts.size()).putInt(points);
        int start = 0;
        for (Coordinate[] part : parts) {
            b.putInt(start);
            start += part.length;
        }
        for (Coordinate[] part : parts) {
            for (Coordinate c : part) b.putDouble(c.x).putDouble(c.y);
        }
        return b.array();
    }

    private static ByteBuffer putBox(ByteBuffer b, Envelope e) {
        return b.putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
    }

    private static Coordinate[] oriented(Coordinate[] ring, boolean counterClockwise) {
        if (Orientation.isCCW(ring) == counterClockwise) return ring;
        Coordinate[] reversed = ring.clone();
        java.util.Collections.reverse(Arrays.asList(reversed));
        return reversed;
    }

    private static byte[] dbf(SimpleFeatureType schema, List<Object[]> rows) throws IOException {
        List<AttributeDescriptor> descriptors = schema.getAttributeDescriptors();
        List<Field> fields = new ArrayList<>();
        for (int i = 1; i < descriptors.size(); i++) {
            fields.add(field(descriptors.get(i), i, rows));
        }
        int headerLength = 32 + 32 * fields.size() + 1;
        int recordLength = 1;
        for (Field f : fields) recordLength += f.length;
        ByteBuffer b = ByteBuffer.allocate(headerLength + recordLength * rows.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = Calendar.getInstance();
        b.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH));
        b.putInt(rows.size()).putShort((short) headerLength).putShort((short) recordLength);
        b.position(32);
        for (Field f : fields) {
            byte[] name = Arrays.copyOf(f.name.getBytes(StandardCharsets.US_ASCII), 11);
            b.put(name).put((byte) f.type).putInt(0).put((byte) f.length).put((byte) f.decimals).put(new byte[14]);
        }
        b.put((byte) 0x0D);
        for (Object[] row : rows) {
            b.put((byte) ' ');
            for (int i = 0; i < fields.size(); i++) {
                b.put(format(fields.get(i), row[i + 1]));
            }
        }
        b.put((byte) 0x1A);
        return b.array();
    }

    private static Field field(AttributeDescriptor d, int column, List<Object[]> rows) {
        Class<?> binding = d.getType().getBinding();
        String name = d.getLocalName();
        if (binding == Integer.class) return new Field(name, 'N', 11, 0);
        if (binding == Long.class) return new Field(name, 'N', 20, 0);
        if (binding == Double.class) return new Field(name, 'N', 24, 15);
        if (binding == Boolean.class) return new Field(name, 'L', 1, 0);
        if (binding == Date.class) return new Field(name, 'D', 8, 0);
        int length = 1;
        for (Object[] row : rows) {
            if (row[column] != null) length = Math.max(length, row[column].toString().getBytes(StandardCharsets.UTF_8).length);
        }
        return new Field(name, 'C', Math.min(length, 254), 0);
    }

    /** The field's bytes for a value; a value the field cannot hold is written blank (null). */
    private static byte[] format(Field f, Object value) {
        byte[] out = new byte[f.length];
        Arrays.fill(out, (byte) ' ');
        if (value == null) return out;
        String text = null;
        switch (f.type) {
            case 'N' -> text = number(value, f);
            case 'L' -> text = value instanceof Boolean bool ? (bool ? "T" : "F") : "?";
            case 'D' -> text = value instanceof Date date ? new SimpleDateFormat("yyyyMMdd").format(date) : null;
            default -> {
                byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
                String s = value.toString();
                // Cut at a character boundary so no multi-byte character is split.
                while (bytes.length > f.length) {
                    s = s.substring(0, s.length() - 1);
                    bytes = s.getBytes(StandardCharsets.UTF_8);
                }
                System.arraycopy(bytes, 0, out, 0, bytes.length);
                return out;
            }
        }
        if (text != null) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            // Numbers are right-aligned.
            int start = f.type == 'N' ? f.length - bytes.length : 0;
            System.arraycopy(bytes, 0, out, start, bytes.length);
        }
        return out;
    }

    private static String number(Object value, Field f) {
        BigDecimal n;
        try {
            n = value instanceof Number num ? new BigDecimal(num.toString()) : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
        for (int scale = f.decimals; scale >= 0; scale--) {
            String text = n.setScale(scale, RoundingMode.HALF_UP).toPlainString();
            if (text.length() <= f.length) return text;
        }
        String text = Double.toString(n.doubleValue());
        return text.length() <= f.length ? text : null;
    }

    // ------------------------------------------------------------------ reading

    /** The schema and rows of a shapefile; records marked deleted in the .dbf are left out. */
    static Contents read(File shp) throws IOException {
        if (!shp.exists()) throw new FileNotFoundException("Shapefile not found: " + shp);
        ByteBuffer s = ByteBuffer.wrap(Files.readAllBytes(shp.toPath()));
        int fileType = s.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        List<Geometry> geometries = new ArrayList<>();
        int fileLength = Math.min(s.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2, s.capacity());
        for (int pos = 100; pos + 8 <= fileLength; ) {
            int contentLength = s.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            geometries.add(geometry(s.order(ByteOrder.LITTLE_ENDIAN), pos + 8));
            pos += 8 + contentLength;
        }

        List<AttributeDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new GeometryDescriptor(GEOMETRY, bindingOfShapeType(fileType), readCrs(shp)));
        List<Object[]> rows = new ArrayList<>();
        File dbfFile = sibling(shp, ".dbf");
        if (!dbfFile.exists()) {
            for (Geometry g : geometries) rows.add(new Object[]{g});
            return new Contents(new SimpleFeatureType(typeName(shp), descriptors), rows);
        }
        ByteBuffer d = ByteBuffer.wrap(Files.readAllBytes(dbfFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int count = d.getInt(4);
        int headerLength = Short.toUnsignedInt(d.getShort(8));
        int recordLength = Short.toUnsignedInt(d.getShort(10));
        List<Field> fields = new ArrayList<>();
        for (int pos = 32; pos + 32 <= headerLength && d.get(pos) != 0x0D; pos += 32) {
            byte[] rawName = new byte[11];
            d.get(pos, rawName);
            int end = 0;
            while (end < 11 && rawName[end] != 0) end++;
            Field f = new Field(new String(rawName, 0, end, StandardCharsets.ISO_8859_1).trim(), (char) d.get(pos + 11),
                    Byte.toUnsignedInt(d.get(pos + 16)), Byte.toUnsignedInt(d.get(pos + 17)));
            fields.add(f);
            descriptors.add(new AttributeDescriptor(f.name, bindingOf(f)));
        }
        Charset charset = charset(shp);
        for (int r = 0; r < count && r < geometries.size(); r++) {
            int pos = headerLength + r * recordLength;
            if (pos + recordLength > d.capacity()) break;
            if (d.get(pos) == '*') continue;
            Object[] row = new Object[fields.size() + 1];
            row[0] = geometries.get(r);
            pos++;
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                byte[] raw = new byte[f.length];
                d.get(pos, raw);
                row[i + 1] = parse(f, new String(raw, charset));
                pos += f.length;
            }
            rows.add(row);
        }
        return new Contents(new SimpleFeatureType(typeName(shp), descriptors), rows);
    }

    private static Class<?> bindingOfShapeType(int type) {
        return switch (type) {
            case 1, 11, 21 -> Point.class;
            case 3, 13, 23 -> MultiLineString.class;
            case 5, 15, 25 -> MultiPolygon.class;
            case 8, 18, 28 -> MultiPoint.class;
            default -> Geometry.class;
        };
    }

    private static Class<?> bindingOf(Field f) {
        return switch (f.type) {
            case 'N', 'F' -> f.decimals > 0 ? Double.class : f.length <= 11 ? Integer.class : Long.class;
            case 'L' -> Boolean.class;
            case 'D' -> Date.class;
            default -> String.class;
        };
    }

    private static Object parse(Field f, String raw) {
        String text = raw.trim();
        switch (f.type) {
            case 'N', 'F' -> {
                if (text.isEmpty() || text.startsWith("*")) return null;
                try {
                    if (f.decimals > 0) return Double.valueOf(text);
                    long l = Long.parseLong(text);
                    return f.length <= 11 && l == (int) l ? Integer.valueOf((int) l) : (Object) Long.valueOf(l);
                } catch (NumberFormatException e) {
                    try {
                        return Double.valueOf(text);
                    } catch (NumberFormatException e2) {
                        return null;
                    }
                }
            }
            case 'L' -> {
                return text.isEmpty() ? null : "TtYy".indexOf(text.charAt(0)) >= 0 ? Boolean.TRUE
                        : "FfNn".indexOf(text.charAt(0)) >= 0 ? Boolean.FALSE : null;
            }
            case 'D' -> {
                try {
                    return text.length() == 8 ? new SimpleDateFormat("yyyyMMdd").parse(text) : null;
                } catch (ParseException e) {
                    return null;
                }
            }
            default -> {
                // A blank text field is how a null is written.
                return text.isEmpty() ? null : raw.stripTrailing();
            }
        }
    }

    private static Charset charset(File shp) {
        File cpg = sibling(shp, ".cpg");
        if (cpg.exists()) {
            try {
                String name = Files.readString(cpg.toPath(), StandardCharsets.ISO_8859_1).trim();
                return Charset.forName(name.matches("\\d+") ? "windows-" + name : name);
            } catch (IOException | RuntimeException e) {
                // unknown code page: fall through to the dBASE default
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    private static CoordinateReferenceSystem readCrs(File shp) throws IOException {
        File prj = sibling(shp, ".prj");
        if (!prj.exists()) return null;
        try {
            return CRS.parseWKT(Files.readString(prj.toPath(), StandardCharsets.ISO_8859_1));
        } catch (FactoryException e) {
            return null;
        }
    }

    private static Geometry geometry(ByteBuffer b, int pos) throws IOException {
        int type = b.getInt(pos);
        switch (type) {
            case NULL:
                return null;
            // PointZ (11) and PointM (21) records are read as 2D points here, dropping any Z
            // value, unlike GeoTools, which keeps Z in the coordinate.
            case 1, 11, 21:
                return GEOMETRIES.createPoint(new Coordinate(b.getDouble(pos + 4), b.getDouble(pos + 12)));
            case 8, 18, 28: {
                int n = b.getInt(pos + 36);
                Coordinate[] points = new Coordinate[n];
                for (int i = 0; i < n; i++) points[i] = new Coordinate(b.getDouble(pos + 40 + 16 * i), b.getDouble(pos + 48 + 16 * i));
                return GEOMETRIES.createMultiPointFromCoords(points);
            }
            // The Z variants (13, 15) are read in 2D here, with their Z values skipped, while
            // GeoTools reads them into the coordinates' Z.
            case 3, 13, 23, 5, 15, 25: {
                int numParts = b.getInt(pos + 36);
                int numPoints = b.getInt(pos + 40);
                int pointsAt = pos + 44 + 4 * numParts;
                List<Coordinate[]> parts = new ArrayList<>();
                for (int p = 0; p < numParts; p++) {
                    int from = b.getInt(pos + 44 + 4 * p);
                    int to = p + 1 < numParts ? b.getInt(pos + 48 + 4 * p) : numPoints;
                    Coordinate[] part = new Coordinate[to - from];
                    for (int i = from; i < to; i++) part[i - from] = new Coordinate(b.getDouble(pointsAt + 16 * i), b.getDouble(pointsAt + 8 + 16 * i));
                    parts.add(part);
                }
                if (type % 10 == 3) {
                    LineString[] lines = new LineString[parts.size()];
                    for (int i = 0; i < lines.length; i++) lines[i] = GEOMETRIES.createLineString(parts.get(i));
                    return GEOMETRIES.createMultiLineString(lines);
                }
                return polygons(parts);
            }
            default:
                throw new IOException("Unsupported shape type " + type);
        }
    }

    /** Clockwise rings are outer rings; each counter-clockwise ring becomes a hole of the outer ring around it. */
    private static MultiPolygon polygons(List<Coordinate[]> parts) {
        List<LinearRing> shells = new ArrayList<>();
        List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] part : parts) {
            Coordinate[] ring = part;
            if (ring.length > 0 && !ring[0].equals2D(ring[ring.length - 1])) {
                ring = Arrays.copyOf(ring, ring.length + 1);
                ring[ring.length - 1] = ring[0];
            }
            if (ring.length < 4) continue;
            (Orientation.isCCW(ring) ? holes : shells).add(GEOMETRIES.createLinearRing(ring));
        }
        List<List<LinearRing>> holesOf = new ArrayList<>();
        List<Polygon> shellAreas = new ArrayList<>();
        for (LinearRing shell : shells) {
            holesOf.add(new ArrayList<>());
            shellAreas.add(GEOMETRIES.createPolygon(shell));
        }
        for (LinearRing hole : holes) {
            int owner = -1;
            for (int i = 0; i < shellAreas.size() && owner < 0; i++) {
                if (shellAreas.get(i).covers(hole.getStartPoint())) owner = i;
            }
            if (owner >= 0) {
                holesOf.get(owner).add(hole);
            } else {
                shells.add(hole);
                holesOf.add(new ArrayList<>());
                shellAreas.add(GEOMETRIES.createPolygon(hole));
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = GEOMETRIES.createPolygon(shells.get(i), holesOf.get(i).toArray(new LinearRing[0]));
        }
        return GEOMETRIES.createMultiPolygon(polygons);
    }
}
