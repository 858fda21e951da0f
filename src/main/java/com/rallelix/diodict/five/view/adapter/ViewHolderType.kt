/*
 * These are the two view holder kinds, for lists with content or empty.
 */
package com.rallelix.diodict.five.view.adapter

enum class ViewHolderType(val value: Int) {
    NOT_EMPTY(0),
    EMPTY(1)
}
