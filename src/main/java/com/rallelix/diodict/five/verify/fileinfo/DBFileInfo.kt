/*
 * Converts a DBType and a list of file paths to and from JSON with the keys dbType and fileList.
 * Reading back swaps each JSON_SLASH_STRING in a path for the platform file separator, while
 * writing keeps the paths as they are.
 */
package com.rallelix.diodict.five.verify.fileinfo

import com.rallelix.diodict.common.define.powersearch.DBType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DBFileInfo {
    lateinit var dbType: DBType
    var fileList: ArrayList<String> = ArrayList()

    companion object {
        // dbType must be set first, since reading an unset lateinit field throws an exception that
        // the JSONException catch does not take. A null result means building the JSON failed.
        fun getJSon(dbFileInfo: DBFileInfo): String? {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("dbType", dbFileInfo.dbType)

                val fileListArray = JSONArray()
                for (fileString in dbFileInfo.fileList) {
                    fileListArray.put(fileString)
                }
                jsonObject.put("fileList", fileListArray)

                return jsonObject.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }

        fun getDBFileInfo(jsonString: String): DBFileInfo {
            val dbFileInfo = DBFileInfo()
            val jsonObject = JSONObject(jsonString)
            // valueOf throws IllegalArgumentException when the stored text names no DBType
            // constant.
            dbFileInfo.dbType = DBType.valueOf(JSONUtil.getString(jsonObject, "dbType"))

            val fileListArray = JSONUtil.getJSONArray(jsonObject, "fileList")

            val fileList = ArrayList<String>()

            for (i in 0 until fileListArray.length()) {
                val fileString = fileListArray.getString(i)
                fileList.add(
                    fileString.replace(
                        JSONUtil.JSON_SLASH_STRING,
                        JSONUtil.JSON_REPLACE_STRING
                    )
                )
            }

            dbFileInfo.fileList = fileList

            return dbFileInfo
        }
    }
}
