/*
 * Checks the handbook at three levels: a real window opened at a chapter anchor, the Markdown text
 * handed to the copilot, and the MarkdownHtml renderer on small inputs. The window test works
 * through the Swing event thread with invokeAndWait for opening the handbook, finding the dialog
 * by its title and reading the page and the table of contents. It disposes the dialog in finally.
 * The render tests compare exact HTML fragments, so any change to escaping, spacing or newlines in
 * the renderer shows up here. find walks the component tree to pick out the page and the chapter
 * list.
 */
package de.quavario.studio.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The in-app handbook: the shipped Markdown rendered into the handbook window. */
class HandbookTest {

    @Test
    void theHandbookOpensAtTheStudioModesChapter() throws Exception {
        // The headless property only takes effect if AWT has not yet read it in this JVM, so it is
        // set before any window is opened.
        System.setProperty("java.awt.headless", "false");
        SwingUtilities.invokeAndWait(() -> Handbook.open(null, "studio-modes"));
        AtomicReference<JDialog> window = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                // Keeps the showing JDialog with the handbook title; if none matches, the
                // reference stays null and the assertion below fails.
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && "QuavaRio Handbook".equals(d.getTitle())) window.set(d);
                }
            });
            assertNotNull(window.get(), "the handbook window is showing");
            JEditorPane page = find(window.get(), JEditorPane.class);
            JList<?> toc = find(window.get(), JList.class);
            // The scroll to the anchor is queued behind the layout.
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(page.getText().contains("id=\"studio-modes\""), "the anchor the app opens exists");
                // A visible rectangle with y above 0 means the viewport has moved down from the
                // top of the page.
                assertTrue(page.getVisibleRect().y > 0, "the page was scrolled to the chapter");
                List<String> chapters = new java.util.ArrayList<>();
                for (int i = 0; i < toc.getModel().getSize(); i++) {
                    // The list model holds MarkdownHtml.Heading records; the cast throws
                    // ClassCastException if it holds anything else.
                    chapters.add(((MarkdownHtml.Heading) toc.getModel().getElementAt(i)).text());
                }
                assertEquals("QuavaRio Handbook", chapters.get(0));
                assertTrue(chapters.contains("Studio Modes"));
            });
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                if (window.get() != null) window.get().dispose();
            });
        }
    }

    @Test
    void theCopilotGetsTheTextWithoutIconAndFigureTokens() {
        String text = Handbook.markdown(Handbook.Language.EN);
        assertTrue(text.contains("## Studio Modes"));
        assertFalse(text.contains("{icon:") || text.contains("{figure:"));
    }

    @Test
    void markdownBlocksBecomeHtml() {
        // The input covers a heading with an explicit anchor, inline bold, code, icon token, link
        // and emphasis, a nested list, a table with a pipe inside code and raw angle brackets, a
        // quote and a fenced block.
        MarkdownHtml.Result r = MarkdownHtml.render(String.join("\n",
                "## Fast & Easy {#fast}",
                "Press **Ctrl+F** or `F1` {icon:find}, see [Layers](#layers) and *more*.",
                "",
                "- one",
                "  - nested",
                "- two",
                "",
                "| Key | Action |",
                "| --- | --- |",
                "| `a|b` | <none> |",
                "",
                "> Note",
                "",
                "```",
                "<x> **not bold**",
                "```"));
        // The {#fast} suffix becomes the id and is cut from the heading text, while the ampersand
        // stays raw there and is escaped only in the HTML.
        assertEquals(List.of(new MarkdownHtml.Heading(2, "fast", "Fast & Easy")), r.headings());
        assertEquals(java.util.Set.of("find"), r.icons());
        String html = r.html();
        assertTrue(html.contains("<h2 id=\"fast\">Fast &amp; Easy</h2>"), html);
        assertTrue(html.contains("<strong>Ctrl+F</strong> or <code>F1</code> <span class=\"i i-find\""), html);
        assertTrue(html.contains("<a href=\"#layers\">Layers</a> and <em>more</em>"), html);
        assertTrue(html.contains("<ul>\n<li>one<ul>\n<li>nested</li>\n</ul>\n</li>\n<li>two</li>\n</ul>"), html);
        assertTrue(html.contains("<td><code>a|b</code></td><td>&lt;none&gt;</td>"), html);
        assertTrue(html.contains("<blockquote class=\"callout\">\n<p>Note</p>"), html);
        // Inside the fence Markdown is not parsed; only the angle brackets are escaped.
        assertTrue(html.contains("<pre><code>&lt;x&gt; **not bold**\n</code></pre>"), html);
        assertEquals("section", MarkdownHtml.slug("!!!"));
        // Punctuation alone falls back to "section"; here the umlaut loses its dots and & becomes
        // "and".
        assertEquals("fahrplane-and-netz", MarkdownHtml.slug("Fahrpläne & Netz"));
    }

    @Test
    void aLineWithALeadingPipeButNoTableIsAParagraph() {
        // The timeout aborts the render after five seconds, so a render that never returns fails
        // the test instead of hanging the run.
        MarkdownHtml.Result r = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
                () -> MarkdownHtml.render("| not a table\nnext line"));
        // Without a separator row the two lines form one paragraph, and the line break between
        // them becomes a space.
        assertEquals("<p>| not a table next line</p>\n", r.html());
    }

    /**
     * Depth-first in component order, returning the first match or null; with several editor panes
     * or lists only the first one found is used.
     */
    private static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Container inner) {
                T found = find(inner, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
