/*
 * Stand-in for DHWR, the handwriting recogniser (com.cylazo.dhwr), a proprietary native engine that is
 * not available here. Plain Java with the static calls, nested Setting/Ink/Result and DTYPE_ flags that
 * Handwriting and EngineVersionManager use; calls return 0 on success. It needs an existing key file to
 * Create. Ink keeps the points of each stroke. Recognize splits the ink into characters (strokes whose
 * x ranges come closer than half the ink's height belong to one character, read left to right) and
 * proposes for each character the characters of the set language's types written with that many
 * strokes, then with one fewer and one more. In word mode (SetRecognitionMode 1, used for Korean) ink
 * of two or more characters first gets a block of whole words made of the characters' best candidates.
 */
package com.cylazo.dhwr;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DHWR {
    public static final int DTYPE_KOREAN = 0x01;
    public static final int DTYPE_SIMP = 0x02;
    public static final int DTYPE_TRAD = 0x04;
    public static final int DTYPE_HIRAGANA = 0x08;
    public static final int DTYPE_KATAKANA = 0x10;
    public static final int DTYPE_KANJI = 0x20;

    private static final int OK = 0;
    private static final int ERR = -1;
    private static final int DEFAULT_CANDIDATES = 20;
    private static final int MAX_WORDS = 5;

    /** The types each language (101 Korean, 102 Chinese, 105 Japanese) may be given. */
    private static final Map<Integer, Integer> LANGUAGE_TYPES = Map.of(
            101, DTYPE_KOREAN, 102, DTYPE_SIMP | DTYPE_TRAD, 105, DTYPE_HIRAGANA | DTYPE_KATAKANA | DTYPE_KANJI);

    /** Per type, the characters written with 1, 2, 3 ... strokes (the last line serves for more). */
    private static final Map<Integer, String[]> BY_STROKES = new LinkedHashMap<>();

    static {
        BY_STROKES.put(DTYPE_KOREAN, new String[]{
                "ㅇ ㄱ ㄴ ㅡ ㅣ", "이 으 기 ㅅ ㄷ ㅏ", "아 가 나 오 우 고", "사 국 어 서 무",
                "글 물 달 하 리", "한 랑 강 말 별", "말 밤 봄 발", "많 값 밝"});
        BY_STROKES.put(DTYPE_SIMP, new String[]{
                "一 乙 丨", "二 十 人 八 厂 丆", "三 大 山 口 上 下 亐", "中 木 水 天 日 月 尐 帀",
                "白 本 田 生 石 出 岀 尒", "多 字 年 同 仴", "我 来 走 时", "国 学 明 书"});
        BY_STROKES.put(DTYPE_TRAD, new String[]{
                "丨", "丁", "才", "戶 內", "冊 丼", "亞 來", "車 見 貝", "長 門 東 國", "風 飛", "馬 書", "學 國 強"});
        BY_STROKES.put(DTYPE_HIRAGANA, new String[]{
                "く し つ て の へ ん", "い こ り う と ろ", "け た に は ほ ま", "お な ね", "ぬ"});
        BY_STROKES.put(DTYPE_KATAKANA, new String[]{
                "ノ フ レ ク", "ハ カ ス ト ニ リ", "エ サ ユ ヤ", "ネ ホ", "ヰ"});
        BY_STROKES.put(DTYPE_KANJI, new String[]{
                "一 乙", "二 十 人 入 八", "三 大 山 口 川 上", "日 月 木 水 中 天", "白 本 田 生 目",
                "字 年 先 気", "見 車 花 学", "金 雨 長 東", "音 春 食", "書 時 馬"});
    }

    private static boolean created;
    private static long nextHandle = 1;
    private static final Map<Long, Setting> settings = new LinkedHashMap<>();
    private static final Map<Long, Ink> inks = new LinkedHashMap<>();
    /** The setting that SetAttribute applied last: Recognize works with it. */
    private static Setting applied;

    private DHWR() {
    }

    public static String getVersion() {
        return "stand-in-1.0";
    }

    /** Fails without an existing key file. */
    public static synchronized int Create(String keyPath) {
        if (keyPath == null || !new File(keyPath).isFile()) return ERR;
        created = true;
        return OK;
    }

    public static int SetExternalLibraryPath(char[] path) {
        return created && path != null ? OK : ERR;
    }

    public static int SetExternalResourcePath(char[] path) {
        return created && path != null ? OK : ERR;
    }

    public static synchronized int Close() {
        if (!created) return ERR;
        created = false;
        settings.clear();
        inks.clear();
        applied = null;
        return OK;
    }

    public static synchronized int SetCandidateSize(long setting, int size) {
        Setting s = settings.get(setting);
        if (s == null || size <= 0) return ERR;
        s.candidateSize = size;
        return OK;
    }

    public static synchronized int SetRecognitionMode(long setting, int mode) {
        Setting s = settings.get(setting);
        if (s == null) return ERR;
        s.mode = mode;
        return OK;
    }

    public static synchronized int ClearLanguage(long setting) {
        Setting s = settings.get(setting);
        if (s == null) return ERR;
        s.languages.clear();
        return OK;
    }

    public static synchronized int AddLanguage(long setting, int language, int option) {
        Setting s = settings.get(setting);
        Integer types = LANGUAGE_TYPES.get(language);
        if (s == null || types == null || (option & types) == 0) return ERR;
        s.languages.put(language, option & types);
        return OK;
    }

    public static synchronized int SetAttribute(long setting) {
        Setting s = settings.get(setting);
        if (s == null || s.languages.isEmpty()) return ERR;
        applied = s.copy();
        return OK;
    }

    public static synchronized int AddPoint(long ink, int x, int y) {
        Ink i = inks.get(ink);
        if (i == null) return ERR;
        i.current.add(new int[]{x, y});
        return OK;
    }

    public static synchronized int EndStroke(long ink) {
        Ink i = inks.get(ink);
        if (i == null || i.current.isEmpty()) return ERR;
        i.strokes.add(i.current);
        i.current = new ArrayList<>();
        return OK;
    }

    /** Fills result from the finished strokes of ink; empty ink gives an empty result. */
    public static synchronized int Recognize(Ink ink, Result result) {
        if (!created || applied == null || ink == null || result == null) return ERR;
        result.strings.clear();
        List<Integer> strokeCounts = characters(ink.strokes);
        if (strokeCounts.isEmpty()) return OK;
        int types = 0;
        for (int t : applied.languages.values()) types |= t;
        ResultString chars = new ResultString();
        for (int count : strokeCounts) {
            chars.blocks.add(new ResultBlock(candidates(types, count, applied.candidateSize)));
        }
        if (applied.mode == 1 && chars.blocks.size() > 1) {
            ResultString words = new ResultString();
            words.blocks.add(new ResultBlock(words(chars.blocks, Math.min(MAX_WORDS, applied.candidateSize))));
            result.strings.add(words);
        }
        result.strings.add(chars);
        return OK;
    }

    /**
     * Stroke counts of the characters, left to right: a stroke whose x range comes within half the
     * ink's height of a character's x range joins it (and joins characters it bridges).
     */
    private static List<Integer> characters(List<List<int[]>> strokes) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (List<int[]> stroke : strokes) {
            for (int[] p : stroke) {
                top = Math.min(top, p[1]);
                bottom = Math.max(bottom, p[1]);
            }
        }
        int gap = Math.max(1, (bottom - top) / 2);
        List<int[]> spans = new ArrayList<>(); // {minX, maxX, strokes}
        for (List<int[]> stroke : strokes) {
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (int[] p : stroke) {
                min = Math.min(min, p[0]);
                max = Math.max(max, p[0]);
            }
            int[] joined = null;
            for (Iterator<int[]> it = spans.iterator(); it.hasNext(); ) {
                int[] span = it.next();
                if (min > span[1] + gap || max < span[0] - gap) continue;
                if (joined == null) {
                    joined = span;
                } else {
                    joined[0] = Math.min(joined[0], span[0]);
                    joined[1] = Math.max(joined[1], span[1]);
                    joined[2] += span[2];
                    it.remove();
                }
            }
            if (joined == null) {
                spans.add(new int[]{min, max, 1});
            } else {
                joined[0] = Math.min(joined[0], min);
                joined[1] = Math.max(joined[1], max);
                joined[2]++;
            }
        }
        spans.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<Integer> counts = new ArrayList<>();
        for (int[] span : spans) counts.add(span[2]);
        return counts;
    }

    private static List<String> candidates(int types, int strokes, int size) {
        List<String> out = new ArrayList<>();
        for (int count : new int[]{strokes, strokes - 1, strokes + 1}) {
            if (count < 1) continue;
            for (Map.Entry<Integer, String[]> table : BY_STROKES.entrySet()) {
                if ((types & table.getKey()) == 0) continue;
                String[] lines = table.getValue();
                for (String c : lines[Math.min(count, lines.length) - 1].split(" ")) {
                    if (out.size() < size && !out.contains(c)) out.add(c);
                }
            }
        }
        return out;
    }

    /** The word of every block's first candidate, then that word with one block's next candidate. */
    private static List<String> words(List<ResultBlock> blocks, int size) {
        List<String> out = new ArrayList<>();
        StringBuilder best = new StringBuilder();
        for (ResultBlock b : blocks) best.append(b.candidates.isEmpty() ? "" : b.candidates.get(0));
        out.add(best.toString());
        int offset = 0;
        for (ResultBlock b : blocks) {
            String first = b.candidates.isEmpty() ? "" : b.candidates.get(0);
            for (int k = 1; k < b.candidates.size() && out.size() < size; k++) {
                out.add(best.substring(0, offset) + b.candidates.get(k) + best.substring(offset + first.length()));
            }
            offset += first.length();
        }
        return out;
    }

    /** Recognition settings: mode, languages with their types, candidates per block. */
    public static final class Setting {
        private final long handle;
        private int mode;
        private int candidateSize = DEFAULT_CANDIDATES;
        private final Map<Integer, Integer> languages = new LinkedHashMap<>();

        public Setting() {
            synchronized (DHWR.class) {
                handle = nextHandle++;
                settings.put(handle, this);
            }
        }

        private Setting(Setting from) {
            handle = from.handle;
            mode = from.mode;
            candidateSize = from.candidateSize;
            languages.putAll(from.languages);
        }

        private Setting copy() {
            return new Setting(this);
        }

        public long GetHandle() {
            return handle;
        }
    }

    /** The strokes written so far, each a list of {x, y} points, and the stroke being written. */
    public static final class Ink {
        private final long handle;
        private final List<List<int[]>> strokes = new ArrayList<>();
        private List<int[]> current = new ArrayList<>();

        public Ink() {
            synchronized (DHWR.class) {
                handle = nextHandle++;
                inks.put(handle, this);
            }
        }

        public long GetHandle() {
            return handle;
        }

        public void Clear() {
            synchronized (DHWR.class) {
                strokes.clear();
                current = new ArrayList<>();
            }
        }
    }

    /** Recognition result: strings of blocks, each block with its candidates. */
    public static final class Result implements Iterable<ResultString> {
        private final List<ResultString> strings = new ArrayList<>();

        @Override
        public Iterator<ResultString> iterator() {
            return strings.iterator();
        }
    }

    public static final class ResultString implements Iterable<ResultBlock> {
        private final List<ResultBlock> blocks = new ArrayList<>();

        @Override
        public Iterator<ResultBlock> iterator() {
            return blocks.iterator();
        }
    }

    public static final class ResultBlock {
        public final List<String> candidates;

        ResultBlock(List<String> candidates) {
            this.candidates = candidates;
        }
    }
}
