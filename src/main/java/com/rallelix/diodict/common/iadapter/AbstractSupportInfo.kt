/*
 * Collects entries of type T in insertion order; add accepts duplicates and contains compares by
 * equals.
 */
package com.rallelix.diodict.common.iadapter

abstract class AbstractSupportInfo<T> {
    private var items = ArrayList<T>()

    fun add(supportInfo: T): Boolean {
        return items.add(supportInfo)
    }

    fun contains(supportInfo: T): Boolean {
        return items.contains(supportInfo)
    }

    fun get(): ArrayList<T> {
        return items
    }
}
