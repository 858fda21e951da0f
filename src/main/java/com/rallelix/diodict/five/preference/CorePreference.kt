/*
 * Keeps app settings in a private SharedPreferences file under enum-defined keys, each with a
 * default whose type decides how the value is read. get returns the stored value or that default,
 * set writes by the runtime type of the given value, and the listener methods pass through to the
 * same SharedPreferences instance. The file is opened from the application context when the object
 * is first accessed, so that context must already be available by then.
 */
package com.rallelix.diodict.five.preference

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import com.rallelix.diodict.common.define.lang.DHWRLang
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.view.helper.DioTheme

object CorePreference {
    enum class PreferenceKey {
        LAST_DICT_ENGINE_VERSION,
        LAST_TTS_ENGINE_VERSION,
        LAST_DHWR_ENGINE_VERSION,
        LAST_LEMMA_ENGINE_VERSION,
        LAST_DHWR_LANGUAGE,
        UPDATE_LATER,
        THEME,
        WEB_VIEW_FONT_SIZE,
        FAVORITE_SHOW_PREVIEW,
        SHOW_FIRST_GUIDE_PAGE,
        UPDATE_POPUP_SHOW,
        SCREEN_LOCK_RADIO_BUTTON_DATA,
        SCREEN_LOCK_BACKGROUND_IMAGE,
        SCREEN_LOCK_SERVICE_CHECK,
        SCREEN_LOCK_SEARCH_CHECK,
        DO_NOT_SHOW_AGAIN_CHECK
    }

    /**
     * The when is exhaustive, so adding a PreferenceKey constant without a default fails to
     * compile; each default's type is the type get later reads that key as.
     */
    private val DEFAULT_MAP: Map<PreferenceKey, Any> = HashMap<PreferenceKey, Any>().apply {
        PreferenceKey.values().forEach {
            val value = when(it) {
                PreferenceKey.LAST_DICT_ENGINE_VERSION,
                PreferenceKey.LAST_TTS_ENGINE_VERSION,
                PreferenceKey.LAST_DHWR_ENGINE_VERSION,
                PreferenceKey.LAST_LEMMA_ENGINE_VERSION -> ""
                PreferenceKey.LAST_DHWR_LANGUAGE -> DHWRLang.KOREAN.value
                PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE -> 0
                PreferenceKey.WEB_VIEW_FONT_SIZE -> 16
                PreferenceKey.UPDATE_LATER,
                PreferenceKey.UPDATE_POPUP_SHOW,
                PreferenceKey.SCREEN_LOCK_SERVICE_CHECK,
                PreferenceKey.SCREEN_LOCK_SEARCH_CHECK,
                PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK -> false
                PreferenceKey.FAVORITE_SHOW_PREVIEW,
                PreferenceKey.SHOW_FIRST_GUIDE_PAGE,
                PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA -> true
                // Stored as the enum's ordinal, so reordering DioTheme changes which theme a saved
                // int means.
                PreferenceKey.THEME -> DioTheme.WHITE.ordinal
            }
            put(it, value)
        }
    }

    private val sharedPreferences: SharedPreferences =
        DioDictApplication.context.getSharedPreferences("PreferenceData", Context.MODE_PRIVATE)

    /**
     * Picks the typed getter from the default's type, e.g. WEB_VIEW_FONT_SIZE with nothing stored
     * gives 16. Values are stored under the enum name, so renaming a constant leaves its old value
     * unreachable, and a value of another type saved under that name makes the typed getter throw
     * ClassCastException.
     */
    fun get(key: PreferenceKey): Any? {
        return when (DEFAULT_MAP[key]) {
            is Int -> sharedPreferences.getInt(key.name, DEFAULT_MAP[key] as Int)
            is Long -> sharedPreferences.getLong(key.name, DEFAULT_MAP[key] as Long)
            is Boolean -> sharedPreferences.getBoolean(key.name, DEFAULT_MAP[key] as Boolean)
            is String -> sharedPreferences.getString(key.name, DEFAULT_MAP[key] as String)
            is Float -> sharedPreferences.getFloat(key.name, DEFAULT_MAP[key] as Float)
            else -> null
        }
    }

    /**
     * Chooses the put method from the value's runtime type; any other type, such as Double,
     * returns false without writing anything. apply() queues the write asynchronously, so true
     * means the change was queued, not that it is already on disk.
     */
    fun set(key: PreferenceKey, value: Any): Boolean {
        val editor = sharedPreferences.edit()
        editor?.let {
            when(value) {
                is Int -> it.putInt(key.name, value)
                is Long -> it.putLong(key.name, value)
                is Boolean -> it.putBoolean(key.name, value)
                is String -> it.putString(key.name, value)
                is Float -> it.putFloat(key.name, value)
                else -> return false
            }
            it.apply()
            return true
        }
        return false
    }

    /**
     * SharedPreferences holds these listeners only weakly, so the caller must keep its own
     * reference to go on receiving changes.
     */
    fun registerOnSharedPreferenceChangeListener(changeListener: OnSharedPreferenceChangeListener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(changeListener)
    }

    fun unregisterOnSharedPreferenceChangeListener(changeListener: OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(changeListener)
    }

    /**
     * Matches the default given to the four engine-version keys in DEFAULT_MAP.
     */
    const val DEFAULT_VALUE_ENGINE_VERSION = ""
}
