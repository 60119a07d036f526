package de.quavario.studio.ai;

import de.quavario.studio.help.Handbook;

/**
 * Function-level knowledge that Agent Mode carries with every request.
 *
 * <p>The chapter text is exposed by {@link Handbook}. Notes on how the agent behaves (no GUI
 * access, what its sandbox is) are put in front of it here.</p>
 */
public final class AppKnowledgeBase {

    /**
     * These notes are sent with every request, ahead of the handbook, so they constrain the agent
     * before any chapter text.
     */
    private static final String AI_NOTES =
            "- The knowledge below is the QuavaRio user handbook, identical to what the user sees under Help > Handbook (F1). When it helps, point the user to the chapter by its heading.\n"
            + "- You CANNOT click menus, open tables or interact with the GUI. If a task needs the UI, tell the user exactly what to click, using the names from the handbook.\n"
            + "- Element IDs are unique within one layer only. With several networks or runs loaded, always say which layer an element or result belongs to.\n"
            + "- In Agent Mode your sandbox is `ai_playground/` inside the working directory. Your `load_from_playground` tool loads a file into the application, as the user's File > Import would.\n";

    private AppKnowledgeBase() {}

    /** A string to be appended to any system prompt or initial user context. */
    public static String getFeatureSummary() {
        // The markers let the appended block be told apart from the rest of the prompt; the
        // handbook is always the English edition.
        return "\n\n--- QuavaRio Application Knowledge ---\n"
                + AI_NOTES
                + "\n"
                + Handbook.markdown(Handbook.Language.EN)
                + "\n--- End of App Knowledge ---";
    }
}
