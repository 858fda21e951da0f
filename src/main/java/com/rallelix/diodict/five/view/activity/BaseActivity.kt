/*
 * Shared base for the app's screens. onCreate applies the stored theme before super.onCreate and
 * inflates the subclass layout given by resourceId. It then either sends the user to the intro
 * screen when dictionary metadata is missing, or gives the downloader a context and calls
 * initActivity. Every instance is tracked in a companion list from onCreate to onDestroy, and
 * onResume recreates the screen when the stored theme no longer matches the one applied.
 */
package com.rallelix.diodict.five.view.activity

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.util.Log
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.inapp.DictManager
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.DioTheme
import com.rallelix.downloadmanager.Downloader

/**
 * BaseActivity
 * @see AppCompatActivity
 */
abstract class BaseActivity : AppCompatActivity() {
    companion object {
        /**
         * Shared by all subclasses; entries are added in onCreate and removed in onDestroy, so it
         * holds activities not yet destroyed.
         */
        val arrayList = ArrayList<Activity>()
    }

    private val initCheckTag = "needCheckInitialize"
    /**
     * A subclass that overrides this to false skips the metadata check and always goes straight to
     * initActivity.
     */
    open val needCheckInitialize = true
    abstract val resourceId: Int

    protected val downloader: Downloader = Downloader()
    /**
     * Theme last applied to this instance; onResume compares it with the stored preference.
     */
    private var theme: DioTheme = DioTheme.WHITE
    abstract fun initActivity(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        arrayList.add(this)
        // Must run before super.onCreate and setContentView so that setTheme affects the inflated
        // views.
        applyTheme()
        super.onCreate(savedInstanceState)

        setContentView(resourceId)

        // Short-circuits: checkInitialize runs only when needCheckInitialize is true.
        val needCheckInit = needCheckInitialize && checkInitialize()

        if (needCheckInit) {
            ActivityHelper.startIntroActivity(this)
            // Closes this activity and those below it with the same affinity, leaving the intro
            // screen in front.
            finishAffinity()
            Log.i(initCheckTag, "startIntroActivity")
        } else {
            downloader.setContext(this)
            initActivity(savedInstanceState = savedInstanceState)
        }
    }

    override fun onDestroy() {
        arrayList.remove(this)
        // Pauses, rather than cancels, downloads tied to this screen.
        downloader.pauseDownload()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Example: the theme was switched to BLACK on another screen; returning here finds WHITE
        // applied, and recreate rebuilds the screen with the new theme.
        if (theme != getThemePreference()) {
            recreate()
        }
    }

    /**
     * DB, Dict Info 메타 데이터 확인
     *
     * @return 초기화 필요 여부
     */
    private fun checkInitialize(): Boolean {
        // Returns true if either the DB info table or the supported dictionary list is empty; the
        // first matching case is logged and wins.
        when {
            DictDBManager.isDBInfoTableEmpty -> {
                Log.i(initCheckTag, "checkInitialize dbInfoTable is empty")
                return true
            }

            // 단어 DB 정보가 없으면 App 초기화 필요
            DictManager.mSupportDictList.isEmpty() -> {
                Log.i(initCheckTag, "checkInitialize SupportDictList is empty")
                return true
            }
        }
        return false
    }

    private fun applyTheme() {
        theme = getThemePreference()

        setStatusBar()

        window.decorView.background = this.getThemeDrawable(this, R.attr.dioBackgroundColor)
    }

    protected open fun getStorageFreeSpace(context: Context): Long {
        // Reads free bytes on the volume holding the app's external files directory; the !! throws
        // if that directory is unavailable.
        return StatFs(context.getExternalFilesDir(null)!!.path).availableBytes
    }

    private fun getThemeDrawable(@NonNull context: Context, @AttrRes attributeDrawable: Int): Drawable {
        val value = TypedValue()
        context.theme.resolveAttribute(attributeDrawable, value, true)

        // The !! throws if the attribute does not resolve to a drawable.
        return ContextCompat.getDrawable(context, value.resourceId)!!
    }

    protected fun getThemeColor(@NonNull context: Context, @AttrRes attributeColor: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attributeColor, value, true)

        return ContextCompat.getColor(context, value.resourceId)
    }

    protected fun getThemePreference(): DioTheme {
        return DioTheme.set(CorePreference.get(CorePreference.PreferenceKey.THEME) as Int)
    }

    protected fun setThemePreference(value: DioTheme) {
        theme = value
        // Stores the ordinal, which is the int getThemePreference reads back.
        CorePreference.set(CorePreference.PreferenceKey.THEME, value.ordinal)
    }

    fun setStatusBar() {
        var color: Int

        // BLACK clears the system UI flags, giving light icons on the dark bar. Any other theme
        // uses the white style: from Android M on it sets light-status-bar icons and the status
        // bar color attribute, and before M, where that flag is missing, it uses colorPrimaryDark.
        if (theme == DioTheme.BLACK) {
            setTheme(R.style.Theme_DioDictBlack)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.systemUiVisibility = 0
            }

            color = this.getThemeColor(this, R.attr.dioStatusBarColor)
        } else {
            setTheme(R.style.Theme_DioDictWhite)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                color = this.getThemeColor(this, R.attr.colorPrimaryDark)
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                color = this.getThemeColor(this, R.attr.dioStatusBarColor)
            }
        }

        window.statusBarColor = color
    }
}
