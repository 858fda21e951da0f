/*
 * Keeps a list of items for each key, with keys in first-insertion order. Implementers supply the
 * backing data map, and all the default methods read and write it directly.
 */
package com.rallelix.diodict.five.model

import java.io.Serializable

// Ordered map from a key to a list of items without duplicates.
interface LinkedHashMapToArrayList<Key, Item> : Serializable, Iterable<Map.Entry<Key, ArrayList<Item>>> {

    val data: LinkedHashMap<Key, ArrayList<Item>>

    fun add(key: Key, item: Item){
        if (data[key] == null) {
            data[key] = arrayListOf()
        }

        if (!data[key]!!.contains(item)){
            data[key]!!.add(item)
        }
    }

    /**
     * A new key stores the passed list itself, neither copied nor filtered. An existing key merges
     * the items one at a time through add, which skips any item already present by equals.
     */
    fun add(key: Key, items: ArrayList<Item>){
        if (data[key] == null) {
            data[key] = items
        } else {
            for(it in items) {
                add(key, it)
            }
        }
    }

    operator fun get(key: Key): ArrayList<Item>? {
        return data[key]
    }

    operator fun contains(key: Key):Boolean {
        return data.containsKey(key)
    }

    override operator fun iterator(): Iterator<Map.Entry<Key, ArrayList<Item>>> = data.iterator()

    fun isEmpty() = data.isEmpty()

    val size: Int get() = data.size

    fun clear() {
        data.clear()
    }
}
