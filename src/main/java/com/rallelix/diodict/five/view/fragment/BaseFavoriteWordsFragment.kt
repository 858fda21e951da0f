/*
 * Shared base for the favorite-word list fragments: a subclass supplies layoutId, and once the
 * view exists renewal refills wordList from the host's VIewStateCallback. onAttach keeps the host
 * as callback only when it implements that interface. onViewCreated keeps it as wordListActivity
 * only when it is a FavoriteWordListActivity. playTTS speaks a keyword through TTSManager in the
 * locale of its dictionary's source language, and stopTTS runs on detach so speech does not
 * outlive the fragment.
 */
package com.rallelix.diodict.five.view.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.define.powersearch.DictLanguage
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.common.util.lang.CharacterInfo
import com.rallelix.diodict.common.util.lang.CodeBlockConverter
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.model.FavoriteWordModel
import com.rallelix.diodict.five.view.activity.FavoriteWordListActivity
import com.rallelix.diodict.five.view.adapter.BaseFavoriteWordAdapter
import com.rallelix.diodict.tts.TTSManager
import java.util.Locale

abstract class BaseFavoriteWordsFragment : Fragment(), BaseFavoriteWordAdapter.OnItemClickListener {

    interface VIewStateCallback {
        fun getNewList(): ArrayList<FavoriteWordModel>
        fun onDetach(tag: String)
    }

    protected val wordList = ArrayList<FavoriteWordModel>()

    protected var wordListActivity: FavoriteWordListActivity? = null
    var callback: VIewStateCallback? = null

    /**
     * The handler runs on the main looper, so subclasses can post work to the UI thread.
     */
    protected var handler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is VIewStateCallback)
            callback = context
    }

    abstract val layoutId: Int
    abstract val nameTag: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        stopTTS()
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is FavoriteWordListActivity)
            wordListActivity = activity as FavoriteWordListActivity
        renewal()
    }

    protected fun playTTS(keyword: String, dbType: DBType) {
        var codeBlock = CharacterInfo.getFirstCharTextCodeBlockForTTS(keyword)
        // The locale comes from the source language of the original DB type that dbType maps to,
        // not from the keyword's characters.
        val orgDbType: DBType = DictDBManager.getOriginalDBType(dbType)

        val dictLangs: List<DictLanguage> = CodeBlockConverter.convertCodeBlockToDictLang(codeBlock)

        val sourceLanguage: DictLanguage = DictDBManager.getSourceLanguage(orgDbType)
        dictLangs.contains(sourceLanguage)

        // The keyword is normalized first and then cleaned up for speech, and that result is the
        // text handed to TTSManager.
        var speakWord = DictString.normalizeKeyword(keyword, false)
        speakWord = DictString.normalizeTTSText(speakWord)

        // Japanese-to-Korean keywords are spoken without spaces
        if (dbType == DBType.DEDT_NEWACE_JPNTOKOR) {
            speakWord = speakWord!!.replace(" ", "")
        }

        val lang: Locale = TTSLang.convert(sourceLanguage).value
        TTSManager.play(
            speakWord, "", lang, 0,
            NetworkState.getInstance().getNetworkState()
        )
    }


    protected fun renewal() {
        // Clearing first means that a host without a callback, or one that returns an empty list,
        // leaves wordList empty rather than stale.
        wordList.clear()
        callback?.let {
            val newList = it.getNewList()
            if(newList.isNotEmpty())
                wordList.addAll(newList)
        }
    }

    /**
     * This is open so subclasses can add their own cleanup; onDetach calls it before
     * super.onDetach.
     */
    protected open fun stopTTS() {
        TTSManager.stop()
    }
}
