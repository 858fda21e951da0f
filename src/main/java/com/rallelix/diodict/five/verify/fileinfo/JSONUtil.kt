/*
 * Thin wrappers over the org.json getters, plus the pair of strings the file-info parsers use to
 * turn JSON_SLASH_STRING in stored paths into File.separator. Each getter throws JSONException
 * when the key is missing.
 */
package com.rallelix.diodict.five.verify.fileinfo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class JSONUtil {
    companion object {
        const val JSON_SLASH_STRING: String = "\u2215"
        val JSON_REPLACE_STRING: String = File.separator

        @Throws(JSONException::class)
        fun getJSONArray(jsonObject: JSONObject, name: String): JSONArray {
            return jsonObject.getJSONArray(name)
        }

        @Throws(JSONException::class)
        fun getString(jsonObject: JSONObject, name: String): String {
            return jsonObject.getString(name)
        }
    }
}
