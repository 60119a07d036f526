// Stands in for GeoTools: a small replacement written for this project from its callers
// (GeoTools is served by no registry here). Keeps the writes of the stores that joined it until commit.
package org.geotools.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.geotools.api.data.Transaction;

public class DefaultTransaction implements Transaction {

    /** Work a store hands to the transaction, run on commit. */
    public interface Commit {
        void run() throws IOException;
    }

    private final String handle;
    private final List<Commit> pending = new ArrayList<>();

    public DefaultTransaction(String handle) {
        this.handle = handle;
    }

    public void add(Commit work) {
        pending.add(work);
    }

    @Override
    public void commit() throws IOException {
        List<Commit> work = new ArrayList<>(pending);
        pending.clear();
        for (Commit c : work) c.run();
    }

    /** Drops anything not committed. */
    @Override
    public void close() {
        pending.clear();
    }

    @Override
    public String toString() {
        return handle;
    }
}
