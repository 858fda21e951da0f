/*
 * Describes the files of one TTS language and converts that description to and from JSON text, in
 * the same way as the lemma description but without commonICU. It holds the TTSLang, a language
 * path and a relative file list.
 */
package com.cylazo.diodict.sdk.verify.fileinfo

import com.rallelix.diodict.common.define.lang.TTSLang
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class TTSFileInfo {
    lateinit var language: TTSLang
    lateinit var languagePath: String
    var fileList = ArrayList<String>()

    companion object {
        fun getJSon(ttsFileInfo: TTSFileInfo): String? {
            try {
                val json = JSONObject()
                // language and languagePath are lateinit, so both must be assigned before
                // serialising or the read throws UninitializedPropertyAccessException.
                json.put("language", ttsFileInfo.language)
                json.put("languagePath", ttsFileInfo.languagePath)

                val jsonArray = JSONArray()
                for (filePath in ttsFileInfo.fileList) {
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
        fun getTTSFileInfo(jsonString: String?): TTSFileInfo {
            val ttsFileInfo = TTSFileInfo()

            val json = JSONObject(jsonString)
            // The name must match a TTSLang constant exactly, or valueOf throws
            // IllegalArgumentException, which the JSONException declaration does not cover.
            ttsFileInfo.language = TTSLang.valueOf(JSONUtil.getString(json, "language"))
            ttsFileInfo.languagePath = JSONUtil.getString(json, "languagePath")

            val jsonArray = JSONUtil.getJSONArray(json, "fileList")
            val fileList = ArrayList<String>()
            for (i in 0 until jsonArray.length()) {
                var filePath = jsonArray.getString(i)
                // Slash replacement applies only to file entries; languagePath is stored as read.
                filePath = filePath.replace(
                    JSONUtil.JSON_SLASH_STRING, JSONUtil.JSON_REPLACE_STRING
                )
                fileList.add(filePath)
            }
            ttsFileInfo.fileList = fileList
            return ttsFileInfo
        }
    }
}
