package de.quavario.studio.videoRecording;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The supported (selectable) recording formats. New formats are added here.
 * <p>
 * A format only chooses the file extension and opens the matching
 * {@link FrameSink}; the frame loop does not know anything about codecs.
 */
public enum VideoFormat {

	/**
	 * Motion JPEG. The container depends on the platform: <b>.mov</b> on macOS
	 * and <b>.avi</b> on all other systems.
	 */
	MOTION_JPEG("Motion JPEG", isMac() ? "mov" : "avi") {
		// The same platform check as the extension, so a .mov file always gets a MOV writer and an
		// .avi file an AVI writer.
		@Override
		public FrameSink open(File file, int width, int height, int fps) throws IOException {
			return isMac() ? new MjpegMovWriter(file, width, height)
			               : new MjpegAviWriter(file, width, height, fps);
		}
	},

	/**
	 * H.264 in an MP4 container. Small files that play everywhere, but the colours
	 * may not be exact on detailed maps.
	 */
	MP4_H264("MP4 (H.264)", "mp4") {
		@Override
		public FrameSink open(File file, int width, int height, int fps) throws IOException {
			return new Mp4FrameWriter(file, width, height);
		}
	};

	static boolean isMac() {
		// A missing os.name property counts as not macOS.
		return System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
	}

	private final String label;
	private final String extension;

	VideoFormat(String label, String extension) {
		this.label = label;
		this.extension = extension;
	}

	/** Opens a {@link FrameSink} for this format. The caller has to finish or abort it. */
	public abstract FrameSink open(File file, int width, int height, int fps) throws IOException;

	/** The human-readable name, e.g. {@code "Motion JPEG"}. */
	public String getLabel() {
		return label;
	}

	/** The file extension without the dot, e.g. {@code "mov"}. */
	public String getExtension() {
		return extension;
	}

	/**
	 * Returns {@code file} unchanged if it already carries this format's extension,
	 * or {@code file} with the extension appended otherwise.
	 */
	public File withExtension(File file) {
		// The check ignores case, so "clip.MOV" is kept as it is, while "clip" becomes "clip.mov".
		return file.getName().toLowerCase(java.util.Locale.ROOT).endsWith("." + extension)
				? file : new File(file.getPath() + "." + extension);
	}

}
