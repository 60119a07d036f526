// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). The data store view of a GeoPackage: one type per feature table.
package org.geotools.geopkg;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;

/**
 * Presents each feature table of a GeoPackage as one type name, with the GeoPackage opened in the
 * constructor supplying entries, schemas, primary keys and the connection, until dispose closes
 * it. Each features() call runs a new SELECT of the primary key and the schema columns, ordered by
 * the key. Geometry columns are decoded from GeoPackage blobs, and each feature gets the id
 * table.key. hasNext reads one row ahead and keeps the answer, so calling it repeatedly skips no
 * rows. The iterator must be closed to release its statement. SQL failures come out as
 * UncheckedIOException.
 */
public class GeoPkgDataStore implements DataStore {

    private final GeoPackage geoPackage;

    public GeoPkgDataStore(File file, boolean readOnly) throws IOException {
        this.geoPackage = new GeoPackage(file, readOnly);
    }

    @Override
    public String[] getTypeNames() throws IOException {
        return geoPackage.features().stream().map(FeatureEntry::getTableName).toArray(String[]::new);
    }

    @Override
    public SimpleFeatureType getSchema(String typeName) throws IOException {
        return geoPackage.schema(entry(typeName));
    }

    @Override
    public SimpleFeatureSource getFeatureSource(String typeName) throws IOException {
        FeatureEntry entry = entry(typeName);
        SimpleFeatureType schema = geoPackage.schema(entry);
        return new SimpleFeatureSource() {
            @Override
            public SimpleFeatureType getSchema() {
                return schema;
            }

            @Override
            public SimpleFeatureCollection getFeatures() {
                return new Features(entry, schema);
            }
        };
    }

    /** Adds an empty feature table for the type. */
    @Override
    public void createSchema(SimpleFeatureType featureType) throws IOException {
        geoPackage.init();
        FeatureEntry entry = new FeatureEntry();
        entry.setTableName(featureType.getTypeName());
        geoPackage.add(entry, new DefaultFeatureCollection(null, featureType));
    }

    @Override
    public void dispose() {
        geoPackage.close();
    }

    private FeatureEntry entry(String typeName) throws IOException {
        FeatureEntry entry = geoPackage.feature(typeName);
        if (entry == null) throw new IOException("No feature table " + typeName);
        return entry;
    }

    /** The rows of a feature table, read from the file each time they are walked. */
    private final class Features implements SimpleFeatureCollection {

        private final FeatureEntry entry;
        private final SimpleFeatureType schema;

        Features(FeatureEntry entry, SimpleFeatureType schema) {
            this.entry = entry;
            this.schema = schema;
        }

        @Override
        public SimpleFeatureType getSchema() {
            return schema;
        }

        @Override
        public int size() {
            try (Statement st = geoPackage.cx.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + GeoPackage.quote(entry.getTableName()))) {
                return rs.next() ? rs.getInt(1) : 0;
            } catch (SQLException e) {
                throw new UncheckedIOException(new IOException(e.getMessage(), e));
            }
        }

        @Override
        public boolean isEmpty() {
            return size() == 0;
        }

        @Override
        public ReferencedEnvelope getBounds() {
            Envelope extent = new Envelope();
            try (FeatureIterator<SimpleFeature> it = features()) {
                while (it.hasNext()) {
                    if (it.next().getDefaultGeometry() instanceof Geometry g) extent.expandToInclude(g.getEnvelopeInternal());
                }
            }
            return new ReferencedEnvelope(extent, schema.getCoordinateReferenceSystem());
        }

        @Override
        public FeatureIterator<SimpleFeature> features() {
            List<AttributeDescriptor> columns = schema.getAttributeDescriptors();
            try {
                String pk = geoPackage.primaryKey(entry.getTableName());
                StringBuilder sql = new StringBuilder("SELECT ").append(GeoPackage.quote(pk));
                for (AttributeDescriptor d : columns) sql.append(", ").append(GeoPackage.quote(d.getLocalName()));
                sql.append(" FROM ").append(GeoPackage.quote(entry.getTableName())).append(" ORDER BY 1");
                PreparedStatement ps = geoPackage.cx.prepareStatement(sql.toString());
                ResultSet rs = ps.executeQuery();
                SimpleFeatureBuilder builder = new SimpleFeatureBuilder(schema);
                return new FeatureIterator<>() {
                    private Boolean ahead;

                    @Override
                    public boolean hasNext() {
                        try {
                            if (ahead == null) ahead = rs.next();
                            return ahead;
                        } catch (SQLException e) {
                            throw new UncheckedIOException(new IOException(e.getMessage(), e));
                        }
                    }

                    @Override
                    public SimpleFeature next() {
                        if (!hasNext()) throw new java.util.NoSuchElementException();
                        ahead = null;
                        try {
                            for (int i = 0; i < columns.size(); i++) {
                                Object value = columns.get(i) instanceof GeometryDescriptor
                                        ? GeoPkgBinary.decode(rs.getBytes(i + 2)) : rs.getObject(i + 2);
                                builder.add(value);
                            }
                            return builder.buildFeature(entry.getTableName() + "." + rs.getObject(1));
                        } catch (SQLException | ParseException e) {
                            throw new UncheckedIOException(new IOException(e.getMessage(), e));
                        }
                    }

                    @Override
                    public void close() {
                        try {
                            ps.close();
                        } catch (SQLException ignored) {
                            // reading is finished either way
                        }
                    }
                };
            } catch (SQLException e) {
                throw new UncheckedIOException(new IOException(e.getMessage(), e));
            }
        }
    }
}
