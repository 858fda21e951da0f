package com.rallelix.diodict.five.lockscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.rallelix.diodict.five.view.activity.HomeActivity

/**
 * 잠금화면의 노티바를 클릭했을때 감지하는 리시버
 */
class DictScreenClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or null action becomes the text "null" through toString, so it never
        // matches the click action.
        if (intent?.action.toString() == LockScreenService.NOTIFICATION_CLICK_ACTION_NAME) {
            intent.apply {
                val finishIntent = Intent(context, HomeActivity::class.java)
                // A receiver has no activity task of its own, so NEW_TASK is required. CLEAR_TASK
                // removes the existing task so HomeActivity opens as its root.
                finishIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                finishIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                finishIntent.putExtra("EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK", true)
                context?.startActivity(finishIntent)

                // This collapses the notification shade so the opened screen is visible. From
                // Android 12 an app may no longer send it (SecurityException).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    val closeDialog = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                    context?.sendBroadcast(closeDialog)
                }
            }
        }
    }
}
