/*
 * Stand-in for a result item of the DioDict lemmatiser (package diodict.lemma), a proprietary library
 * that is not available here: one word of the input and one lemma found for it.
 */
package diodict.lemma;

public final class LemmaToken {
    public final String word;
    public final String lemma;

    LemmaToken(String word, String lemma) {
        this.word = word;
        this.lemma = lemma;
    }
}
