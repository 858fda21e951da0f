/*
 * Holds only a list of file paths for DHWR data and reads or writes it as a JSON object with a
 * single fileList array.
 */
package com.cylazo.diodict.sdk.verify.fileinfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class DHWRFileInfo {
    var fileList = ArrayList<String>()

    companion object {
        @Throws(JSONException::class)
        fun getDHWRFileInfo(jsonString: String?): DHWRFileInfo? {
            val dhwrFileInfo = DHWRFileInfo()

            val json = JSONObject(jsonString)

            val jsonArray = JSONUtil.getJSONArray(json, "fileList")

            val fileList = ArrayList<String>()
            // An empty fileList array yields an empty list, while a missing one makes getJSONArray
            // throw JSONException to the caller.
            for (i in 0 until jsonArray.length()) {
                var filePath = jsonArray.getString(i)
                filePath = filePath.replace(
                    JSONUtil.JSON_SLASH_STRING, JSONUtil.JSON_REPLACE_STRING
                )
                fileList.add(filePath)
            }

            dhwrFileInfo.fileList = fileList

            return dhwrFileInfo
        }

        // Serialises fileList as it stands; a JSONException is printed and turned into a null
        // result.
        fun getJSon(dhwrFileInfo: DHWRFileInfo): String? {
            try {
                val json = JSONObject()

                val jsonArray = JSONArray()
                for (filePath in dhwrFileInfo.fileList) {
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
