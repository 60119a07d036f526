/*
 * Writes timestamped frames as JPEG samples into a QuickTime MOV through the JCodec MP4 muxer.
 * Each frame is encoded on arrival but held back until the next frame's timestamp gives its
 * duration. finish writes the held frame with the given duration and finalizes the muxer, and
 * abort only closes the channel, leaving an unfinished file.
 */
package de.quavario.studio.videoRecording;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * QuickTime MJPEG (“jpeg” fourcc) sink using the JCodec muxer. Frames are
 * timestamped directly (pts in milliseconds, no fixed rate in the header).
 */
public final class MjpegMovWriter implements FrameSink {

    static final String FOURCC = "jpeg";

    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final CodecMP4MuxerTrack track;
    private final JpegFrames jpeg = new JpegFrames();

    /** JPEG of the newest frame — written once the next frame's pts is known. */
    private ByteBuffer pendingData;
    private long pendingTimestamp;
    private int frameNo;

    /** Timestamp of the first written frame — the file starts at t = 0. */
    private long firstTimestamp = -1;

    public MjpegMovWriter(File file, int width, int height) throws IOException {
        this.channel = NIOUtils.writableChannel(file);
        try {
            this.muxer = new MP4Muxer(channel, Brand.MOV.getFileTypeBox());
        } catch (IOException e) {
            abort();
            throw e;
        }
        Size size = new Size(width, height);
        this.track = (CodecMP4MuxerTrack) muxer.addVideoTrack(
                Codec.JPEG,
                VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.RGB));
        // Replace the default sample entry with a QuickTime "jpeg" one.
        track.getEntries().clear();
        // The entry is replaced before any frame is added, so every sample is described by the
        // "jpeg" fourcc entry.
        track.addSampleEntry(VideoSampleEntry.videoSampleEntry(FOURCC, size, "QuavaRio"));
    }

    /**
     * Adds one frame with its timestamp in milliseconds. Timestamps are
     * clamped to be strictly increasing.
     */
    @Override
    public void addFrame(BufferedImage frame, long recordOffsetMs) throws IOException {
        if (firstTimestamp < 0) {
            firstTimestamp = recordOffsetMs;
        }
        // The pts is relative to the first frame and forced past the held one. With a first
        // timestamp of 5000, frames at 5000, 5000 and 5040 get pts 0, 1 and 40.
        long pts = Math.max(pendingData == null ? 0 : pendingTimestamp + 1,
                recordOffsetMs - firstTimestamp);
        // The held frame's duration is the gap to the new pts, at least 1 ms. On the first call
        // nothing is held, so this does nothing.
        flushPending(pts - pendingTimestamp);
        pendingData = ByteBuffer.wrap(jpeg.encode(frame));
        pendingTimestamp = pts;
    }

    /**
     * Writes the newest frame with a duration of {@code streamDurationMs}
     * (at least 1), finalizes the container and closes the file.
     * No {@code addFrame} after this call.
     */
    @Override
    public void finish(long streamDurationMs) throws IOException {
        try {
            flushPending(Math.max(1, streamDurationMs));
            muxer.finish();
        } finally {
            jpeg.dispose();
            channel.close();
        }
    }

    /** Closes the file without finalizing. */
    @Override
    public void abort() {
        jpeg.dispose();
        try {
            channel.close();
        } catch (IOException ignored) {
            // nothing to salvage
        }
    }

    /** Writes the buffered frame for {@code durationMs} (no-op before the first frame). */
    private void flushPending(long durationMs) throws IOException {
        if (pendingData == null) {
            return;
        }
        // Timescale 1000 makes pts and duration milliseconds. Every JPEG sample is marked as a
        // keyframe, and frameNo numbers the samples in write order.
        track.addFrame(Packet.createPacket(pendingData, pendingTimestamp, 1000,
                Math.max(1, durationMs), frameNo++, Packet.FrameType.KEY, null));
        pendingData = null;
    }
}
