/*
 * Shows a list of words as tappable buttons. On a tap it runs RecentlySearchTask for that word on
 * TaskExecutor. The task's callback opens the meaning screen when there is one result and the
 * preview screen when there are several. When nothing is found, it shows a toast chosen from the
 * isExistEng and isExistKor flags and from the detected script of the word. quoteWordList and both
 * flags are public, and the adapter never writes them after initialization or calls any notify
 * method itself. A single lastClickTime in the adapter throttles taps across every row.
 */
package com.rallelix.diodict.five.view.adapter

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.util.task.TaskExecutor
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.search.RecentlySearchTask
import com.rallelix.diodict.five.view.helper.ActivityHelper
import java.util.regex.Pattern

class QuoteWordListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is shared by all holders because QuoteWordListViewHolder is an inner class. It starts
     * at 0, and uptimeMillis counts from boot, so the first tap normally passes the 600 ms check.
     */
    private var lastClickTime:Long = 0
    val quoteWordList: ArrayList<String> = ArrayList();

    enum class LanguageType() {
        ENGLISH, KOREAN, ETC;
    }

    /**
     * These flags affect only the toast shown for an empty result. With both false, every empty
     * search reports sample_dict_mode_error.
     */
    var isExistEng: Boolean = false;
    var isExistKor: Boolean = false;

    /**
     * Each pattern must match the whole string. A word is KOREAN if every character is a Hangul
     * jamo consonant (ㄱ-ㅎ) or syllable (가-힣), and ENGLISH if every character is an ASCII letter;
     * anything else is ETC. Korean is tested first. For example, "사과" gives KOREAN, "apple" gives
     * ENGLISH, "apple pie" gives ETC because of the space, and "a1" gives ETC.
     */
    private fun detectLanguage(searchString: String): LanguageType {
        val korPattern = "^[ㄱ-ㅎ가-힣]*$"
        val engPattern = "^[a-zA-Z]*$"
        if (Pattern.matches(korPattern, searchString)) {
            return LanguageType.KOREAN
        } else if (Pattern.matches(engPattern, searchString)) {
            return LanguageType.ENGLISH
        } else {
            return LanguageType.ETC
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return QuoteWordListViewHolder(viewGroup);
    }

    /**
     * Only the button text is set here. The click handler later reads the word back from this
     * TextView rather than from quoteWordList.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val quoteWord = quoteWordList.get(position)
        val btn = holder.itemView.findViewById<TextView>(R.id.quoteContentWordBtn);
        btn.text = quoteWord;
    }

    override fun getItemCount(): Int {
        return quoteWordList.size;
    }

    /**
     * Inflates list_item_quote_word without attaching it to the parent. The click listener is set
     * once here, not on each bind.
     */
    inner class QuoteWordListViewHolder(viewGroup:ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_quote_word, viewGroup, false)) {

        init {
            val btn = itemView.findViewById<TextView>(R.id.quoteContentWordBtn);
            btn.setOnClickListener {
                // lastClickTime is updated on every tap, even one that is ignored, so a burst
                // stays throttled. Taps at 1000, 1400 and 1900 ms give gaps of 1000-ish, 400 and
                // 500, so only the first tap runs.
                val currentTime = SystemClock.uptimeMillis();
                val elapsedTime = currentTime - lastClickTime;
                lastClickTime = currentTime;
                // Ignore clicks that follow the previous one within 600 ms
                if (elapsedTime > 600L) {
                    // The word searched is the button's current text. The result is handed to the
                    // function object below.
                    TaskExecutor.instance.execute(
                            RecentlySearchTask(itemView.findViewById<TextView>(R.id.quoteContentWordBtn).text.toString(),
                                    object : (SearchResultList) -> Unit {
                                        override fun invoke(resultList: SearchResultList) {
                                            // The empty-result toast depends on which flags are
                                            // set. With English only, a KOREAN word gets
                                            // sample_dict_mode_error, while ENGLISH or ETC words
                                            // get no_recently_result_msg. With Korean only, the
                                            // roles of KOREAN and ENGLISH are swapped. With both
                                            // flags set the toast is always
                                            // no_recently_result_msg, and with neither set it is
                                            // always sample_dict_mode_error.
                                            if (resultList.isEmpty()) {
                                                val str = itemView.findViewById<TextView>(R.id.quoteContentWordBtn).text.toString();
                                                if (isExistEng || isExistKor) {
                                                    if (isExistEng && !isExistKor) {
                                                        if (detectLanguage(str) == LanguageType.ENGLISH) {
                                                            Toast.makeText(viewGroup.getContext(), R.string.no_recently_result_msg, Toast.LENGTH_SHORT).show();
                                                        } else if (detectLanguage(str) == LanguageType.ETC) {
                                                            Toast.makeText(viewGroup.getContext(), R.string.no_recently_result_msg, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(viewGroup.getContext(), R.string.sample_dict_mode_error, Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else if (!isExistEng && isExistKor) {
                                                        if (detectLanguage(str) == LanguageType.KOREAN) {
                                                            Toast.makeText(viewGroup.getContext(), R.string.no_recently_result_msg, Toast.LENGTH_SHORT).show();
                                                        } else if (detectLanguage(str) == LanguageType.ETC) {
                                                            Toast.makeText(viewGroup.getContext(), R.string.no_recently_result_msg, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(viewGroup.getContext(), R.string.sample_dict_mode_error, Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(viewGroup.getContext(), R.string.no_recently_result_msg, Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    Toast.makeText(viewGroup.getContext(), R.string.sample_dict_mode_error, Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                // The parent's context is cast to FragmentActivity,
                                                // so this RecyclerView must be hosted in a
                                                // FragmentActivity or the cast throws
                                                // ClassCastException.
                                                if (resultList.haveOnlyOneResult()) {
                                                    ActivityHelper.startMeaningActivity(viewGroup.getContext() as FragmentActivity, resultList.getFirstResult())
                                                } else {
                                                    ActivityHelper.startPreviewActivity(viewGroup.getContext() as FragmentActivity, resultList)
                                                }
                                            }
                                        }
                                    })
                    )
                }
            }
        }
    }

    companion object
}
