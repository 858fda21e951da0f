/*
 * Lets the user turn the lock-screen service on or off and choose either a random background or
 * one of five fixed background images. setupViews builds the five candidate views, places them in
 * rows sized to the screen width, and restores the saved choices from CorePreference. It then
 * wires the radio group and the switch; the switch starts or stops LockScreenService and may ask
 * for overlay permission. selectedIndex is shared by the candidate click listener, the radio
 * listener and the switch listener, and setBackgroundEnabled dims or enables the controls to
 * match. The lateinit lists are filled in setupViews, which must run before layoutCandidateImages
 * or any listener touches them.
 */
package com.rallelix.diodict.five.lockscreen

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch

import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.activity.BaseActivity
import com.rallelix.diodict.five.view.control.DictScreenCandidateImageView
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.OverlayPermissionPopup

class LockScreenSettingActivity : BaseActivity() {

    /**
     * Holds the random and select radio buttons so setBackgroundEnabled can enable and dim both
     * together.
     */
    private lateinit var radioButtonList: ArrayList<RadioButton>
    /**
     * Position i in this list, in backgroundDrawableIdList and in backgroundImageViewList all
     * describe the same candidate, so the three lists must keep the same order and length.
     */
    private lateinit var backgroundDrawableList: ArrayList<Int>
    private lateinit var backgroundDrawableIdList: ArrayList<Int>
    /**
     * Read from SCREEN_LOCK_RADIO_BUTTON_DATA and used only to set the initial radio state; later
     * changes are read straight from the radio buttons.
     */
    private var randomBackgroundSelected: Boolean = false
    /**
     * Index into backgroundImageViewList of the chosen image, saved under
     * SCREEN_LOCK_BACKGROUND_IMAGE and used to redraw the highlight.
     */
    private var selectedIndex = 0
    /**
     * Created only when overlay permission is missing, so onDestroy checks isInitialized before
     * dismissing it.
     */
    private lateinit var permissionPopup: OverlayPermissionPopup
    private lateinit var backgroundImageViewList: ArrayList<DictScreenCandidateImageView>
    /**
     * Compared with ComponentName.shortClassName, which drops the app's package prefix and keeps
     * the leading dot for classes inside that package.
     */
    private val lockScreenServiceName = ".lockscreen.LockScreenService"

    override val resourceId = R.layout.activity_dict_screen_setting

    /**
     * Clears the check mark and frame on every candidate, then shows them on the clicked one, so
     * at most one candidate is highlighted.
     */
    private val backgroundClickListener = View.OnClickListener {
        for (candidate in backgroundImageViewList) {
            candidate.checkImageView.visibility = View.GONE
            candidate.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.GONE
        }

        it.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE
        it.findViewById<ImageView>(R.id.dictScreenImageCheckImageView).visibility = View.VISIBLE

        // The clicked view is a candidate's relativeLayout, so its position in the mapped list is
        // the selection; clicking the third image gives 2.
        selectedIndex = backgroundImageViewList.map { imageView -> imageView.relativeLayout }.indexOf(it)

        CorePreference.set(CorePreference.PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE, selectedIndex)
    }

    /**
     * Sets up the toolbar with the title and a back button, then builds the rest of the screen.
     */
    override fun initActivity(savedInstanceState: Bundle?) {
        findViewById<BaseToolbar>(com.rallelix.diodict.five.R.id.toolbar)?.apply {
            setSupportActionBar(this)
            setMainTitleViewText(
                    this@LockScreenSettingActivity.getString(com.rallelix.diodict.five.R.string.lock_screen_setting_title)
            )
            addNavigationBack(this@LockScreenSettingActivity)
        }

        setupViews()
    }

    /**
     * On Android O and above, an active notification on channel "diodict" counts as the service
     * running; on any version it then falls back to scanning running services by short class name.
     * The first match returns true.
     */
    private fun isLockScreenServiceRunning(): Boolean {
        // 여기서 NotificationManager.getActiveNotifications()로 LockScreenService 동작 유무 판별
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Activity.NOTIFICATION_SERVICE) as NotificationManager).apply {
                for (notification in activeNotifications) {
                    if (notification.notification.channelId == "diodict") {
                        return true
                    }
                }
            }
        }
        (getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager).apply {
            // Integer.MAX_VALUE asks for every service the call will report.
            for (runningService in this.getRunningServices(Integer.MAX_VALUE)) {
                if (runningService.service.shortClassName == lockScreenServiceName) {
                    return true
                }
            }
        }
        return false
    }

    private fun setupViews() {
        radioButtonList = arrayListOf(
                findViewById(R.id.dict_screen_background_random_radio_button)
                , findViewById(R.id.dict_screen_background_select_radio_button)
        )

        backgroundDrawableList = arrayListOf(R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03, R.drawable.bg_04, R.drawable.bg_05)
        backgroundDrawableIdList = arrayListOf(
                R.id.candidate_image1
                , R.id.candidate_image2
                , R.id.candidate_image3
                , R.id.candidate_image4
                , R.id.candidate_image5
        )
        backgroundImageViewList = arrayListOf(
                DictScreenCandidateImageView(this)
                , DictScreenCandidateImageView(this)
                , DictScreenCandidateImageView(this)
                , DictScreenCandidateImageView(this)
                , DictScreenCandidateImageView(this)
        )

        // Ids are assigned here because layoutCandidateImages positions views with RIGHT_OF and
        // BELOW rules that refer to these ids.
        backgroundImageViewList.forEachIndexed { index, it ->
            it.imageView.setImageDrawable((getDrawable(backgroundDrawableList[index])))
            it.imageView.clipToOutline = true
            it.relativeLayout.setOnClickListener(backgroundClickListener)
            it.id = backgroundDrawableIdList[index]
        }

        layoutCandidateImages()

        // The casts assume these preferences hold an Int and a Boolean.
        selectedIndex = CorePreference.get(CorePreference.PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE) as Int
        randomBackgroundSelected = CorePreference.get(CorePreference.PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA) as Boolean

        findViewById<RadioButton>(R.id.dict_screen_background_random_radio_button).also {
            it.isChecked = randomBackgroundSelected
        }

        findViewById<RadioButton>(R.id.dict_screen_background_select_radio_button).also {
            it.isChecked = !randomBackgroundSelected
        }

        // The switch is set from whether the service is actually running, not from the saved
        // SCREEN_LOCK_SERVICE_CHECK value.
        if (isLockScreenServiceRunning()) {
            findViewById<Switch>(R.id.lock_screen_switch).isChecked = true
            setBackgroundEnabled(true)
        } else {
            setBackgroundEnabled(false)
        }

        // The saved image is highlighted only when the switch is on and the select mode is chosen.
        if (findViewById<Switch>(R.id.lock_screen_switch).isChecked) {
            if (findViewById<RadioButton>(R.id.dict_screen_background_select_radio_button).isChecked) {
                backgroundImageViewList[selectedIndex].checkImageView.visibility = View.VISIBLE
                backgroundImageViewList[selectedIndex].findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE
            }
        }

        // Any change of mode re-enables the controls, clears every highlight, re-highlights the
        // saved image in select mode, and saves the mode.
        findViewById<RadioGroup>(R.id.dict_screen_background_random_radio_group).setOnCheckedChangeListener { _, _ ->
            setBackgroundEnabled(true)

            for (imageView in this.backgroundImageViewList) {
                imageView.checkImageView.visibility = View.GONE
                imageView.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.GONE
            }

            if (findViewById<RadioButton>(R.id.dict_screen_background_select_radio_button).isChecked) {
                backgroundImageViewList[selectedIndex].checkImageView.visibility = View.VISIBLE
                backgroundImageViewList[selectedIndex].findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE

                CorePreference.set(CorePreference.PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE, selectedIndex)
            }

            CorePreference.set(
                    CorePreference.PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA
                    , findViewById<RadioButton>(R.id.dict_screen_background_random_radio_button).isChecked
            )
        }

        // Saves the switch state first, then starts or stops LockScreenService with the same
        // Intent.
        findViewById<Switch>(R.id.lock_screen_switch).setOnCheckedChangeListener { _, isChecked ->
            CorePreference.set(CorePreference.PreferenceKey.SCREEN_LOCK_SERVICE_CHECK, isChecked)

            Intent(this, LockScreenService::class.java).also {
                if (isChecked) {
                    setBackgroundEnabled(true)
                    // Start-up work runs only when the service is not already running, so a second
                    // start is skipped.
                    if (!isLockScreenServiceRunning()) {
                        if (findViewById<RadioButton>(R.id.dict_screen_background_select_radio_button).isChecked) {
                            backgroundImageViewList[selectedIndex].checkImageView.visibility = View.VISIBLE
                            backgroundImageViewList[selectedIndex].findViewById<FrameLayout>(R.id.frameLayout).visibility = View.VISIBLE
                        }
                        // On Android O and above the service must be started as a foreground
                        // service; the mode is saved first, but only on this branch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            CorePreference.set(
                                    CorePreference.PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA
                                    , findViewById<RadioButton>(R.id.dict_screen_background_random_radio_button).isChecked
                            )
                            startForegroundService(it)
                        } else {
                            startService(it)
                        }

                        // Android 6.0 이상부터 Overlay 권한 확인
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The popup cannot be dismissed by touching outside it, so the user
                            // has to pick one of its two buttons.
                            if (!Settings.canDrawOverlays(this)) {
                                permissionPopup = OverlayPermissionPopup(this, false, permissionPopupListener)
                                permissionPopup.initPopup()
                                permissionPopup.setCanceledOnTouchOutside(false)
                                permissionPopup.show()
                            }
                        }
                    }
                } else {
                    setBackgroundEnabled(false)
                    CorePreference.set(
                            CorePreference.PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA
                            , findViewById<RadioButton>(R.id.dict_screen_background_random_radio_button).isChecked
                    )
                    stopService(it)
                }
            }
        }
    }

    /**
     * The left button only closes the popup; the right button opens the system overlay-permission
     * screen for this package with request code 3.
     */
    private val permissionPopupListener: BaseBottomPopup.OnButtonClickListener = object : BaseBottomPopup.OnButtonClickListener {
        override fun onLeftClick() {
            permissionPopup.dismiss()
        }

        override fun onRightClick() {
            // 권한 설정 페이지를 띄워주기
            val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
            )
            startActivityForResult(intent, 3)
        }
    }

    /**
     * Works out how many candidates fit on one row, then chains them with RelativeLayout rules.
     * Example: width 1080, start margin 40, image width 300 and gap 20 give (1080-40)/(300+20) = 3
     * per row, so index 3 goes BELOW index 0 and index 4 goes RIGHT_OF 3 and BELOW 1.
     */
    private fun layoutCandidateImages() {
        // Uses the full display width, not the container width.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val deviceWidth: Int = displayMetrics.widthPixels

        val lineImageNum = (deviceWidth -
                (this.resources.getDimension(R.dimen.lock_screen_setting_background_image_margin_start)).toInt()) /
                (this.resources.getDimension(R.dimen.lock_screen_setting_background_image_width).toInt() +
                        this.resources.getDimension(R.dimen.lock_screen_setting_background_image_margin_between).toInt())

        for (index in 0 until backgroundImageViewList.size) {
            val rlp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val lineIndex = index / lineImageNum
            // On the first row each image after the first sits right of its predecessor.
            if (lineIndex <= 0) {
                // The first image keeps its default position
                if (index != 0) {
                    rlp.addRule(RelativeLayout.RIGHT_OF, backgroundImageViewList[index - 1].id)
                    backgroundImageViewList[index].layoutParams = rlp
                }
            } else {
                // On later rows the first image of a row is placed only below the image one row
                // above; the others also sit right of the previous image.
                if (index % lineImageNum != 0) {
                    rlp.addRule(RelativeLayout.RIGHT_OF, backgroundImageViewList[index - 1].id)
                }
                rlp.addRule(RelativeLayout.BELOW, backgroundImageViewList[index - lineImageNum].id)
                backgroundImageViewList[index].layoutParams = rlp
            }
            // A candidate view is added to the container only once; later calls just update its
            // layout params.
            if (backgroundImageViewList[index].parent == null) {
                findViewById<RelativeLayout>(R.id.candidateImageLayout).addView(backgroundImageViewList[index])
            }
        }
    }

    // 배경화면 선택 유무 ( On/Off )
    private fun setBackgroundEnabled(isEnable: Boolean) {
        // When enabled, the radio buttons return to full opacity. The candidates are opaque and
        // clickable only in select mode; in random mode they stay dimmed to 0.3 and ignore clicks.
        // When disabled, everything is dimmed and all highlights are hidden.
        if (isEnable) {
            radioButtonList.forEach {
                it.isEnabled = true
                it.alpha = 1.0F
            }

            backgroundImageViewList.forEach {
                if (findViewById<RadioButton>(R.id.dict_screen_background_select_radio_button).isChecked) {
                    it.relativeLayout.alpha = 1.0F
                } else {
                    it.relativeLayout.alpha = 0.3F
                }

                it.relativeLayout.isEnabled = findViewById<RadioButton>(R.id.dict_screen_background_select_radio_button).isChecked
            }
        } else {
            radioButtonList.forEach {
                it.isEnabled = false
                it.alpha = 0.3F
            }

            backgroundImageViewList.forEach {
                it.relativeLayout.alpha = 0.3F
                it.relativeLayout.isEnabled = false
                it.checkImageView.visibility = View.GONE
                it.findViewById<FrameLayout>(R.id.frameLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Only a change to landscape re-runs the layout. It waits for the next global layout pass so
     * the new display width is in place, then removes the listener so it fires once.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<RelativeLayout>(R.id.candidateImageLayout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layoutCandidateImages()
                    findViewById<RelativeLayout>(R.id.candidateImageLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
        // Calls the superclass after the listener is registered; the re-layout itself runs later,
        // on the layout pass.
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Dismisses a popup that may still be showing when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (::permissionPopup.isInitialized) {
            permissionPopup.dismiss()
        }
    }
}
