package de.quavario.studio.runOnServer;

/**
 * Options for a SLURM job: partition, account, time limit, CPU and memory request, and free-form
 * setup lines that run before Java starts (typically {@code module load java/21}). Missing values
 * get defaults: empty partition and account, a time limit of {@code 24:00:00}, at least one CPU
 * and 1 GB.
 */
public record SlurmOptions(String partition, String account, String timeLimit, int cpus, int memoryGb,
		String setupLines) {

	/**
	 * Null and blank values are normalized here, so callers can read every field without null
	 * checks; blank setup lines become an empty string.
	 */
	public SlurmOptions {
		partition = partition == null ? "" : partition.trim();
		account = account == null ? "" : account.trim();
		// A blank time limit becomes 24:00:00; other text is kept as given and not checked against
		// the HH:MM:SS or D-HH:MM:SS forms.
		timeLimit = timeLimit == null || timeLimit.isBlank() ? "24:00:00" : timeLimit.trim();
		setupLines = setupLines == null ? "" : setupLines.strip();
		// Zero or negative requests are raised to the minimum of one CPU and 1 GB.
		if (cpus < 1)
			cpus = 1;
		if (memoryGb < 1)
			memoryGb = 1;
	}
}
