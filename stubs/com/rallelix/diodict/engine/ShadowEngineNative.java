package com.rallelix.diodict.engine;

import com.rallelix.diodict.common.define.lang.SpellCheckLang;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the proprietary native dictionary engine (library DioDictEngineNative), which can't be
 * had here. A Robolectric shadow of EngineNative, registered for every run and test in
 * src/test/resources/robolectric.properties (shadows=..., instrumentedPackages=com.rallelix.diodict.engine).
 * It answers the natives the way the Java callers read them (EngineManager, engine/search/*, StringConvert),
 * from dictionary files in a plain text format of this stand-in's own (not the real engine's format).
 *
 * Dictionary file (.dat), UTF-8 text:
 *   line 1: the DB version, e.g. "1-0-1-0": the line must hold a match of [0-9]-[0-9]*-[0-9]-[0-9]*
 *           (VerifyManager.getDBVersion's pattern); LibGetDBVersion answers that match.
 *   then one entry a line, sorted by keyword: keyword TAB suid TAB pronunciation TAB meaning.
 *   Blank lines and lines starting with '#' are skipped. The suid (an int) is unique in the file.
 *   Keywords may hold %U<code>? symbol escapes, code = a KS X 1001 (EUC-KR) code in decimal, e.g.
 *   "%U41417?" for U+2103; LibGetWordList hands keywords out with the escapes, and StringConvert turns them
 *   into characters through LibGetUnicodeFromDioSymbol. Sorting and matching ignore case and superscript
 *   homograph digits ("bank¹", "bank²"); entries with equal keywords keep the file's order.
 * Spell-check file (SpellCheck_EngDB.dat), UTF-8 text: line 1 a version as above, then one word a line.
 *
 * Tagged meaning: the meaning column holds it, LibGetMeaning answers
 *   "<kw>keyword</kw><pr>pronunciation</pr>%M" + meaning column
 * The key field (before %M) has <kw>keyword</kw> and <pr>pronunciation</pr> (left out when there is none).
 * The meaning field (after %M) has <ps>part of speech</ps>, <n1>..</n1> to <n4>..</n4> sense numbering by
 * level, <ex>example</ex>, <id>idiom</id>; text outside tags is meaning text (after <ex>/<id> it
 * translates that example or idiom). Tags don't nest and have no attributes; no frequency tag is given.
 * Symbol escapes are decoded in meanings. LibGetMeaningData answers "<pr>pronunciation</pr>" (null if none).
 * LibGetMeaningOutByHTMLWithToken renders the same entry as an HTML page with the tokens MeanParser and
 * MeanFragment replace, the senses in class='pure' blocks, examples in class='example', idioms in class='idiom'.
 *
 * Search windows: LibGetResult's window is a slice of the sorted entries (or of the wildcard matches),
 * LibSetResultSize entries long, with the hit at position 0. LibSetDicType and LibChangeBuf need no answer:
 * one file holds one dictionary and a window always holds the whole result. Natives no Java path reaches
 * (initial, hangulro and hyper searches, vendor and language queries, first and last word) are not answered.
 * All state is static and every call is synchronized: searches and meanings come from different threads.
 */
@Implements(EngineNative.class)
public class ShadowEngineNative {
    private static final Pattern VERSION = Pattern.compile("[0-9]-[0-9]*-[0-9]-[0-9]*");
    private static final Pattern SYMBOL = Pattern.compile("%U(\\d+)\\?");
    private static final Pattern TAG = Pattern.compile("<(ps|n[1-4]|ex|id)>(.*?)</\\1>");
    private static final Pattern HOMOGRAPH_DIGITS = Pattern.compile("[\u00B9\u00B2\u00B3\u2070-\u2079]");
    private static final int MAX_SPELL_SUGGESTIONS = 10;
    private static final String TRADITIONAL = "們國學語書說這個來時愛電車馬門見長東開話漢後會為問";
    private static final String SIMPLIFIED = "们国学语书说这个来时爱电车马门见长东开话汉后会为问";

    private static final class Entry {
        final String keyword;
        final String key;
        final int suid;
        final String pronunciation;
        final String meaning;

        Entry(String[] fields) {
            keyword = fields[0];
            key = searchKey(keyword);
            suid = Integer.parseInt(fields[1].trim());
            pronunciation = fields[2];
            meaning = fields[3];
        }
    }

    private static List<Entry> entries = new ArrayList<>();
    private static String dbVersion;
    private static int resultSize = 100;
    private static int[] window = new int[0];
    private static boolean exactMatch;
    private static Pattern wildcard;
    private static List<String> spellWords;
    private static List<String> spellResults = new ArrayList<>();
    private static Charset spellCharset = StandardCharsets.ISO_8859_1;

    @Resetter
    public static synchronized void reset() {
        closeDB();
        resultSize = 100;
        LibSpellCheckTerm();
    }

    private static void closeDB() {
        entries = new ArrayList<>();
        dbVersion = null;
        window = new int[0];
        wildcard = null;
    }

    private static String text(byte[] utf16) {
        return utf16 == null ? "" : new String(utf16, StandardCharsets.UTF_16LE);
    }

    /** UTF-16LE with a 0x0000 terminator, as StringConvert reads it. */
    private static byte[] utf16z(String s) {
        return (s + '\0').getBytes(StandardCharsets.UTF_16LE);
    }

    private static String decodeSymbols(String s) {
        Matcher m = SYMBOL.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) symbolToUnicode(Integer.parseInt(m.group(1))))));
        }
        return m.appendTail(sb).toString();
    }

    private static String searchKey(String s) {
        return HOMOGRAPH_DIGITS.matcher(decodeSymbols(s)).replaceAll("").trim().toLowerCase(Locale.ROOT);
    }

    private static int symbolToUnicode(int code) {
        code &= 0xFFFF;
        if (code < 0x80)
            return code;
        CharsetDecoder decoder = Charset.forName("EUC-KR").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            String s = decoder.decode(ByteBuffer.wrap(new byte[] {(byte) (code >> 8), (byte) code})).toString();
            return s.length() == 1 ? s.charAt(0) : code;
        } catch (IOException e) {
            return code;
        }
    }

    private static List<String> readLines(byte[] path) throws IOException {
        return Files.readAllLines(Paths.get(new String(path, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static int setWindow(List<Integer> indices, boolean exact) {
        window = indices.stream().mapToInt(Integer::intValue).toArray();
        exactMatch = exact;
        return window.length == 0 ? -1 : 0;
    }

    private static List<Integer> range(int from, int count) {
        List<Integer> indices = new ArrayList<>();
        for (int i = from; i < entries.size() && indices.size() < count; i++)
            indices.add(i);
        return indices;
    }

    /** Index of the first entry whose key is not below the given key. */
    private static int lowerBound(String key) {
        int low = 0, high = entries.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (entries.get(mid).key.compareTo(key) < 0) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static List<Integer> wildcardMatches() {
        List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (wildcard.matcher(entries.get(i).key).matches())
                matches.add(i);
        }
        return matches;
    }

    private static Entry entry(int suid) {
        for (Entry e : entries) {
            if (e.suid == suid) return e;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Implementation
    protected static synchronized int LibInit(byte[] filename, boolean bTrBook, boolean bNormalize, boolean bForceInit) {
        return 0;
    }

    @Implementation
    protected static synchronized int LibTerminate() {
        reset();
        return 0;
    }

    @Implementation
    protected static synchronized byte[] LibGetEngineVersion() {
        return "PowerSearch 1.0 (stand-in)".getBytes(StandardCharsets.UTF_8);
    }

    /** Loads the whole file; 0 on success, -1 for a missing file or one that is not in this format. */
    @Implementation
    protected static synchronized int LibOpenDB(byte[] dic_Filename, boolean isForce) {
        closeDB();
        try {
            List<String> lines = readLines(dic_Filename);
            Matcher version = VERSION.matcher(lines.isEmpty() ? "" : lines.get(0));
            if (!version.find())
                return -1;
            List<Entry> loaded = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                if (!line.isBlank() && !line.startsWith("#"))
                    loaded.add(new Entry(line.split("\t", 4)));
            }
            loaded.sort(Comparator.comparing(e -> e.key));
            entries = loaded;
            dbVersion = version.group();
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected static synchronized byte[] LibGetDBVersion(int dictNum) {
        return dbVersion == null ? null : dbVersion.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static synchronized void LibSetResultSize(int size) {
        resultSize = size;
    }

    /** Positions the window at the first keyword not below the word (the last entry if all are below). */
    @Implementation
    protected static synchronized int LibSearchWord(byte[] word, boolean bInCompleteSearch) {
        if (entries.isEmpty())
            return setWindow(new ArrayList<>(), false);
        String key = searchKey(text(word));
        int position = Math.min(lowerBound(key), entries.size() - 1);
        return setWindow(range(position, resultSize), entries.get(position).key.equals(key));
    }

    /** '?' stands for one character and '*' for any run of them (full-width forms too). */
    @Implementation
    protected static synchronized int LibWildCardSearch(byte[] _word) {
        StringBuilder regex = new StringBuilder();
        for (char c : searchKey(text(_word)).toCharArray()) {
            if (c == '?' || c == '\uFF1F') regex.append('.');
            else if (c == '*' || c == '\uFF0A') regex.append(".*");
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        wildcard = Pattern.compile(regex.toString());
        List<Integer> matches = wildcardMatches();
        return setWindow(matches.subList(0, Math.min(resultSize, matches.size())), false);
    }

    /** Next page: the window starts at the entry (keyword, suid) the last page ended with. */
    @Implementation
    protected static synchronized int LibSearchByWL(byte[] _word, int nPosition, boolean isApprox) {
        Entry last = entry(nPosition);
        int position = last != null ? entries.indexOf(last) : lowerBound(searchKey(text(_word)));
        return setWindow(range(position, resultSize), false);
    }

    /** Next page of the last LibWildCardSearch: its pattern, from the match with the given suid. */
    @Implementation
    protected static synchronized int LibWildCardSearchByWL(byte[] _word, int _position) {
        if (wildcard == null)
            return -1;
        List<Integer> matches = wildcardMatches();
        int from = 0;
        while (from < matches.size() && entries.get(matches.get(from)).suid != _position)
            from++;
        return setWindow(matches.subList(from, Math.min(from + resultSize, matches.size())), false);
    }

    /**
     * Exact search: the entries whose keyword equals the word, up to maxCount. Callers pass (word, dbType,
     * 2 * max, 0), so the parameters are named as they are used, not as EngineNative declares them.
     * Answers the number of hits.
     */
    @Implementation
    protected static synchronized int LibUnifiySearch(byte[] word, int dbType, int maxCount, int nMode) {
        String key = searchKey(text(word));
        List<Integer> hits = new ArrayList<>();
        for (int i = lowerBound(key); i < entries.size() && entries.get(i).key.equals(key) && hits.size() < maxCount; i++)
            hits.add(i);
        setWindow(hits, !hits.isEmpty());
        return hits.size();
    }

    @Implementation
    protected static synchronized ResultWordList LibGetResult() {
        return window.length == 0 ? null : new ResultWordList(window.length, 0, exactMatch);
    }

    /** Called as (index in the window, dictionary type). */
    @Implementation
    protected static synchronized byte[] LibGetWordList(int wordListId, int nPosition) {
        return wordListId >= 0 && wordListId < window.length ? utf16z(entries.get(window[wordListId]).keyword) : null;
    }

    /** Called with the index in the window. */
    @Implementation
    protected static synchronized int LibGetWordSuid(int dictNum) {
        return dictNum >= 0 && dictNum < window.length ? entries.get(window[dictNum]).suid : -1;
    }

    /** Called as (dictionary type, 0, keyword, suid, buffer size, true, true): the tagged text. */
    @Implementation
    protected static synchronized byte[] LibGetMeaning(int dictNum, int nth, byte[] fgColor, int fontSize, int imageSize, boolean bUseRecordColor, boolean b2Unicode) {
        Entry e = entry(fontSize);
        if (e == null)
            return null;
        String pron = e.pronunciation.isEmpty() ? "" : "<pr>" + e.pronunciation + "</pr>";
        return utf16z(decodeSymbols("<kw>" + e.keyword + "</kw>" + pron + "%M" + e.meaning));
    }

    /** Called as (dictionary type, keyword, suid, buffer size, false): the pronunciation. */
    @Implementation
    protected static synchronized byte[] LibGetMeaningData(int dictNum, byte[] fgColor, int fontSize, int imageSize, boolean bUseRecordColor) {
        Entry e = entry(fontSize);
        return e == null || e.pronunciation.isEmpty() ? null : utf16z("<pr>" + e.pronunciation + "</pr>");
    }

    /** Called as (dictionary type, 127, keyword, suid, buffer size): the meaning page with its tokens. */
    @Implementation
    protected static synchronized byte[] LibGetMeaningOutByHTMLWithToken(int dictNum, int nth, byte[] fgColor, int fontSize, int imageSize) {
        Entry e = entry(fontSize);
        if (e == null)
            return null;
        StringBuilder html = new StringBuilder()
                .append("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-16'>\n")
                .append("<link rel='stylesheet' type='text/css' href='###LAYOUT###'>\n")
                .append("<style>body { font-size: ###FONT_SIZE###pt; }</style>\n###JAVASCRIPT_CODE###\n")
                .append("</head><body>&#8203;###ADD_BUTTON###\n")
                .append("<div class='keyword'>").append(escape(decodeSymbols(e.keyword))).append("</div>");
        if (!e.pronunciation.isEmpty())
            html.append("<div class='pron'>[").append(escape(e.pronunciation)).append("]</div>");
        html.append("###TTS###\n");
        String meaning = decodeSymbols(e.meaning);
        Matcher tag = TAG.matcher(meaning);
        int end = 0;
        boolean open = false;
        while (tag.find()) {
            String before = meaning.substring(end, tag.start());
            if (!before.isBlank()) {
                if (!open) html.append("<div class='pure'>");
                html.append(escape(before));
                open = true;
            }
            if (open) html.append("</div>\n");
            String name = tag.group(1);
            String section = name.equals("ex") ? "example" : name.equals("id") ? "idiom" : "pure";
            html.append("<div class='").append(section).append("'><span class='").append(name).append("'>")
                    .append(escape(tag.group(2))).append("</span> ");
            open = true;
            end = tag.end();
        }
        String rest = meaning.substring(end);
        if (!rest.isBlank()) {
            if (!open) html.append("<div class='pure'>");
            html.append(escape(rest));
            open = true;
        }
        if (open) html.append("</div>\n");
        return utf16z(html.append("</body></html>").toString());
    }

    @Implementation
    protected static synchronized int LibGetUnicodeFromDioSymbol(int KSC) {
        return symbolToUnicode(KSC);
    }

    @Implementation
    protected static synchronized byte[] LibKatakanaToHirakana(byte[] word) {
        char[] chars = text(word).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '\u30A1' && chars[i] <= '\u30F6') chars[i] -= 0x60;
        }
        return new String(chars).getBytes(StandardCharsets.UTF_16LE);
    }

    /** A small table of common characters; others are left as they are. */
    @Implementation
    protected static synchronized byte[] LibTraditionalToSimplified(byte[] word) {
        char[] chars = text(word).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int index = TRADITIONAL.indexOf(chars[i]);
            if (index >= 0) chars[i] = SIMPLIFIED.charAt(index);
        }
        return new String(chars).getBytes(StandardCharsets.UTF_16LE);
    }

    /** Called as (path, language ordinal); the language picks the 8-bit charset of queries and answers. */
    @Implementation
    protected static synchronized int LibSpellCheckInit(byte[] byteDioPath, int searchthreshold) {
        spellCharset = searchthreshold == SpellCheckLang.ELT_RUSSIAN.ordinal() || searchthreshold == SpellCheckLang.ELT_UKRAINIAN.ordinal()
                ? Charset.forName("KOI8-R") : StandardCharsets.ISO_8859_1;
        try {
            List<String> lines = readLines(byteDioPath);
            if (lines.isEmpty() || !VERSION.matcher(lines.get(0)).find())
                return -1;
            spellWords = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                if (!line.isBlank()) spellWords.add(line.trim());
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Suggests the words within an edit distance of 1 (words up to 4 letters) or 2, nearest first. */
    @Implementation
    protected static synchronized int LibSpellCheckSearch(byte[] word, int threshold) {
        spellResults = new ArrayList<>();
        if (spellWords == null)
            return -1;
        String query = new String(word, spellCharset).trim().toLowerCase(Locale.ROOT);
        int limit = query.length() <= 4 ? 1 : 2;
        Map<String, Integer> distances = new HashMap<>();
        for (String candidate : spellWords) {
            int d = editDistance(query, candidate.toLowerCase(Locale.ROOT));
            if (d <= limit) distances.put(candidate, d);
        }
        distances.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().thenComparing(Map.Entry.comparingByKey()))
                .limit(MAX_SPELL_SUGGESTIONS)
                .forEach(e -> spellResults.add(e.getKey()));
        return 0;
    }

    private static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        Arrays.setAll(previous, i -> i);
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    @Implementation
    protected static synchronized int LibGetSpellCheckResultNum() {
        return spellResults.size();
    }

    @Implementation
    protected static synchronized byte[] LibGetSpellCheckWordByIndex(int nResultIndex) {
        return nResultIndex >= 0 && nResultIndex < spellResults.size() ? spellResults.get(nResultIndex).getBytes(spellCharset) : null;
    }

    @Implementation
    protected static synchronized int LibSpellCheckTerm() {
        spellWords = null;
        spellResults = new ArrayList<>();
        return 0;
    }
}
