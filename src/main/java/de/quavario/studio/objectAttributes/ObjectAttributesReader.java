package de.quavario.studio.objectAttributes;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.simInfra.io.MStudioXmlParsers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads the MATSim files with <b>object attributes</b> — one block of attributes per id
 * (<tt>&lt;object id="…"&gt;</tt>).
 *
 * <p><b>Conditions:</b> Detection by the <em>root element</em> in the header, not by the
 * file name.</p>
 *
 * <p><b>Errors:</b> The file is streamed with SAX. A parse error ends the read with an
 * exception; no partial result is returned.</p>
 */
public final class ObjectAttributesReader
{
	private ObjectAttributesReader() {}

	/** Whether the file looks like a MATSim object attributes file (root element). */
	public static boolean looksLikeObjectAttributes(final File file)
	{
		// Any failure while sniffing, such as I/O or an unreadable header, returns false instead
		// of throwing.
		try (InputStream is = MStudioStreams.openMaybeCompressed(file))
		{
			final BufferedInputStream marked = MStudioStreams.markForSniff(is);
			return isObjectAttributesHeader(MStudioStreams.readHeader(marked,
					"an object attributes file"));
		}
		catch (final Exception e)
		{
			return false;
		}
	}

	/** Whether the header contains the root element. */
	public static boolean isObjectAttributesHeader(final String header)
	{
		// either the root element itself or its DOCTYPE declaration
		return header != null
				&& (header.contains("<objectAttributes") || header.contains("DOCTYPE objectAttributes"));
	}

	/** Reads the file into objects, in file order. Attributes are compacted. */
	public static Map<String, MStudioAttributes> read(final File file) throws Exception
	{
		return read(file, null, null);
	}

	/**
	 * Reads the file; every {@value #PROGRESS_STEP} objects it checks {@code cancelled}
	 * and calls {@code progress} with the object count. Both may be {@code null}.
	 */
	public static Map<String, MStudioAttributes> read(final File file,
			final IntConsumer progress, final BooleanSupplier cancelled) throws Exception
	{
		try (InputStream is = MStudioStreams.openMaybeCompressed(file))
		{
			final BufferedInputStream marked = MStudioStreams.markForSniff(is);
			final String header = MStudioStreams.readHeader(marked, "a MATSim object attributes file");
			if (!isObjectAttributesHeader(header))
				throw new org.xml.sax.SAXException("The file is not a MATSim object attributes file"
						+ " (no <objectAttributes> element at its start).");

			// Rewinds to the mark so that the parser sees the file from its start, header
			// included.
			marked.reset();
			final Handler handler = new Handler(progress, cancelled);
			// Parsing goes through the shared factory; the argument is passed as true.
			final SAXParser parser = MStudioXmlParsers.newSaxParser(true);
			parser.parse(marked, handler);
			// Reached only when the parse completes; any exception ends the read without returning
			// a partial map.
			return handler.objects;
		}
	}

	/** How many objects between two progress reports. */
	static final int PROGRESS_STEP = 10_000;

	// ---- SAX ----------------------------------------------------------------
	private static final class Handler extends DefaultHandler
	{
		final Map<String, MStudioAttributes> objects = new LinkedHashMap<>();
		private final IntConsumer progress;
		private final BooleanSupplier cancelled;
		private MStudioAttributes current;
		private String currentId;
		private StringBuilder text;
		private String attributeName;
		private String attributeClass;

		Handler(final IntConsumer progress, final BooleanSupplier cancelled)
		{
			this.progress = progress;
			this.cancelled = cancelled;
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes atts)
				throws org.xml.sax.SAXException
		{
			// Uses localName when the parser supplies one and falls back to qName otherwise.
			final String tag = localName.isEmpty() ? qName : localName;
			switch (tag)
			{
				case "object":
					this.currentId = atts.getValue("id");
					if (this.currentId == null)
						throw new org.xml.sax.SAXException(
								"An <object> has no id (object no. " + (this.objects.size() + 1) + ").");
					// added at the start tag, so objects without attributes are kept too
					this.current = this.objects.computeIfAbsent(this.currentId, id -> new MStudioAttributes());
					break;
				case "attribute":
					if (this.current == null)
						throw new org.xml.sax.SAXException("An <attribute> outside of an <object>.");
					this.attributeName = atts.getValue("name");
					this.attributeClass = atts.getValue("class");
					if (this.attributeName == null)
						throw new org.xml.sax.SAXException(
								"Object \"" + this.currentId + "\" has an <attribute> without a name.");
					// A fresh buffer per attribute; characters() only collects text while it is
					// non-null, so whitespace between elements is ignored.
					this.text = new StringBuilder();
					break;
				default:
					break; // other elements are structure only
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length)
		{
			if (this.text != null)
				this.text.append(ch, start, length);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName)
		{
			final String tag = localName.isEmpty() ? qName : localName;
			switch (tag)
			{
				case "attribute":
					final String raw = this.text.toString();
					final Object value = parseValue(raw, this.attributeClass);
					this.current.putAttribute(this.attributeName, value,
							this.attributeClass != null ? this.attributeClass : String.class.getName());
					this.text = null;
					this.attributeName = null;
					this.attributeClass = null;
					break;
				case "object":
					// compact is called once per completed object.
					this.current.compact();
					this.current = null;
					this.currentId = null;
					// Checked only every PROGRESS_STEP objects, for example at 10000 and 20000, so
					// cancellation takes effect at those points; a repeated id does not grow the
					// map, so it is not counted again.
					if (this.objects.size() % PROGRESS_STEP == 0)
					{
						if (this.cancelled != null && this.cancelled.getAsBoolean())
							throw new java.util.concurrent.CancellationException();
						if (this.progress != null)
							this.progress.accept(this.objects.size());
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Value parsing by the <b>declared class</b> of the attribute.
	 *
	 * <p>Tolerant of errors: a value that does not fit the declared number class stays
	 * the raw String.</p>
	 */
	static Object parseValue(final String value, final String className)
	{
		if (className == null)
			return value.trim();
		try
		{
			switch (className)
			{
				case "java.lang.Integer":
					return Integer.valueOf(value.trim());
				case "java.lang.Long":
					return Long.valueOf(value.trim());
				case "java.lang.Double":
					return Double.valueOf(value.trim());
				case "java.lang.Float":
					return Float.valueOf(value.trim());
				case "java.lang.Boolean":
					return Boolean.valueOf(value.trim());
				case "java.lang.String":
					return value.trim();
				default:
					// Unknown classes keep the text untrimmed, with its surrounding whitespace.
					return value; // unknown types: verbatim
			}
		}
		catch (final NumberFormatException e)
		{
			// Returns the untrimmed raw text, so "abc" declared as Integer stays the String "abc".
			return value;
		}
	}
}
