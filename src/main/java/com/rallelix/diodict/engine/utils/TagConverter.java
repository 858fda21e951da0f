package com.rallelix.diodict.engine.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.rallelix.diodict.common.define.powersearch.DBType;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the tagged meaning text of EngineNative.LibGetMeaning into coloured spans for a TextView.
 * The text is a key field, "%M", then a meaning field. The key field holds <kw>keyword</kw> and
 * <pr>pronunciation</pr>; the meaning field holds <ps>part of speech</ps>, <n1>..</n1> to <n4>..</n4>
 * sense numbering by level, <ex>example</ex> and <id>idiom</id>, with plain meaning text between
 * the tags. Each tagged part is coloured with its setTheme colour; plain text keeps the view's own.
 * Part of speech, numbering, examples and idioms each start a line; the pronunciation follows the
 * keyword after a space, and a sense number after a space. The engine's text carries no frequency
 * tag, so the frequency colour is kept but not applied. One instance keeps the last loaded meaning,
 * so it is not safe to share across threads.
 */
public class TagConverter {
    private static final String MEAN_FIELD_MARK = "%M";
    /** A start or end tag of one role, or the mean-field mark (a line start in plain text). */
    private static final Pattern TAG = Pattern.compile("%M|<(/?)(kw|pr|ps|n[1-4]|ex|id)>");
    private static final List<String> ROLES = Arrays.asList("kw", "pr", "ps", "n1", "n2", "n3", "n4", "ex", "id");

    /** Colours in ROLES order, then the frequency colour. */
    private final int[] colors = {0xff1a3c8c, 0xff6b6b6b, 0xff2e7d32, 0xffa05a00, 0xffb71c1c, 0xffc2185b,
            0xff7b1fa2, 0xff5d4037, 0xff00695c, 0xff1565c0};
    private SpannableStringBuilder keyFieldSpan = new SpannableStringBuilder();
    private SpannableStringBuilder meanFieldSpan = new SpannableStringBuilder();

    public Spannable getKeyFieldSpan() {
        return keyFieldSpan;
    }

    public Spannable getMeanFieldSpan() {
        return meanFieldSpan;
    }

    /**
     * Splits the meaning at its first "%M" and converts both fields; the layout is the same for
     * every dictionary type. Returns false, with both spans empty, for a text without the mark.
     */
    public boolean loadMeaning(String meaning, DBType dbType) {
        // Only the first "%M" splits; a later one in the meaning field is matched by TAG and
        // becomes a line break.
        int mark = meaning.indexOf(MEAN_FIELD_MARK);
        if (mark < 0) {
            keyFieldSpan = new SpannableStringBuilder();
            meanFieldSpan = new SpannableStringBuilder();
            return false;
        }
        keyFieldSpan = layout(meaning.substring(0, mark), colors);
        meanFieldSpan = layout(meaning.substring(mark + MEAN_FIELD_MARK.length()), colors);
        return true;
    }

    public void setTheme(int colorKeyword, int colorPronoun, int colorPart, int colorFrequency,
                         int colorNumbering1, int colorNumbering2, int colorNumbering3, int colorNumbering4,
                         int colorExample, int colorIdiom) {
        int[] theme = {colorKeyword, colorPronoun, colorPart, colorNumbering1, colorNumbering2,
                colorNumbering3, colorNumbering4, colorExample, colorIdiom, colorFrequency};
        // theme has exactly colors.length (10) entries, so every colour is replaced, with
        // frequency moved last.
        System.arraycopy(theme, 0, colors, 0, theme.length);
    }

    /**
     * Lays out tagged text; with colors null it gives the plain text (TagRemover). A tag left open
     * (a text cut short) colours the rest of the text; text that is not a known tag stays as it is.
     */
    static SpannableStringBuilder layout(String tagged, int[] colors) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher tag = TAG.matcher(tagged);
        int textStart = 0;
        String openRole = null;
        int roleStart = 0;
        while (true) {
            boolean found = tag.find();
            out.append(tagged, textStart, found ? tag.start() : tagged.length());
            // An open role ends at the next tag of any role, start or end, or at the end of the
            // text, but not at "%M". For example, "<kw>go</kw><pr>gou</pr>" gives "go gou", with
            // "go" and "gou" each coloured by its own role.
            if (openRole != null && (!found || tag.group(2) != null)) {
                // Skips the span when the role enclosed no text.
                if (colors != null && roleStart < out.length())
                    out.setSpan(new ForegroundColorSpan(colors[ROLES.indexOf(openRole)]), roleStart,
                            out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A closed sense number gets a space before the sense text, so "<n1>1</n1>run"
                // gives "1 run".
                if (found && openRole.charAt(0) == 'n')
                    out.append(' ');
                openRole = null;
            }
            if (!found)
                break;
            textStart = tag.end();
            String role = tag.group(2);
            // Start tags and "%M" open a run; end tags only close one. "%M" has no role, so it
            // only breaks the line.
            if (role == null || tag.group(1).isEmpty()) {
                if (role == null || !role.equals("kw"))
                    separate(out, "pr".equals(role) ? ' ' : '\n');
                openRole = role;
                roleStart = out.length();
            }
        }
        return out;
    }

    /** Adds the separator unless the text is empty or already ends in white space. */
    private static void separate(SpannableStringBuilder out, char separator) {
        // Keeps the output from starting with a break or doubling one.
        if (out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1)))
            out.append(separator);
    }
}
