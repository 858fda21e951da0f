package com.cylazo.diodict.sdk

import com.rallelix.diodict.common.define.powersearch.DBType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The shortest program that uses DioDictSDK as another app would: set the paths, load the engine,
 * register the sample dictionary, search, read a meaning. Not a test (surefire's default includes
 * leave it out); README shows the command that runs it under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun main() {
        val context = RuntimeEnvironment.getApplication()
        val dictType = DBType.DEDT_NEWACE_ENGTOKOR

        // The app keeps its dictionaries in its own storage; the sample dictionary ships in its assets.
        DioDictSDK.initDBPath(context.filesDir.path, "DioDictSDK")
        // The first file name for the type is used, under the same folder given to initDBPath, so
        // that the engine finds the copy.
        val dbFile = File(context.filesDir, "DioDictSDK/" + DioDictSDK.getDBFileName(dictType)[0])
        dbFile.parentFile!!.mkdirs()
        // The trial asset is copied under the engine's file name, not under its asset name.
        context.assets.open("db/Trial_NewACEEngToKorDictionaryUCS2LESUIDDBwH.dat").use { input ->
            dbFile.outputStream().use { input.copyTo(it) }
        }

        check(DioDictSDK.loadLibrary()) { "engine not loaded" }
        check(DioDictSDK.initDictDBList(arrayListOf(dictType))) { "no dictionary registered" }

        // The returned flag is not checked, so first() below throws if nothing was found.
        DioDictSDK.searchWord(dictType, "app", 5, false)
        val results = DioDictSDK.getSearchResultList()
        println("Search \"app\": " + results.joinToString { it.keyword!! })

        val first = results.first()
        println(DioDictSDK.getMeaningTextView(dictType, first.keyword!!, first.uniqueId))
        DioDictSDK.closeEngine()
    }
}
