package de.quavario.studio.runOnServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the iteration span a MATSim config asks for: {@code firstIteration} and
 * {@code lastIteration}. This reader only has to find the numbers, it does not
 * validate anything else.
 *
 * <p>Plain regular expression, not a full XML parse. A {@code param} that is
 * commented out is excluded first: a disabled line must not be picked up as the
 * real plan.</p>
 *
 * @param first first iteration of the plan, {@code null} if not readable
 * @param last  last iteration of the plan, {@code null} if not readable
 */
public record MatsimConfigIterations(Integer first, Integer last) {

    /** Files larger than this are not read. */
    private static final long MAX_SIZE = 5L * 1024 * 1024;

    /**
     * Read the two values out of a config file. Anything that cannot be read or parsed
     * yields nulls rather than an error.
     */
    public static MatsimConfigIterations read(File config) {
        // A missing file, a directory or one over 5 MB gives both values null, so the caller never
        // has to tell "absent" from "too big".
        if (config == null || !config.isFile() || config.length() > MAX_SIZE) {
            return new MatsimConfigIterations(null, null);
        }
        try {
            // RuntimeException is caught as well, so a number too large for an int in the file
            // also ends as nulls instead of an exception.
            return parse(Files.readString(config.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return new MatsimConfigIterations(null, null);
        }
    }

    /** Pure parse of an in-memory config. */
    public static MatsimConfigIterations parse(String xml) {
        // A commented-out param must not win over (or stand in for) the real one.
        String noComments = xml.replaceAll("(?s)<!--.*?-->", "");
        return new MatsimConfigIterations(param(noComments, "firstIteration"),
                param(noComments, "lastIteration"));
    }

    /** {@code <param name="firstIteration" value="3" />} -> 3; the name attribute has to come before the value. */
    private static Integer param(String xml, String name) {
        // The name is pasted into the pattern unquoted; the names used here hold no regex
        // metacharacters. Only the first match counts, and a value that is not plain digits gives
        // no match at all.
        Matcher m = Pattern
                .compile("name\\s*=\\s*[\"']" + name + "[\"']\\s+value\\s*=\\s*[\"']\\s*(\\d+)\\s*[\"']")
                .matcher(xml);
        // Integer.valueOf can overflow on a long digit run; read() catches that, a direct call to
        // parse() does not.
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }
}
