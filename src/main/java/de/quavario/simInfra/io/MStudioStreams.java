package de.quavario.simInfra.io;

import io.airlift.compress.zstd.ZstdInputStream;
import io.airlift.compress.zstd.ZstdOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xml.sax.SAXException;

/**
 * Transparent compression handling for files Mobility Studio reads or writes.
 *
 * <p>A file whose name ends in <code>.gz</code> is treated as gzip data, one ending in
 * <code>.zst</code> as zstd data; anything else is read and written as is. The compression is
 * decided by the file name alone, never by the contents, so the rest of the code just sees a
 * plain stream.</p>
 */
public final class MStudioStreams {

    /**
     * How many leading bytes of a freshly opened file are read up front to sniff which kind of
     * file it is.
     */
    public static final int HEADER_SNIFF_BYTES = 4096;

    /** How far a stream may be rewound to read the header again: comfortably more than {@link #HEADER_SNIFF_BYTES} */
    private static final int MARK_LIMIT = 8192;

    /** Buffer size for writing a file. */
    private static final int WRITE_BUFFER_SIZE = 65536;

    private MStudioStreams() {}

    /**
     * Opens the given file for reading - transparently decompressing it when the file name ends in
     * <code>.gz</code> or <code>.zst</code>. Decisions are based on the file name (case-insensitively),
     * never on the contents.
     *
     * @throws java.io.IOException if the file cannot be opened (for example because it does not exist)
     */
    public static InputStream openMaybeCompressed(File file) throws IOException {
        // The FileInputStream opened here is closed by the overload below if wrapping it fails.
        return openMaybeCompressed(new FileInputStream(file), file.getName());
    }

    /**
     * Wraps an already opened stream for reading - decompressing it when <code>fileName</code> ends with
     * <code>.gz</code> or <code>.zst</code>. The inverse of {@link #wrapForWritingName(String, OutputStream)}.
     *
     * <p>If the wrapping fails (for example because a <code>.gz</code> stream is too short to even hold
     * its header), the given stream is closed before the exception is rethrown, so it is not left open.</p>
     */
    public static InputStream openMaybeCompressed(InputStream raw, String fileName) throws IOException {
        try {
            // On success the returned wrapper owns raw, and closing it closes raw too.
            return wrapForName(fileName, raw);
        } catch(IOException | RuntimeException | Error fail) {
            // Error is caught as well, so even an OutOfMemoryError during wrapping does not leak
            // the open file handle.
            closeQuietly(raw);
            throw fail;
        }
    }

    /** Convenience for a file given by path; behaves like {@link #openMaybeCompressed(File)}. */
    public static InputStream openMaybeCompressed(String filename) throws IOException {
        return openMaybeCompressed(new File(filename));
    }

    /** Wraps a raw stream as zstd or gzip data when the file name says it is compressed. */
    public static InputStream wrapForName(String fileName, InputStream raw) throws IOException {
        // The endings are compared on a lowercased copy, so "net.XML.GZ" counts as gzip; the raw
        // stream is returned unwrapped for any other name.
        String lower = fileName.toLowerCase();
        if(lower.endsWith(".zst")) {
            return new ZstdInputStream(raw);
        }
        // ".zst" is tested first only for symmetry; the two endings cannot both match, so the
        // order does not change the result.
        if(lower.endsWith(".gz")) {
            // The GZIP constructor reads the gzip header at once, so a truncated or non-gzip
            // stream fails here rather than on the first read.
            return new GZIPInputStream(raw);
        }
        return raw;
    }

    /**
     * Opens the given file for writing - gzip-compressed when the file name ends in <code>.gz</code>
     * and zstd-compressed when it ends in <code>.zst</code>.
     */
    public static OutputStream createMaybeCompressed(File file) throws IOException {
        // Creating the stream already truncates or creates the file, even if the wrap below then
        // fails.
        OutputStream raw = new FileOutputStream(file);
        try {
            return wrapForWritingName(file.getName(), raw);
        } catch(IOException | RuntimeException | Error fail) {
            closeQuietly(raw);
            throw fail;
        }
    }

    /**
     * Wraps an already opened stream for writing - compressing it when <code>fileName</code>
     * ends with <code>.gz</code> or <code>.zst</code>. The inverse of
     * {@link #wrapForName(String, InputStream)}.
     */
    public static OutputStream wrapForWritingName(String fileName, OutputStream raw) throws IOException {
        String lower = fileName.toLowerCase();
        if(lower.endsWith(".zst")) {
            return new ZstdOutputStream(raw);
        }
        if(lower.endsWith(".gz")) {
            // Without closing the returned stream the gzip trailer is never written and the file
            // stays unreadable.
            return new GZIPOutputStream(raw);
        }
        return raw;
    }

    /**
     * The compression extension of a file name, in the case it was written in (".gz" or ".zst"),
     * or "" for a plain file.
     */
    public static String compressionSuffixOf(String fileName) {
        String lower = fileName.toLowerCase();
        if(lower.endsWith(".zst")) {
            // The suffix is cut from the original name, so "a.XML.ZST" gives ".ZST", not ".zst".
            return fileName.substring(fileName.length() - 4);
        }
        if(lower.endsWith(".gz")) {
            return fileName.substring(fileName.length() - 3);
        }
        return "";
    }

    /**
     * Opens a UTF-8 XML text output with a big buffer straight onto the file, gzip-compressed when the
     * file name ends with <code>.gz</code>. The caller must close the writer - that also writes the
     * gzip trailer of a compressed file.
     *
     * @throws java.io.IOException if the file cannot be created
     */
    public static BufferedWriter newXmlWriter(String filename) throws IOException {
        OutputStream out = new BufferedOutputStream(
                new FileOutputStream(filename), WRITE_BUFFER_SIZE);
        try {
            // ".gz" and ".zst" are honoured here, as in
            // createMaybeCompressed.
            if(filename.toLowerCase().endsWith(".gz")) {
                out = new GZIPOutputStream(out, WRITE_BUFFER_SIZE);
            } else if(filename.toLowerCase().endsWith(".zst")) {
                out = new ZstdOutputStream(out);
            }
        } catch(IOException | RuntimeException | Error fail) {
            // A failing compressed-writer wrap must not leave the already opened file stream open.
            closeQuietly(out);
            throw fail;
        }
        // Writer, gzip and file buffers each hold 64 KiB; closing this writer flushes all three
        // layers in order.
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), WRITE_BUFFER_SIZE);
    }

    /**
     * Wraps a stream so that its first bytes can be read twice: once for sniffing the file's type
     * and once as the real parser input.
     *
     * @return the buffered stream, marked at its current position
     */
    public static BufferedInputStream markForSniff(InputStream is) {
        // An existing BufferedInputStream is reused so its mark applies to the stream the caller
        // already holds.
        BufferedInputStream buffered = is instanceof BufferedInputStream
                ? (BufferedInputStream) is
                : new BufferedInputStream(is);
        // The mark stays valid while at most 8192 bytes are read, twice the 4096 readHeader
        // consumes, so reset() after sniffing still works.
        buffered.mark(MARK_LIMIT);
        return buffered;
    }

    /**
     * Reads up to {@link #HEADER_SNIFF_BYTES} leading bytes of a stream already passed to {@link #markForSniff}
     * and returns them as text for deciding what kind of file it is.
     *
     * @throws org.xml.sax.SAXException if the file is empty
     * @throws java.io.IOException      if reading fails
     */
    public static String readHeader(InputStream marked, String what) throws IOException, SAXException {
        // readNBytes keeps reading until 4096 bytes or end of stream, so a short first read does
        // not truncate the header.
        byte[] headerBytes = marked.readNBytes(HEADER_SNIFF_BYTES);
        if(headerBytes.length == 0) {
            throw new SAXException("The file is empty, so it cannot be read as " + what + ".");
        }
        // A multibyte UTF-8 character cut at byte 4096 decodes to a replacement character; that is
        // harmless for a contains() check on ASCII tag names.
        return new String(headerBytes, StandardCharsets.UTF_8);
    }

    /** Closes a stream swallowing any failure - used to undo a partially-applied wrap. */
    private static void closeQuietly(Closeable c) {
        try {
            // Only IOException is swallowed; a RuntimeException from close would replace the
            // original failure.
            c.close();
        } catch(IOException e) {
            // best-effort cleanup; the original wrap failure is what matters and is about to be rethrown
        }
    }
}
