/*
 * Computes summary statistics for one DRT mode from its legs. compute reads eight numeric columns
 * from each leg through the manager's header map and keeps only finite parsed values. It turns
 * each column's values into a Distribution that is sorted once. The vehicle and customer stats
 * rows are attached as given, so a derived getter returns NaN when its row is null. Ride-based
 * ratios divide by the leg count, which can be larger than a distribution's sample count, because
 * a leg with a blank or non-numeric cell still counts as a ride.
 */
package de.quavario.studio.drtFromCsv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Aggregated statistics of ONE DRT mode, computed straight from the legs.
 *
 * File-derived stats (vehicle stats, customer stats) are attached on top and
 * are null when not loaded.
 */
public class DrtStatistics {

    /**
     * Sample distribution with summary statistics. Values are sorted once.
     */
    public static class Distribution {

        /**
         * Ascending order is required: min, max, percentile and the early break in shareBelow all
         * depend on it.
         */
        private final double[] sorted;
        private final double   mean;
        private final double   stdDev;

        /**
         * Mean and the population standard deviation (dividing by n, not n-1) are computed once
         * here; e.g. values 2 and 4 give mean 3, squared deviations 1+1=2, and stdDev sqrt(2/2)=1.
         * An empty array leaves both as NaN.
         */
        private Distribution( double[] sorted ) {
            this.sorted = sorted;
            if ( sorted.length == 0 ) {
                this.mean   = Double.NaN;
                this.stdDev = Double.NaN;
            }
            else {
                double sum = 0;
                for ( double v : sorted ) {
                    sum += v;
                }
                this.mean = sum / sorted.length;
                double sq = 0;
                for ( double v : sorted ) {
                    sq += (v - mean) * (v - mean);
                }
                this.stdDev = Math.sqrt( sq / sorted.length );
            }
        }

        /**
         * Copies into a new primitive array before sorting, so the caller's list order is left
         * untouched and does not matter.
         */
        static Distribution of( List<Double> values ) {
            double[] arr = new double[ values.size() ];
            for ( int i = 0; i < arr.length; i++ ) {
                arr[ i ] = values.get( i );
            }
            Arrays.sort( arr );
            return new Distribution( arr );
        }

        public int count() {
            return sorted.length;
        }

        public boolean isEmpty() {
            return sorted.length == 0;
        }

        public double mean() {
            return mean;
        }

        public double stdDev() {
            return stdDev;
        }

        public double min() {
            return sorted.length == 0 ? Double.NaN : sorted[ 0 ];
        }

        public double max() {
            return sorted.length == 0 ? Double.NaN : sorted[ sorted.length - 1 ];
        }

        public double median() {
            return percentile( 50 );
        }

        /**
         * Recomputed on every call by looping over all samples rather than cached like the mean.
         */
        public double sum() {
            double s = 0;
            for ( double v : sorted ) {
                s += v;
            }
            return s;
        }

        /** Linearly interpolated percentile (p in 0..100). */
        public double percentile( double p ) {
            if ( sorted.length == 0 ) {
                return Double.NaN;
            }
            if ( sorted.length == 1 ) {
                return sorted[ 0 ];
            }
            // The rank is a fractional index into the sorted array; e.g. for [10,20,30,40,50] and
            // p=95, rank is 0.95*4=3.8, lo=3 and hi=4, so the result is 40+0.8*(50-40)=48.
            double rank = p / 100.0 * (sorted.length - 1);
            int lo = (int) Math.floor( rank );
            int hi = (int) Math.ceil( rank );
            // An integral rank hits one element exactly; e.g. p=50 over five values gives rank 2
            // and returns the middle value.
            if ( lo == hi ) {
                return sorted[ lo ];
            }
            return sorted[ lo ] + (rank - lo) * (sorted[ hi ] - sorted[ lo ]);
        }

        /** Share of samples below the given threshold (0..1). */
        public double shareBelow( double limit ) {
            if ( sorted.length == 0 ) {
                return Double.NaN;
            }
            // Because values are sorted, counting stops at the first value not below the limit;
            // the comparison is strict, so e.g. [1,2,3,4] with limit 3 gives 2/4=0.5.
            int n = 0;
            for ( double v : sorted ) {
                if ( v < limit ) {
                    n++;
                }
                else {
                    break;
                }
            }
            return n / (double) sorted.length;
        }

        /** Equal-width histogram over [lower, upper]; outliers go to the edge bins. */
        public int[] histogram( int bins, double lower, double upper ) {
            // A bin count of zero or less still yields one bin; with no samples or an empty or
            // inverted range, all counts stay zero.
            int[] counts = new int[ Math.max( 1, bins ) ];
            if ( sorted.length == 0 || upper <= lower ) {
                return counts;
            }
            double width = (upper - lower) / counts.length;
            for ( double v : sorted ) {
                // Floor sends values below lower to a negative index, which is clamped to bin 0;
                // e.g. lower 0, upper 10 and 5 bins give width 2, so v=10 computes index 5 and is
                // clamped into the last bin, and v=-3 computes index -2 and lands in bin 0.
                int idx = (int) Math.floor( (v - lower) / width );
                if ( idx < 0 ) {
                    idx = 0;
                }
                if ( idx >= counts.length ) {
                    idx = counts.length - 1;
                }
                counts[ idx ]++;
            }
            return counts;
        }

        /** The sorted raw values (read-only use). */
        public double[] values() {
            return sorted;
        }
    }

    private final String mode;
    /**
     * Counts every leg passed to compute, including legs whose values were dropped from some
     * distributions.
     */
    private final int    rideCount;

    //per-leg distributions
    private final Distribution waitTime;
    /**
     * Built from the inVehicleDistance leg column.
     */
    private final Distribution routedDistance;
    private final Distribution directDistance;
    private final Distribution inVehicleTime;
    private final Distribution directTime;
    private final Distribution totalTravelTime;
    /**
     * Taken from the detourRatioDistance column as written in the legs, not derived from the
     * routed and direct distances.
     */
    private final Distribution detourRatioDistance;
    private final Distribution submissionTime;

    //optional aggregates from the stats CSVs (null if not loaded)
    private final DrtIterationStats vehicleStats;
    /**
     * Like vehicleStats, this may be null; every getter that reads it checks for that and returns
     * NaN.
     */
    private final DrtIterationStats customerStats;

    /**
     * Private, so compute is the only way to build an instance.
     */
    private DrtStatistics(
            String mode,
            int rideCount,
            Distribution waitTime,
            Distribution routedDistance,
            Distribution directDistance,
            Distribution inVehicleTime,
            Distribution directTime,
            Distribution totalTravelTime,
            Distribution detourRatioDistance,
            Distribution submissionTime,
            DrtIterationStats vehicleStats,
            DrtIterationStats customerStats ) {
        this.mode                 = mode;
        this.rideCount            = rideCount;
        this.waitTime             = waitTime;
        this.routedDistance       = routedDistance;
        this.directDistance       = directDistance;
        this.inVehicleTime        = inVehicleTime;
        this.directTime           = directTime;
        this.totalTravelTime      = totalTravelTime;
        this.detourRatioDistance  = detourRatioDistance;
        this.submissionTime       = submissionTime;
        this.vehicleStats         = vehicleStats;
        this.customerStats        = customerStats;
    }

    /**
     * Computes the statistics from the given legs of one mode.
     */
    public static DrtStatistics compute(
            DrtLegsLayerManager mgr,
            List<DrtLegsLayerManager.DrtLeg> legs,
            DrtIterationStats vehicleStats,
            DrtIterationStats customerStats ) {

        // Fetched once and reused for every leg and column lookup in the loop below.
        Map<String, Integer> headerMap = mgr.getHeaderIndexMap();

        // Each list is presized to the leg count, its upper bound, since at most one value per leg
        // is added.
        List<Double> wait     = new ArrayList<>( legs.size() );
        List<Double> routed   = new ArrayList<>( legs.size() );
        List<Double> direct   = new ArrayList<>( legs.size() );
        List<Double> inVeh    = new ArrayList<>( legs.size() );
        List<Double> directT  = new ArrayList<>( legs.size() );
        List<Double> totalT   = new ArrayList<>( legs.size() );
        List<Double> detour   = new ArrayList<>( legs.size() );
        List<Double> submit   = new ArrayList<>( legs.size() );

        // Each column is filtered independently, so a leg with a bad wait time still contributes
        // its distances and times.
        for ( DrtLegsLayerManager.DrtLeg leg : legs ) {
            addIfFinite( wait,   value( leg, "waitTime",             headerMap ) );
            addIfFinite( routed, value( leg, "inVehicleDistance",    headerMap ) );
            addIfFinite( direct, value( leg, "directRideDistance",   headerMap ) );
            addIfFinite( inVeh,  value( leg, "inVehicleRideTime",    headerMap ) );
            addIfFinite( directT, value( leg, "directRideTime",      headerMap ) );
            addIfFinite( totalT, value( leg, "totalTravelTime",      headerMap ) );
            addIfFinite( detour, value( leg, "detourRatioDistance",  headerMap ) );
            addIfFinite( submit, value( leg, "submissionTime",       headerMap ) );
        }

        return new DrtStatistics(
            mgr.getMode(),
            legs.size(),
            Distribution.of( wait ),
            Distribution.of( routed ),
            Distribution.of( direct ),
            Distribution.of( inVeh ),
            Distribution.of( directT ),
            Distribution.of( totalT ),
            Distribution.of( detour ),
            Distribution.of( submit ),
            vehicleStats,
            customerStats );
    }

    /**
     * Drops NaN from missing or unparsable cells and also infinities, which would otherwise turn
     * mean and stdDev into NaN or infinity.
     */
    private static void addIfFinite( List<Double> target, double v ) {
        if ( !Double.isNaN( v ) && !Double.isInfinite( v ) ) {
            target.add( v );
        }
    }

    /**
     * Null, empty or unparsable cells become NaN instead of throwing, so one malformed row does
     * not abort the whole computation; the value is trimmed before parsing.
     */
    private static double value( DrtLegsLayerManager.DrtLeg leg, String column, Map<String, Integer> headerMap ) {
        String raw = DrtLegsLayerManager.getLegValue( leg, column, headerMap );
        if ( raw == null || raw.isEmpty() ) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble( raw.trim() );
        }
        catch ( NumberFormatException e ) {
            return Double.NaN;
        }
    }

    // ---- distributions -----------------------------------------------------

    public String getMode() {
        return mode;
    }

    /** Number of legs the statistics are based on. */
    public int getRideCount() {
        return rideCount;
    }

    public Distribution getWaitTime() {
        return waitTime;
    }

    public Distribution getRoutedDistance() {
        return routedDistance;
    }

    public Distribution getDirectDistance() {
        return directDistance;
    }

    public Distribution getInVehicleTime() {
        return inVehicleTime;
    }

    public Distribution getDirectTime() {
        return directTime;
    }

    public Distribution getTotalTravelTime() {
        return totalTravelTime;
    }

    public Distribution getDetourRatioDistance() {
        return detourRatioDistance;
    }

    public Distribution getSubmissionTime() {
        return submissionTime;
    }

    // ---- file-derived aggregates -------------------------------------------

    public DrtIterationStats getVehicleStats() {
        return vehicleStats;
    }

    public DrtIterationStats getCustomerStats() {
        return customerStats;
    }

    /** Share of rides with a wait time below the given minutes. */
    public double getShareWaitingBelow( double minutes ) {
        // Multiplies by 60, so wait times are compared as seconds; e.g. 5 minutes becomes 300 and
        // only waits strictly under 300 count.
        return waitTime.shareBelow( minutes * 60 );
    }

    /** Number of rejected requests from the customer stats (NaN if not loaded). */
    public double getRejections() {
        // DrtIterationStats looks under both the rejections and rejected column names and returns
        // NaN if neither holds a number.
        return customerStats != null ? customerStats.getRejections() : Double.NaN;
    }

    /** Rejection rate (NaN if not loaded); falls back to rejections /
     *  (rejections + rides). */
    public double getRejectionRate() {
        if ( customerStats == null ) {
            return Double.NaN;
        }
        // DrtIterationStats first tries a rate column and then rejections divided by rejections
        // plus the file's rides; only when both give NaN does the code below use the leg count
        // instead.
        double rate = customerStats.getRejectionRate();
        if ( !Double.isNaN( rate ) ) {
            return rate;
        }
        double rejections = customerStats.getRejections();
        // Uses the number of legs as the ride count; e.g. 20 rejections and 180 legs give
        // 20/200=0.1. A non-positive denominator gives NaN.
        if ( Double.isNaN( rejections ) || rejections + rideCount <= 0 ) {
            return Double.NaN;
        }
        return rejections / (rejections + rideCount);
    }

    /** Average driven distance per vehicle (NaN if vehicle stats not loaded). */
    public double getAverageDistancePerVehicle() {
        // The null check covers only the missing file; a column missing from a loaded file still
        // gives NaN through DrtIterationStats.getDouble.
        return vehicleStats != null ? vehicleStats.getAverageDrivenDistance() : Double.NaN;
    }

    /** Share of distance driven empty (NaN if vehicle stats not loaded). */
    public double getEmptyRatio() {
        return vehicleStats != null ? vehicleStats.getEmptyRatio() : Double.NaN;
    }

    /** Average empty distance per vehicle (NaN if vehicle stats not loaded). */
    public double getAverageEmptyDistancePerVehicle() {
        return vehicleStats != null ? vehicleStats.getAverageEmptyDistance() : Double.NaN;
    }

    /** Pooling ratio: passenger distance / driven distance (NaN if vehicle stats not loaded). */
    public double getPoolingRatio() {
        return vehicleStats != null ? vehicleStats.getPoolingRatio() : Double.NaN;
    }

    /** Number of vehicles from the vehicle stats file (NaN if not loaded). */
    public double getVehicleCount() {
        return vehicleStats != null ? vehicleStats.getVehicleCount() : Double.NaN;
    }

    /** Average rides per vehicle (NaN if vehicle stats not loaded). */
    public double getRidesPerVehicle() {
        // Zero or negative vehicle counts give NaN; otherwise legs are divided by vehicles, e.g.
        // 300 legs and 10 vehicles give 30.
        double vehicles = getVehicleCount();
        if ( Double.isNaN( vehicles ) || vehicles <= 0 ) {
            return Double.NaN;
        }
        return rideCount / vehicles;
    }
}
