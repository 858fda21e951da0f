/*
 * When the screen turns off, opens LockScreenMainActivity in a separate document task that is
 * hidden from recents. It does not do this when the top activity of this app's task is already
 * that activity. The check compares the top activity's class name against a hard-coded string, and
 * the launch intent carries a true onScreen extra.
 */
package com.rallelix.diodict.five.lockscreen

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class LockScreenStateReceiver : BroadcastReceiver() {
    companion object {
        //주요 전역 변수 정의
        const val SEARCH_LIST_ACTIVITY_NAME : String               = "com.rallelix.diodict.five.lockscreen.LockScreenMainActivity"
        const val EXTRA_ON_SCREEN : String               = "onScreen"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_SCREEN_OFF) {
            val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    // From API 23, appTasks lists only this app's tasks. Only the first entry's
                    // top activity is checked, and an empty list falls through to the launch.
                    if (manager.appTasks.size > 0) {
                        val topActivity = manager.appTasks[0].taskInfo.topActivity
                        if (topActivity?.className == SEARCH_LIST_ACTIVITY_NAME) {
                            return
                        }
                    }
                }
                else -> {
                    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Before API 23, getRunningTasks(1) returns at most the top task. A null top
                    // activity returns without launching anything.
                    when (val topActivity = activityManager.getRunningTasks(1)[0].topActivity) {
                        null -> return
                        else -> {
                            if (activityManager.appTasks.size > 0 && topActivity.className == SEARCH_LIST_ACTIVITY_NAME) {
                                return
                            }
                        }
                    }
                }
            }

            Intent(context, LockScreenMainActivity::class.java).apply {
                // NEW_DOCUMENT with MULTIPLE_TASK opens the activity in a separate task.
                // EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                this.putExtra(EXTRA_ON_SCREEN, true)
                context.startActivity(this)
            }

        }
    }
}
