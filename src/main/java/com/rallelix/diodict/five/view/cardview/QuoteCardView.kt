/*
 * Shows a daily quote in English and Korean on two stacked cards and switches between them with
 * flip animations. getTodayQuoteNumber() stores a quote number with the time it was drawn. It
 * reuses that number on the same day and draws a new one from 1 to 3581 on a later day. setQuote()
 * then loads and decrypts that row into the shared QuoteViewModel. updateWordLists() splits the
 * quote into a word list per language, lemmatised when a matching dictionary is available, and
 * refreshWordLists() with updateWordListAdapter() push it into the horizontal list.
 * viewModel.isEnglishView selects the card, buttons, progress bar and lists that every shared step
 * touches, so click handlers set it before calling them.
 */
package com.rallelix.diodict.five.view.cardview

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rallelix.diodict.five.R
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.define.lang.LemmaLang
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.database.quote.QuoteDBHelper
import com.rallelix.diodict.five.database.quote.QuoteNumberDBEntityHelper
import com.rallelix.diodict.five.model.QuoteViewModel
import com.rallelix.diodict.five.verify.crypto.CryptoAES
import com.rallelix.diodict.five.view.adapter.QuoteWordListAdapter
import com.rallelix.diodict.five.view.control.button.OnSingleClickListener
import com.rallelix.diodict.lemma.LemmaManager
import com.rallelix.diodict.tts.TTSManager

import org.jetbrains.anko.runOnUiThread

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.regex.Pattern

/**
 * Builds the quote card off the calling thread only to hand control back to the UI thread, once the
 * card is attached (so after the host's setQuoteViewModel()).
 */
class QuoteCardView : BaseCardView {

    // Closed with braces: bare, the next line's "inner" was read as its name, leaving LoadingUIRunnable
    // a nested class that cannot reach the card.
    companion object {}

    /**
     * The thread that runs this does nothing but post, so every call made by initQuoteCard(),
     * including each findViewById and each read of viewModel, happens on the UI thread.
     */
    inner class LoadingUIRunnable : Runnable {
        override fun run() {
            // Posted to the view: a handler field is still unset while the base constructor runs
            // initCardView(), which starts this thread.
            post { initQuoteCard() }
        }
    }

    /**
     * setQuoteViewModel() must be called before the card is attached, when initQuoteCard() runs, or
     * the first read of viewModel throws.
     */
    private lateinit var viewModel: QuoteViewModel

    /**
     * Loaded and given their target cards by setupAnimators(); they stay null until
     * initQuoteCard() runs, and the safe calls turn a flip before that into a no-op.
     */
    private var flipRightOut: AnimatorSet? = null
    private var flipRightIn: AnimatorSet? = null
    private var flipLeftOut: AnimatorSet? = null
    private var flipLeftIn: AnimatorSet? = null

    /**
     * Set only by updateDictAvailability(); they choose between the lemma lists and the plain
     * split lists, and they also set whether the speaker buttons are enabled.
     */
    private var hasEnglishDict = false
    private var hasKoreanDict = false
    /**
     * Created in initQuoteCard() after loadQuote(), so updateWordListAdapter() skips any call made
     * before that point.
     */
    private var wordListAdapter: QuoteWordListAdapter? = null
    /**
     * Notified by the translate buttons before the flip starts; the setter accepts null, in which
     * case nothing is notified.
     */
    private var setHomeBtnCallback: SetHomeBtnCallback? = null
    /**
     * Per-language copies that refreshWordLists() fills from the view model, and that
     * updateWordListAdapter() hands to the adapter depending on the current side.
     */
    private val englishWordList = arrayListOf<String>()
    private val koreanWordList = arrayListOf<String>()

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1) : super(context, attrs, defStyleAttr)

    /**
     * The flip animators rotate the cards in 3D, and this distance sets their perspective; scaling
     * by density keeps the effect similar on every screen, e.g. density 2.0 gives 10000 × 2.0 =
     * 20000.
     */
    private fun setCameraDistance() {
        val resources = this.resources
        val scale = resources.displayMetrics.density
        val distance = 10_000 * scale
        val englishCard = findViewById<CardView>(R.id.quote_english)
        englishCard.cameraDistance = distance
        val koreanCard = findViewById<CardView>(R.id.quote_korean)
        koreanCard.cameraDistance = distance
    }

    override fun initCardView() {
        // 현재 테마의 dioBackgroundColor로 카드뷰 배경색 변경
        setCardBackgroundColor(getThemeColor(context, R.attr.dioBackgroundColor))

        // The Korean card starts hidden so only one face shows before initQuoteCard();
        // updateLanguageViews() later sets the final visibility from isEnglishView.
        findViewById<CardView>(R.id.quote_korean).visibility = View.INVISIBLE

        // 별도 스레드에서 initQuoteCard() 호출을 UI 스레드로 넘김
        val myRunnable = LoadingUIRunnable()
        // The worker thread only posts initQuoteCard(). All view work still happens on the UI
        // thread.
        Thread(myRunnable).start()
    }

    /**
     * The "left" pair turns the Korean card out and the English card in, and the "right" pair does
     * the reverse. runFlipAnimation() picks a pair by the side already chosen.
     */
    private fun setupAnimators() {
        flipRightOut = AnimatorInflater.loadAnimator(context, R.animator.flip_right_out) as AnimatorSet
        flipRightIn = AnimatorInflater.loadAnimator(context, R.animator.flip_right_in) as AnimatorSet
        flipLeftOut = AnimatorInflater.loadAnimator(context, R.animator.flip_left_out) as AnimatorSet
        flipLeftIn = AnimatorInflater.loadAnimator(context, R.animator.flip_left_in) as AnimatorSet

        // Every one of the four sets shares animationListener, so card elevation is dropped and
        // restored for whichever set starts or ends.
        flipLeftOut?.setTarget(findViewById<CardView>(R.id.quote_korean))
        flipLeftIn?.setTarget(findViewById<CardView>(R.id.quote_english))
        flipLeftOut?.addListener(animationListener)
        flipLeftIn?.addListener(animationListener)

        flipRightOut?.setTarget(findViewById<CardView>(R.id.quote_english))
        flipRightIn?.setTarget(findViewById<CardView>(R.id.quote_korean))
        flipRightOut?.addListener(animationListener)
        flipRightIn?.addListener(animationListener)
    }

    /**
     * setupAnimators() and setCameraDistance() both need the inflated cards, and
     * updateLanguageViews() needs viewModel, so this runs only from initQuoteCard().
     */
    private fun initViews() {
        setupAnimators()
        setCameraDistance()
        updateLanguageViews()
    }

    /**
     * Both cards lose their elevation while a flip runs and get quote_card_elevation back when a
     * set ends. With two sets started together, each callback fires twice per flip.
     */
    private val animationListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}

        override fun onAnimationEnd(animation: Animator?) {
            findViewById<CardView>(R.id.quote_english).cardElevation = context.resources.getDimension(R.dimen.quote_card_elevation)
            findViewById<CardView>(R.id.quote_korean).cardElevation = context.resources.getDimension(R.dimen.quote_card_elevation)
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationStart(animation: Animator?) {
            findViewById<CardView>(R.id.quote_english).cardElevation = context.resources.getDimension(R.dimen.quote_card_elevation_zero)
            findViewById<CardView>(R.id.quote_korean).cardElevation = context.resources.getDimension(R.dimen.quote_card_elevation_zero)
        }

    }

    /**
     * The translate handler has already flipped isEnglishView, so every step below, including
     * stopTTS(), acts on the side being turned to. Its word list is built here on the first visit,
     * because updateWordLists() only fills the current language.
     */
    private fun runFlipAnimation() {
        stopTTS()

        updateLanguageViews()
        updateWordLists()
        refreshWordLists()
        updateWordListAdapter()

        // true means turning back to English, so the left pair runs (Korean out, English in);
        // false runs the right pair.
        if (viewModel.isEnglishView) {
            context.runOnUiThread {
                flipLeftOut?.start()
                flipLeftIn?.start()
            }
        } else {
            context.runOnUiThread {
                flipRightOut?.start()
                flipRightIn?.start()
            }
        }
    }

    /**
     * Both flags are reset first, so removing a dictionary clears them on the next call; with an
     * empty download list both stay false.
     */
    private fun updateDictAvailability() {
        hasEnglishDict = false
        hasKoreanDict = false

        for (availableDBInfo in AvailableDBInfo.mDownloadDictList) {
            // This is checked on every pass. When it is true, each entry resets both flags and is
            // skipped, so both end false whatever is downloaded.
            if (DictSettings.isSampleDictionary) {
                hasEnglishDict = false
                hasKoreanDict = false
                continue
            }

            // A DBType whose name contains "ENG", or the Oxford type, counts as English; once a
            // flag is true, the || keeps it true for the rest of the loop.
            hasEnglishDict = hasEnglishDict || availableDBInfo.mSourceLanguageDBType.name.contains("ENG")
            hasEnglishDict = hasEnglishDict || availableDBInfo.mSourceLanguageDBType == DBType.DEDT_OXFORD_OALD

            hasKoreanDict = hasKoreanDict || availableDBInfo.mSourceLanguageDBType.name.contains("KOR")
        }
    }

    /**
     * setQuote() and updateWordLists() only fill empty collections, so a new quote needs this call
     * first, or the old quote and word lists stay in place.
     */
    private fun clearQuoteLists() {
        viewModel.quote.clear()
        viewModel.quoteLemmaWordEngList.clear()
        viewModel.quoteLemmaWordKorList.clear()
        viewModel.quoteNotLemmaWordEngList.clear()
        viewModel.quoteNotLemmaWordKorList.clear()
    }

    /**
     * Returns a number from 1 to 3581. nextInt(3581) yields 0 to 3580, and the + 1 shifts it. The
     * number is also stored, so this call writes to the table whenever it draws.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getTodayQuoteNumber(): Int {
        var quoteIndex: Int
        val quoteNumberData = QuoteNumberDBEntityHelper.getInstance().getQuoteNumberData()

        // DB에 데이터가 없는 경우, 새로운 quote number를 만들고 DB에 저장
        if (quoteNumberData.isEmpty()) {
            // The first run has no row yet, so this inserts the only row; later calls update it
            // rather than insert again.
            quoteIndex = Random().nextInt(3581) + 1

            QuoteNumberDBEntityHelper.getInstance().insertQuoteNumber(quoteIndex)
        } else {    // DB에 quote number 데이터가 있는 경우, 해당 데이터의 날짜에 따라 처리
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")

            // 현재 날짜&시간을 date 형태로 저장
            val nowTime = Calendar.getInstance()
            // Both times are cut to local midnight by toDate(), so the check compares calendar
            // days. A time stored late yesterday and one taken early today give two different
            // midnights, so a new number is drawn, while two times on the same day compare equal.
            val nowDateTime = toDate(nowTime.timeInMillis, dateFormat)

            // DB에 저장되어 있는 date
            val dbDate = toDate(quoteNumberData.first().time.toLong(), dateFormat)

            // 오늘 날짜가 DB에 저장된 date보다 큰 경우, 새로운 quote number를 만들고 DB에 저장
            if (dbDate < nowDateTime) {
                // The row gets the current time with the new number, so later calls on the same
                // day fall into the else branch and reuse it.
                quoteIndex = Random().nextInt(3581) + 1

                QuoteNumberDBEntityHelper.getInstance().updateQuoteNumberAndDate(quoteIndex, System.currentTimeMillis())
            } else { // 다음날 자정을 지나가지 않은 경우(= DB에 저장되어 있던 날짜가 오늘인 경우), DB에 저장되어 있던 quote number를 가져옴
                quoteIndex = quoteNumberData.first().number
            }
        }

        return quoteIndex
    }

    /**
     * Formats the time with the "yyyy-MM-dd" pattern and parses it back, which drops the hours and
     * leaves midnight of that day in the default time zone.
     */
    private fun toDate(time: Long, dateFormat: SimpleDateFormat): Date {
        val dbDateTime = dateFormat.format(time)
        val dbYear = dbDateTime.substring(0, 4)
        val dbMonth = dbDateTime.substring(5, 7)
        val dbDay = dbDateTime.substring(8, 10)

        val cal = "$dbYear-$dbMonth-$dbDay"

        return dateFormat.parse(cal)
    }

    /**
     * Takes the lemma language from the source language of the given DBType. It returns null when
     * that language is NOT_SUPPORT, or when LemmaManager gives null or an empty list, and the
     * caller then falls back to splitting on spaces.
     */
    private fun getLemmaWords(word: String, dbType: DBType): ArrayList<String>? {
        val lemmaLang: LemmaLang = LemmaLang.convert(DictDBManager.getSourceLanguage(dbType))

        return if ((lemmaLang != LemmaLang.NOT_SUPPORT)) {
            // takeUnless turns an empty result into null, so getUniqueWords() uses one null check
            // for both the "no result" and the "nothing found" cases.
            LemmaManager.getLemmaWord(word, lemmaLang).takeUnless { it.isNullOrEmpty() }
        } else {
            null
        }
    }

    /**
     * Builds the de-duplicated word list for one language, in first-seen order. For English, words
     * of one or two characters are dropped, e.g. "to be or not" gives only "not".
     */
    private fun getUniqueWords(quote: String, dbType: DBType, isEnglishWord: Boolean): ArrayList<String> {
        val lemmaWords = getLemmaWords(quote, dbType)

        return arrayListOf<String>().apply {
            if (lemmaWords != null) {
                for (lemmaWord in lemmaWords) {
                    if (isEnglishWord && (lemmaWord.length <= 2)) {
                        continue
                    }

                    // The lowercased form is what gets tested, but the word is added as it stands.
                    if (!this.contains(lemmaWord.lowercase(Locale.getDefault()))) {
                        this += lemmaWord
                    }
                }
            } else {
                // Splitting on single spaces gives an empty string for each run of two spaces, and
                // for English the length filter drops it.
                for (word in quote.split(" ")) {
                    if (isEnglishWord && (word.length <= 2)) {
                        continue
                    }

                    if (!this.contains(word)) {
                        this += word
                    }
                }
            }
        }
    }

    /**
     * Reached only through LoadingUIRunnable. viewModel must be set by then, since initViews() and
     * loadQuote() both read it.
     */
    private fun initQuoteCard() {
        initViews()

        loadQuote()

        // This is created after loadQuote() has already posted its delayed showQuoteText(). That
        // post runs after this method returns on the same thread, so the adapter exists by the
        // time showQuoteText() fills it.
        wordListAdapter = QuoteWordListAdapter()

        with(findViewById<RecyclerView>(R.id.quote_content_words_list)) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = wordListAdapter
        }
        // OnSingleClickListener wraps the refresh, share handlers so they go through
        // onSingleClick(); the button is also disabled here until the 600 ms post re-enables it.
        findViewById<ImageView>(R.id.quoteRefreshBtn).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                stopTTS()

                // Same 1 to 3581 range as getTodayQuoteNumber(). Only the number is updated here,
                // without the date.
                val newQuoteNumber = (Random().nextInt(3581) + 1)
                QuoteNumberDBEntityHelper.getInstance().updateQuoteNumber(newQuoteNumber)

                setProgressVisibility(View.VISIBLE)
                setQuoteCardBtnForRefresh(false)
                findViewById<ImageView>(R.id.quoteRefreshBtn).isEnabled = false

                // This clear must come before setQuote(), which loads nothing while
                // viewModel.quote still holds entries.
                clearQuoteLists()
                // The number is read back from the table rather than taken from newQuoteNumber. If
                // the stored date is from an earlier day, getTodayQuoteNumber() draws yet another
                // number and dates it now.
                setQuote(getTodayQuoteNumber())

                updateWordLists()
                refreshWordLists()

                // The 600 ms matches loadQuote(): the progress bar stays up and the buttons stay
                // disabled until the text and adapter are updated together.
                postDelayed({
                    setProgressVisibility(View.GONE)
                    setQuoteCardBtnForRefresh(true)
                    showQuoteText()
                    findViewById<ImageView>(R.id.quoteRefreshBtn).isEnabled = true
                }, 600L)
            }
        })
        // The English card's translate button turns to Korean, so isEnglishView becomes false; it
        // is set before runFlipAnimation() and the shared steps read it.
        findViewById<ImageView>(R.id.quoteEnglishTranslateBtn).setOnClickListener {
            viewModel.isEnglishView = false

            setQuoteCardBtnForOthers()
            setHomeBtnCallback?.onSetHomeBtnCallback()
            runFlipAnimation()
        }
        // The Korean card's translate button turns back to English.
        findViewById<ImageView>(R.id.quoteKoreanTranslateBtn).setOnClickListener {
            viewModel.isEnglishView = true

            setQuoteCardBtnForOthers()
            setHomeBtnCallback?.onSetHomeBtnCallback()
            runFlipAnimation()
        }
        findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).setOnClickListener {
            // QuoteCardView의 TTS 콜백 등록
            speakQuote()
        }
        // Pressing play/pause stops speech, and stopTTS() swaps the speaker icon back on the
        // current side.
        findViewById<ImageView>(R.id.quoteEnglishPlayPauseBtn).setOnClickListener {
            stopTTS()
        }
        findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).setOnClickListener {
            // QuoteCardView의 TTS 콜백 등록
            speakQuote()
        }
        findViewById<ImageView>(R.id.quoteKoreanPlayPauseBtn).setOnClickListener {
            stopTTS()
        }
        // Both share handlers briefly lock the card buttons through setQuoteCardBtnForOthers()
        // before sharing the current side's text.
        findViewById<ImageView>(R.id.quoteEnglishShareBtn).setOnClickListener(object : OnSingleClickListener() {

            override fun onSingleClick(v: View) {
                setQuoteCardBtnForOthers()
                shareQuote()
            }
        })
        findViewById<ImageView>(R.id.quoteKoreanShareBtn).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                setQuoteCardBtnForOthers()
                shareQuote()
            }
        })
    }

    /**
     * Any earlier callback is dropped and speech stopped before this card registers its own, so
     * one status callback is active at a time.
     */
    private fun speakQuote() {
        removeTTSCallback()
        setQuoteTTSCallback()

        if (viewModel.isEnglishView) {
            findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).visibility = View.GONE
            findViewById<ImageView>(R.id.quoteEnglishPlayPauseBtn).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).visibility = View.GONE
            findViewById<ImageView>(R.id.quoteKoreanPlayPauseBtn).visibility = View.VISIBLE
        }

        // isEnglishView selects both the TextView to read and the language to speak in.
        playTTS(viewModel.isEnglishView)
    }

    /**
     * Removes punctuation, quotes, parentheses and newlines, then turns spaced apostrophes and " -
     * " into spaces, e.g. "Hello, world!" becomes "Hello world".
     */
    private fun cleanQuoteText(quoteString: String): String {
        var cleanData = quoteString.replace("[.,:;?!‘’()$\"\n]".toRegex(), "")
            .replace(" '", " ")
            .replace("' ", " ")
            .replace(" - ", " ")
            .replace("  ", " ")

        // Pattern.matches needs the whole string to match. The newlines were already removed
        // above, so ".*" can span all of it, and one Hangul character is enough.
        if (Pattern.matches("^.*[ㄱ-ㅎ가-힣]+.*", cleanData)) {
            cleanData = cleanData.replace("'", "")
                .replace("[", " ")
                .replace("]", " ")

            // For text with Hangul, Han ideographs in U+4E00 to U+9FFC and Latin letters are
            // removed. For example, "사랑(愛)은 love" becomes "사랑은 ", keeping only Hangul words for
            // the Korean list.
            cleanData = cleanData.replace("[\\u4E00-\\u9FFC]".toRegex(), "")
                .replace("[a-zA-Z]".toRegex(), "")
        }

        return cleanData
    }

    /**
     * The order matters. setQuote() fills the map that updateWordLists() reads, and
     * updateDictAvailability() sets the flags that the speaker buttons and the word-list branches
     * depend on.
     */
    private fun loadQuote() {
        setProgressVisibility(View.VISIBLE)
        setQuote(getTodayQuoteNumber())
        updateDictAvailability()
        updateSpeakerButtons()
        updateWordLists()
        refreshWordLists()

        // The text appears 600 ms later, together with the adapter update done by showQuoteText().
        postDelayed({
            setProgressVisibility(View.GONE)
            showQuoteText()
        }, 600L)
    }

    /**
     * Shows only the card for the current side. The hidden side's buttons are disabled at once,
     * and the visible side's buttons come back after 300 ms.
     */
    private fun updateLanguageViews() {
        val delayMillis: Long
        val viewAction: Runnable

        if (viewModel.isEnglishView) {
            findViewById<CardView>(R.id.quote_english).visibility = View.VISIBLE
            findViewById<CardView>(R.id.quote_korean).visibility = View.GONE

            findViewById<ImageView>(R.id.quoteKoreanTranslateBtn).isEnabled = false
            findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).isClickable = false
            findViewById<ImageView>(R.id.quoteKoreanShareBtn).isEnabled = false

            delayMillis = 300L
            viewAction = Runnable {
                findViewById<ImageView>(R.id.quoteEnglishTranslateBtn).isEnabled = true
                findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).isClickable = true
                findViewById<ImageView>(R.id.quoteEnglishShareBtn).isEnabled = true
            }
        } else {
            findViewById<CardView>(R.id.quote_korean).visibility = View.VISIBLE
            findViewById<CardView>(R.id.quote_english).visibility = View.GONE

            findViewById<ImageView>(R.id.quoteEnglishTranslateBtn).isEnabled = false
            findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).isClickable = false
            findViewById<ImageView>(R.id.quoteEnglishShareBtn).isEnabled = false

            delayMillis = 300L
            viewAction = Runnable {
                findViewById<ImageView>(R.id.quoteKoreanTranslateBtn).isEnabled = true
                findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).isClickable = true
                findViewById<ImageView>(R.id.quoteKoreanShareBtn).isEnabled = true
            }
        }
        // Posting the re-enable delays it past the current click, so a tap made during the switch
        // cannot hit the new side's buttons at once.
        postDelayed(viewAction, delayMillis)
    }

    /**
     * Fills both cards from viewModel.quote whatever the current side. The author keys are shown
     * as loaded, while the quote keys hold the text decrypted by setQuote().
     */
    @SuppressLint("SetTextI18n")
    private fun showQuoteText() {
        findViewById<TextView>(R.id.quote_english_content).text = viewModel.quote["quote"]
        // The author line is formatted as "- " + author + " ". A missing key shows as "null"
        // through the string template.
        findViewById<TextView>(R.id.quote_english_author).text = "- ${viewModel.quote["author"]} "
        findViewById<TextView>(R.id.quote_korean_content).text = viewModel.quote["quote_ko"]
        findViewById<TextView>(R.id.quote_korean_author).text = "- ${viewModel.quote["author_ko"]} "

        updateWordListAdapter()
    }

    /**
     * Builds the word list for the current side only, and only while that list is empty, so
     * repeated calls keep the first result until clearQuoteLists() runs.
     */
    private fun updateWordLists() {
        // With no "quote" or "quote_ko" entry, toString() on null gives "null", and that string is
        // what gets cleaned and split.
        val key = if (viewModel.isEnglishView) "quote" else "quote_ko"

        val quoteString = cleanQuoteText(viewModel.quote[key].toString())

        if (viewModel.isEnglishView) {
            // The lemma path returns straight away; its list comes from getUniqueWords() using the
            // Oxford type for lemmatisation.
            if (hasEnglishDict && viewModel.quoteLemmaWordEngList.isEmpty()) {
                viewModel.quoteLemmaWordEngList = getUniqueWords(quoteString, DBType.DEDT_OXFORD_OALD, true)
                return
            }

            // Without an English dictionary the list is a plain split, keeping words longer than
            // two characters and skipping repeats.
            if (!hasEnglishDict && viewModel.quoteNotLemmaWordEngList.isEmpty()) {
                if (viewModel.quoteNotLemmaWordEngList.isEmpty()) {
                    for (word in quoteString.split(" ")) {
                        if (word.length > 2 && !viewModel.quoteNotLemmaWordEngList.contains(word)) {
                            viewModel.quoteNotLemmaWordEngList.add(word)
                        }
                    }
                }
            }
        } else {
            // The Korean lemma list uses the NEWACE type, with no length filter, since Korean
            // words can be one or two characters.
            if (hasKoreanDict && viewModel.quoteLemmaWordKorList.isEmpty()) {
                viewModel.quoteLemmaWordKorList = getUniqueWords(quoteString, DBType.DEDT_NEWACE_KORTOKOR, false)
                return
            }

            // The Korean fallback keeps every split token once, with no length filter.
            if (!hasKoreanDict && viewModel.quoteNotLemmaWordKorList.isEmpty()) {
                if (viewModel.quoteNotLemmaWordKorList.isEmpty()) {
                    for (word in quoteString.split(" ")) {
                        if (!viewModel.quoteNotLemmaWordKorList.contains(word)) {
                            viewModel.quoteNotLemmaWordKorList.add(word)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the progress bar on the current side is changed; the other side keeps its state.
     */
    private fun setProgressVisibility(visibility: Int) {
        val progressBar:ProgressBar = if(viewModel.isEnglishView) { findViewById(R.id.quote_english_progress) } else { findViewById(R.id.quote_korean_progress) }
        progressBar.visibility = visibility
    }

    /**
     * Skips loading while the map holds anything. The raw row is copied first, and then only
     * "quote" and "quote_ko" are replaced by their decrypted text.
     */
    private fun setQuote(quoteNumber: Int) {
        if (viewModel.quote.size == 0) {
            QuoteDBHelper.getInstance().getQuote(quoteNumber).apply {
                // AES 복호
                viewModel.quote.putAll(this)
                viewModel.quote["quote"] = CryptoAES().decryptString(this["quote"].toString())
                viewModel.quote["quote_ko"] = CryptoAES().decryptString(this["quote_ko"].toString())
            }
        }
    }

    /**
     * Used by refresh: false locks the translate, speaker and share buttons on both sides, and
     * true unlocks them after the 600 ms delay.
     */
    private fun setQuoteCardBtnForRefresh(isEnabled: Boolean) {
        findViewById<ImageView>(R.id.quoteEnglishTranslateBtn).isEnabled = isEnabled
        findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).isClickable = isEnabled
        findViewById<ImageView>(R.id.quoteEnglishShareBtn).isEnabled = isEnabled
        findViewById<ImageView>(R.id.quoteKoreanTranslateBtn).isEnabled = isEnabled
        findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).isClickable = isEnabled
        findViewById<ImageView>(R.id.quoteKoreanShareBtn).isEnabled = isEnabled
    }

    /**
     * Speaker buttons are enabled by dictionary presence alone. Their clickable state is handled
     * separately by the lock and unlock methods.
     */
    private fun updateSpeakerButtons() {
        findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).isEnabled = hasEnglishDict
        findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).isEnabled = hasKoreanDict
    }

    /**
     * Copies either the lemma list or the plain list into the current side's cache, chosen by the
     * matching dictionary flag; the other side's cache is left as it was.
     */
    private fun refreshWordLists() {
        if (viewModel.isEnglishView) {
            englishWordList.clear()
            if (hasEnglishDict) {
                englishWordList.addAll(viewModel.quoteLemmaWordEngList)
            } else {
                englishWordList.addAll(viewModel.quoteNotLemmaWordEngList)
            }
        } else {
            koreanWordList.clear()
            if (hasKoreanDict) {
                koreanWordList.addAll(viewModel.quoteLemmaWordKorList)
            } else {
                koreanWordList.addAll(viewModel.quoteNotLemmaWordKorList)
            }
        }
    }

    /**
     * Replaces the adapter's contents with the current side's cache and passes both dictionary
     * flags, then redraws the whole list.
     */
    private fun updateWordListAdapter() {
        wordListAdapter?.apply {
            quoteWordList.clear()
            quoteWordList.addAll(if (viewModel.isEnglishView) englishWordList else koreanWordList)
            isExistKor = hasKoreanDict
            isExistEng = hasEnglishDict
            notifyDataSetChanged()
        }
    }

    /**
     * Builds the share text from the TextViews, so it matches what the card shows: a title line,
     * the quote, and the author line.
     */
    private fun shareQuote() {
        stopTTS()

        val textToShare = if (viewModel.isEnglishView) {
            "[DIODICT ${context.getString(R.string.quote_title_text)}]\n" +
                    "${findViewById<TextView>(R.id.quote_english_content).text}\n" +
                    findViewById<TextView>(R.id.quote_english_author).text
        } else {
            "[DIODICT ${context.getString(R.string.quote_title_text)}]\n" +
                    "${findViewById<TextView>(R.id.quote_korean_content).text}\n" +
                    findViewById<TextView>(R.id.quote_korean_author).text
        }
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, textToShare)
        }
        // A null chooser title leaves the system's default title.
        val later = Intent.createChooser(intent, null)
        context.startActivity(later)
    }

    /**
     * Restores the speaker icon on the current side only before stopping speech.
     */
    private fun stopTTS() {
        if (viewModel.isEnglishView) {
            findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.quoteEnglishPlayPauseBtn).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.quoteKoreanPlayPauseBtn).visibility = View.GONE
        }

        TTSManager.stop()
    }

    /**
     * The text comes from the TextView as displayed, not the cleaned form used for word lists. The
     * locale comes from the source language of the original DB type behind the Oxford or NEWACE
     * type.
     */
    private fun playTTS(isEnglishView: Boolean) {
        val ttsWord: String
        val dbType: DBType

        if (isEnglishView) {
            ttsWord = findViewById<TextView>(R.id.quote_english_content).text.toString()
            dbType = DBType.DEDT_OXFORD_OALD
        } else {
            ttsWord = findViewById<TextView>(R.id.quote_korean_content).text.toString()
            dbType = DBType.DEDT_NEWACE_KORTOKOR
        }

        TTSManager.stop()

        val langType: Locale = TTSLang.convert(DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(dbType))).value

        TTSManager.play(ttsWord, "", langType, 0, NetworkState.getInstance().networkState)
    }

    /**
     * Does nothing before the first quote number exists. Otherwise getTodayQuoteNumber() may draw
     * and store a new number for a new day, and the card reloads only when that quote's text
     * differs from the one on screen.
     */
    fun changeDateQuoteOfToday() {
        // DB에 데이터가 없는 경우는 받지 않음
        if (QuoteNumberDBEntityHelper.getInstance().getQuoteNumberData().isNotEmpty()) {
            val nowQuoteNumber = getTodayQuoteNumber()
            // Only "quote" is decrypted here, since it is the only value compared below.
            val nowQuote = QuoteDBHelper.getInstance().getQuote(nowQuoteNumber).apply {
                // AES 복호
                this.set("quote", CryptoAES().decryptString(this["quote"].toString()))
            }

            // 오늘 날짜의 quote와 변경된 quote를 비교하여 quote가 다를 경우 quote를 출력한다.
            if (viewModel.quote.isNotEmpty() && (viewModel.quote["quote"] != nowQuote["quote"])) {
                // An empty viewModel.quote skips the reload even when the stored number has just
                // changed.
                clearQuoteLists()
                loadQuote()
            }
        }
    }

    /**
     * Only speech is stopped here; the registered status callback is left in place.
     */
    fun quoteDestroy() {
        TTSManager.stop()
    }

    /**
     * Called by speakQuote() before it registers a new callback, so callbacks from earlier speech
     * no longer reach this card.
     */
    fun removeTTSCallback() {
        TTSManager.stop()
        TTSManager.removeTTSStatusCallback()
    }

    /**
     * BaseCardView inflates this layout. Every findViewById id used in this class is looked up
     * within it.
     */
    override val layoutId: Int get() {
        return R.layout.card_quote
    }

    /**
     * Re-reads dictionary availability and refreshes the speaker buttons and the current word
     * list. An already-filled list is kept, because updateWordLists() only fills empty lists.
     */
    fun setCardViewOnActivityResult() {
        updateDictAvailability()
        updateSpeakerButtons()

        updateWordLists()
        refreshWordLists()

        showQuoteText()
    }

    /**
     * Locks refresh and most card buttons, then unlocks all of them after 400 ms, so repeated taps
     * during a flip or share are ignored.
     */
    fun setQuoteCardBtnForOthers() {
        findViewById<ImageView>(R.id.quoteRefreshBtn).isEnabled = false

        findViewById<ImageView>(R.id.quoteEnglishTranslateBtn).isEnabled = false
        findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).isClickable = false
        findViewById<ImageView>(R.id.quoteEnglishShareBtn).isEnabled = false
        findViewById<ImageView>(R.id.quoteKoreanTranslateBtn).isEnabled = false
        findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).isClickable = false
        findViewById<ImageView>(R.id.quoteKoreanShareBtn).isEnabled = true

        this.postDelayed({
            findViewById<ImageView>(R.id.quoteRefreshBtn).isEnabled = true
            findViewById<ImageView>(R.id.quoteEnglishTranslateBtn).isEnabled = true
            findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).isClickable = true
            findViewById<ImageView>(R.id.quoteEnglishShareBtn).isEnabled = true
            findViewById<ImageView>(R.id.quoteKoreanTranslateBtn).isEnabled = true
            findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).isClickable = true
            findViewById<ImageView>(R.id.quoteKoreanShareBtn).isEnabled = true
        }, 400)
    }

    /**
     * Same icon reset as stopTTS(), without stopping speech.
     */
    fun setQuoteCardTTSBtn() {
        if (viewModel.isEnglishView) {
            findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.quoteEnglishPlayPauseBtn).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.quoteKoreanPlayPauseBtn).visibility = View.GONE
        }
    }

    /**
     * The callback reads isEnglishView when speech finishes, not when it starts, and it makes its
     * view changes through runOnUiThread.
     */
    fun setQuoteTTSCallback() {
        val ttsStatusCallback = object : TTSManager.TTSStatusCallback {
            override fun onFinish() {
                if (viewModel.isEnglishView) {
                    context.runOnUiThread {
                        findViewById<ImageView>(R.id.quoteEnglishSpeakerBtn).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.quoteEnglishPlayPauseBtn).visibility = View.GONE
                    }
                } else {
                    context.runOnUiThread {
                        findViewById<ImageView>(R.id.quoteKoreanSpeakerBtn).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.quoteKoreanPlayPauseBtn).visibility = View.GONE
                    }
                }
            }

            // Status reports and errors leave the buttons as they are; the play/pause icon stays
            // until onFinish, stopTTS() or setQuoteCardTTSBtn().
            override fun googleTTSStatus(ret: Int, lang: Locale) {

            }

            override fun onError() {
                context.runOnUiThread {

                }
            }
        }
        // The callback is registered on TTSManager, not on this view, so removeTTSCallback() is
        // what detaches it.
        TTSManager.setTTSStatusCallback(ttsStatusCallback)
    }

    /**
     * The view model holds the quote map, the word lists and the current side, so the host must
     * pass it before initQuoteCard() runs.
     */
    fun setQuoteViewModel(viewModel: QuoteViewModel) {
        this.viewModel = viewModel
    }

    fun setSetHomeBtnCallback(callback: SetHomeBtnCallback?) {
        setHomeBtnCallback = callback
    }

    fun getSetHomeBtnCallback(): SetHomeBtnCallback? {
        return setHomeBtnCallback
    }

    /**
     * Implemented by the host and called from both translate buttons before the flip starts.
     */
    interface SetHomeBtnCallback {
        fun onSetHomeBtnCallback()
    }
}
