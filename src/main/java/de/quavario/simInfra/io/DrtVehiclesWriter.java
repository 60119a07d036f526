package de.quavario.simInfra.io;

import de.quavario.simInfra.drt.DrtVehicle;
import de.quavario.simInfra.drt.DrtVehicles;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes a {@link DrtVehicles} container as a DVRP vehicles v1 file (<code>dvrp_vehicles_v1.dtd</code>),
 * the format {@link DrtVehicleReader} reads. Gzip compression is chosen by the file name alone.
 */
public class DrtVehiclesWriter {

    private final DrtVehicles vehicles;

    public DrtVehiclesWriter(DrtVehicles vehicles) {
        this.vehicles = vehicles;
    }

    /** Writes the vehicles to the given file, compressed transparently based on its name. */
    public void write(String filename) throws IOException {
        try (BufferedWriter w = MStudioStreams.newXmlWriter(filename)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<!DOCTYPE vehicles SYSTEM \"http://matsim.org/files/dtd/dvrp_vehicles_v1.dtd\">\n");
            w.write("<vehicles>\n");
            for (DrtVehicle v : vehicles.getVehicles().values()) {
                w.write("\t<vehicle id=\"" + MStudioXmlEscape.attributeValue(v.getId()) + "\"");
                w.write(" start_link=\"" + MStudioXmlEscape.attributeValue(v.getStartLink()) + "\"");
                w.write(" t_0=\"" + v.getT0() + "\"");
                w.write(" t_1=\"" + v.getT1() + "\"");
                w.write(" capacity=\"" + v.getCapacity() + "\"/>\n");
            }
            w.write("</vehicles>\n");
        }
    }
}
