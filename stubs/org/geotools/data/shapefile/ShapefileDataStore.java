// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). The store of one shapefile; its type name is the file name.
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.data.SimpleFeatureStore;
import org.geotools.api.data.Transaction;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;

public class ShapefileDataStore implements DataStore {

    private final File shp;
    /** The schema given to createSchema, as stored, and the names its columns had there. */
    private SimpleFeatureType created;
    private List<String> sourceNames;

    public ShapefileDataStore(File shp) {
        this.shp = shp;
    }

    @Override
    public String[] getTypeNames() {
        return created != null || shp.exists() ? new String[]{Shapefiles.typeName(shp)} : new String[0];
    }

    @Override
    public SimpleFeatureType getSchema(String typeName) throws IOException {
        checkName(typeName);
        return schema();
    }

    @Override
    public SimpleFeatureSource getFeatureSource(String typeName) throws IOException {
        checkName(typeName);
        return new Store();
    }

    /** Writes an empty shapefile (.shp, .shx, .dbf, .cpg, .prj) for the type. */
    @Override
    public void createSchema(SimpleFeatureType featureType) throws IOException {
        SimpleFeatureType stored = Shapefiles.storedSchema(featureType, Shapefiles.typeName(shp));
        List<String> names = new ArrayList<>();
        for (AttributeDescriptor d : featureType.getAttributeDescriptors()) {
            if (!(d instanceof GeometryDescriptor)) names.add(d.getLocalName());
        }
        Shapefiles.write(shp, stored, List.of());
        created = stored;
        sourceNames = names;
    }

    @Override
    public void dispose() {
        // Files are read and written whole; nothing stays open.
    }

    private SimpleFeatureType schema() throws IOException {
        return created != null ? created : Shapefiles.read(shp).schema();
    }

    private void checkName(String typeName) throws IOException {
        if (!Shapefiles.typeName(shp).equals(typeName)) throw new IOException("No type " + typeName + " in " + shp.getName());
    }

    private final class Store implements SimpleFeatureStore {

        private Transaction transaction;

        @Override
        public SimpleFeatureType getSchema() {
            try {
                return schema();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public SimpleFeatureCollection getFeatures() throws IOException {
            // Reads the whole file into memory at once, unlike GeoTools, whose feature collection
            // reads the shapefile only as it is iterated.
            Shapefiles.Contents contents = Shapefiles.read(shp);
            DefaultFeatureCollection features = new DefaultFeatureCollection(null, contents.schema());
            int record = 0;
            for (Object[] row : contents.rows()) {
                features.add(new SimpleFeature(contents.schema().getTypeName() + "." + (++record), contents.schema(), row));
            }
            return features;
        }

        @Override
        public void setTransaction(Transaction transaction) {
            this.transaction = transaction;
        }

        /** Adds the features, matched to the stored columns by their names; written at commit. */
        @Override
        public void addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> features) throws IOException {
            // This stub's addFeatures returns nothing, unlike GeoTools, where addFeatures returns
            // the ids of the features it added.
            SimpleFeatureType schema = schema();
            List<AttributeDescriptor> columns = schema.getAttributeDescriptors();
            List<Object[]> rows = new ArrayList<>();
            try (FeatureIterator<SimpleFeature> it = features.features()) {
                while (it.hasNext()) {
                    SimpleFeature f = it.next();
                    Object[] row = new Object[columns.size()];
                    row[0] = f.getDefaultGeometry();
                    for (int i = 1; i < columns.size(); i++) {
                        row[i] = f.getAttribute(created != null ? sourceNames.get(i - 1) : columns.get(i).getLocalName());
                    }
                    rows.add(row);
                }
            }
            DefaultTransaction.Commit write = () -> {
                List<Object[]> all = new ArrayList<>();
                if (shp.exists()) all.addAll(Shapefiles.read(shp).rows());
                all.addAll(rows);
                Shapefiles.write(shp, schema, all);
            };
            if (transaction instanceof DefaultTransaction t) {
                t.add(write);
            } else {
                write.run();
            }
        }
    }
}
