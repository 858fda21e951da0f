package com.rallelix.diodict.five.lockscreen

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.activity.SearchListActivity
import kotlin.random.Random

/**
 * 잠금화면 사전: the search screen that LockScreenStateReceiver opens when the screen turns off.
 * It shows over the lock screen, on the background chosen in LockScreenSettingActivity (one of
 * five, or a random one).
 */
class LockScreenMainActivity : SearchListActivity() {

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)

        // setShowWhenLocked exists from API 27; older versions need the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        val backgrounds = listOf(R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03, R.drawable.bg_04, R.drawable.bg_05)
        // True means a random background; otherwise the stored index is used directly, so it must
        // be 0 to 4.
        val index = if (CorePreference.get(CorePreference.PreferenceKey.SCREEN_LOCK_RADIO_BUTTON_DATA) as Boolean) {
            // Gives 0 to 4 for the five backgrounds.
            Random.nextInt(backgrounds.size)
        } else {
            CorePreference.get(CorePreference.PreferenceKey.SCREEN_LOCK_BACKGROUND_IMAGE) as Int
        }
        window.decorView.setBackgroundResource(backgrounds[index])
    }
}
