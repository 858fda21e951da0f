/*
 * Checks, requests and reports Android runtime permissions for an activity through static members
 * of a companion object. The two private permission arrays are exposed read-only by getters so
 * they can be passed as the permissionList of the list-based methods. Requests made by
 * requestPermissionList or requestPermissions are answered in the activity's permission callback
 * with the same code, where verifyPermissions can check the grantResults. showPermissionRationale
 * then shows a message for each permission that is still denied. Methods that take an activity do
 * nothing, or report false, when it or the permission argument is null.
 */
package com.rallelix.diodict.five.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rallelix.diodict.five.R

class RuntimePermissionUtils {
    companion object {
        private val checkNeedRuntimePermissionList = arrayOf(
            Manifest.permission.READ_PHONE_STATE
        )

        private val checkNeedRuntimeBackupRestorePermission =
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * Request codes handed to the request methods as permissionCode and echoed back in the
         * permission callback; the backup and restore codes sit apart at 100 and 101.
         */
        const val REQUEST_ALL = 0
        const val REQUEST_SYSTEM_ALERT_WINDOW = 1
        const val REQUEST_ACCESS_WIFI_STATE = 2
        const val REQUEST_ACCESS_NETWORK_STATE = 3
        const val REQUEST_WRITE_PERMISSION = 4
        const val REQUEST_INTERNET = 5
        const val REQUEST_READ_PHONE_STATE = 6
        const val REQUEST_GET_TASKS = 7
        const val REQUEST_RESULT_SUCCESS = 1000
        const val REQUEST_RESULT_FAIL = 2000
        const val REQUEST_BACKUP_PERMISSION = 100
        const val REQUEST_RESTORE_PERMISSION = 101

        val CHECK_NEED_RUNTIME_PERMISSION_LIST: Array<String>
            get() = checkNeedRuntimePermissionList

        val CHECK_NEED_RUNTIME_BACKUP_RESTORE_PERMISSION: Array<String>
            get() = checkNeedRuntimeBackupRestorePermission

        /**
         * A null activity or permission counts as not granted instead of being passed on to the
         * check.
         */
        private fun hasPermission(activity: Activity?, permission: String?): Boolean {
            return activity != null
                    && permission != null
                    && ContextCompat.checkSelfPermission(
                activity,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Returns true only if every listed permission is granted; a null activity or list gives
         * false, while an empty list gives true.
         */
        fun isGrantedPermissionList(
            activity: Activity?,
            permissionList: Array<String>?
        ): Boolean {
            if (activity == null || permissionList == null) return false
            if (permissionList.isEmpty()) return true

            // The loop stops at the first denied entry, so granted ends true only after every
            // entry passed, e.g. [granted, denied, granted] → false at the second entry.
            var granted = false
            for (permission in permissionList) {
                if (hasPermission(activity, permission)) {
                    granted = true
                } else {
                    granted = false
                    break
                }
            }
            return granted
        }

        fun requestPermissionList(
            activity: Activity?,
            permissionList: Array<String>?,
            permissionCode: Int
        ) {
            if (activity == null || permissionList == null) return

            // Collects only the permissions not yet granted, so the system dialog asks for just
            // those.
            val requestPermissionList: MutableList<String?> = ArrayList()
            for (permission in permissionList) {
                if (!hasPermission(activity, permission)) {
                    requestPermissionList.add(permission)
                }
            }
            val requestPermissions: Array<String?> = requestPermissionList.toTypedArray()
            // When everything is already granted no request is made, so no permission callback
            // follows for this code.
            if (requestPermissions.isEmpty()) return
            ActivityCompat.requestPermissions(activity, requestPermissions, permissionCode)
        }

        fun requestPermissions(
            activity: Activity?,
            permission: String?,
            permissionCode: Int
        ) {
            if (activity == null || permission == null) return

            // Requests only when this single permission is not yet granted; otherwise nothing
            // happens and no callback arrives.
            if (ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                val shouldShowRationale: Boolean =
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(permission),
                    permissionCode
                )
            }
        }

        /**
         * context supplies the message strings, while activity is used for the permission checks
         * and as the Toast context.
         */
        fun showPermissionRationale(
            context: Context,
            activity: Activity?,
            permissionList: Array<String>?
        ) {
            if (activity == null || permissionList == null) return
            for (permission in permissionList) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val message = StringBuilder()
                    // The rationale flag is true after an earlier denial that still allows asking;
                    // false means the user chose not to be asked again or was never asked, and
                    // picks the second message.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permission
                        )
                    ) {
                        message.append(context.getText(R.string.not_have_permission).toString())
                    } else {
                        message.append(context.getText(R.string.do_not_ask_again_permission).toString())
                    }
                    // Each denied permission gets its own short Toast with its full name appended,
                    // e.g. the message followed by " android.permission.READ_PHONE_STATE".
                    message.append(" ").append(permission)
                    Toast.makeText(
                        activity,
                        message.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        /**
         * Null or empty results count as failure; otherwise true only if every entry equals
         * PERMISSION_GRANTED, e.g. [GRANTED, DENIED] → false.
         */
        fun verifyPermissions(grantResults: IntArray?): Boolean {
            if (grantResults == null || grantResults.isEmpty()) return false
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }
    }
}
