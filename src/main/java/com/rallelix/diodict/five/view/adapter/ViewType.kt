/*
 * These are four view kinds, each carrying a fixed integer value.
 */
package com.rallelix.diodict.five.view.adapter

enum class ViewType(val value: Int) {
    LOCALE(0),
    TEXT(1),
    ENTITY(2),
    MENU(3)
}
