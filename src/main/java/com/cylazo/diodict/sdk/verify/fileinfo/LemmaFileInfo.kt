/*
 * Describes the files of one lemma language and converts that description to and from JSON text.
 * It holds the LemmaLang, a language directory path, the relative file list and a commonICU
 * string. FileListManager keys these by language and returns their languagePath.
 */
package com.cylazo.diodict.sdk.verify.fileinfo

import com.rallelix.diodict.common.define.lang.LemmaLang
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class LemmaFileInfo {
    lateinit var language: LemmaLang
    lateinit var languagePath: String
    var fileList = ArrayList<String>()
    lateinit var commonICU: String

    companion object {
        /**
         * Every lateinit field must be set before this call, since reading an unset one throws
         * outside the try block. Only JSONException is caught and mapped to null.
         */
        fun getJSon(lemmaFileInfo: LemmaFileInfo): String? {
            try {
                val json = JSONObject()
                json.put("language", lemmaFileInfo.language)
                json.put("languagePath", lemmaFileInfo.languagePath)
                json.put("commonICU", lemmaFileInfo.commonICU)

                val jsonArray = JSONArray()
                for (filePath in lemmaFileInfo.fileList) {
                    jsonArray.put(filePath)
                }
                json.put("fileList", jsonArray)

                return json.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }

        @Throws(JSONException::class)
        fun getLemmaFileInfo(jsonString: String?): LemmaFileInfo {
            val lemmaFileInfo = LemmaFileInfo()

            val json = JSONObject(jsonString)
            lemmaFileInfo.language =
                LemmaLang.valueOf(JSONUtil.getString(json, "language"))
            // languagePath and commonICU are kept verbatim; only fileList entries get the slash
            // replacement.
            lemmaFileInfo.languagePath = JSONUtil.getString(json, "languagePath")

            val jsonArray = JSONUtil.getJSONArray(json, "fileList")
            val fileList = ArrayList<String>()
            for (i in 0 until jsonArray.length()) {
                var filePath = jsonArray.getString(i)
                filePath = filePath.replace(
                    JSONUtil.JSON_SLASH_STRING, JSONUtil.JSON_REPLACE_STRING
                )
                fileList.add(filePath)
            }
            lemmaFileInfo.fileList = fileList

            // commonICU is read last, so a JSON object lacking it still fails after the list is
            // parsed, and nothing is returned.
            lemmaFileInfo.commonICU = JSONUtil.getString(json, "commonICU")
            return lemmaFileInfo
        }
    }
}
