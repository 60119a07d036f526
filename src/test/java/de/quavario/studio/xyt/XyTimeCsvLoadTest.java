/*
 * Loads XY-time CSV files through XyTimeCsv.guessLoadConfig and XyTimeManager.loadData, queries
 * the resulting points over time, and round-trips a layer through saveToFile and loadSavedFile.
 * The guessed LoadConfig is fed straight into loadData, so the guessing checks also fix the column
 * indexes that loading expects. byX finds a point by its x coordinate.
 */
package de.quavario.studio.xyt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Load XY-Time CSV...": columns guessed from the header, rows read into points, the layer exported and reloaded. */
class XyTimeCsvLoadTest {

    @Test
    void sensorFileIsGuessedLoadedExportedAndReloaded(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("sensors.csv").toFile();
        // The first column is quoted because its value holds the ; separator; the broken row has
        // "x" in its easting column.
        Files.writeString(csv.toPath(), String.join("\n",
                "sensor;Easting;Northing;Time;Value",
                "\"north; gate\";100;200;08:00:00;5",
                "\"north; gate\";100;200;09:00:00;7",
                "south;300;400;08:30:00;2",
                "broken;x;400;08:30:00;2",
                ""));

        XyTimeManager.LoadConfig config = XyTimeCsv.guessLoadConfig(csv);
        // Easting, Northing, Time and Value sit at header columns 1 to 4, and -1 stands where no
        // end column was found.
        assertEquals(new XyTimeManager.LoadConfig(0, 1, 2, 3, -1, 4, false, true), config);

        XyTimeManager layer = new XyTimeManager("sensors");
        List<String> status = new ArrayList<>();
        layer.loadData(csv, config, status::add);
        // Rows at one coordinate form one point with a time series; the unreadable row is skipped.
        assertEquals(2, layer.getPoints().size());
        assertTrue(status.get(status.size() - 1).contains("skipped 1 rows"));
        XyTimePoint gate = byX(layer, 100);
        // At 08:30 the 08:00 reading of 5 still holds, so values step rather than interpolate.
        // After 09:00 the last value, 7, stays, and before 08:00 the first one is returned.
        assertEquals(5.0, layer.getValueAtTime(gate, 8.5 * 3600));
        assertEquals(7.0, layer.getValueAtTime(gate, 10 * 3600));
        assertEquals(5.0, layer.getValueAtTime(gate, 0));
        assertEquals("north; gate", layer.getAttributeAt(gate, "sensor", 9 * 3600));
        // The earliest row, 08:00:00, is 28800 s.
        assertEquals(8 * 3600.0, layer.getMinTime());
        assertFalse(layer.hasEndTimes());

        // Export All writes the canonical layout, which reloads to the same points.
        File saved = dir.resolve("sensors.csv.gz").toFile();
        // The file is read back with loadSavedFile, which takes no LoadConfig, so the written
        // layout must carry its columns itself.
        layer.saveToFile(saved);
        XyTimeManager reloaded = new XyTimeManager("reloaded");
        reloaded.loadSavedFile(saved, s -> { });
        assertEquals(2, reloaded.getPoints().size());
        XyTimePoint gate2 = byX(reloaded, 100);
        assertEquals(7.0, reloaded.getValueAtTime(gate2, 10 * 3600));
        // The separator quoted inside the sensor name survives the round trip.
        assertEquals("north; gate", reloaded.getAttributeAt(gate2, "sensor", 9 * 3600));
        assertEquals(200.0, gate2.getCoord().getY());
    }

    @Test
    void filesWithoutCoordinateColumnsAreNotGuessed(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("plain.csv").toFile();
        Files.writeString(csv.toPath(), "a,b,c\n1,2,3\n");
        assertNull(XyTimeCsv.guessLoadConfig(csv));
        // Without a value column each row is its own point, and end columns are recognised.
        Files.writeString(csv.toPath(), "lon,lat,start,end\n1,2,0,10\n");
        // Commas are detected as well as semicolons; lon, lat, start and end map to columns 0 to
        // 3, and no value column is set.
        assertEquals(new XyTimeManager.LoadConfig(0, 0, 1, 2, 3, -1, true, true), XyTimeCsv.guessLoadConfig(csv));
    }

    @Test
    void dataColumnNamedValueStaysReachable(@TempDir Path dir) throws Exception {
        File csv = dir.resolve("counts.csv").toFile();
        Files.writeString(csv.toPath(), "x,y,count,Value\n1,2,5,9\n");
        XyTimeManager layer = new XyTimeManager("counts");
        layer.loadData(csv, new XyTimeManager.LoadConfig(0, 0, 1, -1, -1, 2, true, true), s -> { });
        XyTimePoint pt = layer.getPoints().get(0);
        // "value" reads the measurements, so the data column "Value" is renamed like a column "value".
        assertEquals(5.0, layer.getAttributeAt(pt, "value", 0));
        assertEquals(9.0, layer.getAttributeAt(pt, "Value_2", 0));
    }

    private static XyTimePoint byX(XyTimeManager layer, double x) {
        // Matches x exactly; among points with that x the smallest y wins, and no match fails the
        // test through orElseThrow.
        return layer.getPoints().stream().filter(p -> p.getCoord().getX() == x)
                .min(Comparator.comparing(p -> p.getCoord().getY())).orElseThrow();
    }
}
