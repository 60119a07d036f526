package de.quavario.studio.videoRecording;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Destination for the frames of one camera take. A sink de-duplicates the
 * frames by timestamp, fills dropped frame slots when the container carries a
 * fixed frame rate, and writes them out.
 */
public interface FrameSink {

    /**
     * Adds one frame with its timestamp in milliseconds. Frames with a
     * timestamp already written are skipped.
     */
    void addFrame(BufferedImage frame, long recordOffsetMs) throws IOException;

    /**
     * Writes the last frame for {@code streamDurationMs}, finalizes the
     * container and closes the file. No {@code addFrame} after this call.
     */
    void finish(long streamDurationMs) throws IOException;

    /** Closes the file without finalizing. */
    void abort();
}
