package de.quavario.studio.runOnServer;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The facts a server check reports: CPU count, memory, architecture, operating system, free disk
 * space, Java and whether {@code sbatch} is present. {@link #parse} reads them from
 * {@code key=value} lines.
 */
public record ServerInfo(int cpus, long memoryKb, String arch, String os, long freeDiskKb, String javaLine,
		boolean hasSbatch) {

	private static final Pattern JAVA_VERSION = Pattern.compile("version \"([^\"]+)\"");

	/** Parses {@code key=value} lines; anything unknown is ignored,
	 * anything missing keeps its default. */
	public static ServerInfo parse(String output) {
		int cpus = -1;
		long mem = -1;
		long disk = -1;
		String arch = "";
		String os = "";
		String javaText = "";
		boolean sbatch = false;
		// Splits on newline only; a trailing carriage return from CRLF output is stripped per line
		// below.
		for (String raw : output.split("\n")) {
			String line = raw.replace("\r", "");
			int eq = line.indexOf('=');
			// Skips lines without '=' and lines that start with it, so a key is never empty.
			if (eq <= 0)
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			switch (key) {
			// A value outside the int range is truncated by the cast rather than falling back to
			// -1.
			case "cpus" -> cpus = (int) parseLong(value, -1);
			case "memkb" -> mem = parseLong(value, -1);
			case "diskkb" -> disk = parseLong(value, -1);
			case "arch" -> arch = value;
			case "os" -> os = value;
			case "java" -> javaText = value;
			// Any non-empty value counts as present, so "sbatch=" alone means absent.
			case "sbatch" -> sbatch = !value.isEmpty();
			default -> {
			}
			}
		}
		return new ServerInfo(cpus, mem, arch, os, disk, javaText, sbatch);
	}

	/** The Java version number, e.g. {@code 17.0.13} or {@code 21.0.5}; {@code null} when Java is missing. */
	public String javaVersion() {
		// Takes the first quoted text after "version", e.g. "version \"21.0.5\"" gives 21.0.5.
		Matcher m = JAVA_VERSION.matcher(javaLine == null ? "" : javaLine);
		return m.find() ? m.group(1) : null;
	}

	/** The Java major version (legacy {@code 1.x} mapped to {@code x}), or {@code -1} when Java is missing. */
	public int javaMajor() {
		String version = javaVersion();
		if (version == null)
			return -1;
		String[] parts = version.split("[._+-]");
		try {
			int first = Integer.parseInt(parts[0]);
			// Legacy "1.8.0_392" splits into 1, 8, 0, 392 and gives 8; "21.0.5" gives 21.
			return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public int memoryGb() {
		// Rounds to the nearest GB, e.g. 16300000 kB gives 16.
		return memoryKb < 0 ? -1 : (int) Math.round(memoryKb / (1024.0 * 1024.0));
	}

	/** Upper bound of the suggested Java heap, in GB. */
	public static final int MAX_SUGGESTED_HEAP_GB = 32;

	/**
	 * A suggested Java heap for a machine with the given memory: the memory minus a reserve of
	 * at least 2 GB or 10 %, at least 1 GB and at most {@link #MAX_SUGGESTED_HEAP_GB}; 4 GB when
	 * the memory is unknown.
	 */
    public static int suggestHeapGb(int machineGb) {
		if (machineGb <= 0)
			return 4;
		// The reserve is 2 GB up to 20 GB, then 10 % rounded up: 16 GB gives 14, 64 GB gives 57,
		// and 512 GB is capped at 32.
		int reserve = Math.max(2, (int) Math.ceil(machineGb * 0.1));
		// Small machines still get 1 GB, e.g. 2 GB minus a 2 GB reserve.
		return Math.min(MAX_SUGGESTED_HEAP_GB, Math.max(1, machineGb - reserve));
	}

	/** A three-line summary for the server dialog. */
	public String summary() {
		StringBuilder sb = new StringBuilder();
		sb.append("CPUs: ").append(cpus < 0 ? "?" : cpus);
		sb.append("   Memory: ").append(memoryKb < 0 ? "?" : memoryGb() + " GB");
		sb.append("   Free disk: ");
		// Locale.ROOT keeps the decimal point a dot whatever the default locale is.
		sb.append(freeDiskKb < 0 ? "?" : String.format(Locale.ROOT, "%.1f GB", freeDiskKb / (1024.0 * 1024.0)));
		sb.append("\nArchitecture: ").append(arch.isEmpty() ? "?" : arch);
		if (!os.isEmpty())
			sb.append("   System: ").append(os);
		sb.append("\nJava: ").append(javaVersion() != null ? javaVersion() : "not found");
		return sb.toString();
	}

	/**
	 * The fallback also applies to empty values.
	 */
	private static long parseLong(String s, long fallback) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
