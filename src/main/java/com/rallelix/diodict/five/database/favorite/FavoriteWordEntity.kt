package com.rallelix.diodict.five.database.favorite

/**
 * Equality ignores id, folderId and date, so the same word saved in two folders compares equal.
 */
data class FavoriteWordEntity(override val id: Int = -1, var keyword:String, var suid: Int, var dbType: Int, var folderId: Int = 0, override var date:String = "") : FavoriteEntity(id, date) {
    /**
     * hashCode covers the same fields as equals, so equal entries hash alike in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is FavoriteWordEntity) {
            return keyword == other.keyword && suid == other.suid && dbType == other.dbType
        }
        return false
    }

    override fun hashCode(): Int {
        var result = keyword.hashCode()
        result = 31 * result + suid
        result = 31 * result + dbType
        return result
    }
}
