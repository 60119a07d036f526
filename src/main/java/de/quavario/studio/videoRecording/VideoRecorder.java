package de.quavario.studio.videoRecording;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Captures a Swing component, frame by frame, into a video file.
 * <p>
 * Architecture: a <b>capture thread</b> produces frames at a fixed rate and
 * hands them to an <b>encoder thread</b> through a queue. With
 * {@code CaptureMethod.COMPONENT_PAINT} it renders the component on the EDT.
 * With {@code CaptureMethod.SCREEN_GRAB} it grabs the screen without blocking the
 * EDT. <b>When stopping,</b> it uses a Poison Pill to guarantee that all captured
 * frames are encoded before the video is closed.
 */
public class VideoRecorder {

	/** Method used to capture the video frames. */
	public enum CaptureMethod {
		/** Paints the component manually on the EDT (can lag, but obscurations don't matter). */
		COMPONENT_PAINT,
		/** Grabs the screen with java.awt.Robot (smooth, but obscurations matter). */
		SCREEN_GRAB
	}

	private final CaptureMethod captureMethod;

	/** Seconds since the recording started, or 0 when not recording. */
	public long getRecordedSeconds() {
		if (!recording) return 0;
		return (System.nanoTime() - startNanos) / 1_000_000_000L;
	}

	private final VideoFormat format;

	private volatile boolean recording = false;
	private Thread captureThread;
	private Thread encodeThread;
	private FrameSink writer;

	private volatile BlockingQueue<Frame> frameQueue;

	private volatile long startNanos;
	private volatile Throwable encoderFailure;
	
	private int currentFps = 30;

	/** A captured frame and the time in ms (since recording start). */
	private record Frame(BufferedImage image, long millis) {}
	
	private final Frame POISON_PILL = new Frame(new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR), 0L);

	public VideoRecorder(CaptureMethod method, VideoFormat format) {
		this.captureMethod = method;
		this.format = format;
	}

	public VideoRecorder(CaptureMethod method) {
		this(method, VideoFormat.MOTION_JPEG);
	}

	public VideoRecorder() {
		this(CaptureMethod.COMPONENT_PAINT);
	}

	public VideoFormat getFormat() {
		return format;
	}

	/** True while we're recording. */
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Starts recording.
	 * <p>
	 * The {@code targetComponent} is read for its size, screen position and
	 * background, and painted or grabbed from the screen. This call returns immediately.
	 *
	 * @param targetComponent the component to be captured.
	 * @param outputFile      the target video file.
	 * @param fps             target framerate (e.g. 30).
	 * @throws IOException  if the file cannot be created.
	 */
	public void startRecording(Component targetComponent, File outputFile, int fps) throws IOException {
		if (recording) {
			throw new IllegalStateException("Recording is already in progress.");
		}

		// === PHASE 1: Prepare state (on EDT) ===

		// Frame size is locked at the start and made even.
		// The component should not be resized while recording.
		int tempWidth = targetComponent.getWidth();
		int tempHeight = targetComponent.getHeight();
		// Odd sizes are rounded down to the next even number, e.g. 801x601 becomes 800x600; a
		// width of 1 becomes 0.
		int width = tempWidth % 2 != 0 ? tempWidth - 1 : tempWidth;
		int height = tempHeight % 2 != 0 ? tempHeight - 1 : tempHeight;
		currentFps = fps;

		// Open selected format's sink
		this.writer = this.format.open(outputFile, width, height, fps);

		// BlockingQueue reserved for 2 seconds to prevent bursts from blocking the capture
		this.frameQueue = new LinkedBlockingQueue<>(fps * 2);
		// The queue, start time and failure are reset before the flag is set, because the capture
		// thread reads all of them once it sees recording.
		this.startNanos = System.nanoTime();
		this.encoderFailure = null;
		this.recording = true;
		
		// Robot is instantiated here (on the current thread)
		Robot tempRobot = null;
		if (captureMethod == CaptureMethod.SCREEN_GRAB) {
			try {
				tempRobot = new Robot();
			} catch (AWTException e) {
				System.err.println("Failed to initialize Robot. Falling back to COMPONENT_PAINT.");
				e.printStackTrace();
			}
		}
		final Robot robot = tempRobot;
		// Each session keeps its own queue, sink and start time, so threads of an earlier
		// session never touch a later one.
		final BlockingQueue<Frame> queue = this.frameQueue;
		final FrameSink sink = this.writer;
		final long start = this.startNanos;

		// === PHASE 2: CAPTURE THREAD ===
		this.captureThread = new Thread(() -> {
			// Integer division, so 30 fps gives 33 ms per frame; rates above 1000 give 0 and the
			// loop runs without sleeping.
			long frameDelayMs = 1000 / fps;
			while (recording && frameQueue == queue) {
				long startTime = System.currentTimeMillis();
				try {
					BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
					long[] takenNanos = { System.nanoTime() };

					// A null robot means Robot creation failed, so this mode quietly falls back to
					// painting the component on the EDT.
					if (captureMethod == CaptureMethod.SCREEN_GRAB && robot != null) {
						// Grab the component's exact screen position safely on EDT
						final java.awt.Point[] screenLoc = new java.awt.Point[1];
						final java.awt.Dimension[] nowSize = new java.awt.Dimension[1];
						final java.awt.Color[] background = new java.awt.Color[1];
						try {
							SwingUtilities.invokeAndWait(() -> {
								try {
									if (targetComponent.isShowing()) {
										screenLoc[0] = targetComponent.getLocationOnScreen();
										nowSize[0] = targetComponent.getSize();
										background[0] = targetComponent.getBackground();
									}
								} catch (Exception ignored) {}
							});
						} catch (Exception ignored) {}

						// When the component is not showing or the EDT call failed, the frame
						// stays as created, all black, but is still queued.
						if (screenLoc[0] != null) {
							// Intersect the CAPTURE TIME size with frame size to avoid grabbing out of bounds!
							Rectangle captureRect = captureRectangle(screenLoc[0], nowSize[0], width, height);

							Graphics2D g2d = frame.createGraphics();
							// The frame is only cleared when the live component is smaller than
							// the frame, so uncovered areas show its background instead of black.
							if (captureRect.width < width || captureRect.height < height) {
								g2d.setColor(background[0] != null ? background[0] : java.awt.Color.BLACK);
								g2d.fillRect(0, 0, width, height);
							}
							if (!captureRect.isEmpty()) {
								// Only the grab is timed — it samples live screen content.
								takenNanos[0] = System.nanoTime();
								BufferedImage screenGrab = robot.createScreenCapture(captureRect);
								g2d.drawImage(screenGrab, 0, 0, captureRect.width, captureRect.height, null);
							}
							g2d.dispose();
						}
					} else {
						// Default mode: paint component on EDT
						SwingUtilities.invokeAndWait(() -> {
							takenNanos[0] = System.nanoTime();
							Graphics2D g2d = frame.createGraphics();
							
							g2d.setColor(targetComponent.getBackground());
							g2d.fillRect(0, 0, width, height);

							targetComponent.paint(g2d);
							g2d.dispose();
						});
					}

					// Queue with timestamp. Time-based back-pressure (200ms) avoids busy-spinning.
					Frame f = new Frame(frame, (takenNanos[0] - start) / 1_000_000L);
					// The loop also ends when recording stops or the encoder fails, so a full
					// queue can never keep the capture thread alive; that frame is then dropped.
					while (recording && frameQueue == queue && encoderFailure == null
							&& !queue.offer(f, 200, TimeUnit.MILLISECONDS)) {
						// Queue is full for 200ms, encoder might be busy. Keep waiting if recording.
					}

					// Calculate elapsed time and sleep to maintain exact FPS
					long elapsedTime = System.currentTimeMillis() - startTime;
					long sleepTime = frameDelayMs - elapsedTime;
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
					}
				} catch (Exception e) {
					// Errors are only reported while still recording
					if (recording) {
						e.printStackTrace();
					}
				}
			}
			// Capture is finished. Frames might still be waiting in the queue to be encoded!
			// Send the Poison Pill to tell the encode thread to finish its job.
			try {
				// Time-based back-pressure so a failed encoder can't block the capture thread forever
				while (encoderFailure == null && !queue.offer(POISON_PILL, 200, TimeUnit.MILLISECONDS)) {
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "Video-Capture-Thread");		

		// === PHASE 3: ENCODE THREAD ===
		this.encodeThread = new Thread(() -> {
			try {
				while (true) {
					// Blocks until a frame is available
					Frame frame = queue.take();

					// The Poison Pill! The capture thread is finished.
					// We can now safely finish the writer and stop this thread.
					if (frame == POISON_PILL) {
						// The last frame's duration is one frame interval, e.g. 33 ms at 30 fps;
						// max guards against a zero fps.
						sink.finish(1000L / Math.max(1, fps));
						break;
					}

					sink.addFrame(frame.image(), frame.millis());
				}
			} catch (Throwable e) {
				// A dead writer would let the capture thread block on the full queue
				// (recording never ends). Stop it instead and keep the cause for stopRecording().
				e.printStackTrace();
				// The failure is stored before recording is cleared so the capture thread's loops
				// see a non-null failure and give up offering.
				encoderFailure = e;
				recording = false;
				// Clearing drops queued frames and frees space so a capture thread stuck in offer
				// can finish.
				queue.clear();
				sink.abort();
			}
		}, "Video-Encode-Thread");

		// Start both threads
		this.encodeThread.start();
		this.captureThread.start();
	}

	/**
	 * Computes the on-screen rectangle for one capture pass: where the component
	 * stands on screen right now ({@code location}), intersected with its CURRENT
	 * size ({@code size}) and with the frame size ({@code width}/{@code height}).
	 * A {@code null} size means the full frame size is used.
	 */
	static Rectangle captureRectangle(java.awt.Point location, java.awt.Dimension size, int width, int height) {
		// Negative sizes are clamped to 0, which gives an empty rectangle and skips the grab.
		int w = size == null ? width : Math.max(0, Math.min(width, size.width));
		int h = size == null ? height : Math.max(0, Math.min(height, size.height));
		return new Rectangle(location.x, location.y, w, h);
	}

	/**
	 * Stops recording and returns a SwingWorker.
	 * The actual 'join()' calls are moved into the doInBackground() method to avoid blocking the Swing EDT.
	 */
	public SwingWorker<Void, Void> stopRecording() {
		// Only the flag is cleared here; the capture thread then sends the poison pill, so every
		// queued frame is still encoded before finish.
		recording = false;
		final Thread captureThread = this.captureThread;
		final Thread encodeThread = this.encodeThread;
		return new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				if (captureThread != null) {
					// Capture is joined first because it is the one that sends the pill the
					// encoder waits for.
					captureThread.join();
				}
				if (encodeThread != null) {
					encodeThread.join();
				}
				// An encoder failure must not be reported as a successful export
				if (encoderFailure != null) {
					// Thrown here, the exception reaches callers through the worker's get().
					throw new IOException("Video encoding failed: " + encoderFailure, encoderFailure);
				}
				return null;
			}
		};
	}
}
