package de.quavario.simInfra.io;

import java.io.File;
import java.io.IOException;

import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.GeometryDescriptor;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.geometry.jts.Geometries;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.geopkg.GeoPackage;
import org.locationtech.jts.geom.Geometry;

/**
 * Writes layers to a GeoPackage ({@code .gpkg}) file. Each {@link #addLayer} call
 * adds a feature collection as a table with its geometry metadata and a
 * spatial index.
 *
 * <p>Usage: open the writer on a target file, add the layers, then {@link #close()}.
 * The file is overwritten if it already exists.
 */
public final class MStudioGeoPackageWriter implements AutoCloseable
{
	private final GeoPackage geoPackage;

	/**
	 * Opens (and initialises) a GeoPackage for writing.
	 *
	 * @param file the target {@code .gpkg} file; overwritten if it exists
	 * @throws IOException if the file cannot be created or initialised
	 */
	public MStudioGeoPackageWriter(File file) throws IOException
	{
		// The old file is deleted before opening because a GeoPackage is a database that would
		// otherwise be extended instead of replaced.
		if (file.exists() && !file.delete())
			throw new IOException("Could not overwrite existing file: " + file.getName());
		this.geoPackage = new GeoPackage(file);
		this.geoPackage.init();
	}

	/**
	 * Adds a feature collection as a GeoPackage table with its spatial extent and
	 * geometry column and type, then indexes the geometry column.
	 *
	 * @param features the features to write; the schema's type name becomes the table name
	 * @throws IOException if the table cannot be written
	 */
	public void addLayer(SimpleFeatureCollection features) throws IOException
	{
		SimpleFeatureType schema = features.getSchema();
		FeatureEntry entry = new FeatureEntry();
		entry.setTableName(schema.getTypeName());
		// Table name and identifier are both the schema's type name, so two layers with the same
		// type name clash.
		entry.setIdentifier(schema.getTypeName());
		entry.setBounds(features.getBounds());

		GeometryDescriptor geometryDescriptor = schema.getGeometryDescriptor();
		if (geometryDescriptor != null)
		{
			entry.setGeometryColumn(geometryDescriptor.getLocalName());
			Class<?> binding = geometryDescriptor.getType().getBinding();
			// Only JTS geometry bindings map to a geometry type; for any other binding the type is
			// left unset.
			if (Geometry.class.isAssignableFrom(binding))
			{
				Geometries geometryType = Geometries.getForBinding(binding.asSubclass(Geometry.class));
				if (geometryType != null)
					entry.setGeometryType(geometryType);
			}
		}

		geoPackage.add(entry, features);
		// The index is created after the features are added, so it covers all rows.
		geoPackage.createSpatialIndex(entry);
	}

	@Override
	public void close()
	{
		// Without closing, the database file may be left incomplete.
		geoPackage.close();
	}
}
