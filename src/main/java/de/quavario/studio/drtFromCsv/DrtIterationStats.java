package de.quavario.studio.drtFromCsv;

import de.quavario.simInfra.io.MStudioStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One DRT output stats file. Backed by the LAST data row of the file. Column
 * lookup is field-name based and case-insensitive; the getters accept a list
 * of candidate names for the same metric.
 */
public class DrtIterationStats {

    /** The file this row belongs to. */
    private final File source;
    /** Column names in file order. */
    private final List<String> columns;
    /** Raw values of the last row, keyed by exact column name. */
    private final Map<String, String> values;
    /** Lowercased-name -> value, for case-insensitive field lookup. */
    private final Map<String, String> lowerKeyLookup;
    /** Total number of non-blank data rows in the file. */
    private final int rowCount;

    private DrtIterationStats( File source, List<String> columns, Map<String, String> values, int rowCount ) {
        this.source = source;
        this.columns = columns;
        this.values = values;
        this.rowCount = rowCount;
        this.lowerKeyLookup = new LinkedHashMap<>();
        for ( Map.Entry<String, String> e : values.entrySet() ) {
            lowerKeyLookup.put( e.getKey().toLowerCase(), e.getValue() );
        }
    }

    /**
     * Reads the header line plus the last data row of the given stats file
     * (the file may be compressed).
     */
    public static DrtIterationStats readLastRow( File file ) throws Exception {
        InputStream is = MStudioStreams.openMaybeCompressed( file );
        List<String> columns = new ArrayList<>();
        String[] lastFields = null;
        int rowCount = 0;
        try (BufferedReader br = new BufferedReader( new InputStreamReader( is ) )) {
            String headerLine = br.readLine();
            if ( headerLine == null ) {
                throw new IllegalArgumentException( "File is empty: " + file.getName() );
            }
            for ( String h : split( headerLine ) ) {
                columns.add( h.trim() );
            }
            String line;
            while ( (line = br.readLine()) != null ) {
                if ( line.isBlank() ) {
                    continue;
                }
                lastFields = split( line );
                rowCount++;
            }
        }
        if ( lastFields == null ) {
            throw new IllegalArgumentException( "No data rows in " + file.getName() );
        }
        Map<String, String> values = new LinkedHashMap<>();
        for ( int i = 0; i < columns.size(); i++ ) {
            values.put( columns.get( i ), i < lastFields.length ? lastFields[ i ].trim() : "" );
        }
        return new DrtIterationStats( file, columns, values, rowCount );
    }

    private static String[] split( String line ) {
        // semicolon-separated by default; comma only when no semicolon is present
        if ( line.indexOf( ';' ) < 0 && line.indexOf( ',' ) >= 0 ) {
            return line.split( ",", -1 );
        }
        return line.split( ";", -1 );
    }

    public File getSource() {
        return source;
    }

    public List<String> getColumns() {
        return Collections.unmodifiableList( columns );
    }

    public Map<String, String> getValues() {
        return Collections.unmodifiableMap( values );
    }

    /** Number of non-blank data rows in the file. */
    public int getRowCount() {
        return rowCount;
    }

    // ---- generic accessors -------------------------------------------------

    /** First non-empty value found under one of the candidate field names. */
    public String getString( String... aliases ) {
        for ( String alias : aliases ) {
            String v = lowerKeyLookup.get( alias.toLowerCase() );
            if ( v != null && !v.isEmpty() ) {
                return v;
            }
        }
        return null;
    }

    /** Value under a candidate field name, or NaN when missing / not numeric. */
    public double getDouble( String... aliases ) {
        String v = getString( aliases );
        if ( v == null ) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble( v );
        } catch ( NumberFormatException e ) {
            return Double.NaN;
        }
    }

    // ---- known DRT stats fields --------------------------------------------

    public String getRunId() {
        return getString( "runId", "run_id" );
    }

    public String getIteration() {
        return getString( "iteration", "it" );
    }

    public double getVehicleCount() {
        return getDouble( "vehicles" );
    }

    // vehicle stats
    public double getTotalDistance() {
        return getDouble( "totalDistance" );
    }

    public double getTotalEmptyDistance() {
        return getDouble( "totalEmptyDistance" );
    }

    /** Share of distance driven empty. */
    public double getEmptyRatio() {
        return getDouble( "emptyRatio" );
    }

    public double getTotalPassengerDistance() {
        return getDouble( "totalPassengerDistanceTraveled" );
    }

    public double getAverageDrivenDistance() {
        return getDouble( "averageDrivenDistance" );
    }

    public double getAverageEmptyDistance() {
        return getDouble( "averageEmptyDistance" );
    }

    public double getAveragePassengerDistance() {
        return getDouble( "averagePassengerDistanceTraveled" );
    }

    /** Pooling ratio: passenger distance / driven distance. */
    public double getPoolingRatio() {
        return getDouble( "d_p/d_t", "d_p_d_t" );
    }

    /** Detour factor l_det. */
    public double getDetourFactor() {
        return getDouble( "l_det" );
    }

    public double getTotalServiceDuration() {
        return getDouble( "totalServiceDuration" );
    }

    public double getRides() {
        return getDouble( "rides", "legs" );
    }

    // customer stats
    public double getRejections() {
        return getDouble( "rejections", "rejected" );
    }

    /** Rejection rate; computed from rejections/rides when not in file. */
    public double getRejectionRate() {
        double rate = getDouble( "rejectionRate", "rejection_rate" );
        if ( !Double.isNaN( rate ) ) {
            return rate;
        }
        double rejections = getRejections();
        double rides = getRides();
        if ( Double.isNaN( rejections ) || Double.isNaN( rides ) || rejections + rides <= 0 ) {
            return Double.NaN;
        }
        return rejections / (rejections + rides);
    }

    public double getInVehicleTimeMean() {
        return getDouble( "inVehicleTravelTime_mean", "inVehicleTravelTime" );
    }

    public double getRideDistanceMean() {
        return getDouble( "distance_m_mean", "distance_mean" );
    }

    public double getDirectDistanceMean() {
        return getDouble( "directDistance_m_mean", "directDistance_mean" );
    }

    public double getWaitAverage() {
        return getDouble( "wait_average", "waitTime_mean", "wait_mean" );
    }

    public double getWaitMedian() {
        return getDouble( "wait_median", "waitTime_median" );
    }

    public double getWaitP95() {
        return getDouble( "wait_p95", "waitTime_p95" );
    }

    public double getWaitMax() {
        return getDouble( "wait_max", "waitTime_max" );
    }
}
