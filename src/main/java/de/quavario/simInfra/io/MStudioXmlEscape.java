package de.quavario.simInfra.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Escaping of free text - ids, names, descriptions... for XML attribute values and
 * element content.
 *
 * <p>Files are written by concatenating strings, so text such as <code>Road "A" &amp; B</code>
 * must be escaped before it goes into an attribute or element, or it would turn into markup and
 * make the written file unreadable.</p>
 */
public final class MStudioXmlEscape {

    private MStudioXmlEscape() {
    }

    /**
     * Writes <code>text</code> escaped for an XML attribute value (between the quotes):
     * <code>&lt; &gt; &amp; " '</code> are escaped, control characters other than tab, line feed
     * and carriage return are dropped.
     *
     * @param writer Target for the escaped text.
     * @param text   The raw text (may be <code>null</code>, which writes nothing).
     *
     * @throws IOException if writing to <code>writer</code> fails.
     */
    public static void writeAttributeValue(Writer writer, String text) throws IOException {
        escape(writer, text, true);
    }

    /**
     * Like {@link #writeAttributeValue(Writer, String)} but for an XML element's content
     * (between <code>&gt;</code> and <code>&lt;</code>) - escaping <code>&lt; &gt; &amp;</code>
     * and dropping the disallowed control characters.
     *
     * @param writer Target for the escaped text.
     * @param text   The raw text (may be <code>null</code>, which writes nothing).
     *
     * @throws IOException if writing to <code>writer</code> fails.
     */
    public static void writeContent(Writer writer, String text) throws IOException {
        escape(writer, text, false);
    }

    /**
     * The escaped form of <code>text</code> as a string, for splicing into larger hand-built
     * content.
     *
     * @param text             The raw text (may be <code>null</code>, which yields <code>""</code>).
     * @param isAttributeValue Whether to escape for an attribute value ({@code "} and {@code '}
     *                         are escaped too) or for element content.
     *
     * @return The escaped string.
     */
    private static String escapeToString(String text, boolean isAttributeValue) {
        if(text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        try {
            // Routed through the same escape method as the Writer variants, so both forms produce
            // identical output.
            escape(sb, text, isAttributeValue);
        } catch(IOException e) {
            // a StringBuilder does not throw IOException
            throw new UncheckedIOException(e);
        }
        return sb.toString();
    }

    public static String attributeValue(String text) {
        return escapeToString(text, true);
    }

    public static String content(String text) {
        return escapeToString(text, false);
    }

    /**
     * Escaping of element content or attribute values.
     */
    private static void escape(Appendable out, String text, boolean isAttributeValue) throws IOException {
        if(text == null) {
            return;
        }
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '&' -> out.append("&amp;");
                case '"' -> {
                    if(isAttributeValue) {
                        out.append("&quot;");
                    } else {
                        // Quotes are legal in element content and are kept literally there.
                        out.append('"');
                    }
                }
                case '\'' -> {
                    if(isAttributeValue) {
                        out.append("&apos;");
                    } else {
                        out.append('\'');
                    }
                }
                default -> {
                    // Control characters are not allowed in XML 1.0 except tab, line feed and
                    // carriage return; the others are dropped. In attribute values the three kept
                    // ones are written as character references so they survive normalization.
                    if(isAttributeValue && (c == '\t' || c == '\n' || c == '\r')) {
                        out.append("&#").append(Integer.toString(c)).append(';');
                    } else if(!(c <= 0x1F && c != '\t' && c != '\n' && c != '\r')) {
                        out.append(c);
                    }
                }
            }
        }
    }

}
