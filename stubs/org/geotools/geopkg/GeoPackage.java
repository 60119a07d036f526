// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). A GeoPackage file (OGC GeoPackage 1.2) through sqlite-jdbc.
package org.geotools.geopkg;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.Geometries;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.sqlite.SQLiteConfig;

/**
 * Writes feature tables with their gpkg_contents and gpkg_geometry_columns rows and R-tree spatial
 * indexes (gpkg_rtree_index extension), and reads them back, so that other GIS programs can open
 * the files too. Feature rows get an integer primary key "fid".
 */
public class GeoPackage {

    private static final String RTREE = "gpkg_rtree_index";

    private final File file;
    final Connection cx;

    public GeoPackage(File file) throws IOException {
        this(file, false);
    }

    GeoPackage(File file, boolean readOnly) throws IOException {
        this.file = file;
        try {
            SQLiteConfig config = new SQLiteConfig();
            config.setReadOnly(readOnly);
            cx = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath(), config.toProperties());
            GeoPkgBinary.registerFunctions(cx);
        } catch (SQLException e) {
            throw new IOException("Cannot open GeoPackage " + file + ": " + e.getMessage(), e);
        }
    }

    /** Makes the file a GeoPackage: application id, version and the core tables with their default rows. */
    public void init() throws IOException {
        try (Statement st = cx.createStatement()) {
            st.execute("PRAGMA application_id = 1196444487"); // "GPKG"
            st.execute("PRAGMA user_version = 10200");
            // This stub creates only four core tables, unlike GeoTools, whose init also creates
            // the tile matrix, data columns and metadata tables.
            st.execute("CREATE TABLE IF NOT EXISTS gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER NOT NULL PRIMARY KEY,"
                    + " organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
            st.execute("CREATE TABLE IF NOT EXISTS gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL,"
                    + " identifier TEXT UNIQUE, description TEXT DEFAULT '',"
                    + " last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')),"
                    + " min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER,"
                    + " CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
            st.execute("CREATE TABLE IF NOT EXISTS gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL,"
                    + " geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL,"
                    + " CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name),"
                    + " CONSTRAINT uk_gc_table_name UNIQUE (table_name),"
                    + " CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name),"
                    + " CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))");
            st.execute("CREATE TABLE IF NOT EXISTS gpkg_extensions (table_name TEXT, column_name TEXT, extension_name TEXT NOT NULL,"
                    + " definition TEXT NOT NULL, scope TEXT NOT NULL, CONSTRAINT ge_tce UNIQUE (table_name, column_name, extension_name))");
            insertSrs("Undefined cartesian SRS", -1, "NONE", -1, "undefined", "undefined cartesian coordinate reference system");
            insertSrs("Undefined geographic SRS", 0, "NONE", 0, "undefined", "undefined geographic coordinate reference system");
            String wgs84 = CRS.decode("EPSG:4326").toWKT();
            insertSrs("WGS 84 geodetic", 4326, "EPSG", 4326, wgs84 != null ? wgs84 : "undefined",
                    "longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid");
        } catch (SQLException | FactoryException e) {
            throw new IOException("Cannot initialise GeoPackage " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the features as a new table named by the entry (or the schema), and registers it in
     * gpkg_contents (with the entry's bounds, else the features') and gpkg_geometry_columns.
     */
    public void add(FeatureEntry entry, SimpleFeatureCollection features) throws IOException {
        SimpleFeatureType schema = features.getSchema();
        String table = entry.getTableName() != null ? entry.getTableName() : schema.getTypeName();
        GeometryDescriptor geometry = schema.getGeometryDescriptor();
        String geometryColumn = entry.getGeometryColumn() != null ? entry.getGeometryColumn()
                : geometry != null ? geometry.getLocalName() : null;
        Geometries geometryType = entry.getGeometryType();
        if (geometryType == null && geometry != null) {
            geometryType = geometry.getType().getBinding() == Geometry.class ? Geometries.GEOMETRY
                    : Geometries.getForBinding(geometry.getType().getBinding().asSubclass(Geometry.class));
        }
        ReferencedEnvelope bounds = entry.getBounds() != null ? entry.getBounds() : features.getBounds();
        List<AttributeDescriptor> columns = schema.getAttributeDescriptors();
        try {
            cx.setAutoCommit(false);
            int srid = srsId(schema.getCoordinateReferenceSystem());
            StringBuilder create = new StringBuilder("CREATE TABLE ").append(quote(table))
                    .append(" (\"fid\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
            StringBuilder insert = new StringBuilder("INSERT INTO ").append(quote(table)).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                AttributeDescriptor d = columns.get(i);
                String type = d.getLocalName().equals(geometryColumn) && geometryType != null ? geometryType.name() : sqlType(d.getType().getBinding());
                create.append(", ").append(quote(d.getLocalName())).append(' ').append(type);
                insert.append(i > 0 ? ", " : "").append(quote(d.getLocalName()));
            }
            insert.append(") VALUES (").append("?, ".repeat(columns.size()));
            insert.setLength(insert.length() - 2);
            insert.append(')');
            try (Statement st = cx.createStatement()) {
                st.execute(create.append(')').toString());
            }
            if (!columns.isEmpty()) {
                try (PreparedStatement ps = cx.prepareStatement(insert.toString());
                     FeatureIterator<SimpleFeature> it = features.features()) {
                    while (it.hasNext()) {
                        SimpleFeature f = it.next();
                        for (int i = 0; i < columns.size(); i++) bind(ps, i + 1, f.getAttribute(i), srid);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            try (PreparedStatement ps = cx.prepareStatement("INSERT INTO gpkg_contents (table_name, data_type, identifier, description,"
                    + " min_x, min_y, max_x, max_y, srs_id) VALUES (?, ?, ?, '', ?, ?, ?, ?, ?)")) {
                ps.setString(1, table);
                ps.setString(2, geometryColumn != null ? "features" : "attributes");
                ps.setString(3, entry.getIdentifier() != null ? entry.getIdentifier() : table);
                boolean hasBounds = bounds != null && !bounds.isNull();
                bind(ps, 4, hasBounds ? bounds.getMinX() : null, srid);
                bind(ps, 5, hasBounds ? bounds.getMinY() : null, srid);
                bind(ps, 6, hasBounds ? bounds.getMaxX() : null, srid);
                bind(ps, 7, hasBounds ? bounds.getMaxY() : null, srid);
                ps.setInt(8, srid);
                ps.executeUpdate();
            }
            if (geometryColumn != null) {
                try (PreparedStatement ps = cx.prepareStatement("INSERT INTO gpkg_geometry_columns VALUES (?, ?, ?, ?, 0, 0)")) {
                    ps.setString(1, table);
                    ps.setString(2, geometryColumn);
                    ps.setString(3, geometryType != null ? geometryType.name() : Geometries.GEOMETRY.name());
                    ps.setInt(4, srid);
                    ps.executeUpdate();
                }
            }
            cx.commit();
            entry.setTableName(table);
            entry.setGeometryColumn(geometryColumn);
            entry.setGeometryType(geometryType);
            entry.setBounds(bounds);
            entry.setSrid(srid);
        } catch (SQLException e) {
            rollback();
            throw new IOException("Cannot write table " + table + " to " + file + ": " + e.getMessage(), e);
        } finally {
            autoCommit();
        }
    }

    /** Adds an R-tree index on the entry's geometry column, filled from the rows and kept up to date by triggers. */
    public void createSpatialIndex(FeatureEntry entry) throws IOException {
        if (entry.getGeometryColumn() == null || hasSpatialIndex(entry)) return;
        String t = entry.getTableName();
        String c = entry.getGeometryColumn();
        String rtree = quote("rtree_" + t + "_" + c);
        String qt = quote(t);
        String qc = quote(c);
        try {
            String i = quote(primaryKey(t));
            String bbox = "ST_MinX(NEW." + qc + "), ST_MaxX(NEW." + qc + "), ST_MinY(NEW." + qc + "), ST_MaxY(NEW." + qc + ")";
            String present = "(NEW." + qc + " NOTNULL AND NOT ST_IsEmpty(NEW." + qc + "))";
            String absent = "(NEW." + qc + " ISNULL OR ST_IsEmpty(NEW." + qc + "))";
            java.util.function.UnaryOperator<String> trigger = name -> "CREATE TRIGGER " + quote("rtree_" + t + "_" + c + "_" + name);
            cx.setAutoCommit(false);
            try (Statement st = cx.createStatement()) {
                st.execute("CREATE VIRTUAL TABLE " + rtree + " USING rtree(id, minx, maxx, miny, maxy)");
                st.execute("INSERT OR REPLACE INTO " + rtree + " SELECT " + i + ", ST_MinX(" + qc + "), ST_MaxX(" + qc + "), ST_MinY(" + qc
                        + "), ST_MaxY(" + qc + ") FROM " + qt + " WHERE " + qc + " NOT NULL AND NOT ST_IsEmpty(" + qc + ")");
                st.execute(trigger.apply("insert") + " AFTER INSERT ON " + qt + " WHEN " + present
                        + " BEGIN INSERT OR REPLACE INTO " + rtree + " VALUES (NEW." + i + ", " + bbox + "); END");
                st.execute(trigger.apply("update1") + " AFTER UPDATE OF " + qc + " ON " + qt + " WHEN OLD." + i + " = NEW." + i
                        + " AND " + present + " BEGIN INSERT OR REPLACE INTO " + rtree + " VALUES (NEW." + i + ", " + bbox + "); END");
                st.execute(trigger.apply("update2") + " AFTER UPDATE OF " + qc + " ON " + qt + " WHEN OLD." + i + " = NEW." + i
                        + " AND " + absent + " BEGIN DELETE FROM " + rtree + " WHERE id = OLD." + i + "; END");
                st.execute(trigger.apply("update3") + " AFTER UPDATE ON " + qt + " WHEN OLD." + i + " != NEW." + i
                        + " AND " + present + " BEGIN DELETE FROM " + rtree + " WHERE id = OLD." + i + "; INSERT OR REPLACE INTO " + rtree
                        + " VALUES (NEW." + i + ", " + bbox + "); END");
                st.execute(trigger.apply("update4") + " AFTER UPDATE ON " + qt + " WHEN OLD." + i + " != NEW." + i
                        + " AND " + absent + " BEGIN DELETE FROM " + rtree + " WHERE id IN (OLD." + i + ", NEW." + i + "); END");
                st.execute(trigger.apply("delete") + " AFTER DELETE ON " + qt + " WHEN OLD." + qc + " NOT NULL"
                        + " BEGIN DELETE FROM " + rtree + " WHERE id = OLD." + i + "; END");
            }
            try (PreparedStatement ps = cx.prepareStatement("INSERT INTO gpkg_extensions VALUES (?, ?, ?, ?, 'write-only')")) {
                ps.setString(1, t);
                ps.setString(2, c);
                ps.setString(3, RTREE);
                ps.setString(4, "http://www.geopackage.org/spec120/#extension_rtree");
                ps.executeUpdate();
            }
            cx.commit();
        } catch (SQLException e) {
            rollback();
            throw new IOException("Cannot index " + t + "." + c + ": " + e.getMessage(), e);
        } finally {
            autoCommit();
        }
    }

    /** True when the entry's geometry column is registered with an R-tree index and the index table exists. */
    public boolean hasSpatialIndex(FeatureEntry entry) throws IOException {
        if (entry.getGeometryColumn() == null) return false;
        try {
            if (!tableExists("gpkg_extensions")) return false;
            try (PreparedStatement ps = cx.prepareStatement("SELECT COUNT(*) FROM gpkg_extensions WHERE lower(table_name) = lower(?)"
                    + " AND lower(column_name) = lower(?) AND extension_name = ?")) {
                ps.setString(1, entry.getTableName());
                ps.setString(2, entry.getGeometryColumn());
                ps.setString(3, RTREE);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getInt(1) == 0) return false;
                }
            }
            return tableExists("rtree_" + entry.getTableName() + "_" + entry.getGeometryColumn());
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The feature table of that name, or null. */
    public FeatureEntry feature(String name) throws IOException {
        List<FeatureEntry> found = entries(name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** All feature tables, in the order they were added. */
    public List<FeatureEntry> features() throws IOException {
        return entries(null);
    }

    public void close() {
        try {
            cx.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot close GeoPackage " + file + ": " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ for the data store

    /** The schema of a feature table: its columns except the primary key. */
    SimpleFeatureType schema(FeatureEntry entry) throws IOException {
        CoordinateReferenceSystem crs = crsOf(entry);
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        try (Statement st = cx.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + quote(entry.getTableName()) + ")")) {
            while (rs.next()) {
                String name = rs.getString("name");
                if (rs.getInt("pk") > 0) continue;
                if (name.equalsIgnoreCase(entry.getGeometryColumn())) {
                    Geometries type = entry.getGeometryType();
                    descriptors.add(new GeometryDescriptor(name, type != null ? type.getBinding() : Geometry.class, crs));
                } else {
                    descriptors.add(new AttributeDescriptor(name, binding(rs.getString("type"))));
                }
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
        return new SimpleFeatureType(entry.getTableName(), descriptors);
    }

    String primaryKey(String table) throws SQLException {
        try (Statement st = cx.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + quote(table) + ")")) {
            while (rs.next()) {
                if (rs.getInt("pk") == 1) return rs.getString("name");
            }
        }
        return "rowid";
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    // ------------------------------------------------------------------ internals

    private List<FeatureEntry> entries(String name) throws IOException {
        List<FeatureEntry> entries = new ArrayList<>();
        try {
            if (!tableExists("gpkg_contents") || !tableExists("gpkg_geometry_columns")) return entries;
            String sql = "SELECT c.table_name, c.identifier, c.min_x, c.min_y, c.max_x, c.max_y, g.srs_id, g.column_name,"
                    + " g.geometry_type_name FROM gpkg_contents c JOIN gpkg_geometry_columns g ON c.table_name = g.table_name"
                    + " WHERE c.data_type = 'features'" + (name != null ? " AND c.table_name = ?" : "") + " ORDER BY c.rowid";
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                if (name != null) ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        FeatureEntry e = new FeatureEntry();
                        e.setTableName(rs.getString(1));
                        e.setIdentifier(rs.getString(2));
                        e.setSrid(rs.getInt(7));
                        e.setGeometryColumn(rs.getString(8));
                        try {
                            e.setGeometryType(Geometries.valueOf(rs.getString(9).toUpperCase(Locale.ROOT)));
                        } catch (IllegalArgumentException | NullPointerException unknown) {
                            e.setGeometryType(Geometries.GEOMETRY);
                        }
                        double minX = rs.getDouble(3);
                        if (!rs.wasNull()) {
                            e.setBounds(new ReferencedEnvelope(new Envelope(minX, rs.getDouble(5), rs.getDouble(4), rs.getDouble(6)),
                                    crs(e.getSrid())));
                        }
                        entries.add(e);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
        return entries;
    }

    /** The srs_id for a coordinate system, adding its gpkg_spatial_ref_sys row when missing; -1 for none. */
    private int srsId(CoordinateReferenceSystem crs) throws SQLException {
        if (crs == null) return -1;
        String id = CRS.lookupIdentifier(crs, false);
        String wkt = crs.toWKT();
        String definition = wkt != null ? wkt : "undefined";
        String organization = id != null ? id.substring(0, id.indexOf(':')) : "NONE";
        Integer code = null;
        try {
            if (id != null) code = Integer.valueOf(id.substring(id.indexOf(':') + 1));
        } catch (NumberFormatException e) {
            organization = "NONE";
        }
        if ("EPSG".equals(organization) && code != null) {
            insertSrs(srsName(wkt, id), code, organization, code, definition, null);
            return code;
        }
        try (PreparedStatement ps = cx.prepareStatement(code != null
                ? "SELECT srs_id FROM gpkg_spatial_ref_sys WHERE organization = ? AND organization_coordsys_id = ?"
                : "SELECT srs_id FROM gpkg_spatial_ref_sys WHERE organization = ? AND definition = ?")) {
            ps.setString(1, organization);
            if (code != null) ps.setInt(2, code); else ps.setString(2, definition);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        }
        if (wkt == null && code == null) return -1;
        int srsId;
        try (Statement st = cx.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(srs_id) FROM gpkg_spatial_ref_sys")) {
            srsId = Math.max(100000, rs.next() ? rs.getInt(1) + 1 : 0);
        }
        insertSrs(srsName(wkt, id), srsId, organization, code != null ? code : srsId, definition, null);
        return srsId;
    }

    private static String srsName(String wkt, String fallback) {
        int q1 = wkt != null ? wkt.indexOf('"') : -1;
        int q2 = q1 < 0 ? -1 : wkt.indexOf('"', q1 + 1);
        return q2 > q1 ? wkt.substring(q1 + 1, q2) : fallback != null ? fallback : "unnamed";
    }

    private void insertSrs(String name, int srsId, String organization, int code, String definition, String description)
            throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("INSERT OR IGNORE INTO gpkg_spatial_ref_sys"
                + " (srs_name, srs_id, organization, organization_coordsys_id, definition, description) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, name);
            ps.setInt(2, srsId);
            ps.setString(3, organization);
            ps.setInt(4, code);
            ps.setString(5, definition);
            ps.setString(6, description);
            ps.executeUpdate();
        }
    }

    /** The coordinate system of an srs_id: by its organization's code, else by its WKT; null when undefined. */
    private CoordinateReferenceSystem crs(int srsId) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT organization, organization_coordsys_id, definition FROM gpkg_spatial_ref_sys WHERE srs_id = ?")) {
            ps.setInt(1, srsId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                String organization = rs.getString(1);
                String definition = rs.getString(3);
                if (organization != null && !"NONE".equalsIgnoreCase(organization)) {
                    try {
                        return CRS.decode(organization + ":" + rs.getInt(2));
                    } catch (FactoryException e) {
                        // fall back to the definition
                    }
                }
                if (definition != null && !"undefined".equalsIgnoreCase(definition.trim())) {
                    try {
                        return CRS.parseWKT(definition);
                    } catch (FactoryException e) {
                        return null;
                    }
                }
                return null;
            }
        }
    }

    private boolean tableExists(String name) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT 1 FROM sqlite_master WHERE lower(name) = lower(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static String sqlType(Class<?> binding) {
        if (Geometry.class.isAssignableFrom(binding)) {
            Geometries g = Geometries.getForBinding(binding.asSubclass(Geometry.class));
            return g != null ? g.name() : Geometries.GEOMETRY.name();
        }
        if (binding == Integer.class) return "MEDIUMINT";
        if (binding == Short.class) return "SMALLINT";
        if (binding == Byte.class) return "TINYINT";
        if (binding == Long.class) return "INTEGER";
        if (binding == Double.class) return "DOUBLE";
        if (binding == Float.class) return "FLOAT";
        if (binding == Boolean.class) return "BOOLEAN";
        if (binding == byte[].class) return "BLOB";
        return "TEXT";
    }

    private static Class<?> binding(String sqlType) {
        String t = sqlType == null ? "" : sqlType.toUpperCase(Locale.ROOT).replaceAll("\\(.*", "").trim();
        return switch (t) {
            case "MEDIUMINT", "SMALLINT", "TINYINT" -> Integer.class;
            case "INT", "INTEGER" -> Long.class;
            case "DOUBLE", "REAL" -> Double.class;
            case "FLOAT" -> Float.class;
            case "BOOLEAN" -> Boolean.class;
            case "BLOB" -> byte[].class;
            default -> String.class;
        };
    }

    private static void bind(PreparedStatement ps, int index, Object value, int srid) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.NULL);
        } else if (value instanceof Geometry g) {
            ps.setBytes(index, GeoPkgBinary.encode(g, srid));
        } else if (value instanceof Boolean b) {
            ps.setInt(index, b ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            ps.setLong(index, ((Number) value).longValue());
        } else if (value instanceof Number n) {
            ps.setDouble(index, n.doubleValue());
        } else if (value instanceof byte[] bytes) {
            ps.setBytes(index, bytes);
        } else {
            ps.setString(index, value.toString());
        }
    }

    private void rollback() {
        try {
            cx.rollback();
        } catch (SQLException ignored) {
            // the original failure is reported
        }
    }

    private void autoCommit() {
        try {
            cx.setAutoCommit(true);
        } catch (SQLException ignored) {
            // the connection is unusable anyway
        }
    }

    CoordinateReferenceSystem crsOf(FeatureEntry entry) throws IOException {
        try {
            return crs(entry.getSrid());
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
