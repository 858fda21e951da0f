/*
 * Explains the app's runtime permissions and asks for them when the user taps the info button. If
 * all are granted, it returns REQUEST_RESULT_SUCCESS and finishes. If not,
 * onRequestPermissionsResult checks the rationale flag of each denied permission. When none of
 * them would show a rationale, it opens a popup with two choices: quit the app or open its
 * settings page. The back key is ignored, so the user can only leave by granting the permissions
 * or by using the popup. onResume re-enables the button that onRightClick disables before going to
 * settings.
 */
package com.rallelix.diodict.five.view.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.rallelix.diodict.five.R
import com.rallelix.diodict.five.permission.RuntimePermissionUtils
import com.rallelix.diodict.five.view.popup.BaseBottomPopup
import com.rallelix.diodict.five.view.popup.PermissionAllowPopup

class PermissionInfoActivity : BaseActivity() {
    /**
     * Kept in a field so that onDestroy can dismiss it.
     */
    private var permissionAllowPopup: PermissionAllowPopup? = null

    /**
     * 생성된 Activity의 needCheckInitialize 플래그 값 Override
     * @return 초기화 필요 시에는 true, 그 외에는 false 반환
     */
    override val needCheckInitialize: Boolean = false

    /**
     * 생성된 Activity가 갖는 Layout Resource Id 값 Override
     * @return 0 이상의 값으로 Layout Resource Id를 반환
     */
    override val resourceId: Int
        get() = R.layout.activity_permission_info

    /**
     * The item labels are filled in before the button gets its listener.
     */
    override fun initActivity(savedInstanceState: Bundle?) {
        populatePermissionItems()
        val permissionInfoButton: Button = findViewById(R.id.permissionInfoButton)
        permissionInfoButton.setOnClickListener(object : View.OnClickListener {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            override fun onClick(v: View) {
                requestRuntimePermissions()
            }
        })
    }

    /**
     * 필요한 Permission들이 허용되지 않았으면 Request하는 메서드
     */
    private fun requestRuntimePermissions() {
        // Checks the whole list; if any permission is missing, it requests the full list under
        // REQUEST_ALL, which onRequestPermissionsResult matches.
        val needRequest: Boolean = !RuntimePermissionUtils.isGrantedPermissionList(this, RuntimePermissionUtils.CHECK_NEED_RUNTIME_PERMISSION_LIST)
        if (needRequest) {
            RuntimePermissionUtils.requestPermissionList(this, RuntimePermissionUtils.CHECK_NEED_RUNTIME_PERMISSION_LIST, RuntimePermissionUtils.REQUEST_ALL)
        } else {
            // If everything is already granted, it reports success and finishes without prompting.
            setResult(RuntimePermissionUtils.REQUEST_RESULT_SUCCESS)
            finish()
        }
    }

    /**
     * 권한 정보를 화면에 표시하기 위한 데이터 설정하는 메서드
     */
    private fun populatePermissionItems() {
        // Each item is the same layout, so the same child ids are looked up inside each item view.
        val readPhoneStatePermissionInfoItem: View = findViewById(R.id.read_phone_state_permission_info_item)
        readPhoneStatePermissionInfoItem.findViewById<ImageView>(R.id.permissionImageView).setImageResource(R.drawable.ic_img_phone)
        readPhoneStatePermissionInfoItem.findViewById<TextView>(R.id.permissionInfoItemTitle).setText(R.string.read_phone_state_title)
        readPhoneStatePermissionInfoItem.findViewById<TextView>(R.id.permissionInfoItemDescription).setText(R.string.read_phone_state_description)

        val writeExternalStoragePermissionInfoItem: View = findViewById(R.id.write_external_storage_permission_info_item)
        writeExternalStoragePermissionInfoItem.findViewById<ImageView>(R.id.permissionImageView).setImageResource(R.drawable.ic_img_folder)
        writeExternalStoragePermissionInfoItem.findViewById<TextView>(R.id.permissionInfoItemTitle).setText(R.string.write_external_storage_title)
        writeExternalStoragePermissionInfoItem.findViewById<TextView>(R.id.permissionInfoItemDescription).setText(R.string.write_external_storage_description)

        val drawOverOtherAppsPermissionInfoItem: View = findViewById(R.id.draw_over_other_apps_permission_info_item)
        // INVISIBLE hides the icon and the divider but keeps their space, so this row stays
        // aligned with the others.
        drawOverOtherAppsPermissionInfoItem.findViewById<ImageView>(R.id.permissionImageView).visibility = View.INVISIBLE
        drawOverOtherAppsPermissionInfoItem.findViewById<View>(R.id.permissionItemDivider).visibility = View.INVISIBLE
        drawOverOtherAppsPermissionInfoItem.findViewById<TextView>(R.id.permissionInfoItemTitle).setText(R.string.display_over_other_apps_title)
        drawOverOtherAppsPermissionInfoItem.findViewById<TextView>(R.id.permissionInfoItemDescription).setText(R.string.display_over_other_apps_description)
    }

    /**
     * 앱 권한 거부를 선택할 경우 표시하는 권한 허용 팝업창을 표시하는 메서드
     */
    private fun showPermissionAllowPopup() {
        // A new popup is built on every call and replaces the reference to any earlier one.
        // isAvailableCancel is set to false after initPopup.
        permissionAllowPopup = PermissionAllowPopup(this, false, onButtonClickListener)
        permissionAllowPopup?.initPopup()
        permissionAllowPopup?.isAvailableCancel = false
        permissionAllowPopup?.show()
    }

    /**
     * App Setting UI를 실행하기 위한 메서드
     */
    private fun openAppSettings() {
        // The package URI opens this app's own details page in the system settings.
        val intent: Intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * PermissionAllowPopup onButtonClickListener 객체
     */
    private val onButtonClickListener: BaseBottomPopup.OnButtonClickListener = object : BaseBottomPopup.OnButtonClickListener {
        /**
         * 왼쪽 버튼 클릭시 동작할 메서드
         */
        override fun onLeftClick() {
            // finishAffinity closes this activity and the activities below it in the same task.
            finishAffinity()
        }

        /**
         * 오른쪽 버튼 클릭시 동작할 메서드
         */
        override fun onRightClick() {
            // Disables the button while the user is in settings; onResume turns it back on when
            // they return.
            val permissionInfoButton: Button = findViewById(R.id.permissionInfoButton)
            permissionInfoButton.isClickable = false
            openAppSettings()
        }
    }

    /**
     * BackButton Event 무시
     */
    override fun onBackPressed() {
        // do nothing
    }

    /**
     * Dismisses the popup so it does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        permissionAllowPopup?.dismiss()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        for (index in permissions.indices) {
            // Logs each permission with its result, indexing grantResults in step with
            // permissions.
            Log.i(PermissionInfoActivity::class.java.simpleName, ("requestCode = " + requestCode + " permissions = " + permissions[index] + " grantResults = " + grantResults[index]))
        }
        if (requestCode == RuntimePermissionUtils.REQUEST_ALL) {
            // Checks the full list again instead of relying on grantResults.
            val isGranted = RuntimePermissionUtils.isGrantedPermissionList(this, RuntimePermissionUtils.CHECK_NEED_RUNTIME_PERMISSION_LIST)
            if (isGranted) {
                setResult(RuntimePermissionUtils.REQUEST_RESULT_SUCCESS)
                finish()
            } else {
                // 최초 권한 요청시 권한 거부를 선택했는지 여부 체크하는 부분
                val size: Int = permissions.size
                val rationales: MutableList<Boolean> = mutableListOf<Boolean>()
                // Collects rationale flags only for denied permissions, and only on API 23 or
                // higher; on older devices the list stays empty.
                for (index in 0..size - 1) {
                    val permission: String = permissions[index]
                    if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            rationales.add(shouldShowRequestPermissionRationale(permission))
                        }
                    }
                }
                val rationaleRequired: MutableList<Boolean> = mutableListOf<Boolean>()
                for (rationale: Boolean in rationales) {
                    if (!rationale) {
                        rationaleRequired.add(rationale)
                    }
                }
                // The popup appears when every collected flag is false. For example, flags [false,
                // false] give 2 == 2, so the popup shows, while [false, true] give 1 ≠ 2, so it
                // does not. An empty list gives 0 == 0, so the popup also shows.
                if (rationaleRequired.size == rationales.size) {
                    showPermissionAllowPopup()
                }
            }
        }
        // super runs after the result is handled.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        // The button is made clickable again before super.onResume.
        val permissionInfoButton: Button = findViewById(R.id.permissionInfoButton)
        permissionInfoButton.isClickable = true
        super.onResume()
    }
}
