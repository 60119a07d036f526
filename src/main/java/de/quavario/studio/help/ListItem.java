package de.quavario.studio.help;

/** One pending list item while a {@link MarkdownHtml.Renderer} collects a whole list. */
record ListItem(int indent, boolean ordered, StringBuilder text) {
}
