/*
 * Parses a JSON array of objects, each with fileName, fileSize and dbVersion, into a map from file
 * name to its DBVersionInfo.
 */
package com.rallelix.diodict.five.verify.fileinfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class DBVersionInfo {
    var fileName: String = ""
    var fileSize: String = ""
    var fileDBVersion: String = ""

    companion object{
        fun getAllDBVersionInfo(jsonString:String?):HashMap<String,DBVersionInfo>{
            val allDBVersionInfo = HashMap<String,DBVersionInfo>()
            val array = JSONArray(jsonString)

            for(i in 0 until array.length()){
                // An element that is not a JSON object throws ClassCastException here, which ends
                // the whole parse.
                val jsonObject = array.get(i) as JSONObject

                val dbVersionInfo = parseInfo(jsonObject)

                // The map is keyed by fileName, so a later entry with the same name replaces an
                // earlier one.
                allDBVersionInfo[dbVersionInfo.fileName] = dbVersionInfo
            }
            return allDBVersionInfo
        }

        @Throws(JSONException::class)
        private fun parseInfo(jsonObject: JSONObject): DBVersionInfo {
            val dbVersionInfo = DBVersionInfo()
            val filename = JSONUtil.getString(jsonObject, "fileName")
            // getString coerces a numeric size such as 1024 to the text "1024", so fileSize stays
            // a string.
            val fileSize = JSONUtil.getString(jsonObject, "fileSize")
            val dbVersion = JSONUtil.getString(jsonObject, "dbVersion")

            dbVersionInfo.fileName = filename
            dbVersionInfo.fileSize = fileSize
            dbVersionInfo.fileDBVersion = dbVersion

            return dbVersionInfo
        }
    }
}
