package de.quavario.simInfra;

/**
 * Rules for IDs entered by the user: an ID must not contain any of the characters
 * <code>&lt; &gt; &amp; " '</code>.
 */
public final class MStudioIdValidation {

    private static final String FORBIDDEN = "<>&\"'";

    private MStudioIdValidation() {
    }

    /**
     * @return the first forbidden character in <code>id</code>, or <code>null</code> if there is
     *         none (or <code>id</code> is <code>null</code>).
     */
    public static Character findForbiddenCharacter(String id) {
        if (id == null) return null;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (FORBIDDEN.indexOf(c) >= 0) return c;
        }
        return null;
    }

    /**
     * @return <code>text</code> without any forbidden character (<code>null</code> stays
     *         <code>null</code>).
     */
    public static String strip(String text) {
        if (text == null || findForbiddenCharacter(text) == null) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (FORBIDDEN.indexOf(c) < 0) sb.append(c);
        }
        return sb.toString();
    }
}
