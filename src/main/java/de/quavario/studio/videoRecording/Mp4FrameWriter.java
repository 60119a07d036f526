/*
 * Encodes timestamped frames to H.264 with JCodec and muxes them into an MP4 with millisecond
 * timestamps. Each frame is converted from packed BGR into one reused YUV 4:2:0 picture in
 * limited-range BT.709, then encoded at a constant QP by an encoder that also writes BT.709
 * signaling into the SPS. If the output buffer overflows, the encoder is rebuilt at a coarser QP
 * and the frame is encoded again. A frame's packet is held until the next frame's pts fixes its
 * duration, so finish must run after the last addFrame to write it.
 */
package de.quavario.studio.videoRecording;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.codecs.h264.io.model.VUIParameters;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * One MP4 sink per camera take (H.264 + JCodec muxer), driven by timestamped
 * frames with variable frame rate.
 * <p>
 * Quality: constant QP. Frames that overflow the encoder buffer are encoded
 * again at a coarser QP; frames above 4 bits per pixel coarsen the QP for the
 * rest of the take.
 * <p>
 * Frames are converted from BGR images to limited-range (TV range) BT.709
 * YUV 4:2:0, and the bitstream signals BT.709.
 */
public final class Mp4FrameWriter implements FrameSink {

    static final int TIMESCALE = 1000; // pts in milliseconds

    /** Default GOP length in frames. */
    public static final int DEFAULT_KEY_INTERVAL = 10;

    /** Default constant QP. */
    public static final int DEFAULT_QP = 18;

    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final MuxerTrack track;
    /** Replaced whenever the QP changes. */
    private H264Encoder encoder;
    private final int keyInterval;
    /** Working QP; raised when frames get too large. */
    private int qp;

    private final int width, height;
    /**
     * A single picture reused for every frame, so the conversion overwrites the previous frame's
     * planes.
     */
    private final Picture yuv;

    /** Encoder output buffer — allocated on the first frame. */
    private ByteBuffer buffer;

    /** H.264 data of the newest frame — written once the next frame's pts is known. */
    private ByteBuffer pendingData;
    private boolean pendingKey;
    private long pendingTimestamp;
    private int frameNo;

    /** Timestamp of the first written frame — the file starts at t = 0. */
    private long firstTimestamp = -1;

    /** Coarsest QP the writer falls back to. */
    static final int MAX_QP = 42;

    /**
     * Sink at the default settings ({@linkplain #DEFAULT_KEY_INTERVAL GOP 10},
     * {@linkplain #DEFAULT_QP QP 18}).
     *
     * @param file   the file the muxer writes to
     * @param width  frame width in pixels (must be even — 4:2:0 chroma)
     * @param height frame height in pixels (must be even)
     */
    public Mp4FrameWriter(File file, int width, int height) throws IOException {
        this(file, width, height, DEFAULT_KEY_INTERVAL, DEFAULT_QP);
    }

    /** Sink with explicit GOP length and QP. */
    public Mp4FrameWriter(File file, int width, int height, int keyInterval, int qp) throws IOException {
        // Odd sizes are rejected because every chroma sample covers a 2x2 pixel block.
        if ((width % 2) != 0 || (height % 2) != 0) {
            throw new IllegalArgumentException("odd size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.channel = NIOUtils.writableChannel(file);
        try {
            this.muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        } catch (IOException e) {
            abort();
            throw e;
        }
        this.keyInterval = Math.max(1, keyInterval);
        this.qp = qp;
        this.encoder = newEncoder();
        this.yuv = Picture.create(width, height, ColorSpace.YUV420J);
        this.track = muxer.addVideoTrack(
                Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
    }

    /**
     * Adds one frame with its timestamp in milliseconds. Timestamps are
     * clamped to be strictly increasing.
     *
     * @param frame the image, any color type (TYPE_3BYTE_BGR preferred)
     */
    @Override
    public void addFrame(BufferedImage frame, long recordOffsetMs) throws IOException {
        if (firstTimestamp < 0) {
            firstTimestamp = recordOffsetMs;
        }
        long pts = Math.max(pendingData == null ? 0 : pendingTimestamp + 1,
                recordOffsetMs - firstTimestamp);
        // The held frame is written before the new one is encoded, now that the gap to the new pts
        // gives its duration.
        flushPending(pts - pendingTimestamp);

        // The conversion reads the raster bytes directly as B, G, R triples, so any other image
        // type is first redrawn into a TYPE_3BYTE_BGR copy.
        BufferedImage bgr = frame.getType() == BufferedImage.TYPE_3BYTE_BGR ? frame : toBgr(frame);
        byte[] data = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
        toTvRangeBt709(data, bgr.getWidth(), width, height,
                yuv.getPlaneData(0), yuv.getPlaneData(1), yuv.getPlaneData(2));
        // Allocated once on the first frame and reused afterwards. For 1920x1080 the floor is
        // 1920*1080*2 + 65536 = 4,212,736 bytes, unless JCodec estimates more.
        if (buffer == null) {
            buffer = ByteBuffer.allocate(outputBufferSize(width, height, encoder.estimateBufferSize(yuv)));
        }
        VideoEncoder.EncodedFrame ef;
        // Encoding repeats until it fits. From QP 18 the retries run at 24, 30, 36 and 42, and an
        // overflow at 42 is rethrown to the caller.
        while (true) {
            buffer.clear();
            try {
                ef = encoder.encodeFrame(yuv, buffer);
                break;
            } catch (BufferOverflowException tooDetailed) {
                // Frame too detailed for the buffer: coarsen and encode it again.
                if (qp >= MAX_QP) {
                    throw tooDetailed;
                }
                qp = Math.min(MAX_QP, qp + 6);
                encoder = newEncoder();
            }
        }
        ByteBuffer nal = ef.getData();
        // width * height / 2 bytes is 4 bits per pixel, for example 460,800 bytes at 1280x720.
        // Only later frames use the raised QP. This frame keeps its encoding.
        if (nal.remaining() > width * height / 2 && qp < MAX_QP) {
            // More than 4 bits per pixel: coarsen for the rest of the take.
            qp = Math.min(MAX_QP, qp + 2);
            encoder = newEncoder();
        }
        // The data is copied so the held packet does not depend on buffer, which the next encode
        // clears and refills.
        ByteBuffer copy = ByteBuffer.allocate(nal.remaining());
        copy.put(nal.duplicate()).flip();
        pendingData = copy;
        pendingKey = ef.isKeyFrame();
        pendingTimestamp = pts;
    }

    /** Constant-QP encoder with the configured GOP length and BT.709 signaling. */
    private H264Encoder newEncoder() {
        H264Encoder e = new Bt709Encoder(new ConstantQp(qp));
        e.setKeyInterval(keyInterval);
        return e;
    }

    /**
     * Packet buffer for one frame: jcodec's own estimate when it is larger,
     * otherwise two bytes per pixel plus 64 KiB.
     */
    static int outputBufferSize(int width, int height, int jcodecEstimate) {
        return Math.max(jcodecEstimate, width * height * 2 + 65536);
    }

    /** Closes the file without finalizing. */
    @Override
    public void abort() {
        try {
            channel.close();
        } catch (IOException ignored) {
            // nothing to salvage
        }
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
            channel.close();
        }
    }

    /**
     * Counts packets handed to the track. The held frame is only counted after the next addFrame
     * or finish.
     */
    public int getFrameCount() {
        return frameNo;
    }

    /** Current working QP: equal to the requested one unless it has been coarsened. */
    public int getQp() {
        return qp;
    }

    /** Writes the buffered frame for {@code durationMs} (no-op before the first frame). */
    private void flushPending(long durationMs) throws IOException {
        if (pendingData == null) {
            return;
        }
        // The key/inter flag comes from the encoder's own result for that frame.
        track.addFrame(Packet.createPacket(pendingData, pendingTimestamp, TIMESCALE,
                Math.max(1, durationMs), frameNo++,
                pendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        pendingData = null;
    }

    /**
     * Packed 3-byte BGR (row stride {@code stride} pixels) to planar YUV420
     * limited range (16-235 luma, 16-240 chroma) in BT.709, stored as signed
     * bytes (value - 128). Even dimensions required.
     */
    static void toTvRangeBt709(byte[] bgr, int stride, int w, int h, byte[] y, byte[] u, byte[] v) {
        for (int row = 0; row < h; row++) {
            // The input stride is the source image width, so a wider raster row is skipped
            // correctly. The output luma plane is packed at width w.
            int in = row * stride * 3;
            int out = row * w;
            for (int col = 0; col < w; col++, in += 3) {
                int b = bgr[in] & 0xFF;
                int g = bgr[in + 1] & 0xFF;
                int r = bgr[in + 2] & 0xFF;
                // Planes hold value - 128 as a signed byte. White maps to 235 and is stored as
                // 107, and black maps to 16 and is stored as -112.
                y[out + col] = (byte) (luma(r, g, b) - 128);
            }
        }
        int cw = w / 2;
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < cw; col++) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < 2; dy++) {
                    // in points to the left pixel of one row of the 2x2 block, and +3 to +5 are
                    // the right pixel. Four pixels are summed per channel, then averaged.
                    int in = ((2 * row + dy) * stride + 2 * col) * 3;
                    b += (bgr[in] & 0xFF) + (bgr[in + 3] & 0xFF);
                    g += (bgr[in + 1] & 0xFF) + (bgr[in + 4] & 0xFF);
                    r += (bgr[in + 2] & 0xFF) + (bgr[in + 5] & 0xFF);
                }
                // Dividing B - Y by 2(1 - KB), or R - Y by 2(1 - KR), gives a range of plus or
                // minus 127.5. Scaling that by 224/255 gives plus or minus 112 around 128, so grey
                // gives 128, stored as 0.
                double rf = r / 4.0, gf = g / 4.0, bf = b / 4.0;
                double ey = KR * rf + KG * gf + KB * bf;
                // 0..255 chroma scaled to the 16-240 studio range (x 224/255)
                u[row * cw + col] = (byte) (clamp(Math.round(128 + 0.8784313725490196 * (bf - ey) / (2 * (1 - KB)))) - 128);
                v[row * cw + col] = (byte) (clamp(Math.round(128 + 0.8784313725490196 * (rf - ey) / (2 * (1 - KR)))) - 128);
            }
        }
    }

    /** 8-bit luma to limited range (0..255 mapped onto 16..235). */
    static int luma(int r, int g, int b) {
        // 0.8588... is 219/255, so full-range luma 0 maps to 16 and 255 maps to 235.
        return clamp(Math.round(16 + 0.8588235294117647 * (KR * r + KG * g + KB * b)));
    }

    private static final double KR = 0.2126;    // ITU-R BT.709
    private static final double KG = 0.7152;
    private static final double KB = 0.0722;

    private static int clamp(long x) {
        return (int) Math.max(0, Math.min(255, x));
    }

    /** Converts any image to packed BGR in the same size. */
    private static BufferedImage toBgr(BufferedImage src) {
        BufferedImage bgr = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = bgr.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return bgr;
    }

    /** Rate control with the same QP for every picture, kept within 10..51. */
    static final class ConstantQp implements RateControl {
        private final int qp;

        ConstantQp(int qp) {
            // The clamp applies only to the QP given to this rate control. The writer's own qp
            // field keeps the requested value.
            this.qp = Math.max(10, Math.min(51, qp));
        }

        @Override
        public int startPicture(Size sz, int maxSize, SliceType sliceType) {
            // The same QP is used for every picture and slice type. accept returns 0, so the QP is
            // never adjusted within a picture.
            return qp;
        }

        @Override
        public int initialQpDelta() {
            return 0;
        }

        @Override
        public int accept(int bits) {
            return 0;
        }
    }

    /**
     * H.264 encoder whose SPS carries VUI signaling for limited-range BT.709
     * (video_format 5, video_full_range_flag 0, primaries/transfer/matrix 1).
     */
    static final class Bt709Encoder extends H264Encoder {
        Bt709Encoder(RateControl rc) {
            super(rc);
        }

        @Override
        public SeqParameterSet initSPS(Size sz) {
            SeqParameterSet sps = super.initSPS(sz);
            // Any VUI the base SPS already has is kept and only its colour fields are overwritten.
            VUIParameters vui = sps.vuiParams != null ? sps.vuiParams : new VUIParameters();
            vui.videoSignalTypePresentFlag = true;
            vui.videoFormat = 5; // unspecified
            vui.videoFullRangeFlag = false;
            vui.colourDescriptionPresentFlag = true;
            vui.colourPrimaries = 1; // BT.709
            vui.transferCharacteristics = 1;
            vui.matrixCoefficients = 1;
            sps.vuiParams = vui;
            return sps;
        }
    }
}
