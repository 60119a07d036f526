/*
 * Keeps one remembered working directory in the given Preferences under a single key; remember
 * stores it, forget deletes it, and shouldSkipPrompt compares against it.
 */
package de.quavario.studio;

import java.io.File;
import java.util.prefs.Preferences;

final class WorkingDirectoryStartupDecision {

	static final String PREF_REMEMBERED_DIRECTORY = "rememberedContinueWorkingDirectory";

	private WorkingDirectoryStartupDecision() {
	}

	static void remember(Preferences prefs, String workingDirectory) {
		if (workingDirectory == null || workingDirectory.isEmpty()) {
			return;
		}
		prefs.put(PREF_REMEMBERED_DIRECTORY, workingDirectory);
	}

	static void forget(Preferences prefs) {
		prefs.remove(PREF_REMEMBERED_DIRECTORY);
	}

	static boolean shouldSkipPrompt(Preferences prefs, String workingDirectory) {
		if (workingDirectory == null || workingDirectory.isEmpty()) {
			return false;
		}
		String remembered = prefs.get(PREF_REMEMBERED_DIRECTORY, null);
		// Skipping needs an exact string match and a directory that still exists, so a deleted or
		// moved path brings the prompt back.
		return workingDirectory.equals(remembered) && new File(workingDirectory).isDirectory();
	}

}
