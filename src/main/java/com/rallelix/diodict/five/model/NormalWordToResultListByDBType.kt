/*
 * Groups results under a (DBType, keyword) pair.
 */
package com.rallelix.diodict.five.model

import com.rallelix.diodict.common.define.powersearch.DBType

class NormalWordToResultListByDBType : LinkedHashMapToArrayList<Pair<DBType, String>, SearchResultItem> {
    override val data: LinkedHashMap<Pair<DBType, String>, ArrayList<SearchResultItem>> = linkedMapOf()

    /**
     * Keeps only the first pair's list for each DBType, in insertion order. For example, keys
     * (A,x),(A,y),(B,z) give A mapped to the (A,x) list and B mapped to the (B,z) list.
     */
    fun getExactList() : SearchResultList {
        val exactList = SearchResultList()

        for (key in data.keys) {
            val dbType = key.first
            if (!exactList.contains(dbType)) {
                exactList.add(dbType, data[key]!!)
            }
        }

        return exactList
    }

    /**
     * Throws if the map or its first list is empty.
     */
    fun getFirstResult() : SearchResultItem {
        return data.values.first()[0]
    }
}
