/*
 * Four outcome values that callers can return and branch on.
 */
package com.rallelix.diodict.five.database.favorite

enum class Result{
    SUCCESS, FAIL, EXIST, MAX_COUNT
}
