package com.rallelix.diodict.engine.utils;

/**
 * Turns the engine's tagged text (a meaning from LibGetMeaning, or its part from "%M" on, or the
 * pronunciation from LibGetMeaningData) into plain text, laid out as TagConverter lays it out.
 */
public class TagRemover {
    /**
     * With singleLine true the line breaks become spaces, as a one-line preview wants. The result
     * is trimmed; a tag cut short at the end of the text stays as it is.
     */
    public String convertTags(String text, boolean singleLine) {
        // Null in, null out; callers may pass a missing meaning.
        if (text == null)
            return null;
        String plain = TagConverter.layout(text, null).toString().trim();
        // Trimming happens before the breaks become spaces, so the result has no leading or
        // trailing space from them.
        return singleLine ? plain.replace('\n', ' ') : plain;
    }
}
