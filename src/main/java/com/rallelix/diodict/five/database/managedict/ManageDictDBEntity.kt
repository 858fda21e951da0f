/*
 * Holds one ManageDict row; classParser fills fields in selected-column order.
 */
package com.rallelix.diodict.five.database.managedict

data class ManageDictDBEntity(val inAppId: String, val sortOrder: Int, val isChecked: Int, val isUpdatable: Int)
