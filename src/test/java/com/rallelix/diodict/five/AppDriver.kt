package com.rallelix.diodict.five

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallelix.diodict.five.database.entry.SavedFileEntityHelper
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.database.managedict.ManageDictDBHelper
import com.rallelix.diodict.five.database.quote.QuoteNumberDBEntityHelper
import com.rallelix.diodict.five.database.recently.RecentlyEntityHelper
import com.rallelix.diodict.five.view.activity.PermissionInfoActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives the app under Robolectric the way Android and a user would: starts the activities the app
 * asks for, answers the permission screen by allowing, and reads what a screen shows.
 */
object AppDriver {
    /**
     * Each test has a fresh application and data folder: the database helpers the start opens are
     * dropped so that they open the new ones.
     */
    fun freshData() {
        // Each helper's static "instance" field is cleared by name, so renaming that field breaks
        // this. The list must cover every helper the start opens.
        listOf(FavoriteEntityHelper::class.java, RecentlyEntityHelper::class.java, ManageDictDBHelper::class.java,
            SavedFileEntityHelper::class.java, QuoteNumberDBEntityHelper::class.java).forEach {
            // The receiver is null because the field is static.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** The intent a launcher sends: MAIN/LAUNCHER resolved to the app's launcher activity. */
    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity.
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        // NEW_TASK is added because a launcher starts the app outside any existing task.
        return main.setClassName(launcher.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Starts the activity an intent names, as the system would on startActivity. */
    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        // setup() runs create, start and resume; settle() then lets the work they post run.
        return Robolectric.buildActivity(type, intent).setup().get().also { settle() }
    }

    /** Lets posted work, background tasks' answers and short delays run. */
    fun settle(millis: Long = 1000) {
        // The default of 1000 gives five rounds of 200 ms of looper time. The 20 ms sleeps give
        // other threads real time to post their answers.
        repeat(5) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 5))
        }
    }

    /** Lets the main looper run until [condition] holds (work on other threads answers through it), 5 s at most. */
    fun waitFor(condition: () -> Boolean) {
        // When the 5 s run out, the loop ends without failing, so the caller has to check the
        // condition again.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Follows what [screen] starts: the permission screen is answered by a user who allows, its
     * result goes back to the screen that asked; returns the screen finally reached.
     */
    fun follow(screen: Activity): Activity {
        var current = screen
        while (true) {
            // Each call takes one recorded start; null means none are left, and the current screen
            // is the one reached.
            val started = shadowOf(current).nextStartedActivityForResult ?: return current
            // The recorded starts include the system's permission dialog, which is no screen of the app.
            if (started.intent.component?.packageName != current.packageName) continue
            val next = launch(started.intent)
            // The permission screen never becomes current. Its result goes back to the screen that
            // asked, whose further starts are then followed.
            if (next is PermissionInfoActivity) {
                allowPermissions(next)
                shadowOf(current).receiveResult(started.intent, shadowOf(next).resultCode, shadowOf(next).resultIntent)
                settle()
            } else {
                current = next
            }
        }
    }

    /** Taps the permission screen's button and grants what it requests. */
    fun allowPermissions(screen: PermissionInfoActivity) {
        screen.findViewById<Button>(R.id.permissionInfoButton).performClick()
        // The button's click records the permission request that is read here.
        val request = shadowOf(screen).lastRequestedPermission
        // Permissions are granted before the result callback, so checks made inside it see them as
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** The texts of the views that are shown, in layout order. */
    fun visibleTexts(screen: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            // A hidden parent hides its whole subtree, so the walk stops here.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(screen.window.decorView)
        return texts
    }
}
