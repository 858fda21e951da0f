package com.rallelix.diodict.five.database.favorite

/**
 * Equality ignores id, folderId and date, so the same word saved in two folders compares equal.
 */
data class FavoriteWordEntity(override val id: Int = -1, var keyword:String, var suid: Int, var dbType: Int, var folderId: Int = 0, override var date:String = "") : FavoriteEntity(id, date) {
    /**
     * hashCode is not overridden and still covers every constructor field, so equal entries can
     * hash differently in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is FavoriteWordEntity) {
            return keyword == other.keyword && suid == other.suid && dbType == other.dbType
        }
        return false
    }
}
