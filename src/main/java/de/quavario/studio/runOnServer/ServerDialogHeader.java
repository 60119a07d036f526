package de.quavario.studio.runOnServer;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A header for the server dialogs: the run-on-server logo next to the given text, followed by a
 * pointer to the settings for other server solutions.
 */
final class ServerDialogHeader {

    private ServerDialogHeader() {
    }

    /**
     * The text is placed inside HTML unescaped, so markup in it is rendered; the caller's text
     * comes first, then the settings pointer on its own line.
     */
    static JPanel create(String what) {
        JPanel header = new JPanel(new BorderLayout(12, 0));
        header.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));
        header.add(new JLabel(new FlatSVGIcon("logos/run_on_server.svg")), BorderLayout.WEST);
        header.add(new JLabel("<html><i>" + what
                + "<br>Want to use another server solution? Go to <b>Settings &gt; Run MATSim on Server</b>.</i></html>"),
                BorderLayout.CENTER);
        return header;
    }
}
