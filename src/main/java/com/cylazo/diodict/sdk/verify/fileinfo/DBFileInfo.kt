/*
 * Describes one DB type and the relative paths of its files, and converts that description from
 * and to JSON text.
 */
package com.cylazo.diodict.sdk.verify.fileinfo

import com.rallelix.diodict.common.define.powersearch.DBType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class DBFileInfo {
    lateinit var dbType: DBType
    var fileList = ArrayList<String>()

    companion object {
        @Throws(JSONException::class)
        fun getDBFileInfo(jsonString: String): DBFileInfo {
            val dbFileInfo = DBFileInfo()
            val jsonObject = JSONObject(jsonString)
            // A missing key throws JSONException, while a dbType name unknown to DBType makes
            // valueOf throw IllegalArgumentException.
            dbFileInfo.dbType = DBType.valueOf(JSONUtil.getString(jsonObject, "dbType"))

            val jsonArray = JSONUtil.getJSONArray(jsonObject, "fileList")

            val fileList = ArrayList<String>()
            for (i in 0 until jsonArray.length()) {
                var filePath = jsonArray.getString(i)
                // Turns the division slash into the platform separator, so "a∕b.db" becomes
                // "a/b.db" where File.separator is "/".
                filePath = filePath.replace(
                    JSONUtil.JSON_SLASH_STRING, JSONUtil.JSON_REPLACE_STRING
                )
                fileList.add(filePath)
            }

            dbFileInfo.fileList = fileList
            return dbFileInfo
        }

        // Writes the paths as stored, without mapping separators back. It returns null only when
        // JSONObject reports an error, and dbType must already be set or the lateinit read throws.
        fun getJSon(dbFileInfo: DBFileInfo): String? {
            try {
                val json = JSONObject()
                json.put("dbType", dbFileInfo.dbType)

                val jsonArray = JSONArray()
                for (filePath in dbFileInfo.fileList) {
                    jsonArray.put(filePath)
                }
                json.put("fileList", jsonArray)

                return json.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
