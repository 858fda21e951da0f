/*
 * Runs a word-unscrambling game inside a bottom sheet. A word is drawn from the user's favorites,
 * or from a sample list in sample-dictionary mode, and its meaning is shown with the word masked;
 * the player taps scrambled letter buttons to fill blank slots. checkData compares freshly read
 * words and the downloaded-dictionary list with cached snapshots to decide whether to rebuild the
 * length-filtered list and the shuffled stack. loadGame pops the next word and builds three rows:
 * answer letters, blank slots and input buttons, which trade letters through translate animations
 * guarded by two locks. onResume leads to refreshGame, which binds the controls and
 * bottomSheetBehavior and must run before the other handlers are used.
 */
package com.rallelix.diodict.five.view.fragment.wordgame

import android.animation.Animator
import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.rallelix.diodict.common.datainfo.AvailableDBInfo
import com.rallelix.diodict.common.datainfo.DictionaryEntry
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.favorite.FavoriteAllWordEntity
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.activity.HomeActivity
import com.rallelix.diodict.five.view.control.shuffle.Shuffle
import com.rallelix.diodict.five.view.helper.DioTheme
import java.util.Random
import java.util.Stack
import java.util.concurrent.locks.ReentrantLock

/**
 * Implements HomeActivity.OnKeyBackPressedCallback, registered in onAttach, so a back press first
 * collapses an expanded sheet before the host handles it.
 */
class WordGameBottomFragment : androidx.fragment.app.Fragment(), com.rallelix.diodict.five.view.activity.HomeActivity.OnKeyBackPressedCallback {

    /**
     * Held while one letter animates between an input button and a slot. A button tap returns
     * early while it is held, and slot taps, the hint and the next-word control are ignored.
     */
    private val inputLock = ReentrantLock()
    /**
     * Held from the moment all slots are filled until the check finishes, either with the next
     * word loaded or with the same puzzle rebuilt, so slot, hint and next-word taps are ignored
     * meanwhile.
     */
    private val checkLock = ReentrantLock()
    /**
     * Runs the delayed answer check, the reset after a wrong answer and the hiding of the purchase
     * page on the looper of the thread that created the fragment.
     */
    private val handler = Handler()
    /**
     * Hands refreshGame back from the background thread started in onResume to this handler's
     * looper, since refreshGame touches views; the message content is not read.
     */
    private val refreshHandler = Handler { msg -> refreshGame(); false }
    /**
     * Assigned only in refreshGame; onBack reads it to decide whether to consume a back press.
     */
    private lateinit var bottomSheetBehavior : BottomSheetBehavior<View>
    /**
     * Root view inflated in onCreateView; every view lookup in this class goes through it, so it
     * must be set before any other method runs.
     */
    lateinit var mContentView: View

    /**
     * Words still to be played in random order; loadGame pops one per puzzle, and checkData
     * reports LOADING_DATA once it is exhausted while filtered words remain.
     */
    private lateinit var mShuffleList: Stack<Shuffle.ShuffleItems>

    /**
     * Records which input buttons the hint pressed; a new instance is created for every new,
     * rebuilt or emptied board, which resets the hint count to zero.
     */
    private lateinit var mWordGameCount: WordGameCount
    /**
     * The puzzle on screen, kept so that a wrong answer can rebuild exactly the same board with
     * the same scrambled order.
     */
    private lateinit var mWordGameValue: WordGameValue

    // 1. 데이터가 없거나 검색가능한 단어 데이터가 없을 경우 EMPTY
    private lateinit var mAllItems: List<FavoriteAllWordEntity>
    /**
     * Copy of the downloaded-dictionary list taken at the last checkData, compared with a fresh
     * copy to detect installs or removals.
     */
    private lateinit var mDownloadDBList: ArrayList<DictionaryEntry>
    /**
     * Items whose normalized keyword passed the 2 to 12 character filter; mShuffleList is rebuilt
     * from it whenever the stack runs out.
     */
    private lateinit var mFilteredItems: ArrayList<Shuffle.ShuffleItems>

    /**
     * Plays the shake animation resource on the given view; used on the slot row after a wrong
     * answer.
     */
    private fun startShake(shakeView: View) {
        val shake = AnimationUtils.loadAnimation(mContentView.context, R.anim.shake)
        shakeView.startAnimation(shake)
    }

    /**
     * Plays a hint by tapping, on the player's behalf, the first visible and enabled input button
     * whose letter equals the answer letter at index; that button's own click then fills the first
     * blank slot, and its index is recorded as a hint. Returns at once when the answer row is
     * empty.
     */
    private fun clickHintButton(index: Int) {
        if (mContentView.findViewById<FlexboxLayout>(R.id.result_layout).childCount == 0) return
        val view = (mContentView.findViewById<FlexboxLayout>(R.id.result_layout).getChildAt(index)) as TextView
        // 정답 글자와 같은 입력 버튼을 찾아 대신 누른다.
        for (i in 0..mContentView.findViewById<FlexboxLayout>(R.id.input_layout).childCount-1) {
            val button = mContentView.findViewById<FlexboxLayout>(R.id.input_layout).getChildAt(i)
            if (button is Button) {
                // A space in the answer is shown as a zero-width space, while its input button
                // carries a plain space, so that pair is matched separately before the normal
                // equal-text check.
                if (view.text == "\u200B") {
                    if (button.text == " " && button.visibility == View.VISIBLE && button.isEnabled) {
                        button.performClick()
                        mWordGameCount.addHintButtonIndex(i)
                        break
                    }
                }
                if (button.text == view.text && button.visibility == View.VISIBLE && button.isEnabled) {
                    button.performClick()
                    mWordGameCount.addHintButtonIndex(i)
                    break
                }
            }
            if (i == mContentView.findViewById<FlexboxLayout>(R.id.input_layout).childCount-1) break
        }
    }

    /**
     * 버튼의 텍스트 칼라를 설정한다.
     * SDK 23(API 6.0) 이상에서는 ColorStateList를 이용해서 처리하고,
     * SDK 23(API 6.0) 미만에서는 직접 텍스트 칼라를 설정한다.
     * @param context Context
     * @param control 버튼 또는 텍스트뷰 컨트롤
     * @param attributeColor 칼라의 attribute 상수 값
     */
    private fun setControlTextColor(context: Context, control: Any, @AttrRes attributeColor: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return

        val color = getAttrColor(context, attributeColor)
        // Only Button and TextView controls are colored; any other type passed in is left
        // unchanged.
        when (control) {
            is Button -> control.setTextColor(color)
            is TextView -> control.setTextColor(color)
        }
    }

    /**
     * Builds a 300 ms move by before minus after, in window coordinates; callers pass the target's
     * location as before and the moving view's own location as after. Example: slot at (100, 400)
     * and button at (60, 700) move the button by (40, -300). Since fillAfter is false, the view
     * snaps back at the end and the listeners then show the outcome by changing texts and states.
     */
    private fun createTranslateAnimation(before: IntArray, after: IntArray): TranslateAnimation {
        val translateAnimation = TranslateAnimation(0f, (before[0] - after[0]).toFloat(), 0f, (before[1] - after[1]).toFloat()) // view 위치 설정 moving
        translateAnimation.duration = 300
        translateAnimation.fillAfter = false
        translateAnimation.zAdjustment= Animation.ZORDER_TOP
        return translateAnimation
    }

    /**
     * Releases inputLock only if it is currently locked, so refreshGame can call it whether or not
     * a letter is moving.
     */
    private fun unlockInputLock() {
        if (inputLock.isLocked || inputLock.isHeldByCurrentThread)
            inputLock.unlock()
    }

    /**
     * Same as unlockInputLock, for the lock held during the answer check.
     */
    private fun unlockCheckLock() {
        if(checkLock.isLocked || checkLock.isHeldByCurrentThread)
            checkLock.unlock()
    }

    /**
     * Adds one input button per character of the scrambled string, then raises the input row in
     * drawing order so buttons sliding up toward the slots draw above the other rows.
     */
    private fun addInputLetters(keyword: String) {
        if (keyword.isEmpty()) return
        for (i in keyword.indices) {
            addInputButton(mContentView.findViewById<FlexboxLayout>(R.id.input_layout), keyword[i].toString())
        }
        mContentView.findViewById<FlexboxLayout>(R.id.input_layout).bringToFront()
        mContentView.findViewById<FlexboxLayout>(R.id.input_layout).requestLayout()
    }

    /**
     * Creates one letter button. Its tag is its index in the input row, which a filled slot stores
     * so that tapping the slot can find the button the letter came from.
     */
    private fun addInputButton(container: FlexboxLayout, letter: String) {
        val button = androidx.appcompat.widget.AppCompatButton(mContentView.context)
        val width = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_button_width)
        val height = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_button_height)
        val params = ViewGroup.MarginLayoutParams(width,height)
        button.minWidth = ViewGroup.LayoutParams.WRAP_CONTENT
        button.text = letter
        button.layoutParams = params
        // The index equals the child count before this button is added, so the third button added
        // gets tag 2.
        button.tag = container.childCount
        button.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        val paddingLeft = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_left)
        val paddingTop = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_top)
        val paddingRight = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_right)
        val paddingBottom = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_bottom)
        button.setPadding(paddingLeft,paddingTop, paddingRight,paddingBottom)
        button.background = mContentView.context.getDrawable(R.drawable.wordgame_card_input_background)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.setTextColor(
                ContextCompat.getColorStateList(
                    mContentView.context, R.color.wordgame_card_button_textcolor
                )
            )
        } else {
            setControlTextColor(mContentView.context, button, R.attr.wordGameButtonEnableTextColor)
        }
        val buttonTextSize = mContentView.context.resources.getDimension(R.dimen.word_game_input_button_text_size)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        button.typeface = com.rallelix.diodict.five.view.fragment.wordgame.WordGameFont.fontBlackTypeface
        button.includeFontPadding = false

        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A second tap while a letter is still moving is dropped; the lock is released in
                // onAnimationEnd below.
                if (inputLock.isLocked) {
                    return
                } else {
                    inputLock.lock()
                }
                // Takes the leftmost blank slot and stores this button's index in its tag, which
                // marks the slot as filled and links it back to the button.
                val textView = findBlankSpace() as TextView
                textView.tag = button.tag
                val before = IntArray(2)
                textView.getLocationInWindow(before)
                val after: IntArray = IntArray(2)
                button.getLocationInWindow(after)
                container.bringToFront()
                val translateAnimation = createTranslateAnimation(before, after)

                translateAnimation.setAnimationListener(object : Animation.AnimationListener {

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // A space letter is stored as a zero-width space, so the slot no longer
                        // reads as blank (" ") and its text equals the answer view, which uses the
                        // same character.
                        textView.text = if (letter == " ") "\u200B" else letter
                        textView.isActivated = true
                        // The button is disabled rather than removed, so it keeps its place in the
                        // row and taking the letter back re-enables it.
                        button.isEnabled = false
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            setControlTextColor(mContentView.context, button, R.attr.wordGameButtonDisableTextColor)
                        }
                        button.translationZ = 0f
                        button.clearAnimation()
                        unlockInputLock()
                        DioDictApplication.logI("WordGame", "getIndexResultLayoutKeyword()  " + getIndexResultLayoutKeyword().toString() )
                        DioDictApplication.logI("WordGame", "입력 단어수 " + getInputCount().toString())
                        DioDictApplication.logI("WordGame", "입력 단어 " + getInputWord())
                        // Once the number of filled slots reaches the word length, the board is
                        // checked after 500 ms while checkLock blocks slot, hint and next-word
                        // taps.
                        if (getInputCount() == mWordGameValue.keyword.length) {
                            checkLock.lock()
                            handler.postDelayed({
                                if(getMatchState().equals(STATE.SUCCESS)){
                                    DioDictApplication.logI("WordGame", "정답입니다.")
                                    mContentView.findViewById<ConstraintLayout>(R.id.correct_view).visibility = View.VISIBLE
                                    mContentView.findViewById<TextView>(R.id.correct_text).visibility = View.VISIBLE
                                    // nextInt(3) yields 0 to 2, choosing one of the three praise
                                    // strings below.
                                    val random = Random().nextInt(3)
                                    val correctTexts = arrayOf(mContentView.context.resources.getString(R.string.wordgame_goodjob)
                                    , mContentView.context.resources.getString(R.string.wordgame_great)
                                    , mContentView.context.resources.getString(R.string.wordgame_awesome))
                                    val texts = correctTexts[random]
                                    // When half or more of the letters came from hints, the praise
                                    // text is hidden and another Lottie animation plays; only
                                    // answers with fewer than half hinted letters show the praise
                                    // text.
                                    when(getScoreState()){
                                        ScoreState.ALL_HINT_INPUT ->{
                                            mContentView.findViewById<TextView>(R.id.correct_text).text = ""
                                            mContentView.findViewById<TextView>(R.id.correct_text).visibility = View.GONE
                                            mContentView.findViewById<LottieAnimationView>(R.id.animation_view).setAnimation("lottie/try_your_best.json")
                                        } ScoreState.HINT_ABOVE_HALF ->{
                                            mContentView.findViewById<TextView>(R.id.correct_text).text = ""
                                            mContentView.findViewById<TextView>(R.id.correct_text).visibility = View.GONE
                                            mContentView.findViewById<LottieAnimationView>(R.id.animation_view).setAnimation("lottie/cheer_up.json")
                                    } else ->{
                                            mContentView.findViewById<TextView>(R.id.correct_text).text = texts
                                            mContentView.findViewById<LottieAnimationView>(R.id.animation_view).setAnimation("lottie/correct.json")
                                    }
                                    }
                                    mContentView.findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
                                    // The listener is added on every success; its end callback
                                    // clears all listeners on the finished animator before loading
                                    // the next word, so listeners do not accumulate across rounds.
                                    mContentView.findViewById<LottieAnimationView>(R.id.animation_view).addAnimatorListener(object : Animator.AnimatorListener {
                                        override fun onAnimationStart(animation: Animator?) {
                                            DioDictApplication.logI("WordGame", "onAnimationStart " + animation.toString())
                                        }

                                        override fun onAnimationEnd(animation: Animator?) {
                                            DioDictApplication.logI("WordGame", "onAnimationEnd " + animation.toString())
                                            animation?.removeAllListeners()
                                            // The next word is loaded before checkLock is
                                            // released, so no tap can reach the old board in
                                            // between.
                                            loadGame()
                                            unlockCheckLock()
                                        }

                                        override fun onAnimationCancel(animation: Animator?) {
                                            DioDictApplication.logI("WordGame", "onAnimationCancel " + animation.toString())
                                        }

                                        override fun onAnimationRepeat(animation: Animator?) {
                                            DioDictApplication.logI("WordGame", "onAnimationRepeat " + animation.toString())
                                        }
                                    })
                                }else{
                                    // All slots are filled but the word is wrong: the slot row
                                    // shakes with a long-press vibration, and one second later it
                                    // vibrates again and the same puzzle is rebuilt, returning
                                    // every letter and clearing the hint count.
                                    startShake(mContentView.findViewById<FlexboxLayout>(R.id.border_layout))
                                    mContentView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                    handler.postDelayed({
                                        mContentView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                        setupViews(mWordGameValue.keyword, mWordGameValue.blankWord, mWordGameValue.randWord)
                                        unlockCheckLock()
                                    }, 1000)
                                }
                            }, 500)
                        }
                    }
                })

                // translationZ is raised so the moving button draws above its neighbours;
                // onAnimationEnd sets it back to 0.
                button.translationZ = 10f
                button.startAnimation(translateAnimation)
                DioDictApplication.logI("WordGame", "button.tag " + button.tag)
            }
        })
        container.addView(button)
    }

    /**
     * Creates one answer slot. While blank its text is " " and its tag is the string "input"; once
     * filled its tag is the Int index of the source button, which the click handler below relies
     * on.
     */
    private fun addBorderTextView(container: FlexboxLayout, letter: String) {
        val textView = TextView(mContentView.context)
        val width = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_button_width)
        val height = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_button_height)
        val params = ViewGroup.MarginLayoutParams(width,height)
        textView.text = letter
        textView.isActivated = false
        textView.layoutParams = params
        textView.tag = "input"
        textView.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        val paddingLeft = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_left)
        val paddingTop = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_top)
        val paddingRight = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_right)
        val paddingBottom = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_text_padding_bottom)
        textView.setPadding(paddingLeft,paddingTop, paddingRight,paddingBottom)
        textView.background = mContentView.context.getDrawable(R.drawable.wordgame_card_background)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(
                ContextCompat.getColorStateList(
                    mContentView.context, R.color.wordgame_card_button_textcolor
                )
            )
        } else {
            setControlTextColor(mContentView.context, textView, R.attr.wordGameButtonEnableTextColor)
        }
        val buttonTextSize = mContentView.context.resources.getDimension(R.dimen.word_game_input_button_text_size)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        textView.typeface = com.rallelix.diodict.five.view.fragment.wordgame.WordGameFont.fontBlackTypeface
        textView.includeFontPadding = false

        textView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Only a filled slot (Int tag) reacts, and only while no letter is moving and no
                // answer check is running.
                if (!inputLock.isLocked && !checkLock.isLocked && textView.tag is Int) {
                    val tag = textView.tag as Int
                    val button = mContentView.findViewById<FlexboxLayout>(R.id.input_layout).getChildAt(tag)
                    val before = IntArray(2)
                    textView.getLocationInWindow(before)
                    val after = IntArray(2)
                    button.getLocationInWindow(after)
                    container.bringToFront()
                    // The arguments are swapped compared with the button click, so here the slot's
                    // letter slides toward the button it came from.
                    val translateAnimation = createTranslateAnimation(after, before)
                    translateAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                            DioDictApplication.logI("WordGame", "textView.onAnimationRepeat")
                        }

                        override fun onAnimationStart(animation: Animation?) {
                            inputLock.lock()
                            DioDictApplication.logI("WordGame", "textView.onAnimationStart")
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // Restores the source button and resets the slot to the blank state:
                            // text " ", tag "input", no wrong-letter highlight and not activated.
                            button.visibility = View.VISIBLE
                            button.isEnabled = true
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                setControlTextColor(mContentView.context, button, R.attr.wordGameButtonEnableTextColor)
                            }
                            button.isSelected = false
                            textView.text = " "
                            textView.tag = "input"
                            textView.isSelected = false
                            textView.isActivated = false
                            textView.translationZ = 0f
                            textView.clearAnimation()
                            // Kotlin's remove on a list of Int removes by value, not by position,
                            // so this drops the button index if a hint had placed that letter and
                            // leaves the list unchanged for a letter the player placed.
                            mWordGameCount.removeHintButtonIndex(tag)
                            unlockInputLock()
                        }
                    })

                    textView.translationZ = 10f
                    textView.startAnimation(translateAnimation)
                    DioDictApplication.logI("WordGame", "textView.setOnClickListener button.tag " + button.tag)
                }
            }
        })
        container.addView(textView)
    }


    /**
     * Adds one slot per character; callers pass a string of spaces as long as the word, so every
     * slot starts blank.
     */
    private fun addBorderLetters(keyword: String) {
        if (keyword.isEmpty()) return
        for (i in keyword.indices) {
            addBorderTextView(mContentView.findViewById<FlexboxLayout>(R.id.border_layout), keyword[i].toString())
        }
    }

    /**
     * Creates one answer-letter view tagged "result"; a space becomes a zero-width space, the same
     * text a filled slot holds for that letter, so the two compare equal.
     */
    private fun addResultTextView(container: FlexboxLayout, letter: String) {
        val textView = TextView(mContentView.context)
        textView.typeface = ResourcesCompat.getFont(mContentView.context, R.font.diodictnstdfull)
        val width = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_button_width)
        val height = mContentView.context.resources.getDimensionPixelSize(R.dimen.word_game_input_button_height)
        val params = ViewGroup.MarginLayoutParams(width,height)
        textView.text = if (letter == " ") "\u200B" else letter
        textView.layoutParams = params
        textView.tag = "result"
        textView.setTextColor(R.attr.listItemColor)
        textView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        container.addView(textView)
    }

    /**
     * Adds one answer view per keyword character in order, so answer position i lines up with slot
     * position i for all comparisons.
     */
    private fun addResultLetters(keyword: String) {
        if (keyword.isEmpty()) return
        for (i in keyword.indices) {
            addResultTextView(mContentView.findViewById<FlexboxLayout>(R.id.result_layout), keyword[i].toString())
        }
    }

    /**
     * Rebuilds the board from the saved puzzle strings in the same scrambled order and resets the
     * hint count; it pops no new word and leaves the meaning text as it is.
     */
    private fun setupViews(inputWord: String, blankWord: String, randString: String) {
        mContentView.findViewById<FlexboxLayout>(R.id.result_layout).removeAllViews()
        mContentView.findViewById<FlexboxLayout>(R.id.border_layout).removeAllViews()
        mContentView.findViewById<FlexboxLayout>(R.id.input_layout).removeAllViews()
        mContentView.findViewById<ConstraintLayout>(R.id.wordgame_empty_layout).visibility = View.GONE
        mContentView.findViewById<ConstraintLayout>(R.id.correct_view).visibility = View.GONE

        addResultLetters(inputWord)
        addBorderLetters(blankWord)
        addInputLetters(randString)
        mWordGameCount = WordGameCount()
    }

    /**
     * Tells the caller what to do with the word data by comparing a fresh read of words and
     * dictionaries with the cached snapshots. mFilteredItems and mShuffleList are rebuilt only on
     * the first non-empty call or when either source changed.
     */
    private fun checkData(): DataCheck {
        val downloadDictList: ArrayList<DictionaryEntry> = getDownloadDictList()
        // In sample-dictionary mode the game plays from toeicData instead of the favorites store.
        val items = if (DictSettings.isSampleDictionary)
                        toeicData
                    else
                        FavoriteEntityHelper.getInstance().getAllWord()
        if (items.isEmpty()) { // 데이터 없음
            DioDictApplication.logI("WordGame", "즐겨찾기 empty GAME_DATA.EMPTY")
            // An empty source still stores both snapshots, so the next non-empty read goes through
            // the change branch below rather than the first-call branch, and both lists are built
            // there.
            mAllItems = items
            mDownloadDBList = getDownloadDictList()
            return DataCheck.EMPTY
        }

        if (!this::mAllItems.isInitialized) { // 초기 데이터 검색
            mAllItems = items
            mDownloadDBList = getDownloadDictList()
            mFilteredItems = createFilteredItems(mAllItems)
            mShuffleList = createShuffleStack(mFilteredItems)

            // Words exist but none passed the 2 to 12 character filter, so the stack is empty and
            // the empty screen shows the length message.
            return if (mShuffleList.isEmpty() && mAllItems.isNotEmpty()) {
                DioDictApplication.logI("WordGame", "초기화 GAME_DATA.WORD_LENGTH_NOT_MATCH")
                DataCheck.WORD_LENGTH_NOT_MATCH
            } else if (mShuffleList.isEmpty() && mAllItems.isEmpty()) {
                DioDictApplication.logI("WordGame", "초기화 GAME_DATA.EMPTY")
                DataCheck.EMPTY
            } else {
                DioDictApplication.logI("WordGame", "초기화 GAME_DATA.INITIALIZE")
                DataCheck.INITIALIZE
            }
        }

        if (mAllItems == items && downloadDictList == mDownloadDBList) { // 데이터와 사전 목록이 그대로임
            // List == compares element by element. Here an empty filtered list while words exist
            // means the length filter removed every word.
            return if (mShuffleList.isEmpty() && mFilteredItems.isEmpty() && mAllItems.isNotEmpty()) {
                DioDictApplication.logI("WordGame", "일반적인 상황 GAME_DATA.WORD_LENGTH_NOT_MATCH")
                DataCheck.WORD_LENGTH_NOT_MATCH
            } else if (mShuffleList.isEmpty() && mFilteredItems.isEmpty()) {
                DioDictApplication.logI("WordGame", "일반적인 상황 GAME_DATA.EMPTY")
                DataCheck.EMPTY
            } else if (mShuffleList.isEmpty()) { // 단어를 모두 사용하여 다시 섞어야 함
                DioDictApplication.logI("WordGame", "일반적인 상황 GAME_DATA.LOADING_DATA")
                DataCheck.LOADING_DATA
            } else {
                DioDictApplication.logI("WordGame", "GAME_DATA.DONE")
                DataCheck.DONE
            }
        }

        // 데이터 또는 사전 목록이 변경됨
        mAllItems = items
        mDownloadDBList = downloadDictList
        // Changing data replaces the whole stack, so words not yet played from the old stack are
        // dropped.
        mFilteredItems = createFilteredItems(mAllItems)
        mShuffleList = createShuffleStack(mFilteredItems)

        return if (mShuffleList.isEmpty() && mAllItems.isNotEmpty()) {
            DioDictApplication.logI("WordGame", "데이터 사전 변경시 GAME_DATA.WORD_LENGTH_NOT_MATCH")
            DataCheck.WORD_LENGTH_NOT_MATCH
        } else if (mShuffleList.isEmpty() && mAllItems.isEmpty()) {
            DioDictApplication.logI("WordGame", "데이터 사전 변경시 GAME_DATA.EMPTY")
            DataCheck.EMPTY
        } else {
            DioDictApplication.logI("WordGame", "GAME_DATA.DATA_CHANGED")
            DataCheck.DATA_CHANGED
        }
    }

    /**
     * Returns the leftmost slot whose text is " "; when no slot is blank it returns the slot row
     * itself.
     */
    private fun findBlankSpace(): View {
        for (i in 0..(mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount - 1)) {
            if (mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(i) is TextView) {
                val tv = mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(i) as TextView
                if (tv.text == " ") {
                    return tv
                }
            }
            if (i == (mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount - 1)) return mContentView.findViewById<FlexboxLayout>(
                R.id.border_layout)
        }
        return mContentView.findViewById<FlexboxLayout>(R.id.border_layout)
    }

    /**
     * Joins slot texts in order and turns zero-width spaces back into spaces, so the result has
     * one character per slot and blank slots appear as " ".
     */
    private fun getInputWord(): String {
        var answer = ""
        for (i in 0..(mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount - 1)) {
            var childAt = mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(i)
            if (childAt is TextView) {
                answer += if (childAt.text == "\u200B") {
                    " "
                } else {
                    childAt.text
                }
            }
            if (i == (mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount - 1)) return answer
        }
        return answer
    }

    /**
     * Counts slots whose text is not " ", which includes a slot holding the zero-width space for a
     * space letter. Example: "ice cream" with four letters placed gives 4.
     */
    private fun getInputCount(): Int {
        var childCount = 0
        for (i in 0..(mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount - 1)) {
            val view = mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(i)
            if (view is TextView && view.text != " ") {
                childCount++
            }
            if (i == mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount-1) break
        }
        return childCount
    }

    /**
     * Copies the shared downloaded list into a new list, so the snapshot stored by checkData is
     * unaffected when entries are later added to or removed from the shared list.
     */
    private fun getDownloadDictList(): ArrayList<DictionaryEntry> {
        val copyDBList = ArrayList<DictionaryEntry>()
        for (items in AvailableDBInfo.mDownloadDictList) {
            copyDBList.add(items)
        }
        return copyDBList
    }

    /**
     * 검색 결과를 받은 단어에 대한 미리보기 메시지를 만들어 반환한다.
     * @param notInstallDictToNames 미설치 사전 테이블
     * @param dbType db 타입
     * @return 미리보기 메시지
     */
    private fun getDeleteDictMessage(notInstallDictToNames: HashMap<DBType, Int>, dbType: DBType): String {
        // The name map is keyed by original DB types, so the given type is mapped first; the !!
        // requires that key to be present in the map.
        val originalDBType = DictDBManager.getOriginalDBType(dbType)
        val dictName = mContentView.context.resources.getString(notInstallDictToNames[originalDBType]!!)
        val deleteDictMsg = mContentView.context.resources.getString(R.string.shuffle_preview_msg_for_delete_dict)
        return String.format(deleteDictMsg, dictName)
    }

    /**
     * 셔플된 단어 목록을 중복이 없게(뽑은 인덱스를 뽑지 않게) 만들어서 반환한다.
     * @param allItems 단어 목록
     * @return 셔플된 단어 목록 Stack
     */
    private fun createShuffleStack(allItems: ArrayList<Shuffle.ShuffleItems>): Stack<Shuffle.ShuffleItems> {
        val queue = Stack<Shuffle.ShuffleItems>()
        if (allItems.isEmpty()) return queue

        // 단어 목록을 무작위로 섞음
        val getMixWordList = allItems.shuffled()

        // 미리보기 헤드라인 사전을 얻는다.
        val notInstallDictToNames: HashMap<DBType, Int> = getNotDownloadDictMap()

        val wordCount: Int = allItems.size

        // Sample mode takes only the first five entries of the shuffled list, otherwise all of
        // them; the indices are shuffled again, so push order is random too.
        val listCount = if (DictSettings.isSampleDictionary) 5 else wordCount
        for (index in getShuffledIndices(listCount)) {
            val item = getMixWordList[index]
            val dbType = DBType.fromValue(item.dbType.value)!! as DBType  // 단어의 DBType

            val isInstallDict: Boolean = !notInstallDictToNames.containsKey(dbType) // dbType이 비설치 사전 리스트에 있으면 미설치 사전이다. 아니면 설치한 사전이다.
            val hasSampleDictToSelect: Boolean = DictSettings.isSampleDictionary

            // Words from dictionaries that are not downloaded get a message naming the missing
            // dictionary instead of a preview meaning, except in sample mode.
            val meaning = if (isInstallDict || hasSampleDictToSelect) {
                val previewMeaning: CharSequence = com.rallelix.diodict.five.search.SearchUtils.getPreviewMeaning(
                    item.keyword, item.suid, dbType
                )
                previewMeaning
            } else {
                getDeleteDictMessage(notInstallDictToNames, dbType)
            }

            // Items are pushed in the shuffled index order; the last one pushed is popped first by
            // loadGame.
            queue.push(Shuffle.ShuffleItems(dbType, item.keyword, item.suid, meaning, isInstallDict))
        }
        return queue
    }

    /**
     * Converts stored words into game items with their preview meaning and install flag and a
     * normalized keyword; the result keeps the source order and is not shuffled.
     */
    private fun createFilteredItems(allItems: List<FavoriteAllWordEntity>): ArrayList<Shuffle.ShuffleItems> {
        val queue = ArrayList<Shuffle.ShuffleItems>()
        if (allItems.isEmpty()) return queue

        // 미리보기 헤드라인 사전을 얻는다.
        val notInstallDictToNames: HashMap<DBType, Int> = getNotDownloadDictMap()

        for (item in allItems) {
            val dbType = DBType.fromValue(item.dbType)!! as DBType  // 단어의 DBType

            val isInstallDict: Boolean = !notInstallDictToNames.containsKey(dbType) // dbType이 비설치 사전 리스트에 있으면 미설치 사전이다. 아니면 설치한 사전이다.
            val hasSampleDictToSelect: Boolean = DictSettings.isSampleDictionary

            val meaning = if (isInstallDict || hasSampleDictToSelect) {
                val previewMeaning: CharSequence = com.rallelix.diodict.five.search.SearchUtils.getPreviewMeaning(
                    item.keyword, item.suid, dbType
                )
                previewMeaning
            } else {
                getDeleteDictMessage(notInstallDictToNames, dbType)
            }
            // The normalized form is what the player spells, what the answer row shows and what
            // the meaning text is masked with.
            val word = normalizeKeyword(item.keyword)

            // 2~12 글자 단어만 게임에 사용한다.
            if (2 > word.length || 12 < word.length) continue
            // Example: a normalized word of 12 characters is kept, while one of 1 or 13 characters
            // is skipped by the check above.
            queue.add(Shuffle.ShuffleItems(dbType, word, item.suid, meaning, isInstallDict))
        }
        return queue
    }

    /**
     * Returns the first position whose slot text differs from the answer, or the last slot index
     * when all match. Example: answer "cat" with slots "c", " ", "t" gives 1. The hint calls it
     * only after getMatchState ruled out wrong letters, so it is the leftmost blank slot, which is
     * where the pressed button's letter lands.
     */
    private fun getIndexResultLayoutKeyword(): Int {
        for (i in 0..(mContentView.findViewById<FlexboxLayout>(R.id.result_layout).childCount - 1)) {
            val result = mContentView.findViewById<FlexboxLayout>(R.id.result_layout).getChildAt(i)
            val input = mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(i)
            if (result is TextView && input is TextView && result.text != input.text) {
                return i
            }
            if (i == (mContentView.findViewById<FlexboxLayout>(R.id.result_layout).childCount - 1)) return (mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount - 1)
        }
        return (mContentView.findViewById<FlexboxLayout>(R.id.border_layout).childCount - 1)
    }

    /**
     * Maps both language DB types of every not-downloaded dictionary to that dictionary's name
     * resource; when two dictionaries share a type, the later one's name wins.
     */
    private fun getNotDownloadDictMap(): HashMap<DBType, Int> {
        val notInstallDictToNames: HashMap<DBType, Int> = HashMap()
        for (installDictInfo in AvailableDBInfo.mNotDownloadDictList) {
            val dictName = installDictInfo.mDictName
            val sourceDBType = installDictInfo.mSourceLanguageDBType
            val targetDBType = installDictInfo.mTargetLanguageDBType
            notInstallDictToNames[sourceDBType] = dictName
            notInstallDictToNames[targetDBType] = dictName
        }
        return notInstallDictToNames
    }

    /**
     * Collects positions holding a wrong letter; blank slots are not included. Example: answer
     * "cat" with slots "k", "a", " " gives [0].
     */
    private fun getNotMatchingIndexes(): ArrayList<Int> {
        val indexes = ArrayList<Int>()
        for (i in 0..(mContentView.findViewById<FlexboxLayout>(R.id.result_layout).childCount - 1)) {
            val result = mContentView.findViewById<FlexboxLayout>(R.id.result_layout).getChildAt(i)
            val input = mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(i)
            if (result is TextView && input is TextView && result.text != input.text && input.text != " ") {
                indexes.add(i)
            }
        }
        return indexes
    }

    /**
     * 0부터 (listCount - 1)까지의 정수 리스트를 무작위로 섞어 반환한다.
     * @param listCount 리스트 길이
     * @return listCount 개의 정수 리스트
     */
    private fun getShuffledIndices(listCount: Int): MutableList<Int> {
        return (0 until listCount).toMutableList().apply { shuffle() }
    }

    /**
     * Resolves the theme attribute to a resource id and reads that color, so the attribute must
     * point to a color resource.
     */
    private fun getAttrColor(context: Context, @AttrRes attributeColor: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attributeColor, value, true)
        return ContextCompat.getColor(context, value.resourceId)
    }

    /**
     * Score is the percentage of slots filled by hints. Example for a 5-letter word: 5 hints give
     * 100 and ALL_HINT_INPUT, 3 give 60 and HINT_ABOVE_HALF, 2 give 40 and USER_ABOVE_HALF.
     */
    private fun getScoreState(): ScoreState {
        val inputWord = getInputWord()

        val hintLength = mWordGameCount.getHintSize()
        val score = (hintLength.toFloat() / inputWord.length.toFloat()) * 100.0f
        return if (score == 100.0f) { // 힌트만 사용하여 정답을 맞춤
            ScoreState.ALL_HINT_INPUT
        } else if (score >= 50.0f) { // 문제 50퍼 이상 사용
            ScoreState.HINT_ABOVE_HALF
        } else { // 그 외 타이핑
            ScoreState.USER_ABOVE_HALF
        }
    }


    /**
     * Holds the input-button index of each hint press; its size is the number of letters currently
     * placed by hints.
     */
    class WordGameCount {
        private var hintStoreList = java.util.ArrayList<Int>()

        fun addHintButtonIndex(index: Int) {
            hintStoreList.add(index)
            DioDictApplication.logI("WordGame", "addHintButtonIndex hintStoreList = ${hintStoreList}")
        }

        fun getHintSize() = hintStoreList.size

        fun removeHintButtonIndex(index: Int) {
            hintStoreList.remove(index)
            DioDictApplication.logI("WordGame", "removeHintButtonIndex hintStoreList = ${hintStoreList}")
        }
    }
    /**
     * keyword is the answer, blankWord the all-space slot string, randWord the scrambled letters,
     * and starWord the drawn item.
     */
    data class WordGameValue(val keyword: String, val blankWord: String, val randWord: String, val starWord: Shuffle.ShuffleItems)

    /**
     * Runs on the thread started in onResume and only sends message 0; refreshHandler then calls
     * refreshGame on its own looper.
     */
    inner class LoadingUIRunnable : Runnable {
        override fun run() {
            refreshHandler.sendEmptyMessage(0)
        }
    }

    /**
     * Clears both locks, rebinds the hint and next-word controls, and loads a new word only when
     * checkData reports first-time or changed data; DONE and LOADING_DATA keep the board already
     * on screen. It then styles the header and purchase texts and binds bottomSheetBehavior to the
     * root view.
     */
    private fun refreshGame() {
        unlockCheckLock()
        unlockInputLock()
        setupHintViews()
        DioDictApplication.logI("WordGame", "onResume() dirtyBitCheckSum")
        val dirtyCheck = checkData()
        when {
            dirtyCheck == DataCheck.DICT_CHANGED || dirtyCheck == DataCheck.DATA_CHANGED || dirtyCheck == DataCheck.INITIALIZE -> {
                loadGame()
            }
            dirtyCheck == DataCheck.EMPTY || dirtyCheck == DataCheck.WORD_LENGTH_NOT_MATCH -> {
                showEmptyState(dirtyCheck)
            }
        }
        mContentView.findViewById<TextView>(R.id.header_title_text).typeface = com.rallelix.diodict.five.view.fragment.wordgame.WordGameFont.fontTypeface
        mContentView.findViewById<TextView>(R.id.header_title_text).paintFlags = mContentView.findViewById<TextView>(R.id.header_title_text).paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        mContentView.findViewById<TextView>(R.id.header_title_text).includeFontPadding = false
        // 안내 화면이 떠 있는 동안 아래 화면으로 터치가 전달되지 않게 한다.
        mContentView.findViewById<ConstraintLayout>(R.id.purchase_introduce_page).setOnTouchListener { _, _ -> true }
        mContentView.findViewById<TextView>(R.id.purchase_text).typeface = com.rallelix.diodict.five.view.fragment.wordgame.WordGameFont.fontMediumTypeface
        mContentView.findViewById<TextView>(R.id.purchase_text).includeFontPadding = false
        // The purchase text differs depending on whether any dictionary has been purchased.
        if (DictManager.getPurchaseDictList().size > 0) {
            mContentView.findViewById<TextView>(R.id.purchase_text).text = mContentView.context.resources.getString(R.string.wordgame_purchase_text)
        } else {
            mContentView.findViewById<TextView>(R.id.purchase_text).text = mContentView.context.resources.getString(R.string.wordgame_not_purchase_text)
        }
        // BottomSheetBehavior.from throws when the view's layout params carry no
        // BottomSheetBehavior, so the root must be laid out as a bottom sheet by its parent.
        bottomSheetBehavior = BottomSheetBehavior.from(mContentView)
        WordGameBottomSheetUI.setVisibleGameContent(this, bottomSheetBehavior)
        WordGameBottomSheetUI.setAnimation(this, bottomSheetBehavior)
    }

    /**
     * Underlines the hint and next-word labels and sets their click handlers; both handlers do
     * nothing while either lock is held.
     */
    private fun setupHintViews() {
        mContentView.findViewById<TextView>(R.id.viewing_hint).let{
            it.text = SpannableString(it.text).apply {
                setSpan(UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        mContentView.findViewById<TextView>(R.id.viewing_hint).typeface = com.rallelix.diodict.five.view.fragment.wordgame.WordGameFont.fontMediumTypeface
        mContentView.findViewById<TextView>(R.id.viewing_hint).includeFontPadding = false
        mContentView.findViewById<TextView>(R.id.viewing_hint).isEnabled = true
        mContentView.findViewById<TextView>(R.id.viewing_hint).setOnSingleClick {
            if (checkLock.isLocked || inputLock.isLocked) {
                return@setOnSingleClick
            } else {
                DioDictApplication.logI("WordGame", "viewing_hint 클릭")
                DioDictApplication.logI("WordGame", "getNotMatchingIdx() " + getNotMatchingIndexes().toString())
                // Wrong letters are highlighted first, and the hint stops there if any exist, so a
                // letter is only given when every placed letter is correct.
                highlightNotMatching(getNotMatchingIndexes())
                DioDictApplication.logI("WordGame", "isCurMatching() " + getMatchState().toString())
                if (getMatchState() == STATE.FAIL || getMatchState() == STATE.NOT_MATCH) return@setOnSingleClick
                DioDictApplication.logI("WordGame", "getIndexResultLayoutKeyword() " + getIndexResultLayoutKeyword().toString())
                // The hint targets the first position where slot and answer differ.
                clickHintButton(getIndexResultLayoutKeyword())
            }
        }
        mContentView.findViewById<TextView>(R.id.next_word_text).let {
            it.text = SpannableString(it.text).apply {
                setSpan(UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        mContentView.findViewById<TextView>(R.id.next_word_text).typeface = com.rallelix.diodict.five.view.fragment.wordgame.WordGameFont.fontTypeface
        mContentView.findViewById<TextView>(R.id.next_word_text).paintFlags = mContentView.findViewById<TextView>(R.id.next_word_text).paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        mContentView.findViewById<TextView>(R.id.next_word_text).includeFontPadding = false
        mContentView.findViewById<ConstraintLayout>(R.id.next_word_layout).isEnabled = true
        mContentView.findViewById<ConstraintLayout>(R.id.next_word_layout).setOnSingleClick {
            if (checkLock.isLocked || inputLock.isLocked) {
                return@setOnSingleClick
            } else {
                DioDictApplication.logI("WordGame", "next_word_text 클릭")
                // Skips the current puzzle and draws a new word without any scoring.
                loadGame()
            }
        }
    }

    /**
     * Scans left to right and stops at the first difference: a wrong letter gives NOT_MATCH, a
     * blank gives PART_MATCH, or NOT_DATA if that blank is position 0; no difference gives
     * SUCCESS. Examples for "cat": "c","a"," " gives PART_MATCH; " ","a","t" gives NOT_DATA;
     * "c","x"," " gives NOT_MATCH.
     */
    private fun getMatchState(): STATE {
        for (i in 0..(mContentView.findViewById<FlexboxLayout>(R.id.result_layout).childCount - 1)) {
            val result = mContentView.findViewById<FlexboxLayout>(R.id.result_layout).getChildAt(i)
            val input = mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(i)
            if (result is TextView && input is TextView && result.text != input.text) {
                return if (input.text == " ")
                            if (i > 0) STATE.PART_MATCH else STATE.NOT_DATA
                        else
                            STATE.NOT_MATCH
            }
            if (i == (mContentView.findViewById<FlexboxLayout>(R.id.result_layout).childCount - 1)) return STATE.SUCCESS
        }
        return STATE.SUCCESS
    }

    /**
     * Draws the next word and builds its board, or shows the empty screen when there is nothing to
     * play.
     */
    private fun loadGame() {
        DioDictApplication.logI("WordGame", "loading() dirtyBitCheckSum")
        val dirtyCheck = checkData()
        if(dirtyCheck == DataCheck.EMPTY || dirtyCheck == DataCheck.WORD_LENGTH_NOT_MATCH) {
            showEmptyState(dirtyCheck)
            return
        }
        if (dirtyCheck == DataCheck.LOADING_DATA) {
            // The stack is exhausted, so it is reshuffled from the filtered list; in sample mode
            // the purchase page is shown for three seconds.
            mShuffleList = createShuffleStack(mFilteredItems)
            if (DictSettings.isSampleDictionary) {
                mContentView.findViewById<ConstraintLayout>(R.id.purchase_introduce_page).visibility = View.VISIBLE
                handler.postDelayed({
                    mContentView.findViewById<ConstraintLayout>(R.id.purchase_introduce_page).visibility = View.GONE
                }, 3000)
            }
        }
        DioDictApplication.logI("WordGame", "mShuffleList ${mShuffleList.size}")
        mContentView.findViewById<TextView>(R.id.hint_textview).typeface = ResourcesCompat.getFont(mContentView.context, R.font.diodictnstdfull)
        mContentView.findViewById<FlexboxLayout>(R.id.result_layout).removeAllViews()
        mContentView.findViewById<FlexboxLayout>(R.id.border_layout).removeAllViews()
        mContentView.findViewById<FlexboxLayout>(R.id.input_layout).removeAllViews()
        mContentView.findViewById<ConstraintLayout>(R.id.wordgame_empty_layout).visibility = View.GONE
        mContentView.findViewById<ConstraintLayout>(R.id.correct_view).visibility = View.GONE
        mContentView.findViewById<TextView>(R.id.hint_textview).text = ""

        mWordGameCount = WordGameCount()

        // For every state that reaches this line checkData has left the stack non-empty or it was
        // just rebuilt from a non-empty filtered list.
        val nextWord = mShuffleList.pop()

        val result: String = nextWord.keyword

        // One space per letter gives the all-blank slot row.
        var space = ""
        for (i in result.indices) {
            space += " "
        }

        var rand = ""
        val tag = HashMap<Int, String>()

        val themeType = CorePreference.get(CorePreference.PreferenceKey.THEME) as Int
        val theme = DioTheme.set(themeType)
        // The mask glyph depends on the theme, one square for the black theme and the other
        // otherwise; one glyph per letter keeps the masked word the same length.
        val blockLetter = if (theme == DioTheme.BLACK) {
            "\u25FB"    // 화이트
        } else {
            "\u25FC"    // 블랙
        }
        var blankLetter = ""
        for (i in result.indices) {
            blankLetter += blockLetter
        }
        // Maps each position to its letter; shuffling the values gives the scrambled order and
        // keeps repeated letters, so "cat" may become "tca", or even stay "cat".
        for (i in result.indices) {
            tag[i] = result[i].toString()
        }
        tag.values.shuffled().forEach { values -> rand += values }
        addResultLetters(result)
        addBorderLetters(space)
        addInputLetters(rand)

        var mean = nextWord.preview
        // Line breaks become spaces so the meaning reads as one continuous text.
        mean = mean.replace("\n".toRegex(), " ")
        // The keyword is masked in the meaning text, ignoring case. It is escaped before being
        // placed into the regex, so it is matched as literal text.
        mean = mean.replace(Regex("(?i)" + Regex.escape(result)), blankLetter)
        ////////////////////////////////////////////////////keyword 숨기기(마스킹처리)////////////////////////////


        mWordGameValue = WordGameValue(result, space, rand, nextWord)
        // Tapping the meaning opens the full entry when its dictionary is installed or in sample
        // mode, otherwise nothing happens; taps are ignored while either lock is held.
        mContentView.findViewById<LinearLayout>(R.id.mean_hint_layout).setOnSingleClick {
            if (checkLock.isLocked || inputLock.isLocked) {
                return@setOnSingleClick
            } else {
                if (nextWord.isInstalled) {
                    com.rallelix.diodict.five.view.helper.ActivityHelper.startMeaningActivity((activity as HomeActivity), com.rallelix.diodict.five.model.SearchResultItem(nextWord.dbType, nextWord.keyword, nextWord.suid))
                } else {
                    if (DictSettings.isSampleDictionary) {
                        com.rallelix.diodict.five.view.helper.ActivityHelper.startMeaningActivity((activity as HomeActivity), com.rallelix.diodict.five.model.SearchResultItem(nextWord.dbType, nextWord.keyword, nextWord.suid))
                    }
                }
            }
        }

        // The meaning is shown only after the keyword has been masked.
        mContentView.findViewById<TextView>(R.id.hint_textview).text = mean
    }

    /**
     * Delegates to WordGameString with the flag false; the returned spelling is what the game
     * filters by length and plays.
     */
    private fun normalizeKeyword(keyword: String): String {
        return WordGameString.normalizeKeyword(keyword, false)
    }

    /**
     * Marks wrong slots as selected; a slot loses the mark when its letter is taken back.
     */
    private fun highlightNotMatching(notMatchingIdx: ArrayList<Int>) {
        for (idx in notMatchingIdx) {
            mContentView.findViewById<FlexboxLayout>(R.id.border_layout).getChildAt(idx).let {
                it.isSelected = true
            }
        }
    }

    /**
     * Clears the board and shows the empty screen: the length message for WORD_LENGTH_NOT_MATCH,
     * the no-word message otherwise. It disables hint and next-word, removes the meaning tap and
     * resets the hint count.
     */
    private fun showEmptyState(dirtyCheck: DataCheck) {
        mContentView.findViewById<FlexboxLayout>(R.id.result_layout).removeAllViews()
        mContentView.findViewById<FlexboxLayout>(R.id.border_layout).removeAllViews()
        mContentView.findViewById<FlexboxLayout>(R.id.input_layout).removeAllViews()
        mContentView.findViewById<ConstraintLayout>(R.id.correct_view).visibility = View.GONE
        mContentView.findViewById<ConstraintLayout>(R.id.wordgame_empty_layout).visibility = View.VISIBLE
        if ( dirtyCheck == DataCheck.WORD_LENGTH_NOT_MATCH ) {
            mContentView.findViewById<TextView>(R.id.wordgame_empty_message).text = mContentView.context.resources.getString(R.string.wordgame_no_word_length_match)
        } else {
            mContentView.findViewById<TextView>(R.id.wordgame_empty_message).text = mContentView.context.resources.getString(R.string.wordgame_no_word_text)
        }
        mContentView.findViewById<TextView>(R.id.viewing_hint).isEnabled = false
        mContentView.findViewById<ConstraintLayout>(R.id.next_word_layout).isEnabled = false
        mContentView.findViewById<LinearLayout>(R.id.mean_hint_layout).setOnClickListener(null)
        mWordGameCount = WordGameCount()
    }

    /**
     * Wraps the given handler in OnSingleClickListener; every game control in this class uses it.
     */
    private fun View.setOnSingleClick(onSingleClick: (View) -> Unit) {
        setOnClickListener(OnSingleClickListener { onSingleClick(it) })
    }

    /**
     * Registers this fragment as the host's back callback; the host must be a HomeActivity or the
     * cast throws.
     */
    override fun onAttach(context: Context) {
        (activity as HomeActivity).setOnKeyBackPressedCallBack(this)
        super.onAttach(context)
    }

    /**
     * Collapses the expanded sheet and returns true to consume the back press; in any other sheet
     * state returns false so the host handles it.
     */
    override fun onBack(): Boolean {
        if(bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            return true
        }
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to container; the fragment framework adds it to the
        // container.
        mContentView = inflater.inflate(R.layout.bottom_sheet_wordgame, container, false)
        return mContentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The thread started here does no work of its own and only posts back to refreshHandler, so
     * refreshGame still runs on the handler's looper.
     */
    override fun onResume() {
        Thread(LoadingUIRunnable()).start()
        super.onResume()
    }

    /**
     * Results of checkData. EMPTY and WORD_LENGTH_NOT_MATCH lead to the empty screen, INITIALIZE
     * and DATA_CHANGED to a new word in refreshGame, and LOADING_DATA to a reshuffle in loadGame.
     */
    enum class DataCheck {
        EMPTY, WORD_LENGTH_NOT_MATCH, INITIALIZE, DONE, DICT_CHANGED, DATA_CHANGED, LOADING_DATA
    }

    /**
     * Results of getMatchState; the hint is refused on FAIL and NOT_MATCH, and only SUCCESS counts
     * as a solved puzzle.
     */
    enum class STATE { FAIL, NOT_DATA, NOT_MATCH, PART_MATCH, SUCCESS }

    /**
     * Results of getScoreState, used only to choose the animation and praise text after a correct
     * answer.
     */
    enum class ScoreState {
        USER_ABOVE_HALF, ALL_HINT_INPUT, HINT_ABOVE_HALF
    }

    companion object
}
