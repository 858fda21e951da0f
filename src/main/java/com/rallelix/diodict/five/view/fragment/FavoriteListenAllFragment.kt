/*
 * Reads the enabled favorite words aloud one after another with text-to-speech, highlighting and
 * scrolling to each row as it plays. onViewCreated builds a filtered play list from wordList, and
 * currentIndex and listenState track where playback stands. Delayed handler tasks speak the
 * current word; the TTS finish callback then advances the index and posts the next word, or after
 * the last word posts finishRunnable, which removes the fragment and notifies the callback. The
 * play, previous and next buttons and row clicks all restart playback through startPlayback.
 * onPause stops speech and unregisters the callback, and onResume registers it again and resumes.
 */
package com.rallelix.diodict.five.view.fragment

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rallelix.diodict.common.define.lang.TTSLang
import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.model.FavoriteWordModel
import com.rallelix.diodict.five.view.adapter.FavoriteListenAllAdapter
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType
import com.rallelix.diodict.tts.TTSManager
import java.util.LinkedList
import java.util.Locale

class FavoriteListenAllFragment : BaseFavoriteWordsFragment() {

	companion object {
		fun newInstance(): FavoriteListenAllFragment {
			return FavoriteListenAllFragment()
		}
	}

	private lateinit var messagePopup: MessagePopup

	private lateinit var adapter: FavoriteListenAllAdapter

	/**
	 * Holds only the enabled words whose source language TTS can speak, in wordList order.
	 * currentIndex points into this list, while adapter positions point into wordList, so the code
	 * converts between them with indexOf.
	 */
	internal var listenAllList = LinkedList<FavoriteWordModel>()

	/**
	 * Can equal listenAllList.size once the last word has finished playing; getCurrentModel then
	 * returns null.
	 */
	private var currentIndex: Int = 0

	private var listenState = ListenState.STOP

	/**
	 * Set to true as soon as buildListenAllList adds any word; onResume uses it to choose between
	 * playing and the missing-data popup.
	 */
	private var hasTTSData = false

	/**
	 * Switches to PLAYING before speaking, so onFinish advances past a word that was reached by a
	 * skip or a row click. When no current model exists or the dbType is unknown, nothing is
	 * spoken here.
	 */
	private val playRunnable = object : Runnable {
		override fun run() {
			listenState = ListenState.PLAYING
			getCurrentModel()?.let { model ->
				DBType.fromValue(model.dbType)?.let{ dbType ->
					playTTS(model.keyword, dbType)
				}
			}
		}
	}

	/**
	 * Kept as a single instance so that removeCallbacks can cancel a pending finish when the user
	 * acts again.
	 */
	private val finishRunnable : Runnable = DetachFragmentRunnable(this)

	/**
	 * Holds the fragment so the finish task can be posted and removed again by identity; removal
	 * runs on the UI thread and is applied at once, also after the screen was left, before the
	 * callback is told.
	 */
	private class DetachFragmentRunnable(private val fragment: FavoriteListenAllFragment) : Runnable {
		override fun run() {
			fragment.activity?.let { activity ->
				activity.runOnUiThread(RemoveFragmentRunnable(activity, this))
			}
		}

		private class RemoveFragmentRunnable(private val activity: FragmentActivity, private val detach: DetachFragmentRunnable) : Runnable {
			override fun run() {
				activity.supportFragmentManager.beginTransaction().remove(detach.fragment).commitNowAllowingStateLoss()
				detach.fragment.callback?.onDetach(detach.fragment.nameTag)
			}
		}
	}

	private val ttsStatusCallback = object : TTSManager.TTSStatusCallback {
		// Example with 3 words: if the word at index 2 finishes while PLAYING, the index becomes
		// 3, which is past the last index 2, so finish is scheduled. Under USER_ACTION the index
		// is not advanced, and the same word is highlighted and played again after 800 ms. STOP
		// and PAUSE post nothing.
		override fun onFinish() {
			// Drops any play task already queued so that the next word is not started twice.
			handler.removeCallbacks(playRunnable)
			if (listenState == ListenState.PLAYING) {
				currentIndex ++
			}
			if (currentIndex > listenAllList.size -1 && listenState != ListenState.USER_ACTION) {
				scheduleFinish()
			} else  if (listenState == ListenState.PLAYING || listenState == ListenState.USER_ACTION) {
				highlightCurrentItem()
				handler.postDelayed(playRunnable, 800)
			}
		}

		// The callback may run off the main thread, so the popup is shown through runOnUiThread;
		// closing it posts finishRunnable, which leaves the screen.
		override fun onError() {
			activity?.let {
				it.runOnUiThread(object : Runnable {
					override fun run() {
						val firstMsg = this@FavoriteListenAllFragment.getString(R.string.favorite_tts_missing_data_popup_text)
						val secondMsg = this@FavoriteListenAllFragment.getString(R.string.popup_data_not_connected_subtitle)
						showMessagePopup(firstMsg, secondMsg)
					}
				})
			}
		}

		override fun googleTTSStatus(ret: Int, lang: Locale) {
		}
	}

	// Click Listeners
	private val playButtonClickListener = object : View.OnClickListener {
		// Toggles playback. Stopping keeps currentIndex, so pressing play again resumes from the
		// same word.
		override fun onClick(v: View?) {
			handler.removeCallbacks(finishRunnable)
			if (listenState != ListenState.STOP) {
				listenState = ListenState.STOP
				stopTTS()
				requireView().findViewById<ImageButton>(R.id.playButton).setImageResource(R.drawable.ic_48_play_play)
				requireView().findViewById<ImageButton>(R.id.playButton).contentDescription = resources.getString(R.string.favorite_button_description_play)
			} else {
				// After the list has run to its end the index equals size; it is moved back to the
				// last word. For example, with 4 words index 4 becomes 3.
				if (currentIndex >= listenAllList.size) {
					currentIndex = listenAllList.size - 1
				} else if (adapter.selectedPosition != currentIndex) {
					val adapterModel = wordList[adapter.selectedPosition] as FavoriteWordModel
					currentIndex = listenAllList.indexOf(adapterModel)
				}
				listenState = ListenState.PLAYING
				startPlayback()
			}
		}
	}

	private val messagePopupClickListener = object : BaseBottomPopup.OnSingleButtonClickListener {
		override fun onClick() {
			if (messagePopup.isShowing) {
				messagePopup.dismiss()
			}
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Dismissing also fires the dismiss listener, which posts finishRunnable, so a
		// configuration change while the popup is open closes the screen.
		if (messagePopup.isShowing) {
			messagePopup.dismiss()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onDestroy() {
		super.onDestroy()
		// The popup is created only in setupViews, so this check avoids an uninitialized lateinit
		// access when the view was never built.
		if (this::messagePopup.isInitialized) {
			messagePopup.dismiss()
		}
	}

	// View Setup
	private fun setupMessagePopup() {
		val hostActivity = activity!!
		messagePopup =
			MessagePopup.Builder(hostActivity)
					.popupType(PopupType.TEXT_MULTI)
					.popupButtonType(PopupButtonType.SINGLE_BUTTON)
					.singleButton(R.string.positive_default_text)
					.singleButtonClickListener(messagePopupClickListener)
					.build()
		// Every dismissal, whether from the button, onConfigurationChanged or onDestroy, posts the
		// finish task.
		messagePopup.setOnDismissListener (object: DialogInterface.OnDismissListener {
			override fun onDismiss(dialog: DialogInterface) {
				handler.post(finishRunnable)
			}
		})
	}

	private fun getCurrentModel(): FavoriteWordModel? {
		return if (currentIndex < listenAllList.size) {
			listenAllList[currentIndex]
		} else {
			null
		}
	}

	/**
	 * At the last word the index stays put and that word is replayed. USER_ACTION keeps onFinish
	 * from advancing until playRunnable sets PLAYING again.
	 */
	private fun skipToNext() {
		handler.removeCallbacks(finishRunnable)
		listenState = ListenState.USER_ACTION
		if (currentIndex < listenAllList.size -1) {
			currentIndex ++
		}
		stopTTS()
		startPlayback()
	}

	private fun skipToPrevious() {
		handler.removeCallbacks(finishRunnable)
		listenState = ListenState.USER_ACTION
		if (currentIndex > 0) {
			currentIndex --
		}
		stopTTS()
		startPlayback()
	}

	private fun setupViews() {
		// Starts from the first word each time the view is built; the adapter is bound to the full
		// wordList, not only to the playable words.
		currentIndex = 0
		adapter = FavoriteListenAllAdapter(wordList, this)
		requireView().findViewById<RecyclerView>(R.id.favoriteWordList).adapter = adapter
		// Play Button
		requireView().findViewById<ImageButton>(R.id.playButton).setImageResource(R.drawable.ic_48_play_pause)
		requireView().findViewById<ImageButton>(R.id.playButton).contentDescription = resources.getString(R.string.favorite_button_description_play_pause)
		requireView().findViewById<ImageButton>(R.id.playButton).setOnClickListener(playButtonClickListener)
		// Prev Button
		requireView().findViewById<ImageButton>(R.id.prevButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				skipToPrevious()
			}
		})
		// Next Button
		requireView().findViewById<ImageButton>(R.id.nextButton).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				skipToNext()
			}
		})
		// Popup
		setupMessagePopup()
	}

	private fun startPlayback() {
		// Removing the pending task first means repeated taps leave only one queued play, which
		// runs 1000 ms later.
		handler.removeCallbacks(playRunnable)
		highlightCurrentItem()
		requireView().findViewById<ImageButton>(R.id.playButton).setImageResource(R.drawable.ic_48_play_pause)
		requireView().findViewById<ImageButton>(R.id.playButton).contentDescription = resources.getString(R.string.favorite_button_description_play_pause)
		handler.postDelayed(playRunnable, 1000)
	}

	private fun scheduleFinish() {
		handler.postDelayed(finishRunnable, 1000)
	}

	private fun buildListenAllList() {
		// Cleared first so that rebuilding after the view is recreated does not add duplicates.
		listenAllList.clear()
		for (model in wordList) {
			if (model.isEnabled) {
				DBType.fromValue(model.dbType)?.let {
					// Availability is checked against the source language of the original DB type
					// that DictDBManager maps this type to.
					val sourceLanguage = DictDBManager.getSourceLanguage(DictDBManager.getOriginalDBType(it))
					if (TTSManager.isLanguageAvailable(TTSLang.convert(sourceLanguage).value)) {
						listenAllList.add(model)
						hasTTSData = true
					}
				}
			}
		}
	}

	private fun updateNavigationButtons() {
		getCurrentModel()?.let {
			activity?.runOnUiThread(NavButtonStateUpdater(it, this))
		}
	}

	/**
	 * The models are compared by equality, so prev is disabled on the first playable word and next
	 * on the last. This runs only when getCurrentModel found a word, so the list is not empty
	 * here.
	 */
	private class NavButtonStateUpdater(private val model: FavoriteWordModel, private val fragment: FavoriteListenAllFragment) : Runnable {
		override fun run() {
			fragment.requireView().findViewById<ImageButton>(R.id.prevButton).isEnabled = fragment.listenAllList.first() != model
			fragment.requireView().findViewById<ImageButton>(R.id.nextButton).isEnabled = fragment.listenAllList.last() != model
		}
	}

	private fun highlightCurrentItem() {
		updateNavigationButtons()
		activity?.let {
			it.runOnUiThread(object : Runnable {
				override fun run() {
					if (currentIndex < listenAllList.size) {
						// Notifies both the old and the new selected row so that the old highlight
						// is cleared and the new one drawn.
						adapter.notifyItemChanged(adapter.selectedPosition)
						adapter.selectedPosition = wordList.indexOf(listenAllList[currentIndex])
						adapter.notifyItemChanged(adapter.selectedPosition)
						(requireView().findViewById<RecyclerView>(R.id.favoriteWordList).layoutManager as LinearLayoutManager).scrollToPosition(adapter.selectedPosition)
					}
				}
			})
		}
	}

	private fun registerTTSCallback() {
		TTSManager.setTTSStatusCallback(ttsStatusCallback)
	}

	override fun stopTTS() {
		// Cancels a queued play before the base stop, so speech does not start again right after
		// being stopped.
		handler.removeCallbacks(playRunnable)
		super.stopTTS()
	}

	private fun showMessagePopup(firstMsg: String, secondMsg: String) {
		messagePopup.setFirstMessage(firstMsg)
		messagePopup.setSecondMessage(secondMsg)
		messagePopup.show()
	}

	// Overrides

	override val layoutId: Int get() {
		return R.layout.fragment_favorite_listen_all
	}

	override val nameTag: String get() {
		return "FRAGMENT_TAG_FAVORITE_LISTEN"
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setupViews()
		buildListenAllList()
		adapter.notifyDataSetChanged()
		// A view rebuilt after the fragment was paused begins in STOP. Otherwise it begins in
		// PLAYING, but only if some word is playable, and onResume then starts it.
		listenState = if (hasTTSData && listenState != ListenState.PAUSE) {
			ListenState.PLAYING
		} else {
			ListenState.STOP
		}
	}

	override fun onPause() {
		// PAUSE marks that playback was active, so onResume knows to restart it; STOP stays STOP.
		if (listenState != ListenState.STOP) {
			listenState = ListenState.PAUSE
		}
		stopTTS()
		// Unregistered so that onFinish cannot post new plays while the fragment is in the
		// background.
		TTSManager.removeTTSStatusCallback()
		requireView().findViewById<ImageButton>(R.id.playButton).setImageResource(R.drawable.ic_48_play_play)
		super.onPause()
	}

	override fun onResume() {
		registerTTSCallback()
		// With no playable word, the popup is shown and its dismissal closes the screen.
		if (hasTTSData) {
			if (listenState != ListenState.STOP) {
				val layoutManager = requireView().findViewById<RecyclerView>(R.id.favoriteWordList).layoutManager as LinearLayoutManager
				layoutManager.scrollToPosition(currentIndex)
				stopTTS()
				updateNavigationButtons()
				listenState = ListenState.PLAYING
				startPlayback()
			}
		} else {
			val firstMsg = getString(R.string.favorite_tts_missing_data_popup_text)
			val secondMsg = getString(R.string.favorite_tts_missing_data_popup_sub_text)
			showMessagePopup(firstMsg, secondMsg)
		}
		super.onResume()
	}

	override fun onItemClick(view: View, position: Int) {
		handler.removeCallbacks(finishRunnable)
		listenState = ListenState.USER_ACTION
		val model = wordList[position] as FavoriteWordModel
		// Clicking a word that is not in the play list leaves currentIndex unchanged, so the
		// current word plays again.
		if(listenAllList.contains(model)) {
			currentIndex = listenAllList.indexOf(model)
		}
		stopTTS()
		startPlayback()
	}
}
