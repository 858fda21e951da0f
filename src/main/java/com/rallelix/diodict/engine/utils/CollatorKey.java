/*
 * Pairs a string with the CollationKey a collator made for it, so that ordering and equality
 * follow the collator while toString still gives the original text.
 */
package com.rallelix.diodict.engine.utils;

import java.text.CollationKey;

import org.jetbrains.annotations.NotNull;

class CollatorKey implements Comparable<CollatorKey>{
    private final CollationKey collationKey;
    private final String source;
    CollatorKey(String source, CollationKey collationKey) {
        this.source = source;
        this.collationKey = collationKey;
    }

    @Override
    public int compareTo(@NotNull CollatorKey key) {
        // CollationKey comparison is only meaningful when both keys came from the same collator.
        return this.collationKey.compareTo(key.collationKey);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof CollatorKey) {
            CollatorKey key = (CollatorKey)obj;
            // Two different source strings count as equal whenever the collator treats them as the
            // same.
            return this.compareTo(key) == 0;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.source;
    }
}
