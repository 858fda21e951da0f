/*
 * Shows the saved favorite words in a RecyclerView with swipe-to-reveal rows, a single
 * show/hide-meaning toggle stored in CorePreference, text-to-speech playback and a popup for
 * speech failures. onViewCreated wires the adapter, touch helper, toggle and popup, and onStart
 * and onActivityResult then refresh the empty-state views and the trailing placeholder row. Row
 * taps are routed by the tapped view's id to playback, deletion, the meaning screen or a download
 * prompt. The TTS status callback is registered in onResume and removed in onPause, so it only
 * fires while the fragment is in the foreground.
 */
package com.rallelix.diodict.five.view.fragment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.favorite.Result
import com.rallelix.diodict.five.model.FavoriteWordModel
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.convertModelToEntity
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.adapter.FavoriteWordListAdapter
import com.rallelix.diodict.five.view.control.favorite.FavoriteItemTouchHelperCallback
import com.rallelix.diodict.five.view.control.favorite.ItemTouchHelperExtension
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType
import com.rallelix.diodict.tts.TTSManager
import java.util.Locale

class FavoriteWordListFragment : BaseFavoriteWordsFragment() {

    private lateinit var adapter: FavoriteWordListAdapter
    private lateinit var touchHelperExtension: ItemTouchHelperExtension
    private lateinit var ttsErrorPopup: MessagePopup

    companion object {
        /**
         * Held in the companion object, so it is shared by every instance and the most recent
         * newInstance call decides which callback all of them use; onItemClick reads it when a
         * disabled word is tapped.
         */
        private lateinit var downloadStartCallback: DownloadStartCallback

        fun newInstance(callback: DownloadStartCallback): FavoriteWordListFragment {
            val instance = FavoriteWordListFragment()
            downloadStartCallback = callback
            return instance
        }
    }

    /**
     * TTS 오류 팝업 확인 버튼 콜백
     */
    private val errorPopupCallback = object : BaseBottomPopup.OnSingleButtonClickListener {
        // Dismisses only when the popup is actually showing, so a repeated click does nothing.
        override fun onClick() {
            if (ttsErrorPopup.isShowing) {
                ttsErrorPopup.dismiss()
            }
        }
    }

    /**
     * TTS 상태 콜백
     */
    private val ttsStatusCallback = object : TTSManager.TTSStatusCallback {
        /**
         * 언어 데이터가 없는 경우 안내 팝업을 띄워줍니다.
         */
        override fun googleTTSStatus(ret: Int, lang: Locale) {
            // Only the missing-language-data status is handled, and only Vietnamese and Spanish
            // have a language name, so any other locale with missing data shows no popup.
            if (ret == TTSManager.TTSStatus.GOOGLE_TTS_LANG_MISSING_DATA.value) {

                var resultMsg: String? = null
                if (lang == TTSLang.VI_VN.value) {
                    resultMsg = getString(R.string.tts_vietnamese)
                } else if (lang == TTSLang.ES_ES.value) {
                    resultMsg = getString(R.string.tts_spanish)
                }
                if (resultMsg != null) {
                    val firstTxt =
                        String.format(
                            getString(R.string.tts_missing_data_popup_text),
                            resultMsg
                        )

                    val secondTxt =
                        String.format(
                            getString(R.string.tts_missing_data_popup_sub_text),
                            resultMsg
                        )

                    showTtsErrorMessage(firstTxt, secondTxt)
                }
            }
        }

        override fun onError() {
            // The popup is shown from the UI thread; if the fragment is no longer attached,
            // activity is null and nothing is shown.
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    val firstTxt =
                        getString(R.string.favorite_tts_missing_data_popup_text)

                    val secondTxt = getString(R.string.popup_data_not_connected_subtitle)

                    showTtsErrorMessage(firstTxt, secondTxt)
                }
            })
        }

        override fun onFinish() {
        }

    }

    // 비활성 아이템이 하나도 없으면 목록 끝에 빈 아이템을 추가
    private fun addPlaceholderIfEmpty() {
        // Despite its name, visibleItems holds the disabled entries. Example: [enabled, enabled]
        // gains a placeholder at the end, [enabled, disabled] is left unchanged, and an empty list
        // stays empty.
        val visibleItems = wordList.filter { it.isEnabled == false }
        if (visibleItems.isEmpty() && wordList.isNotEmpty()) {
            wordList.add(FavoriteWordModel())
        }
    }

    private fun setupRecyclerView() {
        adapter = FavoriteWordListAdapter(wordList, this)
        with(requireView().findViewById<RecyclerView>(R.id.favoriteWordList)) {
            // Inside with, a bare adapter would mean the RecyclerView's own property, so the
            // fragment's field is named explicitly.
            adapter = this@FavoriteWordListFragment.adapter
        }
        val isShowMeaning =
            CorePreference.get(CorePreference.PreferenceKey.FAVORITE_SHOW_PREVIEW) as Boolean

        // The touch helper must exist before updateMeaningToggle runs, because that method reads
        // touchHelperExtension's delay time and the lateinit field would throw otherwise.
        setupTouchHelper()
        updateMeaningToggle(isShowMeaning)

        // 전체 의미보기/숨기기 토글 버튼 관련
        requireView().findViewById<RelativeLayout>(R.id.meaningShowHideButton).setOnClickListener {
            // 1. 스와이프 열린 아이템 닫기
            touchHelperExtension.closeOpened()

            // 2. Preference 업데이트
            val currentShowMeaning =
                CorePreference.get(CorePreference.PreferenceKey.FAVORITE_SHOW_PREVIEW) as Boolean
            // The new value is written back to the preference, so the next setupRecyclerView
            // starts from the state the user last chose.
            val newShowMeaning = !currentShowMeaning

            // 현재 의미 표시 상태 토글
            CorePreference.set(
                CorePreference.PreferenceKey.FAVORITE_SHOW_PREVIEW,
                newShowMeaning
            )
            updateMeaningToggle(newShowMeaning)
        }

        // 3. TTS 예외케이스 팝업 설정
        setupTtsErrorPopup()
    }

    private fun setupTouchHelper() {
        val callback = FavoriteItemTouchHelperCallback()
        touchHelperExtension = ItemTouchHelperExtension(callback)
        // Attaching gives the list its swipe gestures and lets closeOpened later collapse
        // whichever row is open.
        touchHelperExtension.attachToRecyclerView(requireView().findViewById(R.id.favoriteWordList))
    }

    private fun setupTtsErrorPopup() {
        val activity = requireActivity()
        ttsErrorPopup = MessagePopup.Builder(activity)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.SINGLE_BUTTON)
            .singleButton(R.string.positive_default_text)
            .singleButtonClickListener(errorPopupCallback)
            .build()
    }

    /**
     * 해당 위치의 아이템이 스와이프로 열려 있는지 확인
     */
    private fun isItemSwipedOpen(position: Int): Boolean {
        // Only rows that are currently laid out can be found; an off-screen position gives a null
        // view, and the method then returns false.
        val R_id_FavoriteWordList = R.id.favoriteWordList
        val rv = requireView().findViewById<RecyclerView>(R_id_FavoriteWordList)
        val layoutManager = rv.layoutManager as LinearLayoutManager
        val viewHolder = layoutManager.findViewByPosition(position)

        viewHolder?.let {
            val R_id_getSwipedViewSlideStatus = R.id.foregroundView
            val frontView = it.findViewById<View>(R_id_getSwipedViewSlideStatus)
            frontView?.let { view ->
                return view.translationX < 0
            }
        }
        return false
    }

    /**
     * The toggle button is hidden and disabled while the list is empty, and the empty message is
     * shown only in that case.
     */
    private fun updateEmptyState() {
        requireView().findViewById<RelativeLayout>(R.id.emptyMessageView).visibility =
            if (wordList.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<RelativeLayout>(R.id.meaningShowHideButton).visibility =
            if (wordList.isEmpty()) View.GONE else View.VISIBLE

        requireView().findViewById<ImageView>(R.id.meaningShowHideImage).isEnabled =
            !wordList.isEmpty()
        requireView().findViewById<TextView>(R.id.meaningShowHideText).isEnabled =
            !wordList.isEmpty()
    }

    private fun updateMeaningToggle(showMeaning: Boolean) {
        // The update is delayed by the touch helper's delay time, and activity?.let skips it if
        // the fragment has been detached by then.
        handler.postDelayed({
            activity?.let {
                val imageRes =
                    if (showMeaning) R.drawable.ic_24_show else R.drawable.ic_24_hide
                // The label names the action rather than the current state: while meanings are
                // shown, the button offers to hide them.
                val textRes = if (showMeaning) R.string.hide_meaning else R.string.show_meaning
                val descRes = if (showMeaning) {
                    R.string.favorite_textview_description_hide_meaning
                } else {
                    R.string.favorite_textview_description_show_meaning
                }

                requireView().findViewById<ImageView>(R.id.meaningShowHideImage)
                    .setImageDrawable(ContextCompat.getDrawable(it, imageRes))

                requireView().findViewById<TextView>(R.id.meaningShowHideText).apply {
                    setText(textRes)
                    contentDescription = resources.getString(descRes)
                }

                // 아이템들에 대한 notifyDataSetChanged()
                adapter.notifyDataSetChanged()
            }
        }, touchHelperExtension.getDelayTime().toLong())
    }

    private fun registerTtsCallback() {
        TTSManager.setTTSStatusCallback(ttsStatusCallback)
    }


    private fun showTtsErrorMessage(firstMsg: String, secondMsg: String) {
        ttsErrorPopup.setFirstMessage(firstMsg)
        ttsErrorPopup.setSecondMessage(secondMsg)
        ttsErrorPopup.show()
    }

    override val nameTag: String get() = "FRAGMENT_TAG_FAVORITE_WORD"
    override val layoutId: Int get() = R.layout.fragment_favorite_word_list


    override fun onResume() {
        // callback 처리.
        registerTtsCallback()
        super.onResume()
    }

    override fun onPause() {
        // Removing the callback and stopping playback on pause keeps speech and its popups from
        // carrying on while the screen is hidden.
        TTSManager.removeTTSStatusCallback()
        stopTTS()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isInitialized check guards against onDestroy running before onViewCreated ever built
        // the popup.
        if (::ttsErrorPopup.isInitialized) {
            ttsErrorPopup.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onStart() {
        super.onStart()
        // The empty check runs before the placeholder is added, so it sees the real list; an empty
        // list shows the empty message and gets no placeholder.
        updateEmptyState()
        addPlaceholderIfEmpty()
        adapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    override fun onItemClick(view: View, position: Int) {
        var baseModel: FavoriteWordModel
        // NO_POSITION (-1) and indexes at or past wordList.size are ignored, but the closeOpened
        // call at the end still runs.
        position.takeIf { it != RecyclerView.NO_POSITION }
            ?.takeIf { wordList.size > it }
            ?.let { validPosition ->
                baseModel = wordList[validPosition] as FavoriteWordModel

                // slide open check
                val isSwipeOpen = isItemSwipedOpen(validPosition)
                when (view.id) {
                    R.id.playButton -> {
                        // While the row is swiped open, a tap on play does nothing, so the tap
                        // only closes the row.
                        if (!isSwipeOpen) {
                            // A dbType value that DBType.fromValue cannot map gives null, and the
                            // tap is then ignored.
                            DBType.fromValue(baseModel.dbType)?.let { dbType ->
                                playTTS(baseModel.keyword, dbType)
                            }
                        }
                    }

                    R.id.deleteButton -> {
                        // Any open row is closed first. The row is removed from the adapter only
                        // when the database delete reports SUCCESS, and the list is then
                        // refreshed, followed by the empty state and the placeholder.
                        touchHelperExtension.closeOpened()
                        if (FavoriteEntityHelper.getInstance()
                                .delete(convertModelToEntity(baseModel)) == Result.SUCCESS
                        ) {
                            adapter.doDelete(validPosition)
                            renewal()
                            updateEmptyState()
                            addPlaceholderIfEmpty()
                        }
                    }

                    else -> {
                        if (!isSwipeOpen) {
                            DBType.fromValue(baseModel.dbType)?.let { dbType ->
                                if (baseModel.isEnabled) {
                                    ActivityHelper.startMeaningActivity(
                                        requireActivity(), SearchResultItem(
                                            dbType,
                                            baseModel.keyword, baseModel.suid
                                        )
                                    )
                                } else {

                                    val orgDbType = DictDBManager.getOriginalDBType(dbType)
                                    downloadStartCallback.startDictionaryPopup(orgDbType)
                                }
                            }
                        }
                    }
                }
            }
        // Runs after every click, valid or not, so any swiped-open row is always closed
        // afterwards.
        touchHelperExtension.closeOpened()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After any activity result the list is reloaded and the empty state, placeholder and rows
        // are refreshed, in the same order onStart uses.
        renewal()
        updateEmptyState()
        addPlaceholderIfEmpty()
        adapter.notifyDataSetChanged()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A popup that is open during a configuration change is dismissed rather than kept on
        // screen.
        if (ttsErrorPopup.isShowing) {
            ttsErrorPopup.dismiss()
        }
    }

    /**
     * Implemented by whoever calls newInstance; it receives the original dictionary type whose
     * download should be offered.
     */
    interface DownloadStartCallback {
        fun startDictionaryPopup(dbType: DBType)
    }

}
