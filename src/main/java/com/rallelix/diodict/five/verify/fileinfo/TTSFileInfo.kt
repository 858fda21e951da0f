/*
 * Converts a TTSLang language, its path and a list of file paths to and from JSON. When parsing,
 * each JSON_SLASH_STRING in a fileList entry becomes the platform file separator, while
 * languagePath is kept as read.
 */
package com.rallelix.diodict.five.verify.fileinfo

import com.rallelix.diodict.common.define.lang.TTSLang
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TTSFileInfo {
    lateinit var language: TTSLang
    lateinit var languagePath: String

    var fileList: ArrayList<String> = ArrayList()

    companion object {
        // language and languagePath must be set first, since reading an unset lateinit field
        // throws an exception that the JSONException catch does not take. A null result means
        // building the JSON failed.
        fun getJSon(ttsFileInfo: TTSFileInfo): String? {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("language", ttsFileInfo.language)
                jsonObject.put("languagePath", ttsFileInfo.languagePath)

                val fileListArray = JSONArray()
                for (fileString in ttsFileInfo.fileList) {
                    fileListArray.put(fileString)
                }
                jsonObject.put("fileList", fileListArray)

                return jsonObject.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }

        fun getTTSFileInfo(jsonString: String?): TTSFileInfo {
            val ttsFileInfo = TTSFileInfo()
            val jsonObject = JSONObject(jsonString)
            // The stored language must be the name of a TTSLang constant, or else valueOf throws
            // IllegalArgumentException.
            ttsFileInfo.language = TTSLang.valueOf(JSONUtil.getString(jsonObject, "language"))
            ttsFileInfo.languagePath = JSONUtil.getString(jsonObject, "languagePath")

            val fileListArray = JSONUtil.getJSONArray(jsonObject, "fileList")

            val fileList = ArrayList<String>()

            for (i in 0 until fileListArray.length()) {
                val fileString = fileListArray.getString(i)
                // For example, with File.separator "/", "voice" + JSON_SLASH_STRING + "a.dat"
                // becomes "voice/a.dat".
                fileList.add(
                    fileString.replace(
                        JSONUtil.JSON_SLASH_STRING,
                        JSONUtil.JSON_REPLACE_STRING
                    )
                )
            }

            ttsFileInfo.fileList = fileList

            return ttsFileInfo
        }
    }
}
