/*
 * Loads the English handbook Markdown from a classpath resource, turns it into HTML plus a heading
 * list through MarkdownHtml, and shows both in one dialog: a table of contents beside a read-only
 * HTML page. The dialog is built lazily by open and kept in static fields shared with scrollTo,
 * which finds headings by their id in the page's document. The toolbar button and the F1 menu item
 * both call open without an anchor. Links starting with "#" scroll within the page; other links go
 * to the system browser.
 */
package de.quavario.studio.help;

import com.formdev.flatlaf.FlatClientProperties;

import de.quavario.studio.QuavaRioGuiApp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The in-app handbook: Markdown chapters shipped as a resource, rendered by {@link MarkdownHtml}
 * into a window with a table of contents. Reached from Help &gt; Handbook (F1) and the toolbar.
 */
public final class Handbook {

    /** The editions of the handbook text. */
    public enum Language {
        /**
         * The leading slash makes getResourceAsStream look the path up from the classpath root.
         */
        EN("/help/handbook_en.md");

        private final String resource;

        Language(String resource) {
            this.resource = resource;
        }
    }

    /**
     * Added to the kit's style sheet in createWindow before setText, so the rules are in place
     * when the HTML is parsed.
     */
    private static final String CSS = "body { font-family: sans-serif; font-size: 12pt; margin: 8px; }"
            + "h1 { font-size: 18pt; } h2 { font-size: 15pt; margin-top: 14px; } h3 { font-size: 13pt; }"
            + "code { font-family: monospace; } pre { font-family: monospace; background: #eeeeee; padding: 4px; }"
            + "th, td { border: 1px solid #999999; padding: 3px; }"
            + "blockquote { margin-left: 10px; padding-left: 8px; border-left: 3px solid #999999; }";

    /** The open handbook window, reused while it exists. */
    private static JDialog window;
    /**
     * The editor pane of the most recently built window; null until open first runs, so scrollTo
     * does nothing before that.
     */
    private static JEditorPane page;

    private Handbook() {
    }

    /**
     * The handbook text in {@code language} as Markdown, without the icon and figure tokens;
     * empty if the text is missing.
     */
    public static String markdown(Language language) {
        return MarkdownHtml.withoutIcons(read(language));
    }

    private static String read(Language language) {
        // A null stream is allowed as a try-with-resources resource (close is then skipped), so
        // the missing-resource case can be handled inside the block.
        try (InputStream in = Handbook.class.getResourceAsStream(language.resource)) {
            if (in == null) {
                System.err.println("Handbook text not found: " + language.resource);
                return "";
            }
            // Decoded as UTF-8 whatever the platform's default charset is.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Could not read the handbook: " + e.getMessage());
            return "";
        }
    }

    /**
     * Opens the handbook window (or brings it to the front) and scrolls to the heading with id
     * {@code anchorId}; null shows the beginning.
     */
    public static void open(Component parent, String anchorId) {
        // A disposed window is no longer displayable and is rebuilt; a hidden one (the JDialog
        // default on close) is shown again with its content and position kept.
        if (window == null || !window.isDisplayable()) {
            // The owner is the parent itself when it is a window, else the window containing it; a
            // null parent gives an ownerless dialog.
            Window owner = parent == null ? null
                    : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
            window = createWindow(owner);
            window.setLocationRelativeTo(owner);
        }
        window.setVisible(true);
        window.toFront();
        if (anchorId != null) {
            // After layout, so the heading's position is known.
            SwingUtilities.invokeLater(() -> scrollTo(anchorId));
        }
    }

    /** A toolbar button that opens the handbook. */
    public static JButton createToolbarButton(QuavaRioGuiApp app) {
        JButton button = new JButton();
        button.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_HELP);
        button.setToolTipText("Handbook (F1)");
        button.addActionListener(e -> open(app, null));
        return button;
    }

    /** Adds the "Handbook" entry (F1) to the Help menu. */
    public static void addToHelpMenu(JMenu helpMenu, QuavaRioGuiApp app) {
        JMenuItem item = new JMenuItem("Handbook");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        item.addActionListener(e -> open(app, null));
        helpMenu.add(item);
        helpMenu.addSeparator();
    }

    private static JDialog createWindow(Window owner) {
        MarkdownHtml.Result result = MarkdownHtml.render(markdown(Language.EN));

        HTMLEditorKit kit = new HTMLEditorKit();
        kit.getStyleSheet().addRule(CSS);
        page = new JEditorPane();
        page.setEditorKit(kit);
        page.setEditable(false);
        page.setText("<html><body>" + result.html() + "</body></html>");
        page.setCaretPosition(0);
        page.addHyperlinkListener(e -> {
            // Hover events (ENTERED, EXITED) are ignored; only clicks act.
            if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
            String target = e.getDescription();
            // The description is the raw href, so "#intro" scrolls to the heading with id "intro";
            // getURL is only tried for other links.
            if (target != null && target.startsWith("#")) {
                scrollTo(target.substring(1));
            } else if (e.getURL() != null) {
                try {
                    Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (Exception ex) {
                    System.err.println("Could not open " + e.getURL() + ": " + ex.getMessage());
                }
            }
        });

        JList<MarkdownHtml.Heading> toc = new JList<>(result.headings().toArray(new MarkdownHtml.Heading[0]));
        toc.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        toc.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                MarkdownHtml.Heading h = (MarkdownHtml.Heading) value;
                JLabel label = (JLabel) super.getListCellRendererComponent(list, h.text(), index, isSelected, cellHasFocus);
                // The left inset grows 12 px per heading level: level 1 gets 4 px, level 3 gets 28
                // px.
                label.setBorder(BorderFactory.createEmptyBorder(1, 4 + 12 * (h.level() - 1), 1, 4));
                return label;
            }
        });
        toc.addListSelectionListener(e -> {
            // Skips intermediate events while the selection is still changing, and a cleared
            // selection.
            if (!e.getValueIsAdjusting() && toc.getSelectedValue() != null) {
                scrollTo(toc.getSelectedValue().id());
            }
        });

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(toc), new JScrollPane(page));
        split.setDividerLocation(230);
        JDialog dialog = new JDialog(owner, "QuavaRio Handbook");
        dialog.getContentPane().add(split, BorderLayout.CENTER);
        // Set before pack so the packed dialog takes 900 × 650 instead of its content's size.
        dialog.setPreferredSize(new Dimension(900, 650));
        dialog.pack();
        return dialog;
    }

    /** Scrolls the page so that the heading with {@code id} is at the top. */
    private static void scrollTo(String id) {
        if (page == null) return;
        // Walks every element of the HTML document; the first whose ID attribute equals id is
        // used.
        ElementIterator it = new ElementIterator(page.getDocument());
        for (Element el = it.first(); el != null; el = it.next()) {
            if (id.equals(el.getAttributes().getAttribute(HTML.Attribute.ID))) {
                try {
                    Rectangle r = page.modelToView2D(el.getStartOffset()).getBounds();
                    // Stretching the target to the viewport height makes scrollRectToVisible put
                    // the heading at the top: a heading at y = 1200 in a 600 px viewport gives the
                    // rectangle 1200 to 1800, so the view scrolls until 1200 is at its top edge,
                    // unless the document ends first.
                    r.height = page.getVisibleRect().height;
                    page.scrollRectToVisible(r);
                } catch (Exception e) {
                    // position unknown: stay where we are
                }
                // Stops at the first match whether or not scrolling succeeded.
                return;
            }
        }
    }
}
