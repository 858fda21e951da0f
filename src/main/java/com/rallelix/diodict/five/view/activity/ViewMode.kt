/*
 * Lists three view modes, each paired with a fixed integer value.
 */
package com.rallelix.diodict.five.view.activity

enum class ViewMode(val value: Int) {
    WORD_LIST(0),
    EDIT(1),
    LISTEN_ALL(2)
}
