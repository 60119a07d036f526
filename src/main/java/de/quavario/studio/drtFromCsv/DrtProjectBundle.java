package de.quavario.studio.drtFromCsv;

import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.style.StylerDrtFlow;
import de.quavario.studio.style.StylerDrtLeg;
import de.quavario.studio.style.StylerDrtZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Project file of the DRT-from-CSV tool, stored as a gzipped serialized object.
 *
 * It does not contain any event data itself. Instead it references the legs
 * CSV and the stats CSVs by file name, together with the per-mode styling
 * settings.
 *
 * A bundle can contain several modes; one of them is marked as active.
 */
public class DrtProjectBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One mode of the bundle: the layer settings plus its styler values. */
    public static class Entry implements Serializable {

        private static final long serialVersionUID = 1L;

        public String modeName;
        public String mode;

        /** Path or file name of the DRT legs CSV. */
        public String legsFileName;
        /** Path or file name of the DRT vehicle stats CSV. */
        public String vehicleStatsFileName;
        /** Path or file name of the DRT customer stats CSV. */
        public String customerStatsFileName;

        public DrtLegsLayerManager.Settings settings;

        public boolean visible = true;
        //per-layer visibility (may be null)
        public Boolean legsVisible;
        public Boolean zonesVisible;
        public Boolean flowsVisible;

        public StylerDrtLeg  legStyler;
        public StylerDrtZone zoneStyler;
        public StylerDrtFlow flowStyler;

        //layer scaling (may be null)
        public Float   legWidthScale;
        public Float   zoneTransparency;
        public Float   flowWidthScale;
        public Integer minFlowCount;

        public String crs;

        public Entry() {
        }

        public Entry( String modeName ) {
            this.modeName = modeName;
        }
    }

    public List<Entry> entries = new ArrayList<>();

    /** modeName of the active mode. */
    public String activeModeName;

    /**
     * All file names the bundle's entries reference, in entry order.
     */
    public Set<String> referencedFileNames() {
        Set<String> names = new LinkedHashSet<>();
        for ( Entry e : entries ) {
            if ( e.legsFileName != null ) {
                names.add( e.legsFileName );
            }
            if ( e.vehicleStatsFileName != null ) {
                names.add( e.vehicleStatsFileName );
            }
            if ( e.customerStatsFileName != null ) {
                names.add( e.customerStatsFileName );
            }
        }
        return names;
    }

    public void saveToFile( File file ) throws Exception {
        try (ObjectOutputStream oos = new ObjectOutputStream( new GZIPOutputStream( new FileOutputStream( file ) ) )) {
            oos.writeObject( this );
        }
    }

    public static DrtProjectBundle loadFromFile( File file ) throws Exception {
        try (FileInputStream fis = new FileInputStream( file );
             ObjectInputStream ois = MStudioSerialization.newObjectInputStream( new GZIPInputStream( fis ) )) {
            return (DrtProjectBundle) ois.readObject();
        }
    }
}
