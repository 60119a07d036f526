/*
 * Builds a modal, fixed-size dialog with two side-by-side cards; createCard stacks labels above
 * buttons made by button, and each button runs an action on the dialog instance. The link actions
 * go through browse, which opens a web page, and the mail action builds a mailto URI from the
 * subject constant and senozonEmailBody. Both fall back to a message dialog when the desktop
 * action is unsupported or throws, so the user still sees the target. The constructor builds the
 * full component tree before pack sizes the window from preferred sizes.
 */
package de.quavario.studio.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal "Get Scenario Data" dialog showing two side-by-side cards:
 * <ul>
 * <li>free and openly licensed MATSim models from the public
 * <a href="https://github.com/matsim-scenarios">matsim-scenarios</a>
 * organisation, opened in the system browser,</li>
 * <li>calibrated, application-ready MATSim transport models from the
 * partner <a href="https://www.senozon.com">Senozon</a> (Germany, Switzerland,
 * Austria), available by e-mail.</li>
 * </ul>
 * Usage: {@code ScenarioDataDialog.show(parentWindow);} The colored buttons are
 * styled through FlatLaf client properties; the dialog is not resizable and closes with ESC.
 */
public final class ScenarioDataDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Used only to record failed desktop actions as warnings; a user-facing fallback follows each
	 * warning.
	 */
	private static final Logger log = LogManager.getLogger(ScenarioDataDialog.class);

	static final String MATSIM_SCENARIOS_URL = "https://github.com/matsim-scenarios";
	static final String SENOZON_URL = "https://www.senozon.com";
	static final String SENOZON_EMAIL = "info@senozon.com";

	/**
	 * Percent-encoded by encode before it goes into the mailto URI, and shown unencoded in the
	 * fallback text.
	 */
	static final String SENOZON_SUBJECT = "Request for application-ready MATSim transport model (via QuavaRio)";

	/** Accent color of the MATSim card (green). */
	private static final Color MATSIM_ACCENT = new Color(0x2E7D32);
	/** Accent color of the Senozon card (blue). */
	private static final Color SENOZON_ACCENT = new Color(0x1565C0);

	/**
	 * Application-modal, so while the dialog is visible it blocks input to the application's other
	 * windows.
	 */
	private ScenarioDataDialog(Window owner) {
		super(owner, "Get Scenario Data", ModalityType.APPLICATION_MODAL);
		// Disposing on close releases the window; show builds a fresh instance each time.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The vertical gap of 16 separates header, cards and footer in the BorderLayout.
		final JPanel content = new JPanel(new BorderLayout(0, 16));
		content.setBorder(new EmptyBorder(20, 22, 16, 22));

		// Heading
		final JPanel header = new JPanel();
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		header.setOpaque(false);
		final JLabel title = new JLabel("Where do you want to get your scenario from?");
		// Derived from the look-and-feel's label font, bold and 4 points larger, so it follows the
		// theme font size.
		title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4f));
		final JLabel subtitle = new JLabel(
				"From open research models to calibrated, project-ready transport models.");
		// Uses secondaryText, which falls back to gray when the look-and-feel defines no disabled
		// foreground.
		subtitle.setForeground(secondaryText());
		title.setAlignmentX(LEFT_ALIGNMENT);
		subtitle.setAlignmentX(LEFT_ALIGNMENT);
		header.add(title);
		header.add(Box.createVerticalStrut(4));
		header.add(subtitle);
		content.add(header, BorderLayout.NORTH);

		// The two cards
		final JPanel cards = new JPanel(new GridLayout(1, 2, 14, 0));
		// GridLayout(1, 2) gives both cards the same width and the same height.
		cards.setOpaque(false);
		// This card has no secondary button, so null is passed and createCard skips it.
		cards.add(createCard(
				MATSIM_ACCENT,
				"OPEN SOURCE",
				"Public MATSim Scenarios",
				"<html>The <b>matsim-scenarios</b> organisation on GitHub collects open MATSim models of cities and regions, maintained by the MATSim community. Free to download and well suited for learning, testing and research.</html>",
				new String[] {
						"Free and openly licensed",
						"Many cities and regions",
						"Community maintained" },
				button("Open matsim-scenarios on GitHub", MATSIM_ACCENT, () -> browse(MATSIM_SCENARIOS_URL)),
				null));
		// Pairs an accented mail button with a second button whose null accent keeps the default
		// look-and-feel style.
		cards.add(createCard(
				SENOZON_ACCENT,
				"PARTNER  \u00B7  SENOZON",
				"Application-Ready Transport Models",
				"<html>Our partner <b>Senozon</b> provides calibrated, application-ready MATSim transport models for professional planning and consulting projects.</html>",
				new String[] {
						"Germany, Switzerland and Austria",
						"Calibrated and ready to use",
						"Professional support" },
				button("Request a Model by Email", SENOZON_ACCENT, this::composeSenozonEmail),
				button("Visit senozon.com", null, () -> browse(SENOZON_URL))));
		content.add(cards, BorderLayout.CENTER);

		// Footer
		final JPanel footer = new JPanel(new BorderLayout());
		footer.setOpaque(false);
		final JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		footer.add(close, BorderLayout.EAST);
		content.add(footer, BorderLayout.SOUTH);

		setContentPane(content);

		// ESC closes the dialog.
		getRootPane().registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// pack sizes the window from preferred sizes; card height depends on the 250px wrapping
		// width that createCard sets for the descriptions.
		pack();
		// Raises the width to at least 720 pixels while keeping the packed height; a packed width
		// of 650 becomes 720, while 800 stays 800.
		setMinimumSize(new Dimension(Math.max(getWidth(), 720), getHeight()));
		setResizable(false);
		// Must follow pack, since centering needs the final size.
		setLocationRelativeTo(owner);
	}

	/** Shows the (modal) dialog centered on the given owner window. */
	public static void show(Window owner) {
		// Because the dialog is modal, setVisible does not return until it is closed.
		new ScenarioDataDialog(owner).setVisible(true);
	}

	// ---- card building ----

	private static JPanel createCard(Color accent, String tag, String heading, String descriptionHtml,
			String[] bullets, JButton primary, JButton secondary) {
		// Text block goes north and buttons south with a 12-pixel gap, so buttons sit at the
		// bottom when the grid stretches the card.
		final JPanel card = new JPanel(new BorderLayout(0, 12));
		// Falls back to light gray when the look-and-feel has no value for this key.
		final Color border = UIManager.getColor("Component.borderColor");
		// Outer to inner: a rounded 1px line, a 4px accent stripe on the top edge only, then 14/16
		// pixels of padding.
		card.setBorder(new CompoundBorder(
				new CompoundBorder(
						BorderFactory.createLineBorder(border != null ? border : Color.LIGHT_GRAY, 1, true),
						new MatteBorder(4, 0, 0, 0, accent)),
				new EmptyBorder(14, 16, 14, 16)));

		final JPanel top = new JPanel();
		top.setOpaque(false);
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

		final JLabel tagLabel = new JLabel(tag);
		tagLabel.setForeground(accent);
		tagLabel.setFont(tagLabel.getFont().deriveFont(Font.BOLD, tagLabel.getFont().getSize2D() - 1.5f));

		final JLabel headingLabel = new JLabel(heading);
		headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, headingLabel.getFont().getSize2D() + 2f));

		// A fixed-width div makes the HTML label wrap at 250px; this only takes effect if the text
		// starts with <html> and ends with </html>, otherwise the replaces change nothing and the
		// text does not wrap.
		final JLabel description = new JLabel(descriptionHtml
				.replace("<html>", "<html><div style='width:250px'>")
				.replace("</html>", "</div></html>"));

		// A Y_AXIS BoxLayout lines children up by their alignmentX, so all of them need the same
		// value to sit flush left.
		for (final JComponent c : new JComponent[] { tagLabel, headingLabel, description }) {
			c.setAlignmentX(LEFT_ALIGNMENT);
		}

		top.add(tagLabel);
		top.add(Box.createVerticalStrut(4));
		top.add(headingLabel);
		top.add(Box.createVerticalStrut(8));
		top.add(description);
		top.add(Box.createVerticalStrut(10));
		for (final String bullet : bullets) {
			final JLabel b = new JLabel("\u2713  " + bullet);
			b.setAlignmentX(LEFT_ALIGNMENT);
			b.setBorder(new EmptyBorder(1, 0, 1, 0));
			top.add(b);
		}
		card.add(top, BorderLayout.NORTH);

		final JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		// Primary comes before secondary; a null entry is skipped, so a card may have one or two
		// buttons.
		for (final JButton b : new JButton[] { primary, secondary }) {
			if (b == null) {
				continue;
			}
			b.setAlignmentX(LEFT_ALIGNMENT);
			// An unbounded maximum width lets BoxLayout stretch each button across the card while
			// keeping its preferred height.
			b.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height));
			// The 6-pixel strut is added only between buttons, never before the first.
			if (buttons.getComponentCount() > 0) {
				buttons.add(Box.createVerticalStrut(6));
			}
			buttons.add(b);
		}
		card.add(buttons, BorderLayout.SOUTH);

		return card;
	}

	/** A button that triggers the given action; {@code accent} makes it a colored (primary) button. */
	private static JButton button(String text, Color accent, Runnable action) {
		final JButton b = new JButton(text);
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if (accent != null) {
			// getRGB includes the alpha byte, so masking keeps only RGB; 0x2E7D32 becomes
			// "#2e7d32".
			final String hex = String.format("#%06x", accent.getRGB() & 0xFFFFFF);
			// The style string is interpreted by FlatLaf; it is set only for accented buttons.
			b.putClientProperty("FlatLaf.style",
					"background: " + hex
							+ "; foreground: #ffffff"
							+ "; borderColor: " + hex
							+ "; focusedBorderColor: " + hex
							+ "; hoverBackground: darken(" + hex + ",8%)"
							+ "; pressedBackground: darken(" + hex + ",15%)"
							+ "; font: bold");
		}
		// The action runs on the event dispatch thread, inside Swing's action event handling.
		b.addActionListener(e -> action.run());
		return b;
	}

	// ---- actions ----

	private void browse(String url) {
		try {
			// Both checks are needed because browse throws when the platform or action is
			// unsupported.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
		} catch (Exception ex) {
			// Any failure, such as a malformed URI or an I/O error, is only logged, and control
			// falls through to the message below.
			log.warn("Could not open {}: {}", url, ex.getMessage());
		}
		// Reached both when browsing is unsupported and after a failure; it shows the URL so the
		// user can open it by hand.
		JOptionPane.showMessageDialog(this,
				"Could not open the browser automatically. Please visit:\n" + url,
				"Open Webpage",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Composes a Senozon request in the user's default mail client
	 * ({@code mailto:}). If no client can be opened, a copyable fallback is shown.
	 */
	private void composeSenozonEmail() {
		// Built once so the mail client and the fallback show identical text.
		final String body = senozonEmailBody();
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				// Subject and body are each encoded separately, since they appear as query
				// parameters of the mailto URI.
				final String uri = "mailto:" + SENOZON_EMAIL
						+ "?subject=" + encode(SENOZON_SUBJECT)
						+ "&body=" + encode(body);
				Desktop.getDesktop().mail(new URI(uri));
				return;
			}
		} catch (Exception ex) {
			log.warn("Could not open the email client: {}", ex.getMessage());
		}
		// Reached when MAIL is unsupported or the mail call threw.
		showEmailFallback(body);
	}

	/** Shown when no mail client can be opened; lets the user copy the request manually. */
	private void showEmailFallback(String body) {
		// The same text is shown in the area and copied to the clipboard.
		final String full = "To: " + SENOZON_EMAIL + "\nSubject: " + SENOZON_SUBJECT + "\n\n" + body;
		final JTextArea area = new JTextArea(full, 18, 60);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		// Caret at 0 keeps the scroll pane at the top of the text.
		area.setCaretPosition(0);
		final Object[] options = { "Copy to Clipboard", "Close" };
		// An Object[] message makes JOptionPane stack the label above the scroll pane; the return
		// value is the index of the chosen option, or -1 if the window is closed.
		final int choice = JOptionPane.showOptionDialog(this,
				new Object[] {
						"No email program could be opened. Please send this request to " + SENOZON_EMAIL + ":",
						new JScrollPane(area) },
				"Request a Model from Senozon",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				options,
				options[0]);
		// Only the first option copies; Close or closing the window does nothing further.
		if (choice == 0) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(full), null);
		}
	}

	/** Pre-filled e-mail body with placeholders for the user to fill in. */
	static String senozonEmailBody() {
		// Read from the jar manifest; it is null when no implementation version is available, and
		// then the version note is left out.
		final String version = ScenarioDataDialog.class.getPackage().getImplementationVersion();
		// The lines ending in ": " are blank fields for the user to fill in.
		return "Dear Senozon team,\n\n"
				+ "I am interested in an application-ready MATSim transport model and would like "
				+ "to learn more about availability, scope and pricing.\n\n"
				+ "Country / study area (Germany, Switzerland or Austria): \n"
				+ "Intended use (e.g. planning study, consulting project, research): \n"
				+ "Desired time frame: \n"
				+ "Further requirements (e.g. modes, base year, scenarios): \n\n"
				+ "I look forward to hearing from you.\n\n"
				+ "Kind regards,\n\n"
				+ "Name: \n"
				+ "Organisation: \n"
				+ "Phone: \n\n"
				+ "--\n"
				+ "This request was sent from within QuavaRio"
				+ (version != null ? " (version " + version + ")" : "")
				+ ".\n";
	}

	/** URL-encodes a string for use in a mailto: URI (spaces as {@code %20}, not {@code +}). */
	private static String encode(String s) {
		// URLEncoder uses form encoding, where a space becomes '+', which a mailto client shows
		// literally; "a b" becomes "a+b" and then "a%20b". A literal '+' was already encoded as
		// %2B, so the replace does not touch it.
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static Color secondaryText() {
		// Falls back to gray when the look-and-feel has no value for this key.
		final Color c = UIManager.getColor("Label.disabledForeground");
		return c != null ? c : Color.GRAY;
	}

}
