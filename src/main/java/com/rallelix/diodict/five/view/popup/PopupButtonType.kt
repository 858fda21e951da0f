/*
 * Three button arrangements a popup may take: one, two, or warning.
 */
package com.rallelix.diodict.five.view.popup

enum class PopupButtonType {
    SINGLE_BUTTON,
    TWO_BUTTONS,
    WARNING_BUTTON,
}
