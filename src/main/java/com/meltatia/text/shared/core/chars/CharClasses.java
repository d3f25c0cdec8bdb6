package com.meltatia.text.shared.core.chars;

/**
 * Character classes used by the text packages.
 */
public final class CharClasses {

    private CharClasses() {
    }

    /**
     * Returns true if {@code ch} is whitespace, as {@link Character#isWhitespace(char)} says.
     */
    public static boolean isWhitespace(char ch) {
        // Tabs and line breaks count too, but the no-break space does not.
        return Character.isWhitespace(ch);
    }
}
