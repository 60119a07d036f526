/*
 * The tests cover the Motion-JPEG video writers and one H.264 MP4 writer. One test records a green
 * component through VideoRecorder into an AVI, then walks the RIFF bytes by hand: headers, the
 * movi list, the idx1 index and the first JPEG chunk. Other tests call MjpegAviWriter,
 * MjpegMovWriter and Mp4FrameWriter directly with chosen timestamps. They check frame slots and
 * sample durations, the MOV and MP4 files being read back with jcodec's MP4 demuxer.
 */
package de.quavario.studio.videoRecording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Motion-JPEG recordings: the AVI a recording writes off macOS, and the MOV written on macOS. */
class VideoRecorderTest {

    /**
     * JUnit gives each test a fresh temporary directory.
     */
    @TempDir
    Path dir;

    /** A component that paints itself green, 65 x 49 pixels (odd, so the frame is cut to 64 x 48). */
    private static JComponent greenComponent() {
        // The component fills its whole bounds green; its size is set directly, with no layout
        // involved.
        JComponent c = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Color.GREEN);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        c.setSize(65, 49);
        return c;
    }

    @Test
    void aRecordingOfAComponentIsAReadableMjpegAvi() throws Exception {
        File file = dir.resolve("take.avi").toFile();
        VideoRecorder recorder = new VideoRecorder(VideoRecorder.CaptureMethod.COMPONENT_PAINT, VideoFormat.MOTION_JPEG);
        // The recording runs at 10 frames per second.
        recorder.startRecording(greenComponent(), file, 10);
        assertTrue(recorder.isRecording());
        // One second should yield about 10 frames; the check below asks for at least 3 to allow
        // for timing jitter.
        Thread.sleep(1000);
        var stopper = recorder.stopRecording();
        // run() does the closing work here on the test thread, and get() then waits for its
        // outcome.
        stopper.run();
        stopper.get();

        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(avi, 0));
        assertEquals("AVI ", fourcc(avi, 8));
        // The RIFF size field counts everything after its own 8-byte header.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        // Offset 32 is the first field of the AVI main header: 1,000,000 µs / 10 fps = 100,000.
        // Offset 48 is the total frame count, and offsets 64 and 68 are the width and height.
        assertEquals(100_000, avi.getInt(32), "microseconds per frame at 10 fps");
        int frames = avi.getInt(48);
        assertTrue(frames >= 3, "about 10 frames expected, got " + frames);
        assertEquals(64, avi.getInt(64));
        assertEquals(48, avi.getInt(68));

        int movi = indexOf(avi, "movi");
        // The list size at movi − 4 counts from the "movi" code itself, so adding it to that
        // offset lands just past the list.
        int idx1 = movi + avi.getInt(movi - 4); // the index follows the movi list
        assertEquals("idx1", fourcc(avi, idx1));
        // Each idx1 entry holds four 4-byte fields, so the index size is frames × 16.
        assertEquals(frames * 16, avi.getInt(idx1 + 4), "one index entry per frame");
        // idx1 + 8 is the first entry; its third field (+8) is the chunk offset, counted from the
        // "movi" code.
        int firstChunk = movi + avi.getInt(idx1 + 8 + 8);
        assertEquals("00dc", fourcc(avi, firstChunk));
        // The chunk length sits 4 bytes after the "00dc" code and the JPEG data 8 bytes after it.
        byte[] jpeg = new byte[avi.getInt(firstChunk + 4)];
        avi.get(firstChunk + 8, jpeg);
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertNotNull(frame, "the chunk is a JPEG");
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        assertGreen(frame);
    }

    @Test
    void theAviKeepsItsFixedRateByRepeatingAndDroppingFrames() throws Exception {
        File file = dir.resolve("rate.avi").toFile();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // At 10 fps a slot is 100 ms, counted from the first timestamp.
        MjpegAviWriter writer = new MjpegAviWriter(file, 64, 48, 10);
        writer.addFrame(image, 1000); // slot 0
        writer.addFrame(image, 1020); // slot 0 again: dropped
        writer.addFrame(image, 1300); // slot 3: the first frame fills slots 0 to 2
        writer.finish(100);           // the last frame lasts one slot

        // Slots 0 to 2 come from the first frame and slot 3 from the third frame, which makes 4.
        assertEquals(4, writer.getFrameCount());
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(4, avi.getInt(48));
    }

    @Test
    void theMovWriterWritesJpegSamplesWithTheirDurations() throws Exception {
        File file = dir.resolve("take.mov").toFile();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        greenComponent().paint(image.getGraphics());
        MjpegMovWriter writer = new MjpegMovWriter(file, 64, 48);
        writer.addFrame(image, 5000);
        // The first frame thus lasts 1 ms, from 5000 to 5001.
        writer.addFrame(image, 5000); // same timestamp: pushed 1 ms on
        // The second frame lasts from 5001 to 5120, which is 119 ms.
        writer.addFrame(image, 5120);
        writer.finish(40);

        try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
            DemuxerTrack track = MP4Demuxer.createMP4Demuxer(in).getVideoTracks().get(0);
            long[] durations = new long[3];
            for (int i = 0; i < 3; i++) {
                Packet p = track.nextFrame();
                assertNotNull(p, "sample " + i);
                // Converts the duration from track timescale units to milliseconds, rounded.
                durations[i] = Math.round(p.getDuration() * 1000.0 / p.getTimescale());
                if (i == 0) {
                    byte[] jpeg = new byte[p.getData().remaining()];
                    p.getData().get(jpeg);
                    assertGreen(ImageIO.read(new ByteArrayInputStream(jpeg)));
                }
            }
            // Exactly three samples were written.
            assertEquals(null, track.nextFrame());
            assertEquals(1, durations[0]);
            assertEquals(119, durations[1]);
            assertEquals(40, durations[2]);
        }
    }

    @Test
    void theMp4WriterWritesOneH264SamplePerFrame() throws Exception {
        File file = dir.resolve("take.mp4").toFile();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        greenComponent().paint(image.getGraphics());
        Mp4FrameWriter writer = new Mp4FrameWriter(file, 64, 48);
        // Four frames 40 ms apart; finish(40) gives the last one 40 ms too.
        for (int i = 0; i < 4; i++) writer.addFrame(image, 1000 + 40L * i);
        writer.finish(40);

        try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
            DemuxerTrack track = MP4Demuxer.createMP4Demuxer(in).getVideoTracks().get(0);
            assertEquals(4, track.getMeta().getTotalFrames());
            Packet first = track.nextFrame();
            // The first sample must be a key frame.
            assertEquals(Packet.FrameType.KEY, first.getFrameType());
            assertEquals(40, Math.round(first.getDuration() * 1000.0 / first.getTimescale()));
        }
    }

    private static void assertGreen(BufferedImage frame) {
        // Samples the centre pixel with wide bounds, so JPEG loss still passes while pure green is
        // required.
        Color c = new Color(frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2));
        assertTrue(c.getGreen() > 200 && c.getRed() < 60 && c.getBlue() < 60, "pixel " + c);
    }

    private static String fourcc(ByteBuffer b, int at) {
        byte[] s = new byte[4];
        // The absolute get leaves the buffer position alone, so reads can jump freely.
        b.get(at, s);
        return new String(s, StandardCharsets.US_ASCII);
    }

    /**
     * Scans byte by byte for the first match; a missing code fails the test with an
     * AssertionError.
     */
    private static int indexOf(ByteBuffer b, String fourcc) {
        for (int i = 0; i + 4 <= b.capacity(); i++) {
            if (fourcc(b, i).equals(fourcc)) return i;
        }
        throw new AssertionError(fourcc + " not found");
    }
}
