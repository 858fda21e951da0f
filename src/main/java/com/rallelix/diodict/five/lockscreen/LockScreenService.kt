/*
 * Keeps a foreground notification up whose tap is sent back to the app as a broadcast, and watches
 * for the screen turning off. onCreate first posts the notification through startForeground, then
 * registers a LockScreenStateReceiver for screen-off and a DictScreenClickReceiver for the click
 * action. onDestroy unregisters both and sets SCREEN_LOCK_SERVICE_CHECK to false.
 * LockScreenReBootAndUpdateReceiver reads that preference to decide whether to restart the
 * service.
 */
package com.rallelix.diodict.five.lockscreen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.preference.CorePreference

class LockScreenService : Service() {
    companion object {
        //NotificationChannnel ID
        const val NOTIFICATION_CHANNEL_ID = "diodict"
        /**
         * The notification's PendingIntent and the click receiver's IntentFilter share this action
         * string. DictScreenClickReceiver also compares against it, so all three must match for a
         * tap to open HomeActivity.
         */
        const val NOTIFICATION_CLICK_ACTION_NAME = "notification.button.click"

        //forceground service ID
        const val FOREGROUND_SERVICE_ID = 7349
    }

    /**
     * Kept in a field so onDestroy can unregister it. It stays null until registerReceivers or
     * onStartCommand creates one.
     */
    private var lockScreenStateReceiver : LockScreenStateReceiver? = null

    private var dictScreenClickReceiver : DictScreenClickReceiver? = null
    /**
     * Creates new receiver instances and overwrites both fields. The fields then refer to the
     * instances that onDestroy will unregister.
     */
    private fun registerReceivers() {
        lockScreenStateReceiver = LockScreenStateReceiver()
        dictScreenClickReceiver = DictScreenClickReceiver()

        val onScreenIntentFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        val clickIntentFilter = IntentFilter(NOTIFICATION_CLICK_ACTION_NAME)

        registerReceiver(lockScreenStateReceiver, onScreenIntentFilter)
        // From Android 13 a receiver for the app's own broadcast must say whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dictScreenClickReceiver, clickIntentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(dictScreenClickReceiver, clickIntentFilter)
        }
    }

    private fun startForegroundNotification(){
        val clickIntent = Intent(NOTIFICATION_CLICK_ACTION_NAME)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; from
        // Android 12 it must also say whether it is mutable.
        val pendingIntent = PendingIntent.getBroadcast(this, 0,
            clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The notification uses this custom layout. A tap anywhere on lock_screen_noti_layout
        // fires the broadcast PendingIntent built above.
        val remoteViews = RemoteViews(packageName, R.layout.activity_noti_lock_screen)
        remoteViews.setOnClickPendingIntent(R.id.lock_screen_noti_layout, pendingIntent)

        // Notification channels exist only from API 26. The builder below passes the same channel
        // ID, and older versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID,
                resources.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(serviceChannel)
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_noti_small)
            .setContent(remoteViews)
            .build()

        // After startForegroundService, this call must come soon or the system stops the app. That
        // is why onCreate runs this method before registering receivers.
        startForeground(FOREGROUND_SERVICE_ID, notification)
    }


    /**
     * A started-only service: returning null means clients cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        startForegroundNotification()
        registerReceivers()
        super.onCreate()
    }


    /**
     * The null checks skip any receiver that was never created. Setting the preference to false
     * then stops the boot/update receiver from restarting the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        lockScreenStateReceiver?.run { unregisterReceiver(lockScreenStateReceiver) }
        dictScreenClickReceiver?.run { unregisterReceiver(dictScreenClickReceiver) }
        CorePreference.set(CorePreference.PreferenceKey.SCREEN_LOCK_SERVICE_CHECK, false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Only a start intent with a non-null action registers a screen-off receiver here. The
        // intent from LockScreenReBootAndUpdateReceiver has no action, so that start relies on the
        // receiver registered in onCreate.
        intent?.action?.let {
            lockScreenStateReceiver = LockScreenStateReceiver()
            val intentFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
            registerReceiver(lockScreenStateReceiver, intentFilter)
        }

        // If the process is killed, the system recreates the service and delivers the last intent
        // again. As a result, onCreate and the action check above run again.
        return START_REDELIVER_INTENT
    }
}
