/*
 * Static helpers that keep forbidden characters out of IDs in three ways: a document filter
 * removes them while typing, a dialog loop asks again until the check passes, and a one-shot check
 * shows an error for an ID already entered. All three call MStudioIdValidation for the decision
 * and share no state, so they can be used in any order and combined on the same field.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioIdValidation;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Shared ID entry UI for Studio.
 * <p>
 * A {@link javax.swing.text.DocumentFilter DocumentFilter} strips forbidden characters as
 * you type, a modal prompt re-asks until the user enters a valid ID, and an already captured
 * ID can be checked and reported. Uses {@link MStudioIdValidation} for the rules.
 */
public final class MStudioIdInput {

    /**
     * Only static helpers; no instances can be created.
     */
    private MStudioIdInput() {}

    /**
     * Show a modal text-entry dialog ("Enter ID") that trims the input and re-prompts
     * until the user enters a valid (or empty) ID or cancels.
     *
     * @return the accepted, trimmed ID; empty string if the user left it blank; or
     *         {@code null} if the user cancelled.
     */
    public static String askForId(Component parent, String message, String initial) {
        return askForId(parent, message, "Enter ID", initial);
    }

    /**
     * Only two exits end the loop: a cancelled dialog, or trimmed text that passes the check. Each
     * new round shows the dialog prefilled with the last trimmed text.
     */
    public static String askForId(Component parent, String message, String title, String initial) {
        String value = initial;
        while (true) {
            // With no selection values the option pane shows a free text field and returns the
            // typed string, or null on cancel or close, so the cast to String holds.
            String entered = (String) JOptionPane.showInputDialog(parent, message, title,
                    JOptionPane.PLAIN_MESSAGE, null, null, value);
            if (entered == null) {
                return null; // cancelled
            }
            // Trimming before validation means surrounding whitespace is never judged and never
            // returned.
            String stripped = entered.trim();
            Character illegal = MStudioIdValidation.findForbiddenCharacter(stripped);
            if (illegal == null) {
                return stripped; // empty allowed
            }
            // Only the first character the check reports is named; after the user dismisses the
            // error, the input dialog opens again.
            JOptionPane.showMessageDialog(parent,
                    "The ID contains the character '" + illegal + "', which is not allowed.\n"
                            + "An ID must not contain any of these characters:  <  >  &  \"  '",
                    "Invalid ID", JOptionPane.ERROR_MESSAGE);
            value = stripped; // re-open with the trimmed value so the user can fix it
        }
    }

    /**
     * Silently strip any forbidden characters from a text field's content as the user types,
     * so an invalid character never enters an ID field in the first place.
     */
    public static void restrictToValidId(JTextField field) {
        // Document filters exist only on AbstractDocument, so other document types leave the field
        // unrestricted without any error.
        if (!(field.getDocument() instanceof AbstractDocument)) return;
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                    throws BadLocationException {
                super.insertString(fb, offset, MStudioIdValidation.strip(string), attr);
            }

            // Typing and pasting into a text field normally arrive through replace, and
            // programmatic inserts through insertString, so both are filtered; removals are not,
            // since they cannot add characters.
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                super.replace(fb, offset, length, MStudioIdValidation.strip(text), attrs);
            }
        });
    }

    /**
     * Validate an already-captured ID. Shows an error naming the offending character and
     * returns false if it is invalid; returns true otherwise.
     */
    public static boolean checkAndReport(Component parent, String id) {
        // Unlike askForId, this neither trims nor changes the ID; the caller decides what to do
        // when it gets false.
        Character illegal = MStudioIdValidation.findForbiddenCharacter(id);
        if (illegal == null) return true;
        JOptionPane.showMessageDialog(parent,
                "The ID '" + id + "' contains the character '" + illegal + "', which is not allowed.\n"
                        + "An ID must not contain any of these characters:  <  >  &  \"  '",
                "Invalid ID", JOptionPane.ERROR_MESSAGE);
        return false;
    }
}
