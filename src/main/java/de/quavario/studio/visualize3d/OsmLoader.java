/*
 * Turns OpenStreetMap building and tree data inside a projected bounding box into a JavaFX scene
 * graph that sits on sampled terrain height. loadOsmDataTask builds a background Task that
 * converts the box to WGS84, takes the JSON from the optional cache or from sendRequest, and then
 * walks every element. Each building footprint becomes extruded walls and a triangulated roof, and
 * each tree node becomes a box trunk and a crown, all added to a few shared TriangleMesh objects.
 * Those meshes become at most six MeshViews at the end. Heights come from getElevationAtPoint, and
 * the cache flag set during the task can be read afterwards through wasFromCache.
 */
package de.quavario.studio.visualize3d;

import earcut4j.Earcut;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.CoordinateTransformer;
import de.quavario.studio.OsmTileFetcher;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.referencing.CRS;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Envelope;

/**
 * Not tied to one load: each loadOsmDataTask call builds its own meshes. However, random,
 * fromCache and the materials are shared by every task this instance creates.
 */
public class OsmLoader {
    
    /**
     * Gives trees their varying sizes. It is unseeded, so tree shapes differ on every load, while
     * building colours and fallback heights come from the OSM id and stay the same.
     */
    private final Random random = new Random();
    /**
     * May be null; getElevationAtPoint then returns 0, so everything sits on a flat ground plane.
     */
    private final ElevationTileFetcher elevationFetcher;
    private final CoordinateTransformer coordinateTransformer;
	/**
	 * Tile zoom level used for elevation lookups; it has to match the zoom of the tiles already
	 * held in the elevation fetcher's cache, because only cached tiles are read.
	 */
	private final int elevationZoom;
    /**
     * Optional store of raw Overpass JSON keyed by the WGS84 area; null disables both lookup and
     * storage.
     */
    private final OsmDataCache cache;
    /**
     * Written on the task's worker thread and read through wasFromCache from another thread, so it
     * is volatile. Each task overwrites it.
     */
    private volatile boolean fromCache = false;

    /** System property with an Overpass interpreter URL that replaces the public servers below. */
    public static final String OVERPASS_URL_PROPERTY = "quavario.overpass.url";

    /**
     * Servers are tried in this order until one answers with HTTP 200; the system property above
     * replaces the whole list with its single URL.
     */
    private static final List<String> OVERPASS_APIS = Arrays.asList(
        "https://overpass-api.de/api/interpreter",
        "https://overpass.kumi.systems/api/interpreter",
        "https://overpass.openstreetmap.fr/api/interpreter"
    );

    /**
     * CRS code of the scene coordinates; it is passed to CRS.decode each time a task runs, so an
     * unknown code fails inside the task and is reported through onError.
     */
    private final String targetCrs;
    /**
     * Always invoked through Platform.runLater, so it runs on the JavaFX application thread.
     */
    private final Consumer<String> onError;

    // Vegetationsfarben
    private final PhongMaterial matWater = new PhongMaterial(Color.rgb(80, 120, 200));
    /**
     * Unlike matWater, which gets a faint white highlight, these land-use materials have their
     * specular colour set to transparent so they look matte.
     */
    private final PhongMaterial matForest = new PhongMaterial(Color.rgb(34, 100, 34));
    private final PhongMaterial matGrass = new PhongMaterial(Color.rgb(100, 160, 60));
    private final PhongMaterial matSand = new PhongMaterial(Color.rgb(210, 180, 140));
    private final PhongMaterial matFarmland = new PhongMaterial(Color.rgb(200, 190, 150));
    private final PhongMaterial matUrban = new PhongMaterial(Color.rgb(160, 160, 165));
    private final PhongMaterial matIndustrial = new PhongMaterial(Color.rgb(130, 130, 135));
    private final PhongMaterial matFallback = new PhongMaterial(Color.rgb(180, 175, 170));

    // Materialien für Gebäude
    private final PhongMaterial[] wallMaterials;
    /**
     * A single dark roof material shared by all buildings, whatever wall colour they get.
     */
    private final PhongMaterial roofMaterial;

    // Material für den Baumstamm
    private final PhongMaterial matTrunk = new PhongMaterial(Color.SADDLEBROWN);

    /**
     * Only stores references and sets up materials; no network or file access happens until a task
     * from loadOsmDataTask runs.
     */
    public OsmLoader(String targetCrs, Consumer<String> onSuccess, Consumer<String> onError,
    		ElevationTileFetcher elevationFetcher, CoordinateTransformer coordinateTransformer, int elevationZoom, OsmDataCache cache) {
        this.targetCrs = targetCrs;
        this.elevationZoom = elevationZoom;
        this.cache = cache;
        this.onError = onError;
        this.elevationFetcher = elevationFetcher;
        this.coordinateTransformer = coordinateTransformer;
        
        // A semi-transparent white specular highlight gives water a slight sheen; every other
        // material here is made matte.
        matWater.setSpecularColor(Color.rgb(255, 255, 255, 0.3)); 
        
        matForest.setSpecularColor(Color.TRANSPARENT);
        matGrass.setSpecularColor(Color.TRANSPARENT);
        matFarmland.setSpecularColor(Color.TRANSPARENT);
        matUrban.setSpecularColor(Color.TRANSPARENT);
        matIndustrial.setSpecularColor(Color.TRANSPARENT);
        matSand.setSpecularColor(Color.TRANSPARENT);
        matFallback.setSpecularColor(Color.TRANSPARENT);

        roofMaterial = new PhongMaterial(Color.rgb(50, 50, 60));
        roofMaterial.setSpecularColor(Color.TRANSPARENT);
        
        // Four wall colours; a building's OSM id modulo this length picks one, and the task keeps
        // one wall mesh per entry, so changing the array length changes both the colour choice and
        // the mesh count.
        wallMaterials = new PhongMaterial[] {
        	makeMat(Color.rgb(180, 180, 185)),
        	makeMat(Color.rgb(140, 130, 120)),
        	makeMat(Color.rgb(120, 130, 140)),
        	makeMat(Color.rgb(200, 200, 190))
        };
    }
    
    /**
     * Returns the plain average of the vertices, not the area centroid, with Y set to 0. For
     * example, (0,_,0), (4,_,0), (4,_,2) gives (2.67, 0, 0.67). A null or empty list yields
     * Point3D.ZERO.
     */
    private Point3D getFootprintCentroid(List<Point3D> footprint) {
        if (footprint == null || footprint.isEmpty()) return Point3D.ZERO;
        double totalX = 0;
        double totalZ = 0;
        for (Point3D p : footprint) {
            totalX += p.getX();
            totalZ += p.getZ();
        }
        return new Point3D(totalX / footprint.size(), 0, totalZ / footprint.size());
    }

    /**
     * Samples terrain height at a scene point by bilinear interpolation on a cached elevation
     * tile. Any missing piece (no fetcher or transformer, a failed transform, or a tile that is
     * not cached) gives 0 rather than an error, so loading never waits on elevation downloads.
     */
    private double getElevationAtPoint(Point3D point, double offX, double offY) {
        if (elevationFetcher == null || coordinateTransformer == null) {
            return 0;
        }

        // Scene points are stored relative to the offset, so it is added back to get absolute
        // coordinates; scene Z carries the projected Y.
        MStudioCoord matsimCoord = new MStudioCoord(point.getX() + offX, point.getZ() + offY);

        MStudioCoord osmCoord = coordinateTransformer.transformMatsimToOsm(matsimCoord);
        if (osmCoord == null) return 0;

        // Finds which tile at elevationZoom contains the point, then reads it only from cache.
        int tx = OsmTileFetcher.worldToTileX(osmCoord.getX(), elevationZoom);
        int ty = OsmTileFetcher.worldToTileY(osmCoord.getY(), elevationZoom);
        BufferedImage elevTile = elevationFetcher.getTileFromCacheOnly(elevationZoom, tx, ty);
        if (elevTile == null) return 0;

        double tileWorldMinX = OsmTileFetcher.tileToWorldX(tx, elevationZoom);
        // Tile rows grow southward, so the bottom edge of row ty is the top edge of row ty+1; this
        // gives min and max world Y for the tile.
        double tileWorldMinY = OsmTileFetcher.tileToWorldY(ty + 1, elevationZoom);
        double tileWorldMaxY = OsmTileFetcher.tileToWorldY(ty, elevationZoom);
        double tileWorldSpanX = OsmTileFetcher.tileToWorldX(tx + 1, elevationZoom) - tileWorldMinX;
        double tileWorldSpanY = tileWorldMaxY - tileWorldMinY;

        // u and v are 0..1 fractions across the tile, with v measured down from the top edge to
        // match image row order.
        double u = (osmCoord.getX() - tileWorldMinX) / tileWorldSpanX;
        double v = (tileWorldMaxY - osmCoord.getY()) / tileWorldSpanY;

        // Scaling by size minus one maps the tile edges onto the first and last pixel centres, so
        // x2 = x1 + 1 stays inside the image except at the last column or row, where the min()
        // below clamps it.
        double pixelX = u * (elevTile.getWidth() - 1);
        double pixelY = v * (elevTile.getHeight() - 1);

        int x1 = (int) Math.floor(pixelX);
        int y1 = (int) Math.floor(pixelY);
        int x2 = Math.min(elevTile.getWidth() - 1, x1 + 1);
        int y2 = Math.min(elevTile.getHeight() - 1, y1 + 1);

        // The four surrounding pixels are decoded into heights by the fetcher's decoding rule.
        double q11 = ElevationTileFetcher.decodeElevation(elevTile.getRGB(x1, y1));
        double q12 = ElevationTileFetcher.decodeElevation(elevTile.getRGB(x1, y2));
        double q21 = ElevationTileFetcher.decodeElevation(elevTile.getRGB(x2, y1));
        double q22 = ElevationTileFetcher.decodeElevation(elevTile.getRGB(x2, y2));

        // Standard bilinear blend. For example, pixelX = 10.25 gives x1 = 10 and x2 = 11, so q11
        // gets weight 0.75 and q21 gets 0.25. The same is then done along Y between r1 and r2.
        double r1 = ((x2 - pixelX) / (x2 - x1)) * q11 + ((pixelX - x1) / (x2 - x1)) * q21;
        double r2 = ((x2 - pixelX) / (x2 - x1)) * q12 + ((pixelX - x1) / (x2 - x1)) * q22;
        return ((y2 - pixelY) / (y2 - y1)) * r1 + ((pixelY - y1) / (y2 - y1)) * r2;
    }

    /**
     * Reports whether the most recently run task got its JSON from the cache; it means nothing
     * until a task has passed the cache check.
     */
    public boolean wasFromCache() {
        return fromCache;
    }

    /**
     * Helper for the wall palette: a diffuse-only material with no specular highlight.
     */
    private PhongMaterial makeMat(Color c){
        PhongMaterial m = new PhongMaterial(c);
        m.setSpecularColor(Color.TRANSPARENT);
        return m;
    }

    /**
     * Returns an unstarted Task; the caller has to run it, for example on an executor. offsetX and
     * offsetY are subtracted from every projected coordinate so that scene geometry stays near the
     * origin. Failures never throw out of call(): they end in an empty Group, and when the task
     * was not cancelled the message goes to onError.
     */
    public Task<Group> loadOsmDataTask(Envelope bounds, double offsetX, double offsetY) {
        return new Task<Group>() {
            @Override
            protected Group call() {
                try {
                    CoordinateReferenceSystem sourceCRS = CRS.decode(targetCrs);
                    // The second argument forces longitude-first axis order for WGS84, which is
                    // why every array passed to these transforms is {lon, lat}.
                    CoordinateReferenceSystem wgs84CRS = CRS.decode("EPSG:4326", true);
                    MathTransform localToWgs = CRS.findMathTransform(sourceCRS, wgs84CRS, true);
                    MathTransform wgsToLocal = CRS.findMathTransform(wgs84CRS, sourceCRS, true);
                    double[] minLocal = new double[]{bounds.getMinX(), bounds.getMinY()};
                    double[] maxLocal = new double[]{bounds.getMaxX(), bounds.getMaxY()};
                    double[] minWgs = new double[2];
                    double[] maxWgs = new double[2];
                    // Only two opposite corners are transformed; min and max are taken afterwards
                    // because the projection can swap or flip axis directions.
                    localToWgs.transform(minLocal, 0, minWgs, 0, 1);
                    localToWgs.transform(maxLocal, 0, maxWgs, 0, 1);
                    double south = Math.min(minWgs[1], maxWgs[1]);
                    double west = Math.min(minWgs[0], maxWgs[0]);
                    double north = Math.max(minWgs[1], maxWgs[1]);
                    double east = Math.max(minWgs[0], maxWgs[0]);
                    // Overpass expects bbox order south, west, north, east. Locale.ROOT keeps a
                    // decimal point instead of a locale comma, which would break the query.
                    String bbox = String.format(Locale.ROOT, "%f,%f,%f,%f", south, west, north, east);

                    // Asks for building ways and relations plus tree nodes. "out geom" puts
                    // coordinates inline on each way and relation member, so no separate node
                    // lookup is needed.
                    String query = String.format(
                        "[out:json][timeout:180];" + // Timeout: 180 Sekunden
                        "(" +
                        "  way[\"building\"](%s);" +
                        "  relation[\"building\"](%s);" +
                        "  node[\"natural\"=\"tree\"](%s);" +
                        ");out geom;",
                        bbox, bbox, bbox
                    );

                    if (isCancelled()) return new Group();
                    
                    // The cache key is the WGS84 box, not the query, so changing the query text
                    // does not invalidate older cache entries.
                    OsmDataCache.Area area = new OsmDataCache.Area(south, west, north, east);
                    String json = (cache != null) ? cache.find(area).orElse(null) : null;
                    fromCache = (json != null);

                    if (json != null) {
                        updateMessage("Using cached OSM data...");
                    } else {
                        updateMessage("Downloading OSM Data...");
                        // A progress of -1 marks the progress as indeterminate while the download
                        // runs.
                        updateProgress(-1, 1);
                        json = sendRequest(query);
                        // A result fetched after the user cancelled is not stored.
                        if (cache != null && !isCancelled()) {
                            cache.store(area, json);
                        }
                    }
                    
                    if (isCancelled()) return new Group();
                    updateMessage("Constructing 3D World...");
                    
                    JSONObject root = new JSONObject(json);
                    JSONArray elements = root.getJSONArray("elements");
                    int totalElements = elements.length();
                    
                    // One mesh per wall material. Each mesh gets a single texture coordinate (0,0)
                    // because every face must reference a texture coordinate index, and all faces
                    // here use index 0.
                    List<TriangleMesh> buildingWallMeshes = new ArrayList<>();
                    for(int i = 0; i < wallMaterials.length; i++) {
                    	TriangleMesh mesh = new TriangleMesh();
                    	mesh.getTexCoords().addAll(0, 0);
                    	buildingWallMeshes.add(mesh);
                    }
                    
                    TriangleMesh buildingRoofMesh = new TriangleMesh();
                    buildingRoofMesh.getTexCoords().addAll(0, 0);

                    // Meshes für Bäume erstellen (Stamm und Blätter)
                    TriangleMesh treeTrunkMesh = new TriangleMesh();
                    treeTrunkMesh.getTexCoords().addAll(0, 0);
                    
                    TriangleMesh treeFoliageMesh = new TriangleMesh();
                    treeFoliageMesh.getTexCoords().addAll(0, 0);

                    // The bounds turned into scene coordinates; elements whose position, or
                    // building centroid, falls outside are dropped, even though the Overpass box
                    // may return more.
                    double minLX = bounds.getMinX() - offsetX;
                    double maxLX = bounds.getMaxX() - offsetX;
                    double minLZ = bounds.getMinY() - offsetY;
                    double maxLZ = bounds.getMaxY() - offsetY;

                    // Created fresh per task, unlike the instance-level materials, and used only
                    // for the tree crown mesh.
                    PhongMaterial foliageMaterial = new PhongMaterial(Color.rgb(40, 110, 40));
                    foliageMaterial.setSpecularColor(Color.TRANSPARENT);

                    for (int i = 0; i < totalElements; i++) {
                        if (isCancelled()) return new Group();
                        JSONObject el = elements.getJSONObject(i);
                        // Elements without tags get an empty object so the checks below need no
                        // null handling.
                        JSONObject tags = el.has("tags") ? el.getJSONObject("tags") : new JSONObject();

                        if (el.getString("type").equals("node") && tags.optString("natural").equals("tree")) {
                            // Scene Y is filled in below from terrain: elevation is negated
                            // because upward in this scene is negative Y, as the trunk and wall
                            // code also shows.
                            Point3D pos = transformToLocal(el.getDouble("lon"), el.getDouble("lat"), offsetX, offsetY, wgsToLocal);
                            if (!inside(pos, minLX, maxLX, minLZ, maxLZ)) continue;
                            
                            double terrainHeight = getElevationAtPoint(pos, offsetX, offsetY);
                            
                            createTree(new Point3D(pos.getX(), -terrainHeight, pos.getZ()), treeTrunkMesh, treeFoliageMesh);
                            
                        } else if (tags.has("building")) {
                            List<Point3D> footprint = null;
                            // Relations have no geometry of their own; the first member with the
                            // outer role and inline geometry becomes the footprint, and every
                            // other member is ignored.
                            if (el.has("members")) {
                                JSONArray members = el.getJSONArray("members");
                                for(int m=0; m<members.length(); m++) {
                                    JSONObject member = members.getJSONObject(m);
                                    if(member.has("geometry") && "outer".equals(member.optString("role"))) {
                                        footprint = parseGeometry(member.getJSONArray("geometry"), offsetX, offsetY, wgsToLocal);
                                        break;
                                    }
                                }
                            } else if (el.has("geometry")) {
                                footprint = parseGeometry(el.getJSONArray("geometry"), offsetX, offsetY, wgsToLocal);
                            }
                            // Fewer than three points cannot form a wall ring or a roof, so such
                            // elements are skipped.
                            if (footprint == null || footprint.size() < 3) continue;
                            
                            double h = determineBuildingHeight(tags, el.optLong("id"));
                            Point3D centroid = getFootprintCentroid(footprint);
                            // Filtering by centroid keeps buildings that cross the boundary whole
                            // rather than clipping them.
                            if (!inside(centroid, minLX, maxLX, minLZ, maxLZ)) continue;
                            
                            // The whole building gets one base height taken at its centroid, so on
                            // slopes part of the base can float above or sink below the terrain.
                            double terrainHeight = getElevationAtPoint(centroid, offsetX, offsetY);
                            // Deterministic colour choice from the OSM id. For example, id 123457
                            // gives 123457 % 4 = 1, the second wall colour. abs keeps the index
                            // non-negative for negative ids.
                            int materialIndex = (int)(Math.abs(el.optLong("id")) % wallMaterials.length);
                            createDetailedBuilding(footprint, h, -terrainHeight, buildingWallMeshes, materialIndex, buildingRoofMesh);
                        }
                        // Progress counts every element, including skipped ones, so it reaches
                        // totalElements at the end of the loop.
                        updateProgress(i + 1, totalElements);
                    }

                    if (isCancelled()) return new Group();
                    updateMessage("Finalizing scene...");
                    
                    Group buildingsGroup = new Group();
                    buildingsGroup.setId("buildings");
                    
                    Group treesGroup = new Group();
                    treesGroup.setId("trees");

                    // Empty meshes get no MeshView, so a group may have no children.
                    for(int i = 0; i < buildingWallMeshes.size(); i++) {
                    	TriangleMesh wallMesh = buildingWallMeshes.get(i);
                    	if (wallMesh.getPoints().size() > 0) {
                    		MeshView wallsView = new MeshView(wallMesh);
                    		wallsView.setMaterial(wallMaterials[i]);
                    		// Culling is turned off because winding order differs between walls,
                    		// roofs and tree parts; without it some faces would vanish depending
                    		// on view side.
                    		wallsView.setCullFace(CullFace.NONE);
                    		buildingsGroup.getChildren().add(wallsView);
                    	}
                    }
                    
                    if (buildingRoofMesh.getPoints().size() > 0) {
                        MeshView roofsView = new MeshView(buildingRoofMesh);
                        roofsView.setMaterial(roofMaterial);
                        roofsView.setCullFace(CullFace.NONE);
                        buildingsGroup.getChildren().add(roofsView);
                    }

                    if (treeTrunkMesh.getPoints().size() > 0) {
                        MeshView trunksView = new MeshView(treeTrunkMesh);
                        trunksView.setMaterial(matTrunk);
                        trunksView.setCullFace(CullFace.NONE);
                        treesGroup.getChildren().add(trunksView);
                    }
                    if (treeFoliageMesh.getPoints().size() > 0) {
                        MeshView foliageView = new MeshView(treeFoliageMesh);
                        foliageView.setMaterial(foliageMaterial);
                        foliageView.setCullFace(CullFace.NONE);
                        treesGroup.getChildren().add(foliageView);
                    }

                    // The result always has exactly two children, "buildings" and "trees", when
                    // construction succeeds.
                    return new Group(new Node[]{buildingsGroup, treesGroup});

                } catch (InterruptedException e) {
                    return new Group();
                } catch (OsmTimeoutException e) {
                    // The timeout message is already meant for the user, so it is passed on
                    // without the "Error: " prefix used below.
                    if (!isCancelled()) {
                        Platform.runLater(() -> onError.accept(e.getMessage()));
                    }
                    return new Group();
                } catch (Exception e) {
                    if (!isCancelled()) {
                        e.printStackTrace();
                        Platform.runLater(() -> onError.accept("Error: " + e.getMessage()));
                    }
                    return new Group();
                }
            }
        };
    }
    
    /**
     * Inclusive bounds check on the X/Z plane; Y is ignored.
     */
    private static boolean inside(Point3D p, double minX, double maxX, double minZ, double maxZ) {
        return p.getX() >= minX && p.getX() <= maxX && p.getZ() >= minZ && p.getZ() <= maxZ;
    }

    /**
     * Input order is lon then lat to match the axis order forced when the CRS was decoded; the
     * result is shifted by the offsets and has Y = 0.
     */
    private Point3D transformToLocal(double lon, double lat, double offX, double offY, MathTransform wgsToLocal) throws Exception {
        double[] wgsPt = {lon, lat}; 
        double[] localPt = new double[2];
        wgsToLocal.transform(wgsPt, 0, localPt, 0, 1);
        return new Point3D(localPt[0] - offX, 0, localPt[1] - offY);
    }

    /**
     * Converts an Overpass geometry array of {lat, lon} objects into scene points in array order;
     * an empty array gives an empty list.
     */
    private List<Point3D> parseGeometry(JSONArray geom, double offX, double offY, MathTransform trans) throws Exception {
        List<Point3D> list = new ArrayList<>();
        for(int k=0; k<geom.length(); k++) {
            JSONObject pt = geom.getJSONObject(k);
            list.add(transformToLocal(pt.getDouble("lon"), pt.getDouble("lat"), offX, offY, trans));
        }
        return list;
    }

	/**
	 * Erzeugt einen verzweigten Laubbaum (Stamm, Äste und kugelförmige Blattbüschel).
	 */
	private void createComplexTree(Point3D pos, TriangleMesh trunkMesh, TriangleMesh foliageMesh) {
	    // Mesh point arrays hold three floats per vertex, so dividing by 3 gives the index that
	    // the first new vertex will get.
	    int trunkVertexOffset = trunkMesh.getPoints().size() / 3;
	    int foliageVertexOffset = foliageMesh.getPoints().size() / 3;

	    List<Float> woodVertices = new ArrayList<>();
	    List<Integer> woodFaces = new ArrayList<>();
	    List<Float> leafVertices = new ArrayList<>();
	    List<Integer> leafFaces = new ArrayList<>();

	    // Trunk grows from the local origin toward negative Y, which is up in this scene, by 3 to
	    // 7 units.
	    double trunkHeight = 3 + random.nextDouble() * 4;
	    double trunkRadius = 0.2 + random.nextDouble() * 0.4;
	    Point3D trunkStart = new Point3D(0, 0, 0);
	    Point3D trunkEnd = new Point3D(0, -trunkHeight, 0);

	    addCylinderGeometry(woodVertices, woodFaces, trunkStart, trunkEnd, trunkRadius);
	    // Depth 4 yields four branching levels: 3 to 5 limbs, then 2 to 3 per branch at each lower
	    // level, so 24 to 135 leaf spheres.
	    generateDeciduousGeometry(woodVertices, woodFaces, leafVertices, leafFaces, trunkEnd, 4);

	    // Lokale Geometrie an die Baumposition verschieben
	    for (int i = 0; i < woodVertices.size(); i += 3) {
	        // The temporary geometry is built around the local origin and shifted to the tree
	        // position only when copied into the shared meshes.
	        trunkMesh.getPoints().addAll(woodVertices.get(i) + (float) pos.getX(), woodVertices.get(i + 1) + (float) pos.getY(), woodVertices.get(i + 2) + (float) pos.getZ());
	    }
	    for (int i = 0; i < leafVertices.size(); i += 3) {
	        foliageMesh.getPoints().addAll(leafVertices.get(i) + (float) pos.getX(), leafVertices.get(i + 1) + (float) pos.getY(), leafVertices.get(i + 2) + (float) pos.getZ());
	    }

	    // Flächenliste enthält Paare (Punkt, TexCoord); nur die Punktindizes werden verschoben
	    for (int i = 0; i < woodFaces.size(); i += 6) {
	        // The temporary face lists hold point and texcoord pairs, so each triangle is six
	        // ints; only the point indices at i, i+2 and i+4 are shifted, and texcoord 0 is
	        // written again.
	        trunkMesh.getFaces().addAll(woodFaces.get(i) + trunkVertexOffset, 0, woodFaces.get(i + 2) + trunkVertexOffset, 0, woodFaces.get(i + 4) + trunkVertexOffset, 0);
	    }
	    for (int i = 0; i < leafFaces.size(); i += 6) {
	        foliageMesh.getFaces().addAll(leafFaces.get(i) + foliageVertexOffset, 0, leafFaces.get(i + 2) + foliageVertexOffset, 0, leafFaces.get(i + 4) + foliageVertexOffset, 0);
	    }
	}

    /**
     * Adds a low-poly tree to the shared meshes: a four-sided box trunk with eight triangles and
     * no caps, plus a six-point crown with eight triangles. pos.getY() is the ground level,
     * already negated terrain height.
     */
    private void createTree(Point3D pos, TriangleMesh trunkMesh, TriangleMesh foliageMesh) {
	    // Parameter für den Baum
	    double trunkHeight = 3 + random.nextDouble() * 4;         // Stammhöhe: 3m - 7m
	    double trunkRadius = 0.2 + random.nextDouble() * 0.4;      // Stammradius: 0.2m - 0.6m
	    double foliageHeight = 4 + random.nextDouble() * 4;         // Kronenhöhe: 4m - 8m
	    double foliageRadius = 2 + random.nextDouble() * 2;         // Kronenradius: 2m - 4m

	    // --- Stamm (sehr schlank und hoch) ---
	    int trunkOffset = trunkMesh.getPoints().size() / 3;
	    float x1 = (float) (pos.getX() - trunkRadius);
	    float z1 = (float) (pos.getZ() - trunkRadius);
	    float x2 = (float) (pos.getX() + trunkRadius);
	    float z2 = (float) (pos.getZ() + trunkRadius);
	    float y_base = (float) pos.getY();
	    float y_top = (float) (pos.getY() - trunkHeight);

	    // Vertices 0 to 3 are the base square and 4 to 7 the top square, in the same corner order,
	    // so face i+4 lies directly above i.
	    trunkMesh.getPoints().addAll(x1, y_base, z1, x2, y_base, z1, x2, y_base, z2, x1, y_base, z2);
	    trunkMesh.getPoints().addAll(x1, y_top, z1, x2, y_top, z1, x2, y_top, z2, x1, y_top, z2);
	    
	    int[] faces = {
	        4, 5, 1,  4, 1, 0, // vorne
	        5, 6, 2,  5, 2, 1, // rechts
	        6, 7, 3,  6, 3, 2, // hinten
	        7, 4, 0,  7, 0, 3  // links
	    };
	    for(int i=0; i<faces.length; i+=3) {
	        trunkMesh.getFaces().addAll(faces[i] + trunkOffset, 0, faces[i+1] + trunkOffset, 0, faces[i+2] + trunkOffset, 0);
	    }

	    // --- Blätterkrone (tief herabhängend, abgeflacht) ---
	    int foliageOffset = foliageMesh.getPoints().size() / 3;

	    // Die Krone beginnt etwas tiefer, um den Stamm zu umfassen
	    float foliageOverlap = (float) (foliageHeight * 0.3); // 30% der Kronenhöhe überlappen mit dem Stamm
	    // Adding moves toward the ground, since up is negative Y. For example, with the trunk top
	    // at -5 and foliageHeight 6, the overlap is 1.8, the base -3.2, the widest ring -5.6 and
	    // the tip -9.2.
	    float fy_base = y_top + foliageOverlap;
	    float fy_tip = (float) (fy_base - foliageHeight); // Spitze der Krone
	    float fy_mid = (float) (fy_base - foliageHeight * 0.4); // Breiteste Stelle ungefähr mittig

	    // 6 Punkte für ein abgeflachtes Oktaeder: Spitze, 4 seitliche Punkte, und untere Spitze
	    foliageMesh.getPoints().addAll((float) pos.getX(), fy_tip, (float) pos.getZ()); // 0: Oberste Spitze

	    // Seitliche Punkte auf der breitesten Ebene
	    float r = (float) foliageRadius;
	    foliageMesh.getPoints().addAll((float) pos.getX() + r, fy_mid, (float) pos.getZ()); // 1: +X
	    foliageMesh.getPoints().addAll((float) pos.getX(), fy_mid, (float) pos.getZ() + r); // 2: +Z
	    foliageMesh.getPoints().addAll((float) pos.getX() - r, fy_mid, (float) pos.getZ()); // 3: -X
	    foliageMesh.getPoints().addAll((float) pos.getX(), fy_mid, (float) pos.getZ() - r); // 4: -Z

	    foliageMesh.getPoints().addAll((float) pos.getX(), fy_base, (float) pos.getZ()); // 5: Unterste "Spitze"

	    // Local indices: 0 is the tip, 1 to 4 the ring, 5 the bottom point; each of the four ring
	    // edges forms one upper and one lower triangle.
	    int[] ffaces = {
	        0, 1, 2,  0, 2, 3,  0, 3, 4,  0, 4, 1, // Oberseite
	        5, 2, 1,  5, 3, 2,  5, 4, 3,  5, 1, 4  // Unterseite
	    };
	    for(int i=0; i<ffaces.length; i+=3) {
	        foliageMesh.getFaces().addAll(ffaces[i] + foliageOffset, 0, ffaces[i+1] + foliageOffset, 0, ffaces[i+2] + foliageOffset, 0);
	    }
	}
    
    /**
     * Recursively grows branches from start. Each level adds a cylinder per branch and recurses
     * from its end with depth - 1, until depth 0 places a leaf sphere of radius 1.5 to 3. Only
     * depth 4 gets the wider 3-to-5 split.
     */
    private void generateDeciduousGeometry(List<Float> woodVertices, List<Integer> woodFaces, List<Float> leafVertices, List<Integer> leafFaces, Point3D start, int depth) {
		if (depth <= 0) {
			addSphereGeometry(leafVertices, leafFaces, start, 1.5 + random.nextDouble() * 1.5);
			return;
		}
	
		// Der Stamm teilt sich am Anfang in mehr (3-5) und die Äste danach in 2-3 Unteräste
		int branches = (depth == 4) ? 3 + random.nextInt(3) : 2 + random.nextInt(2);
	
		for (int i = 0; i < branches; i++) {
			// Zufällige Astrichtung mit Trend nach unten
			Point3D direction = new Point3D(
				(random.nextDouble() - 0.5) * 2.0,
				-0.8 - random.nextDouble() * 0.8, // Abwärts-Trend
				(random.nextDouble() - 0.5) * 2.0
			).normalize();
	
			// Length and radius shrink in step with depth: at depth 1 they are a quarter of the
			// depth-4 values.
			double length = (2.0 + random.nextDouble() * 1.5) * (depth / 4.0);
			double radius = (0.2 + random.nextDouble() * 0.2) * (depth / 4.0);
			// Floor that keeps the thinnest branches from collapsing to zero width.
			if (radius < 0.05) radius = 0.05;
	
			Point3D end = start.add(direction.multiply(length));
	
			// Ast/Stamm zur Holz-Geometrie hinzufügen
			addCylinderGeometry(woodVertices, woodFaces, start, end, radius);
	
			// Nächsten Zweig rekursiv am Ende des aktuellen Asts erstellen
			generateDeciduousGeometry(woodVertices, woodFaces, leafVertices, leafFaces, end, depth - 1);
		}
	}
	
	/**
	 * Appends an open tube of eight segments from start to end: 16 vertices alternating start ring
	 * and end ring, and 16 triangles, written as point and texcoord pairs with texcoord always 0.
	 */
	private void addCylinderGeometry(List<Float> vertices, List<Integer> faces, Point3D start, Point3D end, double radius) {
		int vertexOffset = vertices.size() / 3;
		int divisions = 8;
	
		Point3D diff = end.subtract(start);
		Point3D axis = diff.normalize();
		// u and v form a basis perpendicular to the axis. The helper vector switches to X when the
		// axis is nearly vertical, because a cross product with a nearly parallel vector would be
		// close to zero and normalize badly.
		Point3D u = (Math.abs(axis.getY()) > 0.9 ? new Point3D(1,0,0) : new Point3D(0,1,0)).crossProduct(axis).normalize();
		Point3D v = axis.crossProduct(u).normalize();
	
		for (int i = 0; i < divisions; i++) {
			double angle = 2 * Math.PI * i / divisions;
			double dx = radius * Math.cos(angle);
			double dy = radius * Math.sin(angle);
			
			Point3D s_p = start.add(u.multiply(dx)).add(v.multiply(dy));
			vertices.add((float)s_p.getX());
			vertices.add((float)s_p.getY());
			vertices.add((float)s_p.getZ());
	
			Point3D e_p = end.add(u.multiply(dx)).add(v.multiply(dy));
			vertices.add((float)e_p.getX());
			vertices.add((float)e_p.getY());
			vertices.add((float)e_p.getZ());
		}
	
		for (int i = 0; i < divisions; i++) {
			// Start ring vertices sit at even local indices and end ring vertices at odd ones; the
			// modulo wraps the last segment back to the first.
			int i0 = i * 2;
			int i1 = ((i + 1) % divisions) * 2;
			int p0 = vertexOffset + i0;
			int p1 = vertexOffset + i1;
			int p2 = vertexOffset + i0 + 1;
			int p3 = vertexOffset + i1 + 1;
	
			faces.add(p0); faces.add(0); faces.add(p1); faces.add(0); faces.add(p2); faces.add(0);
			faces.add(p2); faces.add(0); faces.add(p1); faces.add(0); faces.add(p3); faces.add(0);
		}
	}
	
	/**
	 * Appends a UV sphere: (10+1) × (16+1) = 187 vertices, because each band repeats its first
	 * point as a seam, and 10 × 16 × 2 = 320 triangles in point and texcoord pairs.
	 */
	private void addSphereGeometry(List<Float> vertices, List<Integer> faces, Point3D center, double radius) {
		final int latitudeBands = 10;
		final int longitudeBands = 16;
		int vertexOffset = vertices.size() / 3;
	
		for (int latNumber = 0; latNumber <= latitudeBands; latNumber++) {
			// theta runs from 0 to PI, so the first row is the +Y pole and the last the -Y pole;
			// rows there collapse to one point and give degenerate triangles that do no harm.
			double theta = latNumber * Math.PI / latitudeBands;
			double sinTheta = Math.sin(theta);
			double cosTheta = Math.cos(theta);
	
			for (int longNumber = 0; longNumber <= longitudeBands; longNumber++) {
				double phi = longNumber * 2 * Math.PI / longitudeBands;
				double sinPhi = Math.sin(phi);
				double cosPhi = Math.cos(phi);
	
				double x = radius * cosPhi * sinTheta;
				double y = radius * cosTheta;
				double z = radius * sinPhi * sinTheta;
	
				vertices.add((float)(center.getX() + x));
				vertices.add((float)(center.getY() + y));
				vertices.add((float)(center.getZ() + z));
			}
		}
	
		for (int latNumber = 0; latNumber < latitudeBands; latNumber++) {
			for (int longNumber = 0; longNumber < longitudeBands; longNumber++) {
				// Each row has longitudeBands + 1 vertices, so second is the same column one
				// latitude row further on.
				int first = (latNumber * (longitudeBands + 1)) + longNumber;
				int second = first + longitudeBands + 1;
				
				int p1 = vertexOffset + first;
				int p2 = vertexOffset + first + 1;
				int p3 = vertexOffset + second;
				int p4 = vertexOffset + second + 1;
	
				faces.add(p1); faces.add(0); faces.add(p3); faces.add(0); faces.add(p2); faces.add(0);
				faces.add(p2); faces.add(0); faces.add(p3); faces.add(0); faces.add(p4); faces.add(0);
			}
		}
	}
    
    /**
     * Builds a matte green with a random shade in the ranges noted below.
     */
    private PhongMaterial getRandomGreenMaterial() {
        int r = 30 + random.nextInt(25);  // Rot-Anteil: niedrig (30-54)
        int g = 70 + random.nextInt(50);  // Grün-Anteil: hoch (70-119)
        int b = 30 + random.nextInt(25);  // Blau-Anteil: niedrig (30-54)
        
        Color color = Color.rgb(r, g, b);
        PhongMaterial mat = new PhongMaterial(color);
        mat.setSpecularColor(Color.TRANSPARENT);
        return mat;
    }

    /**
     * Picks a height in this priority: the "height" tag with every character except digits and
     * dots stripped (for example, "12 m" gives 12), then levels × 3.5 (4 levels give 14), then 7 +
     * id % 12 (id 100 gives 11). Parse failures fall through to the next rule.
     */
    private double determineBuildingHeight(JSONObject tags, long id) {
        if (tags.has("height")) {
            try {
                return Double.parseDouble(tags.getString("height").replaceAll("[^\\d.]", ""));
            } catch(Exception e){}
        }
        if (tags.has("building:levels")) {
            try {
                return Double.parseDouble(tags.getString("building:levels")) * 3.5;
            } catch(Exception e){}
        }
        return 7.0 + (id % 12);
    }
	
	/**
	 * Erzeugt ein detailliertes Gebäude mit einem Volumenkörper.
	 * Die Wände und das Dach werden in separate Meshes aufgeteilt.
	 */
	private void createDetailedBuilding(List<Point3D> points, double height, double baseElevation,
	                                    List<TriangleMesh> wallMeshes, int materialIndex, TriangleMesh roofMesh) {
	   
	    // Adds walls to the mesh chosen by materialIndex and a flat roof to roofMesh. The wall top
	    // sits 0.2 above the roof, forming a small parapet. Footprint order decides winding, which
	    // does not matter because culling is disabled.
	    TriangleMesh wallMesh = wallMeshes.get(materialIndex);
	    int wallVertexOffset = wallMesh.getPoints().size() / 3;
	    int roofVertexOffset = roofMesh.getPoints().size() / 3;
	
	    double yBase = baseElevation;
	    // Up is negative Y, so subtracting height raises the roof and the parapet sits a further
	    // 0.2 higher.
	    double yRoof = baseElevation - height;
	    double yParapet = yRoof - 0.2;
	
	    int n = points.size();
	
	    // --- Wandoberkante (Brüstung über dem Dach) ---
	    for (Point3D p : points) {
	        // The first n wall vertices are the top ring and the next n the base ring; the face
	        // indices below depend on that order.
	        wallMesh.getPoints().addAll((float) p.getX(), (float) yParapet, (float) p.getZ());
	    }
	
	    // --- Wand-Geometrie ---
	    for (Point3D p : points) { // Unterkante
	        wallMesh.getPoints().addAll((float) p.getX(), (float) yBase, (float) p.getZ());
	    }
	   
	    for (int i = 0; i < n; i++) {
	        // Wraps so the last point connects back to the first; each edge gets two triangles
	        // forming a quad.
	        int next = (i + 1) % n;
	        int t1 = wallVertexOffset + i;
	        int t2 = wallVertexOffset + next;
	        int b1 = wallVertexOffset + n + i;
	        int b2 = wallVertexOffset + n + next;
	        wallMesh.getFaces().addAll(b1, 0, b2, 0, t2, 0);
	        wallMesh.getFaces().addAll(b1, 0, t2, 0, t1, 0);
	    }
	
	    // --- Dach-Geometrie (liegt knapp unter der Wandoberkante) ---
	    for (Point3D p : points) {
	        // The roof has its own copy of the footprint at roof height, so its indices start at
	        // roofVertexOffset and do not share wall vertices.
	        roofMesh.getPoints().addAll((float) p.getX(), (float) yRoof, (float) p.getZ());
	    }
	
	    // 2D-Koordinaten für Earcut-Algorithmus vorbereiten
	    double[] roofCoords = new double[n * 2];
	    for (int i = 0; i < n; i++) {
	        roofCoords[i * 2] = points.get(i).getX();
	        roofCoords[i * 2 + 1] = points.get(i).getZ();
	    }
	   
	    // Triangulates the footprint projected onto X/Z with no holes. Earcut returns indices into
	    // the footprint list, which then get the roof offset; a footprint it cannot triangulate
	    // simply adds no roof faces.
	    List<Integer> indices = Earcut.earcut(roofCoords, null, 2);
	    for (int i = 0; i < indices.size(); i += 3) {
	        roofMesh.getFaces().addAll(
	            roofVertexOffset + indices.get(i), 0,
	            roofVertexOffset + indices.get(i + 1), 0,
	            roofVertexOffset + indices.get(i + 2), 0
	        );
	    }
	}

    /**
     * Posts the query to each server in turn. HTTP 200 returns the body at once. 504, 429 or an
     * I/O error moves on to the next server. Any other status throws OsmRequestException without
     * trying more servers. An I/O error while the thread is interrupted becomes
     * InterruptedException so the task can end quietly.
     */
    private String sendRequest(String query) throws Exception {
        int attempt = 0;
        String override = System.getProperty(OVERPASS_URL_PROPERTY);
        // A non-blank override leaves exactly one server to try, so any failure there goes
        // straight to OsmTimeoutException.
        List<String> apis = override != null && !override.isBlank() ? List.of(override.trim()) : OVERPASS_APIS;

        for (String apiUrl : apis) {
            attempt++;
            HttpURLConnection con = null;
            try {
                System.out.println("Attempting OSM request #" + attempt + " with server: " + apiUrl);
                URL url = new URL(apiUrl);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setConnectTimeout(15000); // 15s connection timeout
                // The read timeout matches the timeout the query asks of the server, both 180
                // seconds.
                con.setReadTimeout(180000);   // 180s read timeout

                // Overpass takes the query as the form field "data", so the query is URL-encoded
                // as UTF-8.
                String urlEncodedQuery = "data=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(urlEncodedQuery.getBytes(StandardCharsets.UTF_8));
                }

                int responseCode = con.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            // Lines are joined without their line breaks; this is fine for JSON,
                            // whose whitespace does not matter.
                            content.append(line);
                        }
                        System.out.println("Request successful!");
                        return content.toString();
                        
                    }
                } else if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || responseCode == 429) {
                    System.err.println("Request failed with code " + responseCode + " on server " + apiUrl + ". Trying next server...");
                    continue; // Nächsten Server versuchen
                } else {
                    // OsmRequestException is not an IOException, so it passes through the catch
                    // below and ends the whole request.
                    throw new OsmRequestException("The server returned a critical error: HTTP " + responseCode + " on " + apiUrl);
                }

            } catch (IOException e) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                System.err.println("Request failed on server " + apiUrl + " (" + e + "). Trying next server...");
            } finally {
                if (con != null) {
                    // Runs on every path, including success, so each server's connection is closed
                    // before the next attempt or the return.
                    con.disconnect();
                }
            }
        }
        
        // Reached only when every server failed with 504, 429 or a non-interrupt I/O error; the
        // message is shown to the user through onError.
        throw new OsmTimeoutException("All Overpass servers failed to respond in time.\n\nThis usually means the selected area is too large or complex.\n\nPlease try zooming in further.");
    }
    
    /**
     * Raised when no server gave a usable answer; the task forwards its message unchanged.
     */
    public static class OsmTimeoutException extends Exception {
		private static final long serialVersionUID = 1L;
		public OsmTimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Raised for an unexpected HTTP status; the task reports it like any other error, with the
     * "Error: " prefix.
     */
    public static class OsmRequestException extends Exception {
		private static final long serialVersionUID = 1L;
		public OsmRequestException(String message) {
            super(message);
        }
    }
}
