// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). GeoPackage geometry blobs: a "GP" header, then WKB from JTS.
package org.geotools.geopkg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.sqlite.Function;

/**
 * The GeoPackage binary geometry: magic "GP", version 0, flags (little endian, xy envelope, empty
 * bit), srs id, the envelope [minx, maxx, miny, maxy] and the 2D WKB of the geometry.
 */
final class GeoPkgBinary {

    private GeoPkgBinary() {
    }

    static byte[] encode(Geometry geometry, int srsId) {
        byte[] wkb = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(geometry);
        boolean empty = geometry.isEmpty();
        ByteBuffer b = ByteBuffer.allocate(8 + (empty ? 0 : 32) + wkb.length).order(ByteOrder.LITTLE_ENDIAN);
        int flags = 0x01 | (empty ? 0x10 : 0x02);
        b.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) flags).putInt(srsId);
        if (!empty) {
            Envelope e = geometry.getEnvelopeInternal();
            b.putDouble(e.getMinX()).putDouble(e.getMaxX()).putDouble(e.getMinY()).putDouble(e.getMaxY());
        }
        b.put(wkb);
        return b.array();
    }

    static Geometry decode(byte[] blob) throws ParseException {
        if (blob == null) return null;
        return new WKBReader().read(Arrays.copyOfRange(blob, wkbOffset(blob), blob.length));
    }

    private static int envelopeLength(byte[] blob) {
        return switch ((blob[3] >> 1) & 0x07) {
            case 1 -> 32;
            case 2, 3 -> 48;
            case 4 -> 64;
            default -> 0;
        };
    }

    private static int wkbOffset(byte[] blob) {
        if (blob.length < 8 || blob[0] != 'G' || blob[1] != 'P') throw new IllegalArgumentException("Not a GeoPackage geometry");
        return 8 + envelopeLength(blob);
    }

    /** [minx, maxx, miny, maxy] from the header, or from the geometry when the header has none; null when empty. */
    static double[] envelope(byte[] blob) throws ParseException {
        if (isEmpty(blob)) return null;
        if (envelopeLength(blob) > 0) {
            ByteBuffer b = ByteBuffer.wrap(blob).order((blob[3] & 0x01) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            return new double[]{b.getDouble(8), b.getDouble(16), b.getDouble(24), b.getDouble(32)};
        }
        Envelope e = decode(blob).getEnvelopeInternal();
        return new double[]{e.getMinX(), e.getMaxX(), e.getMinY(), e.getMaxY()};
    }

    static boolean isEmpty(byte[] blob) throws ParseException {
        if ((blob[3] & 0x10) != 0) return true;
        return envelopeLength(blob) == 0 && decode(blob).isEmpty();
    }

    /**
     * The SQL functions ST_MinX, ST_MaxX, ST_MinY, ST_MaxY and ST_IsEmpty that the R-tree triggers
     * of the GeoPackage spatial index extension call.
     */
    static void registerFunctions(Connection cx) throws SQLException {
        String[] names = {"ST_MinX", "ST_MaxX", "ST_MinY", "ST_MaxY"};
        for (int i = 0; i < names.length; i++) {
            int ordinate = i;
            Function.create(cx, names[i], new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    byte[] blob = value_blob(0);
                    try {
                        double[] e = blob == null ? null : envelope(blob);
                        if (e == null) result(); else result(e[ordinate]);
                    } catch (ParseException | RuntimeException ex) {
                        error("Bad geometry: " + ex.getMessage());
                    }
                }
            });
        }
        Function.create(cx, "ST_IsEmpty", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                byte[] blob = value_blob(0);
                try {
                    if (blob == null) result(); else result(isEmpty(blob) ? 1 : 0);
                } catch (ParseException | RuntimeException ex) {
                    error("Bad geometry: " + ex.getMessage());
                }
            }
        });
    }
}
