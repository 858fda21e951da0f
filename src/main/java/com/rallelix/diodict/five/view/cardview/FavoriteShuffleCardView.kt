/*
 * Hosts a swipeable stack of favorite entries with a preview area, a preview toggle and a speak
 * button for the front entry. The base constructor inflates card_favorite_shuffle and calls
 * initCardView, which wires the toggle, the button, the swipe listener and the one reusable
 * message popup. Callers then supply the adapter through setListener and the entries through
 * initData. Each change of front entry refreshes the preview and enables or disables the controls
 * by install state. Speaking goes through the shared TTSManager: running speech and the old
 * callback are dropped, a fresh status callback is attached, then playback starts.
 */
package com.rallelix.diodict.five.view.cardview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.util.DictString
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.view.adapter.ShuffleAdapter
import com.rallelix.diodict.five.view.control.scrollview.LockableScrollView
import com.rallelix.diodict.five.view.control.shuffle.CardDraggableView
import com.rallelix.diodict.five.view.control.shuffle.Shuffle
import com.rallelix.diodict.five.view.control.shuffle.ViewAnimator
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType
import com.rallelix.diodict.tts.TTSManager
import java.util.Locale
import kotlinx.android.synthetic.main.card_favorite_shuffle.view.*
import org.jetbrains.anko.runOnUiThread

/**
 *
 * 랜덤뷰 카드 아이템
 */
class FavoriteShuffleCardView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = -1
) : BaseCardView(context, attrs, defStyleAttr), BaseBottomPopup.OnSingleButtonClickListener {

    /**
     * Notified each time the speak button starts playback, after the status callback is attached
     * and before playback is posted.
     */
    var setQuoteTTSFromFavoriteShuffleCallback: SetQuoteTTSBtnFromFavoriteShuffleCallback? = null
    /**
     * Mirrors the preview toggle; setPreview reads it to choose between the preview text and the
     * placeholder image.
     */
    private var showPreview: Boolean = false
    /**
     * Assigned by createMessagePopup during the base constructor; being lateinit with no
     * initializer, it keeps that value when this class's own initialization runs afterwards.
     */
    private lateinit var messagePopup: MessagePopup
    /**
     * Parent scroller that is locked while the card is dragged sideways; until setParentScrollView
     * is called it stays null and the locking is skipped.
     */
    private var scrollView: LockableScrollView? = null

    /**
     * Milliseconds between clearing the preview text's selected state and setting it again.
     */
    private val previewDelay: Long = 700

    override val layoutId: Int
        get() = R.layout.card_favorite_shuffle

    /**
     * Runs after the base constructor has already inflated the layout, so the toggle exists and
     * its initial checked state can be copied here.
     */
    init {
        showPreview = viewing_preview.isChecked
    }

    override fun initCardView() {
        setCardBackgroundColor(getThemeColor(context, R.attr.dioBackgroundColor))

        //미리보기 text 글꼴 설정
        preview_area_text.typeface = ResourcesCompat.getFont(context, R.font.diodictnstdfull)

        //미리보기 토글 체크 리스너
        viewing_preview.setOnCheckedChangeListener { _, isChecked ->
            showPreview = isChecked

            //당겨진 아이템으로 미리보기 정보 갱신
            shuffle.getFrontItem()?.let { frontItem ->
                setPreview(frontItem)
            }
        }

        //TTS 플레이 버튼 이벤트 설정
        playing_button.setOnClickListener {
            //전면의 프론트 아이템
            val frontItem = shuffle.getFrontItem()
            // Nothing happens when the stack has no front entry.
            frontItem?.let {

                //재생
                removeTTSCallback()
                // The order matters: removeTTSCallback stops speech and detaches the previous
                // callback, so the new callback is the only listener for this playback.
                setTTSCallback()
                this.setQuoteTTSFromFavoriteShuffleCallback?.setQuoteTTSBtn()

                // The language comes from the original DB type behind the entry's dbType; the
                // keyword is normalized first as a keyword, then for speech.
                context.runOnUiThread {
                    //재생 언어
                    val language = DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(it.dbType))
                    //아이템에서 가져온 키워드를 TTS 용으로 정규화
                    val keywordText = DictString.normalizeTTSText(DictString.normalizeKeyword(it.keyword, false))
                    // Japanese-to-Korean entries have every space removed before speaking, e.g. "a
                    // b" becomes "ab"; other dictionaries keep the normalized text unchanged.
                    val searchText = if (it.dbType == DBType.DEDT_NEWACE_JPNTOKOR) keywordText.replace(
                        " ",
                        ""
                    ) else keywordText
                    TTSManager.play(
                        searchText,
                        "",
                        TTSLang.convert(language).value,
                        0,
                        NetworkState.getInstance().networkState
                    )
                }
            }
        }

        shuffle.addListener(object : Shuffle.Listener {

            override fun onViewExited(draggableView: CardDraggableView, direction: ViewAnimator.Direction) {
                scrollView?.setScrollingEnabled(true)
            }

            // Any horizontal offset, left or right, disables parent scrolling; scrolling comes
            // back once percentX is exactly 0 again or the card leaves the stack.
            override fun onViewScrolled(draggableView: CardDraggableView, percentX: Float, percentY: Float) {
                //cardView 가 좌, 우로 이동 중일때엔 탭뷰 스크롤을 막음.
                scrollView?.setScrollingEnabled(percentX == 0f)
            }

            override fun onScrollStarted() {

            }

            override fun onScrollFinished() {

            }

            // position indexes the adapter; if there is no adapter or no item, the preview and
            // controls keep their previous state.
            override fun onViewChanged(position: Int) {
                //당겨지고 있는 아이템에 대한 즐겨찾기 정보
                shuffle.getShuffleAdapter()?.getItem(position)?.let { item ->
                    setPreview(item)
                    setControlsEnabled(item.isInstalled)
                }
            }
        })

        createMessagePopup()
    }

    /**
     * 컨트롤 사용 가능 여부 결정자(미설치된 즐겨찾기는 아이템 미리보기 및 tts 버튼 비활성화)
     * @param isInstalled 설치 여부
     */
    private fun setControlsEnabled(isInstalled: Boolean) {
        viewing_preview.isEnabled = isInstalled
        playing_button.isEnabled = isInstalled
    }

    private fun createMessagePopup() {
        messagePopup = MessagePopup.Builder(context!!)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.SINGLE_BUTTON)
            .singleButton(R.string.positive_default_text)
            .singleButtonClickListener(this@FavoriteShuffleCardView)
            .build()
    }

    /**
     * 아이템 정보를 기반으로 미리 보기 설정자
     * @param item 랜덤뷰 아이템
     */
    private fun setPreview(item: Shuffle.ShuffleItems) {

        // An uninstalled entry always shows its preview text, even with the toggle off; an
        // installed entry with the toggle off shows the placeholder image instead.
        if (showPreview || !item.isInstalled) {
            preview_area_image.visibility = View.GONE
            preview_area_text.visibility = View.VISIBLE
            preview_area_text.text = item.preview
            // Selected is cleared here and set again after previewDelay, so each new preview goes
            // through an off-then-on change of the selected state.
            preview_area_text.isSelected = false

            preview_area_text.postDelayed(object : Runnable {
                override fun run() {
                    preview_area_text.isSelected = true
                }
            }, previewDelay)

        } else {
            //checkbox 와 동일하게 설치되어있는 상태일 경우 placeholder 설정
            preview_area_image.visibility = View.VISIBLE
            preview_area_text.visibility = View.GONE
        }
    }

    /**
     * 아이템 데이터 설정
     */
    fun initData(results: ArrayList<Shuffle.ShuffleItems>) {

        // Items and their views are both added before notifyDataSetChanged; the flag is true only
        // when there are two or more entries, so it is false for a single favorite.
        shuffle.addItems(results)
        shuffle.addItemViews(results.size)
        shuffle.notifyDataSetChanged(results.size > 1)

        // The front entry's preview and control state are applied right after loading.
        shuffle.getFrontItem()?.let { frontItem ->
            setPreview(frontItem)
            setControlsEnabled(frontItem.isInstalled)
        }
    }

    /**
     * TTS 상태 리스너 부착
     */
    fun setTTSCallback() {
        TTSManager.setTTSStatusCallback(object : TTSManager.TTSStatusCallback {

            // Finishing stops the engine and detaches this callback, so later playback needs
            // setTTSCallback again.
            override fun onFinish() {
                removeTTSCallback()
            }

            override fun onError() {
                // The popup is posted to the UI thread, the same way playback is.
                context.runOnUiThread {
                    showMessagePopup(
                        context.getString(R.string.favorite_tts_missing_data_popup_text),
                        context.getString(R.string.popup_data_not_connected_subtitle)
                    )
                }
            }

            override fun googleTTSStatus(ret: Int, lang: Locale) {
                // Only missing language data is handled; of those languages, only Vietnamese and
                // Spanish raise a popup, with the language name filled into both message
                // templates.
                if (ret == TTSManager.TTSStatus.GOOGLE_TTS_LANG_MISSING_DATA.value) {
                    val msg: String? = when (lang) {
                        TTSLang.VI_VN.value -> context.getString(R.string.tts_vietnamese)
                        TTSLang.ES_ES.value -> context.getString(R.string.tts_spanish)
                        //그 외 언어는 미설치 안내를 하지 않음
                        else -> {
                            null
                        }
                    }

                    msg?.let {
                        val message =
                            String.format(context.getString(R.string.tts_missing_data_popup_text), it)
                        val subMessage =
                            String.format(
                                context.getString(R.string.tts_missing_data_popup_sub_text),
                                msg
                            )
                        showMessagePopup(message, subMessage)
                    }
                }
            }
        })
    }

    /**
     * 리스너 해제
     */
    fun removeTTSCallback() {
        // Called before each new playback and again from onFinish.
        TTSManager.stop()
        TTSManager.removeTTSStatusCallback()
    }

    /**
     * 랜덤뷰 어댑터 및 클릭 리스너 설정
     */
    fun setListener(listener: Shuffle.OnClickListener) {
        // The cast lets ShuffleAdapter be stored as an adapter of the base ViewHolder type.
        shuffle.setShuffleAdapter(ShuffleAdapter(listener) as Shuffle.Adapter<Shuffle.ViewHolder>)
    }

    fun setParentScrollView(view: LockableScrollView) {
        scrollView = view
    }

    /**
     * The popup's single button only closes it.
     */
    override fun onClick() {
        if (messagePopup.isShowing) {
            messagePopup.dismiss()
        }
    }

    /**
     * The same popup instance is reused, so every call overwrites both messages before showing it.
     */
    fun showMessagePopup(firstMsg: String, secondMsg: String) {
        messagePopup.setFirstMessage(firstMsg)
        messagePopup.setSecondMessage(secondMsg)
        messagePopup.show()
    }

    /**
     * Closes the popup, stops speech and tears down the stack, for when the card is discarded.
     */
    fun destroy() {
        messagePopup.dismiss()
        TTSManager.stop()
        shuffle.destroy()
    }

    /**
     * Implemented by the host so it can update its own speak button; called from the speak button
     * handler before playback starts.
     */
    interface SetQuoteTTSBtnFromFavoriteShuffleCallback {
        fun setQuoteTTSBtn()
    }
}
