/*
 * Converts a list of file paths to and from a JSON object whose only key is fileList. Parsing
 * turns each JSON_SLASH_STRING in a path into the platform file separator.
 */
package com.rallelix.diodict.five.verify.fileinfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DHWRFileInfo {
    var fileList: ArrayList<String> = ArrayList()

    companion object {
        // Returns null only when building the JSON throws JSONException. Paths are written without
        // any separator change.
        fun getJSon(dhwrFileInfo: DHWRFileInfo): String? {
            try {
                val jsonObject = JSONObject()

                val fileListArray = JSONArray()
                for (fileString in dhwrFileInfo.fileList) {
                    fileListArray.put(fileString)
                }
                jsonObject.put("fileList", fileListArray)

                return jsonObject.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }

        // Though the return type is nullable, this returns a filled object or throws JSONException
        // for bad text or a missing fileList.
        fun getDHWRFileInfo(jsonString: String?): DHWRFileInfo? {
            val dhwrFileInfo = DHWRFileInfo()
            val jsonObject = JSONObject(jsonString)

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

            dhwrFileInfo.fileList = fileList

            return dhwrFileInfo
        }
    }
}
