package de.quavario.studio.help;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal, dependency-free Markdown-to-HTML converter for the in-app help.
 *
 * <p>It only understands a small subset: ATX headings ({@code #}-{@code ####} with an
 * optional {@code {#id}} anchor), paragraphs, bold, italics, inline code, fenced code
 * blocks, bullet and numbered lists, pipe tables, blockquotes, horizontal
 * rules and links. Two tokens are expanded as well:
 * <ul>
 * <li>{@code {icon:name}} &rarr; {@code <span class="i i-name">}</li>
 * <li>{@code {figure:name}} &rarr; {@code <span class="figure" data-figure="name">}</li>
 * </ul>
 * Link targets are emitted verbatim.
 *
 * <p>This will gladly mis-render a page that leaves this dialect.</p>
 */
final class MarkdownHtml {

	private static final Pattern HEADING = Pattern.compile("^(#{1,4})\\s+(.*?)(?:\\s*\\{#([A-Za-z0-9_-]+)\\})?\\s*$");
	private static final Pattern LIST_ITEM = Pattern.compile("^(\\s*)([-*]|\\d+\\.)\\s+(.*)$");
	private static final Pattern TABLE_SEPARATOR = Pattern.compile("^\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$");
	private static final Pattern HR = Pattern.compile("^\\s*(-{3,}|\\*{3,})\\s*$");
	private static final Pattern CODE_SPAN = Pattern.compile("`([^`]+)`");
	private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");
	private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");
	static final Pattern ICON = Pattern.compile("\\{icon:([A-Za-z0-9_]+)\\}");
	private static final Pattern ICON_SPAN = Pattern.compile("<span class=\"i i-([A-Za-z0-9_]+)\"");
	private static final Pattern ICON_WITH_SPACE = Pattern.compile("\\{icon:[A-Za-z0-9_]+\\} ?");
	static final Pattern FIGURE = Pattern.compile("\\{figure:([A-Za-z0-9_]+)\\}");
	/** Matches the placeholder that rendered HTML contains in place of {@code {figure:name}}. */
	static final Pattern FIGURE_PLACEHOLDER = Pattern.compile("<span class=\"figure\" data-figure=\"([A-Za-z0-9_]+)\"></span>");
	private static final Pattern FIGURE_WITH_SPACE = Pattern.compile(" ?\\{figure:[A-Za-z0-9_]+\\}");
	/** Italics: a single asterisk pair not adjacent to another asterisk (so **bold** is left alone). */
	private static final Pattern ITALIC = Pattern.compile("(?<![\\w*])\\*(?![\\s*])(.+?)(?<![\\s*])\\*(?![\\w*])");

	private MarkdownHtml() {
	}

	record Heading(int level, String id, String text) {
	}

	/** Rendered body plus the headings (for the help TOC) and the icons used. */
	record Result(String html, List<Heading> headings, Set<String> icons) {
	}

	static Result render(String markdown) {
		final Renderer r = new Renderer();
		r.blocks(markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1), 0, -1);
		final String html = r.out.toString();
		final Set<String> icons = new LinkedHashSet<>();
		final Matcher m = ICON_SPAN.matcher(html);
		while (m.find()) icons.add(m.group(1));
		return new Result(html, List.copyOf(r.headings), icons);
	}

	/** Removes icon and figure tokens together with their adjacent space. */
	static String withoutIcons(String markdown) {
		return FIGURE_WITH_SPACE.matcher(ICON_WITH_SPACE.matcher(markdown).replaceAll("")).replaceAll("");
	}

	static String slug(String text) {
		String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		s = s.toLowerCase(Locale.ROOT).replace("&", " and ");
		s = s.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		return s.isEmpty() ? "section" : s;
	}

	static String escape(String s) {
		final StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '&' -> b.append("&amp;");
			case '<' -> b.append("&lt;");
			case '>' -> b.append("&gt;");
			case '"' -> b.append("&quot;");
			default -> b.append(c);
			}
		}
		return b.toString();
	}

	static String inline(String text) {
		// Pull code spans out first so nothing inside them is rewritten.
		final List<String> codes = new ArrayList<>();
		final Matcher cm = CODE_SPAN.matcher(text);
		final StringBuilder withoutCode = new StringBuilder();
		while (cm.find()) {
			codes.add("<code>" + escape(cm.group(1)) + "</code>");
			cm.appendReplacement(withoutCode, Matcher.quoteReplacement("\u0000" + (codes.size() - 1) + "\u0000"));
		}
		cm.appendTail(withoutCode);

		String s = escape(withoutCode.toString());

		// Links: anchors pass through, everything else opens in the browser.
		final Matcher lm = LINK.matcher(s);
		final StringBuilder linked = new StringBuilder();
		while (lm.find()) {
			final String target = lm.group(2);
			final String label = lm.group(1);
			final String anchor = target.startsWith("#")
					? "<a href=\"" + target + "\">" + label + "</a>"
					: "<a href=\"" + target + "\" target=\"_blank\" rel=\"noopener\">" + label + "</a>";
			lm.appendReplacement(linked, Matcher.quoteReplacement(anchor));
		}
		lm.appendTail(linked);
		s = linked.toString();

		s = ICON.matcher(s).replaceAll("<span class=\"i i-$1\" aria-hidden=\"true\"></span>");
		s = FIGURE.matcher(s).replaceAll("<span class=\"figure\" data-figure=\"$1\"></span>");
		s = BOLD.matcher(s).replaceAll("<strong>$1</strong>");
		s = ITALIC.matcher(s).replaceAll("<em>$1</em>");

		for (int i = 0; i < codes.size(); i++) s = s.replace("\u0000" + i + "\u0000", codes.get(i));
		return s;
	}

	/** Stateful block-level parser; one instance per {@link #render} call. */
	static final class Renderer {
		final StringBuilder out = new StringBuilder();
		final List<Heading> headings = new ArrayList<>();

		private Renderer() {
		}

		void blocks(String[] lines, int from, int to) {
			final int end = to < 0 ? lines.length : to;
			int i = from;
			while (i < end) {
				final String line = lines[i];
				if (line.isBlank()) {
					i++;
				}
				else if (line.trim().startsWith("```")) {
					i = codeBlock(lines, i, end);
				}
				else {
					final Matcher h = HEADING.matcher(line);
					if (h.matches()) {
						final int level = h.group(1).length();
						final String text = h.group(2);
						final String id = h.group(3) != null ? h.group(3) : slug(text);
						headings.add(new Heading(level, id, text));
						out.append("<h").append(level).append(" id=\"").append(id).append("\">")
								.append(inline(text)).append("</h").append(level).append(">\n");
						i++;
					}
					else if (HR.matcher(line).matches()) {
						out.append("<hr>\n");
						i++;
					}
					else if (line.trim().startsWith("|") && i + 1 < end && TABLE_SEPARATOR.matcher(lines[i + 1].trim()).matches()) {
						i = table(lines, i, end);
					}
					else if (line.trim().startsWith(">")) {
						i = blockquote(lines, i, end);
					}
					else if (LIST_ITEM.matcher(line).matches()) {
						i = list(lines, i, end);
					}
					else {
						i = paragraph(lines, i, end);
					}
				}
			}
		}

		private int codeBlock(String[] lines, int i, int end) {
			final StringBuilder code = new StringBuilder();
			int j = i + 1;
			while (j < end && !lines[j].trim().startsWith("```")) {
				code.append(lines[j]).append('\n');
				j++;
			}
			out.append("<pre><code>").append(escape(code.toString())).append("</code></pre>\n");
			return Math.min(j + 1, end);
		}

		private int table(String[] lines, int i, int end) {
			final List<String> header = cells(lines[i]);
			out.append("<div class=\"table-wrap\"><table>\n<thead><tr>");
			for (final String c : header) out.append("<th>").append(inline(c)).append("</th>");
			out.append("</tr></thead>\n<tbody>\n");
			int j = i + 2;
			while (j < end && lines[j].trim().startsWith("|")) {
				out.append("<tr>");
				for (final String c : cells(lines[j])) out.append("<td>").append(inline(c)).append("</td>");
				out.append("</tr>\n");
				j++;
			}
			out.append("</tbody></table></div>\n");
			return j;
		}

		private static List<String> cells(String row) {
			String r = row.trim();
			if (r.startsWith("|")) r = r.substring(1);
			if (r.endsWith("|")) r = r.substring(0, r.length() - 1);
			final List<String> cells = new ArrayList<>();
			final StringBuilder cur = new StringBuilder();
			boolean inCode = false;
			for (final char c : r.toCharArray()) {
				if (c == '`') inCode = !inCode;
				if (c == '|' && !inCode) {
					cells.add(cur.toString().trim());
					cur.setLength(0);
				}
				else cur.append(c);
			}
			cells.add(cur.toString().trim());
			return cells;
		}

		private int blockquote(String[] lines, int i, int end) {
			final List<String> inner = new ArrayList<>();
			int j = i;
			while (j < end && lines[j].trim().startsWith(">")) {
				final String t = lines[j].trim().substring(1);
				inner.add(t.startsWith(" ") ? t.substring(1) : t);
				j++;
			}
			out.append("<blockquote class=\"callout\">\n");
			blocks(inner.toArray(String[]::new), 0, -1);
			out.append("</blockquote>\n");
			return j;
		}

		private int paragraph(String[] lines, int i, int end) {
			final StringBuilder p = new StringBuilder();
			int j = i;
			while (j < end) {
				final String l = lines[j];
				if (l.isBlank() || HEADING.matcher(l).matches() || HR.matcher(l).matches()
						|| l.trim().startsWith("```") || l.trim().startsWith(">") || (j > i && l.trim().startsWith("|"))
						|| LIST_ITEM.matcher(l).matches()) break;
				if (p.length() > 0) p.append(' ');
				p.append(l.trim());
				j++;
			}
			out.append("<p>").append(inline(p.toString())).append("</p>\n");
			return j;
		}

		private int list(String[] lines, int i, int end) {
			final List<ListItem> items = new ArrayList<>();
			int j = i;
			while (j < end) {
				final String l = lines[j];
				final Matcher m = LIST_ITEM.matcher(l);
				if (m.matches()) {
					items.add(new ListItem(m.group(1).length(),
							!m.group(2).startsWith("-") && !m.group(2).startsWith("*"), new StringBuilder(m.group(3).trim())));
					j++;
				}
				else if (l.isBlank()) {
					// A blank line keeps loose lists together when an item is followed by another.
					int k = j + 1;
					while (k < end && lines[k].isBlank()) k++;
					if (k < end && LIST_ITEM.matcher(lines[k]).matches()) j = k;
					else break;
				}
				else if (Character.isWhitespace(l.charAt(0)) && !items.isEmpty()) {
					items.get(items.size() - 1).text().append(' ').append(l.trim());
					j++;
				}
				else break;
			}

			// Render nested lists from a stack of open indent levels.
			final List<int[]> open = new ArrayList<>(); // [indent, 1=ordered]
			for (int n = 0; n < items.size(); n++) {
				final ListItem it = items.get(n);
				if (open.isEmpty() || it.indent() > open.get(open.size() - 1)[0]) {
					out.append(it.ordered() ? "<ol>\n" : "<ul>\n");
					open.add(new int[] {it.indent(), it.ordered() ? 1 : 0});
				}
				else {
					while (open.size() > 1 && it.indent() < open.get(open.size() - 1)[0]) {
						out.append("</li>\n").append(open.get(open.size() - 1)[1] == 1 ? "</ol>\n" : "</ul>\n");
						open.remove(open.size() - 1);
					}
					out.append("</li>\n");
				}
				out.append("<li>").append(inline(it.text().toString()));
			}
			while (!open.isEmpty()) {
				out.append("</li>\n").append(open.get(open.size() - 1)[1] == 1 ? "</ol>\n" : "</ul>\n");
				open.remove(open.size() - 1);
			}
			return j;
		}

	}
}
