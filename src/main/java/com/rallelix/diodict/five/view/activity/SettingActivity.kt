/*
 * Builds the settings screen: toolbar, theme switch, a font-size preview page driven by a slider,
 * help and lock-screen links, free-storage text, and backup and restore of the favorites database
 * to local storage or to the Google Drive app-data folder. initActivity sets up all the view
 * listeners. A cloud action goes from the click handler to a network check, then sign-out and a
 * sign-in intent, then onActivityResult, which builds the DriveManager and either uploads or lists
 * files before asking to restore. A local action goes through a warning popup unless the
 * do-not-show-again preference is set, then through the runtime permission check, and
 * onRequestPermissionsResult resumes it once permission is granted.
 */
package com.rallelix.diodict.five.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnSuccessListener
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import com.rallelix.diodict.common.setting.DictSettings
import com.rallelix.diodict.common.util.FileManager
import com.rallelix.diodict.common.util.NetworkState
import com.rallelix.diodict.five.DioDictApplication
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.database.backuprestore.googledrive.DriveManager
import com.rallelix.diodict.five.database.backuprestore.sdcard.BackupRestore
import com.rallelix.diodict.five.database.favorite.FavoriteEntityHelper
import com.rallelix.diodict.five.permission.RuntimePermissionUtils
import com.rallelix.diodict.five.preference.CorePreference
import com.rallelix.diodict.five.view.actionbar.BaseToolbar
import com.rallelix.diodict.five.view.control.RangeSliderView
import com.rallelix.diodict.five.view.fragment.ProgressFragment
import com.rallelix.diodict.five.view.helper.ActivityHelper
import com.rallelix.diodict.five.view.helper.DioTheme
import com.rallelix.diodict.five.view.helper.TransitionHelper
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.MessagePopup
import com.rallelix.diodict.five.view.popup.PermissionAllowPopup
import com.rallelix.diodict.five.view.popup.PopupButtonType
import com.rallelix.diodict.five.view.popup.PopupType

import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * SettingActivity는 Setting Screen이다.
 */
class SettingActivity : BaseActivity() {
    /**
     * Pixel font sizes stored in the WEB_VIEW_FONT_SIZE preference and passed to the preview page;
     * each entry pairs with the FontSizeStep in the same position.
     */
    enum class FontSizeValue(val value: Int) {
        SIZE12(12),
        SIZE16(16),
        SIZE20(20),
        SIZE24(24)
    }

    /**
     * Slider positions whose ordinal is the slider index: STEP1..STEP4 are indices 0..3 and map to
     * SIZE12..SIZE24 in declaration order, so reordering either enum changes the mapping in
     * onSlide and initFontSizeSeekbar.
     */
    enum class FontSizeStep {
        STEP1,
        STEP2,
        STEP3,
        STEP4
    }

    /**
     * Records which local action the shared warning popup starts when it is confirmed.
     */
    enum class WarningPopupType {
        WARNING_POPUP_BACKUP,
        WARNING_POPUP_RESTORE
    }

    //* BACKUP/RESTORE START
    private lateinit var driveManager: DriveManager
    /**
     * Rebuilt by createGoogleSignInClient before each sign-out and sign-in, so it always carries
     * the Drive app-data scope.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Created in initButtons with mBackupCallback attached; the local backup and restore paths,
     * the permission result handler and onDestroy all use this one instance.
     */
    private lateinit var backupRestore: BackupRestore
    private lateinit var networkErrorPopup: MessagePopup
    private lateinit var warningPopup: MessagePopup
    private lateinit var allowRestorePopup: MessagePopup
    /**
     * Set by showWarningPopup before the popup appears; warningConfirmClickListener reads it to
     * choose between backup and restore.
     */
    private lateinit var warningPopupType: WarningPopupType
    //* BACKUP/RESTORE END

    lateinit var permissionAllowPopup: PermissionAllowPopup
    /**
     * Preview HTML read once from the assets in initExampleWebView; shouldInterceptRequest also
     * serves it for requests without a path.
     */
    private var sampleHTML = ""

    /**
     * Layout handed to BaseActivity through resourceId.
     */
    private val layoutId: Int = R.layout.activity_setting

    //* BACKUP/RESTORE START
    private val backupProgress: ProgressFragment =
        ProgressFragment.newInstance(
            R.string.setting_data_manage,
            R.string.setting_data_backup_progress
        )

    /**
     * Shown while the Drive file list is checked after a restore sign-in; it uses the same
     * fragment tag as restoreProgress, and checkRestoreFile dismisses it on every outcome.
     */
    private val connectingProgress: ProgressFragment =
        ProgressFragment.newInstance(
            R.string.setting_data_manage,
            R.string.popup_connecting
        )

    /**
     * Shown by restoreFromDrive for the whole listing and download, and dismissed on empty list,
     * failure, or download completion.
     */
    private val restoreProgress: ProgressFragment =
        ProgressFragment.newInstance(
            R.string.setting_data_manage,
            R.string.setting_data_restore_progress
        )

    /**
     * Fragment tags for the progress dialogs; restoreTag is shared by the connecting and restore
     * dialogs, which are never shown at the same time.
     */
    private val backupTag = "backup"
    private val restoreTag = "restore"
    //* BACKUP/RESTORE END

    private val onButtonClickListener =
        object : BaseBottomPopup.OnButtonClickListener {
            // Cancel on the permission popup only closes it; the denied permissions stay as they
            // are.
            override fun onLeftClick() {
                if (this@SettingActivity::permissionAllowPopup.isInitialized) {
                    permissionAllowPopup.dismiss()
                }
            }

            // Opens the system app-details page, where the user can grant permissions that can no
            // longer be asked for in a dialog, then closes the popup.
            override fun onRightClick() {
                openAppSettings()
                if (this@SettingActivity::permissionAllowPopup.isInitialized) {
                    permissionAllowPopup.dismiss()
                }
            }
        }

    override val resourceId: Int
        get() = layoutId

    /**
     * Called by BaseActivity to set up the screen. The preview page, theme icons and theme buttons
     * come first, then the help links, the backup and restore buttons and the storage text.
     * handleLockScreenIntent runs last, after every view has its listener.
     */
    @Override
    override fun initActivity(savedInstanceState: Bundle?) {
        val toolbar = findViewById<BaseToolbar>(R.id.toolbar)
        // Only the toolbar lookup is null-checked; every other view here is expected in the
        // layout, and a missing one would make its findViewById assignment or listener call throw.
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            val title = getString(R.string.setting)
            toolbar.setMainTitleViewText(title)
            toolbar.addNavigationBack(this)
        }

        // Also attaches the font-size slider listener and sets the slider's initial position from
        // the stored size.
        initExampleWebView()
        // Marks the stored theme's button as active before any click can change it.
        updateThemeIcons(getThemePreference())
        initThemeButtons()

        val settingHelpGuide: LinearLayout = findViewById(R.id.setting_help_guide)
        settingHelpGuide.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Builds the transition options for the guide screen only; the other help links
                // start their screens without a bundle.
                val bundle = TransitionHelper.getTransitionBundle(
                    this@SettingActivity,
                    null,
                    true
                )
                ActivityHelper.startGuideActivity(this@SettingActivity, bundle)
            }
        })

        val settingHelpFeedback: LinearLayout = findViewById(R.id.setting_help_feedback)
        settingHelpFeedback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ActivityHelper.startFeedbackActivity(this@SettingActivity)
            }
        })

        val settingHelpAppInfo: LinearLayout = findViewById(R.id.setting_help_app_info)
        settingHelpAppInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ActivityHelper.startAppInfoActivity(this@SettingActivity)
            }
        })

        val settingLockScreen: LinearLayout = findViewById(R.id.setting_lock_screen)
        settingLockScreen.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                ActivityHelper.startDictScreenActivity(this@SettingActivity)
            }
        })

        val settingHelpAbbreviation: LinearLayout = findViewById(R.id.setting_help_abbreviation)
        settingHelpAbbreviation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ActivityHelper.startAbbreviationActivity(this@SettingActivity)
            }
        })

        //* BACKUP/RESTORE START
        initButtons()
        // Shows free space in the storage that holds the dictionary database.
        refreshStorageInfo()
        //* BACKUP/RESTORE END

        // 잠금화면에서 호출되는 것인지 판단한 후 호출한 Activity 로 돌아갈 수 있도록 한다.
        handleLockScreenIntent()
    }

    /**
     * Every popup field is lateinit and may never have been created on this screen, so each is
     * dismissed only when it is initialized. The preview web view is destroyed before
     * super.onDestroy.
     */
    @Override
    override fun onDestroy() {
        if (this::permissionAllowPopup.isInitialized) {
            permissionAllowPopup.dismiss()
        }

        //* BACKUP/RESTORE START
        if (this::networkErrorPopup.isInitialized) {
            networkErrorPopup.dismiss()
        }
        if (this::allowRestorePopup.isInitialized) {
            allowRestorePopup.dismiss()
        }
        if (this::warningPopup.isInitialized) {
            warningPopup.dismiss()
        }
        // backupRestore is assigned in initButtons, which does not run when BaseActivity sent the
        // user to the intro instead.
        if (this::backupRestore.isInitialized) {
            backupRestore.dismiss()
        }
        //* BACKUP/RESTORE END
        val webView = findViewById<WebView>(R.id.setting_content_example_webview)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Each theme button saves the theme preference only when it differs from the stored one, swaps
     * the icons and restarts this screen so the new theme's attributes are applied; tapping the
     * active theme does nothing.
     */
    private fun initThemeButtons() {
        val whiteThemeButton = findViewById<ImageButton>(R.id.whiteTheme)
        whiteThemeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (getThemePreference() != DioTheme.WHITE) {
                    setThemePreference(DioTheme.WHITE)
                    updateThemeIcons(DioTheme.WHITE)
                    ActivityHelper.restartSettingActivity(this@SettingActivity)
                }
            }
        })
        val blackThemeButton: ImageButton = findViewById(R.id.blackTheme)

        blackThemeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (getThemePreference() != DioTheme.BLACK) {
                    setThemePreference(DioTheme.BLACK)
                    updateThemeIcons(DioTheme.BLACK)
                    ActivityHelper.restartSettingActivity(this@SettingActivity)
                }
            }
        })
    }


    /**
     * Handles the sign-in results for request codes 1 (backup) and 2 (restore), started by
     * startGoogleSignIn. It returns early only when the result is not OK and data is null at once;
     * a canceled result that still carries an intent goes on to getSignedInAccountFromIntent and
     * is stopped there only if the task is not successful.
     */
    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK && data == null) {
            return
        }

        // The returned task is read at once through isSuccessful and result instead of through a
        // listener.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        if (!task.isSuccessful) {
            Log.e("SettingActivity", task.exception.toString())
            return
        }

        // driveManager must be set before either branch, because uploadBackupToDrive and
        // checkRestoreFile both use it. A successful sign-in with any other request code still
        // replaces it and does nothing more.
        val googleAccount: GoogleSignInAccount = task.result!!
        initDriveManager(googleAccount)

        when (requestCode) {
            1 -> {
                // The progress dialog is shown here and dismissed inside uploadBackupToDrive on
                // each of its outcomes except the early destroyed-manager return.
                backupProgress.show(supportFragmentManager, backupTag)
                uploadBackupToDrive()
            }
            2 -> {
                connectingProgress.show(supportFragmentManager, restoreTag)
                checkRestoreFile()
            }
        }
    }

    @Override
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The slider is looked up as nullable and redrawn after the configuration change so it
        // fits the new size.
        val fontSizeseekbar: RangeSliderView? = findViewById(R.id.setting_content_example_seekbar)
        if (fontSizeseekbar != null) {
            fontSizeseekbar.invalidate()
        }
    }

    /**
     * Drops the alpha byte and formats the color as six uppercase hex digits, for example
     * 0xFF336699 becomes "#336699" and 0x80FF0000 becomes "#FF0000"; SettingWebViewClient passes
     * the result to the page script.
     */
    fun getHexaColor(color: Int): String {
        return String.format("#%06X", 0xFFFFFF and color)
    }

    //* BACKUP/RESTORE START
    private fun showPermissionAllowPopup() {
        if (this::permissionAllowPopup.isInitialized) {
            permissionAllowPopup.dismiss()
        }
        val popup = PermissionAllowPopup(this, false, onButtonClickListener)
        permissionAllowPopup = popup.apply {
            setLayoutId(R.layout.backup_restore_allow_permission)
            initPopup()
            isAvailableCancel = true
            show()
        }
    }

    /**
     * Targets this app's own details page through a package URI; FLAG_ACTIVITY_NEW_TASK starts
     * that settings page in its own task.
     */
    private fun openAppSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", this@SettingActivity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Builds the warning popup but does not show it. Callers must then call showWarningMessage,
     * which sets the texts and shows it; calling showWarningMessage first would read the
     * uninitialized lateinit field and throw.
     */
    private fun showWarningPopup(popupType: SettingActivity.WarningPopupType) {
        if (this::warningPopup.isInitialized) {
            warningPopup.dismiss()
        }
        warningPopupType = popupType
        warningPopup = MessagePopup.Builder(this)
            .popupType(PopupType.TEXT_WARNING)
            .popupButtonType(PopupButtonType.WARNING_BUTTON)
            .warningButtonClickListener(warningConfirmClickListener)
            .rightWarningButton(R.string.popup_data_connect_confirm)
            .leftWarningButton(R.string.popup_warning_do_not_show_again_msg)
            .build()
    }

    /**
     * Closes the warning and starts the recorded local action; any type other than
     * WARNING_POPUP_BACKUP counts as restore.
     */
    private val warningConfirmClickListener = object : BaseBottomPopup.OnWarningButtonClickListener {
        override fun onClick() {
            if (this@SettingActivity::warningPopup.isInitialized) {
                warningPopup.dismiss()
            }
            if (warningPopupType == WarningPopupType.WARNING_POPUP_BACKUP) {
                startBackupToSdcard()
            } else {
                startRestoreFromSdcard()
            }
        }
    }

    /**
     * Builds an OAuth2 credential limited to the Drive app-data scope for the account that just
     * signed in, wraps it in a Drive client using the Android HTTP transport and Gson JSON, and
     * replaces any earlier DriveManager with one for that client.
     */
    private fun initDriveManager(googleAccount: GoogleSignInAccount) {
        val credential: GoogleAccountCredential = GoogleAccountCredential.usingOAuth2(
            this,
            Collections.singleton(DriveScopes.DRIVE_APPDATA)
        )

        credential.selectedAccount = googleAccount.account

        val transport = AndroidHttp.newCompatibleTransport()
        val jsonFactory: JsonFactory = GsonFactory()

        val drive: Drive = Drive.Builder(transport, jsonFactory, credential)
            .setApplicationName("Recommind")
            .build()
        driveManager = DriveManager(drive)
    }

    // backup restore 시작된 부분
    private fun startGoogleSignIn(START_SIGN_IN: Int) {
        mGoogleSignInClient = createGoogleSignInClient()
        val intent = mGoogleSignInClient.signInIntent
        startActivityForResult(intent, START_SIGN_IN)
    }

    /**
     * Asks for the email and the Drive app-data scope, which is the same scope used for the
     * credential in initDriveManager.
     */
    private fun createGoogleSignInClient(): GoogleSignInClient {
        val signInOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_APPDATA))
            .build()

        return GoogleSignIn.getClient(this, signInOptions)
    }

    /**
     * Called right before each sign-in so the account chooser is offered again. Sign-out runs
     * asynchronously and only success is logged; the sign-in intent is started without waiting for
     * it to finish.
     */
    private fun signOutGoogle() {
        mGoogleSignInClient = createGoogleSignInClient()
        mGoogleSignInClient.signOut()
            .addOnSuccessListener {
                DioDictApplication.logI("SettingActivity", "googleSignOut addOnCompleteListener")
            }
    }

    /**
     * First cloud restore step after sign-in. It lists the Drive files; for an empty list it
     * closes the progress dialog and reports that there is nothing to restore. Otherwise it shows
     * the first file's modification time in a confirm popup. Nothing is downloaded until the user
     * confirms through allowRestoreClickListener.
     */
    private fun checkRestoreFile() {
        driveManager.getFileList()
            .addOnSuccessListener { fileList: FileList ->

                if (fileList.files.size == 0) {
                    DioDictApplication.logE("SettingActivity", "file not found")

                    connectingProgress.dismiss()

                    Toast.makeText(
                        this,
                        R.string.setting_data_none_restore,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@addOnSuccessListener
                }

                // The first entry in the order returned by DriveManager.getFileList is the one
                // described; RestoreFileListener downloads the first entry of a fresh listing.
                val file: File = fileList.files.first()

                connectingProgress.dismiss()

                // The Drive DateTime value is milliseconds since the epoch, formatted in the
                // device locale.
                val date = formatDate(file.modifiedTime.value)
                val title = getString(R.string.setting_data_restore_popup_message)
                createAllowRestorePopup()
                showAllowRestorePopup(title, date)
            }.addOnFailureListener {
                Log.e("SettingActivity", "restoreDateChecker addOnFailureListener")
                connectingProgress.dismiss()
                Toast.makeText(
                    this,
                    getString(R.string.setting_data_failure_restore),
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * When any backup or restore permission is missing, it requests them with
     * REQUEST_BACKUP_PERMISSION and onRequestPermissionsResult runs the backup later; otherwise it
     * backs up at once.
     */
    private fun startBackupToSdcard() {
        if (!RuntimePermissionUtils.isGrantedPermissionList(
                this,
                RuntimePermissionUtils.CHECK_NEED_RUNTIME_BACKUP_RESTORE_PERMISSION
            )
        ) {
            RuntimePermissionUtils.requestPermissionList(
                this,
                RuntimePermissionUtils.CHECK_NEED_RUNTIME_BACKUP_RESTORE_PERMISSION,
                RuntimePermissionUtils.REQUEST_BACKUP_PERMISSION
            )
        } else {
            backupRestore.backupExecute()
        }
    }

    /**
     * Same permission gate as the backup, with REQUEST_RESTORE_PERMISSION; once permitted it
     * restores only when a local backup file exists and otherwise shows the no-restore message.
     */
    private fun startRestoreFromSdcard() {
        if (!RuntimePermissionUtils.isGrantedPermissionList(
                this,
                RuntimePermissionUtils.CHECK_NEED_RUNTIME_BACKUP_RESTORE_PERMISSION
            )
        ) {
            RuntimePermissionUtils.requestPermissionList(
                this,
                RuntimePermissionUtils.CHECK_NEED_RUNTIME_BACKUP_RESTORE_PERMISSION,
                RuntimePermissionUtils.REQUEST_RESTORE_PERMISSION
            )
        } else {
            if (backupRestore.isExistBackupFile()) {
                backupRestore.restoreExecute()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.setting_data_none_restore),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Each of these show helpers expects its popup to be built first, by createAllowRestorePopup,
     * createNetworkErrorPopup or showWarningPopup.
     */
    private fun showAllowRestorePopup(title: String, subTitle: String) {
        allowRestorePopup.let {
            it.setFirstMessage(title)
            it.setSecondMessage(subTitle)
            it.show()
        }
    }

    private fun showNetworkErrorPopup(title: String, subTitle: String) {
        networkErrorPopup.let {
            it.setFirstMessage(title)
            it.setSecondMessage(subTitle)
            it.show()
        }
    }

    private fun showWarningMessage(title: String, subTitle: String) {
        warningPopup.let {
            it.setFirstMessage(title)
            it.setSecondMessage(subTitle)
            it.show()
        }
    }

    /**
     * The lock-screen flag is set back to false on this activity's own intent after it is acted
     * on, so checking the same intent again does not open the dictionary screen a second time.
     */
    private fun handleLockScreenIntent() {
        // 잠금화면에서 호출되는 것인지 판단한 후 호출한 Activity 로 돌아갈 수 있도록 한다.
        if (intent.getBooleanExtra("EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK", false)) {
            intent.putExtra("EXTRA_KEY_IS_FROM_LOCK_SCREEN_NOTIFICATION_CLICK", false)
            ActivityHelper.startDictScreenActivity(this)
        }
    }

    /**
     * After a local backup the restore button is enabled only if the backup ran; nothing is done
     * after a restore.
     */
    private val mBackupCallback = object : BackupRestore.BackupDatabaseCallback {
        @Override
        override fun afterBackup(executed: Boolean) {
            val restoreButton: ImageButton = findViewById<ImageButton>(R.id.restore_sdcard)
            restoreButton.setEnabled(executed)
        }

        @Override
        override fun afterRestore(executed: Boolean) {

        }
    }

    /**
     * Creates the local backup helper with its callback and wires the four backup and restore
     * buttons.
     */
    private fun initButtons() {
        backupRestore = BackupRestore(this)
        backupRestore.setCallback(mBackupCallback)

        val backupSdcardButton: ImageButton = findViewById(R.id.backup_sdcard)
        backupSdcardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The stored preference is cast straight to Boolean, so a null or non-Boolean
                // value makes this throw; false shows the warning first.
                val doNotShowAgain =
                    CorePreference.get(CorePreference.PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK) as Boolean
                if (!doNotShowAgain) {
                    showWarningPopup(WarningPopupType.WARNING_POPUP_BACKUP)
                    showWarningMessage(
                        getString(R.string.popup_warning_do_not_show_again_title),
                        getString(R.string.popup_warning_do_not_show_again_subtitle)
                    )
                } else {
                    startBackupToSdcard()
                }
            }
        })

        val restoreSdcardButton: ImageButton = findViewById(R.id.restore_sdcard)
        restoreSdcardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val doNotShowAgain =
                    CorePreference.get(CorePreference.PreferenceKey.DO_NOT_SHOW_AGAIN_CHECK) as Boolean
                if (!doNotShowAgain) {
                    showWarningPopup(WarningPopupType.WARNING_POPUP_RESTORE)
                    showWarningMessage(
                        getString(R.string.popup_warning_do_not_show_again_title),
                        getString(R.string.popup_warning_do_not_show_again_subtitle)
                    )
                } else {
                    startRestoreFromSdcard()
                }
            }
        })

        val backupCloudButton: ImageButton = findViewById(R.id.backup_cloud)
        backupCloudButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // 백업할 즐겨찾기 폴더가 없으면 중단한다.
                if (FavoriteEntityHelper.getInstance().getFolderCount() <= 0) {
                    Toast.makeText(
                        this@SettingActivity,
                        getString(R.string.setting_data_none_backup),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // With no network the buttons show a fresh single-button error popup instead of
                // signing in.
                if (NetworkState.getInstance().getNetworkState() == NetworkState.NETWORK_STATE_NOT_CONNECTED) {
                    createNetworkErrorPopup()
                    showNetworkErrorPopup(
                        getString(R.string.popup_data_not_connected_title),
                        getString(R.string.popup_data_not_connected_subtitle)
                    )
                } else {
                    // Request code 1 marks the coming sign-in result as a backup.
                    signOutGoogle()
                    startGoogleSignIn(1)
                }
            }
        })

        val restoreCloudButton: ImageButton = findViewById(R.id.restore_cloud)
        restoreCloudButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (NetworkState.getInstance().getNetworkState() == NetworkState.NETWORK_STATE_NOT_CONNECTED) {
                    createNetworkErrorPopup()
                    showNetworkErrorPopup(
                        getString(R.string.popup_data_not_connected_title),
                        getString(R.string.popup_data_not_connected_subtitle)
                    )
                } else {
                    signOutGoogle()
                    // Request code 2 marks the coming sign-in result as a restore check.
                    startGoogleSignIn(2)
                }
            }
        })
    }

    /**
     * Collects shouldShowRequestPermissionRationale for each denied permission (API 23 and up
     * only) and shows the app-settings popup only when every collected value is false. For
     * example, two denied permissions with false and false show it, while false and true do not.
     * With no denied entries, or below API 23, both lists are empty, 0 equals 0, and the popup is
     * shown.
     */
    private fun handlePermissionDenied(permissions: Array<String>, grantResults: IntArray) {
        val canShowRequestPermissionRationales = ArrayList<Boolean>()
        for (i in permissions.indices) {
            val permission = permissions[i]
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canShowRequestPermissionRationales.add(shouldShowRequestPermissionRationale(permission))
            }
        }

        // Only the size of this list is used, to compare the count of false answers with the count
        // of all answers.
        val showRequestFalsePermissions = ArrayList<Boolean>()
        for (child in canShowRequestPermissionRationales) {
            if (!child) {
                showRequestFalsePermissions.add(child)
            }
        }
        if (showRequestFalsePermissions.size == canShowRequestPermissionRationales.size) {
            showPermissionAllowPopup()
        }
    }

    /**
     * Logs each result, then resumes the pending action by checking the whole permission list
     * again rather than reading grantResults; a denial goes to handlePermissionDenied.
     */
    @Override
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        run {
            for (i in permissions.indices) {
                Log.i(
                    SettingActivity::class.java.getSimpleName(), "requestCode = " + requestCode +
                            " permissions = " + permissions[i] + " grantResults = " + grantResults[i]
                )
            }
        }

        if (requestCode == RuntimePermissionUtils.REQUEST_BACKUP_PERMISSION) {
            if (RuntimePermissionUtils.isGrantedPermissionList(
                    this,
                    RuntimePermissionUtils.CHECK_NEED_RUNTIME_BACKUP_RESTORE_PERMISSION
                )
            ) {
                backupRestore.backupExecute()
            } else {
                handlePermissionDenied(permissions, grantResults)
            }
        } else if (requestCode == RuntimePermissionUtils.REQUEST_RESTORE_PERMISSION) {
            if (RuntimePermissionUtils.isGrantedPermissionList(
                    this,
                    RuntimePermissionUtils.CHECK_NEED_RUNTIME_BACKUP_RESTORE_PERMISSION
                )
            ) {
                // Same existence check as startRestoreFromSdcard, so a restore started after the
                // permission grant also reports a missing backup file.
                if (backupRestore.isExistBackupFile()) {
                    backupRestore.restoreExecute()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.setting_data_none_restore),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                handlePermissionDenied(permissions, grantResults)
            }
        }


        // super is called after the backup and restore actions have run.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun getDatePattern(locale: Locale): String {
        // The skeleton is reordered for the locale, so day, month and time parts appear in local
        // order.
        return DateFormat.getBestDateTimePattern(locale, "yyyyMMMMdd hh:mm:ss aa")
    }

    /**
     * Uses the device's default locale for both the pattern and the month names.
     */
    private fun formatDate(modified: Long): String {
        val locale = Locale.getDefault()
        return formatDateWithLocale(locale, modified)
    }

    private fun formatDateWithLocale(locale: Locale, modified: Long): String {
        val dateFormat = SimpleDateFormat(getDatePattern(locale), locale)
        return dateFormat.format(Date(modified))
    }

    /**
     * Returns at once if the fragment manager is already destroyed. Otherwise it checks that
     * favorite.db exists, closes the progress dialog and reports that there is no backup when it
     * is missing, and then starts the cleanup listing and the upload.
     */
    private fun uploadBackupToDrive() {
        if (supportFragmentManager.isDestroyed) {
            return
        }

        val dbFile = DioDictApplication.context.getDatabasePath("favorite.db")
        val filePath = dbFile.absolutePath
        val file = java.io.File(filePath)

        if (!file.exists()) {
            DioDictApplication.logE("SettingActivity", "[googleDriveBackUp fails]: DB File is not exists")

            backupProgress.dismiss()

            Toast.makeText(
                this,
                R.string.setting_data_none_backup,
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // 백업 파일이 5개를 넘으면 첫 번째 파일만 남기고 삭제한다.
        driveManager.getFileList()
            .addOnSuccessListener { fileList: FileList ->
                if (fileList.files.size > 5) {
                    // subList(1, size) skips the first entry, so with 7 files entries 1 to 6 are
                    // deleted and one is kept; with exactly 5 nothing is deleted. This listing and
                    // the upload below start together and are not chained.
                    for (file: File in fileList.files.subList(1, fileList.files.size)) {
                        driveManager.deleteFile(file.id)
                    }
                }
            }

        // The upload starts whether or not the cleanup has finished; the progress dialog is closed
        // on success and on failure, each with its own message.
        driveManager.uploadFile(file)
            .addOnSuccessListener {
                DioDictApplication.logI("SettingActivity", "[googleDriveBackUp fails]: Create File Success")

                backupProgress.dismiss()

                Toast.makeText(
                    this,
                    R.string.setting_data_success_backup,
                    Toast.LENGTH_SHORT
                ).show()
            }.addOnFailureListener {
                DioDictApplication.logE("SettingActivity", "[googleDriveBackUp fails]: Create File Fail")

                backupProgress.dismiss()

                Toast.makeText(
                    this,
                    R.string.setting_data_failure_backup,
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * Runs only after the user confirms the restore. It shows the restore progress dialog, lists
     * the Drive files again and passes the list to RestoreFileListener; a listing failure closes
     * the dialog and reports it.
     */
    private fun restoreFromDrive() {
        if (supportFragmentManager.isDestroyed) {
            return
        }

        restoreProgress.show(supportFragmentManager, restoreTag)

        driveManager.getFileList()
            .addOnSuccessListener(RestoreFileListener())
            .addOnFailureListener {
                Log.e("SettingActivity", "googleDriveRestore addOnFailureListener")

                restoreProgress.dismiss()

                Toast.makeText(
                    this,
                    getString(R.string.setting_data_failure_restore),
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * Downloads the first listed file through DriveManager, whose callback reports success as a
     * boolean. Both outcomes close the progress dialog and show a message; an empty list is
     * reported as nothing to restore. The list argument is asserted non-null.
     */
    private inner class RestoreFileListener : OnSuccessListener<FileList> {
        @Override
        override fun onSuccess(googleDriveFileList: FileList?) {
            if (googleDriveFileList!!.files.size == 0) {
                DioDictApplication.logE("SettingActivity", "file not found")

                restoreProgress.dismiss()

                Toast.makeText(
                    this@SettingActivity,
                    R.string.setting_data_none_restore,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            val file: File = googleDriveFileList.files.first()
            driveManager.downloadFile(file.id) { success ->
                Log.i("SettingActivity", "googleDriveBackUp addOnSuccessListener $file")
                restoreProgress.dismiss()

                val message = if (success) {
                    R.string.setting_data_success_restore
                } else {
                    R.string.setting_data_failure_restore
                }

                Toast.makeText(this@SettingActivity, getString(message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun createAllowRestorePopup() {
        if (this::allowRestorePopup.isInitialized) {
            allowRestorePopup.dismiss()
        }
        // Rebuilt on each restore check so it never reuses an earlier date; any earlier one is
        // dismissed first.
        allowRestorePopup = MessagePopup.Builder(this)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.TWO_BUTTONS)
            .buttonClickListener(allowRestoreClickListener)
            .leftButton(R.string.cancel)
            .rightButton(R.string.setting_data_manage_restore)
            .build()

        allowRestorePopup.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                if (this@SettingActivity::allowRestorePopup.isInitialized) {
                    allowRestorePopup.dismiss()
                }
            }
        })
    }

    // Restore Step: 1
    private val allowRestoreClickListener = object : BaseBottomPopup.OnButtonClickListener {
        /**
         * No 버튼 클릭 시 Restore 동작을 cancel 한다.
         */
        @Override
        override fun onLeftClick() {
            if (this@SettingActivity::allowRestorePopup.isInitialized) {
                allowRestorePopup.dismiss()
            }
        }

        /**
         * Yes 버튼 클릭 시 Restore 대화상자를 닫고
         * 백업 데이터를 복구한다.
         */
        @Override
        override fun onRightClick() {
            if (this@SettingActivity::allowRestorePopup.isInitialized) {
                allowRestorePopup.dismiss()
            }

            // The dialog is closed before the restore starts; the driveManager used here is the
            // one built in onActivityResult.
            restoreFromDrive()
        }
    }
    //* BACKUP/RESTORE END

    private val fontSizeSlideListener = object : RangeSliderView.OnSlideListener {
        // Maps the slider index to a size, keeping SIZE16 for an index outside 0..3, runs
        // setFontSize in the preview page and saves the pixel value. For example, index 2 gives
        // SIZE20, runs "javascript:setFontSize(20)" and stores 20.
        @Override
        override fun onSlide(index: Int) {
            val data = CorePreference.get(CorePreference.PreferenceKey.WEB_VIEW_FONT_SIZE)
            var webViewfontSize = FontSizeValue.SIZE16
            if (index == FontSizeStep.STEP1.ordinal) {
                webViewfontSize = FontSizeValue.SIZE12
            } else if (index == FontSizeStep.STEP2.ordinal) {
                webViewfontSize = FontSizeValue.SIZE16
            } else if (index == FontSizeStep.STEP3.ordinal) {
                webViewfontSize = FontSizeValue.SIZE20
            } else if (index == FontSizeStep.STEP4.ordinal) {
                webViewfontSize = FontSizeValue.SIZE24
            }

            if (data != webViewfontSize) {
                val textSize = webViewfontSize.value
                findViewById<WebView>(R.id.setting_content_example_webview).evaluateJavascript(
                    "javascript:setFontSize($textSize)",
                    null
                )
                CorePreference.set(CorePreference.PreferenceKey.WEB_VIEW_FONT_SIZE, webViewfontSize.value)
            }
        }
    }

    /**
     * Converts the stored pixel size back to a slider step; any value other than 12, 16, 20 or 24
     * falls back to STEP2. For example, 20 gives STEP3 and index 2.
     */
    private fun initFontSizeSeekbar() {
        // This is defence code, we can get wrong Font size data, fix to normal size
        var step: FontSizeStep = FontSizeStep.STEP2
        val webViewFontSize = CorePreference.get(CorePreference.PreferenceKey.WEB_VIEW_FONT_SIZE)
        if (webViewFontSize == FontSizeValue.SIZE12.value) {
            step = FontSizeStep.STEP1
        } else if (webViewFontSize == FontSizeValue.SIZE16.value) {
            step = FontSizeStep.STEP2
        } else if (webViewFontSize == FontSizeValue.SIZE20.value) {
            step = FontSizeStep.STEP3
        } else if (webViewFontSize == FontSizeValue.SIZE24.value) {
            step = FontSizeStep.STEP4
        }

        val fontSizeseekbar: RangeSliderView = findViewById(R.id.setting_content_example_seekbar)
        fontSizeseekbar.setInitialIndex(step.ordinal)
    }

    /**
     * JavaScript is turned on so the page functions setFontSize and setContentColor can be called;
     * content debugging is turned on only in debuggable builds. The slider listener is attached
     * before the initial slider index is set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initExampleWebView() {
        val webView = findViewById<WebView>(R.id.setting_content_example_webview)
        webView.setBackgroundColor(Color.TRANSPARENT)
        val webViewSettings = webView.settings
        webViewSettings.javaScriptEnabled = true
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        webView.setWebViewClient(SettingWebViewClient())
        // Text zoom stays at 100 percent so only the font-size setting changes the preview size.
        webViewSettings.textZoom = 100

        val fontSizeSeekbar: RangeSliderView = findViewById(R.id.setting_content_example_seekbar)
        fontSizeSeekbar.setOnSlideListener(fontSizeSlideListener)

        initFontSizeSeekbar()

        // The asset is read only once per activity instance; later calls reuse the cached HTML.
        if (sampleHTML.isEmpty()) {
            val builder = StringBuilder()
            FileManager.assetFileToStringBuilder(this, builder, "setting/fontSize.html", Charsets.UTF_8)
            sampleHTML = builder.toString()
        }
        // The preference is cast to Int, so it must hold an integer; it sets the default size
        // before the page loads.
        val fontSize = CorePreference.get(CorePreference.PreferenceKey.WEB_VIEW_FONT_SIZE) as Int
        webViewSettings.setDefaultFontSize(fontSize)
        // Loads the cached HTML with a file base URL, so relative resource requests from the page
        // reach shouldInterceptRequest.
        webView.loadDataWithBaseURL("file:///", sampleHTML, "text/html", "UTF-8", null)
    }

    private fun refreshStorageInfo() {
        showInternalStorageSize()
    }

    /**
     * Reads the free bytes of the storage that holds the dictionary database, turns them into
     * megabyte text and puts it into the localized format string.
     */
    private fun showInternalStorageSize() {
        val freeSize = FileManager.getPathInternalMemorySize(DictSettings.getDBFullPath())
        val freeSizeMb = FileManager.bytesToMegaText(freeSize)

        val internalStorageSizeMsg = getString(com.rallelix.diodict.five.R.string.setting_help_format_mb)
        val internalStorageSizeLabel = String.format(internalStorageSizeMsg, freeSizeMb)

        val settingHelpInternalTotalStorage: TextView = findViewById(R.id.setting_help_internal_total_storage)
        settingHelpInternalTotalStorage.text = internalStorageSizeLabel
    }

    /**
     * Rebuilt on each use after dismissing any earlier one; its single button only closes it.
     */
    private fun createNetworkErrorPopup() {
        if (this::networkErrorPopup.isInitialized) {
            networkErrorPopup.dismiss()
        }
        networkErrorPopup = MessagePopup.Builder(this)
            .popupType(PopupType.TEXT_MULTI)
            .popupButtonType(PopupButtonType.SINGLE_BUTTON)
            .singleButtonClickListener(networkNotConnectedClickListener)
            .singleButton(R.string.popup_data_connect_confirm)
            .build()

        networkErrorPopup.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                if (this@SettingActivity::networkErrorPopup.isInitialized) {
                    networkErrorPopup.dismiss()
                }
            }
        })
    }


    private val networkNotConnectedClickListener =
        object : BaseBottomPopup.OnSingleButtonClickListener {
            override fun onClick() {
                if (this@SettingActivity::networkErrorPopup.isInitialized) {
                    networkErrorPopup.dismiss()
                }
            }
        }

    /**
     * Sets the chosen theme's button to the on icon and the other button, held in matchedId, to
     * the off icon; any other theme returns without changing either icon.
     */
    private fun updateThemeIcons(theme: DioTheme) {
        val matchedId = when (theme) {
            DioTheme.WHITE -> {
                findViewById<ImageButton>(R.id.whiteTheme).setImageResource(R.drawable.ic_btn_theme_on)
                R.id.blackTheme
            }
            DioTheme.BLACK -> {
                findViewById<ImageButton>(R.id.blackTheme).setImageResource(R.drawable.ic_btn_theme_on)
                R.id.whiteTheme
            }
            else -> return
        }
        findViewById<ImageButton>(matchedId).setImageResource(R.drawable.ic_btn_theme_off)
    }

    private inner class SettingWebViewClient : WebViewClient() {
        @Override
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val contentColor =
                getHexaColor(getThemeColor(this@SettingActivity, R.attr.settingSettingTextColor))
            findViewById<WebView>(R.id.setting_content_example_webview).evaluateJavascript(
                "javascript:setContentColor('$contentColor')",
                null
            )
            val progressBar = findViewById<ProgressBar>(R.id.example_progress)
            progressBar.visibility = View.GONE
        }

        @Override
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // The loading indicator shows for each page load and stays until onPageFinished.
            super.onPageStarted(view, url, favicon)
            val progressBar = findViewById<ProgressBar>(R.id.example_progress)
            progressBar.visibility = View.VISIBLE
        }

        @Override
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            val uri = request!!.url
            if (uri.path == null) {
                val data = ByteArrayInputStream(sampleHTML.toByteArray())
                return WebResourceResponse("text/html", "UTF-8", data)
            } else if (uri.path!!.equals("/android_res/font/diodictnstdfull.ttf")) {
                val data = this.javaClass.getResourceAsStream("/res/font/diodictnstdfull.ttf")
                return WebResourceResponse("application/x-font-ttf", "UTF-8", data)
            } else {
                return super.shouldInterceptRequest(view, request)
            }
        }

    }

    companion object {
    }
 }
