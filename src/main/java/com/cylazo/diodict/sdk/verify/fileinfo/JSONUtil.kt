package com.cylazo.diodict.sdk.verify.fileinfo

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class JSONUtil {
    companion object {
        // Division slash that stands for the path separator inside JSON file lists
        const val JSON_SLASH_STRING = "∕"

        /**
         * Replacement for the division slash when file paths are read from JSON.
         */
        val JSON_REPLACE_STRING: String = File.separator!!

        /**
         * Throws JSONException if the key is missing or is not an array.
         */
        fun getJSONArray(jsonObject: JSONObject, name: String): JSONArray {
            return jsonObject.getJSONArray(name)
        }

        fun getString(jsonObject: JSONObject, name: String): String {
            return jsonObject.getString(name)
        }
    }
}
