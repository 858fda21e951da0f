/*
 * Restarts LockScreenService after the device boots or this app is replaced. It does so only when
 * the SCREEN_LOCK_SERVICE_CHECK preference is true, and LockScreenService.onDestroy sets that
 * preference to false.
 */
package com.rallelix.diodict.five.lockscreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.rallelix.diodict.five.preference.CorePreference

/**
 * 부팅시 사전잠금 서비스 다시 실행
 * 앱 업데이트시 사전잠금 서비스 다시 실행
 */
class LockScreenReBootAndUpdateReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            (CorePreference.get(CorePreference.PreferenceKey.SCREEN_LOCK_SERVICE_CHECK) as Boolean).let {
                if (it){
                    Intent(context, LockScreenService::class.java).also {
                        // From API 26, a background start must use startForegroundService, and the
                        // service must then call startForeground. LockScreenService does that
                        // first in onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context?.startForegroundService(it)
                        } else {
                            context?.startService(it)
                        }
                    }
                }
            }
        }
    }

}
