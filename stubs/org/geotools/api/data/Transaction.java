// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Groups changes to a store; they are written on commit and dropped on close without commit.
package org.geotools.api.data;

import java.io.Closeable;
import java.io.IOException;

public interface Transaction extends Closeable {

    void commit() throws IOException;
}
