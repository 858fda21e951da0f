/*
 * Results grouped by DBType, in insertion order. It adds merging, a single-result test,
 * first-result access and a per-type list of flags for whether each type has more than one entry.
 */
package com.rallelix.diodict.five.model

import com.rallelix.diodict.common.define.powersearch.DBType

class SearchResultList : LinkedHashMapToArrayList<DBType, SearchResultItem> {
    override val data: LinkedHashMap<DBType, ArrayList<SearchResultItem>> = linkedMapOf()

    /**
     * Merges one key at a time through add, so a DBType new here shares the other object's
     * ArrayList.
     */
    fun addAll(item: SearchResultList) {
        item.forEach {
            add(it.key, it.value)
        }
    }

    /**
     * True only when there is exactly one DBType holding exactly one item.
     */
    fun haveOnlyOneResult() : Boolean {
        if (data.size == 1) {
            if (data.values.first().size == 1) {
                return true
            }
        }

        return false
    }

    /**
     * Throws if the map or its first list is empty.
     */
    fun getFirstResult() : SearchResultItem {
        return data.values.first()[0]
    }

    /**
     * Builds a fresh list on each read. For example, {A:[a1,a2], B:[b1]} gives (A,true),(B,false).
     */
    val dbTypeList: ArrayList<Pair<DBType, Boolean>> get() {
        val typeList = arrayListOf<Pair<DBType, Boolean>>()
        val listOfMoreThanTwo = data.map {
            it.key to (it.value.size > 1)
        }
        typeList.addAll(listOfMoreThanTwo)
        return typeList
    }
}
