/*
 * Converts a LemmaLang language, its path, a commonICU value and a list of file paths to and from
 * JSON. Parsing reads language, languagePath, fileList and then commonICU, and it swaps
 * JSON_SLASH_STRING for the platform separator only in fileList entries.
 */
package com.rallelix.diodict.five.verify.fileinfo

import com.rallelix.diodict.common.define.lang.LemmaLang
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LemmaFileInfo {
    lateinit var language: LemmaLang
    lateinit var languagePath: String
    lateinit var commonICU: String
    var fileList: ArrayList<String> = ArrayList()

    companion object {
        // language, languagePath and commonICU must all be set first, since reading an unset
        // lateinit field throws an exception that the JSONException catch does not take.
        fun getJSon(lemmaFileInfo: LemmaFileInfo): String? {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("language", lemmaFileInfo.language)
                jsonObject.put("languagePath", lemmaFileInfo.languagePath)
                jsonObject.put("commonICU", lemmaFileInfo.commonICU)

                val fileListArray = JSONArray()
                for (fileString in lemmaFileInfo.fileList) {
                    fileListArray.put(fileString)
                }
                jsonObject.put("fileList", fileListArray)

                return jsonObject.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }

        fun getLemmaFileInfo(jsonString: String?): LemmaFileInfo {
            val lemmaFileInfo = LemmaFileInfo()
            val jsonObject = JSONObject(jsonString)
            // A name that matches no LemmaLang constant throws IllegalArgumentException before any
            // other key is read.
            lemmaFileInfo.language = LemmaLang.valueOf(JSONUtil.getString(jsonObject, "language"))
            lemmaFileInfo.languagePath = JSONUtil.getString(jsonObject, "languagePath")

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

            lemmaFileInfo.fileList = fileList

            // A missing commonICU throws JSONException after the list is built, so no partly
            // filled object is returned.
            lemmaFileInfo.commonICU = JSONUtil.getString(jsonObject, "commonICU")

            return lemmaFileInfo
        }
    }
}
