/*
 * Writes an MJPEG AVI file by hand through a RandomAccessFile, one JPEG chunk per fixed-rate time
 * slot. The constructor writes the whole header with zero placeholders and records their file
 * offsets. addFrame maps each timestamp to a slot and holds the newest JPEG back until a later
 * slot is known. The held JPEG is then written once for every slot it covers, and each chunk's
 * 16-byte idx1 entry is collected in memory. finish writes the last frame, appends the index and
 * back-patches the sizes, frame counts and buffer sizes, so it must run exactly once, after the
 * last addFrame.
 */
package de.quavario.studio.videoRecording;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One MJPG-AVI sink per camera take, driven by timestamped frames. The
 * container carries a fixed {@code fps} frame rate, so dropped frames are
 * filled with the last good frame and frames falling into an already used
 * slot are skipped.
 */
public final class MjpegAviWriter implements FrameSink {

    /**
     * Upper bound for the projected file size, including the idx1 index, checked before each
     * chunk. It stays below the 4 GiB range of the unsigned 32-bit RIFF size fields.
     */
    static final long MAX_FILE_BYTES = 3_900_000_000L;

    /** The file has an idx1 index; every MJPEG frame is a keyframe. */
    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIIF_KEYFRAME = 0x10;

    private final RandomAccessFile out;
    private final int width, height, fps;
    private final JpegFrames jpeg = new JpegFrames();
    /**
     * idx1 entries collected in memory, 16 bytes per chunk, and appended after the movi list in
     * finishFile.
     */
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();

    /**
     * Offsets of header fields written as zero and patched later. moviFourccPos, the position of
     * the "movi" fourcc, is also the base for every idx1 offset.
     */
    private long riffSizePos, totalFramesPos, lengthPos;
    private long suggestedBufferPos, streamBufferPos, moviSizePos, moviFourccPos;
    /**
     * Counts every chunk written, repeats included. A frame still held in pending is not counted.
     */
    private int framesWritten;
    private int maxChunk;

    /** JPEG buffered for the current output slot, repeated until it changes. */
    private byte[] pending;

    /** Output slot the pending frame belongs to; -1 before the first frame. */
    private long pendingSlot = -1;

    /** Timestamp of the first frame — the file starts at t = 0. */
    private long firstTimestamp = -1;

    public MjpegAviWriter(File file, int width, int height, int fps) throws IOException {
        this.width = width;
        this.height = height;
        // Clamped to at least 1 so the microseconds-per-frame division in writeHeader cannot
        // divide by zero.
        this.fps = Math.max(1, fps);
        this.out = new RandomAccessFile(file, "rw");
        // Mode "rw" keeps an existing file's contents, so the length is reset to drop leftover
        // bytes past the new data.
        try {
            out.setLength(0);
            writeHeader();
        } catch (IOException e) {
            abort();
            throw e;
        }
    }

    /**
     * Adds one frame with its timestamp in milliseconds. Frames that fall
     * into an already written slot (more frames than the fixed rate allows)
     * are skipped.
     */
    @Override
    public void addFrame(BufferedImage frame, long recordOffsetMs) throws IOException {
        if (firstTimestamp < 0) {
            firstTimestamp = recordOffsetMs;
        }
        // The slot is the rounded frame index at the fixed rate. With fps 25 and a first timestamp
        // of 1000, 1040 gives slot 1, 1060 gives round(1.5) = 2, and 1050 gives round(1.25) = 1.
        long slot = Math.round((recordOffsetMs - firstTimestamp) * fps / 1000.0);
        if (pending != null) {
            if (slot <= pendingSlot) {
                // A frame whose slot is not past the held one is discarded, and the held JPEG
                // stays. With pendingSlot 2, a frame in slot 1 or 2 is lost.
                return; // ahead of the fixed frame rate — drop
            }
            // The held frame fills every slot up to the new one. Held slot 0 and new slot 3 write
            // it three times, which covers dropped slots 1 and 2.
            writeRepeated(pending, slot - pendingSlot);
        }
        // Encoded now but not written, because how many slots it covers is only known from the
        // next frame or from finish.
        pending = jpeg.encode(frame);
        pendingSlot = slot;
    }

    /**
     * Writes the last frame for as many slots as {@code streamDurationMs}
     * covers (at least one), finalizes the header and closes the file. No
     * {@code addFrame} after this call.
     */
    @Override
    public void finish(long streamDurationMs) throws IOException {
        try {
            if (pending != null) {
                // The last frame covers its own duration in slots, at least one. With fps 25, 100
                // ms gives round(2.5) = 3 chunks and 10 ms gives round(0.25) = 0, raised to 1.
                writeRepeated(pending, Math.max(1, Math.round(streamDurationMs * fps / 1000.0)));
            }
            finishFile();
        } finally {
            jpeg.dispose();
            out.close();
        }
    }

    /** Closes the file without finalizing. */
    @Override
    public void abort() {
        jpeg.dispose();
        try {
            out.close();
        } catch (IOException ignored) {
            // nothing to salvage
        }
    }

    public int getFrameCount() {
        return framesWritten;
    }

    private void writeHeader() throws IOException {
        fourcc("RIFF");
        riffSizePos = out.getFilePointer();
        int32(0);                               // file size, patched in finishFile()
        fourcc("AVI ");

        fourcc("LIST");
        long hdrlSizePos = out.getFilePointer();
        int32(0);
        long hdrlStart = out.getFilePointer();
        fourcc("hdrl");

        // --- avih ---
        fourcc("avih");
        int32(56);
        // Integer division: fps 25 gives 40000 and fps 30 gives 33333.
        int32(1_000_000 / fps);                 // microseconds per frame
        int32(0);                               // max bytes/sec (variable for MJPEG)
        int32(0);                               // padding granularity
        int32(AVIF_HASINDEX);
        totalFramesPos = out.getFilePointer();
        int32(0);                               // frames, patched in finishFile()
        int32(0);                               // initial frames
        int32(1);                               // streams
        suggestedBufferPos = out.getFilePointer();
        int32(0);                               // largest chunk, patched in finishFile()
        int32(width);
        int32(height);
        int32(0); int32(0); int32(0); int32(0); // reserved

        // --- strl ---
        fourcc("LIST");
        long strlSizePos = out.getFilePointer();
        int32(0);
        long strlStart = out.getFilePointer();
        fourcc("strl");

        fourcc("strh");                         // AVISTREAMHEADER
        int32(56);
        fourcc("vids");
        fourcc("MJPG");
        int32(0);                               // flags
        int16(0);                               // priority
        int16(0);                               // language
        int32(0);                               // initial frames
        int32(1);                               // scale
        int32(fps);                             // rate — scale/rate = seconds per frame
        int32(0);                               // start
        lengthPos = out.getFilePointer();
        int32(0);                               // length (frames), patched in finishFile()
        streamBufferPos = out.getFilePointer();
        int32(0);                               // suggested buffer size, patched
        int32(-1);                              // quality
        int32(0);                               // sample size (video)
        int16(0); int16(0); int16(width); int16(height); // frame rect

        fourcc("strf");                         // BITMAPINFOHEADER
        int32(40);
        // The first 40 is the chunk size and the second is the header's own size field.
        int32(40);
        int32(width);
        int32(height);
        int16(1);                               // planes
        int16(24);                              // bit count
        fourcc("MJPG");
        int32(width * height * 3);               // image size
        int32(0); int32(0); int32(0); int32(0);

        // Each list size runs from its type fourcc to the current end, so the inner strl list is
        // closed before the enclosing hdrl list.
        patch(strlSizePos, out.getFilePointer() - strlStart);
        patch(hdrlSizePos, out.getFilePointer() - hdrlStart);

        // --- movi ---
        fourcc("LIST");
        moviSizePos = out.getFilePointer();
        int32(0);
        moviFourccPos = out.getFilePointer();
        fourcc("movi");
    }

    /**
     * Writes {@code times} chunks of the same JPEG and indexes each one.
     * The size limit is checked before each chunk is written.
     */
    private void writeRepeated(byte[] jpegBytes, long times) throws IOException {
        for (long i = 0; i < times; i++) {
            long chunkPos = out.getFilePointer();
            // chunk header (8) + data + index so far + this frame's idx1 entry (16)
            if (chunkPos + jpegBytes.length + 8 + index.size() + 16 > MAX_FILE_BYTES) {
                // Throws before any byte of the chunk is written, so the chunks and index entries
                // so far stay consistent.
                throw new IOException("The video is too long for an AVI file (about 4 GB). Record shorter parts.");
            }
            fourcc("00dc");
            int32(jpegBytes.length);
            out.write(jpegBytes);
            // An odd-length JPEG gets one zero pad byte. The chunk size field and the index entry
            // both keep the unpadded length.
            if ((jpegBytes.length & 1) != 0) {
                out.write(0); // RIFF chunks are word aligned
            }
            // Offsets are relative to the "movi" fourcc. The first chunk starts right after that
            // fourcc and gets offset 4.
            indexEntry(chunkPos - moviFourccPos, jpegBytes.length);
            maxChunk = Math.max(maxChunk, jpegBytes.length);
            framesWritten++;
        }
    }

    private void indexEntry(long offset, int size) {
        ByteBuffer e = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        e.put("00dc".getBytes(StandardCharsets.US_ASCII));
        e.putInt(AVIIF_KEYFRAME);
        e.putInt((int) offset);
        e.putInt(size);
        index.write(e.array(), 0, 16);
    }

    private void finishFile() throws IOException {
        // The movi size is patched before idx1 is appended, because idx1 lies outside the movi
        // list.
        patch(moviSizePos, out.getFilePointer() - moviFourccPos);
        fourcc("idx1");
        int32(index.size());
        out.write(index.toByteArray());
        // RIFF size excludes the 8 bytes of the "RIFF" fourcc and the size field itself.
        patch(riffSizePos, out.getFilePointer() - 8);
        patch(totalFramesPos, framesWritten);
        patch(lengthPos, framesWritten);
        patch(suggestedBufferPos, maxChunk + 8); // include the chunk header
        patch(streamBufferPos, maxChunk + 8);
    }

    private void fourcc(String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    private void int32(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 24) & 0xFF);
    }

    private void int16(int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    /** Back-patches a 32-bit field and restores the write position. */
    private void patch(long pos, long value) throws IOException {
        long here = out.getFilePointer();
        out.seek(pos);
        // The cast keeps the low 32 bits, so sizes above Integer.MAX_VALUE but below 2^32 still
        // come out as the right unsigned little-endian value.
        int32((int) value);
        out.seek(here);
    }
}
