/*
 * Collects the framerate, capture method and video format in a modal dialog and, on confirmation,
 * packs them into a Settings object that holds a new, not yet started VideoRecorder. The static
 * show method finds the owning frame, blocks in setVisible until the dialog is disposed, and then
 * returns the result field, which stays null unless the start button ran. Only the chosen format
 * is stored in user preferences and restored as the initial choice next time; the framerate always
 * starts at 30 and the capture method at screen grab.
 */
package de.quavario.studio.videoRecording;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog shown before video recording starts.
 * It lets the user pick the target framerate, the capture method and the video format.
 * <p>
 * Cancelling returns {@code null}.
 */
public class VideoRecordingSettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Settings takes its format from the recorder, so the two always agree; a null recorder makes
	 * the constructor throw a NullPointerException.
	 */
	public static class Settings {
		public final VideoRecorder recorder;
		public final int fps;
		public Settings(VideoRecorder recorder, int fps) {
			this.recorder = recorder;
			this.fps = fps;
			this.format = recorder.getFormat();
		}

		public final VideoFormat format;

	}

	/**
	 * Per-user preference node under this package; PREF_FORMAT holds the enum name of the last
	 * confirmed format.
	 */
	private static final java.util.prefs.Preferences PREFS =
		java.util.prefs.Preferences.userNodeForPackage(VideoRecordingSettingsDialog.class);
	private static final String PREF_FORMAT = "videoFormat";

	/**
	 * Set only by the start button's listener; cancelling or closing the window leaves it null,
	 * which show() returns.
	 */
	private Settings result = null;

	private JSpinner fpsSpinner;
	private JRadioButton radioDirectRender;
	private JRadioButton radioScreenGrab;
	
	private JRadioButton radioMjpeg;
	private JRadioButton radioMp4;
	
	private VideoRecordingSettingsDialog(Frame owner) {
		super(owner, "Video Export", true);
		setLayout(new BorderLayout());
		setResizable(false);

		// ==========================================
		// 1. Header
		// ==========================================
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.setBorder(new EmptyBorder(15, 20, 15, 20));
		JLabel titleLabel = new JLabel("Recording Settings");
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
		headerPanel.add(titleLabel, BorderLayout.WEST);
		add(headerPanel, BorderLayout.NORTH);

		// ==========================================
		// 2. Settings Form (GridBagLayout)
		// ==========================================
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(new EmptyBorder(0, 20, 10, 20));
		GridBagConstraints gbc = new GridBagConstraints();
		
		gbc.insets = new Insets(5, 0, 10, 0); 
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;

		// --- FPS Row ---
		JPanel fpsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JLabel fpsLabel = new JLabel("Target Framerate (FPS): ");
		fpsPanel.add(fpsLabel);
		fpsPanel.add(Box.createHorizontalStrut(15)); // Abstand
		
		// Starts at 30 and allows 1 to 60 in steps of 1, so the recorder never gets fps 0, which
		// would break its 1000 / fps frame delay and its fps * 2 queue capacity.
		SpinnerNumberModel fpsModel = new SpinnerNumberModel(30, 1, 60, 1);
		fpsSpinner = new JSpinner(fpsModel);
		fpsSpinner.setPreferredSize(new java.awt.Dimension(80, 26));
		fpsPanel.add(fpsSpinner);
		
		gbc.gridy = 0;
		mainPanel.add(fpsPanel, gbc);

		// --- Trennlinie ---
		gbc.gridy = 1;
		gbc.insets = new Insets(5, 0, 15, 0);
		mainPanel.add(new JSeparator(), gbc);

		// --- Capture Method Section ---
		gbc.gridy = 2;
		gbc.insets = new Insets(0, 0, 5, 0);
		JLabel methodHeader = new JLabel("Capture Method:");
		methodHeader.setFont(methodHeader.getFont().deriveFont(Font.BOLD));
		mainPanel.add(methodHeader, gbc);

		String widthStyle = "width: 280px;"; 
		
		radioScreenGrab = new JRadioButton("<html><div style='" + widthStyle + "'>" +
				"<b>Smooth Capture (Recommended)</b><br>" +
				"<span style='color: #777777; font-size: 90%;'>" +
				"Takes screenshots of the UI. Zero stuttering, but overlapping OS windows will be visible in the video. " +
				"Requires some processing time after stopping the recording." +
				"</span></div></html>");
		// Screen grab is selected on every opening because the capture method is not stored.
		radioScreenGrab.setSelected(true); 

		radioDirectRender = new JRadioButton("<html><div style='" + widthStyle + "'>" +
				"<b>Internal Rendering</b><br>" +
				"<span style='color: #777777; font-size: 90%;'>" +
				"Forces the map to render internally. Perfect accuracy, but may cause " +
				"the app to stutter while recording." +
				"</span></div></html>");

		ButtonGroup group = new ButtonGroup();
		group.add(radioScreenGrab);
		group.add(radioDirectRender);

		gbc.gridy = 3;
		gbc.insets = new Insets(0, 0, 10, 0);
		mainPanel.add(radioScreenGrab, gbc);
		
		gbc.gridy = 4;
		mainPanel.add(radioDirectRender, gbc);

		// --- Trennlinie ---
		gbc.gridy = 5;
		gbc.insets = new Insets(5, 0, 15, 0);
		mainPanel.add(new JSeparator(), gbc);

		// --- Video Format Section ---
		gbc.gridy = 6;
		gbc.insets = new Insets(0, 0, 5, 0);
		JLabel formatHeader = new JLabel("Video Format:");
		formatHeader.setFont(formatHeader.getFont().deriveFont(Font.BOLD));
		mainPanel.add(formatHeader, gbc);

		// The extension comes from VideoFormat, so the label reads .mov on macOS and .avi on other
		// systems.
		radioMjpeg = new JRadioButton("<html><div style='" + widthStyle + "'>" +
				"<b>Motion JPEG (." + VideoFormat.MOTION_JPEG.getExtension() + ", Recommended)</b><br>" +
				"<span style='color: #777777; font-size: 90%;'>" +
				"Exact colors. Larger files. Plays in the system video player, PowerPoint/Keynote and " +
				"VLC; not in web browsers." +
				"</span></div></html>");
		radioMp4 = new JRadioButton("<html><div style='" + widthStyle + "'>" +
				"<b>MP4 (H.264)</b><br>" +
				"<span style='color: #777777; font-size: 90%;'>" +
				"Small files that play everywhere, but on detailed maps the colors may not be perfectly " +
				"accurate." +
				"</span></div></html>");

		// The restore step below only checks for the MP4_H264 name, so a missing, unknown or
		// Motion JPEG value selects Motion JPEG.
		ButtonGroup formatGroup = new ButtonGroup();
		formatGroup.add(radioMjpeg);
		formatGroup.add(radioMp4);

		// Restore the last used format
		boolean mp4 = VideoFormat.MP4_H264.name().equals(
				PREFS.get(PREF_FORMAT, VideoFormat.MOTION_JPEG.name()));
		(mp4 ? radioMp4 : radioMjpeg).setSelected(true);

		gbc.gridy = 7;
		gbc.insets = new Insets(0, 0, 10, 0);
		mainPanel.add(radioMjpeg, gbc);

		gbc.gridy = 8;
		mainPanel.add(radioMp4, gbc);
		
		add(mainPanel, BorderLayout.CENTER);


		// ==========================================
		// 3. Buttons
		// ==========================================
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttonPanel.setBorder(new EmptyBorder(0, 10, 10, 15));
		JButton btnCancel = new JButton("Cancel");
		JButton btnOk = new JButton("Start Recording");
		btnOk.setFont(btnOk.getFont().deriveFont(Font.BOLD));
		
		btnOk.addActionListener(e -> {
			// The model was built from int values, so the spinner value is an Integer.
			int selectedFps = (Integer) fpsSpinner.getValue();
			
			VideoRecorder.CaptureMethod method = radioScreenGrab.isSelected()
					? VideoRecorder.CaptureMethod.SCREEN_GRAB
					: VideoRecorder.CaptureMethod.COMPONENT_PAINT;
			
			// The preference is written only here, so cancelling keeps the previously stored
			// format.
			VideoFormat format = radioMp4.isSelected() ? VideoFormat.MP4_H264 : VideoFormat.MOTION_JPEG;
			PREFS.put(PREF_FORMAT, format.name());
			// The recorder is built but not started; the caller has to pass the fps from these
			// settings to startRecording.
			result = new Settings(new VideoRecorder(method, format), selectedFps);
			dispose();
		});
		
		// Disposing without setting result makes show() return null.
		btnCancel.addActionListener(e -> dispose());
		
		buttonPanel.add(btnCancel);
		buttonPanel.add(btnOk);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Pressing Enter in the dialog triggers Start Recording.
		getRootPane().setDefaultButton(btnOk);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Because the dialog is modal, setVisible returns only after one of the buttons disposes it or
	 * the window is closed; JOptionPane.getFrameForComponent falls back to a shared frame when the
	 * parent has none.
	 */
	public static Settings show(java.awt.Component parent) {
		Frame owner = JOptionPane.getFrameForComponent(parent);
		VideoRecordingSettingsDialog dialog = new VideoRecordingSettingsDialog(owner);
		dialog.setVisible(true);
		return dialog.result;
	}
}
