/*
 * Stand-in for DioDictLemma, the DioDict lemmatiser (package diodict.lemma), a proprietary library that
 * is not available here. Plain Java with the members LemmaManager calls. It reads a plain format of its
 * own from the language folder it is opened on (UTF-8 text, one entry a line, '#' starts a comment):
 *   <language>_lemma.db  irregular forms, "form lemma" (a form may have several lines)   - required
 *   <language>_rule.db   suffix rules, "suffix replacement" (no replacement: drop it)    - optional
 * where <language> is the LemmaLanguage in lower case, e.g. english_lemma.db. A word found among the
 * irregular forms gets their lemmas; otherwise the rules with the longest suffix the word ends in (and
 * leaving a stem of two letters or more) give one lemma each; otherwise the word is its own lemma.
 * Words are split on white space; the ICU data the real engine uses is not needed.
 */
package diodict.lemma;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DioDictLemma {
    private static final int MIN_STEM = 2;

    private final Map<String, List<String>> irregular = new LinkedHashMap<>();
    private final List<String[]> rules = new ArrayList<>();
    private boolean opened;

    public String getLemmaJarBuildConfigVersion() {
        return "stand-in-1.0";
    }

    /** False when the folder or its lemma file is missing or unreadable. */
    public boolean open(String path, String icuPath, LemmaLanguage language) {
        close();
        if (path == null || language == null) return false;
        File folder = new File(path);
        String prefix = language.folderName();
        try {
            for (String[] entry : read(new File(folder, prefix + "_lemma.db"))) {
                if (entry.length < 2) continue;
                irregular.computeIfAbsent(entry[0].toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(entry[1]);
            }
            File ruleFile = new File(folder, prefix + "_rule.db");
            if (ruleFile.isFile()) {
                for (String[] entry : read(ruleFile)) {
                    rules.add(new String[]{entry[0].toLowerCase(Locale.ROOT), entry.length > 1 ? entry[1] : ""});
                }
            }
        } catch (IOException e) {
            close();
            return false;
        }
        opened = true;
        return true;
    }

    public List<LemmaToken> lemmatize(String text) {
        List<LemmaToken> tokens = new ArrayList<>();
        if (!opened || text == null) return tokens;
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            for (String lemma : lemmasOf(word)) tokens.add(new LemmaToken(word, lemma));
        }
        return tokens;
    }

    public void close() {
        irregular.clear();
        rules.clear();
        opened = false;
    }

    private List<String> lemmasOf(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        List<String> found = irregular.get(lower);
        if (found != null) return found;
        List<String> lemmas = new ArrayList<>();
        int longest = -1;
        for (String[] rule : rules) {
            String suffix = rule[0];
            if (!lower.endsWith(suffix) || lower.length() - suffix.length() < MIN_STEM) continue;
            if (suffix.length() > longest) {
                longest = suffix.length();
                lemmas.clear();
            }
            if (suffix.length() == longest) {
                String lemma = lower.substring(0, lower.length() - suffix.length()) + rule[1];
                if (!lemmas.contains(lemma)) lemmas.add(lemma);
            }
        }
        if (lemmas.isEmpty()) lemmas.add(word);
        return lemmas;
    }

    private static List<String[]> read(File file) throws IOException {
        List<String[]> entries = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                line = line.trim();
                if (!line.isEmpty()) entries.add(line.split("\\s+"));
            }
        }
        return entries;
    }
}
