package de.quavario.studio.visualize3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Envelope;

/** The 3D viewer shows the links of the chosen box only, cut at its edges and laid on the ground. */
class Network3DRendererTest {

    private static Link link(MStudioCoord from, MStudioCoord to) {
        return new Link(Id.createIdForLink("L"), new Node(Id.createIdForNode("a"), from), new Node(Id.createIdForNode("b"), to));
    }

    @Test
    void linksAreCutAtTheBoxAndGetTheirHeightAtTheCut() {
        Envelope box = new Envelope(1000, 1100, 5000, 5100);

        // Node heights are interpolated at the cut: 10 m at x=950, 30 m at x=1150, so 15 m at 1000.
        Network3DRenderer.ClippedLink withZ = Network3DRenderer.clip(
                link(new MStudioCoord(950, 5050, 10), new MStudioCoord(1150, 5050, 30)), box, 1000, 5000, (x, z) -> 99.0);
        assertEquals(new Network3DRenderer.ClippedLink(1000, 5050, 1100, 5050, -15, -25), withZ);

        // Without node heights the terrain is asked in scene coordinates (minus the offsets).
        List<double[]> asked = new ArrayList<>();
        Network3DRenderer.ClippedLink onTerrain = Network3DRenderer.clip(
                link(new MStudioCoord(1050, 4950), new MStudioCoord(1050, 5050)), box, 1000, 5000,
                (x, z) -> { asked.add(new double[] {x, z}); return z / 10; });
        assertEquals(new Network3DRenderer.ClippedLink(1050, 5000, 1050, 5050, -0.0, -5), onTerrain);
        assertEquals(50, asked.get(1)[0]);
        assertEquals(50, asked.get(1)[1]);

        assertNull(Network3DRenderer.clip(link(new MStudioCoord(0, 0), new MStudioCoord(10, 10)), box, 0, 0, (x, z) -> 0.0));
    }
}
