package de.quavario.studio.videoRecording;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Encodes video frames to JPEG for the MJPEG sinks. One ImageIO JPEG writer is kept for the
 * whole take and released by {@link #dispose()}.
 */
final class JpegFrames {

    /** JPEG quality of every frame (0..1). */
    private static final float QUALITY = 0.9f;

    private final ImageWriter writer;
    private final ImageWriteParam param;

    /** Reused RGB copy for frames the JPEG writer cannot take as they are (e.g. with alpha). */
    private BufferedImage rgb;

    JpegFrames() {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IllegalStateException("No JPEG image writer available");
        }
        writer = writers.next();
        param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(QUALITY);
    }

    /** @return the JPEG bytes of {@code frame}. */
    byte[] encode(BufferedImage frame) throws IOException {
        BufferedImage image = frame;
        if (frame.getType() != BufferedImage.TYPE_INT_RGB && frame.getType() != BufferedImage.TYPE_3BYTE_BGR) {
            if (rgb == null || rgb.getWidth() != frame.getWidth() || rgb.getHeight() != frame.getHeight()) {
                rgb = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            }
            Graphics2D g = rgb.createGraphics();
            try {
                g.drawImage(frame, 0, 0, null);
            } finally {
                g.dispose();
            }
            image = rgb;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256 * 1024);
        try (ImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.setOutput(null);
        }
        return bytes.toByteArray();
    }

    /** Releases the writer; no {@link #encode} after this call. */
    void dispose() {
        writer.dispose();
    }
}
