/*
 * Builds explicit Intents that move the user between the app's screens, with the calling
 * FragmentActivity serving both as the Intent's Context and as the launcher. Most launches set
 * FLAG_ACTIVITY_CLEAR_TOP, so an instance of the target already in the task is brought forward and
 * the screens above it are removed. The entry-point launches also add FLAG_ACTIVITY_NEW_TASK. Data
 * reaches the target only through string-keyed extras, so each receiving screen must read the same
 * literal keys used here. Screens started for a result report back to the caller's
 * onActivityResult under a UIDefine request code, which the caller's handling must match.
 */
package com.rallelix.diodict.five.view.helper

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.rallelix.diodict.common.define.powersearch.DBType
import com.rallelix.diodict.five.lockscreen.LockScreenSettingActivity
import com.rallelix.diodict.five.model.FavoriteFolderModel
import com.rallelix.diodict.five.model.SearchResultItem
import com.rallelix.diodict.five.model.SearchResultList
import com.rallelix.diodict.five.view.activity.AbbreviationActivity
import com.rallelix.diodict.five.view.activity.AbbreviationDetailActivity
import com.rallelix.diodict.five.view.activity.AppInfoActivity
import com.rallelix.diodict.five.view.activity.AppInfoWebViewActivity
import com.rallelix.diodict.five.view.activity.FavoriteActivity
import com.rallelix.diodict.five.view.activity.FavoriteWordListActivity
import com.rallelix.diodict.five.view.activity.FeedbackActivity
import com.rallelix.diodict.five.view.activity.GuideActivity
import com.rallelix.diodict.five.view.activity.HomeActivity
import com.rallelix.diodict.five.view.activity.HyperActivity
import com.rallelix.diodict.five.view.activity.IntroActivity
import com.rallelix.diodict.five.view.activity.ManageDictActivity
import com.rallelix.diodict.five.view.activity.MeaningActivity
import com.rallelix.diodict.five.view.activity.PreviewListActivity
import com.rallelix.diodict.five.view.activity.SearchListActivity
import com.rallelix.diodict.five.view.activity.SettingActivity

object ActivityHelper {
    /**
     * Finishes the current screen, then starts a new SettingActivity. The
     * overridePendingTransition(0, 0) call right after finish() removes the closing animation. The
     * new screen is started with plain startActivity, so no result comes back to the caller, which
     * is already finishing.
     */
    fun restartSettingActivity(activity : FragmentActivity){
        activity.finish()
        activity.overridePendingTransition(0, 0)

        val intent = Intent(activity, SettingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    fun startAbbreviationActivity(activity : FragmentActivity){
        val intent = Intent(activity, AbbreviationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    /**
     * The DBType is sent under "EXTRA_ABBREVIATION_DBTYPE_KEY", and AbbreviationDetailActivity
     * must read it with that exact key.
     */
    fun startAbbreviationDetailActivity(activity : FragmentActivity, dbType : DBType){
        val intent = Intent(activity, AbbreviationDetailActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_ABBREVIATION_DBTYPE_KEY", dbType)
        activity.startActivity(intent)
    }

    fun startAppInfoActivity(activity : FragmentActivity){
        val intent = Intent(activity, AppInfoActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    /**
     * Despite the method name, this opens LockScreenSettingActivity.
     */
    fun startDictScreenActivity(activity : FragmentActivity){
        val intent = Intent(activity, LockScreenSettingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    /**
     * Uses EXTRA_REQUEST_ACTION_CODE_FAVORITE, the same code startFavoriteItemListActivity uses,
     * so onActivityResult cannot tell these two screens apart by request code alone.
     */
    fun startFavoriteActivity(activity : FragmentActivity){
        val intent = Intent(activity, FavoriteActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_FAVORITE)
    }

    /**
     * The selected folder travels under "EXTRA_KEY_FAVORITE_SELECT_FOLDER".
     */
    fun startFavoriteItemListActivity(activity : FragmentActivity, entity : FavoriteFolderModel){
        val intent = Intent(activity, FavoriteWordListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_FAVORITE_SELECT_FOLDER", entity)
        activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_FAVORITE)
    }

    fun startFeedbackActivity(activity: FragmentActivity){
        val intent = Intent(activity, FeedbackActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_FEED_BACK)
    }

    /**
     * With no bundle, the plain Activity call is used. A bundle, such as one from
     * TransitionHelper.getTransitionBundle, goes through ActivityCompat, which passes the options
     * on. Both paths use the same request code, so the result is handled the same way.
     */
    fun startGuideActivity(activity: FragmentActivity, animationBundle: Bundle? = null){
        val intent = Intent(activity, GuideActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (animationBundle == null) {
            activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_SHOW_GUIDE)
        } else {
            ActivityCompat.startActivityForResult(activity, intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_SHOW_GUIDE, animationBundle)
        }
    }

    /**
     * NEW_TASK together with CLEAR_TOP, and no extras. Any screens stacked above an existing
     * HomeActivity in its task are cleared.
     */
    fun startHomeActivity(activity: FragmentActivity){
        val intent = Intent(activity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    /**
     * Uses the same flags as startHomeActivity plus three pop extras. The list and item default to
     * null. putExtra still writes the key with a null value, so HomeActivity must handle a
     * present-but-null extra.
     */
    fun startHomeActivityFromPop(activity: FragmentActivity, isFromPop : Boolean, searchResultList : SearchResultList? = null, resultItem: SearchResultItem? = null){
        val intent = Intent(activity, HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_IS_FROM_POP", isFromPop)
        intent.putExtra("EXTRA_KEY_POP_SEARCH_RESULT", searchResultList)
        intent.putExtra("EXTRA_KEY_POP_RESULT_ITEM", resultItem)
        activity.startActivity(intent)
    }

    /**
     * The list goes under "EXTRA_KEY_MAP_SEARCH_RESULT", the key the preview launches use, not the
     * "EXTRA_KEY_POP_SEARCH_RESULT" key the pop variants use. animationBundle has no default, so
     * callers pass null explicitly to get the plain launch.
     */
    fun startHyperActivity(activity: FragmentActivity, searchWord : String, searchResultList: SearchResultList, animationBundle: Bundle?) {
        val intent = Intent(activity, HyperActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_HYPER_SEARCH_WORD", searchWord)
        intent.putExtra("EXTRA_KEY_MAP_SEARCH_RESULT", searchResultList)
        if (animationBundle == null) {
            activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_HYPER)
        } else {
            ActivityCompat.startActivityForResult(activity, intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_HYPER, animationBundle)
        }
    }

    fun startIntroActivity(activity : FragmentActivity){
        val intent = Intent(activity, IntroActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
    }

    /**
     * "EXTRA_KEY_IS_INTRO_FROM_POP" is always true, and returnPop only picks the launch style.
     * With true, the intro is started for result with EXTRA_REQUEST_ACTION_CODE_INTRO_INIT and
     * without NEW_TASK, because launching for a result into a new task makes the caller receive
     * RESULT_CANCELED at once. With false, NEW_TASK is added and no result is expected.
     */
    fun startIntroFromPopActivity(activity : FragmentActivity, returnPop : Boolean){
        val intent = Intent(activity, IntroActivity::class.java)
        intent.putExtra("EXTRA_KEY_IS_INTRO_FROM_POP", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (returnPop){
            activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_INTRO_INIT)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
    }

    fun startManageDictActivity(activity: FragmentActivity){
        // Sets no flags at all, unlike the other launches, and waits for a result under
        // EXTRA_REQUEST_ACTION_CODE_MANAGE_DICT.
        activity.startActivityForResult(Intent(activity, ManageDictActivity::class.java), UIDefine.EXTRA_REQUEST_ACTION_CODE_MANAGE_DICT)
    }

    /**
     * This is the pop entry, so no result is requested. NEW_TASK plus CLEAR_TOP matches the home
     * and intro entry launches.
     */
    fun startManageDictActivityFromPop(activity: FragmentActivity, isFromPop: Boolean){
        val intent = Intent(activity, ManageDictActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_IS_FROM_POP", isFromPop)
        activity.startActivity(intent)
    }

    /**
     * If dbTypeList is null, a one-element list is built from the item. For example, if
     * wordItem.dbType is X, the screen receives [(X, false)]. A caller's list is passed unchanged.
     * ArrayList and kotlin.Pair are Serializable, so this list goes in as a Serializable extra.
     * requestCode defaults to EXTRA_REQUEST_ACTION_CODE_MEAN, and callers may pass another code to
     * tell launches apart.
     */
    fun startMeaningActivity(activity: FragmentActivity, wordItem : SearchResultItem, dbTypeList : ArrayList<Pair<DBType, Boolean>>? = null, requestCode : Int = UIDefine.EXTRA_REQUEST_ACTION_CODE_MEAN){
        val intent = Intent(activity, MeaningActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The single item is stored under the key "EXTRA_ARRAY_LIST", and MeaningActivity must
        // read that key.
        intent.putExtra("EXTRA_ARRAY_LIST", wordItem)
        if (dbTypeList == null) {
            intent.putExtra("EXTRA_KEY_ARRAY_LIST_DBTYPE", arrayListOf(Pair(wordItem.dbType, false)))
        } else {
            intent.putExtra("EXTRA_KEY_ARRAY_LIST_DBTYPE", dbTypeList)
        }
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * The license mode is signalled by an Intent category rather than an extra, so
     * AppInfoWebViewActivity must check the intent's categories to know what to show.
     */
    fun startOpenSourceLicenseActivity(activity: FragmentActivity) {
        val intent = Intent(activity, AppInfoWebViewActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addCategory("EXTRA_KEY_APP_INFO_OPEN_SOURCE_LICENSE")
        activity.startActivity(intent)
    }

    /**
     * Both overloads send the list under "EXTRA_KEY_MAP_SEARCH_RESULT". A call with only
     * (activity, list) resolves to this one, which sends no search word.
     */
    fun startPreviewActivity(activity: FragmentActivity, searchResultList : SearchResultList, requestCode: Int = UIDefine.EXTRA_REQUEST_ACTION_CODE_PREVIEW){
        val intent = Intent(activity, PreviewListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_MAP_SEARCH_RESULT", searchResultList)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * Same as the overload above, plus "EXTRA_KEY_SEARCH_WORD" for the receiver.
     */
    fun startPreviewActivity(activity: FragmentActivity, searchResultList : SearchResultList,searchWord : String, requestCode: Int = UIDefine.EXTRA_REQUEST_ACTION_CODE_PREVIEW){
        val intent = Intent(activity, PreviewListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_MAP_SEARCH_RESULT", searchResultList)
        intent.putExtra("EXTRA_KEY_SEARCH_WORD", searchWord)
        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * The pop variant uses plain startActivity with no result and, unlike the home pop launch, no
     * NEW_TASK.
     */
    fun startPreviewActivityFromPop(activity: FragmentActivity, isFromPop: Boolean, searchResultList: SearchResultList, resultItem: SearchResultItem){
        val intent = Intent(activity, PreviewListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_IS_FROM_POP", isFromPop)
        intent.putExtra("EXTRA_KEY_POP_SEARCH_RESULT", searchResultList)
        intent.putExtra("EXTRA_KEY_POP_RESULT_ITEM", resultItem)
        activity.startActivity(intent)
    }

    /**
     * When showMenu is false, "EXTRA_KEY_SHOW_MENU" is left out rather than set to false, so
     * SearchListActivity must default an absent key to false.
     */
    fun startSearchListActivity(activity: FragmentActivity, showMenu : Boolean, animationBundle: Bundle?){
        val intent = Intent(activity, SearchListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (showMenu){
            intent.putExtra("EXTRA_KEY_SHOW_MENU", true)
        }
        if (animationBundle == null) {
            activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_SEARCH)
        } else {
            ActivityCompat.startActivityForResult(activity, intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_SEARCH, animationBundle)
        }
    }

    /**
     * Sets the menu flag to false explicitly and uses EXTRA_REQUEST_ACTION_CODE_SHORTCUT_SEARCH,
     * so the caller can tell this result from an ordinary search result.
     */
    fun startSearchListActivityFromMeanShortcut(activity: FragmentActivity){
        val intent = Intent(activity, SearchListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_SHOW_MENU", false)
        activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_SHORTCUT_SEARCH)
    }

    /**
     * Carries the same three pop extras as the home and preview pop launches, with the menu forced
     * off, and requests no result.
     */
    fun startSearchListActivityFromPop(activity: FragmentActivity, isFromPop : Boolean, searchResultList: SearchResultList, resultItem: SearchResultItem){
        val intent = Intent(activity, SearchListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EXTRA_KEY_IS_FROM_POP", isFromPop)
        intent.putExtra("EXTRA_KEY_POP_SEARCH_RESULT", searchResultList)
        intent.putExtra("EXTRA_KEY_POP_RESULT_ITEM", resultItem)
        intent.putExtra("EXTRA_KEY_SHOW_MENU", false)
        activity.startActivity(intent)
    }

    fun startSettingActivity(activity : FragmentActivity){
        val intent = Intent(activity, SettingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivityForResult(intent, UIDefine.EXTRA_REQUEST_ACTION_CODE_SETTINGS)
    }

    /**
     * Implicit ACTION_VIEW, so the system chooses the handling app. Uri.parse does not validate
     * the string. If no installed app handles the URI, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    fun startURLActivity(activity: FragmentActivity, url : String){
        val uri = Uri.parse(url)
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
