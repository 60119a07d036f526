/*
 * Shows a read-only, application-modal help window with a fixed HTML guide to setting up a remote
 * SSH server and connecting to it from the app. The constructor puts the markup from buildHtml
 * into a non-editable editor pane inside a scroll pane, sends clicked links to the desktop
 * browser, and adds a Close button that disposes the window. showDialog builds a new instance each
 * time and blocks until that instance is closed.
 */
package de.quavario.studio.runOnServer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

/**
 * Simple, read-only modal guide explaining how to provision a Hetzner cloud
 * server and connect to it from this app.
 */
public class HetznerSetupHelpDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public HetznerSetupHelpDialog(Window owner) {
		// APPLICATION_MODAL blocks input to every other window of the application while the guide
		// is open, not only to the owner.
		super(owner, "Hetzner Server – Setup Guide", ModalityType.APPLICATION_MODAL);
		setLayout(new BorderLayout());

		// The text/html content type makes the pane parse the string as markup instead of showing
		// the tags as plain text.
		JEditorPane pane = new JEditorPane("text/html", buildHtml());
		// A JEditorPane only fires hyperlink events while it is not editable, so the link listener
		// below depends on this call.
		pane.setEditable(false);
		pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		pane.setCaretPosition(0);

		// Open links in the default browser.
		pane.addHyperlinkListener(e -> {
			// Hovering a link produces ENTERED and EXITED events, which are ignored; only a click
			// (ACTIVATED) opens the link.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					// getURL returns null when an href cannot be turned into a URL, and on
					// platforms without Desktop support the click simply does nothing.
					if (Desktop.isDesktopSupported() && e.getURL() != null) {
						// Any exception from converting the URI or launching the browser is caught
						// and dropped, so the dialog stays open and unchanged.
						Desktop.getDesktop().browse(e.getURL().toURI());
					}
				} catch (Exception ignored) {
				}
			}
		});

		JScrollPane scroll = new JScrollPane(pane);
		// pack() uses this preferred size, so the window opens at about 720x600 and longer content
		// scrolls instead of stretching the window.
		scroll.setPreferredSize(new Dimension(720, 600));
		add(scroll, BorderLayout.CENTER);

		JButton close = new JButton("Close");
		// After dispose, the blocked setVisible call in showDialog returns.
		close.addActionListener(e -> dispose());
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(close);
		add(south, BorderLayout.SOUTH);

		// pack must run after every component has been added so the size includes the scroll pane
		// and the button row. setLocationRelativeTo then centres the packed window over owner.
		pack();
		setLocationRelativeTo(owner);

		// Reset the view to the top of the guide again once the dialog is laid out.
		SwingUtilities.invokeLater(() -> pane.setCaretPosition(0));
	}

	public static void showDialog(Window owner) {
		// setVisible on a modal dialog does not return until the dialog is closed.
		new HetznerSetupHelpDialog(owner).setVisible(true);
	}

	/**
	 * Swing's HTML renderer supports only a subset of CSS, so the styles here are kept to plain
	 * font, colour, margin, padding and border rules. Literal ampersands and symbols are written
	 * as entities such as &amp; and &ge; so the parser does not misread them.
	 */
	private String buildHtml() {
		// Inside the pre blocks, the \n escapes become real line breaks, because pre keeps
		// whitespace as written.
		return "<html><head><style>"
				+ "body { font-family: sans-serif; font-size: 12px; color: #222; margin: 14px 18px; }"
				+ "h1 { font-size: 17px; margin: 0 0 4px 0; }"
				+ "h2 { font-size: 14px; color: #0a5; margin: 16px 0 4px 0; "
				+ "     border-bottom: 1px solid #ccc; }"
				+ "code { font-family: monospaced; background: #f0f0f0; }"
				+ "pre { font-family: monospaced; font-size: 11px; background: #f4f4f4; "
				+ "      padding: 6px 8px; border: 1px solid #ddd; }"
				+ ".note { color: #666; font-size: 11px; font-style: italic; }"
				+ ".warn { color: #b00; }"
				+ "</style></head><body>"
				+ "<h1>Run MATSim on a Remote SSH Server, for example a Hetzner Server</h1>"
				+ "<p class='note'>A quick guide to provision a cheap Hetzner cloud server and run "
				+ "simulations from this app.</p>"

				+ "<h2>1. Choose &amp; create a server</h2>"
				+ "<p>Sign in at <a href='https://console.hetzner.cloud'>console.hetzner.cloud</a>, "
				+ "create a Project, then <b>Add Server</b>:</p>"
				+ "<ul>"
				+ "<li><b>Location:</b> Nuremberg or Falkenstein (closest to Central Europe)</li>"
				+ "<li><b>Image:</b> Ubuntu 24.04</li>"
				+ "<li><b>Type:</b> choose <b>Cost-Optimized &rarr; x86 (CX series)</b>. "
				+ "CX32 (4 vCPU / 8 GB) for small runs, CX42 (8 vCPU / 16 GB) for larger ones.</li>"
				+ "<li><b>SSH key:</b> add your public key (see step 2).</li>"
				+ "</ul>"
				+ "<p class='note'>Billing is hourly with a monthly cap. You only pay while the "
				+ "server <b>exists</b> – delete it when done to stop charges (powering off "
				+ "does NOT).</p>"

				+ "<h2>2. SSH key</h2>"
				+ "<p>If you don't already have a key, create one on your machine:</p>"
				+ "<pre>ssh-keygen -t ed25519 -C \"matsim-hetzner\"</pre>"
				+ "<p>Show the <b>public</b> key and paste it into Hetzner's SSH-key field:</p>"
				+ "<pre>cat ~/.ssh/id_ed25519.pub</pre>"
				+ "<p>In this app's <b>Connection</b> tab, set the <b>SSH Key</b> field to the "
				+ "<b>private</b> key path (e.g. <code>/Users/you/.ssh/id_ed25519</code>) and "
				+ "leave the password blank.</p>"

				+ "<h2>3. Install Java on the server</h2>"
				+ "<p>Connect once and install a JRE (the fat-JAR bundles libraries, but NOT the "
				+ "Java runtime itself):</p>"
				+ "<pre>ssh root@YOUR_SERVER_IP\napt update\napt install -y openjdk-21-jre-headless\njava -version</pre>"
				+ "<p class='note'>Server Java version must be &ge; the version your JAR was built with.</p>"

				+ "<h2>4. Connect from this app</h2>"
				+ "<p>In the <b>Connection</b> tab enter:</p>"
				+ "<ul>"
				+ "<li><b>Host / IP:</b> the server's public IPv4 (shown in the Hetzner console)</li>"
				+ "<li><b>Port:</b> 22 &nbsp; <b>Username:</b> root</li>"
				+ "<li><b>SSH Key:</b> path to your private key</li>"
				+ "</ul>"
				+ "<p>Then go to <b>Start New Job</b>, set the JAR and working directory, adjust "
				+ "the <code>-Xmx</code> heap to fit your server's RAM, and press <b>Start</b>.</p>"
				+ "<p class='note'>Run on Hetzner is a beta feature. Ensure Java is installed on the target "
				+ "server before starting a job.</p>"
				+ "</body></html>";
	}
}
