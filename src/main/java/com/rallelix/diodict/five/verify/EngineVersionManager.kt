/*
 * Records the version of each of four engines once, when the object is first used, and compares
 * each with the version last stored in CorePreference to tell whether it changed since it was last
 * recorded. isChangedEngineVersion only reads, except when nothing is stored for a type; then it
 * stores the current version and reports no change. A detected change keeps being reported until
 * saveCurrentEngineVersion writes all four current versions, so callers check first and save after
 * handling the change.
 */
package com.rallelix.diodict.five.verify

import android.util.Log

import com.cylazo.dhwr.DHWR
import com.rallelix.diodict.engine.EngineManager
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.lemma.LemmaManager

internal object EngineVersionManager {
    private var dictEngineVersion: String
    private var ttsEngineVersion: String
    private var dhwrEngineVersion: String
    private var lemmaEngineVersion: String

    /**
     * Runs once, on first access to the object, so the versions held here stay fixed for the whole
     * process; TTS is not queried and always uses a fixed literal.
     */
    init {
        dictEngineVersion = EngineManager.getInstance().engineVersion
        ttsEngineVersion = "1.0"
        dhwrEngineVersion = DHWR.getVersion()
        lemmaEngineVersion = LemmaManager.lemmaJarVersion

        Log.i("EngineVersionManager", "engine version : $dictEngineVersion $ttsEngineVersion $dhwrEngineVersion $lemmaEngineVersion")
    }

    private fun loadSavedVersion(fileType: FileEntityType): String {
        val key = when(fileType) {
            FileEntityType.DICTIONARY -> CorePreference.PreferenceKey.LAST_DICT_ENGINE_VERSION
            FileEntityType.TTS -> CorePreference.PreferenceKey.LAST_TTS_ENGINE_VERSION
            FileEntityType.DHWR -> CorePreference.PreferenceKey.LAST_DHWR_ENGINE_VERSION
            FileEntityType.LEMMA -> CorePreference.PreferenceKey.LAST_LEMMA_ENGINE_VERSION
        }
        // A missing or non-String stored value becomes an empty string, which
        // isChangedEngineVersion treats as never saved.
        return CorePreference.get(key) as? String ?: ""
    }

    private fun saveEngineVersion(type: FileEntityType) {
        val key: CorePreference.PreferenceKey
        val ver: String

        when(type) {
            FileEntityType.DICTIONARY -> {key = CorePreference.PreferenceKey.LAST_DICT_ENGINE_VERSION; ver = dictEngineVersion}
            FileEntityType.TTS -> {key = CorePreference.PreferenceKey.LAST_TTS_ENGINE_VERSION; ver = ttsEngineVersion}
            FileEntityType.DHWR -> {key = CorePreference.PreferenceKey.LAST_DHWR_ENGINE_VERSION; ver = dhwrEngineVersion}
            FileEntityType.LEMMA -> {key = CorePreference.PreferenceKey.LAST_LEMMA_ENGINE_VERSION; ver = lemmaEngineVersion}
        }

        CorePreference.set(key, ver)
    }

    fun isChangedEngineVersion(fileEntityType: FileEntityType): Boolean {
        val savedVersion = loadSavedVersion(fileEntityType)
        var isChanged = false

        if (savedVersion == "") {
            isChanged = false
            saveEngineVersion(fileEntityType)
        } else {
            val engineVersion: String = when(fileEntityType) {
                FileEntityType.DICTIONARY -> dictEngineVersion
                FileEntityType.TTS -> ttsEngineVersion
                FileEntityType.DHWR -> dhwrEngineVersion
                FileEntityType.LEMMA -> lemmaEngineVersion
            }

            // Any difference counts as a change, not only a newer version; for example, saved
            // "2.1" with current "2.0" also returns true.
            if (engineVersion != savedVersion) {
                isChanged = true
            } else {
                isChanged = false
            }
        }

        return isChanged
    }

    fun saveCurrentEngineVersion() {
        saveEngineVersion(FileEntityType.DICTIONARY)
        saveEngineVersion(FileEntityType.TTS)
        saveEngineVersion(FileEntityType.DHWR)
        saveEngineVersion(FileEntityType.LEMMA)
    }
}
