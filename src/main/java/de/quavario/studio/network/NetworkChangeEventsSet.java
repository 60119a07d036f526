package de.quavario.studio.network;

import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.network.NetworkChangeEvents;

import java.io.File;

/**
 * The network change events attached to one network layer, together with the name of the set and
 * the file it was read from or last exported to. The set object of a layer stays the same for the
 * layer's life; its content is replaced in place, so references held to it stay valid. Every change
 * of the content moves the version counter, which the layer's {@link NetworkChangeTimeline} follows.
 */
public class NetworkChangeEventsSet {

    /** Suffixes stripped from a file name by {@link #nameForFile}, compound ones first. */
    private static final String[] FILE_SUFFIXES = {".xml.gz", ".xml.zst", ".gz", ".zst", ".xml"};

    private String name;
    private File file;
    private final NetworkChangeEvents events = new NetworkChangeEvents();
    /** Moved by every change of the content; read by the layer to rebuild its timeline. */
    private volatile long version = 0L;

    public NetworkChangeEventsSet(String name) {
        this.name = name;
    }

    /**
     * A set name derived from a file: the file name without its directory and its data-file
     * extension, e.g. "/data/closures.xml.gz" gives "closures". A null file gives null.
     */
    public static String nameForFile(File file) {
        if (file == null) return null;
        String base = file.getName();
        for (String suffix : FILE_SUFFIXES) {
            if (base.toLowerCase().endsWith(suffix) && base.length() > suffix.length()) {
                return base.substring(0, base.length() - suffix.length());
            }
        }
        return base;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The file the events were read from or last exported to, or null. */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /** The live container of the events; after editing it, call {@link #markChanged()}. */
    public NetworkChangeEvents getEvents() {
        return events;
    }

    /** Replaces the events of this set by those of {@code newEvents} (the event objects are taken over). */
    public void setEvents(NetworkChangeEvents newEvents) {
        if (newEvents != events) {
            events.getEvents().clear();
            if (newEvents != null) {
                events.getEvents().addAll(newEvents.getEvents());
            }
        }
        markChanged();
    }

    public boolean isEmpty() {
        return events.getEvents().isEmpty();
    }

    /**
     * Makes this set a copy of {@code other}: name, file and deep copies of its events, so later
     * edits of either set do not reach the other.
     */
    public void copyFrom(NetworkChangeEventsSet other) {
        if (other == this) return;
        name = other.name;
        file = other.file;
        events.getEvents().clear();
        for (NetworkChangeEvent event : other.events.getEvents()) {
            events.getEvents().add(event.copy());
        }
        markChanged();
    }

    /** Removes all events and forgets the name and the file of the set. */
    public void clear() {
        events.getEvents().clear();
        name = null;
        file = null;
        markChanged();
    }

    /** Records that the events were edited. */
    public void markChanged() {
        version++;
    }

    /** A counter that moves on every change of the events. */
    public long getVersion() {
        return version;
    }
}
