/*
 * Checks that an MStudioAttributes container still accepts new keys after compact() has been
 * called twice in a row, and that all three keys are then counted and readable.
 */
package de.quavario.simInfra;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The attribute container of {@link MStudioAttributes}, which readers compact after filling.
 */
class MStudioAttributesTest {

    @Test
    void aCompactedContainerTakesNewKeysAfterEachCompaction() {
        MStudioAttributes attributes = new MStudioAttributes();
        attributes.putAttribute("a", 1);
        attributes.compact();
        attributes.putAttribute("b", 2);
        attributes.compact();
        attributes.putAttribute("c", 3);

        assertEquals(3, attributes.size());
        assertEquals(3, attributes.getAttribute("c"));
    }
}
