/*
 * Results grouped under String keywords, using the inherited methods unchanged.
 */
package com.rallelix.diodict.five.model

class NormalWordToResultList : LinkedHashMapToArrayList<String, SearchResultItem> {
    override val data: LinkedHashMap<String, ArrayList<SearchResultItem>> = linkedMapOf()
}
